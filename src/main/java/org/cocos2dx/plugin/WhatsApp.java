/*
 * Connects the WhatsApp OTP SDK to static getters that callers can poll. initialize stores the
 * context and launch intent, checks availability, reads any code carried by the launch intent, and
 * prepares the handler that sends OTP requests. Codes and errors, from the launch intent or from
 * WhatsAppOtpCodeReceiver, reach onGetCode and onGetError, which update mOtpCode and mOtpTag.
 * SendOtp clears both before sending, so an earlier result is not read back as the new one.
 * initialize must run before SendOtp or IsAvailable return anything useful.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.whatsapp.otp.android.sdk.WhatsAppOtpHandler;
import com.whatsapp.otp.android.sdk.WhatsAppOtpIncomingIntentHandler;
import com.whatsapp.otp.android.sdk.enums.WhatsAppOtpError;

public class WhatsApp implements PluginListener {
    private static final String LOG_TAG = "WhatsApp";
    private static final String GENDER_SCOPE = "https://www.googleapis.com/auth/user.gender.read";
    private static boolean bAvailable = false;
    private static boolean bDebug = true;
    private static Context mContext = null;
    private static Intent mIntent = null;
    /**
     * volatile because the callbacks write these while the static getters may read them from
     * another thread.
     */
    private static volatile int mOtpTag = 0;
    private static volatile String mOtpCode = "";
    public WhatsAppOtpHandler mOtpHandler = null;
    private WhatsAppOtpIncomingIntentHandler mIncomingIntentHandler = null;
    /**
     * Public so WhatsAppOtpCodeReceiver can forward results; onDestroy nulls it, after which
     * forwarded results and SendOtp do nothing.
     */
    public static WhatsApp mAdapter = null;

    protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    /**
     * Creates an instance on first use. The no-arg constructor also clears the static context and
     * intent, so setContext or initialize must follow.
     */
    public static WhatsApp getInstance() {
        if (mAdapter == null) {
            mAdapter = new WhatsApp();
        }
        return mAdapter;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    private Context getContext() {
        return mContext;
    }

    private Activity getActivity() {
        return (Activity) mContext;
    }

    public WhatsApp() {
        mContext = null;
        mIntent = null;
        mAdapter = this;
    }

    public WhatsApp(Context context) {
        mContext = context;
        mAdapter = this;
    }

    /**
     * Order matters: the context is stored before isAvailable reads it. On an unsupported device
     * it returns after registering the listener, leaving both handlers null so sendOtp does
     * nothing.
     */
    public void initialize(Context context, Intent intent) {
        setContext(context);
        setIntent(intent);
        PluginWrapper.addListener(this);
        bAvailable = isAvailable();
        LogD("initialize bAvailable:" + bAvailable);
        if (!bAvailable) {
            return;
        }

        // Only the first initialize that passes the availability check reads the launch intent;
        // the intent is then cleared so the same code is not processed twice.
        if (mIncomingIntentHandler == null) {
            mIncomingIntentHandler = new WhatsAppOtpIncomingIntentHandler();
            // 系统刚启动时去获取一次
            if (mIntent != null) {
                mIncomingIntentHandler.processOtpCode(mIntent, code -> onGetCode(code) , (code, e )-> onGetError(code, e));
            }
            mIntent = null;
        }
        if (mOtpHandler == null) {
            mOtpHandler = new WhatsAppOtpHandler();
        }
    }

    /**
     * Needs both a context and a handler, which only an initialize that passed the availability
     * check provides.
     */
    public void sendOtp() {
        if (mContext != null && mOtpHandler != null) {
            mOtpHandler.sendOtpIntentToWhatsApp(mContext);
        }
    }

    public void onGetCode(String code) {
        LogD("onGetCode success");
        // The code is written before the tag, so a poller that sees OTP_UCCESS also sees the new
        // code.
        mOtpCode = code;
        mOtpTag = WhatsAppTag.OTP_UCCESS;
    }

    public void onGetError(WhatsAppOtpError code, Exception error ){
        LogE("onGetError error:" + code, error);
        // OTP_CODE_NOT_RECEIVED falls through into GENERIC_EXCEPTION, so both clear the code and
        // set OTP_ERROR. An intent from elsewhere resets to OTP_NIL as if nothing arrived, and
        // other errors leave the state unchanged.
        switch (code) {
            case OTP_CODE_NOT_RECEIVED:
                // 验证码未收到错误
            case GENERIC_EXCEPTION:
                // 通用异常
                mOtpCode = "";
                mOtpTag = WhatsAppTag.OTP_ERROR;
                break;
            case INTENT_IS_NOT_FROM_WHATSAPP:
                // Intent 是外部生成的
                CleanOtp();
                break;
            default:
                break;
        }
    }

    /**
     * Requires API level 24 (N) or later and an installed app that can receive the OTP request.
     */
    public boolean isAvailable() {
        // 版本问题
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LogD("WhatsApp IsAvailable false, SDK_INT:" + Build.VERSION.SDK_INT + " Need 24");
            return false;
        }
        if (!isWhatsAppInstalled(mContext)) {
            LogD("WhatsApp IsAvailable false, not installed WhatsApp.");
            return false;
        }
        LogD("WhatsApp IsAvailable success");
        return true;
    }

    /**
     * False when there is no active network or when the lookup throws, for example when no context
     * is set.
     */
    private boolean networkReachable() {
        boolean bRet = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null) {
                bRet = networkInfo.isAvailable();
            }
        } catch (Exception e) {
            LogE("Fail to check network status", e);
        }

        return bRet;
    }

    public void onResume() {
        Log.d("UserGoogleSignIn", "onResume");
    }

    public void onPause() {
        Log.d("UserGoogleSignIn", "onPause");
    }

    public void onDestroy() {
        Log.d("WhatsApp", "onDestroy");
        PluginWrapper.removeListener(this);
        Log.d("WhatsApp", "removeListener");
        mAdapter = null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    /**
     * Check if WhatsApp is installed.
     *
     * @return {@code true} if WhatsApp is installed, {@code false} otherwise.
     */
    public boolean isWhatsAppInstalled(Context context) {
        // Either of the two package names counts.
        return isWhatsAppInstalled(context, "com.whatsapp")
                || isWhatsAppInstalled(context, "com.whatsapp.w4b");
    }

    /**
     * Checks if the given package can receive OTP requests.
     */
    public boolean isWhatsAppInstalled(Context context, String packageName) {
        // Looks for a broadcast receiver of the OTP_REQUESTED action inside that package, so an
        // installed app without such a receiver counts as not installed.
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction("com.whatsapp.otp.OTP_REQUESTED");

        return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
    }

    /**
     * Resolves the app's label resource; returns null when the app's own package cannot be found.
     */
    private String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int stringId = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(stringId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String GetOtpCode() {
        LogD("GetOtpCode");
        return mOtpCode;
    }

    public static int GetOtpTag() {
        LogD("GetOtpTag mOtpTag:" + mOtpTag);
        return mOtpTag;
    }

    /**
     * Clears the previous result first, then sends through the current instance if there is one.
     */
    public static void SendOtp() {
        LogD("SendOtp");
        CleanOtp();
        // 发送OTP
        if (mAdapter != null) {
            mAdapter.sendOtp();
        }
    }

    public static void CleanOtp() {
        LogD("CleanOtp");
        mOtpTag = WhatsAppTag.OTP_NIL;
        mOtpCode = "";
    }

    /**
     * Returns the value cached by the last initialize, not a fresh check.
     */
    public static boolean IsAvailable() {
        LogD("IsAvailable bAvailable:" + bAvailable);
        return bAvailable;
    }

}
