/*
 * Callback contract for reacting to an appointment being selected or deleted, together with the
 * position of the profile it belongs to.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

public interface AppointmentItemListener {
    void onAppointmentSelected(Appointment appointment, int profilePosition);
    void onAppointmentDeleted(Appointment appointment, int profilePosition);
}
