/*
 * Shows a device's schedules on two linked pagers: a week strip, and a day pager whose page n is n
 * days after today. Each onResume shows a spinner and asks the device for its schedules over MQTT;
 * the base64 payload in the reply is decoded into ScheduleEntry records, and then initPagers
 * builds the day adapter and lines up the week pager. Moving either pager moves the other, and the
 * ignoreWeekChange and ignoreDayChange flags stop each programmatic move from bouncing back. The
 * add button and openScheduleForEdit both open MistLevelActivity, the latter with the chosen
 * entry's fields as extras.
 */
package com.jalbebex.smartNursery.humidifier;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.humidifier.detail.ScheduleHourFragment;
import com.jalbebex.smartNursery.humidifier.detail.ScheduleWeekFragment;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartnursery.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScheduleActivity extends FragmentActivity implements MqttSessionManager.CommandCallback {

    private ViewPager weekPager;
    private WeekPagerAdapter weekAdapter;
    private ViewPager hourPager;
    private DayPagerAdapter dayAdapter;
    private ScheduleWeekFragment weekFragment;
    private ScheduleHourFragment dayFragment;
    private TextView monthYearText;
    /**
     * Day-pager page currently selected, counted in days from today; it outlives a refetch so
     * initPagers can return to the same day.
     */
    private int selectedDayIndex = 0;
    /**
     * Month-and-year caption for each day page, written by DayPagerAdapter.getItem as fragments
     * are built and read when a page becomes selected.
     */
    private Hashtable<Integer, String> dayLabels = new Hashtable<>();
    /**
     * The dd-MM-yyyy strings handed to the week and hour fragments, and parsed back in selectDate,
     * all go through this format in the default zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    private RelativeLayout loadingLayout;
    private ImageView animationImage;
    private String deviceId;
    /**
     * Device offset from GMT in hours, possibly fractional; the intent default of 0 gives
     * GMT+00:00.
     */
    private float timezoneOffset;
    /**
     * Refilled by each schedule reply; getSchedules hands out this same list.
     */
    private ArrayList<ScheduleEntry> schedules = new ArrayList<>();
    private String monthPattern = "MMM yyyy";
    /**
     * Set just before code moves a pager itself, so that pager's listener skips its cross-update
     * once and then clears the flag; without these flags each pager would keep dragging the other
     * back.
     */
    private boolean ignoreWeekChange = false;
    private boolean ignoreDayChange = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ScheduleActivity", "onCreate");
        setContentView(R.layout.humidifier_scheduler_activity);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        TextView textView = findViewById(R.id.tv_toolbar_title);
        textView.setText(getResources().getString(R.string.schedule));
        deviceId = getIntent().getStringExtra("Device_ID");
        timezoneOffset = getIntent().getFloatExtra("device_timezone", 0);
        dateFormat.setTimeZone(TimeZone.getDefault());
        ((TextView) findViewById(R.id.mon_text_view)).setText(R.string.mon);
        ((TextView) findViewById(R.id.tue_text_view)).setText(R.string.tue);
        ((TextView) findViewById(R.id.wed_text_view)).setText(R.string.wed);
        ((TextView) findViewById(R.id.thu_text_view)).setText(R.string.thu);
        ((TextView) findViewById(R.id.fri_text_view)).setText(R.string.fri);
        ((TextView) findViewById(R.id.sat_text_view)).setText(R.string.sat);
        ((TextView) findViewById(R.id.sun_text_view)).setText(R.string.sun);

        FloatingActionButton addButton = findViewById(R.id.add_schedule_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike openScheduleForEdit, this adds no Mode extra and passes only the device
                // id and offset.
                Intent workScheduleIntent = new Intent(ScheduleActivity.this, MistLevelActivity.class);
                workScheduleIntent.putExtra("Device_ID", deviceId);
                workScheduleIntent.putExtra("device_timezone", timezoneOffset);
                startActivity(workScheduleIntent);
            }
        });

        loadingLayout = findViewById(R.id.loading_layout);
        animationImage = findViewById(R.id.anim_image);
        monthYearText = findViewById(R.id.month_year);
        monthYearText.setText(Util.formatDate(new Date(), monthPattern));
        weekPager = findViewById(R.id.calendar_week_view);
        weekPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // A user swipe moves the day pager to that week's first usable day; after a
                // programmatic move the flag is consumed instead, leaving the day pager where
                // scrollToDay put it.
                if(!ignoreWeekChange) {
                    scrollToWeek(position);
                    weekFragment.resetToCurrentWeek();
                }
                ignoreWeekChange = false;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        weekAdapter = new WeekPagerAdapter(getSupportFragmentManager());
        weekPager.setAdapter(weekAdapter);
        hourPager = findViewById(R.id.calendar_hour_view);
        hourPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position and caption are recorded even when the change came from selectDate;
                // only the week sync is skipped then.
                selectedDayIndex = position;
                monthYearText.setText(dayLabels.get(position));
                if (!ignoreDayChange) {
                    onDayPageSelected(position, dayLabels.get(position));
                }
                ignoreDayChange = false;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("ScheduleActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Showing starts a rotation on the spinner image; hiding clears that rotation and removes the
     * overlay from layout with GONE.
     */
    private void showLoading(boolean show) {
        if (show) {
            loadingLayout.setVisibility(View.VISIBLE);
            Animation animRotate = AnimationUtils.loadAnimation(this, R.anim.image_rotate);
            animationImage.startAnimation(animRotate);
        } else {
            animationImage.clearAnimation();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void scrollToWeek(int week) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.WEEK_OF_YEAR,week);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // The day pager has no pages before today, so when that Monday is earlier than now, today
        // is used instead.
        if(calendar.before(Calendar.getInstance())){
            calendar.setTime(new Date());
        }
        String item = Util.formatDate(calendar.getTime(), "dd-MM-yyyy");
        AppLog.debug("Update Date ",item);
        // Passing false leaves ignoreWeekChange untouched; selectDate then moves the day pager
        // with ignoreDayChange raised, so the week pager is not moved again.
        selectDate(item, false);
    }

    private void onDayPageSelected(int position, String label) {
        // dayFragment is assigned by DayPagerAdapter.setPrimaryItem; until then a selection syncs
        // nothing.
        if (dayFragment != null) {
            scrollToDay(position,true);
            Log.d("Tamsin", position +":"+ label);
        }
    }

    /**
     * Steps forward from today by position days, moves the week pager to the week holding that
     * date when it shows another week, marks the date in the current week fragment, and reloads
     * the day fragment only when asked.
     */
    private void scrollToDay(int position, boolean updateDay) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        calendar.add(Calendar.DAY_OF_MONTH, position);
        int targetWeek = weeksFromToday(position);
        if (weekPager.getCurrentItem() != targetWeek) {
            // Raised before setCurrentItem so the week listener does not call scrollToWeek, which
            // would drag the day pager back to the start of that week.
            ignoreWeekChange = true;
            weekPager.setCurrentItem(targetWeek, true);
        } else {
            ignoreWeekChange = false;
        }
        weekFragment.selectDate(dateFormat.format(calendar.getTime()));
        if(updateDay) {
            dayFragment.refresh();
        }
    }

    /**
     * The device's zone from its offset in hours, rounded to whole minutes: 5.5 gives GMT+05:30.
     */
    private TimeZone deviceTimeZone() {
        int timeZoneMin = Math.round(timezoneOffset * 60);
        // Sign and magnitude are formatted separately: -3.5 gives -210 minutes, then 210 / 60 = 3
        // and 210 % 60 = 30, so the result is "GMT-03:30".
        return TimeZone.getTimeZone("GMT" + (timeZoneMin < 0 ? "-" : "+") + String.format("%02d", Math.abs(timeZoneMin) / 60)
                + ":" + String.format("%02d", Math.abs(timeZoneMin) % 60));
    }

    private int weeksFromToday(int dayOffset) {
        Calendar today = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        // The week pages run Monday to Sunday whatever the locale's first day.
        int daysIntoWeek = (today.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        // Example: on a Wednesday daysIntoWeek is 2, so day offsets 0 to 4 (through Sunday) give
        // week 0, and offset 5, the next Monday, gives week 1.
        return (dayOffset + daysIntoWeek) / 7;
    }

    /**
     * Turns a dd-MM-yyyy string into a day-pager position and moves there. Today counts as 0; any
     * other date takes the whole days between now and that date's midnight, plus one. At 15:00 on
     * the 10th, the 12th is 33 hours away, which is 1 whole day, so it maps to page 2.
     */
    public void selectDate(String date, boolean updateWeek) {
        try {
            Date dateObj = dateFormat.parse(date);
            Date currentDate = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTime();
            long diffMillis = dateObj.getTime() - currentDate.getTime();
            int diffInDays = DateUtils.isToday(dateObj.getTime()) ? 0 :(int) TimeUnit.MILLISECONDS.toDays(diffMillis) + 1;
            if (selectedDayIndex != diffInDays) {
                // Raised so the day listener records the new page without calling
                // onDayPageSelected and moving the week pager a second time.
                ignoreDayChange = true;
                hourPager.setCurrentItem(diffInDays, true);
            } else {
                ignoreDayChange = false;
            }
            monthYearText.setText(Util.formatDate(dateObj,monthPattern));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Passing true drops any week skip still pending.
        if(updateWeek) {
            ignoreWeekChange = false;
        }
    }

    private void fetchSchedules() {
        // This activity is the callback, so the reply is handled by onResponseWithValue or
        // onResponse.
        MqttSessionManager.getInstance().publishCommand(deviceId, "get_schedule", this);
    }

    @Override
    public void onResponseWithValue(String deviceId, String event, String command, String status, String response) {
        // The schedule table arrives base64-encoded in the command argument; decoding yields
        // records laid end to end.
        byte[] data = Base64.decode(command,Base64.DEFAULT);

        Calendar timeZoneCalendar = Calendar.getInstance(deviceTimeZone(),Locale.getDefault());
        int nextByte = 0;
        // Cleared first so the list holds only this reply's entries.
        schedules.clear();
        // Trailing bytes shorter than a full record are ignored, and an empty payload leaves the
        // list empty. Field order: id (4), active, type, repeat mode, duration (4), start day (4),
        // end day (4), then six single bytes from start slot to level.
        while(data.length - nextByte >= 25) {
            // Each record is 25 bytes; multi-byte values are big-endian
            ScheduleEntry entry = new ScheduleEntry();
            entry.id = (data[nextByte++] & 0xFF) << 24;
            entry.id = entry.id | (data[nextByte++] & 0xFF) << 16;
            entry.id = entry.id | (data[nextByte++] & 0xFF) << 8;
            entry.id = entry.id | (data[nextByte++] & 0xFF) << 0;
            // Single-byte fields are widened as signed Java bytes, so 0x80 to 0xFF arrive as -128
            // to -1.
            entry.active = data[nextByte++];
            entry.type = data[nextByte++];
            entry.repeatMode = data[nextByte++];
            entry.durationSeconds = (data[nextByte++] & 0xFF) << 24;
            entry.durationSeconds = entry.durationSeconds | (data[nextByte++] & 0xFF) << 16;
            entry.durationSeconds = entry.durationSeconds | (data[nextByte++] & 0xFF) << 8;
            entry.durationSeconds = entry.durationSeconds | (data[nextByte++] & 0xFF) << 0;
            entry.startDate = (data[nextByte++] & 0xFF) << 24;
            entry.startDate = entry.startDate | (data[nextByte++] & 0xFF) << 16;
            entry.startDate = entry.startDate | (data[nextByte++] & 0xFF) << 8;
            entry.startDate = entry.startDate | (data[nextByte++] & 0xFF) << 0;
            entry.endDate = (data[nextByte++] & 0xFF) << 24;
            entry.endDate = entry.endDate | (data[nextByte++] & 0xFF) << 16;
            entry.endDate = entry.endDate | (data[nextByte++] & 0xFF) << 8;
            entry.endDate = entry.endDate | (data[nextByte++] & 0xFF) << 0;
            entry.startSlot = data[nextByte++];
            entry.startMinute = data[nextByte++];
            entry.startHour = data[nextByte++];
            entry.day = data[nextByte++];
            entry.flags = data[nextByte++];
            entry.level = data[nextByte++];

            // Days since the epoch times 86,400,000 give the UTC midnight of that day in
            // milliseconds.
            long dateStart = ((long) entry.startDate * 24 * 60 * 60 * 1000);
            AppLog.debug("Schedule: start date ",entry.startDate+"");
            timeZoneCalendar.setTimeInMillis(dateStart);
            AppLog.debug("Schedule: start ",Util.formatDate(timeZoneCalendar.getTime(),"dd-MM-yyyy"));
            // Dividing the calendar's milliseconds by 1000 and by 86,400 and then rounding gives
            // back a whole day count.
            entry.startDate = (int) Math.round((timeZoneCalendar.getTimeInMillis()/1000.0D) / (24 * 60 * 60));
            AppLog.debug("Schedule Day ",entry.day+"");
            // End time is start plus duration, with minutes carried: a start of 22:45 for 5,400
            // seconds gives 23 and 75, then 24:15. Hours are not wrapped, so an end past midnight
            // stays above 23.
            entry.endHour = entry.startHour + (entry.durationSeconds / 3600);
            entry.endMinute = entry.startMinute + (entry.durationSeconds % 3600/60);
            if(entry.endMinute >= 60) {
                entry.endHour++;
                entry.endMinute %= 60;
            }

            long dateEnd = ((long) entry.endDate * 24 * 60 * 60 * 1000);
            // A one-off schedule (repeat mode 0) with no end day gets its start day as its end
            // day; otherwise the stored end day is kept, zero included.
            if(dateEnd != 0L || entry.repeatMode != 0) {
                timeZoneCalendar.setTimeInMillis(dateEnd);
            } else {
                timeZoneCalendar.setTimeInMillis(dateStart);
            }
            AppLog.debug("Schedule: end ",Util.formatDate(timeZoneCalendar.getTime(),"dd-MM-yyyy"));
            entry.endDate = (int) Math.round((timeZoneCalendar.getTimeInMillis()/1000.0D) / (24 * 60 * 60));

            // Records with id 0 are still read, which keeps the offset aligned, but they are not
            // stored.
            if(entry.id != 0L) {
                schedules.add(entry);
            }

            if(nextByte >=  data.length) {
                break;
            }
        }
        // Pager setup and hiding the spinner both touch views, so they are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initPagers();
                showLoading(false);
            }
        });
    }

    @Override
    public void onResponse(String deviceId, String event, String command, String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(false);
                Toast.makeText(ScheduleActivity.this,getResources().getString(R.string.schedule_fetch_failed_msg),Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check stops a resume that had no stop before it from registering a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Fetching on every resume reloads the list after returning from MistLevelActivity.
        showLoading(true);
        fetchSchedules();
    }

    @Override
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /**
     * Delivered on the main thread; when the notification's title equals this device's id, the
     * user is told and sent to the dashboard.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification notification) {
        Log.e("ScheduleActivity", "RemovalEvent received. regId=" + notification.getTitle());
        if (notification.getTitle() != null && deviceId != null && deviceId.equals(notification.getTitle())) {
            Toast.makeText(AppContext.getContext(), getString(R.string.removed_device_message, notification.getMessage()),
                    Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, DashBoardActivity.class));
        }
    }

    /**
     * A fresh adapter is built for each reply, then the saved page is restored and the week pager
     * aligned; false skips the refresh because the adapter's fragments were just created.
     */
    private void initPagers() {
        dayAdapter = new DayPagerAdapter(getSupportFragmentManager());
        hourPager.setAdapter(dayAdapter);
        hourPager.setCurrentItem(selectedDayIndex);
        scrollToDay(selectedDayIndex, false);
    }

    /**
     * Page n is the week n weeks after the current one; there are 3000 pages and none before the
     * current week.
     */
    private class WeekPagerAdapter extends FragmentStatePagerAdapter {

        public WeekPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ScheduleWeekFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 3000;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Tracks the visible fragment, which the week listener and scrollToDay call into.
            if (weekFragment != object) {
                weekFragment = ((ScheduleWeekFragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }
    }

    private class DayPagerAdapter extends FragmentStatePagerAdapter {
        public DayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page n is the day n days after today: the fragment gets that date string, and the
            // page's caption is cached in dayLabels.
            ScheduleHourFragment fragment = ScheduleHourFragment.newInstance(position);
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            calendar.add(Calendar.DAY_OF_MONTH, position);
            fragment.setSelectedDate(dateFormat.format(calendar.getTime()));
            dayLabels.put(position, Util.formatDate(calendar.getTime(), monthPattern));
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (dayFragment != object) {
                dayFragment = ((ScheduleHourFragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 3000;
        }
    }

    /**
     * Returns the live list, not a copy, so readers see each refill.
     */
    public ArrayList<ScheduleEntry> getSchedules() {
        return schedules;
    }

    /**
     * Finds the entry by id, converts its day counts to calendar fields in the device's zone, and
     * opens MistLevelActivity in edit mode with them.
     */
    public void openScheduleForEdit(long id) {
        int position = -1;
        for (int i = 0; i < schedules.size(); i++) {
            if (schedules.get(i).id == id) {
                position = i;
                break;
            }
        }


        Calendar calendar = Calendar.getInstance(deviceTimeZone(),Locale.getDefault());
        ScheduleEntry root = schedules.get(position);

        calendar.setTimeInMillis((long) root.startDate * 24 * 60 * 60 * 1000);
        AppLog.debug("Schedule: start selected ",Util.formatDate(calendar.getTime(),"dd-MM-yyyy"));

        int start_year =calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January is sent as 0.
        int start_month =calendar.get(Calendar.MONTH);
        int start_date = calendar.get(Calendar.DATE);
        int end_year;
        int end_month;
        int end_date;
        long dateEnd = ((long) root.endDate * 24 * 60 * 60 * 1000);
        calendar.setTimeInMillis(dateEnd);
        AppLog.debug("Schedule: end selected ",Util.formatDate(calendar.getTime(),"dd-MM-yyyy"));
        // An end day of zero is sent as year, month and date all 0 rather than as a real date.
        if (dateEnd == 0L) {
            end_year = 0;
            end_month = 0;
            end_date = 0;
        } else {
            calendar.setTimeInMillis(dateEnd);
            end_year =calendar.get(Calendar.YEAR);
            end_month =calendar.get(Calendar.MONTH);
            end_date = calendar.get(Calendar.DATE);
        }
        int MistLevel = root.level;
        int RepeatMode = root.repeatMode;
        int StartHour = root.startHour;
        int StartMin = root.startMinute;
        int EndHour = root.endHour;
        int EndMin = root.endMinute;
        int day = root.day;
        Intent editActivity = new Intent(ScheduleActivity.this, MistLevelActivity.class);
        editActivity.putExtra("Device_ID", deviceId);
        editActivity.putExtra("Mode", "Edit");
        editActivity.putExtra("ScheduleID", id);
        editActivity.putExtra("Start_year",start_year);
        editActivity.putExtra("Start_month",start_month);
        editActivity.putExtra("Start_date",start_date);
        editActivity.putExtra("End_year",end_year);
        editActivity.putExtra("End_month",end_month);
        editActivity.putExtra("End_date",end_date);
        editActivity.putExtra("Mist_level",MistLevel);
        editActivity.putExtra("Repeat_mode",RepeatMode);
        editActivity.putExtra("Start_hour",StartHour);
        editActivity.putExtra("End_hour",EndHour);
        editActivity.putExtra("Start_min",StartMin);
        editActivity.putExtra("End_min",EndMin);
        editActivity.putExtra("Temp",2);
        editActivity.putExtra("device_timezone",timezoneOffset);
        editActivity.putExtra("day",day);
        startActivity(editActivity);
    }

    /**
     * One decoded schedule record, whose end time is derived at decode time from the start time
     * plus durationSeconds.
     */
    public class ScheduleEntry {
        /**
         * Entries with id 0 are never kept; openScheduleForEdit matches on this value.
         */
        public long id;
        public int active;
        public int type;
        /**
         * Zero, together with no end day, makes the decoder copy the start day into endDate.
         */
        public int repeatMode;
        public int durationSeconds;
        //Days since the epoch
        public long startDate;
        //Days since the epoch
        public long endDate;
        public int startSlot;
        public int startMinute;
        public int startHour;
        public int day;
        public int flags;
        /**
         * Passed to MistLevelActivity as Mist_level when editing.
         */
        public int level;
        //End hour, derived from start time and duration
        public int endHour;
        //End minute, derived from start time and duration
        public int endMinute;
    }
}
