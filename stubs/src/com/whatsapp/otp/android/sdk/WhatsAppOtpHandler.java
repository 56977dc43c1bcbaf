/*
 * Stand-in for the WhatsApp OTP SDK's request side: asks both WhatsApp apps for a code, naming
 * this app through a PendingIntent they can check.
 */
package com.whatsapp.otp.android.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class WhatsAppOtpHandler {
    static final String[] WHATSAPP_PACKAGES = {"com.whatsapp", "com.whatsapp.w4b"};
    static final String CALLER_INFO = "_ci_";

    public void sendOtpIntentToWhatsApp(Context context) {
        PendingIntent callerInfo = PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        for (String packageName : WHATSAPP_PACKAGES) {
            Intent intent = new Intent("com.whatsapp.otp.OTP_REQUESTED");
            intent.setPackage(packageName);
            intent.putExtra(CALLER_INFO, callerInfo);
            context.sendBroadcast(intent);
        }
    }
}
