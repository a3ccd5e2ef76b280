/*
 * Binds one audio monitoring device to a dashboard list row and turns taps on its music and night
 * light icons into text commands published through the MQTT session manager. bindDevice fills the
 * status, temperature and name views, asks the device manager for today's events, then redraws the
 * two toggle icons. Commands leave through sendCommand, which shows the dashboard loading
 * indicator. Replies arrive in onResponseWithValue, or in onResponse, which this class treats as a
 * timeout, and both are posted to the UI thread. Reply handling updates the shared device object,
 * can chain a further command (fetch the list, then play its first song) and hides the loading
 * indicator.
 */
package com.jalbebex.smartNursery.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.DeviceSettingsRequest;
import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.audioMonitoring.model.ResponseEntry;
import com.jalbebex.smartNursery.audioMonitoring.model.SoundStatus;
import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.projector.view.StatusView;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.thermometer.util.TemperatureUtils;
import com.jalbebex.smartNursery.thermometer.views.ConfirmListener;
import com.jalbebex.smartNursery.thermometer.views.MessageDialog;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.MediaManager;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Acts as both the click listener for its own icons and the command callback, so the instance that
 * sends a command also receives its reply; the device and mode fields must match the row currently
 * bound.
 */
public class AudioMonitoringViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MqttSessionManager.CommandCallback {

    /**
     * The device currently bound. bindDevice replaces it whenever the RecyclerView reuses this
     * holder, which is why the event callbacks compare against it.
     */
    private AudioMonitoringDevice device;
    private DeviceDatabase deviceStatusTracker;
    private TextView deviceNameText;
    private TextView temperatureText;
    private TextView temperatureUnitText;
    private ImageView deviceImage;
    private ImageView musicButton;
    private ImageView nightLightButton;
    private TextView timeDetectionText;
    private EventItem latestEvent;
    private SharedPreferenceManager preferences;
    /**
     * Read once at construction and may be null if nothing is stored; it is passed into every
     * event request.
     */
    private String apiKey;
    /**
     * Song mode used to look up and request songs. bindDevice sets it from the device type, and
     * setMusicPlaying overwrites it with its mode argument when playback starts.
     */
    private int mode;
    private DashBoardActivity dashboard;
    private StatusView statusView;

    public AudioMonitoringViewHolder(View itemView, DashBoardActivity dashboard) {
        super(itemView);

        deviceStatusTracker = DeviceDatabase.getInstance();
        statusView = itemView.findViewById(R.id.statusView);
        deviceImage = itemView.findViewById(R.id.row_am_163_img_device);
        musicButton = itemView.findViewById(R.id.row_am_163_img_music);
        nightLightButton = itemView.findViewById(R.id.row_am_163_img_nigh_light);
        deviceNameText = itemView.findViewById(R.id.row_am_163_tv_device_name);
        timeDetectionText = itemView.findViewById(R.id.layout_row_audio_monitoring_tv_time_detection);
        temperatureText = itemView.findViewById(R.id.row_am_163_tv_temperature);
        temperatureUnitText = itemView.findViewById(R.id.row_am_163_tv_temp_unit);
        // The lambda reads the device field at click time, so it opens settings for whichever
        // device is bound then, not the one bound at construction.
        itemView.findViewById(R.id.row_am_163_imv_setting).setOnClickListener(view -> CommonUtils.openAudioSettings(dashboard, device));

        preferences = SharedPreferenceManager.getInstance();
        preferences.remove("latest_melody");
        apiKey = preferences.getString("api_key", null);

        deviceImage.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        nightLightButton.setOnClickListener(this);
        this.dashboard = dashboard;
    }

    /**
     * Must run before any click or callback, because those dereference device. Status precedence:
     * a pending reboot for this session key shows connecting; otherwise display status 3 shows
     * power off; otherwise availability decides, and it is also written to the device database as
     * Online or Offline.
     */
    public void bindDevice(AudioMonitoringDevice device) {
        this.device = device;
        mode = this.device.getDeviceType();
        boolean isRebooting = false;
        String id = SharedPreferenceManager.getInstance().getString("reboot_device_id", null);
        if (id != null && !id.isEmpty()) {
            // Compared case-insensitively against the session key, not the registration id.
            isRebooting = device.getSessionKey().equalsIgnoreCase(id);
        }
        if (isRebooting) {
            statusView.showConnecting();
        } else {
            if (device.getDisplayStatus() == 3)
                statusView.showPowerOff();
            else {
                statusView.setAudioMonitorStatus(device.getDevice().isAvailable());
                deviceStatusTracker.updateDeviceStatus(device.getDevice().getRegistrationId(), device.getDevice().isAvailable() ? "Online" : "Offline");
            }
        }

        String text;
        // A stored unit of 1 selects Fahrenheit; any other value, including the default 0, shows
        // Celsius.
        if (SharedPreferenceManager.getInstance().getInt("audio_setting_temperature_unit", 0) == 1) {
            text = AppContext.getContext().getString(R.string.fahrenheit_degree, TemperatureUtils.celsiusToFahrenheitText(device.getTemperature()));
            temperatureUnitText.setText(dashboard.getString(R.string.fahrenheit));
        } else {
            text = AppContext.getContext().getString(R.string.celsius_degree, String.valueOf(device.getTemperature()));
            temperatureUnitText.setText(AppContext.getContext().getString(R.string.celsius));
        }


        temperatureText.setText(text);

        deviceNameText.setText(device.getDevice().getName());
        // Nothing here clears the detection text; it changes only when the event reply or error
        // callback runs for this same device.
        loadLatestEvent();
        refreshToggleStates();
    }

    /**
     * Music shows on only when the device is enabled and the mode is not 3. setIconState also
     * forces both icons off while the device is unavailable.
     */
    private void refreshToggleStates() {
        setIconState(musicButton, device.isEnabled() && mode != 3);
        setIconState(nightLightButton, device.isLightOn());
    }

    /**
     * Loads the latest event of today for this device
     */
    public void loadLatestEvent() {
        // Range from the start of today to the start of tomorrow
        DateTime now = DateTime.now(DateTimeZone.forID(new DateTime().getZone().getID()));
        // Requests this device's events between local midnight today and local midnight tomorrow,
        // and shows the first one returned, or the no-sound text if there is none or the request
        // fails.
        DateTime start = now.withTimeAtStartOfDay();
        DateTime to = now.plusDays(1).withTimeAtStartOfDay();
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
        DateTimeFormatter dateFormatter = dateTimeFormatter.withZone(DateTimeZone.UTC);
        DeviceSettingsRequest deviceSettingsRequest = new DeviceSettingsRequest(apiKey, device.getDevice().getRegistrationId());
        // Asks for up to 100 events starting at offset 0, although only the first is used.
        deviceSettingsRequest.setLimit(100);
        deviceSettingsRequest.setOffset(0);
        deviceSettingsRequest.setSubtitle("60");

        // The local midnight bounds are converted to UTC instants before printing. In a zone at
        // UTC+2, today's 00:00 local is sent as the previous day at 22:00:00, and tomorrow's 00:00
        // as today at 22:00:00.
        DateTime utcStartTime = new DateTime(start.getMillis(), DateTimeZone.UTC);
        DateTime utcEndTime = new DateTime(to.getMillis(), DateTimeZone.UTC);
        String from = dateFormatter.print(utcStartTime);
        String tos = dateFormatter.print(utcEndTime);

        // Captures the device this request was made for. Both callbacks drop the reply if the
        // holder has since been rebound to another device, so a late reply cannot overwrite
        // another row.
        final AudioMonitoringDevice boundDevice = device;
        DeviceManager.getInstance(AppContext.getContext()).getEventsByTime(from, tos, deviceSettingsRequest, response -> {
            if (boundDevice != device) return;
            EventItem[] events = response.getEvents();
            if (events != null) {
                Log.w("163Holder", events.length + "");
                // A null or empty array shows the no-sound text. The first element is taken as the
                // latest, so this depends on the order the server returns.
                if (events.length > 0) {
                    latestEvent = events[0];
                    Log.w("163Holder", "Got latest event. Event time " + latestEvent.getTimeStamp());
                    showLatestEvent(latestEvent);
                } else {
                    showLatestEvent(null);
                }
            } else {
                showLatestEvent(null);
            }
        }, error -> {
            // The stack trace is printed before the rebinding check, so errors for stale requests
            // are still logged.
            error.printStackTrace();
            if (boundDevice != device) return;
            // An exception while showing the fallback text is logged rather than thrown out of the
            // callback.
            try {
                showLatestEvent(null);
            } catch (Exception ex) {
                AppLog.error("163Holder", ex.getMessage());
            }
        });
    }

    /**
     * A null event shows the no-sound text. Otherwise the alert name is set first and is then
     * replaced by the formatted time text once the timestamp parses.
     */
    private void showLatestEvent(EventItem latestEvent) {
        if (latestEvent != null) {
            Log.w("163Holder", "update event message" + latestEvent.getAlertName());
            timeDetectionText.setText(latestEvent.getAlertName());
            DateTime eventTime = DateTime.parse(latestEvent.getTimeStamp());
            DateTime currentTime = DateTime.now();
            // Compares the calendar year and day of year of the two DateTime values. An event from
            // yesterday at 23:50 therefore takes the weekday branch.
            if (currentTime.getYear() == eventTime.getYear() && currentTime.getDayOfYear() == eventTime.getDayOfYear()) {
                // Same day, get the hour
                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(SharedPreferenceManager.getInstance().getInt("time_format", 0) == 1 ? "HH:mm" : "hh:mm a").withZone(DateTimeZone.getDefault());
                String lastEventTime = String.format(Locale.ENGLISH, AppContext.getContext().getString(R.string.latest_event_time), dateTimeFormatter.print(eventTime));
                timeDetectionText.setText(lastEventTime);
            } else {
                // Not the same day, add the weekday
                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(SharedPreferenceManager.getInstance().getInt("time_format", 0) == 1 ? "HH:mm EE" : "hh:mm a EE").withZone(DateTimeZone.getDefault());
                String lastEventTime = String.format(Locale.ENGLISH, AppContext.getContext().getString(R.string.at_time), dateTimeFormatter.print(eventTime));
                timeDetectionText.setText(lastEventTime);

            }
        } else {
            timeDetectionText.setText(AppContext.getContext().getString(R.string.no_sound));
        }
    }


    /**
     * Music and night light taps do nothing while the device is unavailable. The icon is flipped
     * at once, before any reply; the device flags change only when a reply confirms, and the
     * failure and timeout handlers redraw from those flags, which undoes the flip.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.row_am_163_img_device: {
                dashboard.openDeviceDetail(device.getDevice().getRegistrationId(), false);
            }
            break;
            case R.id.row_am_163_img_music:
                if (device.getDevice().isAvailable()) {
                    setIconState(musicButton, !device.isEnabled());
                    // Always passes mode 0, so starting playback resets the holder's mode to 0,
                    // whatever device type was bound.
                    setMusicPlaying(!device.isEnabled(), 0);
                }
                break;
            case R.id.row_am_163_img_nigh_light:
                if (device.getDevice().isAvailable()) {
                    setIconState(nightLightButton, !device.isLightOn());
                    setMoodLightOn(!device.isLightOn());
                }
                break;
        }
    }

    /**
     * Starts or stops music playback
     */
    private void setMusicPlaying(boolean playing, int mode) {
        // Stopping sends media_stop. Starting looks up cached songs for the mode and device MAC:
        // if a first song is cached it is played directly; otherwise the media list is requested,
        // and the reply handler then plays the list's first entry. The analytics event is logged
        // for every start attempt, before any reply arrives.
        String command = null;
        if (!playing) {
            command = "media_stop";
            sendCommand(command);
        } else {
            // Get the song with the current mode;
            this.mode = mode;
            List<AudioMonitoringDevice.SongObject> songObjectList = SongDatabase.getInstance().getSongsByType(this.mode, device.getDevice().getMacAddress());
            String song = null;
            if (songObjectList != null && songObjectList.size() > 0) {
                song = songObjectList.get(0).getName();
            }
            if (!TextUtils.isEmpty(song)) {
                // For example, song a.mp3 in mode 0 gives media_play&value=a.mp3&mode=0.
                command = String.format(Locale.US, "media_play&value=%s&mode=%d", song,
                        this.mode);
                sendCommand(command);
            } else {
                // setup is fixed at 0; the reply is routed to handleLullabyList.
                command = String.format(Locale.US, "get_media_list&setup=%d&mode=%d",
                        0, this.mode);
                sendCommand(command);
            }
            EventParams params = new EventParams();
            AnalyticsTracker.getInstance().logEvent("Lullaby_played", "Lullaby_played", params);
        }
    }

    /**
     * Mood light command
     */
    private void setMoodLightOn(boolean isOn) {
        // Sends led_set with mode=on or mode=off and logs the same analytics event either way.
        // When the reply arrives, the new light state is read back from this raw command text.
        EventParams params = new EventParams();
        Log.d("163Holder", "onCheckedChanged");
        String command;
        if (isOn) {
            command = "led_set&value=mood_light&mode=on";
            sendCommand(command);
            AnalyticsTracker.getInstance().logEvent("Light_color_changed", "Light_color_changed", params);

        } else {
            command = "led_set&value=mood_light&mode=off";
            sendCommand(command);
            AnalyticsTracker.getInstance().logEvent("Light_color_changed", "Light_color_changed", params);

        }

    }


    /**
     * Picks the drawable from the id of the view passed in, so only the music and night light
     * icons are handled. An unavailable device always gets the off icon, whatever state is passed.
     */
    private void setIconState(ImageView imageView, boolean state) {
        if (!device.getDevice().isAvailable())
            state = false;
        switch (imageView.getId()) {
            case R.id.row_am_163_img_music:
                imageView.setImageResource(state ? R.drawable.ic_music_on : R.drawable.ic_music_off);
                break;
            case R.id.row_am_163_img_nigh_light:
                imageView.setImageResource(state ? R.drawable.ic_nigh_light_on : R.drawable.ic_nigh_light_off);
                break;
        }
    }

    /**
     * Send command without showing the loading indicator
     */
    private void sendBackgroundCommand(String command) {
        // Unlike sendCommand, leaves the loading indicator as it is, and logs instead of
        // publishing when the device or its session key is missing.
        AppLog.debug("163Holder", "background send_cmd=" + command);
        if (device != null && device.getSessionKey() != null) {
            MqttSessionManager.getInstance().publishCommand(device.getSessionKey(), command, this);
        } else {
            AppLog.error("163Holder", device == null ? "device null" : "regId null");
        }

    }

    /**
     * Send command
     */
    private void sendCommand(String command) {
        // Shows the loading indicator and publishes to the device's session key with this holder
        // as the callback; the reply and timeout handlers below hide the indicator again.
        AppLog.debug("163Holder", "send_cmd=" + command);
        if (dashboard != null)
            dashboard.showLoading();
        MqttSessionManager.getInstance().publishCommand(device.getSessionKey(), command, this);
    }

    /**
     * Dispatches on the command name in the reply: get_media_list and led_set are matched by
     * prefix, media_play and media_stop by substring. It always runs on the UI thread, posted
     * there by onResponseWithValue.
     */
    private void handleCommandResponse(final String command, final String controlValue, final String rawCommand) {
        AppLog.debug("163Holder", "control_value - cmd : " + command + " _ value : " + controlValue);
        if (command.startsWith("get_media_list")) {
            // A missing parse result or error code -1 counts as failure. Any other code, including
            // other negative ones, goes to handleLullabyList.
            SoundStatus soundStatus = SoundStatus.parse(controlValue);
            // Check error code
            if (soundStatus == null || soundStatus.getError() == -1) {
                // Error
                Toast.makeText(AppContext.getContext(), R.string.load_media_failed, Toast.LENGTH_SHORT)
                        .show();
                dashboard.hideLoading();
            } else {
                handleLullabyList(soundStatus);
            }

        } else if (command.contains("media_play")) {
            handleMediaResult(ResponseEntry.parse(controlValue));
            dashboard.hideLoading();
        } else if (command.contains("media_stop")) {
            ResponseEntry responseEntry = ResponseEntry.parse(controlValue);
            // Only error code 0 clears the playing flag and the song name. In either case the
            // music icon is redrawn from the flag, which reverts the optimistic flip when the stop
            // failed.
            if (responseEntry != null && responseEntry.getError() == 0) {
                device.setEnabled(false);
                device.setSongName(null);
            } else {
                // Stop failed
                Toast.makeText(AppContext.getContext(), R.string.error_msg, Toast.LENGTH_SHORT).show();

            }
            setIconState(musicButton, device.isEnabled());
            dashboard.hideLoading();
        } else if (command.startsWith("led_set")) {
            dashboard.hideLoading();
            // Success requires the control value to be exactly "0". The light state is then taken
            // from the sent command, so mode=on stores on and mode=off stores off.
            if (!controlValue.equals("0")) {
                // Error changing status. Revert icon state
                setIconState(nightLightButton, device.isLightOn());
                ToastUtils.showToast(dashboard, R.string.error_msg);
            } else {
                device.setLightOn(rawCommand.contains("mode=on"));
            }
        }
    }

    /**
     * Handle media result response
     */
    private void handleMediaResult(ResponseEntry responseEntry) {
        // Error 0 stores the song name, its position and the mode from the reply's type field,
        // then redraws both toggles. -4 asks whether to reload the list. -6 and any other code
        // redraw the music icon from the unchanged flag and show a toast.
        dashboard.hideLoading();
        if (null == responseEntry) {
            AppLog.error("163Holder", "-3 command value null");
        } else {
            // In case 0 the type goes through Integer.parseInt, which throws NumberFormatException
            // if it is null or not numeric.
            switch (responseEntry.getError()) {
                case 0:
                    device.setMelody(responseEntry.getName());
                    device.setPosition(responseEntry.getPos());
                    // Store the current mode
                    device.setDeviceType(Integer.parseInt(responseEntry.getType()));
                    device.setSongName(responseEntry.getName());
                    device.updateListenFlag();
                    DeviceInfo.getInstance().setFirmwareVersion(responseEntry.getName());
                    refreshToggleStates();
                    break;
                case -6:
                    setIconState(musicButton, device.isEnabled());
                    ToastUtils.showToast(R.string.device_is_busy);
                    break;
                case -4: {
                    // On confirm, the cached songs for the current mode and device are deleted and
                    // the list is requested again, which leads back through handleLullabyList.
                    // Cancel only redraws the music icon.
                    new MessageDialog<>(dashboard)
                            .setOkText(dashboard.getString(R.string.ok))
                            .setCancelText(dashboard.getString(R.string.cancel))
                            .setMessage(dashboard.getString(R.string.play_file_not_found))
                            .setCallback(new ConfirmListener() {
                                @Override
                                public void onConfirm(Object data) {
                                    reloadMediaList((String) data);
                                }

                                @Override
                                public void onCancel(Object data) {
                                    refreshMusicToggle((String) data);
                                }

                                /**
                                 * Reload the current media list
                                 */
                                public void reloadMediaList(String dialogText) {
                                    SongDatabase.getInstance().deleteSongsByType(mode, device.getDevice().getMacAddress());
                                    sendCommand(String.format(Locale.US, "get_media_list&setup=%d&mode=%d",
                                            0, mode));
                                }

                                /**
                                 * Cancel reloading media list
                                 */
                                public void refreshMusicToggle(String dialogText) {
                                    setIconState(musicButton, device.isEnabled());
                                }
                            })
                            .show();
                }
                break;
                default:
                    setIconState(musicButton, device.isEnabled());
                    ToastUtils.showToast(R.string.play_lullaby_failed);
                    break;
            }

        }
    }

    /**
     * For error 0 with a non-empty list, stores the list and plays its first name in the reply's
     * mode, leaving the loading indicator up for that second command. Error -11 in mode 0 retries
     * in mode 2 without touching the indicator. Every other outcome shows a toast and hides the
     * indicator.
     */
    private void handleLullabyList(SoundStatus soundStatus) {
        AppLog.debug("163Holder", "parse lullaby list size: " + soundStatus.getSize());
        if (soundStatus != null) {
            switch (soundStatus.getError()) {
                case 0:
                    // Success
                    if (soundStatus.getSize() > 0) {
                        device.setSessionId(soundStatus.getSize());
                        // List not empty, send play command with the first element
                        if (soundStatus.getNames() != null && soundStatus.getNames().size() > 0) {
                            // The whole list is written to the song database before the first name
                            // is sent for playback.
                            String song = soundStatus.getNames().get(0);
                            // Store to db
                            saveLullabyList(soundStatus);
                            String command = String.format(Locale.ENGLISH, "media_play&value=%s&mode=%d",
                                    song, soundStatus.getMode());
                            sendCommand(command);
                        }
                    } else {
                        // List is empty
                        ToastUtils.showToast(R.string.lullaby_list_empty);
                        dashboard.hideLoading();
                    }
                    break;
                case -11:
                    // Nothing found in mode 0, request the list of mode 2
                    if (soundStatus.getMode() == 0) {
                        // Sends get_media_list&setup=0&mode=2; its reply returns through
                        // handleCommandResponse like the first request did.
                        String command = String.format(Locale.ENGLISH, "get_media_list&setup=%d&mode=%d", 0, 2);
                        sendBackgroundCommand(command);
                    } else {
                        ToastUtils.showToast(R.string.lullaby_list_empty);
                        dashboard.hideLoading();
                    }
                    break;
                case -12:
                    // Empty list
                    if (soundStatus.getSize() == 0) {
                        // List empty
                        ToastUtils.showToast(R.string.lullaby_list_empty);
                        dashboard.hideLoading();
                    } else {
                        Toast.makeText(AppContext.getContext(), R.string.load_media_failed, Toast.LENGTH_SHORT)
                                .show();
                        dashboard.hideLoading();
                    }
                    break;
                default:
                    Toast.makeText(AppContext.getContext(), R.string.load_media_failed, Toast.LENGTH_SHORT)
                            .show();
                    dashboard.hideLoading();
                    break;
            }
        }
        // Runs after every outcome, including those that chain another command, so the music icon
        // reflects the current flag even while a play is still pending.
        device.updateListenFlag();
        setIconState(musicButton, device.isEnabled());
    }


    /**
     * Save lullaby list to db
     */
    private void saveLullabyList(SoundStatus soundStatus) {
        // Records the list size in a preference keyed by the mode as text and scoped to the MAC.
        // It then replaces the stored songs: it deletes those for the holder's mode and device and
        // saves one song object per name, tagged with the reply's mode and the login email. Any
        // exception is logged, and the remaining steps are skipped.
        if (soundStatus != null) {
            try {
                // Save
                AppLog.debug("163Holder", "save list size: " + soundStatus.getSize() + ", type: " + soundStatus.getMode() + ", device music ver: " + device.getMaxVolume());

                // For example, mode 2 with 5 songs stores 5 under key "2", scoped to the device
                // MAC.
                SharedPreferenceManager.getInstance().setScopedInt(soundStatus.getMode() + "", device.getDevice().getMacAddress(), soundStatus.getSize());

                if (soundStatus.getSize() > 0 && soundStatus.getNames() != null) {
                    SongDatabase.getInstance().deleteSongsByType(mode, device.getDevice().getMacAddress());
                    String userId = SharedPreferenceManager.getInstance().getStringOrEmpty("login_email");
                    for (int i = 0; i < soundStatus.getNames().size(); i++) {
                        SongDatabase.getInstance().saveSong(MediaManager.buildSongObject(device.getMaxVolume(), soundStatus.getNames().get(i), soundStatus.getMode(), device.getDevice().getMacAddress(), userId));

                    }
                }
            } catch (Exception ex) {
                AppLog.error("163Holder", ex.getMessage());
            }
        }

    }

    /**
     * Receives the device's reply and posts the handling to the UI thread, because it touches
     * views and toasts. Without a dashboard, the reply is dropped.
     */
    @Override
    public void onResponseWithValue(String regId, String command, String controlValue, String receivedTime, String rawCommand) {
        AppLog.debug("163Holder", "res mac=" + regId + "-command=" + command + "-value=" + controlValue + "-time=" + receivedTime + "-rawCmd=" + rawCommand);
        if (dashboard != null)
            try {
                dashboard.runOnUiThread(() -> handleCommandResponse(command, controlValue, rawCommand));
            } catch (Exception ex) {
                AppLog.error("163Holder", ex.getMessage());
            }

    }

    /**
     * Treated as a timeout. It hides the loading indicator, redraws the affected icon from the
     * unchanged device flags to undo the optimistic flip made in onClick, and shows a matching
     * toast; for a failed play, both toggles are redrawn. A get_media_list timeout only hides the
     * indicator.
     */
    @Override
    public void onResponse(String regId, String command, String receivedTime, String rawCommand) {
        Log.d("163Holder", "onCommandTimeout mac=" + regId + "-command=" + command + "-time=" + receivedTime + "-rawCmd=" + rawCommand);
        if (dashboard != null)
            try {
                dashboard.runOnUiThread(() -> {
                    dashboard.hideLoading();
                    // Handle timeout
                    if (command.contains("media_play")) {
                        // Failed to play
                        refreshToggleStates();
                        Toast.makeText(AppContext.getContext(), R.string.play_lullaby_failed, Toast.LENGTH_SHORT)
                                .show();
                    } else if (command.contains("media_stop")) {
                        setIconState(musicButton, device.isEnabled());
                        Toast.makeText(AppContext.getContext(), R.string.stop_lullaby_failed, Toast.LENGTH_SHORT)
                                .show();
                    } else if (command.contains("led_set")) {
                        setIconState(nightLightButton, device.isLightOn());
                        Toast.makeText(AppContext.getContext(), R.string.change_nigh_light_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            } catch (Exception ex) {
                AppLog.error("163Holder", ex.getMessage());
            }
    }

}
