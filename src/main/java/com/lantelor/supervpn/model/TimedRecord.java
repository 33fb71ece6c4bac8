/*
 * Mutable holder filled through setters. speed has a setter but no getter and is read only by
 * compareTo, so it matters only for ordering records.
 */
package com.lantelor.supervpn.model;

/**
 * A gateway of an acquire reply and its measured speed (higher is faster). Sorting puts the
 * fastest first.
 */
public class TimedRecord implements Comparable<TimedRecord> {
    private String gateway;
    private String cert;
    private long certTime;
    private int port;
    private int location;
    private long speed;

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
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

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    @Override
    public int compareTo(TimedRecord other) {
        // Arguments are swapped to sort in descending order: for records with speeds 9 and 5,
        // compare(5, 9) is negative for the 9 record, so a sort puts it first; equal speeds
        // compare as 0.
        return Long.compare(other.speed, speed);
    }
}
