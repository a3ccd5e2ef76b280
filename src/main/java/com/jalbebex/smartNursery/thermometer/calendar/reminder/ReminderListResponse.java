/*
 * Wraps the reminder array carried under the JSON data key of a list response; the list is null
 * when that key is absent.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A model to parse list reminder response
 */

public class ReminderListResponse {
    @SerializedName("data")
    @Expose
    private List<Reminder> reminders;

    public List<Reminder> getReminders() {
        return reminders;
    }
}
