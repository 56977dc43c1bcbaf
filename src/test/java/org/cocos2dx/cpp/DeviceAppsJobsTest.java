/*
 * Checks the activity's location, SMS, dialling and web-view entry points and the helpers that
 * open other apps. Robolectric shadows grant permissions, enable location providers, report fixes,
 * answer geocoder lookups and decide which installed activities resolve an intent. Each test
 * starts from AppHost.launch, so the calls recorded on GameNative and the activities started
 * belong to that test alone. Results are read from the intents the app starts, with
 * getNextStartedActivity or its for-result form, from the latest dialog, or from the calls the
 * game receives once the main looper has idled.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.cpp.AppHost.idle;
import static org.cocos2dx.cpp.AppHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zensara.sdk.util.CustomRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Locale;

import host.DeviceServices.ShadowGeocoderService;
import host.PlayServices;
import host.GameNative;

@RunWith(RobolectricTestRunner.class)
public class DeviceAppsJobsTest {
    /**
     * Both location permissions, granted together whenever a test wants location allowed.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Enables provider and reports a fix from it with the given accuracy radius in metres and the
     * given latitude. Longitude is always 106.8, so two fixes differ only in latitude and
     * accuracy.
     */
    static void fix(LocationManager manager, String provider, float accuracy, double latitude) {
        shadowOf(manager).setProviderEnabled(provider, true);
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(106.8);
        location.setAccuracy(accuracy);
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void locationCheckAsksForFineLocationThenChecksGps() {
        DominoQQ97AppActivity activity = AppHost.launch();
        activity.checkLocationPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With no location permission the check asks only for fine location, under request code 4.
        assertEquals(4, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));

        shadowOf(app()).grantPermissions(LOCATION);
        LocationManager manager = activity.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.checkLocationPermission();
        idle();
        // With permission granted and GPS on, the game gets 1 once the posted callback runs.
        assertEquals(Arrays.asList("nativeCheckLocationpermissions(1)"), GameNative.calls());

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.checkLocationPermission();
        idle();
        // With GPS off, the activity asks in a dialog whether to turn it on.
        assertEquals("GPS blm diaktifkan, apakah ingin diaktifkan?", ActivityJobsTest.text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    @Test
    public void blockedLocationOpShowsTheLocationDialog() {
        DominoQQ97AppActivity activity = AppHost.launch();
        shadowOf(app()).grantPermissions(LOCATION);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // The permissions are granted, but the fine-location app op is set to ignored, so the
        // runtime check alone would pass. Reaching the settings dialog shows that the activity
        // also consults AppOpsManager.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_FINE_LOCATION, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        activity.checkLocationPermission();
        idle();
        assertEquals("Silakan buka izin lokasi di setting.", ActivityJobsTest.text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    /**
     * A geocoder answer for one latitude at the fixed longitude 106.8, carrying the adminArea and
     * locality that updateWithNewLocation joins with a bar.
     */
    static Address place(String adminArea, String locality, double latitude) {
        Address address = new Address(Locale.getDefault());
        address.setAdminArea(adminArea);
        address.setLocality(locality);
        address.setLatitude(latitude);
        address.setLongitude(106.8);
        return address;
    }

    @Test
    public void cityComesFromTheMostAccurateFix() {
        DominoQQ97AppActivity activity = AppHost.launch();
        // Without location permission the result is the literal string NULL.
        assertEquals("NULL", activity.updateWithNewLocation());
        shadowOf(app()).grantPermissions(LOCATION);
        LocationManager manager = activity.getSystemService(LocationManager.class);
        fix(manager, LocationManager.NETWORK_PROVIDER, 500, -7.0);
        // The network fix is coarse (500 m) at -7.0 and the GPS fix is fine (10 m) at -6.2. A
        // different place is registered for each latitude, so the answer shows which fix was used:
        // -6.2 gives DKI Jakarta|Jakarta.
        fix(manager, LocationManager.GPS_PROVIDER, 10, -6.2);
        ShadowGeocoderService.clear();
        ShadowGeocoderService.addPlace(place("DKI Jakarta", "Jakarta", -6.2));
        ShadowGeocoderService.addPlace(place("Jawa Tengah", "Semarang", -7.0));
        assertEquals("DKI Jakarta|Jakarta", activity.updateWithNewLocation());
    }

    @Test
    public void smsNeedsBothPermissionsAndLongTextsGoInParts() {
        DominoQQ97AppActivity activity = AppHost.launch();
        // Without SEND_SMS and READ_SMS the check returns 0 and, after the looper runs, leaves a
        // dialog showing; with both granted it returns 1.
        assertEquals(0, activity.checkSmsPermissions());
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        assertEquals(1, activity.checkSmsPermissions());

        // 200 letters cycling from a to z is longer than one SMS, so the sender has to split it.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            text.append((char) ('a' + i % 26));
        }
        activity.sendSMS("0812345", text.toString());
        // The shadow keeps only the most recently sent text message.
        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("0812345", last.getDestinationAddress());
        // The last of several parts went out on its own.
        assertTrue(last.getText().length() < text.length() && text.toString().endsWith(last.getText()));
    }

    @Test
    public void messagingAndDialScreensOpenWithNumberAndBody() {
        DominoQQ97AppActivity activity = AppHost.launch();
        // Each helper starts one intent, and the asserts read them back in the order they were
        // started.
        activity.sendSMSSelecMessager("0812", "hi");
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, select.getAction());
        assertEquals("smsto:0812", select.getDataString());
        assertEquals("hi", select.getStringExtra("sms_body"));
        activity.showSendSMSView("0813", "yo");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, send.getAction());
        assertEquals("smsto:0813", send.getDataString());
        assertEquals("yo", send.getStringExtra("sms_body"));
        activity.showSMSView("0814");
        // showSMSView is checked only by its MIME type, not by the number.
        assertEquals("vnd.android-dir/mms-sms", shadowOf(activity).getNextStartedActivity().getType());
        activity.showPhoneView("0815");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0815", dial.getDataString());
    }

    @Test
    public void webViewsOpenInAppWithoutPlayServicesAndWithTheirCacheSetting() {
        DominoQQ97AppActivity activity = AppHost.launch();
        activity.showWebView("https://example.com/a", "market://details?id=x");
        // Without Play services the page opens in AppWebView for a result under request code 1002,
        // and the url extra is the page rather than the store link.
        ShadowActivity.IntentForResult inApp = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppWebView.class.getName(), inApp.intent.getComponent().getClassName());
        assertEquals("https://example.com/a", inApp.intent.getStringExtra("url"));
        assertEquals(1002, inApp.requestCode);
        // The string "null" as the store link gives the same in-app result.
        activity.showWebView("https://example.com/b", "null");
        assertEquals("https://example.com/b", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("url"));

        activity.showWebView("https://example.com/c");
        Intent plain = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The one-argument form asks for full screen and no cache, and showCacheWebView sets cache
        // to true.
        assertTrue(plain.getBooleanExtra("fullscreen", false));
        assertFalse(plain.getBooleanExtra("cache", true));
        activity.showCacheWebView("https://example.com/d");
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getBooleanExtra("cache", false));
    }

    @Test
    public void withPlayServicesTheStorePageOpensInThePlayStore() {
        PlayServices.install();
        DominoQQ97AppActivity activity = AppHost.launch();
        activity.showWebView("https://example.com/a", "market://details?id=x");
        // With Play services the store link goes straight to the Play Store package instead of the
        // in-app viewer.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=x", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void systemViewerOpensOvoOnlyWhenInstalled() {
        DominoQQ97AppActivity activity = AppHost.launch();
        activity.showSystemWebView("ovo://");
        // A custom scheme opens only if some installed activity resolves it, so nothing starts
        // before resolvesTo registers one; an https URL is started even though nothing was
        // registered for it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AppHost.resolvesTo(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("ovo://")), "ovo.id", "ovo.id.Main");
        activity.showSystemWebView("ovo://");
        assertEquals("ovo://", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.showSystemWebView("https://example.com");
        assertEquals("https://example.com", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Reaches the WebView that AppWebView places inside a CustomRelativeLayout, which is the first
     * child of its content view.
     */
    static WebView webViewOf(AppWebView page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        return ((CustomRelativeLayout) content.getChildAt(0)).getTheWebView();
    }

    @Test
    public void webViewPageExchangesDataRunsTheFinishScriptAndClosesToTheGame() {
        DominoQQ97AppActivity activity = AppHost.launch();
        activity.sendWebViewData("from-game");
        // The data and the finish script are set before the page is opened, and the page built
        // below still sees both.
        activity.setWebViewShowJs("window.done()");
        activity.showCacheWebView("https://example.com/page");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The started intent is only recorded, so the page activity is built and set up by hand
        // from it.
        AppWebView page = Robolectric.buildActivity(AppWebView.class, intent).setup().get();
        WebView webView = webViewOf(page);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://example.com/page", shadow.getLastLoadedUrl());
        // The cache flag turns into LOAD_CACHE_ELSE_NETWORK.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());

        // The page exposes a bridge to JavaScript under the name app, and calling its methods here
        // does what page script would.
        AppWebView.JsBridge bridge = (AppWebView.JsBridge) shadow.getJavascriptInterface("app");
        assertEquals("from-game", bridge.getData());
        bridge.sendData("from-page");
        // Data sent from the page is stored on the game activity, and clearWebViewData resets it
        // to the empty string.
        assertEquals("from-page", activity.getWebViewData());
        activity.clearWebViewData();
        assertEquals("", activity.getWebViewData());

        shadow.getWebViewClient().onPageFinished(webView, "https://example.com/page");
        // Finishing the page load evaluates the script set by setWebViewShowJs.
        assertEquals("window.done()", shadow.getLastEvaluatedJavascript());

        // Back is consumed: the page finishes and starts the game activity.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(page.isFinishing());
        assertEquals(DominoQQ97AppActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookPageOpensInTheAppOrElseInTheViewer() {
        DominoQQ97AppActivity activity = AppHost.launch();
        activity.openFaceBookApp("", "123");
        assertEquals("https://www.facebook.com/examplepage/?fref=nf", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.openFaceBookApp("https://www.facebook.com/poker", "123");
        assertEquals("https://www.facebook.com/poker", shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        activity.openFaceBookApp("", "123");
        assertEquals("fb://page/123", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void whatsAppFallsBackToTheViewerAndUrlsOpenTheBrowser() {
        DominoQQ97AppActivity activity = AppHost.launch();
        activity.openWhatsApp("https://wa.me/62812");
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        // With activity checks off, Robolectric records any started intent, so the first attempt
        // targets the WhatsApp package.
        assertEquals("com.whatsapp", whatsApp.getPackage());
        // With checks on, starting an intent nothing resolves fails. Only a browser resolves the
        // link, so the intent that goes out carries no package.
        shadowOf(app()).checkActivities(true);
        AppHost.resolvesTo(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://wa.me/62812")),
                "com.android.browser", "com.android.browser.BrowserActivity");
        activity.openWhatsApp("https://wa.me/62812");
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertNull(viewer.getPackage());
        assertEquals("https://wa.me/62812", viewer.getDataString());

        shadowOf(app()).checkActivities(false);
        AppJNIHelper.openURL("https://example.com");
        Intent url = shadowOf(app()).getNextStartedActivity();
        // With checks off, openURL names the stock browser activity explicitly.
        assertEquals("com.android.browser.BrowserActivity", url.getComponent().getClassName());
        assertEquals("https://example.com", url.getDataString());

        // Without the stock browser, another browser opens the URL.
        shadowOf(app()).checkActivities(true);
        AppHost.resolvesTo(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.com")),
                "org.example.browser", "org.example.browser.Main");
        AppJNIHelper.openURL("https://example.com");
        url = shadowOf(app()).getNextStartedActivity();
        // With checks on and only another browser resolving the URL, the intent goes out with no
        // component, so resolution picks the app.
        assertNull(url.getComponent());
        assertEquals("https://example.com", url.getDataString());
    }
}
