package com.lantelor.supervpn.model;

import java.io.Serializable;
import java.util.Calendar;

/**
 * An account handed out by a gateway. It travels in the service's broadcasts as an Intent extra.
 */
public class VpnProfile implements Serializable {
    /**
     * The renew warning comes this long before the account expires.
     */
    private static final long RENEW_BEFORE = 5 * 60 * 1000L;

    private String username;
    private String password;
    private String server;
    private int port;
    private String cert;
    private long lastUsed;
    private int level;
    private String key;
    private boolean enabled;
    private int priority;
    private boolean favorite;
    private String country;
    private long expireTime;
    private int typeId;
    private boolean secure;
    private String caCert;
    private String clientCert;
    private String city;
    private String flag;
    private String notes;
    private String tag;
    private boolean deleted;

    /**
     * Set while the connection is being torn down on purpose.
     */
    public boolean active;

    /**
     * Milliseconds until the account expires; zero or less once it has.
     */
    public long getRemainingTime() {
        return expireTime - Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Milliseconds until the renew warning is due.
     */
    public long getRenewTime() {
        return getRemainingTime() - RENEW_BEFORE;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public boolean getSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public String getCaCert() {
        return caCert;
    }

    public void setCaCert(String caCert) {
        this.caCert = caCert;
    }

    public String getClientCert() {
        return clientCert;
    }

    public void setClientCert(String clientCert) {
        this.clientCert = clientCert;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
