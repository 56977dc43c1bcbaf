/*
 * Stand-in for AdMob's mediation test suite, which is not served in a version this code builds
 * against: it keeps the test devices and, on launch, shows them in a plain dialog.
 */
package com.google.android.ads.mediationtestsuite;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MediationTestSuite {
    private static final List<String> sTestDevices = new ArrayList<String>();

    public static void addTestDevice(String deviceId) {
        if (!sTestDevices.contains(deviceId)) {
            sTestDevices.add(deviceId);
        }
    }

    public static void launch(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Mediation Test Suite")
                .setMessage("Test devices: " + TextUtils.join(", ", sTestDevices))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
