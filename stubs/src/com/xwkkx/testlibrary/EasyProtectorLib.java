/*
 * Stand-in for the EasyProtector library's emulator check. It judges from the Build properties
 * and hands the check log to the callback after the verdict has been returned.
 */
package com.xwkkx.testlibrary;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class EasyProtectorLib {
    public static boolean checkIsRunningInEmulator(Context context, final EmulatorCheckCallback callback) {
        String[] signs = {"generic", "emulator", "sdk_gphone", "goldfish", "ranchu", "vbox"};
        String[] values = {Build.FINGERPRINT, Build.MODEL, Build.PRODUCT, Build.HARDWARE, Build.DEVICE, Build.BRAND};
        int suspects = 0;
        StringBuilder log = new StringBuilder();
        for (String value : values) {
            String lower = String.valueOf(value).toLowerCase();
            for (String sign : signs) {
                if (lower.contains(sign)) {
                    suspects++;
                    log.append(value).append(" has ").append(sign).append(";");
                    break;
                }
            }
        }
        final String checkLog = "suspects:" + suspects + ";" + log;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.findEmulator(checkLog);
                }
            });
        }
        return suspects >= 2;
    }
}
