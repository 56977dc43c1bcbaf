/*
 * Robolectric tests that drive three plugins through the launched app activity: the WhatsApp
 * one-time-code flow, the slider Captcha dialog and the Mimopay payment plugin. Device state is
 * faked through Robolectric shadows (installed packages, broadcasts, network, toasts, logs), and
 * the Captcha talks to a CaptchaServer on 127.0.0.1. Each step that queues work is followed by
 * idle() or waitFor before its effects are read. Results are checked as broadcasts sent, plugin
 * getters, log lines under a tag, and the record of native callbacks kept by GameNative.calls().
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.cpp.AppHost.idle;
import static org.cocos2dx.cpp.AppHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.cocos2dx.cpp.AppHost;
import org.cocos2dx.cpp.DominoQQ97AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import host.CaptchaServer;
import host.GameNative;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The 10 is passed through unchanged; the assert that follows makes a condition that never
        // came true fail the test instead of letting it go on.
        AppHost.waitFor(done, 10);
        assertTrue(done.getAsBoolean());
    }

    static void installWhatsApp() {
        // The tests call this before AppHost.launch; without it, the first test expects
        // IsAvailable() to be false.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app().getPackageManager()).installPackage(whatsApp);
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = "com.whatsapp";
        receiver.name = "com.whatsapp.otp.OtpRequestReceiver";
        shadowOf(app().getPackageManager()).addOrUpdateReceiver(receiver);
        // The receiver is added together with an intent filter for the request action, so a
        // broadcast of that action resolves to a component of com.whatsapp.
        shadowOf(app().getPackageManager()).addIntentFilterForReceiver(
                new ComponentName("com.whatsapp", receiver.name), new IntentFilter("com.whatsapp.otp.OTP_REQUESTED"));
    }

    /** A code intent as the given app sends it. */
    static Intent codeFrom(String packageName, String code) {
        // The PendingIntent is a token that carries its creator package, set here through the
        // shadow; as the "_ci_" extra it names the sending app, and the tests expect a code from
        // any package other than the two WhatsApp ones to be refused.
        PendingIntent callerInfo = PendingIntent.getActivity(app(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        shadowOf(callerInfo).setCreatorPackage(packageName);
        Intent intent = new Intent("com.whatsapp.otp.OTP_RETRIEVED").putExtra("_ci_", callerInfo);
        // A null code leaves out the "code" extra entirely; the w4b case below sends this form and
        // expects tag 2.
        return code == null ? intent : intent.putExtra("code", code);
    }

    @Test
    public void whatsAppIsUnavailableWithoutTheApp() {
        AppHost.launch();
        assertFalse(WhatsApp.IsAvailable());
    }

    @Test
    public void otpIsRequestedFromWhatsAppAndItsCodeIsKept() {
        installWhatsApp();
        AppHost.launch();
        assertTrue(WhatsApp.IsAvailable());
        // A code set before SendOtp is expected to be gone afterwards: the tag reads 0 right after
        // the request.
        WhatsApp.getInstance().onGetCode("999999");
        WhatsApp.SendOtp();
        assertEquals(0, WhatsApp.GetOtpTag());
        // Keeps only the request broadcasts and maps each to its target package; the assertion
        // needs exactly two, in this order.
        List<String> asked = shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> "com.whatsapp.otp.OTP_REQUESTED".equals(intent.getAction()))
                .map(Intent::getPackage).collect(Collectors.toList());
        assertEquals(Arrays.asList("com.whatsapp", "com.whatsapp.w4b"), asked);

        app().sendBroadcast(codeFrom("com.whatsapp", "123456"));
        idle();
        assertEquals("123456", WhatsApp.GetOtpCode());
        assertEquals(1, WhatsApp.GetOtpTag());
        // A log line of the WhatsApp tag must never contain the accepted code.
        assertTrue(ShadowLog.getLogsForTag("WhatsApp").stream().noneMatch(item -> item.msg.contains("123456")));
        app().sendBroadcast(codeFrom("com.example.fake", "666666"));
        idle();
        // The foreign sender does not just get ignored: the code accepted before is expected to be
        // cleared to "" and the tag to drop to 0.
        assertEquals("", WhatsApp.GetOtpCode());
        assertEquals(0, WhatsApp.GetOtpTag());
        app().sendBroadcast(codeFrom("com.whatsapp.w4b", null));
        idle();
        assertEquals(2, WhatsApp.GetOtpTag());

        WhatsApp.CleanOtp();
        // After CleanOtp and onDestroy, a valid broadcast from com.whatsapp must leave the tag at
        // 0, so nothing is received any more.
        WhatsApp.getInstance().onDestroy();
        app().sendBroadcast(codeFrom("com.whatsapp", "123456"));
        idle();
        assertEquals(0, WhatsApp.GetOtpTag());
    }

    @Test
    public void aCodeInTheLaunchIntentIsTaken() {
        installWhatsApp();
        // Clearing first means the asserted code can only come from the intent the activity was
        // launched with.
        WhatsApp.CleanOtp();
        AppHost.launch(codeFrom("com.whatsapp", "424242"));
        assertEquals("424242", WhatsApp.GetOtpCode());
        assertEquals(1, WhatsApp.GetOtpTag());
    }

    /**
     * Depth-first search in child order that tests the view itself before its children, so it
     * returns the first match found from the top and null when the tree has none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * An empty imageFolder gives an imgBaseUrl of ".../captcha/", the base the server serves
     * images under; "missing/" points below a path with no handler, so every image load fails. The
     * post string is expected to come back merged into the check body.
     */
    static Captcha showCaptcha(CaptchaServer server, String imageFolder, String post) throws Exception {
        DominoQQ97AppActivity activity = AppHost.launch();
        Captcha captcha = new Captcha(activity);
        // Lets the activity and dialog setup queued on the main thread run before show.
        idle();
        JSONObject arg = new JSONObject();
        arg.put("getUrl", server.getBaseUrl() + "get");
        arg.put("getPost", post);
        arg.put("checkUrl", server.getBaseUrl() + "check");
        arg.put("imgBaseUrl", server.getBaseUrl() + imageFolder);
        captcha.show(arg);
        idle();
        return captcha;
    }

    static SeekBar drop(Captcha captcha, int x) {
        SeekBar slider = find(captcha.dialog.getWindow().getDecorView(), SeekBar.class);
        // setProgress alone does not end a drag, so the listener registered on the slider is
        // called directly with onStopTrackingTouch. The progress is what the check sends as x.
        slider.setProgress(x);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        return slider;
    }

    @Test
    public void captchaSolvedByDraggingToTheGapCloses() throws Exception {
        CaptchaServer server = new CaptchaServer();
        try {
            Captcha captcha = showCaptcha(server, "", "request={\"k\":1}");
            assertTrue(captcha.dialog.isShowing());
            SeekBar slider = find(captcha.dialog.getWindow().getDecorView(), SeekBar.class);
            // The slider is expected to stay disabled until the puzzle images have loaded.
            waitFor(slider::isEnabled);

            // The gap lies in 40..259 and the server accepts |x - gap| <= 4. With a gap of 120, x
            // = 100 is 20 off and is refused, while x = 122 below is 2 off and is accepted.
            int miss = server.getGapX() - 20;
            drop(captcha, miss);
            // A miss is expected to keep the dialog open and to fetch a second puzzle, and the
            // slider is enabled again once that puzzle is ready.
            waitFor(() -> server.getPuzzleCount() == 2 && slider.isEnabled());
            assertTrue(captcha.dialog.isShowing());
            // The check body must start with the slider param and end with the "k" field of the
            // get post.
            assertTrue(server.getLastCheck(), server.getLastCheck().startsWith("request={\"param\":{\"x\":" + miss + ",\"y\":0,\"a\":"));
            assertTrue(server.getLastCheck().endsWith(",\"k\":1}"));

            drop(captcha, server.getGapX() + 2);
            waitFor(() -> !captcha.dialog.isShowing());
            // The successful check must not fetch a further puzzle.
            assertEquals(2, server.getPuzzleCount());
        } finally {
            // Stopped in finally so the server's port is released even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void failedImagesLoadANewPuzzleUntilDismissed() throws Exception {
        CaptchaServer server = new CaptchaServer();
        try {
            Captcha captcha = showCaptcha(server, "missing/", "request={}");
            // Failed image loads are expected to keep fetching new puzzles, so at least three
            // arrive without any input.
            waitFor(() -> server.getPuzzleCount() >= 3);
            captcha.dismiss();
            idle();
            assertFalse(captcha.dialog.isShowing());
            // The first pause lets a request that was already in flight at dismissal finish before
            // the count is taken; the second pause shows that no further puzzle follows.
            Thread.sleep(300);
            idle();
            int puzzles = server.getPuzzleCount();
            Thread.sleep(300);
            idle();
            assertEquals(puzzles, server.getPuzzleCount());
        } finally {
            server.stop();
        }
    }

    /**
     * Pairs consecutive arguments as key and value, so info("a", "1", "b", "2") gives {a=1, b=2}.
     * A repeated key keeps its last value, and an odd count throws on keyValues[i + 1].
     */
    static Hashtable<String, String> info(String... keyValues) {
        Hashtable<String, String> info = new Hashtable<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            info.put(keyValues[i], keyValues[i + 1]);
        }
        return info;
    }

    static List<String> mimopayRequests() {
        List<String> requests = new ArrayList<String>();
        // The log lines of the Mimopay tag stand for the requests started, in the order they were
        // logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mimopay")) {
            requests.add(item.msg);
        }
        return requests;
    }

    @Test
    public void mimopayPaymentsStartByChannelAndEndUnpaid() {
        DominoQQ97AppActivity activity = AppHost.launch();
        IAPMimoPay iap = new IAPMimoPay(activity);
        iap.configDeveloperInfo(info("emailOrUserId", "u1", "merchantCode", "M1", "productName", "Koin",
                "secretKeyStaging", "s1", "secretKeyGateway", "g1"));
        // Ten channels yield only nine requests: the test expects channel 99 to start no request
        // and to report no pay result. For the airtime and ATM channels the request carries money
        // (15000), while the HRN channels and channels 2 and 3 carry the card (HRN1). Channel 23
        // is the only one in MYR.
        int[] channels = {5, 6, 7, 8, 9, 10, 2, 3, 23, 99};
        for (int channel : channels) {
            iap.payForProduct(info("transactionId", "t" + channel, "by_merchant", String.valueOf(channel),
                    "money", "15000", "phone", "0812", "card", "HRN1", "name", "u1@example.com"));
        }
        idle();
        assertEquals(Arrays.asList("unpaid [atm_bca, IDR, 15000]", "unpaid [atm_bersama, IDR, 15000]",
                "unpaid [upoint_airtime, IDR, 15000]", "unpaid [upoint_hrn, IDR, HRN1]", "unpaid [xl_airtime, IDR, 15000]",
                "unpaid [xl_hrn, IDR, HRN1]", "unpaid [smartfren, IDR, HRN1]", "unpaid [sevelin, IDR, HRN1]",
                "unpaid [dpoint_airtime, MYR, 15000]"), mimopayRequests());
        List<String> results = GameNative.calls();
        assertEquals(9, results.size());
        // Every payment that ends unpaid is expected to report code 1 with an empty message and no
        // data.
        assertTrue(results.stream().allMatch(call -> call.equals("nativeOnPayResult(org/cocos2dx/plugin/IAPMimoPay, 1, , )")));
    }

    @Test
    public void mimopayAnswersMapToPayResults() {
        DominoQQ97AppActivity activity = AppHost.launch();
        IAPMimoPay iap = new IAPMimoPay(activity);
        // The answers are expected to map as SUCCESS to 0 (with its list as a JSON array),
        // UserCancelled to 2, and FATALERROR to 1.
        iap.mMimopayInterface.onReturn("SUCCESS", new ArrayList<String>(Arrays.asList("a", "b")));
        iap.mMimopayInterface.onReturn("UserCancelled", null);
        iap.mMimopayInterface.onReturn("FATALERROR", null);
        idle();
        assertEquals(Arrays.asList("nativeOnPayResult(org/cocos2dx/plugin/IAPMimoPay, 0, , [\"a\",\"b\"])",
                "nativeOnPayResult(org/cocos2dx/plugin/IAPMimoPay, 2, , )",
                "nativeOnPayResult(org/cocos2dx/plugin/IAPMimoPay, 1, , )"), GameNative.calls());
    }

    @Test
    public void noNetworkOrNoSecretKeyStartsNoPayment() {
        DominoQQ97AppActivity activity = AppHost.launch();
        IAPMimoPay iap = new IAPMimoPay(activity);
        iap.configDeveloperInfo(info("emailOrUserId", "u1", "merchantCode", "M1", "productName", "Koin",
                "secretKeyStaging", "s1", "secretKeyGateway", "g1"));
        iap.payForProduct(info("transactionId", "t0", "by_merchant", "5", "money", "15000"));
        // Configuring again without the two secret keys must make the next payment fail with a
        // toast and a code-1 result carrying the same text.
        iap.configDeveloperInfo(info("emailOrUserId", "u1", "merchantCode", "M1", "productName", "Koin"));
        iap.payForProduct(info("transactionId", "t1", "by_merchant", "5", "money", "15000"));
        idle();
        assertEquals("secretKey problem!", ShadowToast.getTextOfLatestToast());

        // No active network; the third payment is expected to fail with "Network Unreachable"
        // before any request.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        iap.payForProduct(info("transactionId", "t2", "by_merchant", "5", "money", "15000"));
        idle();
        assertEquals(Arrays.asList("nativeOnPayResult(org/cocos2dx/plugin/IAPMimoPay, 1, , )",
                "nativeOnPayResult(org/cocos2dx/plugin/IAPMimoPay, 1, secretKey problem!, )",
                "nativeOnPayResult(org/cocos2dx/plugin/IAPMimoPay, 1, Network Unreachable, )"), GameNative.calls());
        // Only the first payment, made while the keys were set and the network was up, reaches a
        // request.
        assertEquals(1, mimopayRequests().size());
    }
}
