/*
 * Robolectric tests of the jobs DominoQQ97AppActivity does besides the game: removing the logo,
 * forwarding lifecycle calls to plugin listeners, finishing an open AppWebView, stepping the music
 * volume and handling each permission request code. The permission tests feed
 * onRequestPermissionsResult through result, read the resulting dialog with latestDialog and text,
 * and press its buttons with click. They then compare the intents started and the calls listed by
 * GameNative.calls. Request codes 1 to 5 cover album, SMS, phone state, location and image save,
 * and permissionTipsHandler messages with the same numbers show the matching tip dialogs.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.cpp.AppHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bellelin.poker.R;

import org.cocos2dx.plugin.PluginListener;
import org.cocos2dx.plugin.PluginWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import host.GameNative;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * Counts the pauses and resumes that the plugin layer forwards. onActivityResult returns
     * false, so it claims no result.
     */
    static class CountingListener implements PluginListener {
        int resumed;
        int paused;

        public void onResume() {
            resumed++;
        }

        public void onPause() {
            paused++;
        }

        public void onDestroy() {
        }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }
    }

    /**
     * Calls idle before looking, then fails unless the newest dialog is showing. The cast requires
     * that dialog to be an AppCompat AlertDialog.
     */
    static AlertDialog latestDialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Delivers one permission with one grant state for the given request code, then calls idle.
     */
    static void result(DominoQQ97AppActivity activity, int code, String permission, int grant) {
        activity.onRequestPermissionsResult(code, new String[] {permission}, new int[] {grant});
        idle();
    }

    @Test
    public void closingTheLogoFadesItOutAndRemovesIt() throws InterruptedException {
        DominoQQ97AppActivity activity = AppHost.launch();
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The frame is the first child of the content view; closing the logo should leave it with
        // one child.
        activity.onCloseLogoActivity();
        // The fade takes time, so the test waits on the child count, with 5 as the limit, before
        // asserting.
        AppHost.waitFor(() -> frame.getChildCount() == 1, 5);
        assertEquals(1, frame.getChildCount());
        assertEquals(0, activity.logo_alpha);
        assertFalse(activity.isrung);
    }

    @Test
    public void lifecycleReachesPluginsAndPipDefersThePauseToStop() {
        // The listener is added after launch, so only the pause and resume calls below are
        // counted.
        ActivityController<DominoQQ97AppActivity> controller = AppHost.launch(null);
        CountingListener listener = new CountingListener();
        PluginWrapper.addListener(listener);
        controller.pause();
        assertEquals(1, listener.paused);
        controller.resume();
        assertEquals(1, listener.resumed);

        // In picture-in-picture mode the pause is not forwarded: paused stays 1 until stop raises
        // it to 2.
        assertTrue(controller.get().enterPictureInPictureMode(new PictureInPictureParams.Builder().build()));
        controller.pause();
        assertEquals(1, listener.paused);
        controller.stop();
        assertEquals(2, listener.paused);
        // Removed so the listener does not keep counting in later tests.
        PluginWrapper.removeListener(listener);
    }

    @Test
    public void resumeFinishesAnOpenWebView() {
        ActivityController<DominoQQ97AppActivity> controller = AppHost.launch(null);
        Intent intent = new Intent(controller.get(), AppWebView.class).putExtra("url", "about:blank");
        // The web view is started on its own; a pause followed by a resume of the game screen must
        // finish it.
        AppWebView webView = Robolectric.buildActivity(AppWebView.class, intent).setup().get();
        controller.pause().resume();
        assertTrue(webView.isFinishing());
    }

    @Test
    public void volumeKeysStepTheMusicStreamAndAreConsumed() {
        DominoQQ97AppActivity activity = AppHost.launch();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Starts at 5 so each key press moves one step: up gives 6 and down gives 5 again. Both
        // keys must report the event as consumed.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void phoneStateResultFinishesTheStartUpRequestAndTellsTheGameOnlyOfAGrant() {
        DominoQQ97AppActivity activity = AppHost.launch();
        // An empty result for code 3 must not mark the start-up request as finished.
        activity.onRequestPermissionsResult(3, new String[0], new int[0]);
        assertFalse(DeviceInfoHelper.getInstance().isRequestPermissionFinished());
        // A denial finishes the request but tells the game nothing. Only the grant below records
        // readPhoneStatusPermissionCallback(1).
        result(activity, 3, Manifest.permission.READ_PHONE_STATE, DENIED);
        assertTrue(DeviceInfoHelper.getInstance().isRequestPermissionFinished());
        assertTrue(GameNative.calls().isEmpty());
        result(activity, 3, Manifest.permission.READ_PHONE_STATE, GRANTED);
        assertEquals(Arrays.asList("readPhoneStatusPermissionCallback(1)"), GameNative.calls());
    }

    @Test
    public void albumStorageResultOpensTheAlbumOrTheSettingsTip() {
        DominoQQ97AppActivity activity = AppHost.launch();
        // Code 1 granted starts AlbumActivity. Code 1 denied shows the permission dialog, whose
        // positive button opens this app's details page in the settings.
        result(activity, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE, GRANTED);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());

        result(activity, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE, DENIED);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.get_permission), text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals(activity.getString(R.string.get_phone_store_permission_tip), text(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI is package: followed by the app's package name.
        assertEquals("package:com.bellelin.poker", settings.getDataString());
    }

    @Test
    public void smsResultAndDialogAskAgainOrOpenSettings() {
        DominoQQ97AppActivity activity = AppHost.launch();
        // Code 2 denied shows the second SMS tip; message 2 sent to permissionTipsHandler shows
        // the first tip.
        result(activity, 2, Manifest.permission.SEND_SMS, DENIED);
        assertEquals(activity.getString(R.string.get_sms_permission_tip2), text(latestDialog(), android.R.id.message));

        activity.permissionTipsHandler.sendEmptyMessage(2);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.get_sms_permission_tip1), text(dialog, android.R.id.message));
        // The positive button asks again for SEND_SMS and READ_SMS together under code 2. The
        // negative button, tested below, opens the app settings.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS), Arrays.asList(request.requestedPermissions));

        activity.permissionTipsHandler.sendEmptyMessage(2);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The game screen opened again in the same process.
        DominoQQ97AppActivity again = Robolectric.buildActivity(DominoQQ97AppActivity.class).setup().get();
        // A second activity in the same process must still show the second tip on denial, so the
        // choice of tip does not depend on state left by the first instance.
        result(again, 2, Manifest.permission.SEND_SMS, DENIED);
        assertEquals(activity.getString(R.string.get_sms_permission_tip2), text(latestDialog(), android.R.id.message));
    }

    @Test
    public void locationResultChecksGpsOrTellsTheGameOfTheDenial() {
        DominoQQ97AppActivity activity = AppHost.launch();
        LocationManager location = activity.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on, code 4 reports the grant as 1 and the denial as 0 to the game, in that
        // order.
        result(activity, 4, Manifest.permission.ACCESS_FINE_LOCATION, GRANTED);
        result(activity, 4, Manifest.permission.ACCESS_FINE_LOCATION, DENIED);
        assertEquals(Arrays.asList("nativeCheckLocationpermissions(1)", "nativeCheckLocationpermissions(0)"), GameNative.calls());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, a grant shows the GPS dialog instead, and its positive button opens the
        // location settings for result 1005.
        result(activity, 4, Manifest.permission.ACCESS_FINE_LOCATION, GRANTED);
        AlertDialog gps = latestDialog();
        assertEquals("Aktifkan GPS", text(gps, androidx.appcompat.R.id.alertTitle));
        click(gps, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(1005, settings.requestCode);

        // Cleared so only the call caused by the tip dialog is compared.
        GameNative.clear();
        // Message 4 shows the location tip, and its negative button reports 0 to the game.
        activity.permissionTipsHandler.sendEmptyMessage(4);
        AlertDialog dialog = latestDialog();
        assertEquals("Silakan buka izin lokasi di setting.", text(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("nativeCheckLocationpermissions(0)"), GameNative.calls());
    }

    @Test
    public void saveImageStorageResultSavesOrShowsTheStorageDialog() throws Exception {
        DominoQQ97AppActivity activity = AppHost.launch();
        // Code 5 granted with no image name set records nativeSaveImageResp(1, ) with an empty
        // name.
        result(activity, 5, Manifest.permission.WRITE_EXTERNAL_STORAGE, GRANTED);
        assertEquals(Arrays.asList("nativeSaveImageResp(1, )"), GameNative.calls());

        GameNative.clear();
        activity.m_saveImageName = "shot.png";
        // With a name set, a denial shows the storage tip, and its positive button opens the
        // settings for result 1006.
        result(activity, 5, Manifest.permission.WRITE_EXTERNAL_STORAGE, DENIED);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.get_phone_store_permission_tip), text(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1006, settings.requestCode);
        // The user allows storage in the settings and comes back, which never gives RESULT_OK.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A one-byte file at m_saveImagePath gives the save step a real file to work on.
        File shot = new File(activity.getFilesDir(), "shot.png");
        Files.write(shot.toPath(), new byte[] {1});
        activity.m_saveImagePath = shot.getPath();
        // Returning with RESULT_CANCELED while storage is now granted records
        // nativeSaveImageResp(0, shot.png). The outcome therefore depends on the permission, not
        // on the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList("nativeSaveImageResp(0, shot.png)"), GameNative.calls());

        GameNative.clear();
        activity.m_saveImageName = "shot.png";
        // Message 5 shows the storage tip again, and its negative button records
        // nativeSaveImageResp(1, shot.png).
        activity.permissionTipsHandler.sendEmptyMessage(5);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("nativeSaveImageResp(1, shot.png)"), GameNative.calls());
    }

    @Test
    public void anEmptyResultDoesNothing() {
        DominoQQ97AppActivity activity = AppHost.launch();
        // Code 4 with empty arrays must neither call the game nor show any dialog, including the
        // GPS one.
        activity.onRequestPermissionsResult(4, new String[0], new int[0]);
        idle();
        assertTrue(GameNative.calls().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
