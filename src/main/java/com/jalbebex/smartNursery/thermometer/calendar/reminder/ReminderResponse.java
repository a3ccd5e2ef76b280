/*
 * Parsed body of a single-reminder API call; the fragment reads only the status, treating 200 as
 * success on delete.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A model for parsing reminder response
 */
public class ReminderResponse {
    @SerializedName("status")
    @Expose
    private int status;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Holds the reminder sent under the data key, which can be null when the body has none.
     */
    @SerializedName("data")
    @Expose
    private Reminder reminder;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Reminder getReminder() {
        return reminder;
    }
}
