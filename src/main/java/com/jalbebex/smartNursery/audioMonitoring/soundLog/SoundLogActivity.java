/*
 * Screen listing one day's sound events for a device. startMillis and endMillis hold the day as
 * local midnight to the next local midnight. They are set at startup, from the date picker or from
 * the "today" header. loadEvents requests the first page of up to 100 events from DeviceManager.
 * Each response appends converted Events to the shared events list. Further pages are then chained
 * through loadMoreEvents until the received count reaches the server's total, after which
 * updateEmptyState pushes the list to the adapter. loadGeneration ties every response to the load
 * that started it, so switching days drops late pages. EventBus is registered in onResume and
 * unregistered in onStop so that device-removal notifications can close the screen.
 */
package com.jalbebex.smartNursery.audioMonitoring.soundLog;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.DeviceSettingsRequest;
import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.framework.api.response.EventsResponse;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartNursery.audioMonitoring.soundLog.datepicker.DatePickerFragment;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Activity for Sound log events
 */
public class SoundLogActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, SoundLogCallback {
    private final String tag = "SoundLogActivity";
    /**
     * Played on loadingImage while loadingLayout is visible; showLoading attaches it and
     * hideLoading detaches it.
     */
    private Animation loadingAnimation;
    private ImageView loadingImage;
    private RelativeLayout loadingLayout;
    private RecyclerView recyclerView;
    private SoundLogAdapter adapter;
    /**
     * Created in initData on the main thread, and used only to delay hiding the refresh spinner.
     */
    private Handler handler;
    private DeviceDatabase deviceService;
    /**
     * Start of the shown day in epoch millis (local midnight). Together with endMillis it forms
     * the half-open range sent to the server.
     */
    private long startMillis;
    /**
     * The next local midnight, found with plusDays(1) instead of adding 24 hours, so days with a
     * daylight-saving shift keep correct bounds.
     */
    private long endMillis;
    /**
     * The pattern has no zone. Printed fields come from the zone of the DateTime passed in, and
     * the load methods build those in UTC.
     */
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Passed to the date picker as "current_time". onResume and setTodayDate reset it to now.
     */
    private Calendar selectedDate;
    private TextView timeHeaderText;
    private TextView todayHeaderText;
    private ImageView dateImage;
    /**
     * Kept as a field so that the load callbacks can reset its paging counters after each
     * response.
     */
    private EndlessScrollListener scrollListener;
    /**
     * The same list instance is handed to the adapter constructor. Pages append here, and
     * updateEmptyState pushes it to the adapter.
     */
    private ArrayList<Event> events = new ArrayList<>();
    /**
     * Sent as the request offset: 0 for the first page, then raised by one for each chained or
     * scroll-triggered page.
     */
    private int pageNumber = 0;
    /**
     * Running total of items received since the last loadEvents. loadMoreEvents compares it with
     * the server's total to decide whether to chain another page.
     */
    private int newEventCount = 0;
    /**
     * Counts the loadEvents calls, so that pages still answering for an earlier load are dropped.
     */
    private int loadGeneration = 0;
    /**
     * Read from preferences in initData and may be null if no "api_key" was stored.
     */
    private String apiKey;
    /**
     * Taken from the launching intent. It identifies the device for requests and is matched
     * against removal notifications.
     */
    private String regId;
    private SharedPreferenceManager prefs;
    private RelativeLayout backLayout;
    private SwipeRefreshLayout swipeRefresh;
    private TextView statusText;
    /**
     * Listens to date selection event.
     */
    DatePickerFragment.DateSelectionListener dateSelectListener = new DatePickerFragment.DateSelectionListener() {
        @Override
        public void onCancel() {

        }

        @Override
        public void onDateSelected(Calendar calendar) {
            selectedDate = calendar;
            // Example: picking any time on a day, say 15:30, gives a start at 00:00 that day and
            // an end at 00:00 the next day in the device's zone.
            DateTime selected = new DateTime(calendar.getTimeInMillis());

            DateTimeZone userTimeZone = DateTimeZone.forID(selected.getZone().getID());
            selected = selected.withZone(userTimeZone);

            DateTime startTime = selected.withTimeAtStartOfDay();
            DateTime endTime = selected.plusDays(1).withTimeAtStartOfDay();

            startMillis = startTime.getMillis();
            endMillis = endTime.getMillis();

            // clear all events
            events.clear();
            // Both the activity list and the adapter are emptied first, so the new day's pages are
            // not mixed with the old day's rows.
            adapter.clearEvents();

            timeHeaderText.setText(formatHeaderDate(startMillis));
            // loadEvents increments loadGeneration, so pages still arriving for the previous day
            // are ignored.
            loadEvents();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation(tag, "onCreate");
        setContentView(R.layout.activity_sound_log);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        // initViews must run first: initData calls formatHeaderDate, which writes to the header
        // TextViews that initViews looks up.
        initViews();
        initData();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_sound_log);
        backLayout = (RelativeLayout) findViewById(R.id.rl_sound_log_back);
        dateImage = (ImageView) findViewById(R.id.iv_sound_header_date);
        statusText = (TextView) findViewById(R.id.tvStatus);
        timeHeaderText = (TextView) findViewById(R.id.tv_time_header);
        todayHeaderText = (TextView) findViewById(R.id.tv_today_header);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_sound_log);
        swipeRefresh.setOnRefreshListener(this);

        dateImage.setVisibility(View.VISIBLE);
        dateImage.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        todayHeaderText.setOnClickListener(this);
        // Passing the activity's own list lets updateEmptyState hand the same instance back after
        // pages are appended.
        adapter = new SoundLogAdapter(this, events, this);
        recyclerView.setAdapter(adapter);

        // event loading view
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        // Only hideLoading and showLoading touch these views; both check that loadingLayout is not
        // null.
        loadingImage = (ImageView) findViewById(R.id.prg_device);

        // create animation
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);

        // Portrait gives a vertical list; any other configuration orientation gives a horizontal
        // one.
        int orientation = toLayoutOrientation(getResources().getConfiguration().orientation);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, orientation, false);

        recyclerView.setLayoutManager(linearLayoutManager);

        // Retain an instance so that you can call `reset()` for fresh searches
        scrollListener = new EndlessScrollListener(linearLayoutManager) {

            @Override
            public void onLoadMore(int offset, int totalItemsCount, RecyclerView view) {
                // The offset argument is only logged. The request uses the activity's own
                // pageNumber.
                Log.d(tag, "offset=" + offset + "-totalItemsCount=" + totalItemsCount);
                // Triggered only when new data needs to be loaded
                pageNumber++;
                // Scroll loads do not call showLoading, so no overlay appears for them unless one
                // is already showing.
                loadMoreEvents();
            }
        };

        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void initData() {
        // Bound to the main thread's looper because it is created here in onCreate.
        handler = new Handler();

        formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
        // The formatter itself stays zone-less, so the strings it prints follow the zone of each
        // DateTime it is given.
        formatter.withZone(DateTimeZone.UTC);
        DateTime systemDateTime = new DateTime();
        DateTimeZone userTimeZone = DateTimeZone.forID(systemDateTime.getZone().getID());
        // Today's bounds are computed the same way as in the date listener: local midnight to the
        // next local midnight.
        DateTime startTime = DateTime.now(userTimeZone);
        startTime = startTime.withTimeAtStartOfDay();
        DateTime endTime = startTime.plusDays(1).withTimeAtStartOfDay();

        startMillis = startTime.getMillis();
        endMillis = endTime.getMillis();
        timeHeaderText.setText(formatHeaderDate(startMillis));

        deviceService = DeviceDatabase.getInstance();
        prefs = SharedPreferenceManager.getInstance();
        // Clears the stored "latest_melody" preference each time the screen is created.
        prefs.remove2("latest_melody");
        apiKey = prefs.getString("api_key", null);
        regId = getIntent().getStringExtra("reg_id_extra");
    }

    /**
     * Converts the configuration orientation to a layout manager orientation.
     */
    private int toLayoutOrientation(int value) {
        // Maps Configuration orientation values to OrientationHelper constants. Anything other
        // than portrait (landscape or undefined) becomes horizontal.
        return value == Configuration.ORIENTATION_PORTRAIT ? OrientationHelper.VERTICAL : OrientationHelper.HORIZONTAL;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume can run many times, so the guard prevents a second registration, which EventBus
        // would reject.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // get today's date
        selectedDate = Calendar.getInstance();

        // start to load events
        adapter.clearEvents();
        // Starts a new generation, so any page chain still running from before the pause is
        // dropped.
        loadEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unregistering when the screen stops means removal notifications only act while the
        // screen is visible.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation(tag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super so the exit slides to the right, mirroring the entry
        // animation from onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        finish();
    }

    /**
     * Event thrown if the associated device has been removed. We need to move the
     * app to the dashboard screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification event) {
        // The notification title carries the removed device's regId; both values are null-checked
        // before they are compared.
        Log.e(tag, "RemovalEvent received. regId=" + event.getTitle());
        if (event.getTitle() != null && regId != null) {
            if (regId.equals(event.getTitle())) {
                // The toast uses the application context because this activity is finished right
                // after.
                Toast.makeText(AppContext.getContext(), getString(R.string.removed_device_message, event.getMessage()), Toast.LENGTH_LONG).show();
                // finishAffinity closes this task's activities before the dashboard is started, so
                // back navigation cannot return to a removed device.
                finishAffinity();
                startActivity(new Intent(this, DashBoardActivity.class));
            }
        }
    }

    @Override
    public void onRefresh() {
        // Load items
        events.clear();
        newEventCount = 0;
        loadEvents();

        // hide the refresh spinner after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        Bundle args;
        switch (v.getId()) {

            case R.id.iv_sound_header_date:
                // The picker receives the listener and the currently selected Calendar, which it
                // can use as its starting date.
                DatePickerFragment fragment = new DatePickerFragment();
                fragment.setListener(dateSelectListener);
                args = new Bundle();
                args.putSerializable("current_time", selectedDate);
                fragment.setArguments(args);
                fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                fragment.show(getSupportFragmentManager(), "date_picker");
                break;
            case R.id.rl_sound_log_back:
                onBackPressed();
                break;
            case R.id.tv_today_header:
                // Jumps back to the current day, which the "today" header offers only when another
                // day is shown.
                setTodayDate();
                break;
            default:
                break;
        }
    }

    /**
     * Set today's date for today events
     */
    private void setTodayDate() {
        // Repeats the initData bounds computation against the current clock, so a screen left open
        // past midnight moves to the new day.
        DateTime now = new DateTime();
        DateTimeZone userTimeZone = DateTimeZone.forID(now.getZone().getID());
        DateTime startTime = DateTime.now(userTimeZone);
        startTime = startTime.withTimeAtStartOfDay();

        DateTime endTime = startTime.plusDays(1).withTimeAtStartOfDay();
        startMillis = startTime.getMillis();
        endMillis = endTime.getMillis();
        timeHeaderText.setText(formatHeaderDate(startMillis));
        selectedDate = Calendar.getInstance();
        events.clear();
        adapter.clearEvents();
        loadEvents();
    }

    /**
     * Loads the first page of events of the selected day.
     */
    public void loadEvents() {
        // A fresh load restarts paging at offset 0 and zeroes the received counter.
        pageNumber = 0;
        newEventCount = 0;
        // Each call gets a new generation number. The response lambdas compare against it, and
        // pages from any earlier load are ignored.
        final int generation = ++loadGeneration;
        // The overlay stays up across the whole page chain. Only a final page, a null page or an
        // error hides it.
        showLoading();
        DeviceSettingsRequest req = new DeviceSettingsRequest(apiKey, regId);
        // At most 100 events are requested per page; the same limit is used in loadMoreEvents.
        req.setLimit(100);
        req.setOffset(pageNumber);
        req.setSubtitle("60");
        // Converting to UTC makes the formatter print UTC clock time. For example, a local
        // midnight at UTC+2 prints as 22:00:00 on the previous day.
        DateTime startTime = new DateTime(startMillis, DateTimeZone.UTC);
        DateTime endTime = new DateTime(endMillis, DateTimeZone.UTC);
        DeviceManager.getInstance(this)
                .getEventsByTime(formatter.print(startTime), formatter.print(endTime), req,
                        response -> {
                            // A stale response returns without hiding the overlay, because the
                            // newer load is managing it.
                            if (generation != loadGeneration) {
                                return;
                            }

                            Log.d(tag, "event response = " + response.toString());
                            EventItem[] eventItems = response.getEvents();
                            if (eventItems != null) {
                                Log.d("Event", "" + eventItems.length);
                                int localEvent = eventItems.length;
                                int totalEvent = response.getTotalEvents();
                                for (int i = 0; i < eventItems.length; i++) {
                                    // Items are appended to the shared list and become visible
                                    // only when updateEmptyState pushes it to the adapter.
                                    events.add(toSoundEvent(eventItems[i]));
                                }

                                runOnUiThread(() -> {
                                    newEventCount += localEvent;
                                    Log.d(tag, "local Event=" + localEvent + "-totalNewEvent=" + newEventCount + "-total Event=" + totalEvent);
                                    // The first page compares its own size with the server total.
                                    // Example: with 250 events, 100 < 250 requests page 1, and
                                    // loadMoreEvents continues from there. A page of 0 or 1 item
                                    // stops the chain.
                                    if (localEvent > 1 && localEvent < totalEvent) {
                                        pageNumber = pageNumber + 1;
                                        loadMoreEvents();

                                    } else {
                                        hideLoading();
                                    }
                                    updateEmptyState();

                                });

                            } else {
                                // A response without an events array is shown as a load error; any
                                // failure while showing the toast is swallowed.
                                try {
                                    Toast.makeText(getBaseContext(), getString(R.string.error_load_noise_event), Toast.LENGTH_SHORT).show();
                                    runOnUiThread(() -> {
                                        hideLoading();

                                    });
                                } catch (Exception ex) {

                                }
                            }
                            // Resets the scroll listener, so its next onScrolled call takes the
                            // current item count as the baseline. That same call can trigger
                            // onLoadMore if the last visible row is within five of the end.
                            scrollListener.reset();

                        }, error -> {
                    // The error path does not check the generation, so a failed stale request
                    // still hides the overlay and resets paging.
                    error.printStackTrace();
                    try {

                        Toast.makeText(getBaseContext(), getString(R.string.error_load_noise_event), Toast.LENGTH_SHORT).show();
                        runOnUiThread(() -> {
                            hideLoading();
                        });
                    } catch (Exception ex) {
                        //eat exception
                    }
                    scrollListener.reset();
                });
    }

    /**
     * Loads more events
     */
    private void loadMoreEvents() {
        Log.d(tag, "loadMoreEvent page=" + pageNumber);
        // The current generation is captured without incrementing it, so a page chain belongs to
        // the loadEvents call that started it. A newer load makes these responses drop.
        final int generation = loadGeneration;
        DeviceSettingsRequest req = new DeviceSettingsRequest(apiKey, regId);
        req.setLimit(100);
        // pageNumber goes in as the offset, exactly as in loadEvents.
        req.setOffset(pageNumber);
        req.setSubtitle("60");
        DateTime startTime = new DateTime(startMillis, DateTimeZone.UTC);
        DateTime endTime = new DateTime(endMillis, DateTimeZone.UTC);
        DeviceManager.getInstance(this)
                .getEventsByTime(formatter.print(startTime),
                        formatter.print(endTime), req, new Response.Listener<EventsResponse>() {
                            @Override
                            public void onResponse(EventsResponse response) {
                                if (generation != loadGeneration) {
                                    return;
                                }

                                Log.d(tag, "event response = " + response.toString());
                                EventItem[] eventItems = response.getEvents();
                                if (eventItems != null) {

                                    int localEvent = eventItems.length;
                                    int totalEvent = response.getTotalEvents();
                                    for (int i = 0; i < eventItems.length; i++) {
                                        events.add(toSoundEvent(eventItems[i]));
                                    }


                                    runOnUiThread(() -> {
                                        newEventCount += localEvent;
                                        Log.d(tag, "local Event=" + localEvent + "-totalNewEvent=" + newEventCount + "-total Event=" + totalEvent);
                                        // Later pages compare the running total. Continuing the
                                        // 250 example: page 1 brings it to 200 < 250, so page 2 is
                                        // requested; page 2 adds 50, giving 250, which is not less
                                        // than 250, so the overlay is hidden.
                                        if (localEvent > 1 && newEventCount < totalEvent) {
                                            pageNumber = pageNumber + 1;

                                            loadMoreEvents();


                                        } else {
                                            hideLoading();
                                        }

                                        // Runs after every page, so rows appear progressively
                                        // while the chain continues.
                                        updateEmptyState();
                                    });


                                } else {
                                    // A page without an events array ends the chain, and paging
                                    // restarts from the listener's initial state.
                                    scrollListener.reset();
                                    try {
                                        Toast.makeText(getBaseContext(), getString(R.string.error_load_noise_event), Toast.LENGTH_SHORT).show();
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                hideLoading();

                                            }
                                        });
                                    } catch (Exception ex) {

                                    }
                                }
                            }
                        }, error -> {
                    // On a failed page the listener is reset before the error toast, and any
                    // exception from the toast is swallowed.
                    scrollListener.reset();
                    error.printStackTrace();
                    try {
                        Toast.makeText(getBaseContext(), getString(R.string.error_load_noise_event), Toast.LENGTH_SHORT).show();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                hideLoading();

                            }
                        });
                    } catch (Exception ex) {
                        //eat exception
                    }
                });
    }

    /**
     * Shows the loaded events or the empty status text.
     */
    private void updateEmptyState() {
        // With events, the list is pushed to the adapter and the status text is hidden. With none,
        // only the status text is shown and the adapter keeps whatever it last received.
        if (events.size() > 0) {
            dateImage.setVisibility(View.VISIBLE);

            adapter.updateEvents(events);
            statusText.setVisibility(View.GONE);
        } else {
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Convert Event Item to Sound Event
     */
    private Event toSoundEvent(EventItem eventItem) {
        // The item's timestamp string is parsed to epoch millis through
        // CommonUtils.parseIsoMillis.
        long timestamp = CommonUtils.getInstance().parseIsoMillis(eventItem.getTimeStamp());
        Event event = new Event();
        event.setId(eventItem.getId());
        // The event name comes from the item's value, and the event value from its alert,
        // converted to a string.
        event.setName(eventItem.getValue());
        event.setValue(String.valueOf(eventItem.getAlert()));
        event.setTimeStamp(timestamp);
        // Each event is stamped with the stored "login_email", which may be null.
        event.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));
        return event;
    }

    /**
     * Show loading.
     */
    private void showLoading() {
        // The visibility check stops the animation from being re-attached when the overlay is
        // already showing.
        if (loadingLayout != null && loadingLayout.getVisibility() != View.VISIBLE) {
            loadingImage.setAnimation(loadingAnimation);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide loading layout.
     */
    private void hideLoading() {
        // Detaching the animation when the overlay is hidden leaves nothing attached to the image.
        if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
            loadingImage.setAnimation(null);
        }
    }

    /**
     * Format time header. For eg. "Today" in case time is today's time in millis.
     */
    private String formatHeaderDate(long time) {

        String header;
        // Built in the default zone; it is only used by the branch that prints a plain date.
        DateTime selectedDate = new DateTime(time);
        DateTimeZone userTimeZone = DateTimeZone.forID(new DateTime().getZone().getID());
        DateTime todayDate = DateTime.now(userTimeZone).withTimeAtStartOfDay();

        DateTimeFormatter fmt = DateTimeFormat.forPattern("EEE, MMM d");

        // Exact equality works because every caller passes a start of day computed the same way as
        // todayDate. On a match the "today" shortcut is hidden.
        if (todayDate.getMillis() == time) {
            header = getString(R.string.today);
            todayHeaderText.setVisibility(View.GONE);
        } else if (todayDate.getMillis() / DateUtils.DAY_IN_MILLIS - 1 == time / DateUtils.DAY_IN_MILLIS) {
            header = getString(R.string.yesterday);
            todayHeaderText.setVisibility(View.VISIBLE);
        } else {
            // Any other day is printed in the local zone as short weekday, short month and day
            // number, and the "today" shortcut is shown.
            selectedDate = selectedDate.withZone(userTimeZone);
            header = fmt.print(selectedDate);
            todayHeaderText.setVisibility(View.VISIBLE);
        }

        return header;
    }
}
