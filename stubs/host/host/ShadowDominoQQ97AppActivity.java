/*
 * The C++ game's side of DominoQQ97AppActivity's native methods (see GameNative).
 */
package host;

import org.cocos2dx.cpp.DominoQQ97AppActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each native call is only logged through GameNative; the C++ game never receives it, so nothing
 * it would do in reply happens.
 */
@Implements(DominoQQ97AppActivity.class)
public class ShadowDominoQQ97AppActivity extends ShadowActivity {
    @Implementation
    protected static void nativeOnBatteryChanged(int level) {
        GameNative.receive("nativeOnBatteryChanged", level);
    }

    @Implementation
    protected static void nativeSendGoogleMsgRegid2Server(String id) {
        GameNative.receive("nativeSendGoogleMsgRegid2Server", id);
    }

    @Implementation
    protected static void nativeSendPushId2Svr(String pushId) {
        GameNative.receive("nativeSendPushId2Svr", pushId);
    }

    @Implementation
    protected static void sendSMSResultCallback(int sendSucceed) {
        GameNative.receive("sendSMSResultCallback", sendSucceed);
    }

    @Implementation
    protected static void albumSelectionCallback(String resultInfo, int type) {
        GameNative.receive("albumSelectionCallback", resultInfo, type);
    }

    @Implementation
    protected static void readPhoneStatusPermissionCallback(int grandSucceed) {
        GameNative.receive("readPhoneStatusPermissionCallback", grandSucceed);
    }

    @Implementation
    protected static void nativeSaveImageResp(int result, String desc) {
        GameNative.receive("nativeSaveImageResp", result, desc);
    }

    @Implementation
    protected static void nativeInviteFriendEnter(String code) {
        GameNative.receive("nativeInviteFriendEnter", code);
    }

    @Implementation
    protected static void ShowCheckEmulatorResult(boolean isEmulator, String checkInfoLog) {
        GameNative.receive("ShowCheckEmulatorResult", isEmulator, checkInfoLog);
    }

    @Implementation
    protected static void nativeCheckLocationpermissions(int getResult) {
        GameNative.receive("nativeCheckLocationpermissions", getResult);
    }
}
