/*
 * Builds requests that carry no data, and answers every ad load without going to the network.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad service's AdRequest (the ad SDK is not rebuilt here): only the members the
 * app calls, and the answer that every ad load gets.
 */
public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static class Builder {
        /**
         * The device id is dropped, unlike the ad SDK, which marks that device to get test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }

    /**
     * Answers a load on the main looper: loaded when an ad unit id is set, else failed with
     * ERROR_CODE_INVALID_REQUEST.
     */
    static void answer(final String adUnitId, final AdListener listener, final Runnable onLoaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                onLoaded.run();
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }
}
