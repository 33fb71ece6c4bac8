/*
 * Gson fills both lists from the getOptions reply; either getter returns null when its key is
 * missing from the JSON, since nothing here initialises the lists.
 */
package com.lantelor.server.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the getOptions reply.
 */
public class Options {
    @SerializedName("options")
    @Expose
    private List<Option> options;
    @SerializedName("update")
    @Expose
    private List<Update> update;

    public List<Option> getOptions() {
        return options;
    }

    public List<Update> getUpdate() {
        return update;
    }
}
