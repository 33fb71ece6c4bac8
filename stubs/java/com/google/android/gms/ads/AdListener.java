/*
 * Empty callbacks that the stub ads call.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's AdListener (the ad SDK is not rebuilt here).
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
