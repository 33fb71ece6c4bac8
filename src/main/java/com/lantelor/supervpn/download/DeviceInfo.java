/*
 * Static helpers that read device identity, SIM country, app version code and coordinate text;
 * each returns a usable value instead of failing, falling back to "" or 0 for whatever can't be
 * read.
 */
package com.lantelor.supervpn.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Identifiers of this device. Where the phone's own id is not given (no permission, no SIM, a
 * newer Android), the android id stands in.
 */
public class DeviceInfo {

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context context, TelephonyManager tm) {
        // Any exception from the TelephonyManager call, including one caused by a null tm, is
        // caught and logged; a null or empty id also falls through to the android id.
        try {
            String id = tm.getDeviceId();
            if (id != null && id.length() > 0) {
                return id;
            }
        } catch (Exception e) {
            DebugLog.log("no device id: " + e);
        }
        return getAndroidId(context);
    }

    public static String getImei(Context context, TelephonyManager tm) {
        // Same value as getDeviceId; there is no separate lookup behind it.
        return getDeviceId(context, tm);
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getSimCountry(TelephonyManager tm) {
        // Unlike getDeviceId, a null tm is checked here and gives "".
        String country = tm == null ? null : tm.getSimCountryIso();
        return country == null ? "" : country;
    }

    public static int getAppVersion(Context context) {
        // Any lookup failure gives 0 rather than throwing.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Six decimals, with a dot whatever the locale.
     */
    public static String formatCoordinate(double value) {
        // Locale.US fixes the decimal point: 1.5 becomes "1.500000" even where the default locale
        // would write "1,500000".
        return String.format(Locale.US, "%.6f", value);
    }
}
