/*
 * Stand-in for the Cocos2d-x plug-in framework's PluginWrapper: keeps the activity, the game view
 * and the plug-ins' listeners, and runs work on the main or the GL thread.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {
    private static Context sContext = null;
    private static GLSurfaceView sGLSurfaceView = null;
    private static Handler sMainThreadHandler = null;
    private static final List<PluginListener> sListeners = new ArrayList<PluginListener>();

    public static void init(Context context) {
        sContext = context;
        sMainThreadHandler = new Handler(context.getMainLooper());
    }

    public static void setGLSurfaceView(GLSurfaceView value) {
        sGLSurfaceView = value;
    }

    public static void addListener(PluginListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeListener(PluginListener listener) {
        sListeners.remove(listener);
    }

    public static void onResume() {
        for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
            listener.onResume();
        }
    }

    public static void onPause() {
        for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
            listener.onPause();
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
            handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }

    public static void runOnGLThread(Runnable runnable) {
        if (sGLSurfaceView != null) {
            sGLSurfaceView.queueEvent(runnable);
        } else {
            runnable.run();
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        if (sMainThreadHandler != null) {
            sMainThreadHandler.post(runnable);
        } else if (sContext instanceof Activity) {
            ((Activity) sContext).runOnUiThread(runnable);
        }
    }
}
