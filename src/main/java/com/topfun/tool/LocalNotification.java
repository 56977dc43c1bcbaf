/*
 * Stores, arms and posts scheduled local notifications. schedule saves the given JSON under its id
 * and arms an alarm whose PendingIntent carries the same JSON. AlarmReceiver parses that JSON back
 * and posts the notification under TAG and the id. The preferences file is the state both halves
 * share: onResume drops the entries whose time has passed along with their notifications, and
 * onPause arms the remaining future ones again. The id is the preference key, the alarm's request
 * code and the notification id, so one id always names one notification.
 */
package com.topfun.tool;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Local notifications set by the game. Each one is kept by id in shared preferences and armed as
 * an alarm for its "at" time (epoch seconds); when the alarm fires, AlarmReceiver posts it.
 */
public class LocalNotification {
	private static final String TAG = "LocalNotification";
	private static final String PREFS_NAME = "LocalNotification";
	private static final String CHANNEL_ID = "local_notification";
	private static final String EXTRA_OPTIONS = "options";
	/**
	 * Created on the first getInstance call. The class holds no other state; everything else lives
	 * in the preferences.
	 */
	private static LocalNotification sInstance = null;

	/**
	 * The options of one notification, as the game gave them.
	 */
	public static class Options {
		private final JSONObject mJson;

		Options(JSONObject json) {
			mJson = json;
		}

		public int getId() {
			// A missing id gives 0, so notifications without ids share one preference key, one
			// alarm and one notification slot.
			return mJson.optInt("id", 0);
		}

		long getTriggerTime() {
			// at is in seconds and AlarmManager expects milliseconds, so at 90 gives 90000. A
			// missing at gives 0, which is a time already past.
			return mJson.optLong("at", 0) * 1000;
		}
	}

	public static LocalNotification getInstance() {
		if (sInstance == null) {
			sInstance = new LocalNotification();
		}
		return sInstance;
	}

	private static Context getContext() {
		// Uses the application context, so the alarms, preferences and receiver intents are not
		// tied to one activity.
		return Cocos2dxActivity.getContext().getApplicationContext();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public Options schedule(JSONObject json) {
		Options options = new Options(json);
		Context context = getContext();
		// The key is the id as a string, so scheduling the same id again replaces its stored
		// entry.
		getPrefs(context).edit().putString(String.valueOf(options.getId()), json.toString()).apply();
		arm(context, options);
		LogUtils.LogD(TAG, "schedule " + options.getId() + " at " + options.getTriggerTime());
		return options;
	}

	public void cancel(int id) {
		Context context = getContext();
		// The PendingIntent is rebuilt with the same request code and target. PendingIntent
		// matching ignores extras, so a null JSON still finds and cancels the armed alarm.
		getAlarmManager(context).cancel(getAlarmIntent(context, id, null));
		getPrefs(context).edit().remove(String.valueOf(id)).apply();
		// The tag must match the one passed to notify, or the posted notification is not found.
		getNotificationManager(context).cancel(TAG, id);
		LogUtils.LogD(TAG, "cancel " + id);
	}

	/**
	 * Takes the given notifications off the status bar; their alarms stay.
	 */
	public void clear(JSONArray ids) {
		NotificationManager manager = getNotificationManager(getContext());
		for (int i = 0; i < ids.length(); i++) {
			manager.cancel(TAG, ids.optInt(i));
		}
	}

	/**
	 * Back in the game: the notifications that have fired are taken off the status bar and
	 * forgotten.
	 */
	public void onResume(boolean multitasking) {
		Context context = getContext();
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		// All removals go into one editor, which is applied once after the loop so the stored
		// entries change together.
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			Options options = parse(String.valueOf(entry.getValue()));
			// An entry that cannot be parsed is neither cancelled nor removed. An entry whose time
			// is now or earlier counts as fired.
			if (options != null && options.getTriggerTime() <= System.currentTimeMillis()) {
				getNotificationManager(context).cancel(TAG, options.getId());
				editor.remove(entry.getKey());
			}
		}
		editor.apply();
	}

	/**
	 * Leaving the game: every notification still to come is armed again, so none is lost if its
	 * alarm was dropped while the game ran.
	 */
	public void onPause(boolean multitasking) {
		Context context = getContext();
		for (Object value : getPrefs(context).getAll().values()) {
			Options options = parse(String.valueOf(value));
			// Only entries whose time is still ahead are armed again; past ones are left for
			// onResume to remove.
			if (options != null && options.getTriggerTime() > System.currentTimeMillis()) {
				arm(context, options);
			}
		}
	}

	private static Options parse(String json) {
		try {
			return new Options(new JSONObject(json));
		} catch (JSONException e) {
			LogUtils.LogE(TAG, e.toString());
			return null;
		}
	}

	private static void arm(Context context, Options options) {
		// RTC_WAKEUP takes wall-clock milliseconds and can wake the device. Arming an id again
		// replaces its previous alarm, because the PendingIntent matches and FLAG_UPDATE_CURRENT
		// swaps in the new JSON.
		getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, options.getTriggerTime(),
				getAlarmIntent(context, options.getId(), options.mJson.toString()));
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static PendingIntent getAlarmIntent(Context context, int id, String json) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(EXTRA_OPTIONS, json);
		// The id is the request code, so each id gets its own PendingIntent. Newer Android
		// versions require an explicit mutability flag, and FLAG_IMMUTABLE supplies it.
		return PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Posts a notification when its alarm fires. A tap opens the game.
	 */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The JSON travels in the intent, so the receiver needs neither the preferences nor a
			// running game.
			Options options = parse(intent.getStringExtra(EXTRA_OPTIONS));
			if (options == null) {
				return;
			}
			JSONObject json = options.mJson;
			String packageName = context.getPackageName();
			NotificationManager manager = getNotificationManager(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Notification channels exist from Android O on. Creating one that already exists
				// changes nothing, so it can be done on every alarm.
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, TAG,
						NotificationManager.IMPORTANCE_DEFAULT));
			}
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
			// The request code is the id, so each notification keeps its own tap intent instead of
			// replacing another one's.
			PendingIntent contentIntent = PendingIntent.getActivity(context, options.getId(), launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// Icons are looked up by the drawable names in the JSON. The title falls back to the
			// app's label when title is missing.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
					.setSmallIcon(context.getResources().getIdentifier(json.optString("smallIcon"), "drawable", packageName))
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
							context.getResources().getIdentifier(json.optString("icon"), "drawable", packageName)))
					.setContentTitle(json.optString("title", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()))
					.setContentText(json.optString("text"))
					.setContentIntent(contentIntent)
					.setAutoCancel(true);
			// Posted under TAG and the id, the same pair that cancel, clear and onResume use to
			// remove it.
			manager.notify(TAG, options.getId(), builder.build());
			LogUtils.LogD(TAG, "shown " + options.getId());
		}
	}
}
