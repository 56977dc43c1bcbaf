/*
 * Stand-in for the WhatsApp OTP SDK's answer side: takes the code from an intent that WhatsApp
 * sent, which it tells by the creator of the PendingIntent that comes with it.
 */
package com.whatsapp.otp.android.sdk;

import android.app.PendingIntent;
import android.content.Intent;

import com.whatsapp.otp.android.sdk.enums.WhatsAppOtpError;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class WhatsAppOtpIncomingIntentHandler {
    public void processOtpCode(Intent intent, Consumer<String> onCode, BiConsumer<WhatsAppOtpError, Exception> onError) {
        try {
            PendingIntent callerInfo = intent.getParcelableExtra(WhatsAppOtpHandler.CALLER_INFO);
            if (callerInfo == null
                    || !Arrays.asList(WhatsAppOtpHandler.WHATSAPP_PACKAGES).contains(callerInfo.getCreatorPackage())) {
                onError.accept(WhatsAppOtpError.INTENT_IS_NOT_FROM_WHATSAPP,
                        new IllegalArgumentException("intent is not from WhatsApp"));
                return;
            }
            String code = intent.getStringExtra("code");
            if (code == null) {
                onError.accept(WhatsAppOtpError.OTP_CODE_NOT_RECEIVED, new IllegalArgumentException("no code"));
                return;
            }
            onCode.accept(code);
        } catch (Exception e) {
            onError.accept(WhatsAppOtpError.GENERIC_EXCEPTION, e);
        }
    }
}
