/*
 * The start-up call does nothing here.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's start-up call (the ad SDK is not rebuilt here): nothing to start.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
