/*
 * Implements the in-app payment plugin on top of the Mimopay SDK. configDeveloperInfo stores the
 * merchant fields and secret keys and registers for activity callbacks. payForProduct checks the
 * network, builds a fresh Mimopay client through initMimopay, then calls the SDK method matching
 * the by_merchant channel code, with amount, phone or card values from cpInfo. Results reach
 * IAPWrapper.onPayResult through payResult, onActivityResult or mMimopayInterface, all passing the
 * static mAdapter. In the SDK callback, 0 means success, 1 failure and 2 user cancel.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.mimopay.Mimopay;
import com.mimopay.MimopayInterface;
import com.mimopay.merchant.Merchant;

import java.util.ArrayList;
import java.util.Hashtable;

public class IAPMimoPay implements InterfaceIAP, PluginListener {
	/**
	 * Static and overwritten by each constructor, so every result is reported against the most
	 * recently created instance.
	 */
	static InterfaceIAP mAdapter;
	static final String TAG = "IAPMimoPay";
	/**
	 * Only activity results with this request code are forwarded as payment results.
	 */
	private static final int MINOPAY_PAY_INTENT = 6001;
	Context mContext;
	/**
	 * Static, so one setDebugMode call affects all instances; it gates LogD only, while LogE
	 * always logs.
	 */
	static boolean bDebug;
	static final int RC_REQUEST = 10001; // arbitrary request code for
											// google/mimo related request

	// mimopay
	private String m_emailOrUserId = "demo_user";
	/**
	 * These defaults are replaced in configDeveloperInfo, where any key absent from cpInfo sets
	 * its field to null.
	 */
	private String m_merchantCode = "YOUR_MERCHANT_CODE";
	private String m_productName = "YOUR_PRODUCT_NAME";
	private String m_transactionId = "";
	/**
	 * initMimopay refuses to build the client while either key is null.
	 */
	private String m_secretKeyStaging = null;
	private String m_secretKeyGateway = null;

	@SuppressWarnings("unused")
	private Hashtable<String, String> m_cpInfo = null;

	/**
	 * mimopay
	 */
	boolean mQuietMode = true;
	/**
	 * Rebuilt on every payForProduct call and left null when a key is missing.
	 */
	Mimopay mMimopay = null;

	public IAPMimoPay(Context context) {
		mContext = context;
		mAdapter = this;
	}

	protected static void LogE(String msg, Exception e) {
		Log.e(TAG, msg, e);
		e.printStackTrace();
	}

	protected static void LogD(String msg) {
		if (bDebug) {
			Log.d(TAG, msg);
		}
	}

	private Context getContext() {
		return mContext;
	}

	private Activity getActivity() {
		// Assumes the context is an Activity; otherwise the cast throws ClassCastException, which
		// payForProduct catches and reports as failure 1.
		return (Activity) mContext;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		LogD("mimoPay onActivityResult");
		if (requestCode == MINOPAY_PAY_INTENT) {
			String msg = "";
			if (data != null) {
				// getStringExtra returns null when the extra is missing, so msg can be null here.
				msg = data.getStringExtra("msg");
			}
			// The activity's result code is passed through unchanged as the pay result.
			IAPWrapper.onPayResult(mAdapter, resultCode, msg, "");
		}

		return true;
	}

	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		try {
			m_cpInfo = cpInfo;
			m_emailOrUserId = cpInfo.get("emailOrUserId");
			m_merchantCode = cpInfo.get("merchantCode");
			m_productName = cpInfo.get("productName");
			m_secretKeyStaging = cpInfo.get("secretKeyStaging");
			m_secretKeyGateway = cpInfo.get("secretKeyGateway");
			// Only after this do onActivityResult and the lifecycle callbacks arrive; if cpInfo is
			// null, the first get throws and registration is skipped.
			PluginWrapper.addListener(this);
		} catch (Exception e) {
			LogE("Developer info is wrong!", e);
		}
	}

	@Override
	public void payForProduct(Hashtable<String, String> cpInfo) {
		try {
			// Checked first so no client is built while offline; failure is reported as 1.
			if (!networkReachable()) {
				String msg = "Network Unreachable";
				payResult(1, msg);
				return;
			}
			
			// Must be stored before initMimopay, which passes it to the Mimopay constructor.
			m_transactionId = cpInfo.get("transactionId");
			// by_merchant must be one of the ChanelType codes. A missing or non-numeric value
			// throws, is logged and reported as result 1.
			int selectedChanel = Integer.parseInt(cpInfo.get("by_merchant"));
			
			initMimopay();
			if (mMimopay == null) {
				payResult(1, "secretKey problem!");
				return;
			}
			// A code matching no case makes no SDK call and reports nothing: by_merchant "4"
			// parses to 4, which no ChanelType constant equals.
			switch (selectedChanel) {
				case ChanelType.BCA:
					{
						String totalPrice = cpInfo.get("money");  
						mMimopay.executeATMs("atm_bca", totalPrice);
					}
				break;
				case ChanelType.BERSAMA:
				{
					String totalPrice = cpInfo.get("money");  
					mMimopay.executeATMs("atm_bersama", totalPrice);
				}
				break;

				case ChanelType.UPOINT:
				{
					String totalPrice = cpInfo.get("money");
					String phoneNumber = cpInfo.get("phone");
					// The "name" value is passed as the email argument.
					String email = cpInfo.get("name"); 
					mMimopay.executeUPointAirtime(totalPrice, phoneNumber, true, email);
				}
				break;
				case ChanelType.UPOINT_HRN:
				{
					String upoint_hrn = cpInfo.get("card");
					mMimopay.executeUPointHrn(upoint_hrn);
				}
				break;

				case ChanelType.XLAIRTIME:
				{
                	String totalPrice = cpInfo.get("money");  
                	String phoneNumber = cpInfo.get("phone");
					mMimopay.executeXLAirtime(totalPrice, phoneNumber, true);
				}
				break;
				case ChanelType.XLHRN:
				{
					String upoint_hrn = cpInfo.get("card");
					mMimopay.executeXLHrn(upoint_hrn);
				}
			    break;
				case ChanelType.SMARTFREN:
				{
					String upoint_hrn = cpInfo.get("card");
					mMimopay.executeTopup("smartfren", upoint_hrn);
				}
			    break;

				case ChanelType.SEVELIN:
				{
					String upoint_hrn = cpInfo.get("card");
					mMimopay.executeTopup("sevelin", upoint_hrn);
				}
			    break;
				case ChanelType.DIGI:
				{
					String totalPrice = cpInfo.get("money");  
					String phoneNumber = cpInfo.get("phone"); 
					// Switches this new client from IDR to MYR; since the client is rebuilt per
					// payment, the change does not carry to the next one.
					mMimopay.setCurrency("MYR");
					mMimopay.executeDPointAirtime(totalPrice);
				}
		    break;
		}
		} catch (Exception e) {
			LogE("channel info is wrong!", e);
			payResult(1, "channel info is wrong!");
		}
	}

	/**
	 * Static so it can report through mAdapter without an instance.
	 */
	private static void payResult(int ret, String msg) {
		IAPWrapper.onPayResult(mAdapter, ret, msg, "");
	}

	private boolean networkReachable() {
		boolean bRet = false;
		try {
			ConnectivityManager conn = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conn.getActiveNetworkInfo();
			// No active network gives null, which counts as unreachable; an exception also leaves
			// false.
			bRet = netInfo != null && netInfo.isAvailable();
		} catch (Exception e) {
			LogE("Fail to check network status", e);
		}
		return bRet;
	}

	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}

	@Override
	public void onResume() {
		LogD("IAPMimoPay onResume");
	}

	@Override
	public void onPause() {
		LogD("IAPMimoPay onPause");
	}

	@Override
	public void onDestroy() {
		LogD("IAPMimoPay onDestroy");
		PluginWrapper.removeListener(this);
		LogD("IAPMimoPay removeListener");
	}

	MimopayInterface mMimopayInterface = new MimopayInterface() {

		@Override
		public void onReturn(String status, ArrayList<String> params) {
			// Builds a quoted list: params ["a","b"] gives ["a","b"] as one string, and null or
			// empty params give [].
			int arraySize = 0;
			String value = "[";
			if (params != null) {
				arraySize = params.size();
			}
			if (arraySize > 0) {
				value = value + "\"" + params.get(0) + "\"";
				for (int i = 1; i < arraySize; ++i) {
					value += ",\"" + params.get(i) + "\"";
				}
			}
			value += "]";
			// Only SUCCESS carries the list; UserCancelled maps to 2 and every other status, known
			// or not, to 1 with empty text.
			if (status.equals("SUCCESS")) {
				IAPWrapper.onPayResult(mAdapter, 0, "", value);
			}
			else if (status.equals("ERROR")) {
				IAPWrapper.onPayResult(mAdapter, 1, "", "");
			}
			else if (status.equals("FATALERROR")) {
				IAPWrapper.onPayResult(mAdapter, 1, "", "");
			}
			else if (status.equals("UserCancelled")) {
				IAPWrapper.onPayResult(mAdapter, 2, "", "");
			}
			else {
				IAPWrapper.onPayResult(mAdapter, 1, "", "");
			}
		}
	};

	/**
	 * If Merchant.get throws, the keys keep their earlier values. If either key is null, a toast
	 * is shown and mMimopay is left null.
	 */
	void initMimopay() {
		try {
			m_secretKeyStaging = Merchant.get(true, m_secretKeyStaging);
			m_secretKeyGateway = Merchant.get(false, m_secretKeyGateway);
		} catch (Exception e) {
			LogD("e: "+e.toString());
		}

		// A key still null after Merchant.get makes payForProduct report "secretKey problem!" as
		// failure 1.
		if (m_secretKeyStaging==null || m_secretKeyGateway==null) {
			Toast.makeText(getActivity().getApplicationContext(), "secretKey problem!", Toast.LENGTH_LONG).show();
			mMimopay = null;
			return;
		}
		
		// IDR is the default currency; mMimopayInterface receives the SDK's results.
		mMimopay = new Mimopay (getActivity(), m_emailOrUserId, m_merchantCode,  m_productName,  m_transactionId,  m_secretKeyStaging, m_secretKeyGateway, "IDR", mMimopayInterface);
		mMimopay.enableGateway(true);

		// if you want to see the log (optional)
		mMimopay.enableLog(false);
		
		// Both calls have empty bodies in this class.
		checkOwnedGoodsAsyc();
		consumeForProduct(null);
	}	

	@Override
	public void checkOwnedGoodsAsyc() {
	}

	@Override
	public void consumeForProduct(Hashtable<String, String> cpInfo) {
		
	}
	
	/**
	 * Codes expected in the by_merchant value; payForProduct maps each one to a specific SDK call.
	 */
	public class ChanelType{
		
		public static final int XLAIRTIME = 9;
		public static final int XLHRN = 10;
		public static final int DIGI = 23;
		public static final int BCA = 5;
		public static final int BERSAMA = 6;
		public static final int UPOINT = 7;
		public static final int UPOINT_HRN = 8;
		public static final int SMARTFREN = 2;
		public static final int SEVELIN = 3;
	}
	
	@Override
	public String getPluginVersion() {
		// The plugin and SDK versions return the same string.
		return "MYMINOPAYV1";
	}

	@Override
	public String getSDKVersion() {
		return "MYMINOPAYV1";
	}

}
