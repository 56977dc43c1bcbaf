/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper: the running activity, the game's writable
 * folder, and the engine's pause and resume, which have no game loop to stop here.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static Activity sActivity = null;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static String getCocos2dxWritablePath() {
        return sActivity.getFilesDir().getAbsolutePath();
    }

    public static void onResume() {
    }

    public static void onPause() {
    }
}
