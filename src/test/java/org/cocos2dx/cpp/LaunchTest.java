/*
 * Launches the game activity with no intent and checks the first screen. The activity must reach
 * RESUMED, the cocos2dx GL surface must sit under a splash image in one FrameLayout, and
 * READ_PHONE_STATE must be requested at launch.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.bellelin.poker.R;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsSplashOverGameViewAndAsksForPhoneState() {
        ActivityController<DominoQQ97AppActivity> controller = AppHost.launch(null);
        DominoQQ97AppActivity activity = controller.get();
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The frame must hold exactly two children. The GL view at index 0 is drawn first, so the
        // splash ImageView at index 1 covers it. The splash is identified by the drawable resource
        // it was created from.
        FrameLayout frame = (FrameLayout) content.getChildAt(0);
        assertEquals(2, frame.getChildCount());
        assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        ImageView splash = (ImageView) frame.getChildAt(1);
        assertEquals(R.drawable.topofun, shadowOf(splash.getDrawable()).getCreatedFromResId());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 3 must carry only READ_PHONE_STATE.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
    }
}
