/*
 * Stand-in for the Mimopay payment SDK, a billing service that cannot be reached here. Every
 * payment it is asked to start ends unpaid: the interface hears ERROR with the channel, the
 * currency and the amount or voucher that was asked for.
 */
package com.mimopay;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class Mimopay {
    private static final String TAG = "Mimopay";
    private final Activity mActivity;
    private final MimopayInterface mInterface;
    private String mCurrency;

    public Mimopay(Activity activity, String emailOrUserId, String merchantCode, String productName,
            String transactionId, String secretKeyStaging, String secretKeyGateway, String currency,
            MimopayInterface mimopayInterface) {
        mActivity = activity;
        mCurrency = currency;
        mInterface = mimopayInterface;
    }

    /** The stand-in has no staging or gateway side to choose. */
    public void enableGateway(boolean gateway) {
    }

    /** The stand-in always logs what it was asked for. */
    public void enableLog(boolean log) {
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public void executeATMs(String bank, String amount) {
        answerUnpaid(bank, amount);
    }

    public void executeUPointAirtime(String amount, String phoneNumber, boolean autoSendSms, String email) {
        answerUnpaid("upoint_airtime", amount);
    }

    public void executeUPointHrn(String voucher) {
        answerUnpaid("upoint_hrn", voucher);
    }

    public void executeXLAirtime(String amount, String phoneNumber, boolean autoSendSms) {
        answerUnpaid("xl_airtime", amount);
    }

    public void executeXLHrn(String voucher) {
        answerUnpaid("xl_hrn", voucher);
    }

    public void executeTopup(String channel, String voucher) {
        answerUnpaid(channel, voucher);
    }

    public void executeDPointAirtime(String amount) {
        answerUnpaid("dpoint_airtime", amount);
    }

    private void answerUnpaid(String channel, String value) {
        final ArrayList<String> params = new ArrayList<String>(Arrays.asList(channel, mCurrency, String.valueOf(value)));
        Log.i(TAG, "unpaid " + params);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInterface.onReturn("ERROR", params);
            }
        });
    }
}
