/*
 * Checks how the game activity, MFirebaseMessagingService, GcmIntentService,
 * NotificationClickReceiver and AppJNIHelper handle invites, shares, push messages, tokens and
 * local notifications. Each test starts the game through AppHost, drives one entry point such as a
 * launch intent, newIntent, a broadcast, a service call or a JNI helper, and then asserts on the
 * calls GameNative recorded, the shadowed notification and alarm managers, or shared preferences.
 * Work that finishes on a posted task is flushed with idle(). Work that finishes on another thread
 * is awaited with AppHost.waitFor. PlayServices.install() comes first when a test needs Google
 * Play services present.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.cpp.AppHost.idle;
import static org.cocos2dx.cpp.AppHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;
import com.topfun.tool.LocalNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Arrays;

import host.GameNative;
import host.PlayServices;

@RunWith(RobolectricTestRunner.class)
public class PushShareJobsTest {

    static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    static SharedPreferences gamePrefs() {
        // Opens the preferences file named Cocos2dxPrefsFile in private mode (mode 0).
        return app().getSharedPreferences("Cocos2dxPrefsFile", 0);
    }

    static boolean logged(String tag, String message) {
        // Matches whole log messages under the tag, so a message with extra text does not count.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void inviteLinkAtLaunchIsKeptAndANewOneGoesToTheGame() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("poker://invite?code=77&x=1"));
        ActivityController<DominoQQ97AppActivity> controller = AppHost.launch(launch);
        DominoQQ97AppActivity activity = controller.get();
        // The launch link is held, not sent to the game. With false it is returned and kept. With
        // true it is returned once more and cleared, so the third read gives an empty string. Only
        // code=77 comes back from the query code=77&x=1.
        assertEquals("code=77", activity.getInviteInfomation(false));
        assertEquals("code=77", activity.getInviteInfomation(true));
        assertEquals("", activity.getInviteInfomation(false));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("poker://invite?code=77&x=1")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("poker://rank?summary_rank_type=2&share_id=5")));
        // Each later link is sent at once, even one equal to the launch link. Every such intent is
        // also followed by nativeSendPushId2Svr(null), because none of them carries a push_id. The
        // rank link's whole query is passed through.
        assertEquals(Arrays.asList("nativeInviteFriendEnter(code=77)", "nativeSendPushId2Svr(null)",
                "nativeInviteFriendEnter(summary_rank_type=2&share_id=5)", "nativeSendPushId2Svr(null)"), GameNative.calls());
    }

    @Test
    public void withoutALinkTheFirebaseInviteLinkIsAskedFor() throws InterruptedException {
        DominoQQ97AppActivity activity = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("poker://invite"))).get();
        AppHost.waitFor(() -> logged("Google Message", "handleFireBaseInfo get inviteinfo failure!"), 2);
        assertTrue(logged("Google Message", "handNewInvite 3"));
        assertTrue(logged("Google Message", "handleFireBaseInfo get inviteinfo failure!"));
        assertEquals("", activity.getInviteInfomation(false));
    }

    @Test
    public void pushIdComesFromTheIntentAndANewIntentSendsIt() {
        ActivityController<DominoQQ97AppActivity> controller = AppHost.launch(
                new Intent(Intent.ACTION_MAIN).putExtra("push_id", "p1"));
        DominoQQ97AppActivity activity = controller.get();
        // The launch intent's push_id is readable through appGetFcmExtrasData, and no native call
        // is made for it. getFcmExtrasData(null) gives an empty string.
        assertEquals("p1", activity.appGetFcmExtrasData());
        assertEquals("", activity.getFcmExtrasData(null));
        controller.newIntent(new Intent().putExtra("push_id", "p2"));
        assertEquals(Arrays.asList("nativeSendPushId2Svr(p2)"), GameNative.calls());
    }

    /**
     * The fields are a long link, a title, a content line, an image URL, the short link domain and
     * msg. Msg is the text placed before the link in the shared message.
     */
    static final String INVITE = "{\"link\":\"https://poker.example/invite?code=77\",\"title\":\"Ayo main\","
            + "\"content\":\"Domino\",\"img\":\"https://poker.example/i.png\",\"domain\":\"https://poker.page.link\",\"msg\":\"Gabung\"}";

    /** Shares INVITE, with Play services installed, and gives the text the share chooser opens with. */
    static String shareInvite(DominoQQ97AppActivity activity) {
        AppJNIHelper.shareActionWithFireBase(INVITE);
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // idle() lets the posted short-link work finish. The text then sits in the EXTRA_INTENT
        // wrapped by the ACTION_CHOOSER intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void withoutPlayServicesTheInviteShareReportsZero() throws Exception {
        AppHost.launch();
        AppJNIHelper.shareActionWithFireBase(INVITE);
        // Without Play services the report arrives off the calling thread, so the test waits, with
        // a limit of 3, for the first recorded call. That call must be nativeInviteResp(0).
        AppHost.waitFor(() -> !GameNative.calls().isEmpty(), 3);
        assertEquals(Arrays.asList("nativeInviteResp(0)"), GameNative.calls());
    }

    @Test
    public void withPlayServicesTheShortInviteLinkIsShared() {
        PlayServices.install();
        String text = shareInvite(AppHost.launch());
        // The shared text must be msg, a space, and then a short link under the domain with a
        // lower-case alphanumeric path. Success is reported as nativeInviteResp(1).
        assertTrue(text, text.matches("Gabung https://poker\\.page\\.link/[0-9a-z]+"));
        assertEquals(Arrays.asList("nativeInviteResp(1)"), GameNative.calls());
    }

    @Test
    public void aLaunchFromTheShortInviteLinkGivesItsInvite() {
        PlayServices.install();
        // Splitting on the space takes the short link out of msg + " " + link. Relaunching with it
        // and idling must resolve it back to the invite query of the long link.
        String shortLink = shareInvite(AppHost.launch()).split(" ")[1];
        DominoQQ97AppActivity activity = AppHost.relaunch(new Intent(Intent.ACTION_VIEW, Uri.parse(shortLink))).get();
        idle();
        assertEquals("code=77", activity.getInviteInfomation(false));
    }

    @Test
    public void invalidShareJsonOrMissingDomainTellsTheGameAtOnce() {
        AppHost.launch();
        // An empty domain and a string that is not JSON each report 0 at once. No idle or wait
        // runs before the assertion.
        AppJNIHelper.shareActionWithFireBase("{\"link\":\"https://x\",\"title\":\"\",\"content\":\"\",\"img\":\"\",\"domain\":\"\",\"msg\":\"\"}");
        AppJNIHelper.shareActionWithFireBase("not json");
        assertEquals(Arrays.asList("nativeInviteResp(0)", "nativeInviteResp(0)"), GameNative.calls());
    }

    @Test
    public void shareOpensTheChooserAndCountsTheAppsThatTakeText() {
        DominoQQ97AppActivity activity = AppHost.launch();
        AppJNIHelper.shareAction("{\"title\":\"Ayo\",\"content\":\"main domino\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The JSON title becomes EXTRA_SUBJECT and content becomes EXTRA_TEXT of the ACTION_SEND
        // wrapped by the chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("main domino", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Ayo", send.getStringExtra(Intent.EXTRA_SUBJECT));

        for (String name : new String[] {"com.whatsapp", "org.telegram"}) {
            AppHost.resolvesTo(new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain"),
                    name, name + ".Share");
        }
        // The count is taken when getShareAppsNum is called. It therefore includes the two
        // text/plain ACTION_SEND handlers registered just above.
        assertEquals(2, AppJNIHelper.getShareAppsNum());
    }

    static RemoteMessage message(String... keyValues) {
        // Keys and values alternate, so the argument count must be even; an odd one makes
        // keyValues[i + 1] throw ArrayIndexOutOfBoundsException.
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void fcmMessagePostsTheNotificationThatOpensTheClickReceiver() {
        AppHost.launch();
        MFirebaseMessagingService service = Robolectric.buildService(MFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message("title", "Bonus", "message", "Koin gratis", "push_id", "a"));
        // FCM notifications use id 10086. The title and message keys fill the notification's title
        // and text, and the tap opens NotificationClickReceiver carrying push_id.
        Notification notification = shadowOf(notifications()).getNotification(10086);
        assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Koin gratis", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationClickReceiver.class.getName(), tap.getComponent().getClassName());
        assertEquals("a", tap.getStringExtra("push_id"));
        // The next push's tap carries its own id, not the first one's.
        service.onMessageReceived(message("title", "Hadiah", "message", "Mingguan", "push_id", "b"));
        // The same id is reused, so the second push replaces the first, and its PendingIntent must
        // hold the new push_id.
        notification = shadowOf(notifications()).getNotification(10086);
        assertEquals("b", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("push_id"));
    }

    @Test
    public void fcmPushBroadcastReachesTheMessagingService() throws InterruptedException {
        AppHost.launch();
        // A high-priority push, from Google's push service, which holds the receiver's permission.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("title", "Turnamen").putExtra("message", "Mulai sekarang").putExtra("google.message_id", "m1");
        // The permission is granted because the receiver requires it of its sender. Clearing
        // started services leaves only what this broadcast starts in the list searched below.
        shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
        shadowOf(app()).clearStartedServices();
        app().sendOrderedBroadcast(push, null);
        ComponentName messaging = new ComponentName(app(), MFirebaseMessagingService.class);
        AppHost.waitFor(() -> shadowOf(app()).getAllStartedServices().stream().anyMatch(i -> messaging.equals(i.getComponent())), 3);
        Intent started = shadowOf(app()).getAllStartedServices().stream().filter(i -> messaging.equals(i.getComponent())).findFirst().get();
        // The service is built from the exact intent the receiver started, and startCommand(0, 1)
        // delivers it with flags 0 and start id 1. The test then waits, with a limit of 3, for
        // notification 10086.
        Robolectric.buildService(MFirebaseMessagingService.class, started).create().startCommand(0, 1);
        AppHost.waitFor(() -> shadowOf(notifications()).getNotification(10086) != null, 3);
        Notification notification = shadowOf(notifications()).getNotification(10086);
        assertEquals("Turnamen", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mulai sekarang", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushIdsAreSavedOnceWithinAMinuteAndWithoutANotificationToo() {
        AppHost.launch();
        // The host's clock starts at 0 s, which the service reads as "nothing saved yet".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        MFirebaseMessagingService service = Robolectric.buildService(MFirebaseMessagingService.class).create().get();
        // A message with only push_id posts no notification, yet its id is still saved.
        service.onMessageReceived(message("push_id", "a"));
        assertEquals(0, shadowOf(notifications()).size());
        service.onMessageReceived(message("title", "t", "message", "m", "push_id", "a"));
        service.onMessageReceived(message("push_id", "b"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        service.onMessageReceived(message("push_id", "b"));
        // The second a comes within a minute of the first and is dropped. The first b is saved.
        // After 61 seconds b is saved again, giving a,b,b.
        assertEquals("a,b,b", gamePrefs().getString("push_ids", ""));
    }

    @Test
    public void newTokenIsStoredThroughTheActivity() {
        DominoQQ97AppActivity activity = AppHost.launch();
        Robolectric.buildService(MFirebaseMessagingService.class).create().get().onNewToken("token-1");
        // onNewToken stores the token in the DominoQQ97AppActivity preferences under
        // PROPERTY_REG_ID.
        assertEquals("token-1", activity.getSharedPreferences("DominoQQ97AppActivity", 0)
                .getString(DominoQQ97AppActivity.PROPERTY_REG_ID, ""));
    }

    @Test
    public void withoutPlayServicesNoTokenIsAskedForAndTheirDialogShows() {
        DominoQQ97AppActivity activity = AppHost.launch();
        activity.startGoogleMsgReg();
        assertTrue(logged("Google Message", "No valid Google Play Services APK found."));
        // Status 0 means Play services are missing. The error dialog is posted, so it shows only
        // after idle().
        assertEquals(0, activity.getGooglePlayServiceInstallStatus());
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withPlayServicesTheTokenGoesToTheGameAndIsStored() {
        PlayServices.install();
        DominoQQ97AppActivity activity = AppHost.launch();
        // Status 1 follows PlayServices.install(). After registration the stored token must be
        // non-empty, and the same token must be the one sent to the server through the native
        // call.
        assertEquals(1, activity.getGooglePlayServiceInstallStatus());
        activity.startGoogleMsgReg();
        idle();
        String token = activity.getSharedPreferences("DominoQQ97AppActivity", 0).getString(DominoQQ97AppActivity.PROPERTY_REG_ID, "");
        assertFalse(token.isEmpty());
        assertEquals(Arrays.asList("nativeSendGoogleMsgRegid2Server(" + token + ")"), GameNative.calls());
    }

    @Test
    public void gcmBroadcastReachesTheServiceWhichPostsNotificationOne() {
        AppHost.launch();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Event").putExtra("message", "Mulai").putExtra("push_id", "g1");
        // Google's push service holds the permission the receiver asks of its sender.
        shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
        shadowOf(app()).clearStartedServices();
        app().sendOrderedBroadcast(push, null);
        idle();
        // The broadcast must start GcmIntentService and hold a wake lock while the service is
        // pending.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(new ComponentName(app(), GcmIntentService.class), started.getComponent());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        Robolectric.buildService(GcmIntentService.class).create().get().onHandleIntent(started);
        // GCM notifications use id 1, unlike the 10086 used by FCM. The tap carries push_id.
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("g1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("push_id"));
        // Android 12 and later refuse a PendingIntent that does not say whether it is mutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // Handling the intent must release the wake lock taken by the receiver.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void notificationTapSavesTheIdAndOpensTheGame() {
        // No game is launched here. The receiver works from the application context alone.
        new NotificationClickReceiver().onReceive(app(), new Intent().putExtra("push_id", "c1"));
        // The tap saves push_click_id in the game preferences and starts the game activity with
        // the same push_id.
        assertEquals("c1", gamePrefs().getString("push_click_id", ""));
        Intent game = shadowOf(app()).getNextStartedActivity();
        assertEquals(DominoQQ97AppActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("c1", game.getStringExtra("push_id"));
    }

    @Test
    public void localNotificationShowsWhenItsAlarmFiresAndCancelStopsIt() throws Exception {
        AppHost.launch();
        long now = System.currentTimeMillis();
        // scheduleNotify returns the id it was given, here 7.
        assertEquals(7, AppJNIHelper.scheduleNotify("Hadiah", "Ambil koin", 60, 7));
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm must fire 60 seconds from now. The comparison is in whole seconds with a
        // tolerance of 1. Before it fires, no notification tagged LocalNotification exists.
        assertEquals(now / 1000 + 60, alarm.triggerAtTime / 1000, 1);
        assertNull(shadowOf(notifications()).getNotification("LocalNotification", 7));

        // Sending the alarm's PendingIntent and idling stands in for the alarm going off. The
        // notification must then carry the scheduled title and text.
        alarm.operation.send();
        idle();
        Notification notification = shadowOf(notifications()).getNotification("LocalNotification", 7);
        assertNotNull(notification);
        assertEquals("Hadiah", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ambil koin", notification.extras.getString(Notification.EXTRA_TEXT));

        // Cancelling id 7 removes both the shown notification and the pending alarm.
        AppJNIHelper.cancelNofity(7);
        assertNull(shadowOf(notifications()).getNotification("LocalNotification", 7));
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
