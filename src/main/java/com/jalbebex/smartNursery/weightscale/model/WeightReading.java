package com.jalbebex.smartNursery.weightscale.model;

/**
 * One weight record downloaded from the scale and not yet assigned to a profile: the weight in kg
 * as text, the time it was taken (epoch ms) and whether the user has selected it.
 */
public class WeightReading {

    private String value;

    private long timeStamp;

    private boolean selected;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
