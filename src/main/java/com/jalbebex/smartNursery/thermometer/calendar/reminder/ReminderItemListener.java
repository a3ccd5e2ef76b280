package com.jalbebex.smartNursery.thermometer.calendar.reminder;

/**
 * Listen to user interaction on item view
 */

public interface ReminderItemListener {
    /**
     * position is the adapter index of the item when the event fires.
     */
    void onReminderClick(Reminder reminder, int position);

    void onReminderDelete(Reminder reminder, int position);
}
