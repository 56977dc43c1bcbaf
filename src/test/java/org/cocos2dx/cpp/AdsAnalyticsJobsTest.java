/*
 * Drives the app's ad, attribution and analytics entry points the way the game would, through
 * static AppJNIHelper, AdjustHelper and VideoCashHelper calls. Each test then checks what arrived
 * on the GameNative record of calls into the game, what appeared in the log, or what was returned.
 * Every test starts from AppHost.launch, which clears process-wide state, so GameNative.calls()
 * holds only what that test caused. Work posted to the main looper runs only on idle(), and
 * results from other threads are polled with waitFor, so every assert comes after one of those.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.cpp.AppHost.idle;
import static org.cocos2dx.cpp.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

import host.AdjustServer;
import host.GameNative;
import host.PlayServices;

@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsJobsTest {

    /**
     * Makes the given connectivity type the active, connected network with subtype 0, so code that
     * checks the connection type sees it.
     */
    static void network(DominoQQ97AppActivity activity, int type) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void rewardedVideoPreloadsOnWifiPlaysRewardsClosesAndPreloadsAgain() {
        DominoQQ97AppActivity activity = AppHost.launch();
        network(activity, ConnectivityManager.TYPE_MOBILE);
        AppJNIHelper.initVideo(0, "ca-app-pub-3940256099942544/5224354917");
        idle();
        // On a mobile connection initVideo loads nothing, and isVideoLoaded reports -1.
        assertEquals(-1, AppJNIHelper.isVideoLoaded());
        network(activity, ConnectivityManager.TYPE_WIFI);
        AppJNIHelper.initVideo(0, "ca-app-pub-3940256099942544/5224354917");
        idle();
        // The same call on Wi-Fi leaves an ad ready (1) once the looper has run, without telling
        // the game anything yet.
        assertEquals(1, AppJNIHelper.isVideoLoaded());
        assertTrue(GameNative.calls().isEmpty());

        AppJNIHelper.startLoading();
        idle();
        AppJNIHelper.playVideo();
        idle();
        // Playing a loaded ad sends play code 5, then the reward with 2, then play code 1, in that
        // order; afterwards another ad has been loaded, so the state is back at 1.
        assertEquals(Arrays.asList("nativeVideoPlayResp(5)", "nativeVideAwardResp(2)", "nativeVideoPlayResp(1)"), GameNative.calls());
        assertEquals(1, AppJNIHelper.isVideoLoaded());
    }

    @Test
    public void anEmptyAdUnitFailsToLoadAndPlayingWithoutAnAdDoesNothing() {
        DominoQQ97AppActivity activity = AppHost.launch();
        network(activity, ConnectivityManager.TYPE_WIFI);
        AppJNIHelper.initVideo(0, "");
        idle();
        assertEquals(-1, AppJNIHelper.isVideoLoaded());
        AppJNIHelper.playVideo();
        AppJNIHelper.startLoading();
        // Read right after startLoading, before the looper runs, the state is 0.
        assertEquals(0, AppJNIHelper.isVideoLoaded());
        idle();
        // Of playVideo, startLoading and the failed load, the only thing the game hears is code 6.
        assertEquals(Arrays.asList("nativeVideoPlayResp(6)"), GameNative.calls());
        AppJNIHelper.openSuitTestVideo();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void oneLoadResultReachesTheGameForEachCallbackFlag() {
        DominoQQ97AppActivity activity = AppHost.launch();
        network(activity, ConnectivityManager.TYPE_WIFI);
        AppJNIHelper.initVideo(0, "ca-app-pub-3940256099942544/5224354917");
        idle();
        AppJNIHelper.startLoading();
        VideoCashHelper.getInstance().loadRewardAd();
        idle();
        // Two load requests in a row still give the game only one load result.
        assertEquals(Arrays.asList("nativeVideoPlayResp(5)"), GameNative.calls());
    }

    @Test
    public void adjustEventsAreTrackedAndTheServersAnswerReachesTheGame() throws Exception {
        DominoQQ97AppActivity activity = AppHost.launch();
        AdjustServer server = new AdjustServer("2fm9gkqubvpc");
        server.start();
        try {
            // This event is tracked before initActivity and init, and it never reaches the game:
            // the count below expects only the two later events.
            AdjustHelper.createEvent("abc123");
            AdjustHelper.trackEvent();
            AdjustHelper.initActivity(activity);
            AdjustHelper.init("2fm9gkqubvpc", "sandbox");
            AdjustHelper.onResume();
            AdjustHelper.createEvent("abc123");
            AdjustHelper.addEventCallbackParameter("uid", "42");
            AdjustHelper.trackEvent();
            AdjustHelper.createEvent("NOT-VALID");
            AdjustHelper.trackEvent();
            // The answers come back on the SDK's own threads, so the main looper is pumped for up
            // to 30 seconds until both arrive.
            waitFor(() -> GameNative.calls().size() >= 2, 30);
            List<String> calls = GameNative.calls();
            assertEquals(calls.toString(), 2, calls.size());
            assertTrue(calls.get(0), calls.get(0).startsWith("nativeAdjustReportResp(1, abc123, "));
            assertTrue(calls.get(1), calls.get(1).startsWith("nativeAdjustReportResp(0, NOT-VALID, "));
            assertTrue(calls.get(1), calls.get(1).contains("Invalid event token"));
        } finally {
            // Pausing and stopping the local server run even when an assertion fails, so later
            // tests don't inherit them.
            AdjustHelper.onPause();
            server.stop();
        }
    }

    /**
     * True when any logged line is an SDK app-event creation message that contains text.
     */
    static boolean appEventLogged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("Created app event") && item.msg.contains(text));
    }

    @Test
    public void facebookEventsReachTheSdkLoggerExceptTheActivationEvent() {
        AppHost.launch();
        // Debug mode together with the APP_EVENTS logging behaviour makes the SDK log each event
        // it creates, and appEventLogged searches those lines.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        AppJNIHelper.logEvent("fb_activied_app");
        AppJNIHelper.logEvent("fb_mobile_complete_registration");
        AppJNIHelper.logEvent("level_up");
        AppJNIHelper.fbReportPurchasedEvent("gold_100", "idr", 15000);
        AppJNIHelper.firstRechargeEvent("first_recharge", "idr", 15000);
        assertTrue(appEventLogged("\"_eventName\":\"fb_mobile_complete_registration\""));
        assertTrue(appEventLogged("\"_eventName\":\"level_up\""));
        assertTrue(appEventLogged("\"_eventName\":\"fb_mobile_purchase\""));
        // The currency given as "idr" is logged upper-cased.
        assertTrue(appEventLogged("\"fb_currency\":\"IDR\""));
        assertTrue(appEventLogged("\"_eventName\":\"first_recharge\""));
        // fb_activied_app is accepted by logEvent but never becomes an SDK event.
        assertTrue(!appEventLogged("fb_activied_app"));
    }

    @Test
    public void advertiserIdIsSentAsNullWithoutPlayServices() throws InterruptedException {
        AppHost.launch();
        AppJNIHelper.getAdvertiserId();
        waitFor(() -> !GameNative.calls().isEmpty(), 10);
        // Without Play services the game receives null as the advertiser id.
        assertEquals(Arrays.asList("nativeSendGoogleAdid2Server(null)"), GameNative.calls());
    }

    @Test
    public void advertiserIdFromPlayServicesStaysTheSame() throws InterruptedException {
        PlayServices.install();
        AppHost.launch();
        AppJNIHelper.getAdvertiserId();
        waitFor(() -> !GameNative.calls().isEmpty(), 10);
        AppJNIHelper.getAdvertiserId();
        waitFor(() -> GameNative.calls().size() == 2, 10);
        String call = GameNative.calls().get(0);
        // With Play services installed, the id has the 36-character dashed hex form, and a second
        // request returns the same value.
        assertTrue(call.matches("nativeSendGoogleAdid2Server\\([0-9a-f-]{36}\\)"));
        assertEquals(Arrays.asList(call, call), GameNative.calls());
    }
}
