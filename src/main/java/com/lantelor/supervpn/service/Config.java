/*
 * Keeps the app's per-install settings in one SharedPreferences file named after the package with
 * a "_preferences" suffix, with a typed getter and setter for each key. Callers normally go
 * through get, which builds one shared instance on first use; getFresh builds a separate instance
 * that opens the file again. Getters never fail on a missing key: each returns a fixed default
 * such as "", 0 or false. Some setters write with apply, which returns before the write reaches
 * disk, and others with commit, which writes before returning. Location codes 0 to 6 line up by
 * index with the names from getLocationNames.
 */
package com.lantelor.supervpn.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.lantelor.supervpn.download.DeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import zentevio.free.fast.vpn.proxy.R;

public class Config {
    /**
     * Shared instance built by get; null until the first get call and never replaced after that.
     */
    private static Config config;
    private SharedPreferences pref;
    /**
     * Used only to read string resources in getLocationNames.
     */
    private Context context;

    /**
     * Each key names one stored value. Changing a key string leaves the value saved under the old
     * name unread, so existing installs fall back to the getter's default.
     */
    private static final String KEY_NOTIFY_ID = "notifyId";
    private static final String KEY_NOTIFY_URL = "notifyUrl";
    private static final String KEY_RATED = "rated_share_4";
    private static final String KEY_AMAZON = "amazon_enable";
    private static final String KEY_RUN_COUNT = "run_count";
    private static final String KEY_LATITUDE = "KEY_LATITUDE_S";
    private static final String KEY_LONGITUDE = "KEY_LONGITUDE_S";
    private static final String KEY_APP_PACKAGES = "KEY_APP_PACKAGES";
    private static final String KEY_IP = "KEY_IP";
    private static final String KEY_APP_PACKAGES_TIME = "KEY_APP_PACKAGES_TIME";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_IS_VIP = "is_vip_user";
    private static final String KEY_SERVICE_PATH = "service_path";
    private static final String KEY_PROMOTE_URL = "KEY_PROMOTE_URL";
    private static final String KEY_PROMOTE_TITLE = "KEY_PROMOTE_TITLE";
    private static final String KEY_PR_URL = "KEY_prUrl";
    private static final String KEY_VERSION = "version";
    private static final String KEY_CUSTOM_ROM_BATTERY_ALERT_SKIP = "KEY_CUSTOM_ROM_BATTERY_ALERT_SKIP";
    private static final String KEY_BATTERY_SAVE_SKIP = "KEY_BATTERY_SAVE_SKIP";

    /**
     * The file name comes from getDefaultSharedPreferencesName, so every Config instance, shared
     * or fresh, reads and writes the same values.
     */
    public Config(Context context) {
        this.context = context;
        this.pref = context.getSharedPreferences(
                getDefaultSharedPreferencesName(context), Context.MODE_MULTI_PROCESS);
    }

    /**
     * Double-checked creation: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one. Only the first
     * caller's context is kept; contexts passed on later calls are ignored.
     */
    public static Config get(Context context) {
        if (config == null) {
            synchronized (Config.class) {
                if (config == null) {
                    config = new Config(context);
                }
            }
        }
        return config;
    }

    /**
     * Builds a new Config on every call instead of returning the shared one, so
     * getSharedPreferences is called again with this context.
     */
    public static Config getFresh(Context context) {
        return new Config(context);
    }

    /**
     * For a package named a.b this gives "a.b_preferences".
     */
    private static String getDefaultSharedPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    /**
     * Returns the text written by setLongitude, or "" when nothing was saved; callers get a
     * string, not a number.
     */
    public String getLongitude() {
        return pref.getString(KEY_LONGITUDE, "");
    }

    /**
     * Stores the coordinate as the text returned by DeviceInfo.formatCoordinate, written with
     * apply; setLatitude does the same for latitude.
     */
    public void setLongitude(double longitude) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_LONGITUDE, DeviceInfo.formatCoordinate(longitude));
        editor.apply();
    }

    public String getLatitude() {
        return pref.getString(KEY_LATITUDE, "");
    }

    public void setLatitude(double latitude) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_LATITUDE, DeviceInfo.formatCoordinate(latitude));
        editor.apply();
    }

    /**
     * The whole value is stored as one string, exactly as given.
     */
    public void setAppPackages(String packages) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_APP_PACKAGES, packages);
        editor.apply();
    }

    public String getAppPackages() {
        return pref.getString(KEY_APP_PACKAGES, "");
    }

    public void setIp(String ip) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_IP, ip);
        editor.apply();
    }

    public String getIp() {
        return pref.getString(KEY_IP, "");
    }

    /**
     * Records the current time in milliseconds; isExtraUpdateNeeded measures its three-day wait
     * from this moment.
     */
    public void setAppPackagesTime() {
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(KEY_APP_PACKAGES_TIME, Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    /**
     * Returns 0 when setAppPackagesTime has never been called.
     */
    public long getAppPackagesTime() {
        return pref.getLong(KEY_APP_PACKAGES_TIME, 0);
    }

    /**
     * True once at least three days, 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms, have passed since
     * setAppPackagesTime. With no stored time the stored value is 0, so the difference is the
     * whole current time and the result is true. A stored time later than now makes the difference
     * negative and gives false.
     */
    public boolean isExtraUpdateNeeded() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long lastUpdateTime = this.getAppPackagesTime();

        return (currentTime - lastUpdateTime) >= (1000L * 60 * 60 * 24 * 3);
    }

    public void setRated() {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_RATED, true);
        editor.apply();
    }

    public boolean isRated() {
        return pref.getBoolean(KEY_RATED, false);
    }

    public int getRunCount() {
        return pref.getInt(KEY_RUN_COUNT, 0);
    }

    /**
     * Uses commit, so the count is on disk before the method returns; the boolean that commit
     * returns is not checked.
     */
    public void setRunCount(int count) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_RUN_COUNT, count);
        editor.commit();
    }

    public int getNotifyId() {
        return pref.getInt(KEY_NOTIFY_ID, 0);
    }

    public void setNotifyId(int id) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_NOTIFY_ID, id);
        editor.commit();
    }

    public String getNotifyUrl() {
        return pref.getString(KEY_NOTIFY_URL, "");
    }

    public void setNotifyUrl(String url) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_NOTIFY_URL, url);
        editor.commit();
    }

    /**
     * Any stored value outside 0 to 6, such as 9 or -1, reads back as 0, so callers always get an
     * index that is valid for getLocationNames.
     */
    public int getLocation() {
        int location = pref.getInt(KEY_LOCATION, 0);
        if (location >= 0 && location <= 6) {
            return location;
        }
        return 0;
    }

    /**
     * Stores the value unchecked; an out-of-range value is only replaced when getLocation reads it
     * back.
     */
    public void setLocation(int location) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_LOCATION, location);
        editor.commit();
    }

    public void setVip(boolean isVip) {
    }

    /**
     * Seven codes that match, by position, the seven names of getLocationNames and the range
     * accepted by getLocation.
     */
    public int[] getLocationList() {
        return new int[]{0, 1, 2, 3, 4, 5, 6};
    }

    /**
     * Reads the strings from resources on every call, so the names follow the current locale;
     * entry i is the name for location code i.
     */
    public String[] getLocationNames() {
        Resources resource = context.getResources();
        return new String[]{
                resource.getString(R.string.location_global),
                resource.getString(R.string.location_fr),
                resource.getString(R.string.location_ca),
                resource.getString(R.string.location_us),
                resource.getString(R.string.location_de),
                resource.getString(R.string.location_jp_vip),
                resource.getString(R.string.location_uk_vip),

        };
    }

    /**
     * Codes outside 0 to 6 give the literal "unknown" instead of an index error; for example, 3
     * returns the fourth name from getLocationNames.
     */
    public String getLocationName(int location) {
        if (location < 0 || location > 6) {
            return "unknown";
        }
        return getLocationNames()[location];
    }

    public boolean isVip() {
        return pref.getBoolean(KEY_IS_VIP, false);
    }

    private static List strToList(String str) {
        List<String> list = new ArrayList<String>();
        if (str != null) {
            String[] arr = str.split("##");

            if (arr != null) {
                for (String s : arr) {
                    if (s.length() > 0) {
                        list.add(s);
                    }
                }
            }
        }

        return list;
    }

    private static String listToStr(List<String> list) {
        StringBuilder sb = new StringBuilder();

        if (list != null) {
            for (String s : list) {
                if (sb.length() > 0) {
                    sb.append("##");
                }

                sb.append(s);
            }
        }

        return sb.toString();
    }

    /**
     * Written with commit; getVersion returns 0 until a version is stored.
     */
    public void setVersion(int version) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_VERSION, version);
        editor.commit();
    }

    public int getVersion() {
        return pref.getInt(KEY_VERSION, 0);
    }

    public void setAmazonEnable(boolean enable) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_AMAZON, enable);
        editor.commit();
    }

    /**
     * Defaults to true, unlike the other flags here, so the feature counts as enabled until
     * setAmazonEnable(false) is stored.
     */
    public boolean isAmazonEnable() {
        return pref.getBoolean(KEY_AMAZON, true);
    }

    public String getPaymentServicePath() {
        return pref.getString(KEY_SERVICE_PATH, "");
    }

    public void setPaymentServicePath(String paymentServicePath) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_SERVICE_PATH, paymentServicePath);
        editor.commit();
    }

    public String getPromoteUrl() {
        return pref.getString(KEY_PROMOTE_URL, "");
    }

    /**
     * A null value is stored as "", so getPromoteUrl returns "" both when nothing was set and when
     * null was set; setPromoteTitle does the same.
     */
    public void setPromoteUrl(String value) {
        if (value == null) {
            value = "";
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_PROMOTE_URL, value);
        editor.commit();
    }

    public String getPromoteTitle() {
        return pref.getString(KEY_PROMOTE_TITLE, "");
    }

    public void setPromoteTitle(String value) {
        if (value == null) {
            value = "";
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_PROMOTE_TITLE, value);
        editor.commit();
    }

    public void setPrUrl(String prUrl) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_PR_URL, prUrl);
        editor.apply();
    }

    public String getPrUrl() {
        return pref.getString(KEY_PR_URL, "");
    }

    /**
     * False until setCustomRomBatteryAlertSkip(true) is stored; both battery skip flags are
     * written with apply.
     */
    public boolean isCustomRomBatteryAlertSkip() {
        return pref.getBoolean(KEY_CUSTOM_ROM_BATTERY_ALERT_SKIP, false);
    }

    public void setCustomRomBatteryAlertSkip(boolean skip) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_CUSTOM_ROM_BATTERY_ALERT_SKIP, skip);
        editor.apply();
    }

    public boolean isBatterySaveSkip() {
        return pref.getBoolean(KEY_BATTERY_SAVE_SKIP, false);
    }

    public void setBatterySaveSkip(boolean skip) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_BATTERY_SAVE_SKIP, skip);
        editor.apply();
    }
}
