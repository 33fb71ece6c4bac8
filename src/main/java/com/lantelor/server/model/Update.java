/*
 * Holds one update record that Gson parses from the options response, with JSON names mapped
 * through SerializedName. The class has only getters and setters and no logic of its own.
 */
package com.lantelor.server.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Update {
    /**
     * Gson fills fields by reflection, so any key missing from the JSON leaves the int fields at 0
     * and the String fields null.
     */
    @SerializedName("app_version")
    @Expose
    private int appVersion;
    @SerializedName("apk_link")
    @Expose
    private String apkLink;
    @SerializedName("play_link")
    @Expose
    private String playLink;
    /**
     * directdl and playdl are likewise stored as raw ints and are not interpreted here.
     */
    @SerializedName("directdl")
    @Expose
    private int directdl;
    @SerializedName("playdl")
    @Expose
    private int playdl;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Stored as the raw int the server sends; this class does not interpret it.
     */
    @SerializedName("is_force")
    @Expose
    private int isForce;

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public String getApkLink() {
        return apkLink;
    }

    public void setApkLink(String apkLink) {
        this.apkLink = apkLink;
    }

    public String getPlayLink() {
        return playLink;
    }

    public void setPlayLink(String playLink) {
        this.playLink = playLink;
    }

    public int getDirectdl() {
        return directdl;
    }

    public void setDirectdl(int directdl) {
        this.directdl = directdl;
    }

    public int getPlaydl() {
        return playdl;
    }

    public void setPlaydl(int playdl) {
        this.playdl = playdl;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getIsForce() {
        return isForce;
    }

    public void setIsForce(int isForce) {
        this.isForce = isForce;
    }
}
