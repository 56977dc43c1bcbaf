/*
 * Part of a plain stand-in for the Google Mobile Ads SDK (AdMob), which is not served in a
 * version this code builds against: a non-empty ad unit always has an ad, an empty one has none.
 */
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    private final String mType;
    private final int mAmount;

    public RewardItem(String type, int amount) {
        mType = type;
        mAmount = amount;
    }

    public String getType() {
        return mType;
    }

    public int getAmount() {
        return mAmount;
    }
}
