/*
 * Stores one Update as Gson JSON under a single key in the private "history" preferences and reads
 * it back in getUpdate; each set replaces the previous entry.
 */
package com.lantelor.supervpn.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lantelor.server.model.Update;
import com.lantelor.supervpn.SuperApplication;

/**
 * Keeps the last update entry from the options server, across restarts.
 */
public class HistoryUtils {
    private static final String KEY_UPDATE = "update";

    public static void setUpdate(Update update) {
        // commit writes synchronously, so a following getUpdate, even after a restart, sees the
        // new entry.
        prefs().edit().putString(KEY_UPDATE, new Gson().toJson(update)).commit();
    }

    /**
     * Null until an update entry has been set.
     */
    public static Update getUpdate() {
        return new Gson().fromJson(prefs().getString(KEY_UPDATE, null), Update.class);
    }

    private static SharedPreferences prefs() {
        // Relies on SuperApplication.applicationContext being set before any call.
        return SuperApplication.applicationContext.getSharedPreferences("history", Context.MODE_PRIVATE);
    }
}
