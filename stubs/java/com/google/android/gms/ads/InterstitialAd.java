/*
 * Keeps only a loaded flag for the stub load and show.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's full-screen ad (the ad SDK is not rebuilt here): a load is
 * answered by AdRequest.answer, and showing an ad uses it up.
 */
public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    /**
     * The context is ignored.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = false;
        AdRequest.answer(adUnitId, adListener, new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Only clears the flag; unlike the ad SDK, nothing is put on screen.
     */
    public void show() {
        loaded = false;
    }
}
