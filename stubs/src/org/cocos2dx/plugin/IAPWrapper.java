/*
 * Stand-in for the Cocos2d-x plug-in framework's IAPWrapper: hands a payment result to the game
 * on its GL thread.
 */
package org.cocos2dx.plugin;

public class IAPWrapper {
    public static void onPayResult(InterfaceIAP obj, final int ret, final String msg, final String value) {
        final String className = obj.getClass().getName().replace('.', '/');
        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnPayResult(className, ret, msg, value);
            }
        });
    }

    private static native void nativeOnPayResult(String className, int ret, String msg, String value);
}
