/*
 * Pages one month of days, one week per ViewPager page, and each page holds a seven-column
 * RecyclerView of CalendarDateAdapter cells. setData sets the month reference, splits the month
 * into Sunday-first weeks stored by page index, and jumps to the week holding the highlighted day.
 * Two calendars are kept: selectedDate decides which days are dimmed as outside the month, while
 * currentMonth holds the day that is highlighted and scrolled to. Each change calls
 * notifyDataSetChanged, and because getItemPosition returns POSITION_NONE the pager recreates its
 * pages, so instantiateItem rebuilds the cell adapters from the current fields.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarPagerAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Maps a week index to the seven days of that week; indexes start at 0 with no gaps, so keyAt
     * and get by position line up.
     */
    private SparseArray<List<Calendar>> weeks = new SparseArray<>();
    /**
     * Appointment lists keyed by a "yyyyddMM" day string, read by instantiateItem for every page.
     */
    private Map<String, List<Appointment>> appointmentsByDate;
    private Calendar selectedDate = Calendar.getInstance();
    private Calendar currentMonth = Calendar.getInstance();
    private CalendarDateAdapter.OnDateSelectedListener dateSelectedListener;
    private ViewPager viewPager;


    public CalendarPagerAdapter(Activity activity)
    {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    /**
     * Does nothing for a null date. Order matters here: the reference fields are updated and the
     * listener is told before the weeks are rebuilt, and scrolling runs last so it searches the
     * new weeks.
     */
    public void setData(Calendar date, Map<String, List<Appointment>> data) {
        if (date != null) {
            selectedDate.setTimeInMillis(date.getTimeInMillis());

            String nowStr = Util.formatDate(new Date(), "MMyyyy");
            String selectedStr = Util.formatDate(selectedDate.getTime(), "MMyyyy");
            String currentStr = Util.formatDate(currentMonth.getTime(), "MMyyyy");
            // The highlighted day moves only when the month changes: to today if the new month is
            // the present one, otherwise to the first of that month. Within the same month the
            // earlier highlight is kept.
            if (!currentStr.equalsIgnoreCase(selectedStr)) {
                if (nowStr.equalsIgnoreCase(selectedStr)) {
                    currentMonth = Calendar.getInstance();
                } else {
                    Calendar calendarTmp = Calendar.getInstance();
                    calendarTmp.setTimeInMillis(selectedDate.getTimeInMillis());
                    calendarTmp.set(Calendar.DATE, 1);
                    currentMonth = calendarTmp;
                }
            }

            if (dateSelectedListener != null) {
                // Reported with isDimmed false, since after the branch above the highlighted day
                // always lies in the month being shown.
                dateSelectedListener.onDateSelected(currentMonth.getTime(), false);
            }


            Calendar calendar = Calendar.getInstance();
            Calendar lastMonthDay = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTimeInMillis());
            lastMonthDay.setTimeInMillis(date.getTimeInMillis());
            appointmentsByDate = data;
            weeks.clear();
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so diff is the number of days to step
            // back to the Sunday on or before the first; a month starting on a Wednesday (4) steps
            // back 3 days.
            int diff = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            calendar.add(Calendar.DAY_OF_YEAR, -diff);
            // lastMonthDay becomes the first day of the following month and serves as the stop
            // marker for the loop.
            lastMonthDay.add(Calendar.MONTH,1);
            lastMonthDay.set(Calendar.DAY_OF_MONTH,1);
            int i = 0;

            // Whole weeks are added until a week would start in the following month. For a 30-day
            // month starting on a Wednesday, 3 leading days plus 30 give 33 cells, so five weeks
            // are built and the sixth would start on day 3 of the next month, which ends the loop.
            while (!isSameMonth(calendar, lastMonthDay)) {
                List<Calendar> days = new ArrayList<>();
                for (int j = 0; j < 7; j++) {
                    Calendar day = Calendar.getInstance();
                    day.setTimeInMillis(calendar.getTimeInMillis());
                    days.add(day);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                weeks.put(i, days);
                i++;
            }

            notifyDataSetChanged();
            scrollToSelectedDate();
        }
    }

    /**
     * True only when cal1's year is at least cal2's and the two months are equal; the year test
     * keeps days in an earlier year from matching on month alone.
     */
    private boolean isSameMonth(Calendar cal1, Calendar cal2) {
        if (cal1.get(Calendar.YEAR) >= cal2.get(Calendar.YEAR)) {
            return cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        } else {
            return false;
        }

    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * Moves the highlight to the given day without rebuilding the weeks. The pages are recreated
     * to show it, and the scroll only finds a page if the day falls within the weeks already
     * built.
     */
    public void setSelectedDate(Calendar date, boolean scroll) {
        if (date != null) {
            currentMonth = Calendar.getInstance();
            currentMonth.setTimeInMillis(date.getTimeInMillis());
            notifyDataSetChanged();
            if (scroll) {
                scrollToSelectedDate();
            }
        }
    }

    /**
     * Walks the weeks in page order, looking for the day that matches currentMonth by day, month
     * and year, and smooth-scrolls the pager to that week. Nothing happens when the pager is unset
     * or no week contains the day.
     */
    public void scrollToSelectedDate() {
        if (viewPager != null) {
            int count = 0;
            boolean found = false;
            for (int i = 0; i < weeks.size(); i++) {
                List<Calendar> days = weeks.get(weeks.keyAt(i));
                for (Calendar day : days) {
                    if (Util.formatDate(day.getTime(), "ddMMyyyy").equalsIgnoreCase(Util.formatDate(currentMonth.getTime(), "ddMMyyyy"))) {
                        viewPager.setCurrentItem(count, true);
                        found = true;
                        break;
                    }
                }
                count++;
                if (found) {
                    break;
                }
            }
        }
    }

    public void setDateSelectedListener(CalendarDateAdapter.OnDateSelectedListener dateSelectedListener) {
        this.dateSelectedListener = dateSelectedListener;
    }

    @Override

    public int getCount() {
        return weeks.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as changed, so notifyDataSetChanged makes the pager destroy
        // and re-create them with the new weeks, data and highlight.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view itself as its key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View view = inflater.inflate(R.layout.item_calendar_pager, container, false);
        RecyclerView dateList = (RecyclerView) view.findViewById(R.id.rcv_date);
        dateList.setLayoutManager(new GridLayoutManager(activity, 7, GridLayoutManager.VERTICAL, false));

        CalendarDateAdapter dateAdapter = new CalendarDateAdapter(activity);
        // Each page gets its own map built from appointmentsByDate, so setData needs a non-null
        // map before any page is created. For each day of this week, the key gets a new list from
        // cloneAppointments with the entries already under that key appended.
        Map<String, List<Appointment>> viewData = new HashMap<>(appointmentsByDate);
        List<Calendar> dates = weeks.get(position);
        for (Calendar date : dates) {
            String dateStr = Util.formatDate(date.getTime(), "yyyyddMM");
            List<Appointment> aps = AppointmentsFragment.cloneAppointments(appointmentsByDate, dateStr);
            if (viewData.containsKey(dateStr)) {
                aps.addAll(viewData.get(dateStr));
            }
            viewData.put(dateStr, aps);
        }

        // Cells are dimmed against selectedDate's month and highlighted against currentMonth's
        // day.
        dateAdapter.setDates(dates, selectedDate, viewData);
        dateAdapter.updateSelectedDate(currentMonth);
        dateAdapter.setOnDateSelectedListener(dateSelectedListener);

        dateList.setAdapter(dateAdapter);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pairs with the addView in instantiateItem.
        container.removeView((View) object);
    }
}
