/*
 * Repeat settings of one reminder, used both for JSON and as an ORMLite table row keyed by the
 * owning reminder's id.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Data model for component repeat reminder in a reminder
 */

public class RepeatReminder implements Serializable{
    /**
     * With id = true this column is the primary key, so each reminder has at most one stored
     * repeat row; it has no JSON mapping and must be set through setReminderId before saving.
     */
    @DatabaseField(id = true)
    private String reminderId;
    /**
     * Both values come from JSON and are stored as columns, defaulting to 0 when absent.
     */
    @SerializedName("frequency")
    @Expose
    @DatabaseField
    private int frequency;
    @SerializedName("cycle")
    @Expose
    @DatabaseField
    private int cycle;

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setReminderId(String reminderId) {
        this.reminderId = reminderId;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getCycle() {
        return cycle;
    }
}
