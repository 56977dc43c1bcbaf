/*
 * Checks the device-identity, network, storage, installer, referrer, picture-in-picture and
 * emulator answers that AppJNIHelper and the activity hand to the game. Much of the device info
 * stays empty until the start-up READ_PHONE_STATE request (code 3) has a result, so
 * launchWithPhoneState grants the permission and feeds that result first. Device info is a string
 * of name:value pairs joined by &, which field takes apart. relaunch keeps files and the media
 * store, so persistence across restarts and past a damaged cache file can be checked. Shadows set
 * build fields, network info, storage stats and app ops.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.cpp.AppHost.idle;
import static org.cocos2dx.cpp.AppHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.GameNative;
import host.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoJobsTest {

    /**
     * Launches with READ_PHONE_STATE granted and the start-up request for it answered, so device
     * info gets filled in.
     */
    static DominoQQ97AppActivity launchWithPhoneState() {
        DominoQQ97AppActivity activity = AppHost.launch();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityJobsTest.result(activity, 3, Manifest.permission.READ_PHONE_STATE, 0);
        return activity;
    }

    /**
     * Returns the value after &name:, up to the next & or the end of the string, and fails the
     * test if the field is absent. For "…&uuid:abc&cpu:x" with uuid it gives abc. A field at the
     * very start of the string has no & before it, so it can't be read this way.
     */
    static String field(String info, String name) {
        Matcher matcher = Pattern.compile("&" + name + ":([^&]*)").matcher(info);
        assertTrue(info, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void deviceInfoWaitsForTheStartUpRequestThenKeepsItsUuidAcrossRestarts() throws Exception {
        DominoQQ97AppActivity activity = AppHost.launch();
        // Before the start-up request is answered, the device info is empty.
        assertEquals("", AppJNIHelper.getDeviceInfo());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityJobsTest.result(activity, 3, Manifest.permission.READ_PHONE_STATE, 0);
        String info = AppJNIHelper.getDeviceInfo();
        String uuid = field(info, "uuid");
        // 36 characters is the dashed UUID form.
        assertEquals(36, uuid.length());
        // Each of these must be present, though its value may be empty.
        for (String name : new String[] {"cpu", "android_id", "imsi", "SimSerialNumber", "SerialNumber", "topip"}) {
            field(info, name);
        }

        // Started again with the permission granted, the request counts as finished at once.
        AppHost.relaunch(null);
        // The UUID read back after the restart is the one the first run saved.
        assertEquals(uuid, field(AppJNIHelper.getDeviceInfo(), "uuid"));
    }

    @Test
    public void aDamagedCacheFileFallsBackToTheMediaStoreCopyAndAWrappedOneIsRead() throws Exception {
        DominoQQ97AppActivity activity = launchWithPhoneState();
        String uuid = DeviceInfoHelper.getInstance().getUUID();
        // The cache file the UUID is read from lives in the app's external Downloads directory.
        File cache = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "deviceinfo_file");
        assertTrue(cache.isFile());
        try (FileWriter writer = new FileWriter(cache)) {
            writer.write("not base64 json");
        }
        // clear drops the in-memory copy, so the next getUUID reads storage again; with the file
        // unreadable, the media store copy still yields the old UUID.
        DeviceInfoHelper.getInstance().clear();
        assertEquals(uuid, DeviceInfoHelper.getInstance().getUUID());

        // As written below Android 8: Base64 wrapped at 76 characters, without padding.
        String other = "11111111-2222-3333-4444-555555555555";
        String json = new JSONObject().put("uuid", other).put("imei", "a123456789012340").put("topip", "").toString();
        try (FileWriter writer = new FileWriter(cache)) {
            writer.write(android.util.Base64.encodeToString(json.getBytes("UTF-8"), android.util.Base64.NO_PADDING));
        }
        DeviceInfoHelper.getInstance().clear();
        // A readable file takes precedence over the media store copy, so its UUID replaces the
        // first one.
        assertEquals(other, DeviceInfoHelper.getInstance().getUUID());
    }

    @Test
    public void imeiInfoCarriesTheGeneratedImeiWithItsCheckDigit() {
        launchWithPhoneState();
        String info = AppJNIHelper.getIMEI();
        // Everything after &imei: is the bare IMEI, which sits last in the string.
        String imei = info.substring(info.indexOf("&imei:") + 6);
        assertTrue(info, info.startsWith("model:"));
        assertTrue(info.contains("&imei1:a") && info.contains("&imei2:a"));
        // The IMEI is an a, fourteen digits and a trailing 0. The loop checks that the fourteenth
        // digit is the Luhn check digit of the first thirteen.
        assertTrue(imei, imei.matches("a\\d{14}0"));
        String digits = imei.substring(1, 15);
        int sum = 0;
        for (int i = 0; i < 13; i++) {
            int digit = digits.charAt(i) - '0';
            // Even positions count as they are, while odd ones are doubled and their digits
            // summed. For 1234567890123 the sum is 55, so the check digit is (10 - 5) % 10 = 5.
            sum += i % 2 == 0 ? digit : digit * 2 / 10 + digit * 2 % 10;
        }
        assertEquals((10 - sum % 10) % 10, digits.charAt(13) - '0');
        assertTrue(AppJNIHelper.check(imei));
        // check rejects fifteen zeros.
        assertFalse(AppJNIHelper.check("000000000000000"));
    }

    @Test
    public void imeiPermissionOpensTheSettingsOnlyWhenMissing() {
        DominoQQ97AppActivity activity = AppHost.launch();
        assertFalse(AppJNIHelper.isHasIMEIPermission());
        // With the permission missing, the app details settings screen opens; once it is granted,
        // nothing is started.
        AppJNIHelper.getIMEIPermisson();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(AppJNIHelper.isHasIMEIPermission());
        AppJNIHelper.getIMEIPermisson();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void topIpIsKeptForTheNextDeviceInfo() throws Exception {
        launchWithPhoneState();
        AppJNIHelper.setTOPIP("10.1.2.3");
        assertEquals("10.1.2.3", field(AppJNIHelper.getDeviceInfo(), "topip"));
        DeviceInfoHelper.getInstance().clear();
        // The IP set by setTOPIP appears in device info and survives clear, so it is stored rather
        // than only held in memory.
        assertEquals("10.1.2.3", DeviceInfoHelper.getInstance().getTOPIP());
    }

    @Test
    public void uniqueUuidFollowsTheBuild() {
        AppHost.launch();
        String uuid = AppJNIHelper.getUniqueUUID();
        assertEquals(uuid, AppJNIHelper.getUniqueUUID());
        ShadowBuild.setModel("Pixel 7 Pro XL");
        // The same build gives the same id, and changing Build.MODEL changes it.
        assertNotEquals(uuid, AppJNIHelper.getUniqueUUID());
    }

    @Test
    public void networkTypeTellsNoneWifiAndMobile() {
        DominoQQ97AppActivity activity = AppHost.launch();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(AppJNIHelper.isNetworkReachable());
        // With no active network the app reports unreachable and type -1; Wi-Fi gives 99, and
        // mobile gives the network subtype, here 13.
        assertEquals(-1, AppJNIHelper.getNetworkType());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(AppJNIHelper.isNetworkReachable());
        assertEquals(99, AppJNIHelper.getNetworkType());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        assertEquals(13, AppJNIHelper.getNetworkType());
    }

    @Test
    public void storageClipboardAndConfigAnswers() {
        DominoQQ97AppActivity activity = AppHost.launch();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 250);
        long free = AppJNIHelper.getAvailableInternalMemorySize();
        // The stats registered for the data directory are 1000 blocks, 500 free and 250 available.
        // The answer 250 × 4096 shows that available blocks are counted, not free ones, at the
        // shadow's 4096-byte block size.
        assertEquals(250L * 4096, free);
        assertTrue(AppJNIHelper.checkEnoughSpace(free));
        // checkEnoughSpace passes when the need equals the free space and fails one byte over.
        assertFalse(AppJNIHelper.checkEnoughSpace(free + 1));

        AppJNIHelper.copyStrToClip("kode 77");
        // The copy is posted to the main looper, so idle has to run before the clipboard is read.
        idle();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("kode 77", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(0, AppJNIHelper.getServerConfigTag());
        // Without Play services the config tag is 0 and the check reports false.
        assertFalse(AppJNIHelper.checkPlayServices());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityJobsTest.result(activity, 3, Manifest.permission.READ_PHONE_STATE, 0);
        String suffix = AppJNIHelper.getAdvSuffix();
        // The suffix waits for the phone-state result as well, since it ends with the device IMEI.
        assertTrue(suffix, suffix.startsWith("?c=poker&af_siteid=1&clickid=1&advertising_id="));
        assertTrue(suffix, suffix.endsWith("&imei=" + DeviceInfoHelper.getInstance().getIMEI()));
    }

    @Test
    public void installApkOpensTheInstallerThroughTheFileProvider() throws Exception {
        DominoQQ97AppActivity activity = AppHost.launch();
        String folder = activity.getFilesDir().getPath() + "/";
        // A file that isn't in the folder gives -1.
        assertEquals(-1, AppJNIHelper.installApk(folder, "missing.apk"));
        Files.write(new File(folder, "update.apk").toPath(), new byte[] {1, 2, 3});
        assertEquals(1, AppJNIHelper.installApk(folder, "update.apk"));
        Intent installer = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.bellelin_CLONE.poker.fileProvider", installer.getData().getAuthority());
        // The installer gets read access to a content URI from the file provider, and reading that
        // URI through the resolver returns the file's bytes.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream apk = app().getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(new byte[] {1, 2, 3}, apk.readAllBytes());
        }
    }

    @Test
    public void stoppedPingEndsWithoutReportingWhereNoPingBinaryIs() throws Exception {
        AppHost.launch();
        AppJNIHelper.getAveragePing("127.0.0.1");
        Thread.sleep(200);
        // The ping runs on a worker thread. That thread is found by a stack frame from a class
        // nested in AppJNIHelper, and exactly one must exist.
        List<Thread> workers = Thread.getAllStackTraces().entrySet().stream()
                .filter(entry -> Arrays.stream(entry.getValue()).anyMatch(frame -> frame.getClassName().startsWith(AppJNIHelper.class.getName() + "$")))
                .map(Map.Entry::getKey).collect(Collectors.toList());
        assertEquals(1, workers.size());
        AppJNIHelper.stopStatPing();
        // stopStatPing must let that thread end within 8 seconds, with no result reaching the
        // game.
        workers.get(0).join(8000);
        assertFalse(workers.get(0).isAlive());
        assertTrue(GameNative.calls().isEmpty());
    }

    @Test
    public void installReferrerIsReadOnceThenComesFromTheCache() throws Exception {
        // The fake store answers with this referrer and click time; the third value is not
        // asserted.
        PlayStore.install("utm_source=invite&code=77", 1700000000L, 1700000100L);
        AppHost.launch();
        idle();
        JSONObject detail = new JSONObject(AppJNIHelper.getReferrerDetail());
        assertEquals("utm_source=invite&code=77", detail.getString("referrerUrl"));
        assertEquals(1700000000L, detail.getLong("referrerClickTime"));
        // After the first launch, isFirstStart is already false.
        assertFalse(AppJNIHelper.isFirstStart());

        AppHost.relaunch(null);
        // After a restart the referrer comes from the cache unchanged.
        assertEquals(detail.toString(), AppJNIHelper.getReferrerDetail());
        // Setting the stored VERSION_KEY to 0 makes isFirstStart true again, and markFirstStart
        // clears it.
        app().getSharedPreferences("PlayInstallReferrerHelper", 0).edit().putInt("VERSION_KEY", 0).commit();
        assertTrue(AppJNIHelper.isFirstStart());
        AppJNIHelper.markFirstStart();
        assertFalse(AppJNIHelper.isFirstStart());
    }

    @Test
    public void pipEntersWhenAllowedAsksWhenDeniedAndToastsWhenUnsupported() {
        DominoQQ97AppActivity activity = AppHost.launch();
        // Without the picture-in-picture feature the status is -1, and entering shows a toast
        // instead.
        assertEquals(-1, AppJNIHelper.checkPipPermissionStatus());
        AppJNIHelper.enterPipMode();
        idle();
        assertEquals("Versi sistem saat ini terlalu rendah (diperlukan Android 8.0 dan di atasnya)", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With the feature present but the app op errored, the status is 0, and entering shows the
        // permission tip dialog, whose positive button opens the system settings.
        assertEquals(0, AppJNIHelper.checkPipPermissionStatus());
        AppJNIHelper.enterPipMode();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ActivityJobsTest.latestDialog();
        assertEquals(activity.getString(com.bellelin.poker.R.string.pip_permission_tip), ActivityJobsTest.text(dialog, android.R.id.message));
        ActivityJobsTest.click(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the op allowed the status is 1, and enterPipMode switches the activity into
        // picture-in-picture.
        assertEquals(1, AppJNIHelper.checkPipPermissionStatus());
        assertFalse(AppJNIHelper.isInPipMode());
        AppJNIHelper.enterPipMode();
        assertTrue(AppJNIHelper.isInPipMode());
    }

    @Test
    public void pipActivityIsTheOnePausedInPipAndOthersCanBeCleared() {
        org.robolectric.android.controller.ActivityController<DominoQQ97AppActivity> controller = AppHost.launch(null);
        // A second activity, created only so it can be seen finished by clearActivitiesExcept.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).create().get();
        controller.get().enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder().build());
        controller.pause();
        // The main activity, paused while in picture-in-picture, is the one reported.
        assertEquals(controller.get(), AppJNIHelper.getPipActivity());
        AppJNIHelper.clearActivitiesExcept(DominoQQ97AppActivity.class);
        assertTrue(album.isFinishing());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void emulatorVerdictIsReturnedAndSentToTheGameAlike() {
        DominoQQ97AppActivity activity = AppHost.launch();
        ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64xa:14/UE1A/1:userdebug/dev-keys");
        ShadowBuild.setModel("sdk_gphone64_x86_64");
        // An emulator fingerprint and model give 100, and a phone's build values give -100. Each
        // check also sends ShowCheckEmulatorResult with true or false to the game, which is seen
        // after idle.
        assertEquals(100, activity.checkIsEmulator());
        idle();
        ShadowBuild.setFingerprint("samsung/a52qnsxx/a52q:13/TP1A/A525FXXS6EWB2:user/release-keys");
        ShadowBuild.setModel("SM-A525F");
        ShadowBuild.setProduct("a52qnsxx");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setDevice("a52q");
        ShadowBuild.setBrand("samsung");
        assertEquals(-100, activity.checkIsEmulator());
        idle();
        List<String> calls = GameNative.calls();
        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("ShowCheckEmulatorResult(true, "));
        assertTrue(calls.get(1), calls.get(1).startsWith("ShowCheckEmulatorResult(false, "));

        DominoQQ97AppActivity notCreated = Robolectric.buildActivity(DominoQQ97AppActivity.class).get();
        // An activity that was built but never created answers -1.
        assertEquals(-1, notCreated.checkIsEmulator());
    }
}
