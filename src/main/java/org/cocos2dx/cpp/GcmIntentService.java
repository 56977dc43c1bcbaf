/*
 * Handles incoming GCM push intents on the IntentService worker thread and turns them into a
 * system notification. onHandleIntent branches on the message type. Send errors and
 * deleted-message notices show the raw extras. Regular messages are shown only when both the title
 * and message extras are present. Every notification reuses NOTIFICATION_ID, so a new one replaces
 * the last, and tapping it broadcasts title, message and push_id to NotificationClickReceiver. The
 * wakeful intent is completed after handling unless an exception escapes before that call.
 */
package org.cocos2dx.cpp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.bellelin.poker.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.topfun.tool.LogUtils;

public class GcmIntentService extends IntentService {
	public static final String TAG = "GcmIntentService";
	/**
	 * One id for every notification; with cancel then notify, at most one of these notifications
	 * is shown at a time.
	 */
	public static int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		// The string is only the worker thread's name given to IntentService.
		super("GCM_SENDER_ID");
		LogUtils.LogD(TAG, "Created");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			LogUtils.LogD(TAG, "onHandleIntent recieve msg");
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

			String messageType = gcm.getMessageType(intent);

			// An empty bundle skips all notification work, but the wakeful intent is still
			// completed below.
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {
					// Error notices pass an empty push_id, so the click intent carries "" for it.
					sendNotification("Send error: ", extras.toString(), "");
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
					sendNotification("Deleted messages on server",
							extras.toString(), "");
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {
					// A regular message missing either title or message is only logged, never
					// shown.
					if (extras.getString("title") != null
							&& extras.getString("message") != null) {
						sendNotification(extras.getString("title"),
								extras.getString("message"),
								extras.getString("push_id"));
					}
					LogUtils.LogI(TAG, "Received: " + extras.toString());
				}
			}

			// Runs for every message type, but any exception thrown earlier in this block jumps to
			// the catch and skips it.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		} catch (Exception ex) {
			LogUtils.LogE(TAG, ex.toString());
		}
	}

	/**
	 * Exceptions from building or posting are logged here and the notification is dropped, so
	 * onHandleIntent still reaches completeWakefulIntent.
	 */
	private void sendNotification(String title, String msg, String id) {
		LogUtils.LogI(TAG, "sendNotification: " + title + " " + msg + " " + id);
		NotificationCompat.Builder mBuilder;
		try {
			
			// The click goes to a broadcast receiver rather than an activity; push_id rides along
			// so the tap can be tied to the message.
			Intent intent = new Intent(this, NotificationClickReceiver.class);
			intent.putExtra("title", title);
			intent.putExtra("message", msg);
			intent.putExtra("push_id", id);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent. Its extras are
			// overwritten by the latest message. Android 12 and later also need its mutability.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			int drawableId = R.drawable.ic_stat_gcm;
			mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			
		// Before API 26 there are no notification channels, so the compat builder with default
		// sound, vibration and lights is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			 LogUtils.LogD(TAG, "sendNotification: < 26");
			 mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(drawableId)
			.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.icon)).setContentTitle(title)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
						.setContentText(msg).setAutoCancel(true);

				mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
				mBuilder.setContentIntent(pi);

				// Cancelling first replaces the old notification rather than updating it in place.
				mNotificationManager.cancel(NOTIFICATION_ID);
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
else{
			LogUtils.LogD(TAG, "sendNotification: > 26");
			// The channel is created on every call; creating an existing channel id again adds no
			// second channel.
			String channelId = "channel_1";
			String channelDescription = "gcm";
			// Low importance means notifications on this channel make no sound.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(channelId,
							channelDescription, importance);
			mNotificationManager.createNotificationChannel(notificationChannel);
			// This branch uses the framework builder bound to the channel and omits the big-text
			// style used on older versions.
			Notification notification = new Notification.Builder(this, channelId)
							.setSmallIcon(drawableId)
							.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.icon)).setContentTitle(title)
							.setContentText(msg)
							.setAutoCancel(true)
							.setContentIntent(pi).build();
							mNotificationManager.cancel(NOTIFICATION_ID);
							mNotificationManager.notify(NOTIFICATION_ID, notification);
}

}catch (Exception ex) {
			LogUtils.LogE(TAG, ex.toString());
			return;
		}
	}

	/**
	 * Set again on each sendNotification call before use.
	 */
	private NotificationManager mNotificationManager;
}
