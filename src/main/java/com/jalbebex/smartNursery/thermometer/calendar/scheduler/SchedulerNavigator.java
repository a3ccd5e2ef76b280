/*
 * Navigation contract that the scheduler fragments call on their host activity to switch screens,
 * pass activity results and set the header; SchedulerActivity implements it.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.content.Intent;
import android.view.View;

import com.jalbebex.smartNursery.thermometer.calendar.ActivityResultListener;

import java.util.List;

public interface SchedulerNavigator {
    void openCalendar(String profileId, List<Appointment> appointments);
    void openSchedulerList(String profileId, List<Appointment> appointments);
    void openAppointmentSublist(List<Appointment> appointments);
    void openAddAppointment(Appointment appointment, int mode, long pendingNotificationTime);
    /**
     * Listeners added here receive the host's onActivityResult calls until they are removed.
     */
    void addAppointmentListener(ActivityResultListener listener);
    void removeAppointmentListener(ActivityResultListener listener);
    void onBackPressed();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void setTitleRes(int resId);
    void setHeaderAction(int imageResource, View.OnClickListener listener);
}
