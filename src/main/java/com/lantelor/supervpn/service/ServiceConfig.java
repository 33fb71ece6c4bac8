/*
 * Stores gateway settings in a separate preferences file named after the package plus
 * "_service_preferences", reached through one shared instance from get. The gateway list that
 * callers loop over is a fixed set of entries followed by the entries saved with setVpnGateways.
 * Those saved entries are kept as one string joined with "##" and split again on read. The
 * preferred and excluded gateway values are plain strings, "" when unset.
 */
package com.lantelor.supervpn.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class ServiceConfig {
    private static ServiceConfig config;
    private SharedPreferences pref;
    private Context context;
    /**
     * Holds the "##"-joined list written by setVpnGateways.
     */
    private static final String KEY_VPN_GATEWAYS = "vpn_gateways";
    private static final String KEY_PREFER_GATEWAY = "prefer_gateway";
    private static final String KEY_EXCLUDE_GATEWAY = "exclude_gateway";

    /**
     * Only the preferences handle is kept, opened with MODE_MULTI_PROCESS.
     */
    public ServiceConfig(Context context) {
        this.pref = context.getSharedPreferences(
                getDefaultSharedPreferencesName(context), Context.MODE_MULTI_PROCESS);
    }

    /**
     * Same double-checked pattern as Config.get: the first caller's context decides which
     * preferences file is opened, and later contexts are ignored.
     */
    public static ServiceConfig get(Context context) {
        if (config == null) {
            synchronized (ServiceConfig.class) {
                if (config == null) {
                    config = new ServiceConfig(context);
                }
            }
        }
        return config;
    }

    private static String getDefaultSharedPreferencesName(Context context) {
        return context.getPackageName() + "_service_preferences";
    }

    public List<String> getVpnGateways() {

        List<String> gateways = new ArrayList<String>();

        gateways.add("www.gateway.example");
        gateways.add("203.0.113.1");
        gateways.add("203.0.113.2");
        gateways.add("203.0.113.3");
        gateways.add("203.0.113.4");
        gateways.add("203.0.113.5");
        gateways.add("api.gateway.example");

        List<String> preferList = strToList(pref.getString(KEY_VPN_GATEWAYS, ""));
        for (String gateway : preferList){
            if (! gateways.contains(gateway)){
                gateways.add(gateway);
            }
        }
        return gateways;
    }

    /**
     * Replaces the stored list with the entries joined by "##"; a null list stores "". Written
     * with commit, so a getVpnGateways call that follows sees the new entries.
     */
    public void setVpnGateways(List list) {

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_VPN_GATEWAYS, listToStr(list));
        editor.commit();
    }

    public String getPreferGateway() {
        return pref.getString(KEY_PREFER_GATEWAY, "");
    }

    public void setPreferGateway(String value) {

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_PREFER_GATEWAY, value);
        editor.commit();
    }

    public String getExcludeGateway() {
        return pref.getString(KEY_EXCLUDE_GATEWAY, "");
    }

    public void setExcludeGateway(String value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_EXCLUDE_GATEWAY, value);
        editor.commit();
    }

    /**
     * Splits on "##" and drops empty pieces, so "a####b" and "##a##b##" both give [a, b]; null
     * gives an empty list.
     */
    private static List<String> strToList(String str) {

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

    /**
     * Puts "##" between entries, so [a, b] becomes "a##b". The separator is added only when the
     * text so far is not empty, so leading empty entries vanish: ["", b] gives "b". An entry that
     * itself contains "##" comes back from strToList as several entries.
     */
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
}
