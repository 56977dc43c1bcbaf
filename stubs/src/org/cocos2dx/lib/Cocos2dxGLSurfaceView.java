/*
 * Stand-in for the Cocos2d-x engine's game view. No renderer is attached, so events queued for
 * the GL thread run on the main thread instead.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static Cocos2dxGLSurfaceView sInstance = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    @Override
    public void queueEvent(Runnable runnable) {
        mHandler.post(runnable);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }
}
