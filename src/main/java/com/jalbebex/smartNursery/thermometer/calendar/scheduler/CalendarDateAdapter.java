/*
 * Turns a list of days into grid cells for a RecyclerView and draws each one. setDates builds an
 * AppointmentState for every day. Each state records whether the appointment map has entries under
 * that day's key and whether the day lies outside the reference month. bind reads those flags to
 * show the appointment marker and to dim out-of-month days. updateSelectedDate stores the day to
 * highlight, which bind compares against each cell, and a tap on a cell reports that cell's date
 * and dimmed flag to the registered OnDateSelectedListener.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarDateAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    /**
     * One AppointmentState per cell, in the same order as the days passed to setDates; the list is
     * cleared and refilled, never replaced.
     */
    private List<AppointmentState> dates;
    private OnDateSelectedListener dateSelectedListener;
    /**
     * Day to highlight; while it is null, no cell shows the selection indicator.
     */
    private Calendar selectedDate;
    private Activity activity;

    public CalendarDateAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        dates = new ArrayList<>();
    }

    /**
     * Rebuilds the cells from dateList but does not notify the adapter, so callers set dates
     * before attaching the adapter or refresh it afterwards. A null map leaves every appointment
     * marker hidden.
     */
    public void setDates(List<Calendar> dateList, Calendar currentMonth, Map<String, List<Appointment>> map) {
        dates.clear();
        for (Calendar date : dateList) {
            AppointmentState appointmentState = new AppointmentState();
            appointmentState.setDate(new Date(date.getTimeInMillis()));
            // The key pattern must match the one used to fill the map; CalendarPagerAdapter builds
            // its keys with the same "yyyyddMM" pattern.
            String dateStr = Util.formatDate(date.getTime(), "yyyyddMM");
            boolean hasAppointment = false;
            if (map != null) {
                List<Appointment> data = map.get(dateStr);
                // A key whose list is empty counts as having no appointment.
                hasAppointment = data != null && data.size() > 0;
            }
            appointmentState.setVisible(hasAppointment);
            int year1 = currentMonth.get(Calendar.YEAR);
            int month1 = currentMonth.get(Calendar.MONTH);
            int year2 = date.get(Calendar.YEAR);
            int month2 = date.get(Calendar.MONTH);
            // Only year and month are compared, so a leading day of the previous month (month
            // index one lower) or a trailing day of the next month is marked checked and later
            // drawn dimmed; the same month in a different year also counts as outside.
            appointmentState.setChecked(year1 != year2 || month1 != month2);
            dates.add(appointmentState);
        }
    }

    @Override
    public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DateViewHolder(inflater.inflate(R.layout.item_calendar_date, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DateViewHolder)holder).bind(position);
    }

    @Override
    public int getItemCount() {
        return dates != null ? dates.size() : 0;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener dateSelectedListener) {
        this.dateSelectedListener = dateSelectedListener;
    }

    /**
     * Compares whole days only, by formatting both sides as day, month and year, so the time of
     * day is ignored. Returns true when any cell shows the given day; a null argument matches
     * nothing, returns false and clears the highlight on the next bind.
     */
    public boolean updateSelectedDate(Calendar month) {
        selectedDate = month;
        boolean selected = false;
        for (AppointmentState state : dates) {
            if (month != null) {
                selected |= Util.formatDate(state.getDate(), "ddMMyyyy").equalsIgnoreCase(Util.formatDate(month.getTime(), "ddMMyyyy"));
            }
        }
        // refresh all date cells
        notifyDataSetChanged();
        return selected;
    }

    public interface OnDateSelectedListener {
        /**
         * isDimmed is the cell's checked flag, which is true for days outside the reference month.
         */
        void onDateSelected(Date date, boolean isDimmed);
    }

    class DateViewHolder extends RecyclerView.ViewHolder {
        private ImageView selectedIndicator;
        private ImageView checkedIndicator;
        private TextView dateText;
        private TextView dayOfWeekText;
        public DateViewHolder(View itemView) {
            super(itemView);
            selectedIndicator = (ImageView) itemView.findViewById(R.id.item_calendar_date_imv_selected);
            checkedIndicator = (ImageView) itemView.findViewById(R.id.item_calendar_date_imv_checked);
            dateText = (TextView) itemView.findViewById(R.id.item_calendar_date_tv_date);
            dayOfWeekText = (TextView) itemView.findViewById(R.id.item_calendar_date_tv_date_of_week);
            // The listener is skipped when none is registered; the tapped cell's own highlight is
            // not changed here, only through updateSelectedDate.
            itemView.setOnClickListener(v -> {
                // position of this holder
                int selectedIndex = getAdapterPosition();
                // refresh all date cells
                CalendarDateAdapter.this.notifyDataSetChanged();
                AppointmentState dateObject = dates.get(selectedIndex);
                if (dateSelectedListener != null) {
                    dateSelectedListener.onDateSelected(dateObject.getDate(), dateObject.isChecked());
                }
            });

            // Each cell takes a seventh of the screen width to fit the seven-column grid; with
            // integer division a 1080-pixel screen gives 154-pixel cells.
            itemView.getLayoutParams().width = Util.getScreenWidth(activity) / 7;
        }

        public void bind(int position) {
            AppointmentState date = dates.get(position);
            boolean isSelected = false;
            if (selectedDate != null) {
                isSelected = Util.formatDate(date.getDate(), "ddMMyyyy").equalsIgnoreCase(Util.formatDate(selectedDate.getTime(), "ddMMyyyy"));
            }
            selectedIndicator.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            checkedIndicator.setVisibility(date.isVisible() ? View.VISIBLE : View.GONE);
            dateText.setText(Util.formatDate(date.getDate(), "dd"));
            dayOfWeekText.setText(Util.formatDate(date.getDate(), "EEE"));

            // Days outside the reference month are drawn at 60 percent opacity; the else branch
            // restores full opacity because a recycled holder may still carry the dimmed alpha
            // from an earlier day.
            if (date.isChecked()) {
                dateText.setAlpha(0.6f);
                dayOfWeekText.setAlpha(0.6f);
            } else {
                dateText.setAlpha(1.0f);
                dayOfWeekText.setAlpha(1.0f);
            }
        }
    }
}
