/*
 * Mutable holder for a name, count, size and tag, filled through setters without validation; unset
 * fields keep Java defaults (null or zero).
 */
package com.jalbebex.smartNursery.projector.model;

public class RecordingInfo {
    private String name;
    private int count;
    private long size;
    private String tag;


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
