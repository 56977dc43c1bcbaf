/*
 * Stand-in for the Mimopay payment SDK's Merchant key store. No merchant account is set up here,
 * so the key the app gives is the key it gets back.
 */
package com.mimopay.merchant;

public class Merchant {
    public static String get(boolean staging, String secretKey) {
        return secretKey;
    }
}
