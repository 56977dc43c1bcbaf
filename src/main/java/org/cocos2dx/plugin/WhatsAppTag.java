/*
 * Values of WhatsApp.mOtpTag: no result, code received, or error.
 */
package org.cocos2dx.plugin;

class WhatsAppTag {
    public static final int OTP_NIL = 0;
    public static final int OTP_UCCESS = 1;
    public static final int OTP_ERROR = 2;
};
