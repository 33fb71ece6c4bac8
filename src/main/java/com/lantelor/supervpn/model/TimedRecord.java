package com.lantelor.supervpn.model;

/**
 * A gateway of an acquire reply and its measured speed (time: higher is faster). Sorting puts the
 * fastest first.
 */
public class TimedRecord implements Comparable<TimedRecord> {
    private String title;
    private String description;
    private long size;
    private int count;
    private int level;
    private long time;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int compareTo(TimedRecord other) {
        return Long.compare(other.time, time);
    }
}
