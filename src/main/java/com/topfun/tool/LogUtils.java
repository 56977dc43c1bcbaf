package com.topfun.tool;

import android.util.Log;

import com.bellelin.poker.BuildConfig;

/**
 * Logging shared by the app's classes. Debug and info lines are written only when
 * BuildConfig.LOG_DEBUG is set; errors always are.
 */
public class LogUtils {
	public static void LogD(String tag, String msg) {
		if (BuildConfig.LOG_DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void LogI(String tag, String msg) {
		if (BuildConfig.LOG_DEBUG) {
			Log.i(tag, msg);
		}
	}

	public static void LogE(String tag, String msg) {
		Log.e(tag, msg);
	}
}
