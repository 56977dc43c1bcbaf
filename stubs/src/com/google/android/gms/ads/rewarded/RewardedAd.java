/*
 * Part of a plain stand-in for the Google Mobile Ads SDK (AdMob), which is not served in a
 * version this code builds against: a non-empty ad unit always has an ad, an empty one has none.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Settles a load by the ad unit alone: a null or empty id gets no fill and any other id gets an
 * ad, where the SDK asks its servers for one. show draws nothing and grants a fixed reward at
 * once.
 */
public class RewardedAd {
    public static final int ERROR_CODE_NO_FILL = 3;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback mCallback = null;
    private boolean mShown = false;

    public static void load(Context context, final String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No ad for an empty ad unit", "com.google.android.gms.ads"));
                } else {
                    callback.onAdLoaded(new RewardedAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        final FullScreenContentCallback callback = mCallback;
        if (mShown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown", "com.google.android.gms.ads"));
            }
            return;
        }
        mShown = true;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUserEarnedReward(new RewardItem("reward", 1));
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
