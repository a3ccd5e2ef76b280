/*
 * Binds one audio-monitoring device to a dashboard row. The row image is chosen from the device's
 * registration id prefix, and a tap on the main area opens the audio monitor details. bindDevice
 * sets the device field that click handlers and asynchronous callbacks read, updates status and
 * name, then calls loadLatestEvent. loadLatestEvent asks the server for today's events and shows
 * when sound was last detected. The light toggle sends a command through the shared session
 * manager, and the dashboard's loading indicator stays up until one of this holder's response
 * callbacks hides it. Replies are matched against the currently bound device because the list
 * recycles holders.
 */
package com.jalbebex.smartNursery.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.DeviceSettingsRequest;
import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.projector.view.StateView;
import com.jalbebex.smartNursery.projector.view.StatusView;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.smartNurseryMain.DeviceSettingsActivity;
import com.jalbebex.smartNursery.smartNurseryMain.NotificationAcitvity;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ModelSpecificAudioMonitoringHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener, MqttSessionManager.CommandCallback {

    private final ImageView deviceImage;
    private final StatusView statusView;
    private final StateView lightView;
    private final StateView musicView;
    private final TextView deviceNameView;

    private RelativeLayout dreamMissionLayout;
    private AudioMonitoringDevice device;
    private DeviceDatabase statusReporter;
    /**
     * Shared singleton used to publish light commands. Replies arrive through this holder's
     * CommandCallback methods.
     */
    private MqttSessionManager commandService;

    /**
     * Dashboard that provides the loading indicator and starts the detail and settings screens.
     */
    private DashBoardActivity activity;
    private TextView eventTimeView;
    private SharedPreferenceManager preferences;
    /**
     * Read once when the holder is built. A key saved afterwards is not picked up, and a missing
     * key is sent on as null.
     */
    private String apiKey;
    private ImageView settingsImage;

    public ModelSpecificAudioMonitoringHolder(View rowView,
                                              DashBoardActivity dashboardActivity) {
        super(rowView);
        this.commandService = MqttSessionManager.getInstance();
        this.statusReporter = DeviceDatabase.getInstance();
        this.deviceImage = rowView.findViewById(R.id.layout_row_audio_monitoring_img_device);
        this.statusView = rowView.findViewById(R.id.statusView);
        this.lightView = rowView.findViewById(R.id.stateViewLight);
        this.musicView = rowView.findViewById(R.id.statusViewMusic);
        this.deviceNameView = rowView.findViewById(R.id.textViewDeviceName);
        dreamMissionLayout = rowView.findViewById(R.id.rl_dreammission);
        eventTimeView = rowView.findViewById(R.id.layout_row_audio_monitoring_tv_time_detection);

        // The lambda reads the device field when tapped, so it uses the device bound at that
        // moment, or null before the first bind.
        rowView.findViewById(R.id.row_am_162_imv_setting).setOnClickListener(view -> {
            CommonUtils.openAudioSettings(dashboardActivity, device);
        });

        preferences = SharedPreferenceManager.getInstance();
        // Clears the stored latest_melody value each time the list creates a new holder of this
        // type.
        preferences.remove2("latest_melody");
        apiKey = preferences.getString("api_key", null);
        settingsImage = rowView.findViewById(R.id.img_setting);
        activity = dashboardActivity;
    }

    public void bindDevice(AudioMonitoringDevice device) {
        this.device = device;

        String deviceId = SharedPreferenceManager.getInstance().getString("reboot_device_id", null);
        // Order of checks: a stored reboot id equal to the session key, ignoring case, shows
        // connecting. Otherwise display status 3 shows power off. Otherwise availability is shown
        // and also written to the device database as Online or Offline.
        if (deviceId != null && !deviceId.isEmpty() && device.getSessionKey().equalsIgnoreCase(deviceId)) {
            statusView.showConnecting();
        } else if (device.getDisplayStatus() == 3) {
            statusView.showPowerOff();
        } else {
            statusView.setAudioMonitorStatus(device.getDevice().isAvailable());
            // Record the current online state
            statusReporter.updateDeviceStatus(
                    device.getDevice().getRegistrationId(),
                    device.getDevice().isAvailable() ? "Online" :
                            "Offline");
        }

        deviceNameView.setText(device.getDevice().getName());

        // These are reset on every bind because the holder may be reused for another device. The
        // light control stays hidden but still receives clicks if it is shown.
        lightView.setVisibility(View.GONE);
        musicView.setVisibility(View.GONE);
        lightView.setOnClickListener(this);
        dreamMissionLayout.setOnClickListener(this);
        settingsImage.setOnClickListener(this);
        // Pick the device image from the registration id prefix
        if (device.getDevice().getRegistrationId().startsWith("070162")) {
            // Prefixes other than these two set no drawable, so a recycled row keeps the image of
            // the device it showed before.
            deviceImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.audio_monitoring));
        } else if (device.getDevice().getRegistrationId().startsWith("070163")) {
            deviceImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.mbp_163_dashboard));
        }
        // Called on every bind, so each rebind issues a new server request.
        loadLatestEvent();
    }

    private DateTimeFormatter formatter;
    private long startOfDayMillis;
    private long endOfDayMillis;
    /**
     * Holds the first event of the last non-empty reply. Empty or failed replies leave it
     * unchanged.
     */
    private EventItem latestEvent;

    /**
     * Fetches events between local midnight today and local midnight tomorrow, then shows the
     * first one or the no-sound text.
     */
    private void loadLatestEvent() {
        DateTime now = DateTime.now(DateTimeZone.forID(new DateTime().getZone().getID()));
        DateTime startOfDay = now.withTimeAtStartOfDay();
        // Taking plusDays(1) before withTimeAtStartOfDay keeps the end bound on the next midnight
        // even on days that are shorter or longer than 24 hours.
        DateTime endOfDay = now.plusDays(1).withTimeAtStartOfDay();

        startOfDayMillis = startOfDay.getMillis();
        endOfDayMillis = endOfDay.getMillis();

        formatter = DateTimeFormat
                .forPattern("yyyy-MM-dd'T'HH:mm:ss");
        formatter.withZone(DateTimeZone.UTC);

        DeviceSettingsRequest request = new DeviceSettingsRequest(apiKey, device.getDevice().getRegistrationId());
        // At most 100 events, starting from offset 0.
        request.setLimit(100);
        request.setOffset(0);
        request.setSubtitle("60");

        // Both bounds are converted to UTC, so the printed strings hold UTC wall time with no
        // offset. Example: at UTC-5, local midnight prints as 05:00:00 the same day, and the end
        // bound as 05:00:00 the next day.
        DateTime startTime = new DateTime(Long.valueOf(startOfDayMillis), DateTimeZone.UTC);
        DateTime endTime = new DateTime(Long.valueOf(endOfDayMillis), DateTimeZone.UTC);
        final String startTimeStr = formatter.print(startTime);
        final String endTimeStr = formatter.print(endTime);

        // Captured so the callbacks can tell, by reference comparison, whether this row has since
        // been rebound to another device.
        final AudioMonitoringDevice requestDevice = device;
        DeviceManager deviceManager = DeviceManager.getInstance(AppContext.getContext());
        deviceManager.getEventsByTime(
                startTimeStr,
                endTimeStr,
                request,
                response -> {
                    // A null or empty array shows the no-sound text. A reply for a device that
                    // is no longer bound to this row is ignored.
                    if (requestDevice != device) {
                        return;
                    }
                    EventItem[] eventItems = response.getEvents();
                    if (eventItems != null) {
                        // Logged only after the stale check, so the name shown is the device the
                        // request was made for.
                        AppLog.debug("AudioMonitoringHolder","Device: " + device.getDevice().getName() + ", Event size: " +eventItems.length);
                        if (eventItems.length > 0) {
                            // The first event in the server's order is treated as the latest.
                            latestEvent = eventItems[0];
                            showEventTime(latestEvent);
                        } else {
                            showEventTime(null);
                        }
                    } else {
                        showEventTime(null);
                    }
                }, error -> {
                    // Printed before the stale check, so errors from replaced requests are still
                    // logged.
                    error.printStackTrace();
                    if (requestDevice != device) {
                        return;
                    }
                    // A failure while setting the fallback text is ignored.
                    try {
                        showEventTime(null);
                    } catch (Exception e) {
                        //ignore
                    }

                });
    }


    /**
     * Builds the detection text from an event's timestamp, or shows the no-sound text for null.
     * The parameter is an event despite its name.
     */
    private void showEventTime(EventItem device) {

        if (device != null) {
            DateTime eventTime = DateTime.parse(device.getTimeStamp());
            DateTime current = DateTime.now();
            // An event on today's calendar day, by year and day-of-year, shows only its time.
            // Older or later events add the short weekday.
            if (current.getYear() == eventTime.getYear() &&
                    current.getDayOfYear() == eventTime.getDayOfYear()) {
                DateTimeFormatter formatter;
                int timeFormat = SharedPreferenceManager.getInstance().getInt("time_format", 0);
                // A stored time_format of 1 gives the 24-hour clock. Any other value, with 0 as
                // the default, gives the 12-hour clock with AM/PM. Example: 09:30 in the evening
                // reads 21:30 or 09:30 PM.
                if (timeFormat == 1) {
                    formatter = DateTimeFormat.forPattern("HH:mm").withZone(DateTimeZone.getDefault());
                } else {
                    formatter = DateTimeFormat.forPattern("hh:mm a").withZone(DateTimeZone.getDefault());
                }
                // The formatter's default zone converts the parsed instant to the device's local
                // time.
                String eventTimeStr = formatter.print(eventTime);
                // The resource template receives the time string. Locale.ENGLISH only affects how
                // the format call renders it.
                String lastDetection = String.format(Locale.ENGLISH, AppContext.getContext().getString(R.string.latest_event_time), eventTimeStr);
                eventTimeView.setText(lastDetection);
            } else {
                DateTimeFormatter formatter;
                int timeFormat = SharedPreferenceManager.getInstance().getInt("time_format", 0);
                if (timeFormat == 1) {
                    // Example: 21:30 on an earlier day reads 21:30 Tue, or 09:30 PM Tue in 12-hour
                    // mode, in an English default locale.
                    formatter = DateTimeFormat.forPattern("HH:mm EE").withZone(DateTimeZone.getDefault());
                } else {
                    formatter = DateTimeFormat.forPattern("hh:mm a EE").withZone(DateTimeZone.getDefault());
                }
                String eventTimeStr = formatter.print(eventTime);
                String lastDetection = String.format(Locale.ENGLISH, AppContext.getContext().getString(R.string.at_time), eventTimeStr);
                eventTimeView.setText(lastDetection);
            }
        } else {
            eventTimeView.setText(AppContext.getContext().getString(R.string.no_sound));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.stateViewLight) {
            // No command is sent when no device is bound or the device is offline.
            if (device == null || !device.getDevice().isAvailable())
                return;

            EventParams eventParams = new EventParams();
            // Send the mode opposite to the current light state
            if (lightView.getState())
            {
                commandService.publishCommand(device.getDevice().getRegistrationId(),
                        "led_set&value=mood_light&mode=0",
                        this);
                AnalyticsTracker.getInstance().logEvent("Light_color_changed","Light_color_changed",eventParams);
            }
            else
            {
                commandService.publishCommand(device.getDevice().getRegistrationId(),
                        "led_set&value=mood_light&mode=1",
                        this);
                AnalyticsTracker.getInstance().logEvent("Light_color_changed","Light_color_changed",eventParams);
            }

            // Hidden again by whichever response callback fires first.
            if (activity != null)
                activity.showLoading();

            // Flipped locally before the device replies, so the next tap sends the other mode.
            lightView.setState(!lightView.getState());
        } else if (v.getId() == R.id.rl_dreammission) {
            // Opens the audio monitor details for this registration id.
            activity.openAudioMonitorDetails(device.getDevice().getRegistrationId(), false);
        } else if (v.getId() == R.id.textViewSettings) {
            CommonUtils.openSettingsForDevice(activity, device.getDevice().getRegistrationId(), 1505);
        } else if (v.getId() == R.id.textViewNotifications) {
            Intent notificationIntent = new Intent(activity,
                    NotificationAcitvity.class);
            notificationIntent.putExtra("noise_detection",
                    device.getVoxLevel());
            notificationIntent.putExtra("reg_id", device.getDevice().getRegistrationId());
            notificationIntent.putExtra("device_mac", device.getDevice().getMacAddress());
            activity.startActivity(notificationIntent);
        } else if (v.getId() == R.id.img_setting) {
            Intent intent = new Intent(activity, DeviceSettingsActivity.class);
            // Prefixing an empty string makes the extra a String. A null id would arrive as the
            // text null.
            intent.putExtra("DEVICE_ID", "" + device.getDevice().getRegistrationId());
            intent.putExtra("DEVICE_NAME", device.getDevice().getName());
            intent.putExtra("DEVICE_FIRMWARE", device.getDevice().getFirmwareVersion());
            intent.putExtra("DEVICE_MAC", device.getDevice().getMacAddress());
            activity.startActivity(intent);
        }
    }

    /**
     * Hides the loading indicator for any command reply. The command fields and value are not
     * checked.
     */
    @Override
    public void onResponseWithValue(String regId, String cmdSent, String command,
                                    String subCommand, String value) {
        if (activity != null)
            activity.hideLoading();
    }

    /**
     * Reply without a value: the loading indicator is hidden the same way.
     */
    @Override
    public void onResponse(String regId, String cmdSent, String command,
                           String subCommand) {
        if (activity != null)
            activity.hideLoading();
    }
}
