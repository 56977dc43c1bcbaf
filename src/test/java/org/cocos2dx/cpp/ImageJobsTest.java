/*
 * Drives the game's image jobs end to end under Robolectric with native graphics, and checks each
 * outcome through the calls recorded by GameNative or the media store. A test starts the game,
 * seeds the media store with a red PNG through galleryImage, and runs pick: startAlbumSelection
 * launches AlbumActivity, which asks for an ACTION_PICK result and receives the answer. For crop
 * types, cropFor carries on into CropImage and sends its result back to the album. Other tests
 * cover QR code creation, saving into DCIM and RealPathUtil's mapping of URIs to file paths.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.cpp.AppHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.topfun.android.cocos2dx.libcropimage.CropImage;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import host.GameNative;
import host.ShadowAlbumActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageJobsTest {

    /** An image of the given size in the media store, as the device's gallery holds it. */
    static Uri galleryImage(ContentResolver resolver, int width, int height) throws Exception {
        // Only DISPLAY_NAME is given. The provider assigns the row id and a DATA path, which
        // realPathUtilMapsMediaUrisToTheirFiles reads back. The PNG is written at quality 100 into
        // the row's stream, so a later pick decodes exactly width by height pixels.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "picked.png");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    /** A gallery entry that has been deleted since. */
    static Uri missingImage() {
        // The tests expect this id to match no row: a pick of it reports getImgByte(0, 0, null),
        // and RealPathUtil returns null for it.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9999);
    }

    /** Starts the album as startAlbumSelection does and answers its picker. */
    static AlbumActivity pick(DominoQQ97AppActivity game, int type, int resultCode, Intent data) {
        assertEquals(1, game.startAlbumSelection(type));
        Intent intent = shadowOf(game).getNextStartedActivity();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        // setup() takes AlbumActivity through create, start and resume, and by then it must have
        // asked for an ACTION_PICK result. receiveResult delivers resultCode and data to its
        // onActivityResult. idle() runs any work that step posts, so the native call is recorded
        // before the caller asserts.
        ShadowActivity.IntentForResult picker = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(album).receiveResult(picker.intent, resultCode, data);
        idle();
        return album;
    }

    /**
     * Searches the view tree depth first, trying children in index order, and returns the first
     * Button whose text equals the label exactly. It returns null when nothing matches, so a
     * missing label shows up as a NullPointerException at the caller's performClick.
     */
    static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void albumPickIsScaledDownAndHandedToTheGame() throws Exception {
        DominoQQ97AppActivity game = AppHost.launch();
        Uri uri = galleryImage(game.getContentResolver(), 1920, 1080);
        AlbumActivity album = pick(game, 1, Activity.RESULT_OK, new Intent().setData(uri));
        // For type 1 the album finishes right after the picker answers, so no crop step follows.
        assertTrue(album.isFinishing());
        // An image shared through a FileProvider, whose rows have no file path column.
        File shared = new File(game.getFilesDir(), "shared.png");
        try (OutputStream out = new FileOutputStream(shared)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The authority must match the FileProvider the app declares, or getUriForFile throws
        // IllegalArgumentException.
        pick(game, 1, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(game, "com.bellelin.poker.fileprovider", shared)));
        // The 1920 x 1080 pick arrives halved, as 960 * 540 * 4 = 2073600 bytes. The 300 x 200
        // file keeps its size, as 300 * 200 * 4 = 240000 bytes.
        assertEquals(Arrays.asList("getImgByte(960, 540, byte[" + 960 * 540 * 4 + "])", "getImgByte(300, 200, byte[240000])"), GameNative.calls());
    }

    @Test
    public void albumCancelAndMissingResultTellTheGame() {
        // Three failure modes are expected in order. A cancelled picker reports width -1. An OK
        // result with no data and an OK result for a missing row both report 0, and each gives
        // null bytes.
        DominoQQ97AppActivity game = AppHost.launch();
        pick(game, 1, Activity.RESULT_CANCELED, null);
        pick(game, 1, Activity.RESULT_OK, new Intent());
        AlbumActivity album = pick(game, 1, Activity.RESULT_OK, new Intent().setData(missingImage()));
        assertTrue(album.isFinishing());
        assertEquals(Arrays.asList("getImgByte(-1, 0, null)", "getImgByte(0, 0, null)", "getImgByte(0, 0, null)"), GameNative.calls());
    }

    @Test
    public void ratioScalesTheLongerSideOnlyWhenItIsTooLarge() {
        // getRatioSize is called on a bare instance, outside any lifecycle.
        AlbumActivity album = new AlbumActivity();
        // The test pins down these cases. 1080 x 1920 gives 3.0, which is 1920 / 640. 800 x 600
        // fits inside 960 x 640 and gives 1.0. 600 x 640 also gives 1.0, since a side equal to its
        // limit is not scaled.
        assertEquals(3.0, album.getRatioSize(1080, 1920, 960, 640), 0);
        assertEquals(1.0, album.getRatioSize(800, 600, 960, 640), 0);
        assertEquals(1.0, album.getRatioSize(600, 640, 960, 640), 0);
    }

    /** Picks for type, crops with CropImage's Save, and returns what the game got. */
    static void cropFor(int type) throws Exception {
        DominoQQ97AppActivity game = AppHost.launch();
        Uri uri = galleryImage(game.getContentResolver(), 800, 600);
        AlbumActivity album = pick(game, type, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowActivity.IntentForResult crop = shadowOf(album).getNextStartedActivityForResult();
        // The crop request must target CropImage and carry temp_photo.jpg under the cocos2dx
        // writable path as its image-path extra.
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(new File(Cocos2dxHelper.getCocos2dxWritablePath(), "temp_photo.jpg").getPath(),
                crop.intent.getStringExtra("image-path"));
        // CropImage is built from the exact intent the album started. Clicking Simpan must finish
        // it with RESULT_OK, and that result intent is handed back to the album. idle() then lets
        // the resulting getImgByte call land.
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        button(cropImage.getWindow().getDecorView(), "Simpan").performClick();
        assertTrue(cropImage.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropImage).getResultCode());
        shadowOf(album).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropImage).getResultIntent());
        idle();
    }

    @Test
    public void avatarPickIsCroppedTo200Square() throws Exception {
        cropFor(2);
        // Type 2 yields a 200 x 200 image, and 200 * 200 * 4 = 160000 bytes.
        assertEquals(Arrays.asList("getImgByte(200, 200, byte[160000])"), GameNative.calls());
    }

    @Test
    public void largeAvatarPickIsCroppedTo483x600() throws Exception {
        cropFor(3);
        // Type 3 yields 483 x 600, and 483 * 600 * 4 = 1159200 bytes.
        assertEquals(Arrays.asList("getImgByte(483, 600, byte[" + 483 * 600 * 4 + "])"), GameNative.calls());
    }

    @Test
    public void cropCancelAndFailureTellTheGame() throws Exception {
        // The valid type 2 pick records nothing until its crop answers. Cancelling the crop
        // reports width -1, the same as a cancelled picker. A missing row under type 2 fails
        // before any crop, finishes the album and reports 0.
        DominoQQ97AppActivity game = AppHost.launch();
        Uri uri = galleryImage(game.getContentResolver(), 300, 300);
        AlbumActivity album = pick(game, 2, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowActivity.IntentForResult crop = shadowOf(album).getNextStartedActivityForResult();
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        button(cropImage.getWindow().getDecorView(), "Batal").performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropImage).getResultCode());
        shadowOf(album).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        album = pick(game, 2, Activity.RESULT_OK, new Intent().setData(missingImage()));
        assertTrue(album.isFinishing());
        assertEquals(Arrays.asList("getImgByte(-1, 0, null)", "getImgByte(0, 0, null)"), GameNative.calls());
    }

    @Test
    public void qrCodeDecodesBackToItsText() throws Exception {
        AppHost.launch();
        // createQRCode is static and gives no return value to read. The pixels are taken from
        // ShadowAlbumActivity as 4 bytes per pixel, so 256 * 256 * 4 = 262144 bytes.
        DominoQQ97AppActivity.createQRCode("https://example.com/invite?code=77", 256, 256);
        byte[] bytes = ShadowAlbumActivity.getLastImage();
        assertEquals(256 * 256 * 4, bytes.length);
        int[] pixels = new int[256 * 256];
        // Only the first byte of each pixel is read, and it is copied into the red, green and blue
        // channels of an opaque ARGB int. A QR code is two-toned, so one channel carries the
        // pattern. HybridBinarizer thresholds the luminance, and QRCodeReader must return the
        // exact input text.
        for (int i = 0; i < pixels.length; i++) {
            int red = bytes[i * 4] & 0xff;
            pixels[i] = 0xff000000 | red << 16 | red << 8 | red;
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(256, 256, pixels)));
        assertEquals("https://example.com/invite?code=77", new QRCodeReader().decode(bitmap).getText());
    }

    @Test
    public void savedImageLandsInDcimAndTheGameHearsIt() throws Exception {
        DominoQQ97AppActivity game = AppHost.launch();
        File image = new File(game.getFilesDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The 20 x 10 PNG lives in private app storage. saveImgToDestPath must report 0 with the
        // given name once idle() has run its work.
        game.saveImgToDestPath(image.getPath(), "share");
        idle();
        assertEquals(Arrays.asList("nativeSaveImageResp(0, share)"), GameNative.calls());
        // The saved copy is looked up by display name share.png. Its RELATIVE_PATH must be DCIM,
        // and the bytes of its DATA file must equal the source file's bytes.
        try (Cursor cursor = game.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {"share.png"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("DCIM", cursor.getString(1));
            assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(cursor.getString(0)).toPath()));
        }
    }

    @Test
    public void savingAMissingOrEmptyPathFails() {
        DominoQQ97AppActivity game = AppHost.launch();
        // A path that does not exist and an empty path each report 1. In both cases the name comes
        // back empty rather than the one passed in.
        game.saveImgToDestPath(new File(game.getFilesDir(), "none.png").getPath(), "none");
        game.saveImgToDestPath("", "empty");
        idle();
        assertEquals(Arrays.asList("nativeSaveImageResp(1, )", "nativeSaveImageResp(1, )"), GameNative.calls());
    }

    @Test
    public void realPathUtilMapsMediaUrisToTheirFiles() throws Exception {
        DominoQQ97AppActivity game = AppHost.launch();
        // The DATA path of a freshly inserted row is the reference that all three RealPathUtil
        // variants must reproduce.
        Uri uri = galleryImage(game.getContentResolver(), 4, 4);
        String path;
        try (Cursor cursor = game.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            path = cursor.getString(0);
        }
        assertTrue(new File(path).isFile());
        // %3A is the percent-encoded colon, so this builds a media documents id of the form
        // image:<row id>. The API19 variant must resolve it to the same row.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + uri.getLastPathSegment());
        assertEquals(path, RealPathUtil.getRealPathFromURI_API19(game, document));
        assertEquals(path, RealPathUtil.getRealPathFromURI_API11to18(game, uri));
        assertEquals(path, RealPathUtil.getRealPathFromURI_BelowAPI11(game, uri));
        // The two older variants query the media URI directly and return null when the row is
        // missing.
        assertNull(RealPathUtil.getRealPathFromURI_API11to18(game, missingImage()));
        assertNull(RealPathUtil.getRealPathFromURI_BelowAPI11(game, missingImage()));
    }
}
