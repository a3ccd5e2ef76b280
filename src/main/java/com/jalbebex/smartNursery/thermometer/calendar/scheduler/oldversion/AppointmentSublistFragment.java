/*
 * Lists the appointments handed in through newInstance and shows the date and hour range of the
 * first one above the list. The hosting activity must implement SchedulerNavigator: onResume
 * registers this fragment as its appointment listener and rebuilds the adapter, and a row tap asks
 * the navigator to open that appointment in mode 1. Results from that screen arrive in
 * onActivityResult and edit the adapter, and onDestroy reports any change back and unregisters.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.calendar.ActivityResultListener;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.Appointment;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.SchedulerNavigator;
import com.jalbebex.smartNursery.utils.RecyclerItemClickListener;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.Calendar;
import java.util.List;

public class AppointmentSublistFragment extends BaseFragment implements ActivityResultListener {

    @BindView(R.id.rcv_appointment)
    RecyclerView rcvAppointments;

    @BindView(R.id.tv_date_value)
    TextView tvDate;

    @BindView(R.id.tv_time_value)
    TextView tvTime;

    private List<Appointment> appointments;
    private SchedulerNavigator activityListener;
    /**
     * Set by any non-cancelled result that carries an intent, even one whose appointment matches
     * nothing.
     */
    private boolean changed;
    private AppointmentSubsetAdapter adapter;

    public static AppointmentSublistFragment newInstance(List<Appointment> appointments) {
        AppointmentSublistFragment fragment = new AppointmentSublistFragment();
        fragment.setAppointments(appointments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Casting getActivity() ties the fragment to SchedulerNavigator hosts; any other
            // activity fails here with ClassCastException.
            activityListener = (SchedulerNavigator) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement SchedulerActivityListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointment_subset, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Everything below runs on each resume, so the adapter is rebuilt from the current
        // appointments list whenever the fragment comes back.
        activityListener.setTitleRes(R.drawable.btn_close_white);
        activityListener.addAppointmentListener(this);
        adapter = new AppointmentSubsetAdapter(appointments, LayoutInflater.from(getContext()));

        rcvAppointments.setLayoutManager(new LinearLayoutManager(getContext()));
        rcvAppointments.setAdapter(adapter);

        if (appointments != null && appointments.size() > 0) {
            // Only the first appointment's times reach the header.
            Appointment appointment = appointments.get(0);

            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTime(Util.parseDate(appointment.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
            calendarStart.set(Calendar.MILLISECOND, 0);
            calendarStart.set(Calendar.SECOND, 0);
            // The start is floored to the hour: 09:40 becomes 09:00.
            calendarStart.set(Calendar.MINUTE, 0);

            // The end time is rounded up to the next full hour
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTime(Util.parseDate(appointment.getToTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
            calendarEnd.set(Calendar.MILLISECOND, 0);
            calendarEnd.set(Calendar.SECOND, 0);
            if (calendarEnd.get(Calendar.MINUTE) > 0) {
                calendarEnd.add(Calendar.HOUR, 1);
            }
            // Example: a 10:15 end becomes 11:15 and then 11:00, while 10:00 stays 10:00.
            calendarEnd.set(Calendar.MINUTE, 0);

            // A stored time_format of 1 selects 24-hour output; the default 0 gives the 12-hour
            // pattern with an AM/PM marker.
            boolean is24Format = SharedPreferenceManager.getInstance().getInt("time_format", 0) == 1;

            String hourFormat;

            if (is24Format) {
                hourFormat = "HH.mm";
            } else {
                hourFormat = "hh.mm a";

            }

            // Lower-casing turns a result such as "09.00 AM - 11.00 AM" into "09.00 am - 11.00
            // am".
            tvTime.setText((Util.formatDate(calendarStart.getTime(), hourFormat) + " - " + Util.formatDate(calendarEnd.getTime(), hourFormat)).toLowerCase());
            tvDate.setText(Util.formatDate(calendarStart.getTime(), "dd/MM/yyyy"));

        }
        rcvAppointments.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), rcvAppointments, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Appointment appointment = appointments.get(position);
                // Mode 1 with 0L, the same arguments the calendar passes when a single event is
                // tapped.
                activityListener.openAddAppointment(appointment, 1, 0L);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    public void setAppointments(List<Appointment> appointments) {
        this.appointments = appointments;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && resultCode != Activity.RESULT_CANCELED) {
            Appointment appointment = (Appointment) data.getSerializableExtra("appointment");
            // indexOf matches through Appointment's equals. A returned appointment already in the
            // list is removed from the adapter, one not found goes to updateAppointment, and a
            // null extra does nothing beyond marking the list changed.
            int index = appointments.indexOf(appointment);
            changed = true;
            if (index >= 0 && index < appointments.size()) {
                adapter.removeAt(index);
            } else if (appointment != null) {
                adapter.updateAppointment(appointment);

            }
        }
    }

    @Override
    public void onDestroy() {
        // Only a changed list reports RESULT_OK to the navigator, with an empty intent. The
        // listener is always removed.
        if (changed && activityListener != null) {
            Intent intent = new Intent();

            activityListener.onActivityResult(0, Activity.RESULT_OK, intent);
        }
        if (activityListener != null) {
            activityListener.removeAppointmentListener(this);
        }

        super.onDestroy();
    }
}
