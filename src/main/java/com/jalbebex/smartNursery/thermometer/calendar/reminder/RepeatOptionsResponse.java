package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response for repeat options for repeat reminder component
 */

public class RepeatOptionsResponse {
    /**
     * Null when the JSON has no "data" field.
     */
    @SerializedName("data")
    @Expose
    private RepeatOptions repeatOptions;

    public RepeatOptions getRepeatOptions() {
        return repeatOptions;
    }
}
