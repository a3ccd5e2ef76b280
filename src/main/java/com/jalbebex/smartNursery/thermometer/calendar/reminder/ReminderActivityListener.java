package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import com.jalbebex.smartNursery.thermometer.calendar.ActivityResultListener;

/**
 * It allows the activity listener to register/unregister an activity result listener.
 * The purpose is to handle activity result in fragment level
 */

public interface ReminderActivityListener {
    void registerListener(ActivityResultListener listener);

    /**
     * The list passes null from the add button and the clicked reminder from an item click.
     */
    void openAddReminder(String profileId, String deviceId, Reminder reminder);

    void unregisterListener(ActivityResultListener listener);

    /**
     * The list fragment reloads reminders whenever this returns null.
     */
    RepeatOptions getRepeatOptions();
}
