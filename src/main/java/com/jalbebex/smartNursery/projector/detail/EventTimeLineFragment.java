/*
 * Shows a sensor's open/close history as a summary of its latest event and a horizontally
 * scrolling chart with one cell per hour, filled one day at a time going back in time. Each load
 * chain starts in loadLatestEvent, which runs from onResume (via bindViews), from the one-minute
 * scheduler and from PlaybackInfo bus events. It shows the newest event and calls reloadEvents,
 * which pages today's events into pendingEvents. loadPreviousDayEvents then fetches the last state
 * before that day, and buildTimeline turns the buffer into hourly groups in dayGroups and cells in
 * layoutItemEvent. Scrolling to the left edge reaches setBounds with lowerBound 0 and runs the
 * same chain for the day before, which loadMoreEvents may serve from the DeviceDatabase cache it
 * fills. All steps share the mutable day window, paging counters and buffers, and loadGeneration
 * makes callbacks from a superseded chain drop out.
 */
package com.jalbebex.smartNursery.projector.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.DeviceSettingsRequest;
import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.framework.api.response.EventsResponse;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartNursery.callbacks.RegionListener;
import com.jalbebex.smartNursery.doorsensor.SensorState;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.projector.model.PlaybackInfo;
import com.jalbebex.smartNursery.projector.view.ChartSensorView;
import com.jalbebex.smartNursery.projector.view.CustomHorizontalView;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.TimeFormatter;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Implements RegionListener so the CustomHorizontalView can report its visible scroll range
 * through setBounds, which drives the date label and the loading of older days.
 */
public class EventTimeLineFragment extends Fragment implements RegionListener {

    /**
     * Newest open/close event from loadLatestEvent. buildTimeline reads it when a loaded day has
     * no events, so it must be set before any build runs.
     */
    private EventItem latestEvent;
    private int chartHeight;
    private int itemWidth;
    private int itemHeight;
    private String regId;
    /**
     * Page counter sent as the request offset. It goes back to 0 whenever a day is finished or a
     * reload begins, and loadMoreEvents only reads the cache when it is 0.
     */
    private int pageIndex = 0;
    /**
     * One list per hour cell, ordered from the oldest hour at index 0 to the newest at the end,
     * because every group is inserted at the front while hours are walked downward and older days
     * are loaded later.
     */
    private List<ArrayList<SensorState>> dayGroups;
    private DeviceDatabase dbService;
    private TextView tvNameSensor;
    private TextView tvLastAction;
    private TextView tvDesLastAction;
    private TextView tvActionStatus;
    private RelativeLayout layoutLoading;
    private RelativeLayout layoutNoEvent;
    private LinearLayout layoutItemEvent;
    /**
     * Set only at the end of buildTimeline and cleared when a load starts, so setBounds can start
     * at most one load of an older day at a time.
     */
    private boolean hasLoaded = false;
    private View rootView;
    private String sensorName;
    private CustomHorizontalView horizontalView;
    private Animation loadingAnimation;
    private ImageView prgDevice;
    private ImageView imageViewLoader;
    private RelativeLayout layoutLoadingCurrent;
    /**
     * Created with the fragment and shut down in onDetach. It drives the periodic refresh
     * scheduled in onAttach.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private String apiKey;
    /**
     * Start and end of the day being fetched, as local-midnight millis. Callers move both back by
     * one day before loadPreviousDayEvents, so by the time buildTimeline runs they point at the
     * day before the one whose events are buffered.
     */
    private long dayStartMillis;
    private long dayEndMillis;
    /**
     * The pattern has no zone field, so callers pass DateTimes in UTC and the request carries UTC
     * wall-clock text.
     */
    private DateTimeFormatter dateTimeFormatter;
    /**
     * Events of the current day collected across pages and cache reads. buildTimeline nulls out
     * entries as it groups them and clears the list when done.
     */
    private ArrayList<EventItem> pendingEvents;
    /**
     * Key under which past-day events are written to and read from the local cache.
     */
    private int sensorId;
    /**
     * Whether the last open/close before the loaded day was an open (alert 29). It seeds hours
     * that precede every event of the day when older cells already exist.
     */
    private boolean previousDayOpened;
    /**
     * Running count of events received for the current day. loadMoreEvents compares it with the
     * server's total to decide whether another page is needed.
     */
    private int loadedCount;
    /**
     * Raised by each loadLatestEvent. Callbacks of a chain started under an older value are
     * ignored.
     */
    private int loadGeneration = 0;
    private TextView tvTimePeriod;

    /**
     * Must be set before bindViews, which copies the name into the header label.
     */
    public void setSensorName(String name) {
        this.sensorName = name;
    }

    /**
     * Identifies the device in every request and is matched against removal notifications.
     */
    public void setRegId(String id) {
        this.regId = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.event_time_line_sensor_layout, container, false);
        // Read once here for reloadEvents, loadMoreEvents and loadPreviousDayEvents, while
        // loadLatestEvent reads the preference again on each call.
        apiKey = SharedPreferenceManager.getInstance().getString("api_key", "");
        dayGroups = new ArrayList<>();
        dbService = DeviceDatabase.getInstance();
        itemWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.width_list_item_event_horizontal);
        chartHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.height_view_event_chart);
        itemHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.height_list_item_event);
        dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
        pendingEvents = new ArrayList<>();
        loadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
        rootView = view;
        return rootView;
    }

    /**
     * Sets the window to today in the default zone, from local midnight to the next local
     * midnight. Using withTimeAtStartOfDay on the next day keeps the end on a real midnight even
     * on a day with a clock change.
     */
    private void updateDayRange() {
        DateTime now = DateTime.now(DateTimeZone.forID(new DateTime().getZone().getID()));
        DateTime startOfDay = now.withTimeAtStartOfDay();
        DateTime endOfDay = now.plusDays(1).withTimeAtStartOfDay();
        dayStartMillis = startOfDay.getMillis();
        dayEndMillis = endOfDay.getMillis();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.w("EventTimeLineFragment", "on activity attach");
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshTimeline();
                        }
                    });
                }
            }
        };
        // First run after 60,000 ms, then every 60,000 ms. Each tick hops to the UI thread because
        // refreshTimeline touches views.
        scheduler.scheduleAtFixedRate(task, 1 * 60 * 1000, 1 * 60 * 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDetach() {
        Log.w("EventTimeLineFragment", "on activity detach");
        // The scheduler is a field created once per instance, so after this shutdown the periodic
        // refresh stays off for this fragment object.
        if (scheduler != null && !scheduler.isShutdown()){
            scheduler.shutdown();
        }
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("EventTimeLineFragment", "onCreate");
    }

    /**
     * Looks up the views anew on each resume and then starts a full load.
     * horizontalView.setListener must run before any scrolling so setBounds can fire.
     */
    public void bindViews(View rootView) {
        tvNameSensor = (TextView) rootView.findViewById(R.id.tv_name_sensor);
        tvLastAction = (TextView) rootView.findViewById(R.id.tv_last_action);
        tvDesLastAction = (TextView) rootView.findViewById(R.id.tv_des_last_action);
        tvActionStatus = (TextView) rootView.findViewById(R.id.tv_action_status);
        layoutLoading = (RelativeLayout) rootView.findViewById(R.id.layout_loading);
        layoutItemEvent = (LinearLayout) rootView.findViewById(R.id.layout_item_event);
        horizontalView = (CustomHorizontalView) rootView.findViewById(R.id.hsv_event);
        layoutNoEvent = (RelativeLayout) rootView.findViewById(R.id.layout_no_event);
        horizontalView.setListener(this);
        tvTimePeriod = (TextView) rootView.findViewById(R.id.tv_time_period);
        layoutLoadingCurrent = (RelativeLayout) rootView.findViewById(R.id.layout_loading_current);
        prgDevice = (ImageView) rootView.findViewById(R.id.prg_device);
        imageViewLoader = (ImageView) rootView.findViewById(R.id.imageViewLoader2);
        prgDevice.setAnimation(loadingAnimation);
        tvNameSensor.setText(sensorName);
        loadLatestEvent();
    }

    @Override
    public void onResume() {
        Log.e("Event", "more than one device : " + SharedPreferenceManager.getInstance().getBoolean("add_second_device", false));
        // The flag is consumed once: it is removed before the back press so the next resume does
        // not leave the screen again.
        if (SharedPreferenceManager.getInstance().getBoolean("add_second_device", false)) {
            SharedPreferenceManager.getInstance().remove("add_second_device");
            if (getActivity() != null) {
                Log.e("Event", "onbackPressed with add device then");
                getActivity().onBackPressed();
            }
        }
        // Guarded because greenrobot EventBus throws when the same subscriber registers twice.
        // onStop undoes this.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onResume();
        // Runs after super.onResume so every resume rebinds the views and reloads from today.
        bindViews(rootView);
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("EventTimeLineFragment", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Any PlaybackInfo posted on the bus triggers the same reload as the one-minute tick, on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSensorEvent(PlaybackInfo playbackInfo) {
        refreshTimeline();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification notification) {
        Log.e("EventTimeLineFragment", "RemovalEvent received. regId=" + notification.getTitle());
        // The notification title carries the regId of the removed device. Only a match for this
        // fragment's device clears the task and opens the dashboard, and nothing happens once the
        // fragment has no activity.
        if (notification.getTitle() != null && regId != null && regId.equals(notification.getTitle())) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.removed_device_message, notification.getMessage()), Toast.LENGTH_LONG).show();
                getActivity().finishAffinity();
                startActivity(new Intent(getActivity(), DashBoardActivity.class));
            }
        }
    }

    /**
     * Shows the small loader over the current view, not the full-screen one, then restarts the
     * chain. loadLatestEvent raises loadGeneration, so a load still in flight is ignored when it
     * answers.
     */
    private void refreshTimeline() {
        if(layoutLoadingCurrent != null) {
            layoutLoadingCurrent.setVisibility(View.VISIBLE);
            if(imageViewLoader != null) {
                imageViewLoader.setAnimation(loadingAnimation);
            }
        }
        loadLatestEvent();
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /**
     * latestEvent is stored before anything that can throw, so buildTimeline can use it even when
     * the labels fail to update. Any exception, such as getActivity() being null after detach,
     * ends the update at that step and is only printed.
     */
    private void showLatestEvent(EventItem item) {

        try {
            latestEvent = item;
            int alert = item.getAlert();
            String timeStamp = item.getTimeStamp();
            String status = "";
            // Alerts 29, 30 and 31 map to the opened, closed and battery strings. Any other code
            // leaves status empty.
            switch (alert) {
                case 29:
                    status = getActivity().getString(R.string.opened);
                    break;
                case 30:
                    status = getActivity().getString(R.string.closed);
                    break;
                case 31:
                    status = getActivity().getString(R.string.battery);
                    break;
            }
            long timestamp = CommonUtils.getInstance().parseUtcDate(timeStamp).getTime();
            // Whole minutes elapsed, by integer division. For example, an event 150,000 ms old
            // gives "2".
            String mins = String.valueOf((System.currentTimeMillis() - timestamp) / (60 * 1000));
            tvLastAction.setText(String.format(getString(R.string.latest_action), status));
            tvDesLastAction.setText(String.format(getString(R.string.latest_action_des),status, new TimeFormatter().formatDateAndTime(timestamp, "MMM dd")));
            tvActionStatus.setText(String.format(getString(R.string.latest_action_state),status, mins));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats with Android's DateFormat, so the pattern follows its rules, and buildTimeline
     * lowercases the result.
     */
    public String formatDate(Long milliSeconds, String dateFormat)
    {
        return DateFormat.format(dateFormat, milliSeconds).toString();
    }

    /**
     * The 500 ms delay gives the newly added cells time to be laid out before scrolling.
     */
    private void scrollToTimePosition(final boolean isScrollRight) {
        horizontalView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isScrollRight){
                    horizontalView.fullScroll(View.FOCUS_RIGHT);

                }
                else {
                    // After an older day is prepended, scrolling to 23 cell widths keeps the old
                    // leftmost region in sight instead of jumping to the new start. With itemWidth
                    // 120 px, that is x = 2760.
                    horizontalView.scrollTo(itemWidth * 23, 0);
                }
            }
        }, 500);
    }

    /**
     * Final step before every build. It asks for one open/close event ending at dayStartMillis
     * plus one day, which, after the caller's one-day shift, is the midnight that starts the day
     * just buffered.
     */
    public void loadPreviousDayEvents(final boolean isFromTop) {
        // Reads the generation without raising it, since this call continues the current chain.
        final int generation = loadGeneration;
        final DeviceSettingsRequest request = new DeviceSettingsRequest(apiKey, regId);
        request.setOffset(0);
        request.setLimit(1);
        request.setSubtitle("29,30");
        DateTime endTime = new DateTime((dayStartMillis + 1 * 24 * 60 * 60 * 1000), DateTimeZone.UTC);
        DeviceManager.getInstance(getActivity()).getEventsByTime(null, dateTimeFormatter.print(endTime), request, new Response.Listener<EventsResponse>() {
            @Override
            public void onResponse(EventsResponse response) {

                if (generation != loadGeneration) {
                    return;
                }
                if (response != null) {
                    if (response.getEvents().length != 0) {
                        EventItem[] events = response.getEvents();
                        // Only the first returned event counts. An empty array leaves
                        // previousDayOpened as it was.
                        previousDayOpened = events[0].getAlert() == 29 ? true : false;
                    }
                    // A null response skips the build, so the loaders stay visible and hasLoaded
                    // stays false.
                    buildTimeline(isFromTop);
                }
                Log.e("EventLog", "latest event of before day : " + response);
            }
        }, new Response.ErrorListener() {
            // On error nothing is built, so the chain stops here and setBounds cannot start
            // another older-day load.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * true builds today's first view up to the current hour and appends every cell. false builds a
     * full older day (hours 23 to 0) and inserts its cells at the front. A detached fragment
     * builds nothing and keeps pendingEvents for a later build.
     */
    public void buildTimeline( boolean scrollOrientation) {

        // check activity state
        if (getActivity() == null) {
            Log.d("EventTimeLine", "initEvent - activity null");
            return;
        }

        Log.e("init event", "" + scrollOrientation);

        List<ArrayList<SensorState>> data = new ArrayList<>();
        long current = System.currentTimeMillis();
        // The current local hour caps today's timeline. At 14:37, start is 14, so hours 14 down to
        // 0 are built.
        int level = new Date(current).getHours();

        // Each pass takes the first event not yet consumed, skips battery alerts (31), and pulls
        // in every later event from the same day and hour. Consumed entries become null so they
        // are not grouped again.
        for (int i = 0; i < pendingEvents.size(); i++) {

            ArrayList<SensorState> item = new ArrayList<>();
            if (pendingEvents.get(i) != null && pendingEvents.get(i).getAlert() != 31) {
                EventItem event = pendingEvents.get(i);
                SensorState state = new SensorState();
                state.setTimestamp(CommonUtils.getInstance().parseUtcDate(event.getTimeStamp()));
                state.setEnabled(event.getAlert() == 29);
                state.setLevel(state.getTimestamp().getHours());
                item.add(0, state);
                // Nulling rather than removing keeps the indexes of the outer and inner loops
                // valid.
                pendingEvents.set(i, null);
                for (int j = i + 1; j < pendingEvents.size(); j++) {

                    if (pendingEvents.get(j) != null && pendingEvents.get(j).getAlert() != 31) {

                        Date parseDate1 = CommonUtils.getInstance().parseUtcDate(event.getTimeStamp());

                        Date parseDate2 = CommonUtils.getInstance().parseUtcDate(pendingEvents.get(j).getTimeStamp());

                        long day1 = parseDate1.getTime();
                        long day2 = parseDate2.getTime();
                        // The day is compared as a UTC epoch-day number (millis / 86,400,000) and
                        // the hour as a default-zone hour. Events at 10:05 and 10:40 on the same
                        // day give diff 0 and diff2 0 and share a group.
                        long diff = (day1 / (24 * 60 * 60 * 1000)) - (day2 / (24 * 60 * 60 * 1000));
                        long diff2 = parseDate1.getHours() - parseDate2.getHours();

                        if (diff == 0 && diff2 == 0) {

                            SensorState state1 = new SensorState();
                            state1.setTimestamp(parseDate2);
                            state1.setEnabled(pendingEvents.get(j).getAlert() == 29);
                            state1.setLevel(state1.getTimestamp().getHours());
                            item.add(0, state1);
                            pendingEvents.set(j, null);
                        }
                    }
                }
            }
            if (item.size() != 0) {
                data.add(0, item);
            }
        }
        // end is fixed at hour 0, so each build covers a single day from start down to midnight.
        int start;
        int end = 0;
        if (scrollOrientation) {
            start = level;
        } else {
            start = 23;
        }
        // A day with no open/close events still gets one cell per hour, each holding a single
        // filler state.
        if(data.size() == 0){

            long timeLatest = CommonUtils.getInstance().parseUtcDate(latestEvent.getTimeStamp()).getTime();
            boolean currenState = latestEvent.getAlert() == 29;
            // By default the fillers take the latest event's state. If cells of a later day
            // already exist and the latest event is after the loaded day, they take the state of
            // the oldest existing cell instead.
            if (dayGroups.size() != 0 && (dayStartMillis + 1 * 24 * 60 * 60 * 1000) < timeLatest) {
                currenState = dayGroups.get(0).get(0).isEnabled();
            }
            for (int j = start; j >= end; j-- ) {
                SensorState sensor = new SensorState();
                sensor.setLevel(j);
                sensor.setEnabled(currenState);
                // The filler timestamp is the buffered day's date joined with hour j through the
                // formt_time resource, which must give yyyy-MM-dd HH:mm:ss text. If parsing fails,
                // the timestamp falls back to the current time.
                String timeString = DateTimeFormat.forPattern("yyyy-MM-dd").print(dayStartMillis + 1 * 24 * 60 * 60 * 1000);
                timeString = String.format(getString(R.string.formt_time), timeString, j);

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                try {
                    date = format.parse(timeString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                sensor.setTimestamp(date);
                ArrayList<SensorState> item1 = new ArrayList<>();
                item1.add(sensor);
                dayGroups.add(0, item1);
            }
        }
        else {
            // For each hour, the groups are checked from the end of data, and only the first
            // non-null group decides what happens. A group whose hour equals j becomes that hour's
            // cell and is nulled.
            for (int j = start; j >= end; j--) {
                for (int k = data.size() - 1; k >= 0; k--) {
                    ArrayList<SensorState> item2 = data.get(k);
                    if (item2 != null) {
                        if (j == item2.get(0).getLevel()) {
                            dayGroups.add(0, item2);
                            data.set(k, null);
                        } else if (j > item2.get(0).getLevel()) {
                            SensorState sensor = new SensorState();
                            sensor.setLevel(j);
                            sensor.setEnabled(item2.get(item2.size() - 1).isEnabled());
                            String timeString = DateTimeFormat.forPattern("yyyy-MM-dd").print(dayStartMillis + 1 * 24 * 60 * 60 * 1000);
                            timeString = String.format(getString(R.string.formt_time), timeString, j);

                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = new Date();
                            try {
                                date = format.parse(timeString);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            sensor.setTimestamp(date);
                            ArrayList<SensorState> item1 = new ArrayList<>();
                            item1.add(sensor);
                            dayGroups.add(0, item1);

                        } else {
                            Log.e("Event", "time bypass : " + j);
                        }
                        // Setting k to -1 ends the inner loop, so each hour adds at most one cell.
                        k = -1;
                    } else {
                        // When all groups are used up, the remaining earlier hours get fillers.
                        // Their state stays false while dayGroups is empty and otherwise comes
                        // from previousDayOpened.
                        if (k == 0) {

                            Log.e("Event", "time : " + j);
                            boolean state = false;
                            if (dayGroups.size() == 0) {
                                if (k > 1) {
                                    ArrayList<SensorState> test = data.get(k - 1);
                                    if (test != null) {
                                        state = test.get(test.size() - 1).isEnabled();
                                    }
                                    Log.e("Event", "state 1 : " + state + "date : " + test.get(0).getTimestamp());
                                }
                            } else {
                                state = previousDayOpened;
                                Log.e("Event", "state 2 : " + state);
                            }
                            SensorState sensor = new SensorState();
                            sensor.setLevel(j);
                            sensor.setEnabled(state);
                            String timeString = DateTimeFormat.forPattern("yyyy-MM-dd").print(dayStartMillis + 1 * 24 * 60 * 60 * 1000);
                            timeString = String.format(getString(R.string.formt_time), timeString, j);

                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = new Date();
                            try {
                                date = format.parse(timeString);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            sensor.setTimestamp(date);
                            ArrayList<SensorState> item1 = new ArrayList<>();
                            item1.add(sensor);
                            dayGroups.add(0, item1);
                            k = -1;
                        }
                    }
                }
            }
        }

        // Clearing here makes each build consume only the events gathered since the previous one.
        pendingEvents.clear();
        data.clear();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The appending path expects layoutItemEvent to be empty, which reloadEvents ensures by
        // removing all views before it builds.
        if (scrollOrientation) {
            for (int i = 0; i < dayGroups.size(); i++) {

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        itemWidth, itemHeight);
                int widthAdditionalItemille = getActivity().getResources().getDimensionPixelSize(R.dimen.additional_width_list_item_event_horizontal);
                // The newest cell, the last one, is wider by the additional-width dimension and
                // shows the slider layout.
                LinearLayout.LayoutParams layoutParams1 = i == (dayGroups.size() - 1) ? new LinearLayout.LayoutParams(
                        itemWidth + widthAdditionalItemille, itemHeight) : layoutParams;
                RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.list_item_event_sensor_horizontal, null, false);
                item.setLayoutParams(layoutParams1);
                ViewGroup.LayoutParams mParam = item.getLayoutParams();
                if (i == dayGroups.size() - 1) {
                    mParam.width = getActivity().getResources().getDimensionPixelSize(R.dimen.width_list_item_event_horizontal) + widthAdditionalItemille;
                } else {
                    mParam.width = getActivity().getResources().getDimensionPixelSize(R.dimen.width_list_item_event_horizontal);
                }
                ArrayList<SensorState> item1 = dayGroups.get(i);
                ChartSensorView view = (ChartSensorView) item.findViewById(R.id.chart_event);
                TextView timeLabel = (TextView) item.findViewById(R.id.tv_time);
                // A time_format preference of 1 gives a 24-hour label, and anything else a 12-hour
                // label. Lowercasing turns 14:00 into "02:00 pm".
                String format = SharedPreferenceManager.getInstance().getInt("time_format", 0) == 1 ? "HH:'00'" : "hh:'00' a";
                timeLabel.setText(formatDate(item1.get(0).getTimestamp().getTime(), format).toLowerCase());
                // Each chart gets the final state of the cell to its left, so a line can continue
                // across the cell boundary. The first cell has no neighbour and gets false.
                if (i == 0) {
                    view.setData(item1, itemWidth, chartHeight, i, false);
                } else {
                    if (i == dayGroups.size() - 1) {
                        item.findViewById(R.id.layout_slider).setVisibility(View.VISIBLE);
                    }
                    ArrayList<SensorState> data1 = dayGroups.get(i - 1);
                    view.setData(item1, itemWidth, chartHeight, i, data1.get(data1.size() - 1).isEnabled());
                }
                layoutItemEvent.addView(item);
            }
        }else {
            // end2 is the number of cells already on screen, so only the dayGroups.size() - end2
            // new groups at the front are inflated. They go in at positions 0..k-1 in order.
            int end2 = layoutItemEvent.getChildCount();
            int k = 0;
            for (int i = 0; i < dayGroups.size() - end2; i++) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        itemWidth, itemHeight);
                RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.list_item_event_sensor_horizontal, null, false);
                item.setLayoutParams(layoutParams);
                ViewGroup.LayoutParams mParam = item.getLayoutParams();
                mParam.width = getActivity().getResources().getDimensionPixelSize(R.dimen.width_list_item_event_horizontal);
                ArrayList<SensorState> item1 = dayGroups.get(i);
                ChartSensorView view = (ChartSensorView) item.findViewById(R.id.chart_event);
                TextView timeLabel = (TextView) item.findViewById(R.id.tv_time);
                String format = SharedPreferenceManager.getInstance().getInt("time_format", 0) == 1 ? "HH:'00'" : "hh:'00' a";
                timeLabel.setText(formatDate(item1.get(0).getTimestamp().getTime(), format).toLowerCase());

                if (i == 0) {
                    view.setData(item1, itemWidth, chartHeight, i, false);
                } else {
                    ArrayList<SensorState> data1 = dayGroups.get(i - 1);
                    view.setData(item1, itemWidth, chartHeight, i, data1.get(data1.size() - 1).isEnabled());
                }
                if (i == 0) {
                    layoutItemEvent.addView(item, 0);
                    k++;
                } else {
                    layoutItemEvent.addView(item, k);
                    k++;
                }
            }
            // The first old cell was built as index 0 with a false left-hand state. When the
            // counts line up, it is removed at k and rebuilt with the state of the new cell before
            // it, joining the two days.
            if (!scrollOrientation) {
                if (layoutItemEvent.getChildCount() == dayGroups.size()) {
                    try {
                        layoutItemEvent.removeViewAt(k);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            itemWidth, itemHeight);
                    RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.list_item_event_sensor_horizontal, null, false);
                    item.setLayoutParams(layoutParams);
                    ViewGroup.LayoutParams mParam = item.getLayoutParams();
                    mParam.width = getActivity().getResources().getDimensionPixelSize(R.dimen.width_list_item_event_horizontal);
                    // k1 falls back to k - 1 when k would be past the end of dayGroups.
                    int k1 = dayGroups.size() <= k ? k - 1 : k;
                    ArrayList<SensorState> item1 = dayGroups.get(k1);
                    ChartSensorView view = (ChartSensorView) item.findViewById(R.id.chart_event);
                    TextView timeLabel = (TextView) item.findViewById(R.id.tv_time);
                    String format = SharedPreferenceManager.getInstance().getInt("time_format", 0) == 1 ? "HH:'00'" : "hh:'00' a";
                    timeLabel.setText(formatDate(item1.get(0).getTimestamp().getTime(), format).toLowerCase());
                    ArrayList<SensorState> data1 = dayGroups.get(k - 1);
                    view.setData(item1, itemWidth, chartHeight, k, data1.get(data1.size() - 1).isEnabled());
                    try {
                        layoutItemEvent.addView(item, k);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // After building, the view scrolls fully right for today or to the prepended-day offset
        // for older days.
        scrollToTimePosition(scrollOrientation);
        layoutLoading.setVisibility(View.GONE);
        layoutLoadingCurrent.setVisibility(View.GONE);
        if(imageViewLoader != null) {
            imageViewLoader.setAnimation(null);
        }
        long time = DateTime.now().getMillis();

        // The date label shows the oldest cell's date, or today's date when dayGroups is empty.
        if(dayGroups.size() > 0 && dayGroups.get(0).size() > 0){
            time = dayGroups.get(0).get(0).getTimestamp().getTime();
        }
        String timeFirst = DateTimeFormat.forPattern("dd MMM yyyy").print(time);
        tvTimePeriod.setText(timeFirst);
        // Re-arms setBounds so that reaching the left edge again can load the next older day.
        hasLoaded = true;
    }

    @Override
    public void setBounds(int lowerBound, int upperBound, int left, int right) {
        // Integer division gives the index of the leftmost visible cell. For example, lowerBound
        // 250 with itemWidth 100 gives index 2, whose date is then shown.
        int currentIndex = lowerBound / itemWidth;
        if (currentIndex < dayGroups.size() && currentIndex >= 0) {
            long time = dayGroups.get(currentIndex).get(0).getTimestamp().getTime();
            String timeFirst = DateTimeFormat.forPattern("dd MMM yyyy").print(time);
            tvTimePeriod.setText(timeFirst);
        }
        // hasLoaded is cleared first, so further callbacks at position 0 cannot queue a second
        // older-day load before the build finishes.
        if (lowerBound == 0 && hasLoaded) {
            hasLoaded = false;
            loadMoreEvents(false);
        }
    }


    /**
     * Starts today's timeline from scratch. It resets paging, buffers and cells, then fetches the
     * day window set by the latest updateDayRange. It keeps the current loadGeneration, so it
     * belongs to the chain of the loadLatestEvent that called it.
     */
    public void reloadEvents() {

        pageIndex = 0;
        loadedCount = 0;
        hasLoaded = false;
        pendingEvents.clear();
        dayGroups.clear();
        layoutItemEvent.removeAllViews();
        layoutItemEvent.invalidate();
        final DeviceSettingsRequest request = new DeviceSettingsRequest(apiKey, regId);
        request.setLimit(100);
        // pageIndex was just reset, so this first request always goes out with offset 0.
        request.setOffset(pageIndex);
        final int generation = loadGeneration;
        request.setSubtitle("29,30");
        DateTime startTime = new DateTime(dayStartMillis, DateTimeZone.UTC);
        DateTime endTime = new DateTime(dayEndMillis, DateTimeZone.UTC);
        // check activity state
        if (getActivity() == null) {
            Log.d("EventTimeLine", "firstLoadEvent - activity null");
            return;
        }

        DeviceManager.getInstance(getActivity()).getEventsByTime(dateTimeFormatter.print(startTime), dateTimeFormatter.print(endTime), request, new Response.Listener<EventsResponse>() {
            @Override
            public void onResponse(EventsResponse response) {

                if (generation != loadGeneration) {
                    return;
                }
                // Battery alerts (31) and null entries are filtered out before buffering. Today's
                // events are never written to the cache here.
                EventItem[] events = response.getEvents();
                if (events != null) {
                    Log.e("Event", events.length + "");
                    final int size = events.length;

                    final int tolSize = response.getTotalEvents();

                    for(int i = 0; i < events.length ; i++){
                        if(events[i] != null && events[i].getAlert() != 31){
                            pendingEvents.add(events[i]);
                        }
                    }
                    Log.e("rawData", dayGroups.size() + "");
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                loadedCount += events.length;
                                // If this page holds fewer events than the server total, the rest
                                // are paged through loadMoreEvents(true). Otherwise the window
                                // moves back one day and the appending build runs through
                                // loadPreviousDayEvents.
                                if (size < tolSize) {
                                    pageIndex++;
                                    loadMoreEvents(true);
                                } else {
                                    // Views and groups are cleared again just before the build, so
                                    // the appending path in buildTimeline starts from an empty
                                    // timeline.
                                    dayStartMillis -= 86400000;
                                    dayEndMillis -= 86400000;
                                    pageIndex = 0;
                                    loadedCount = 0;
                                    layoutItemEvent.removeAllViews();
                                    dayGroups.clear();
                                    loadPreviousDayEvents(true);
                                }
                            }
                        });
                    }

                } else {
                    try {
                        Toast.makeText(getActivity(), getString(R.string.load_event_error), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                    error.printStackTrace();
                    layoutLoading.setVisibility(View.GONE);
                    try {
                        Toast.makeText(getActivity(), getString(R.string.load_event_error), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        });
    }

    /**
     * Fetches one page of the day in dayStartMillis..dayEndMillis, from the cache when possible,
     * and repeats until the server total is reached. It then moves the window back a day and hands
     * off to loadPreviousDayEvents. isRighOrientation is passed through unchanged to choose how
     * the final build places its cells.
     */
    public void loadMoreEvents(final boolean isRighOrientation) {

        DateTime startTime = new DateTime(dayStartMillis, DateTimeZone.UTC);
        DateTime endTime = new DateTime(dayEndMillis, DateTimeZone.UTC);
        // Cached rows are looked up by sensorId and the window millis, as saved by saveEventToDb.
        List listEvent = dbService.getEventsInRange(String.valueOf(sensorId), String.valueOf(dayStartMillis), String.valueOf(dayEndMillis));
        // only the day's first page reads the cache: later pages would find the first page's rows
        if(pageIndex == 0 && listEvent.size() > 0) {
            Log.e("EventTimeLine", " load more with local database, size item :" + listEvent.size());
            for (int i = 0; i < listEvent.size(); i++) {
                EventItem eventItem = new EventItem();
                // the cached millis are printed in UTC, as the 'Z' says and parseUtcDate reads
                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZoneUTC();
                eventItem.setAlert(Integer.parseInt(((Event) listEvent.get(i)).getValue()));
                eventItem.setTimeStamp(dateTimeFormatter.print(((Event) listEvent.get(i)).getTimeStamp()));
                pendingEvents.add(eventItem);
            }
            // A cache hit is taken as the whole day, so no further pages are requested for it.
            dayStartMillis -= 86400000;
            dayEndMillis -= 86400000;
            loadPreviousDayEvents(isRighOrientation);
        }
        else {
            final DeviceSettingsRequest request = new DeviceSettingsRequest(apiKey, regId);
            final int generation = loadGeneration;
            // The offset is the page counter, and each page asks for up to 100 events.
            request.setOffset(pageIndex);
            request.setLimit(100);
            request.setSubtitle("29,30");
            if (getActivity() == null) {
                Log.d("EventTimeLine", "loadMoreEvent - activity null");
                return;
            }

            DeviceManager.getInstance(getActivity()).getEventsByTime(dateTimeFormatter.print(startTime), dateTimeFormatter.print(endTime), request, new Response.Listener<EventsResponse>() {
                @Override
                public void onResponse(EventsResponse response) {

                    if (generation != loadGeneration) {
                        return;
                    }
                    EventItem[] events = response.getEvents();
                    if (events != null) {
                        Log.e("Event", events.length + "");
                        final int tolSize = response.getTotalEvents();
                        // Events of the current day are buffered without being written to the
                        // cache, so only days other than today are saved.
                        if (isStartOfToday(dayStartMillis)) {
                            for (int i = 0; i < events.length; i++) {
                                if (events[i] != null && events[i].getAlert() != 31) {
                                    pendingEvents.add(events[i]);

                                }
                            }
                        } else {
                            for (int i = 0; i < events.length; i++) {
                                if (events[i] != null && events[i].getAlert() != 31) {
                                    pendingEvents.add(events[i]);
                                    saveEventToDb(events[i]);
                                }
                            }
                        }
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The count uses the raw page length, including any battery
                                    // events that were filtered out, since tolSize is the server's
                                    // total for the request.
                                    loadedCount += events.length;
                                    // Both orientations page the same way. They differ only in the
                                    // flag given to loadPreviousDayEvents, which decides whether
                                    // buildTimeline appends cells or prepends them.
                                    if(isRighOrientation) {
                                        if (loadedCount < tolSize) {
                                            pageIndex++;
                                            loadMoreEvents(isRighOrientation);
                                        } else {
                                            pageIndex = 0;
                                            dayStartMillis -= 24 * 60 * 60 * 1000;
                                            dayEndMillis -= 24 * 60 * 60 * 1000;
                                            loadedCount = 0;
                                            loadPreviousDayEvents(true);
                                        }
                                    }
                                    else {
                                        if (loadedCount < tolSize) {
                                            pageIndex++;
                                            loadMoreEvents(isRighOrientation);
                                        } else {
                                            loadedCount = 0;
                                            pageIndex = 0;
                                            dayStartMillis -= 24 * 60 * 60 * 1000;
                                            dayEndMillis -= 24 * 60 * 60 * 1000;
                                            loadPreviousDayEvents(false);
                                        }
                                    }

                                }
                            });
                        }

                    } else {
                        try {
                            Toast.makeText(getActivity(), getString(R.string.load_event_error), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    {
                        try {
                            Toast.makeText(getActivity(), getString(R.string.load_event_error), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Compares against today's local midnight computed the same way as in updateDayRange. Any
     * millisecond difference counts as a past day.
     */
    private boolean isStartOfToday(long dayStartMillis) {
        DateTime now = DateTime.now(DateTimeZone.forID(new DateTime().getZone().getID()));
        DateTime startOfToday = now.withTimeAtStartOfDay();
        return dayStartMillis == startOfToday.getMillis();
    }

    /**
     * Stores the alert code as the row value, which loadMoreEvents parses back with
     * Integer.parseInt. The timestamp is stored as epoch millis from parseIsoMillis.
     */
    private void saveEventToDb(EventItem eventItem) {
        long timetamp = CommonUtils.getInstance().parseIsoMillis(eventItem.getTimeStamp());
        Event event = new Event();
        // the cache is read back by device_id (getDeviceId), not by the row id
        event.setDeviceId(String.valueOf(sensorId));
        event.setName(eventItem.getValue());
        event.setValue(String.valueOf(eventItem.getAlert()));
        event.setTimeStamp(timetamp);
        // Rows are tagged with the signed-in user's email from preferences, or null when it is not
        // set.
        event.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));
        dbService.insertEvent(event);
    }

    public void setSensorId(int sensorId) {
        this.sensorId = sensorId;
    }

    public String getRegId() {
        return regId;
    }

    /**
     * Entry point of every load chain. It resets the window to today and clears hasLoaded before
     * asking for the single newest open/close event.
     */
    public void loadLatestEvent() {
        updateDayRange();
        hasLoaded = false;
        // Incremented before the activity check, so even a call that returns early here makes
        // callbacks from earlier chains stale.
        final int generation = ++loadGeneration;
        DeviceSettingsRequest request = new DeviceSettingsRequest(SharedPreferenceManager.getInstance().getString("api_key", ""), regId);
        request.setOffset(0);
        request.setLimit(1);
        request.setSubtitle("29,30");
        if (getActivity() == null) {
            Log.d("EventTimeLine", "getLatestEvent - activity null");
            return;
        }
        // Uses the long-timeout variant for this first request. The rest of the chain goes through
        // getEventsByTime.
        DeviceManager.getInstance(getActivity()).getEventsLongTimeout(request, new Response.Listener<EventsResponse>() {
            @Override
            public void onResponse(EventsResponse response) {
                if (generation != loadGeneration) {
                    return;
                }
                EventItem[] events = response.getEvents();
                // Only a non-empty answer goes on to reloadEvents. showLatestEvent runs first so
                // latestEvent is set before any build needs it.
                if (events != null && events.length > 0) {
                    showLatestEvent(events[0]);
                    reloadEvents();
                }
                else {
                    Log.e("EventLog", "No event");
                    layoutLoading.setVisibility(View.GONE);
                    layoutNoEvent.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                if (generation != loadGeneration) {
                    return;
                }
                try {
                    layoutLoading.setVisibility(View.GONE);
                    layoutNoEvent.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), getString(R.string.load_event_error), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
