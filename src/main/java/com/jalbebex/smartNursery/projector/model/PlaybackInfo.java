/*
 * Mutable holder for a label, an integer level and a long duration, set and read through plain
 * accessors with no checks; unset fields keep Java defaults.
 */
package com.jalbebex.smartNursery.projector.model;

public class PlaybackInfo {
    private String label;
    private int level;
    private long duration;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }


    public String getLabel() {
        return label;
    }

    public int getLevel() {
        return level;
    }

    public long getDuration() {
        return duration;
    }
}
