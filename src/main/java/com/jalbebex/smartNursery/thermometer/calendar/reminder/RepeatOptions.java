/*
 * Repeat choices for reminders, each a list of integers parsed from the cycle and frequency JSON
 * arrays.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model for repeat reminder type options
 */

public class RepeatOptions {
    /**
     * Either list is null when its key is missing from the JSON.
     */
    @SerializedName("cycle")
    @Expose
    private List<Integer> cycles;
    @SerializedName("frequency")
    @Expose
    private List<Integer> frequencies;

    public List<Integer> getCycles() {
        return cycles;
    }

    public List<Integer> getFrequencies() {
        return frequencies;
    }
}
