/*
 * The app's start on this machine: Robolectric stands in for the device. The stand-ins are set
 * up, the main activity is created, started and resumed, the log goes to standard output and the
 * screen is saved as target/screen.png. Run it with the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.cocos2dx.cpp.DominoQQ97AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        grantInstallPermissions();
        MediaStoreProvider.install();
        attachProviders();
        PlayServices.install();
        PlayStore.install(PlayStore.ORGANIC, 0, System.currentTimeMillis() / 1000);
        DominoQQ97AppActivity activity = Robolectric.buildActivity(DominoQQ97AppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        saveScreen(activity.getWindow().getDecorView(), "target/screen.png");
        System.out.println("screen saved as target/screen.png");
    }

    /** A device grants the normal permissions of the manifest when it installs the app. */
    public static void grantInstallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK);
    }

    /** A device attaches each provider of the manifest when the app's process starts. */
    public static void attachProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    /** Draws a view as it shows and saves it as a PNG. */
    public static void saveScreen(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
