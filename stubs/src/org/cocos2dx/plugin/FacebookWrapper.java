/*
 * Stand-in for the Cocos2d-x plug-in framework's FacebookWrapper: starts the Facebook SDK with the
 * app's id and hands activity results to its callback manager.
 */
package org.cocos2dx.plugin;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class FacebookWrapper {
    private static CallbackManager sCallbackManager = null;

    public static void onCreate(Activity activity, String appId, String appNamespace) {
        FacebookSdk.setApplicationId(appId);
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        sCallbackManager = CallbackManager.Factory.create();
    }

    public static void onResume(Activity activity) {
        AppEventsLogger.activateApp(activity.getApplication());
    }

    public static CallbackManager getProxy() {
        return sCallbackManager;
    }
}
