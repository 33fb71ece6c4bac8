/*
 * Keeps the SDK's banner sizes in dp for the stub AdView to measure by.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's AdSize (the ad SDK is not rebuilt here): banner sizes in dp.
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
