/*
 * Loads the current day's air quality events for one device from the server in pages and draws
 * them on an AirQualityChartView. A shared instance comes from getInstance, then bind supplies the
 * activity, chart and device and reads the API key; loadFirstPage resets the paging state and
 * sends the first request. Each response is added to the events list, and on the activity's UI
 * thread either loadMore asks for the next page or, once paging stops, updateChart hands the whole
 * list to the chart. Failures and empty answers show a toast and draw whatever was loaded so far.
 */
package com.jalbebex.smartNursery.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.DeviceSettingsRequest;
import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.framework.api.response.EventsResponse;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.smartNursery.airPurifier.view.AirQualityChart;
import com.jalbebex.smartNursery.airPurifier.view.AirQualityChartView;
import com.jalbebex.smartNursery.callbacks.RegionListener;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AirEventManager implements Response.ErrorListener, Response.Listener<EventsResponse>, RegionListener
{
    private AirQualityChartView chartView;
    private Activity activity;
    /**
     * The activity that currently has a lifecycle callback registered, so binding the same
     * activity again does not register a second one.
     */
    private Activity watchedActivity;
    private DeviceDatabase service = DeviceDatabase.getInstance();
    /**
     * Events gathered across all pages of the current load; cleared only by loadFirstPage.
     */
    private ArrayList<AirQualityChart.TimeSegment> events = new ArrayList<>();
    private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
    private DateTime rangeStart;
    private DateTime rangeEnd;
    private boolean first = true;
    private String apiKey;
    private String deviceId;
    /**
     * Sent as the request offset and raised by one per further page; reset to 0 when a load ends.
     */
    private int offset;
    /**
     * Running total of items received in this load, compared against the server's total to decide
     * whether to page on.
     */
    private int loadedCount;
    private static AirEventManager instance; 

    public AirEventManager()
    {
        dateTimeFormatter.withZone(DateTimeZone.UTC);
    }

    /**
     * Lazily creates the one shared instance; synchronized so two threads cannot each create one.
     */
    public static synchronized AirEventManager getInstance()
    {
        if(instance == null)
        {
            instance = new AirEventManager();
        }
        return instance;
    }
    /**
     * Must run before loadFirstPage, which needs the API key and device id set here and
     * dereferences the chart. Rebinding replaces the previous activity and chart, and returning
     * this lets a load be chained.
     */
    public AirEventManager bind(Activity activity, AirQualityChartView chartView, String deviceId)
    {
        this.activity = activity;
        this.chartView = chartView;
        this.chartView.setListener(this);
        this.apiKey = SharedPreferenceManager.getInstance().getString("api_key",null);
        this.deviceId = deviceId;
        releaseOnDestroy(activity);
        return this;
    }

    /**
     * The callback is registered on the Application, so it hears about every activity and filters
     * for the bound one. It unregisters itself when that activity is destroyed and clears activity
     * and chartView only if they still belong to it, so a later bind to another activity keeps its
     * references.
     */
    private void releaseOnDestroy(final Activity bound)
    {
        if(bound == null || bound == watchedActivity) return;
        watchedActivity = bound;
        bound.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a)
            {
                if(a != bound) return;
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
                if(watchedActivity == bound) watchedActivity = null;
                if(activity == bound)
                {
                    activity = null;
                    chartView = null;
                }
            }
        });
    }
    @Override
    public void setBounds(int startThreshold, int stopThreshold, int startEvent, int stopEvent)
    {
    }

    public void loadFirstPage()
    {
        // Unless bind has supplied both values, nothing is requested.
        if(this.apiKey != null && this.deviceId != null)
        {
            first = true;
            offset  = 0;
            loadedCount = 0;
            this.events.clear();
            this.chartView.clear();

            // Today's range in local time, expressed in UTC
            DateTime dateTime = DateTime.now(DateTimeZone.forID(new DateTime().getZone().getID()));
            // The range runs from local midnight to the next local midnight, printed from the UTC
            // values with no zone suffix; in a UTC+2 zone it starts at 22:00 of the previous UTC
            // day.
            this.rangeStart = dateTime.withTimeAtStartOfDay().toDateTime(DateTimeZone.UTC);
            this.rangeEnd = dateTime.plusDays(1).withTimeAtStartOfDay().toDateTime(DateTimeZone.UTC);

            DeviceSettingsRequest request = new DeviceSettingsRequest(this.apiKey, deviceId);
            request.setLimit(100);
            request.setOffset(offset);
            request.setSubtitle("90");
            Log.e("AirEventManager","firstLoadEvent start : "+dateTimeFormatter.print(rangeStart) + " _ end : " + dateTimeFormatter.print(rangeEnd)+ " isFirst :"+first);
            DeviceManager.getInstance(AppContext.getContext()).getEventsByTime(dateTimeFormatter.print(rangeStart),dateTimeFormatter.print(rangeEnd),request,this,this);
        }

    }
    /**
     * Reuses the range and offset left by loadFirstPage and the previous response, so it only
     * makes sense within a load that loadFirstPage started.
     */
    public void loadMore()
    {
        if(this.apiKey != null && this.deviceId != null) {
            first = false;
            DeviceSettingsRequest request = new DeviceSettingsRequest(this.apiKey, deviceId);
            request.setOffset(offset);
            request.setLimit(100);
            request.setSubtitle("90");
            Log.e("AirEventManager","loadMoreEvent start : "+dateTimeFormatter.print(rangeStart) + " _ end : " + dateTimeFormatter.print(rangeEnd)+ " isFirst :"+first);
            DeviceManager.getInstance(AppContext.getContext()).getEventsByTime(dateTimeFormatter.print(rangeStart), dateTimeFormatter.print(rangeEnd), request, this, this);
        }

    }
    /**
     * A released chart, null after the activity was destroyed, is skipped.
     */
    private void updateChart()
    {
        if(chartView != null)
        {
            chartView.setDataObjects(events);
        }
    }

    /**
     * Called when a response is received.
     *
     * @param response
     */
    @Override
    public void onResponse(EventsResponse response)
    {
        EventItem[] eventDetails = response.getEvents();
        if(eventDetails != null)
        {
            Log.w("AirEventManager","eventDetails.length = "+eventDetails.length);

            if(first && eventDetails.length > 0)
            {

            }

            for(EventItem item : eventDetails)
            {
                AppLog.debug("AirEventManager", "Air event - Time: " + item.getTimeStamp() + " - Value: " + item.getValue()
                        + " - Value Int: " + item.getIntValue());
                // Timestamps become local date-times; contains relies on TimeSegment's equals, so
                // an event already seen in an earlier page is not added twice.
                AirQualityChart.TimeSegment ts = new AirQualityChart.TimeSegment(CommonUtils.getInstance().toLocalDateTime(item.getTimeStamp()), item.getIntValue());
                if(!this.events.contains(ts))
                    this.events.add(ts);
            }
            // With no bound activity, no further page is requested and the chart is not updated.
            if(activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Keep paging until all events have been loaded
                        loadedCount+=eventDetails.length;
                        // Example: with 250 total events and pages of 100, 100 and 50, loadedCount
                        // reaches 100 then 200 and offset becomes 1 then 2; at 250 paging stops,
                        // offset returns to 0 and the chart is drawn. A page of zero or one item
                        // also ends paging.
                        if(eventDetails.length > 1 && loadedCount < response.getTotalEvents())
                        {
                            offset++;
                            loadMore();
                        }
                        else
                        {
                            offset = 0;
                            updateChart();
                        }

                    }
                });
            }

        }
        else
        {
            // A response without an events array is treated as a failure: the chart shows what
            // earlier pages loaded and a toast reports the error.
            if(activity != null)
            {
                try
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            offset = 0;
                            updateChart();
                            Toast.makeText(AppContext.getContext(),AppContext.getContext().getString(R.string.error_load_air_quality_event),Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                catch (Exception e)
                {
                    AppLog.error("AirEventManager", e.getMessage());
                }

            }
        }

    }

    /**
     * Called when the request failed.
     *
     * @param error
     */
    @Override
    public void onErrorResponse(VolleyError error)
    {
        error.printStackTrace();
        try
        {
            // Only acts while an activity is bound; the chart is drawn with any pages already
            // loaded before the toast is shown.
            if(activity != null)
            {
                offset = 0;
                updateChart();
                Toast.makeText(AppContext.getContext(),AppContext.getContext().getString(R.string.error_load_air_quality_event),Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            AppLog.error("AirEventManager", e.getMessage());
        }

    }
}
