/*
 * Sends debug messages to logcat under one fixed tag, only when the build's DEBUG flag is set;
 * release builds drop them.
 */
package com.lantelor.supervpn.download;

import android.util.Log;

import zentevio.free.fast.vpn.proxy.BuildConfig;

/**
 * Logs only in debug builds.
 */
public class DebugLog {
    private static final String TAG = "supervpn";

    public static void log(String message) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, message);
        }
    }
}
