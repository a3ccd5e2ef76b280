/*
 * Shows one day of humidifier schedules as a 25-row hour list, where each row pairs an hour label
 * with a DayView bar drawing the minutes and level scheduled in that hour. The hosting
 * ScheduleActivity supplies the schedule list when the adapter is built, and it opens an entry
 * when its bar is tapped. Callers pick the day with setSelectedDate and then call refresh to
 * redraw. Every entry is matched against selectedDate through its weekday in the current week.
 * Entries with repeat mode 1 or 2 are also tested against a date offset from today by the dayIndex
 * argument.
 */
package com.jalbebex.smartNursery.humidifier.detail;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.humidifier.ScheduleActivity;
import com.jalbebex.smartNursery.widgets.DayView;
import com.jalbebex.smartnursery.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleHourFragment extends Fragment {

    /**
     * Built in onCreateView and null before then, which refresh checks for.
     */
    private HourAdapter hourAdapter;

    /**
     * Keys 0 to 24 map row position to label, and the table's size sets the row count, so there
     * are 25 rows.
     */
    private Hashtable<Integer, String> hourLabels = new Hashtable<Integer, String>();
    /**
     * Uses the default locale. getView compares its output with selectedDate as plain strings, so
     * callers must pass exactly this format.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Null until setSelectedDate runs; while it is null, getView draws no bars at all.
     */
    private String selectedDate;

    /**
     * Filled by the HourAdapter constructor from ScheduleActivity.getSchedules(); if that returns
     * null, rows show only their labels.
     */
    private ArrayList<ScheduleActivity.ScheduleEntry> scheduleEntries;

    private ListView hourListView;

    /**
     * Number of days added to today when placing repeat-mode entries; it is -1 if the argument is
     * missing.
     */
    private int dayIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ScheduleHourFragment", "onCreate");

        // Keeps this instance across configuration changes, so selectedDate and dayIndex survive.
        // The view is still rebuilt, and populateHourLabels puts the same 25 keys again, which
        // leaves the table size unchanged.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_hour_view, container, false);
        dateFormat.setTimeZone(TimeZone.getDefault());
		// getArguments() must be non-null here, which newInstance ensures; a fragment created
		// without arguments fails on the next line.
		Bundle args = getArguments();
		dayIndex = args.getInt("index", -1);
		
        hourListView = (ListView) view.findViewById(R.id.hour_list_view);
        hourListView.setVerticalScrollBarEnabled(false);
        populateHourLabels();
        // The adapter constructor casts getActivity() to ScheduleActivity, as the click handler
        // does, so this fragment can only be hosted by that activity.
        hourAdapter = new HourAdapter(getActivity(), hourLabels);
        hourListView.setAdapter(hourAdapter);
        // A tap on an hour bar that draws a schedule (its tag is the schedule's id) opens it for editing.
        hourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // getItemId returns 0 for every row, so the entry id is read from the tag that
                // getView sets. Rows without a bar, including row 24, have a null tag and ignore
                // the tap.
                Object scheduleId = row.findViewById(R.id.day_view).getTag();
                if (scheduleId != null) {
                    ((ScheduleActivity) getActivity()).openScheduleForEdit((Long) scheduleId);
                }
            }
        });

        return view;
    }

    /**
     * Stores index in the arguments bundle so it survives fragment recreation; onCreateView reads
     * it back into dayIndex.
     */
    public static ScheduleHourFragment newInstance(int index) {

		ScheduleHourFragment temperatureDayFragment = new ScheduleHourFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("index", index);

		temperatureDayFragment.setArguments(bundle);

		return temperatureDayFragment;

    }

    /**
     * Redraws the visible rows for the current selectedDate against the list obtained when the
     * adapter was built, without fetching a new list. Before onCreateView has run, this does
     * nothing.
     */
    public void refresh() {
        if (hourAdapter != null)
            hourAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the date (formatted as dd-MM-yyyy) whose schedules are shown.
     *
     * @param date
     */
    public void setSelectedDate(String date) {
        // The new date only shows after the next getView pass, so refresh must be called after
        // this.
        this.selectedDate = date;

    }

    /**
     * *
     * This method will populate the hour labels in a specific order
     * *
     */

    private void populateHourLabels() {
        // Position doubles as hour of day, from 12 AM at 0 to 11 PM at 23. Row 24 repeats the 12
        // AM label as the closing boundary of the day, and getView hides its bar.
        hourLabels.put(0, "12 "+ getString(R.string.am));
        hourLabels.put(1, "01 "+ getString(R.string.am));
        hourLabels.put(2, "02 "+ getString(R.string.am));
        hourLabels.put(3, "03 "+ getString(R.string.am));
        hourLabels.put(4, "04 "+ getString(R.string.am));
        hourLabels.put(5, "05 "+ getString(R.string.am));
        hourLabels.put(6, "06 "+ getString(R.string.am));
        hourLabels.put(7, "07 "+ getString(R.string.am));
        hourLabels.put(8, "08 "+ getString(R.string.am));
        hourLabels.put(9, "09 "+ getString(R.string.am));
        hourLabels.put(10, "10 "+ getString(R.string.am));
        hourLabels.put(11, "11 "+ getString(R.string.am));
        hourLabels.put(12, "12 "+ getString(R.string.pm));
        hourLabels.put(13, "01 "+ getString(R.string.pm));
        hourLabels.put(14, "02 "+ getString(R.string.pm));
        hourLabels.put(15, "03 "+ getString(R.string.pm));
        hourLabels.put(16, "04 "+ getString(R.string.pm));
        hourLabels.put(17, "05 "+ getString(R.string.pm));
        hourLabels.put(18, "06 "+ getString(R.string.pm));
        hourLabels.put(19, "07 "+ getString(R.string.pm));
        hourLabels.put(20, "08 "+ getString(R.string.pm));
        hourLabels.put(21, "09 "+ getString(R.string.pm));
        hourLabels.put(22, "10 "+ getString(R.string.pm));
        hourLabels.put(23, "11 "+ getString(R.string.pm));
        hourLabels.put(24, "12 "+ getString(R.string.am));

    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("ScheduleHourFragment", "onDestroy");

        super.onDestroy();
    }

    /**
     * This class provides the adapter to populate the hour details on the
     * corresponding weekdays
     * */
    private class HourAdapter extends BaseAdapter {

        Context context;

        Hashtable<Integer, String> hourLabels;

        LayoutInflater inflater;

        public HourAdapter(Context context,
                           Hashtable<Integer, String> hourLabels) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            this.hourLabels = hourLabels;
            // Also sets the outer scheduleEntries field, so the schedule list is read once per
            // adapter and never again by refresh.
            scheduleEntries = ((ScheduleActivity)getActivity()).getSchedules();
        }

        public Object getItem(int index) {
            // Returns the label stored for that position, or null if the table has no such key.
            return getLabel(index);
        }

        public String getLabel(int hour) {
            return hourLabels.get(hour);
        }

        @Override
        public int getCount() {
            return hourLabels.size();
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so a reused view still carries the previous row's bar; the steps
            // below reset it before drawing.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.hour_child_item, null);
            TextView hourLabelTxtView = (TextView) convertView
                    .findViewById(R.id.hour_label);
            hourLabelTxtView.setText(getLabel(position));

            DayView hourView = (DayView) convertView.findViewById(R.id.day_view);
            // Clears the segment, repaints, and drops the tag. Without this, a row with no
            // schedule could show a bar left over from a recycled row and open that schedule on
            // tap.
            hourView.setSegment(0, 0, 0);
            hourView.invalidate();
            hourView.setTag(null);
            // Row 24 only marks the end of the day, so its bar is hidden; it still keeps its
            // label.
            if (position == 24)
                hourView.setVisibility(View.GONE);
            else
                hourView.setVisibility(View.VISIBLE);
            if (selectedDate != null) {
                if (scheduleEntries != null) {
                    // Each match calls setSegment and setTag again, so when several entries cover
                    // the same hour, the last matching entry in the list is drawn and opened.
                    for (int count = 0; count < scheduleEntries.size(); count++) {
                        // Takes today and moves it to weekday day + 1 within the current week as
                        // Calendar resolves it. Calendar numbers Sunday as 1, so day 0 gives that
                        // week's Sunday. The dd-MM-yyyy form of that date is then compared with
                        // selectedDate.
                        Calendar calSetScheduleDate = Calendar.getInstance(
                                TimeZone.getDefault(), Locale.getDefault());
                        calSetScheduleDate.set(Calendar.DAY_OF_WEEK,
                                scheduleEntries.get(count).day + 1);

                        if (selectedDate
                                .equals(dateFormat
                                        .format(calSetScheduleDate.getTime()))) {
                            // Every hour from startHour up to, but not including, endHour gets a
                            // bar. For 07:30 to 09:15, row 7 draws (30, 60), row 8 draws (0, 60),
                            // and row 9 is left to the next branch.
                            if (position >= scheduleEntries.get(count).startHour
                                    && position < scheduleEntries.get(count).endHour) {
                                if (position == scheduleEntries.get(count).startHour) {
                                    hourView.setSegment(
                                            scheduleEntries.get(count).startMinute, 60,
                                            scheduleEntries.get(count).level);
                                    hourView.invalidate();
                                    hourView.setTag(scheduleEntries
                                            .get(count).id);
                                } else {
                                    hourView.setSegment(0, 60,
                                            scheduleEntries.get(count).level);
                                    hourView.invalidate();
                                    hourView.setTag(scheduleEntries
                                            .get(count).id);
                                }
                            } else if (scheduleEntries.get(count).endMinute > 0
                                    && position == scheduleEntries.get(count).endHour
                                    && position != scheduleEntries.get(count).startHour) {
                                // Reached for the end hour of an entry that spans several hours,
                                // and only when the entry ends past the hour. An end of 09:15
                                // draws (0, 15) on row 9, while an end of 09:00 draws nothing on
                                // that row.
                                hourView.setSegment(0,
                                        scheduleEntries.get(count).endMinute,
                                        scheduleEntries.get(count).level);
                                hourView.invalidate();
                                hourView.setTag(scheduleEntries.get(count).id);
                            } else if (scheduleEntries.get(count).endMinute > 0
                                    && position == scheduleEntries.get(count).endHour
                                    && position == scheduleEntries.get(count).startHour) {
                                // Start and end fall in the same hour, so the first range was
                                // empty; 14:10 to 14:40 draws (10, 40) on row 14.
                                hourView.setSegment(scheduleEntries
                                        .get(count).startMinute, scheduleEntries
                                        .get(count).endMinute, scheduleEntries
                                        .get(count).level);
                                hourView.invalidate();
                                hourView.setTag(scheduleEntries.get(count).id);
                            }

                        }

                        // checking for recurring entries

                        if (scheduleEntries.get(count).repeatMode == 1) {
                            // Computes this page's date as today plus dayIndex days, with one more
                            // day added when today is Sunday (DAY_OF_WEEK 1). For example, on a
                            // Sunday with dayIndex 2 this gives Tuesday.
                            Calendar calRecurringDate = Calendar.getInstance(
                                    TimeZone.getDefault(), Locale.getDefault());
                            if (calRecurringDate.get(Calendar.DAY_OF_WEEK) == 1) {
                                calRecurringDate.add(Calendar.DATE, dayIndex + 1);
                            } else {
                                calRecurringDate.add(Calendar.DATE, dayIndex);
                            }
                            // Moves the date to the start of its day so the range test below
                            // compares days rather than times of day.
                            calRecurringDate.set(Calendar.HOUR_OF_DAY, 0);
                            calRecurringDate.set(Calendar.MINUTE, 0);
                            calRecurringDate.set(Calendar.SECOND, 0);

                            // startDate and endDate are multiplied by 86,400,000, so they are
                            // treated as day counts from the epoch; startDate 10 gives 864,000,000
                            // ms. The page date must fall strictly after the start instant, and
                            // also on or before the end instant unless endDate is 0, which means
                            // no end.
                            if (calRecurringDate.getTimeInMillis() > (scheduleEntries
                                            .get(count).startDate * 24L * 60L * 60L * 1000L)
                                    && (scheduleEntries.get(count).endDate == 0 || calRecurringDate
                                    .getTimeInMillis() <= (scheduleEntries
                                    .get(count).endDate * 24L * 60L * 60L * 1000L))) {
                                // Repeat mode 1 also requires the page date itself to equal
                                // selectedDate. The hour branches below follow the same rules as
                                // those in the weekday test above.
                                if (selectedDate.equals(dateFormat
                                        .format(calRecurringDate.getTime()))) {
                                    if (position >= scheduleEntries.get(count).startHour
                                            && position < scheduleEntries
                                            .get(count).endHour) {
                                        if (position == scheduleEntries
                                                .get(count).startHour) {
                                            hourView.setSegment(
                                                    scheduleEntries.get(count).startMinute,
                                                    60, scheduleEntries
                                                            .get(count).level);
                                            hourView.invalidate();
                                            hourView.setTag(scheduleEntries
                                                    .get(count).id);
                                        } else {
                                            hourView.setSegment(0, 60, scheduleEntries
                                                            .get(count).level);
                                            hourView.invalidate();
                                            hourView.setTag(scheduleEntries
                                                    .get(count).id);
                                        }
                                    } else if (scheduleEntries.get(count).endMinute > 0
                                            && position == scheduleEntries
                                            .get(count).endHour
                                            && position != scheduleEntries
                                            .get(count).startHour) {
                                        hourView.setSegment(0, scheduleEntries
                                                        .get(count).endMinute,
                                                scheduleEntries.get(count).level);
                                        hourView.invalidate();
                                        hourView.setTag(scheduleEntries
                                                .get(count).id);
                                    } else if (scheduleEntries.get(count).endMinute > 0
                                            && position == scheduleEntries
                                            .get(count).endHour
                                            && position == scheduleEntries
                                            .get(count).startHour) {
                                        hourView.setSegment(scheduleEntries
                                                .get(count).startMinute, scheduleEntries
                                                .get(count).endMinute, scheduleEntries
                                                .get(count).level);
                                        hourView.invalidate();
                                        hourView.setTag(scheduleEntries.get(
                                                count).id);
                                    }
                                }
                            }
                        } else if (scheduleEntries.get(count).repeatMode == 2) {
                            // Builds the same page date, reset to the start of its day, and
                            // applies the same date-range test as repeat mode 1.
                            Calendar calRecurringDate = Calendar.getInstance(
                                    TimeZone.getDefault(), Locale.getDefault());
                            if (calRecurringDate.get(Calendar.DAY_OF_WEEK) == 1) {
                                calRecurringDate.add(Calendar.DATE, dayIndex + 1);
                            } else {
                                calRecurringDate.add(Calendar.DATE, dayIndex);
                            }
                            calRecurringDate.set(Calendar.HOUR_OF_DAY, 0);
                            calRecurringDate.set(Calendar.MINUTE, 0);
                            calRecurringDate.set(Calendar.SECOND, 0);

                            if (calRecurringDate.getTimeInMillis() > (scheduleEntries
                                            .get(count).startDate * 24L * 60L * 60L * 1000L)
                                    && (scheduleEntries.get(count).endDate == 0 || calRecurringDate
                                    .getTimeInMillis() <= (scheduleEntries
                                    .get(count).endDate * 24L * 60L * 60L * 1000L))) {
                                // Repeat mode 2 does not compare the date with selectedDate. It
                                // requires the page date's weekday, counted from 0 for Sunday, to
                                // equal the entry's day; day 3 matches a Wednesday page. The hour
                                // branches match those used above.
                                if (calRecurringDate.get(Calendar.DAY_OF_WEEK) - 1 == scheduleEntries
                                        .get(count).day) {
                                    if (position >= scheduleEntries.get(count).startHour
                                            && position < scheduleEntries
                                            .get(count).endHour) {
                                        if (position == scheduleEntries
                                                .get(count).startHour) {
                                            hourView.setSegment(
                                                    scheduleEntries.get(count).startMinute,
                                                    60, scheduleEntries
                                                            .get(count).level);
                                            hourView.invalidate();
                                            hourView.setTag(scheduleEntries
                                                    .get(count).id);
                                        } else {
                                            hourView.setSegment(0, 60, scheduleEntries
                                                            .get(count).level);
                                            hourView.invalidate();
                                            hourView.setTag(scheduleEntries
                                                    .get(count).id);
                                        }
                                    } else if (scheduleEntries.get(count).endMinute > 0
                                            && position == scheduleEntries
                                            .get(count).endHour
                                            && position != scheduleEntries
                                            .get(count).startHour) {
                                        hourView.setSegment(0, scheduleEntries
                                                        .get(count).endMinute,
                                                scheduleEntries.get(count).level);
                                        hourView.invalidate();
                                        hourView.setTag(scheduleEntries
                                                .get(count).id);
                                    } else if (scheduleEntries.get(count).endMinute > 0
                                            && position == scheduleEntries
                                            .get(count).endHour
                                            && position == scheduleEntries
                                            .get(count).startHour) {
                                        hourView.setSegment(scheduleEntries
                                                .get(count).startMinute, scheduleEntries
                                                .get(count).endMinute, scheduleEntries
                                                .get(count).level);
                                        hourView.invalidate();
                                        hourView.setTag(scheduleEntries.get(
                                                count).id);
                                    }
                                }
                            }

                        }

                    }
                }
            }

            // Any combination of entry, page date and hour that matches no branch leaves the
            // cleared, untagged bar set at the top.
            return convertView;
        }

    }

}
