/*
 * Receives the broadcast that carries the OTP code and passes it through the SDK's intent handler
 * to the current WhatsApp instance's onGetCode or onGetError. When no instance exists, the result
 * is dropped.
 */
package org.cocos2dx.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.whatsapp.otp.android.sdk.WhatsAppOtpIncomingIntentHandler;

public class WhatsAppOtpCodeReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "WhatsAppOtpCodeReceiver";
    private static boolean bDebug = true;
    private WhatsAppOtpIncomingIntentHandler mIncomingIntentHandler = null;

    protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public WhatsAppOtpCodeReceiver() {
        mIncomingIntentHandler = new WhatsAppOtpIncomingIntentHandler();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogD("Code received");

        if (mIncomingIntentHandler == null) {
            return;
        }
        // The handler checks the intent and passes the code or the error to the matching lambda.
        mIncomingIntentHandler.processOtpCode(intent, otpCode -> {
            if (WhatsApp.mAdapter != null) {
                WhatsApp.mAdapter.onGetCode(otpCode);
            }
        }, (whatsAppOtpError, e) -> {
            if (WhatsApp.mAdapter != null) {
                WhatsApp.mAdapter.onGetError(whatsAppOtpError, e);
            }
        });
    }
}
