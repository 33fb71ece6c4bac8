/*
 * Plain bean for one VPN account: login, server and port, certificate data, location, several
 * flags and several texts. It is filled through setters and read back through getters. Because it
 * implements Serializable and every field is a String or a primitive, the whole object, including
 * the public disconnecting flag, can be put into an Intent and rebuilt on the receiving side. Only
 * the two time methods compute anything: both compare expireTime with the current clock, so their
 * results change from call to call.
 */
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

    /**
     * Nothing here validates these values; any String field stays null until its setter is called.
     */
    private String username;
    private String password;
    private String server;
    private int port;
    private String cert;
    private long certTime;
    private int location;
    private String info;
    private boolean debug;
    private int version;
    private boolean amazon;
    private String paymentService;
    /**
     * Absolute expiry in epoch milliseconds, the same clock that Calendar.getTimeInMillis reads;
     * the default 0 makes an unset account look long expired.
     */
    private long expireTime;
    private int typeId;
    private boolean acquire;
    private String promoteUrl;
    private String promoteTitle;
    private String prUrl;
    private String prTitle;
    private String prMsg;
    private String ip;
    private boolean extra;

    /**
     * Set while the connection is being torn down on purpose.
     */
    public boolean disconnecting;

    /**
     * Milliseconds until the account expires; zero or less once it has.
     */
    public long getRemainingTime() {
        // Example: with expireTime ten minutes ahead this gives 600000; with expireTime one minute
        // past it gives -60000.
        return expireTime - Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Milliseconds until the renew warning is due.
     */
    public long getRenewTime() {
        // Five minutes earlier than getRemainingTime: with 600000 ms left this returns 300000, and
        // with four minutes left it is already -60000, meaning the warning is overdue.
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

    public long getCertTime() {
        return certTime;
    }

    public void setCertTime(long certTime) {
        this.certTime = certTime;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean getAmazon() {
        return amazon;
    }

    public void setAmazon(boolean amazon) {
        this.amazon = amazon;
    }

    public String getPaymentService() {
        return paymentService;
    }

    public void setPaymentService(String paymentService) {
        this.paymentService = paymentService;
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

    public boolean getAcquire() {
        return acquire;
    }

    public void setAcquire(boolean acquire) {
        this.acquire = acquire;
    }

    public String getPromoteUrl() {
        return promoteUrl;
    }

    public void setPromoteUrl(String promoteUrl) {
        this.promoteUrl = promoteUrl;
    }

    public String getPromoteTitle() {
        return promoteTitle;
    }

    public void setPromoteTitle(String promoteTitle) {
        this.promoteTitle = promoteTitle;
    }

    public String getPrUrl() {
        return prUrl;
    }

    public void setPrUrl(String prUrl) {
        this.prUrl = prUrl;
    }

    public String getPrTitle() {
        return prTitle;
    }

    public void setPrTitle(String prTitle) {
        this.prTitle = prTitle;
    }

    public String getPrMsg() {
        return prMsg;
    }

    public void setPrMsg(String prMsg) {
        this.prMsg = prMsg;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean getExtra() {
        return extra;
    }

    public void setExtra(boolean extra) {
        this.extra = extra;
    }
}
