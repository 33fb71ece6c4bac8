/*
 * Gson fills one option entry of the options reply through these read-only getters; the JSON keys
 * name, m_key and m_value map onto the fields, and any key absent from the JSON leaves its field
 * null.
 */
package com.lantelor.server.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one server option: name is its type tag (string, boolean or integer).
 */
public class Option {
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("m_key")
    @Expose
    private String mKey;
    @SerializedName("m_value")
    @Expose
    private String mValue;

    public String getName() {
        return name;
    }

    public String getMKey() {
        return mKey;
    }

    public String getMValue() {
        return mValue;
    }
}
