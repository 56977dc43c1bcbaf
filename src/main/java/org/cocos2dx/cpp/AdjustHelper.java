/*
 * Connects the Adjust attribution SDK to native code. initActivity must run before init, because
 * init builds its config with the stored activity and both tracking callbacks post to it. Each
 * event result is passed to the native method on the UI thread with a status flag, the event token
 * and the result text. Every other method returns at once until init has set isInit. Events are
 * built in one shared slot: createEvent replaces it, addEventCallbackParameter adds to it, and
 * trackEvent sends it and then clears it, so at most one event is pending.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.topfun.tool.LogUtils;

public class AdjustHelper {
	private static String Tag = "[AdjustHelper]";
	/**
	 * The single pending event shared by createEvent, addEventCallbackParameter and trackEvent;
	 * null when none is pending.
	 */
	private static AdjustEvent event = null;
	/**
	 * Set by initActivity; the callbacks' runOnUiThread calls throw NullPointerException if it is
	 * still null when a result arrives.
	 */
	private static Activity activity = null;
	/**
	 * Set only at the end of init, after Adjust.onCreate returns, so if setup throws, every
	 * guarded method stays a no-op.
	 */
	private static boolean isInit = false;
	public static void initActivity(Activity activity){
        LogUtils.LogD(Tag,"initActivity");
		AdjustHelper.activity = activity;
	}
	public static void init(String apptoken, String environment){
		LogUtils.LogD(Tag,"init apptoken : "+apptoken+" environment : "+environment);
		AdjustConfig config = new AdjustConfig(AdjustHelper.activity, apptoken, environment);
	    config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener()
					{
						@Override
						public void onFinishedEventTrackingFailed(final AdjustEventFailure eventFailureResponseData) {
							//record errors
                            AdjustHelper.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The flag 0 marks failure; the native side gets the token
                                        // of the failed event and the failure's text.
                                        nativeAdjustReportResp(0,eventFailureResponseData.eventToken,eventFailureResponseData.toString());
                                    }
                                    catch (Exception e)
                                    {
                                        nativeAdjustReportResp(0,eventFailureResponseData.eventToken,eventFailureResponseData.toString());
                                    }
                                }
                            });

						}
					});

		config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener()
				{

					@Override
					public void onFinishedEventTrackingSucceeded(final AdjustEventSuccess eventSuccessResponseData) {
						AdjustHelper.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// The flag 1 marks success, matching the 0 used by the failure
									// listener.
									nativeAdjustReportResp(1,eventSuccessResponseData.eventToken,eventSuccessResponseData.toString());
								}
								catch (Exception e){
									nativeAdjustReportResp(1,eventSuccessResponseData.eventToken,eventSuccessResponseData.toString());
								}
							}
						});
					}
				});

		// Adjust app secret: secret id followed by its four info parts
		config.setAppSecret(1L, 0L, 0L, 0L, 0L);
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);
		LogUtils.LogD(Tag,"Adjust.onCreate");
		isInit = true;
	}

    public static void onResume() {
		if(!isInit) return;
        LogUtils.LogD(Tag,"onResume");
        Adjust.onResume();
    }

	public static void onPause() {
		if(!isInit) return;
        LogUtils.LogD(Tag,"onPause");
        Adjust.onPause();
    }

	public static void trackEvent() {
		if(!isInit) return;
        LogUtils.LogD(Tag,"trackEvent begin");
		// Without an earlier createEvent nothing is sent and no callback follows.
		if(event!=null) {
            LogUtils.LogI(Tag, "trackEvent event isVaild "+event.isValid());
            Adjust.trackEvent(event);
            // Clearing the slot means a second trackEvent without a new createEvent sends nothing.
            event = null;
        }
    }

	public static void createEvent(String token){
		if(!isInit) return;
        // token.length() throws NullPointerException for a null token, before any event is
        // created.
        LogUtils.LogD(Tag,"create event token is "+token+" token length : "+token.length());
		// Replaces any event not yet tracked and drops its callback parameters.
		AdjustHelper.event = new AdjustEvent(token);
        LogUtils.LogD(Tag,"createEvent: event isVaild "+event.isValid());
	}

	public static void addEventCallbackParameter(String key, String value){
		if(!isInit) return;
		if(AdjustHelper.event != null) {
            LogUtils.LogD(Tag,"addCallbackParameter key : "+key+" value : "+value);
			AdjustHelper.event.addCallbackParameter(key, value);
		}else {
            // Parameters added before createEvent are logged as errors and lost.
            LogUtils.LogE(Tag,"event is null , please first create event");
        }
	}

 	public static void appWillOpenUrl(String url) {
		if(!isInit) return;
        LogUtils.LogD(Tag,"appWillOpenUrl = "+url);
        Adjust.appWillOpenUrl(Uri.parse(url));
    }

    /**
     * Implemented in native code; isSuccess is 1 from the success listener and 0 from the failure
     * listener.
     */
    private static native void nativeAdjustReportResp(int isSuccess, String lastEventToken,String jsonString);
}
