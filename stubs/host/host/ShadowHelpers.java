/*
 * The C++ game's side of the native methods of AppJNIHelper, VideoCashHelper, AdjustHelper and
 * IAPWrapper (see GameNative).
 */
package host;

import org.cocos2dx.cpp.AdjustHelper;
import org.cocos2dx.cpp.AppJNIHelper;
import org.cocos2dx.cpp.VideoCashHelper;
import org.cocos2dx.plugin.IAPWrapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native methods of these four classes are only logged through GameNative here; the C++ game
 * that would handle them never receives the call.
 */
public class ShadowHelpers {
    @Implements(AppJNIHelper.class)
    public static class ShadowAppJNIHelper {
        @Implementation
        protected static void nativeReportPingVal(String url, String val) {
            GameNative.receive("nativeReportPingVal", url, val);
        }

        @Implementation
        protected static void nativeReportIsSimulator(int val) {
            GameNative.receive("nativeReportIsSimulator", val);
        }

        @Implementation
        protected static void nativeInviteResp(int val) {
            GameNative.receive("nativeInviteResp", val);
        }

        @Implementation
        protected static void nativeSendGoogleAdid2Server(String val) {
            GameNative.receive("nativeSendGoogleAdid2Server", val);
        }
    }

    @Implements(VideoCashHelper.class)
    public static class ShadowVideoCashHelper {
        @Implementation
        protected static void nativeVideoPlayResp(int result) {
            GameNative.receive("nativeVideoPlayResp", result);
        }

        @Implementation
        protected static void nativeVideAwardResp(int result) {
            GameNative.receive("nativeVideAwardResp", result);
        }
    }

    @Implements(AdjustHelper.class)
    public static class ShadowAdjustHelper {
        @Implementation
        protected static void nativeAdjustReportResp(int isSuccess, String lastEventToken, String jsonString) {
            GameNative.receive("nativeAdjustReportResp", isSuccess, lastEventToken, jsonString);
        }
    }

    @Implements(IAPWrapper.class)
    public static class ShadowIAPWrapper {
        @Implementation
        protected static void nativeOnPayResult(String className, int ret, String msg, String value) {
            GameNative.receive("nativeOnPayResult", className, ret, msg, value);
        }
    }
}
