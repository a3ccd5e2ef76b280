/*
 * Holds one sensor reading: when it was taken, whether the sensor was enabled, and a level. The
 * setters store values as given with no range checks, and the Date is kept by reference.
 */
package com.jalbebex.smartNursery.doorsensor;

import java.util.Date;

public class SensorState {
    private Date timestamp;
    private boolean enabled;
    private int level;

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
