package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.AppStart;
import host.GameNative;
import host.MediaStoreProvider;

/**
 * Starts the app as a fresh process would: the singletons and flags that live on between tests in
 * one JVM are cleared, the media store is set up and the main activity is created, started and
 * resumed.
 */
public class AppHost {
    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void clearList(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void resetProcess() {
        setStatic(DominoQQ97AppActivity.class, "mBIsInited", false);
        setStatic(DeviceInfoHelper.class, "m_instance", null);
        setStatic(FirebaseHelper.class, "sInstance", null);
        setStatic(PlayInstallReferrerHelper.class, "instance", null);
        setStatic(VideoCashHelper.class, "instance", null);
        setStatic(NetWorkHelper.class, "instance", null);
        setStatic(AppJNIHelper.class, "mApp", null);
        setStatic(AppJNIHelper.class, "sID", null);
        setStatic(org.cocos2dx.plugin.WhatsApp.class, "mAdapter", null);
        AppWebView.actInstance = null;
        clearList(AppJNIHelper.class, "activities");
        clearList(org.cocos2dx.plugin.PluginWrapper.class, "sListeners");
        GameNative.clear();
    }

    public static ActivityController<DominoQQ97AppActivity> launch(Intent intent) {
        AppStart.grantInstallPermissions();
        MediaStoreProvider.install();
        try {
            AppStart.attachProviders();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return relaunch(intent);
    }

    /** A new process on the same device: its files and media store stay. */
    static ActivityController<DominoQQ97AppActivity> relaunch(Intent intent) {
        resetProcess();
        ActivityController<DominoQQ97AppActivity> controller =
                Robolectric.buildActivity(DominoQQ97AppActivity.class, intent).setup();
        idle();
        // The start-up permission request is the first activity the app starts; tests look past it.
        shadowOf(controller.get()).getNextStartedActivity();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until done holds, for work that finishes on other threads. */
    public static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** An installed app's activity that takes intent. */
    static void resolvesTo(Intent intent, String packageName, String className) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    public static DominoQQ97AppActivity launch() {
        return launch(null).get();
    }
}
