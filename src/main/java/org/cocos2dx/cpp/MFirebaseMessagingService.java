/*
 * Shows push notifications from Firebase Cloud Messaging and keeps the push ids and registration
 * tokens it receives. When a data payload has both a title and a message, it builds a notification
 * and then records any push_id. The notification's style depends on the Android version and on
 * imgid. Tapping the notification broadcasts its extras to NotificationClickReceiver rather than
 * opening an activity directly. New tokens are kept in the static Token field and are forwarded
 * only once setAppActivity has supplied an activity. All notifications share one id, so each new
 * one replaces the one before it.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bellelin.poker.BuildConfig;
import com.bellelin.poker.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class MFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Set only while it is still null, so it keeps the first token seen in this process; later
     * tokens are still forwarded but do not overwrite it.
     */
    public static String Token = null;
    /**
     * Static and set from outside through setAppActivity; while it is null,
     * sendRegistrationToServer records the token but forwards nothing.
     */
    private static DominoQQ97AppActivity mContent = null;

    public static void setAppActivity(DominoQQ97AppActivity activity) {
        mContent = activity;
    }

    private static final String TAG = "FCMService";
    private NotificationManager mNotificationManager;
    /**
     * Every branch of sendNotification cancels and then posts under this id, so at most one of
     * these notifications is visible at a time.
     */
    public static int NOTIFICATION_ID = 10086;
    NotificationCompat.Builder builder;
    /**
     * The values of the imgid data field. "1000" to "1002" select their own backgrounds, and any
     * other value except "999" falls through to the 1003 background.
     */
    static final String BG_IMG_1000 = "1000";
    static final String BG_IMG_1001 = "1001";
    static final String BG_IMG_1002 = "1002";
    static final String BG_IMG_1003 = "1003";
    /**
     * Substituted when a message has no imgid; on devices before Android 8.0 it selects the plain
     * big-text notification instead of the custom layout.
     */
    static final String BG_IMG = "999";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The full dump of the message fields is written only in builds with LOG_DEBUG set; the
        // shorter payload logs further down run in every build.
        if (BuildConfig.LOG_DEBUG) {
            Log.d(TAG, "RemoteMessage getFrom: " + remoteMessage.getFrom() + "\n"
                    + "getData:" + remoteMessage.getData() + "\n"
                    + "getCollapseKey:" + remoteMessage.getCollapseKey() + "\n"
                    + "getMessageId:" + remoteMessage.getMessageId() + "\n"
                    + "getMessageType:" + remoteMessage.getMessageType() + "\n"
                    + "getSentTime:" + remoteMessage.getSentTime() + "\n"
                    + "getTo:" + remoteMessage.getTo() + "\n"
                    + "getTtl:" + remoteMessage.getTtl());
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "RemoteMessage getNotification-" + "getBody:" + remoteMessage.getNotification().getBody() + "\n"
                        + "getNotification-getBodyLocalizationArgs:" + remoteMessage.getNotification().getBodyLocalizationArgs() + "\n"
                        + "getNotification-getBodyLocalizationKey:" + remoteMessage.getNotification().getBodyLocalizationKey() + "\n"
                        + "getNotification-getClickAction:" + remoteMessage.getNotification().getClickAction() + "\n"
                        + "getNotification-getColor:" + remoteMessage.getNotification().getColor() + "\n"
                        + "getNotification-getIcon:" + remoteMessage.getNotification().getIcon() + "\n"
                        + "getNotification-getLink:" + remoteMessage.getNotification().getLink() + "\n"
                        + "getNotification-getSound:" + remoteMessage.getNotification().getSound() + "\n"
                        + "getNotification-getTag:" + remoteMessage.getNotification().getTag() + "\n"
                        + "getNotification-getTitle:" + remoteMessage.getNotification().getTitle() + "\n"
                        + "getNotification-getTitleLocalizationArgs:" + remoteMessage.getNotification().getTitleLocalizationArgs() + "\n"
                        + "getNotification-getTitleLocalizationKey:" + remoteMessage.getNotification().getTitleLocalizationKey()
                );
            }
        }

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        // A message carrying only a notification payload skips this block entirely. A push_id is
        // saved even when title or message is missing and no notification is shown.
        if (data.size() > 0) {
            Log.d(TAG, "Message data payload: " + data);
            String title = data.get("title");
            String content = data.get("message");
            String imgId = data.get("imgid");
            String push_id = data.get("push_id");
            // For example, {title:"Hi", message:"Bonus"} with no imgid is shown using imgid "999",
            // while {title:"Hi"} alone shows nothing.
            if (title != null && content != null) {
                if (imgId == null) {
                    imgId = BG_IMG;
                }
                sendNotification(title, content, imgId, push_id);
            }
            if (push_id != null) {
                savaPushId(push_id);
            }
        }


        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification payload is only logged; nothing in this class displays it.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }

    }

    /**
     * Called when a new messaging token is issued; forwards it to the app.
     */
    @Override
    public void onNewToken(String s) {
        Log.e(TAG, "new Token: " + s);
        sendRegistrationToServer(s);
    }


    /**
     * Does no network work itself; the token is handed to the activity's storeRegistrationId.
     */
    private void sendRegistrationToServer(String s) {
        if (Token == null) {
            Token = s;
        }
        if (mContent == null) {
            return;
        }
        Log.i(TAG, "sendRegistrationToServer: " + s);
        mContent.storeRegistrationId(s);
    }

    /**
     * Duplicate-suppression state for savaPushId. It lives in this service instance and is not
     * persisted, so a new instance starts with no history.
     */
    private long lastSavaTimeSecond = 0;
    private String lastSavaPushId = "";

    /**
     * Appends push_id to the comma-separated "push_ids" preference unless the same id arrived less
     * than 60 seconds after the last accepted or repeated one. For example, "A" at t=100 is saved
     * and "A" at t=130 only moves the window to 130. "A" at t=185 is still skipped (55 s), "B" at
     * t=185 is saved, and "A" at t=260 is saved again.
     */
    private void savaPushId(String push_id) {
        long timeNow = System.currentTimeMillis() / 1000;
        // A zero timestamp means nothing has been saved yet, so the first id is always written.
        if (lastSavaTimeSecond != 0 && timeNow - lastSavaTimeSecond < 60) {
            if (lastSavaPushId.equals(push_id)) {
                // same push id received again shortly: only refresh the timestamp
                lastSavaTimeSecond = timeNow;
                return;
            }
        }
        lastSavaPushId = push_id;
        lastSavaTimeSecond = timeNow;
        // This is the same preferences file in which NotificationClickReceiver stores
        // push_click_id.
        SharedPreferences sharedPreferences = this.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        String push_ids = sharedPreferences.getString("push_ids", "");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // An empty list gets the bare id, with no leading comma: "" becomes "A", and then "A"
        // becomes "A,B".
        if (push_ids.length() > 0) {
            push_ids += "," + push_id;
            editor.putString("push_ids", push_ids);
        } else {
            editor.putString("push_ids", push_id);
        }
        // commit writes synchronously, so the list is on disk before this method returns.
        editor.commit();
    }

    /**
     * Chooses one of three presentations. Android 8.0 and later get a standard notification on a
     * channel; earlier versions get a big-text notification for imgid "999" and a custom
     * RemoteViews layout for anything else. Any exception is logged and leaves no notification
     * posted.
     */
    private void sendNotification(String title, String content, String imgId, String push_id) {
        Log.i(TAG, "sendNotification: " + title + " " + content + " " + imgId);
        try {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The tap target is a broadcast, so the title, message, imgid and push_id travel as
            // extras to NotificationClickReceiver.
            Intent mIntent = new Intent(this, NotificationClickReceiver.class);
            mIntent.putExtra("title", title);
            mIntent.putExtra("message", content);
            mIntent.putExtra("imgid", imgId);
            mIntent.putExtra("push_id", push_id);

            PendingIntent mRequest;
            // FLAG_UPDATE_CURRENT puts the newest extras into the shared PendingIntent, because
            // request code 0 and the same target match every time. From Android 12 a
            // PendingIntent must also state its mutability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mRequest = PendingIntent.getBroadcast(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                mRequest = PendingIntent.getBroadcast(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // On Android 8.0 and later imgId is ignored and no custom background is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "channel_1";              // The id of the channel.
                CharSequence name = "gcm";   // The user-visible name of the channel.
                // Low importance means the notification makes no sound. The channel is created on
                // every call, which Android accepts for an existing channel id.
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mNotificationManager.createNotificationChannel(mChannel);
                Notification notification = new Notification.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_gcm)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                        .setContentTitle(title)
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setContentIntent(mRequest)
                        .build();
                // The previous notification is cancelled before the new one is posted under the
                // same id.
                mNotificationManager.cancel(NOTIFICATION_ID);
                mNotificationManager.notify(NOTIFICATION_ID, notification);


            } else if (imgId.equals(BG_IMG)) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_gcm)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(content))
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL);

                builder.setContentIntent(mRequest);
                mNotificationManager.cancel(NOTIFICATION_ID);
                mNotificationManager.notify(NOTIFICATION_ID, builder.build());

            } else {


                // The custom layout shows a background image, title, message and a time stamp
                // filled in here, because a RemoteViews layout does not get the system's own time
                // display.
                RemoteViews remoteViews = null;
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setSmallIcon(R.drawable.ic_stat_gcm);
                builder.setAutoCancel(true);
                builder.setContentIntent(mRequest);
                remoteViews = new RemoteViews(this.getPackageName(), R.layout.view_notification_type);
                remoteViews.setTextViewText(R.id.title_tv, title);
                remoteViews.setTextViewText(R.id.content_tv, content);
                String timeStr = "";
                // When the system setting is "24", the time reads like "14:05". Any other value,
                // including an unset one, uses "a hh:mm", which reads like "PM 02:05" with the
                // default locale's AM/PM text.
                String timeFormat = Settings.System.getString(this.getBaseContext().getContentResolver(), Settings.System.TIME_12_24);
                if ("24".equals(timeFormat)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    timeStr = dateFormat.format(new Date());
                } else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("a hh:mm");
                    timeStr = dateFormat.format(new Date());
                }
                remoteViews.setTextViewText(R.id.time_tv, timeStr);
                // Each background has its own colour for the message text; any unrecognised imgid
                // gets the 1003 image and its colour.
                if (imgId.equals(BG_IMG_1000)) {
                    remoteViews.setImageViewResource(R.id.img_bg, R.drawable.onesignal_bgimage_1000);
                    remoteViews.setTextColor(R.id.content_tv, Color.parseColor("#FDFF42"));
                } else if (imgId.equals(BG_IMG_1001)) {
                    remoteViews.setImageViewResource(R.id.img_bg, R.drawable.onesignal_bgimage_1001);
                    remoteViews.setTextColor(R.id.content_tv, Color.parseColor("#FDFF42"));
                } else if (imgId.equals(BG_IMG_1002)) {
                    remoteViews.setImageViewResource(R.id.img_bg, R.drawable.onesignal_bgimage_1002);
                    remoteViews.setTextColor(R.id.content_tv, Color.parseColor("#F9FF52"));
                } else {
                    remoteViews.setImageViewResource(R.id.img_bg, R.drawable.onesignal_bgimage_1003);
                    remoteViews.setTextColor(R.id.content_tv, Color.parseColor("#FFED53"));
                }
                // setContent replaces the standard notification body with the custom layout.
                builder.setContent(remoteViews);
                builder.setContentIntent(mRequest);
                mNotificationManager.cancel(NOTIFICATION_ID);
                mNotificationManager.notify(NOTIFICATION_ID, builder.build());

            }


        } catch (Exception e) {
            // Any failure while building or posting is swallowed here, so a bad resource or layout
            // only shows up in the log.
            Log.e(TAG, e.toString());
        }
    }

}
