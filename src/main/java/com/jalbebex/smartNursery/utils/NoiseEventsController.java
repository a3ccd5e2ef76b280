/*
 * Fills a horizontally scrolling list with one item per hour, each showing the noise events
 * recorded in that hour, and loads older days as the user scrolls to the left edge. loadEvents
 * resets the list and pages through the server's events for the starting range. fetchEvents loads
 * one further range, reading the local event database first and asking the server only when the
 * database has nothing. Both collect timestamps in eventTimes, move startMillis and endMillis back
 * one day once a range is complete, and hand over to renderItems, which groups the timestamps by
 * hour, pads empty hours with placeholders and inflates the views. bindViews must run before
 * loadEvents, and the loaded flag keeps setBounds from starting a new fetch until rendering has
 * finished.
 */
package com.jalbebex.smartNursery.utils;

import android.app.Activity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.DeviceSettingsRequest;
import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartNursery.callbacks.RegionListener;
import com.jalbebex.smartNursery.projector.model.NoiseModel;
import com.jalbebex.smartNursery.projector.view.CustomHorizontalView;
import com.jalbebex.smartNursery.projector.view.NoiseView;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A single shared instance that also acts as the scroll listener. setBounds goes through
 * getInstance(), so it works on the shared instance's state.
 */
public class NoiseEventsController implements RegionListener {

    private static NoiseEventsController instance;

    // width for each list item
    private int itemWidth;

    // height for each list item
    private int itemHeight;

    // height for each noise item inside list item
    private int noiseHeight;

    // hourly groups shown in the list, an item of timestamps = events recorded in one hour
    private ArrayList<ArrayList<NoiseModel>> dayGroups = new ArrayList<>();

    /**
     * The first event of the first page returned to loadEvents, shown through
     * updateLatestEventText.
     */
    public EventItem latestEvent;

    // list container (where we add list item)
    private LinearLayout listContainer;

    // custom scroll view to detect & listen to horizontal scroll changes
    private CustomHorizontalView scrollView;

    /**
     * Bound in bindViews; the list container, scroll view and date header are all looked up inside
     * this view.
     */
    private View noiseItems;
    private View lightItems;

    // to update the current date when scrolling
    public TextView timeText;

    // date formatter
    private DateTimeFormatter dateTimeFormatter;

    /**
     * Used for resources, inflation and the UI thread. It stays null until loadEvents sets it, and
     * renderItems does nothing while it is null.
     */
    private Activity activity;

    /**
     * Kept together with accountToken so fetchEvents can build every later server request.
     */
    private String accountId;

    private String accountToken;

    /**
     * Local event cache. fetchEvents reads it first for each range, and saveEvent writes the
     * events of past days into it.
     */
    private DeviceDatabase eventStore = DeviceDatabase.getInstance();

    private TextView latestEventText;

    /**
     * Database id of the device, used as the device_id key both for cache lookups and for saved
     * events.
     */
    private int deviceId;

    /**
     * Millisecond timestamps collected for the range being loaded. renderItems sets entries to
     * null as it groups them and clears the list afterwards. loadEvents replaces this with the
     * caller's list, so both share the same list.
     */
    private ArrayList<Long> eventTimes = new ArrayList<>();

    // paging offset of the event request
    private int pageOffset;

    // start time of the requested range
    private long startMillis;

    // end time of the requested range
    private long endMillis;

    // total event in current day, if event number is exceed to max limit, we must call request api to get more (pagination)
    private int newEventCount;

    /**
     * True once a range has been rendered. setBounds clears it before starting the next fetch, so
     * one scroll to the edge starts only one fetch.
     */
    public boolean loaded = false;

    /**
     * Lazily creates the single instance. It is synchronized so that two threads cannot each
     * create one.
     */
    public static synchronized NoiseEventsController getInstance() {
        if (instance == null) {
            instance = new NoiseEventsController();
        }
        return instance;
    }

    /**
     * Must run before loadEvents, which clears listContainer. It also registers this controller
     * for scroll changes of the horizontal view.
     */
    public void bindViews(View view) {
        this.noiseItems = view.findViewById(R.id.noise_items);
        this.lightItems = view.findViewById(R.id.light_items);
        this.timeText = noiseItems.findViewById(R.id.tv_time_current);
        this.listContainer = noiseItems.findViewById(R.id.layout_noise_event);
        this.scrollView = noiseItems.findViewById(R.id.hsv_noise);
        this.scrollView.setListener(this);
    }

    // this func is called when we scroll the list
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // left is the scroll offset in pixels, so dividing by the item width gives the index of
        // the leftmost visible hour. With 120 px items and left 250, the index is 2 and the header
        // shows the date of dayGroups[2]. Reaching the left edge (left 0) after a load starts
        // fetching the previous day.
        int index = (left / itemWidth);
        if (index >= 0 && index < dayGroups.size()) {
            ArrayList<NoiseModel> subGroup = dayGroups.get(index);
            long mills = subGroup.get(0).getTimestamp().getMillis();
            String time = DateTimeFormat.forPattern("dd MMM yyyy").print(mills);
            if (getInstance().timeText != null) {
                getInstance().timeText.setText(time);
            }
        }

        if (getInstance().loaded && left == 0) {
            getInstance().loaded = false;
            getInstance().fetchEvents(false);
        }
    }

    /**
     * Resets the list and loads the noise events of the given time range.
     *
     * @param eventTimes,    current list of events timestamp
     * @param startMillis,   start time of the range to load
     * @param endMillis,     end time of the range to load
     * @param latestEventTv, the textview to display latest event
     * @param deviceDbID,    database id of current device
     */
    public void loadEvents(Activity act,
                           ArrayList<Long> eventTimes,
                           String accountId,
                           String Token,
                           int offset,
                           long startMillis,
                           long endMillis,
                           TextView latestEventTv,
                           int deviceDbID) {
        // Stores the range, credentials and views for later fetchEvents calls, then clears all
        // previous results so the list is rebuilt from scratch.
        this.deviceId = deviceDbID;
        this.pageOffset = offset;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
        dateTimeFormatter.withZone(DateTimeZone.UTC);
        this.activity = act;
        this.accountId = accountId;
        this.accountToken = Token;
        this.eventTimes = eventTimes;
        this.latestEventText = latestEventTv;

        // The offset argument is replaced here, so every load starts from the first page with a
        // zero event count.
        pageOffset = 0;
        newEventCount = 0;
        loaded = false;
        eventTimes.clear();
        dayGroups.clear();
        listContainer.removeAllViews();
        listContainer.invalidate();

        DeviceSettingsRequest request = new DeviceSettingsRequest(accountId, Token);
        // Requests pages of at most 100 events.
        request.setLimit(100);
        request.setOffset(pageOffset);
        request.setSubtitle("60");

        // Both ends are built in UTC, so the formatter prints their UTC wall time.
        DateTime startTime = new DateTime(startMillis, DateTimeZone.UTC);
        DateTime endTime = new DateTime(endMillis, DateTimeZone.UTC);

        if(act != null) {
            DeviceManager.getInstance(act).getEventsByTime(
                    dateTimeFormatter.print(startTime),
                    dateTimeFormatter.print(endTime),
                    request,
                    response -> {
                        EventItem[] events = response.getEvents();
                        if (events != null) {
                            Log.w("EventsBase", "  eventDetails.length = " + events.length);
                            int eventSize = events.length;
                            int totalEventInDay = response.getTotalEvents();
                            if (events.length > 0) {
                                this.latestEvent = events[0];
                                updateLatestEventText(latestEvent);
                            }

                            for (EventItem event : events) {
                                this.eventTimes.add(CommonUtils.getInstance().parseUtcDate(event.getTimeStamp()).getTime());
                            }
                            Log.w("EventsBase", dayGroups.size() + "");

                            if (act != null) {
                                act.runOnUiThread(() -> {
                                    this.newEventCount += events.length;

                                    // Continues with the next page while this page is shorter than
                                    // the day's total. For example, 100 returned of 250 raises the
                                    // offset to 1, and fetchEvents(true) continues, checking the
                                    // cache for the same range first. Otherwise the range moves
                                    // back one day, so that placeholders and later fetches refer
                                    // to the previous day.
                                    if (events.length > 1
                                            && (eventSize < totalEventInDay)) {

                                        this.pageOffset = this.pageOffset + 1;
                                        fetchEvents(true);
                                    } else {
                                        this.startMillis = this.startMillis - 86400000L;
                                        this.endMillis = this.endMillis - 86400000L;
                                        this.pageOffset = 0;
                                        renderItems(true);
                                    }
                                });
                            }
                        } else {
                            // With no event array, the range still moves back a day and a day of
                            // placeholders is rendered.
                            act.runOnUiThread(() -> {
                                this.startMillis = this.startMillis - 86400000L;
                                this.endMillis = this.endMillis - 86400000L;
                                this.pageOffset = 0;
                                renderItems(true);
                            });
                        }
                    },
                    error -> {
                        // On a failed request the list is rendered without moving the range, and
                        // any exception from rendering is ignored.
                        error.printStackTrace();
                        try {
                            renderItems(false);
                        } catch (Exception e) {

                        }
                    }
            );
        }
    }

    /**
     * Groups the event timestamps by hour into dayGroups, then creates a list item for each group.
     */
    private void renderItems(boolean isFirst) {
        // Does nothing before loadEvents has supplied an activity. isFirst chooses between
        // building the whole list and prepending an older day, and decides whether padding starts
        // at the current hour or at 23h.
        if (this.activity != null) {
            // width of item
            itemWidth = activity.getResources().getDimensionPixelSize(R.dimen.width_list_item_event_horizontal);

            // height
            noiseHeight = activity.getResources().getDimensionPixelSize(R.dimen.height_noise_horizontal);

            // height of item
            itemHeight = activity.getResources().getDimensionPixelSize((R.dimen.height_list_item_noise_horizontal));

            // process possible timestamp array to timestamp data
            ArrayList<ArrayList<NoiseModel>> latestData = new ArrayList();
            DateTime time = new DateTime();
            // inflater
            LayoutInflater inflater = LayoutInflater.from(this.activity);


            Log.d("EventsBase", "rawData.size() = " + eventTimes.size());
            // Groups events that share both the day number (millis divided by 86,400,000) and the
            // hour in the default zone. Each timestamp used is set to null so it joins only one
            // group, and each finished group is inserted at the front of latestData. For example,
            // 10:05, 10:40 and 09:15 of one day give [[09:15], [10:05, 10:40]].
            for (int i = 0; i < eventTimes.size(); i++) {
                if (eventTimes.get(i) != null) {
                    ArrayList<NoiseModel> group = new ArrayList<>();

                    // event time to check
                    long referred = eventTimes.get(i);
                    NoiseModel refTs = new NoiseModel();
                    refTs.setTimestamp(new DateTime(referred, time.getZone()));
                    refTs.setDetected(true);
                    group.add(refTs);
                    eventTimes.set(i, null);

                    for (int j = i + 1; j < eventTimes.size(); j++) {
                        if (eventTimes.get(j) != null) {
                            NoiseModel nextTs = new NoiseModel();
                            DateTime next = new DateTime(referred, time.getZone());
                            DateTime datetime = new DateTime(eventTimes.get(j), time.getZone());

                            long nextMills = next.getMillis();
                            long currentMills = datetime.getMillis();
                            // if 2 events are in 1 day, and in 1 hour.
                            if (nextMills / 86400000L == currentMills / 86400000L &&
                                    next.hourOfDay().get() == datetime.hourOfDay().get()) {

                                // add event to noise item
                                nextTs.setTimestamp(datetime);
                                nextTs.setDetected(true);
                                group.add(nextTs);
                                eventTimes.set(j, null);
                            }
                        }
                    }

                    if (group.size() != 0) {
                        latestData.add(0, group);
                    }
                }
            }

            // All timestamps have been consumed, so the next fetch starts from an empty list.
            eventTimes.clear();

            // add empty timestamp for hour without event, once per day
            // from the current hour (or 23h when loading older data) down to 0h

            long endPoint = System.currentTimeMillis();
            // Hour in the default zone. A first load shows hours only up to now, while an older
            // day shows all 24 hours.
            int hourOfDay = new Date(endPoint).getHours();

            if (!isFirst)
                hourOfDay = 23;

            // With no events, each hour from hourOfDay down to 0 gets a placeholder. Each is
            // prepended, so dayGroups starts with hour 0.
            if (latestData.size() == 0) {
                for (int j = hourOfDay; j >= 0; j--) {
                    ArrayList<NoiseModel> subGroup = new ArrayList<>();
                    // createPlaceholder adds one day to startMillis because, on the success paths,
                    // the range has already been moved back a day when rendering starts, so the
                    // placeholder lands on the day just loaded.
                    subGroup.add(createPlaceholder(this.startMillis, j));
                    dayGroups.add(0, subGroup);
                }
            } else {
                // For each hour from hourOfDay down to 0, only the last non-null group of
                // latestData is compared. A match is prepended and set to null; otherwise a
                // placeholder is prepended. For example, hourOfDay 3 with groups at 1h and 3h
                // gives a 0h placeholder, the 1h group, a 2h placeholder and the 3h group.
                for (int j = hourOfDay; j >= 0; j--) {
                    for (int i = latestData.size() - 1; i >= 0; i--) {
                        ArrayList<NoiseModel> subGroup = latestData.get(i);
                        if (subGroup != null) {
                            if (j == subGroup.get(0).getTimestamp().getHourOfDay()) {
                                dayGroups.add(0, subGroup);
                                latestData.set(i, null);
                            } else {
                                ArrayList<NoiseModel> empty = new ArrayList<>();
                                empty.add(createPlaceholder(this.startMillis, j));
                                dayGroups.add(0, empty);
                            }

                            break;
                        } else {
                            if (i == 0) {
                                ArrayList<NoiseModel> empty = new ArrayList<>();
                                empty.add(createPlaceholder(this.startMillis, j));
                                dayGroups.add(0, empty);
                                break;
                            }
                        }
                    }
                }
            }


            latestData.clear();

            // create list items
            if (isFirst) {
                Log.d("EventsBase", "latestData.size() raw = " + dayGroups.size());
                // Builds a view for every group. The last item, the latest hour, is wider by the
                // extra dimension and shows the slider.
                for (int i = 0; i < dayGroups.size(); i++) {

                    // item width
                    int extraWidth = activity.getResources().getDimensionPixelSize(R.dimen.additional_width_list_item_event_horizontal);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            itemWidth,
                            itemHeight);

                    if (i == dayGroups.size() - 1) {
                        param = new LinearLayout.LayoutParams(
                                itemWidth + extraWidth,
                                itemHeight);
                    }

                    RelativeLayout listItem = (RelativeLayout) inflater
                            .inflate(R.layout.list_item_noise, null, false);
                    listItem.setLayoutParams(param);

                    // getLayoutParams returns the params just set, so assigning the width here
                    // replaces the width passed to the constructor.
                    ViewGroup.LayoutParams viewParams = listItem.getLayoutParams();
                    if (i == dayGroups.size() - 1) {
                        // add slider
                        listItem.findViewById(R.id.layout_slider).setVisibility(View.VISIBLE);

                        // adjust item width
                        viewParams.width = extraWidth + activity.getResources().getDimensionPixelSize(R.dimen.width_list_item_event_horizontal);
                    } else {
                        viewParams.width = activity.getResources().getDimensionPixelSize(R.dimen.width_list_item_event_horizontal);
                    }

                    // get event timestamps
                    ArrayList<NoiseModel> timestamps = dayGroups.get(i);
                    // draw each event timestamp, noise container has calculated size according to list item
                    NoiseView eventItem = listItem.findViewById(R.id.noise_event);

                    // update time
                    TextView timeView = listItem.findViewById(R.id.tv_time);

                    String timeFormat = "hh:'00' a";
                    // time_format 1 selects a 24-hour label; otherwise the 12-hour pattern is used
                    // and lowercased. For example, an hour starting 21:15 shows as 09:00 pm, or as
                    // 21:00 in 24-hour mode.
                    int format = SharedPreferenceManager.getInstance().getInt("time_format", 0);
                    if(format == 1) {
                        timeFormat = "HH:'00'";
                    }
                    timeView.setText(formatTime(timestamps.get(0).getTimestamp().getMillis(), timeFormat).toLowerCase());

                    // draw data item
                    eventItem.setData(timestamps, itemWidth, noiseHeight);

                    // add item to container
                    listContainer.addView(listItem);
                }
            } else {
                // Only the groups prepended by this call get views. For example, 24 existing views
                // and 48 groups add 24 items, inserted at positions 0 to 23, so the views keep the
                // order of dayGroups.
                int index = 0;
                int childCount = listContainer.getChildCount();
                for (int i = 0; i < dayGroups.size() - childCount; i++) {

                    // item width
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            itemWidth,
                            itemHeight);

                    RelativeLayout listItem = (RelativeLayout) inflater
                            .inflate(R.layout.list_item_noise, null, false);
                    listItem.setLayoutParams(param);

                    ViewGroup.LayoutParams viewParams = listItem.getLayoutParams();
                    viewParams.width = activity.getResources().getDimensionPixelSize(R.dimen.width_list_item_event_horizontal);

                    // get event timestamps
                    ArrayList<NoiseModel> timestamps = dayGroups.get(i);
                    // draw each event timestamp, noise container has calculated size according to list item
                    NoiseView eventItem = listItem.findViewById(R.id.noise_event);

                    // update time
                    TextView timeView = listItem.findViewById(R.id.tv_time);

                    String timeFormat = "hh:'00' a";
                    int format = SharedPreferenceManager.getInstance().getInt("time_format", 0);
                    if(format == 1) {
                        timeFormat = "HH:'00'";
                    }
                    timeView.setText(formatTime(timestamps.get(0).getTimestamp().getMillis(), timeFormat).toLowerCase());

                    // draw data item
                    eventItem.setData(timestamps, itemWidth, noiseHeight);

                    // add item to container
                    if (i == 0) {
                        listContainer.addView(listItem, index);
                        index++;
                    } else {
                        listContainer.addView(listItem, index);
                        index++;
                    }
                }
            }

            // scroll to specific position
            scrollToPosition(isFirst);

            // update current date
            long mills = dayGroups.get(0).get(0).getTimestamp().getMillis();
            // The header shows the date of the first group, which is the oldest hour now in the
            // list.
            String time1 = DateTimeFormat.forPattern("dd MMM yyyy").print(mills);

            timeText.setText(time1);

            // Lets setBounds request the next older day.
            loaded = true;
        }
    }

    /**
     * Loads the range held in startMillis and endMillis. Cached events are used as they are, and
     * the range moves back a day straight away; only an empty cache leads to a server request,
     * which pages with pageOffset. isFirst is passed on to renderItems and picks the paging branch
     * below.
     */
    public void fetchEvents(boolean isFirst) {
        DateTime startTime = new DateTime(startMillis, DateTimeZone.UTC);
        DateTime endTime = new DateTime(endMillis, DateTimeZone.UTC);

        List<Event> dbEvents = eventStore.getEventsInRange(
                String.valueOf(this.deviceId),
                String.valueOf(startMillis),
                String.valueOf(endMillis)
        );

        Log.d("EventsBase", "start: " + startMillis + ", end: " + endMillis + ", isFirst: " + isFirst + ", event size: " + dbEvents.size());

        if (dbEvents.size() > 0) {

            for (int i = 0; i < dbEvents.size(); i++) {
                // the cached millis are printed in UTC, as the 'Z' says and parseUtcDate reads
                String str = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZoneUTC()
                        .print(dbEvents.get(i).getTimeStamp());
                eventTimes.add(CommonUtils.getInstance().parseUtcDate(str).getTime());
            }

            // A cached day is taken as complete, so no paging is done for it.
            this.startMillis = this.startMillis - 86400000L;
            this.endMillis = this.endMillis - 86400000L;
            renderItems(isFirst);
        } else {
            DeviceSettingsRequest request = new DeviceSettingsRequest(this.accountId, this.accountToken);
            request.setOffset(pageOffset);
            request.setLimit(100);
            request.setSubtitle("60");

            if (activity != null) {
                DeviceManager.getInstance(activity).getEventsByTime(
                        dateTimeFormatter.print(startTime),
                        dateTimeFormatter.print(endTime),
                        request,
                        response -> {
                            if (activity != null) {
                                EventItem[] events = response.getEvents();
                                if (events != null) {
                                    int totalEventInDay = response.getTotalEvents();
                                    // today's events are not stored in the database
                                    if (isToday(startMillis)) {
                                        for (EventItem eventItem : events) {
                                            eventTimes.add(CommonUtils.getInstance().parseUtcDate(eventItem.getTimeStamp()).getTime());
                                        }

                                    } else { // events of earlier days are also stored
                                        for (EventItem eventItem : events) {
                                            eventTimes.add(CommonUtils.getInstance().parseUtcDate(eventItem.getTimeStamp()).getTime());
                                            saveEvent(eventItem);
                                        }
                                    }

                                    if (activity != null) {
                                        activity.runOnUiThread(() -> {
                                            newEventCount += events.length;

                                            AppLog.debug("EventsBase", "isFirst=" + isFirst + "-totalNewEvent=" + newEventCount
                                                    + "-eventDetails.length=" + events.length
                                                    + "-totalEventInDay=" + totalEventInDay);

                                            // Paging continues while a page holds more than one
                                            // event and the running count is below the day's
                                            // total. With a total of 230, pages of 100 and 100
                                            // bring the offset to 2, and a third page of 30
                                            // reaches 230, which ends the day. The count and
                                            // offset are then reset, and the range moves back a
                                            // day before rendering.
                                            if (isFirst) {
                                                if (events.length > 1
                                                        && (newEventCount < totalEventInDay)) {

                                                    pageOffset++;
                                                    fetchEvents(true);
                                                } else {
                                                    pageOffset = 0;
                                                    loaded = true;

                                                    startMillis = startMillis - 86400000L;
                                                    endMillis = endMillis - 86400000L;
                                                    newEventCount = 0;
                                                    renderItems(true);
                                                }

                                            } else {

                                                if (events.length > 1
                                                        && (newEventCount < totalEventInDay)) {
                                                    pageOffset++;
                                                    fetchEvents(false);
                                                } else {
                                                    newEventCount = 0;
                                                    pageOffset = 0;
                                                    startMillis = startMillis - 86400000L;
                                                    endMillis = endMillis - 86400000L;
                                                    renderItems(false);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // Without an event array, the list is rendered as an older day
                                    // and the range is not moved.
                                    try {
                                        renderItems(false);
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        },
                        error -> {
                            // A failed request renders whatever has been collected, and rendering
                            // errors are ignored.
                            try {
                                renderItems(false);
                            } catch (Exception e) {

                            }
                        }
                );
            }
        }
    }

    /**
     * Formats epoch millis with Android's DateFormat in the device's default time zone.
     */
    private String formatTime(Long time, String pattern) {
        return DateFormat.format(pattern, time).toString();
    }

    /**
     * Scrolls to the end of the list or to the 23h item
     */
    private void scrollToPosition(final boolean toEnd) {
        // The scroll is posted to the view's queue rather than done at once. With 120 px items,
        // the older-day scroll goes to x = 2760, the left edge of the 24th view, which is the 23h
        // item of the day just prepended.
        if (scrollView != null) {
            scrollView.post(() -> {
                if (toEnd) {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                } else {
                    scrollView.scrollTo(itemWidth * 23, 0); // focus on 23h
                }
            });
        }
    }

    /**
     * Compares with today's midnight in the default zone, and only exact equality counts. Any
     * other range start is treated as an earlier day, so its events get saved.
     */
    private boolean isToday(long dbMillis) {
        DateTime now = DateTime.now(DateTimeZone.forID(new DateTime().getZone().getID())).withTimeAtStartOfDay();
        return dbMillis == now.getMillis();
    }

    /**
     * Stores one server event for the cache read by fetchEvents. The name gets the event value,
     * the value gets the alert as text, and the timestamp is stored as epoch millis.
     */
    private void saveEvent(EventItem eventItem) {
        long timestamp = CommonUtils.getInstance().parseIsoMillis(eventItem.getTimeStamp());
        Event dbEvent = new Event();
        // the cache is read back by device_id (getDeviceId), not by the row id
        dbEvent.setDeviceId(String.valueOf(deviceId));
        dbEvent.setName(eventItem.getValue());
        dbEvent.setValue(String.valueOf(eventItem.getAlert()));
        dbEvent.setTimeStamp(timestamp);
        dbEvent.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));
        eventStore.insertEvent(dbEvent);
    }

    /**
     * Writes the latest-event label. An event from today shows its time in the latest_event_time
     * template, an older event adds the short weekday name (for example 09:05 PM Mon) in the
     * at_time template, and null shows the no_sound text. time_format 1 switches both to 24-hour
     * time.
     */
    public void updateLatestEventText(EventItem latestEvent) {

        String format = "hh:mm a";
        if (latestEvent != null) {
            AppLog.debug("EventsBase", "event message: " + latestEvent.getAlertName());

            // The "today" test compares the year and day of year of the parsed time with those of
            // now.
            DateTime lastEventDate = DateTime.parse(latestEvent.getTimeStamp());
            DateTime currentDate = DateTime.now();
            if (currentDate.getYear() == lastEventDate.getYear()
                    && currentDate.getDayOfYear() == lastEventDate.getDayOfYear()) {
                int timeFormat = SharedPreferenceManager.getInstance().getInt("time_format", 0);
                if(timeFormat == 1) {
                    format = "HH:mm";
                }
                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(format)
                        .withZone(DateTimeZone.getDefault());

                String dateText = String.format(Locale.ENGLISH,
                        AppContext.getContext().getString(R.string.latest_event_time), dateFormatter.print(lastEventDate));
                latestEventText.setText(dateText);

            } else {
                int timeFormat = SharedPreferenceManager.getInstance().getInt("time_format", 0);
                if(timeFormat == 1) {
                    format = "HH:mm";
                }

                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(format + " EE")
                        .withZone(DateTimeZone.getDefault());

                String dateText = String.format(Locale.ENGLISH,
                        AppContext.getContext().getString(R.string.at_time), dateFormatter.print(lastEventDate));
                latestEventText.setText(dateText);
            }

        } else {
            latestEventText.setText(AppContext.getContext().getString(R.string.no_sound));
        }
    }

    /**
     * Builds an empty hour (detected false) for hour h of the day after start, so the list can
     * show hours without events. The date and hour are filled into the formt_time resource and
     * parsed with dd/MM/yyyy HH:mm:ss. If that fails, the same text is read as a date at the start
     * of the day, and if that also fails the placeholder keeps the current time.
     */
    public static NoiseModel createPlaceholder(long start, int h) {
        String date = DateTimeFormat.forPattern("dd/MM/yyyy").print(start + 86400000L);
        String time = String.format(AppContext.getContext().getString(R.string.formt_time), date, h);
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
        DateTime dateTime = DateTime.now();

        try {
            dateTime = formatter.parseDateTime(time);
        } catch (Exception ex) {
            AppLog.error("EventsBase", "Ex: " + ex.toString());
            try {
                LocalDate temp = formatter.parseLocalDate(time);
                dateTime = temp.toDateTimeAtStartOfDay();
            } catch (Exception e) {
                AppLog.error("EventsBase", "Ex 1: " + ex.toString());
            }
        }

        NoiseModel holder = new NoiseModel();
        holder.setTimestamp(dateTime);
        holder.setDetected(false);

        return holder;
    }
}
