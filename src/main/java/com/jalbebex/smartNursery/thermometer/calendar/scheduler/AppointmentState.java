/*
 * Mutable holder pairing a Date with visible and checked flags; it has no logic, and a new
 * instance starts with a null date and both flags false.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import java.util.Date;

public class AppointmentState {
    private Date date;
    private boolean visible;
    private boolean checked;

    public void setDate(Date date) {
        this.date = date;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Date getDate() {
        return date;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isChecked() {
        return checked;
    }
}
