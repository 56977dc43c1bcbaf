/*
 * Part of a plain stand-in for the Google Mobile Ads SDK (AdMob), which is not served in a
 * version this code builds against: a non-empty ad unit always has an ad, an empty one has none.
 */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State {
        NOT_READY,
        READY
    }

    State getInitializationState();

    String getDescription();
}
