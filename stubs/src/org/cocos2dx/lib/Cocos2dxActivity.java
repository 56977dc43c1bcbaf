/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity. The engine's native renderer is not part
 * of this project: the activity loads no library, hosts the game view in mFrameLayout and hands
 * the GL thread's work to the view, which runs it on the main thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
    private static Context sContext = null;
    protected FrameLayout mFrameLayout = null;
    private Cocos2dxGLSurfaceView mGLSurfaceView = null;

    public static Context getContext() {
        return sContext;
    }

    protected void onLoadNativeLibraries() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLoadNativeLibraries();
        sContext = this;
        Cocos2dxHelper.init(this);
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mGLSurfaceView = onCreateView();
        mFrameLayout.addView(mGLSurfaceView);
        setContentView(mFrameLayout);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cocos2dxHelper.onResume();
        mGLSurfaceView.onResume();
    }

    /**
     * In picture-in-picture the game keeps running while it shows; the activity pauses it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isInPictureInPictureMode()) {
            Cocos2dxHelper.onPause();
            mGLSurfaceView.onPause();
        }
    }
}
