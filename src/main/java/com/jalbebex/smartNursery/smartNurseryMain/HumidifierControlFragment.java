/*
 * Drives one humidifier's control screen: it reads the device id, name and timezone from the
 * fragment arguments, sends power, mist-level and timer commands through the shared
 * MqttSessionManager, and redraws the controls from the device's cached status. Each user action
 * raises a loading overlay and publishes a command with this fragment as the callback.
 * onResponseWithValue then applies the change, updates the cached HumidifierStatus, stores an
 * Event in DeviceDatabase and logs analytics, while onResponse moves the switches back and shows a
 * timeout message. Settings-change events from the EventBus, received between onStart and onStop,
 * run updateStatus for the matching device and hide the overlay. The powerState and timerState
 * fields, with -1 for unknown, are shared by all these paths, and the switch listeners check them
 * so that a switch moved by code sends no command.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartNursery.adapter.HumidifierStatus;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.humidifier.ScheduleActivity;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.mqtt.SessionManager;
import com.jalbebex.smartNursery.projector.view.AirFilterChangeWarningView;
import com.jalbebex.smartNursery.projector.view.StatusView;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.widgets.slider.TimerSlider;
import com.jalbebex.smartnursery.R;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every command this fragment publishes names it as the callback, so replies to them arrive in
 * onResponseWithValue or onResponse.
 */
public class HumidifierControlFragment extends Fragment implements View.OnClickListener, MqttSessionManager.CommandCallback {

    ImageView levelIcon1, levelIcon2, levelIcon3, levelIcon4;
    private Switch powerSwitch, timerSwitch;
    private TimerSlider timerSlider;
    private TextView levelLabel1, levelLabel2, levelLabel3, levelLabel4, timerValue, timerTitle, powerStateLabel, timerStateLabel;
    private StatusView statusView;
    private AirFilterChangeWarningView airFilterWarningView;
    private String deviceId = null, deviceName = null;
    private MqttSessionManager deviceController;
    private String apiKey;
    private DeviceDatabase deviceService;
    /**
     * Mist level of the last level icon tapped, 1 to 4. The response handler draws and stores this
     * value rather than one taken from the reply; -1 means no icon has been tapped yet.
     */
    private int mistLevel = -1;
    /**
     * Timer length last requested, which the response handler treats as hours, with 0 meaning off;
     * -1 until a timer command is made.
     */
    private int selectedTimer = -1;
    /**
     * Countdown that shows the remaining timer. It is cancelled on stop, on destroy and before a
     * new one is started.
     */
    private CountDownTimer countDownTimer;
    /**
     * Device timezone from the arguments. It is only forwarded to ScheduleActivity.
     */
    private float timezone;
    /**
     * Set in onCreate from the latest stored air-filter event or by onAirFilterChanged, and
     * cleared when the user confirms the change in the dialog.
     */
    private boolean airFilterChangeDetected = false;

    private RelativeLayout loadingLayout;
    private ImageView animImage;

    /**
     * Last known power state (1 on, 0 off) and timer value; -1 means not known yet. The switch
     * listeners compare against these, so a switch moved by code to match the known state
     * publishes nothing.
     */
    private int powerState = -1, timerState = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("OnBoardActivity", "onCreate");

        deviceService = DeviceDatabase.getInstance();

        apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);

        deviceController = MqttSessionManager.getInstance();

        // The arguments are optional. Without them deviceId stays null, so the id checks in both
        // event handlers ignore every event, and timezone defaults to 0.0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("device_id_key", null);
            deviceName = bundle.getString("device_name_key", null);
            timezone = bundle.getFloat("device_timezone", 0.0f);
        }

        // Only the newest air-filter event for this device and the signed-in email counts. A value
        // of "1" means a change is pending, so a later "0" written by sendAirFilterChange keeps
        // the warning off when the screen is next created.
        Event event = deviceService.getLatestEvent(deviceId, "action_air_filter_change", SharedPreferenceManager
                .getInstance().getString("login_email", null));

        if (event != null && event.getValue() != null && event.getValue().equals("1")) {
            airFilterChangeDetected = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.content_on_board, container, false);

        // Id and name are read again from the arguments here; timezone keeps the value read in
        // onCreate.
        Bundle bundle = getArguments();

        if (bundle != null) {
            deviceId = bundle.getString("device_id_key", null);
            deviceName = bundle.getString("device_name_key", null);
        }

        if (deviceName != null) {
            TextView deviceNameView = (TextView) convertView.findViewById(R.id.humidifier_name);
            deviceNameView.setText(deviceName);
        }

        timerValue = (TextView) convertView.findViewById(R.id.timer_value);
        timerTitle = (TextView) convertView.findViewById(R.id.timer_label);
        statusView = (StatusView) convertView.findViewById(R.id.humidifier_status);
        statusView.setTextColor(R.color.white);
        airFilterWarningView = (AirFilterChangeWarningView) convertView.findViewById(R.id.humidifier_low_water_status);

        powerStateLabel = (TextView) convertView.findViewById(R.id.humidifier_on_off_label);
        timerStateLabel = (TextView) convertView.findViewById(R.id.timer_on_off_label);

        Toolbar myToolbar = (Toolbar) convertView.findViewById(R.id.toolbar);
        // The toolbar is hidden when the fragment sits inside DashBoardActivity and shown in any
        // other host activity.
        if (getActivity() instanceof DashBoardActivity) {
            myToolbar.setVisibility(View.GONE);
        } else {
            myToolbar.setVisibility(View.VISIBLE);
        }

        levelIcon1 = (ImageView) convertView.findViewById(R.id.level_1);
        levelIcon2 = (ImageView) convertView.findViewById(R.id.level_2);
        levelIcon3 = (ImageView) convertView.findViewById(R.id.level_3);
        levelIcon4 = (ImageView) convertView.findViewById(R.id.level_4);

        levelLabel1 = (TextView) convertView.findViewById(R.id.level_label_1);
        levelLabel2 = (TextView) convertView.findViewById(R.id.level_label_2);
        levelLabel3 = (TextView) convertView.findViewById(R.id.level_label_3);
        levelLabel4 = (TextView) convertView.findViewById(R.id.level_label_4);

        timerSlider = (TimerSlider) convertView.findViewById(R.id.timer_slider);
        // Moving the slider publishes a new timer at once with the slider's value. The response
        // handler later treats selectedTimer as hours.
        timerSlider.setOnTimerChangeListener((seconds) -> {
            Log.d("OnBoardActivity", "Selected duration:" + seconds);
            selectedTimer = seconds;
            setLoading(true);
            deviceController.publishCommand(deviceId, "set_timer&value=" + selectedTimer, this);
        });
        // The slider stays disabled until the timer switch is turned on while the device is
        // powered.
        timerSlider.setEnable(false);

        powerSwitch = (Switch) convertView.findViewById(R.id.humidifier_switch_button);
        // A toggle publishes power_on or power_off only when the known state differs or is
        // unknown. Code that sets powerState before moving the switch, as in enableControls,
        // disableControls and onResponse, therefore triggers no command.
        powerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) {
                if (powerState == 0 || powerState == -1) {
                    setLoading(true);
                    deviceController.publishCommand(deviceId, "power_on", HumidifierControlFragment.this);
                }
            } else {
                if (powerState == 1 || powerState == -1) {
                    setLoading(true);
                    deviceController.publishCommand(deviceId, "power_off", HumidifierControlFragment.this);
                }
            }

        });

        timerSwitch = (Switch) convertView.findViewById(R.id.timer_switch_button);
        // The timer can only be turned on while powerState is 1; otherwise the switch is put back
        // off. With no known running timer (timerState 0 or -1) it requests a default of
        // selectedTimer = 1, which the response handler runs as a one-hour countdown.
        timerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (powerState == 1) {
                    timerSlider.setEnable(true);

                    if (timerState != 0 && timerState != -1) {
                        timerSwitch.setChecked(true);
                    } else {
                        selectedTimer = 1;
                        setLoading(true);
                        deviceController.publishCommand(deviceId, "set_timer&value=" + selectedTimer,
                                HumidifierControlFragment.this);

                    }
                } else {
                    timerSwitch.setChecked(false);
                }
            } else {
                // Turning the timer off disables the slider and publishes a zero timer unless the
                // known timer is already 0. A power_off reply unchecks this switch, so when the
                // switch was on and a timer was running or unknown, set_timer&value=0 is sent too.
                timerSlider.setEnable(false);
                if (timerState > 0 || timerState == -1) {
                    selectedTimer = 0;
                    setLoading(true);
                    deviceController.publishCommand(deviceId, "set_timer&value=" + selectedTimer,
                            HumidifierControlFragment.this);
                }
            }
        });

        loadingLayout = (RelativeLayout) convertView.findViewById(R.id.loading_layout);
        animImage = (ImageView) convertView.findViewById(R.id.anim_image);

        // All four level icons share onClick, which tells them apart by view id.
        levelIcon1.setOnClickListener(this);
        levelIcon2.setOnClickListener(this);
        levelIcon3.setOnClickListener(this);
        levelIcon4.setOnClickListener(this);

        // The overlay stays up until a settings event or a command reply hides it.
        setLoading(true);

        TextView schedule = (TextView) convertView.findViewById(R.id.schedule);
        // The schedule screen receives the device id and timezone as extras.
        schedule.setOnClickListener(v -> {
            Intent scheduleIntent = new Intent(getActivity(), ScheduleActivity.class);
            scheduleIntent.putExtra("Device_ID", deviceId);
            scheduleIntent.putExtra("device_timezone", timezone);
            startActivity(scheduleIntent);
        });

        return convertView;
    }

    /**
     * Shows the loading overlay with a spinning image, or stops the animation and hides the
     * overlay. Each published command turns it on; each reply, timeout or settings event turns it
     * off.
     */
    private void setLoading(boolean showLoading) {
        if (showLoading) {
            loadingLayout.setVisibility(View.VISIBLE);
            Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_rotate);
            animImage.startAnimation(rotation);
        } else {
            animImage.clearAnimation();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the cached HumidifierStatus for deviceId to the controls. getCount() carries the
     * reported power state and getTimer() a remaining time treated as seconds. When either returns
     * -1, nothing was reported and the local state is kept.
     */
    private void updateStatus(String deviceId) {
        HumidifierStatus humidifier = (HumidifierStatus) deviceController.getDevice(deviceId);
        statusView.setStatus(humidifier.getDevice().isAvailable());

        // powerState is updated before the controls are redrawn, so the switch changes they make
        // find the new state in the listener and publish nothing.
        if (humidifier.getCount() != -1 && powerState != (humidifier.getCount())) {
            powerState = humidifier.getCount();

            switch (powerState) {
                case -1:
                    Log.d("HumidifierViewHolder", "Humidifier status: Error ");
                    disableControls();
                    break;
                case 1:
                    Log.d("HumidifierViewHolder", "Humidifier status: On ");
                    // enableControls is skipped when the switch is already on, which also keeps it
                    // from resetting the highlighted level to 1.
                    if (!powerSwitch.isChecked()) {
                        enableControls();
                    }
                    break;
                case 0:
                    Log.d("HumidifierViewHolder", "Humidifier status: Off ");
                    disableControls();
                    break;
            }
        } else {
            // Nothing new was reported. An unknown state keeps the controls off, and a known state
            // just re-aligns the power switch.
            if (powerState == -1) {
                disableControls();
            } else {
                powerSwitch.setChecked((powerState == 1) ? true : false);
            }
        }


        // The mist level is drawn only while the device reports power on, and values outside 1 to
        // 4 leave the icons as they are. This block runs after the power block, so it overrides
        // the level-1 default that enableControls draws.
        if (humidifier.getCount() == 1) {
            if (humidifier.getMistLevel() != -1) {
                Log.d("HumidifierViewHolder", "" + humidifier.getMistLevel());
                switch (humidifier.getMistLevel()) {
                    case 1:
                        showLevel1();
                        break;

                    case 2:
                        showLevel2();
                        break;

                    case 3:
                        showLevel3();
                        break;

                    case 4:
                        showLevel4();
                        break;
                }
            }
        }

        Log.d("Hum1 Timer 1", String.valueOf(timerState));
        // A reported timer is applied only when it differs from timerState, so a running countdown
        // is not restarted on every settings event. When power is known to be off, a non-zero
        // timer is recorded in timerState but not shown.
        if (humidifier.getTimer() != -1 &&
                timerState != humidifier.getTimer()) {
            Log.d("HumidifierViewHolder", "" + humidifier.getTimer());
            timerState = humidifier.getTimer();
            Log.d("Hum1 Timer 2", String.valueOf(timerState));

            if (timerState == 0) { /* Timer in off state */
                timerSwitch.setChecked(false);
                timerStateLabel.setText(R.string.off);
                timerStateLabel.setTextColor(getResources().getColor(R.color.lighter_gray));
                // a countdown still running stops with the device's timer
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // A negative length only resets the display to 00:00:00 in grey.
                startCountdown(-1, 0);
            } else if (powerState != 0) { /* Timer is set and power is not off */
                timerSwitch.setChecked(true);
                timerStateLabel.setText(R.string.on);
                timerStateLabel.setTextColor(getResources().getColor(R.color.main_blue));
                // The slider position is the remaining time rounded up to whole hours, minus one.
                // For example, 5400 s gives ceil(1.5) = 2 hours and slider position 1.
                int hour = (int) Math.ceil(timerState / 3600d);
                int seconds = (int) (hour - 1.0d);
                Log.d("Hum1 Set", String.valueOf(seconds));
                timerSlider.setTimer(seconds);
                // The countdown runs for the reported seconds converted to milliseconds and ticks
                // every second.
                startCountdown(timerState * 1000, 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume shows the air-filter dialog again while the flag is still set, then raises
        // the overlay until fresh status arrives.
        showAirFilterWarning();

        setLoading(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop, and the subscriber methods below
        // run on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // The countdown stops together with the subscription. This leaves the time display frozen
        // until a changed timer is reported or a timer command succeeds.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("OnBoardActivity", "onDestroy");
        super.onDestroy();

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification favoritesMessage) {
        Log.e("OnBoardActivity", "RemovalEvent received. regId=" + favoritesMessage.getTitle());
        if (favoritesMessage.getTitle() != null && (deviceId != null) && deviceId.equals(favoritesMessage.getTitle())) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.removed_device_message, favoritesMessage.getMessage
                        ()), Toast.LENGTH_LONG)
                        .show();
                startActivity(new Intent(getActivity(), DashBoardActivity.class));
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionEvent(SessionEvent event) {

        // A settings-change event carries the device in one of three payload forms: a plain id
        // String, a CommandEntry with a MAC address, or a PendingCommand whose uuid is reduced
        // with extractDeviceId. Any other payload leaves deviceId null, so no status update
        // happens.
        if (event.getType() == SessionEventType.HUMIDIFIER_SETTINGS_CHANGE) {

            Log.i("OnBoardActivity", "Humidifier device properties loaded");

            String deviceId = null;

            if (event.getPayload() instanceof String) {
                deviceId = (String) event.getPayload();
            } else if (event.getPayload() instanceof MqttSessionManager.CommandEntry) {
                MqttSessionManager.CommandEntry commandEntry = (MqttSessionManager.CommandEntry) event.getPayload();
                deviceId = commandEntry.getMacAddress();
            } else if (event.getPayload() instanceof SessionManager.PendingCommand) {
                SessionManager.PendingCommand pendingCommand = (SessionManager.PendingCommand) event.getPayload();
                deviceId = CommonUtils.getInstance().extractDeviceId(pendingCommand.getUuid());
            }

            // The incoming id is compared with this fragment's id after extractDeviceId. Only the
            // PendingCommand form has the same reduction applied to the incoming side.
            if (deviceId != null && this.deviceId != null && deviceId.equals(CommonUtils.getInstance().extractDeviceId
                    (this.deviceId))) {
                updateStatus(deviceId);
            }

            // The overlay is hidden for every settings-change event, including events for other
            // devices.
            setLoading(false);

        } else if (event.getType() == SessionEventType.MQTT_COMMAND_TIMEOUT && getActivity() != null) {
            try {
                getActivity().runOnUiThread(() -> {
                    String deviceId = null;

                    if (event.getPayload() instanceof String) {
                        deviceId = (String) event.getPayload();
                    } else if (event.getPayload() instanceof MqttSessionManager.CommandEntry) {
                        MqttSessionManager.CommandEntry commandEntry = (MqttSessionManager.CommandEntry) event.getPayload();
                        deviceId = commandEntry.getMacAddress();
                    } else if (event.getPayload() instanceof SessionManager.PendingCommand) {
                        SessionManager.PendingCommand pendingCommand = (SessionManager.PendingCommand) event.getPayload();
                        deviceId = CommonUtils.getInstance().extractDeviceId(pendingCommand.getUuid());
                    }

                    if (deviceId != null && this.deviceId != null && deviceId.equals(CommonUtils.getInstance()
                            .extractDeviceId
                                    (this.deviceId))) {

                        Toast.makeText(getActivity(), AppContext.getContext().getResources().getString(R.string
                                .error_message_timeout), Toast
                                .LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                setLoading(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The overlay goes up before the id check. The tapped level is kept in mistLevel so that
        // onResponseWithValue can draw and record it once the device replies.
        setLoading(true);

        switch (v.getId()) {
            case R.id.level_1:
                mistLevel = 1;
                deviceController.publishCommand(deviceId, "set_mist_level&value=1", this);
                break;

            case R.id.level_2:
                mistLevel = 2;
                deviceController.publishCommand(deviceId, "set_mist_level&value=2", this);
                break;

            case R.id.level_3:
                mistLevel = 3;
                deviceController.publishCommand(deviceId, "set_mist_level&value=3", this);
                break;

            case R.id.level_4:
                mistLevel = 4;
                deviceController.publishCommand(deviceId, "set_mist_level&value=4", this);
                break;

            default:
                break;
        }
    }

    @Override
    public void onResponseWithValue(String deviceId, String command, String uuid, String value, String message) {

        HumidifierStatus humidifier = (HumidifierStatus) deviceController.getDevice(deviceId);

        setLoading(false);

        if ("set_mist_level&value=".startsWith(command)) {

            // The level drawn and stored is the one remembered from the tap, not a value from the
            // reply. A mistLevel of -1 draws nothing but is still logged and stored.
            switch (mistLevel) {
                case 1:
                    showLevel1();
                    break;

                case 2:
                    showLevel2();
                    break;

                case 3:
                    showLevel3();
                    break;

                case 4:
                    showLevel4();
                    break;
            }

            EventParams eventParams = new EventParams();
            AnalyticsTracker.getInstance().logEvent("Humidifier", "mist_level_" + mistLevel, eventParams);

            humidifier.setMistLevel(mistLevel);

            Event data = new Event();
            data.setDeviceId(this.deviceId);
            data.setName(command);
            // The value is stored with a leading space; for example, level 3 is saved as " 3".
            data.setValue(" " + mistLevel);
            data.setTimeStamp(System.currentTimeMillis());
            data.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));

            deviceService.insertEvent(data);

        } else if ("power_on".startsWith(command)) {
            // powerState is set before enableControls checks the switch, so its listener sees
            // state 1 and publishes nothing.
            powerState = 1;
            humidifier.setPower(powerState);
            enableControls();

            Event data = new Event();
            data.setDeviceId(this.deviceId);
            data.setName(command);
            data.setValue("1");
            data.setTimeStamp(System.currentTimeMillis());
            data.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));

            deviceService.insertEvent(data);

            EventParams eventParams = new EventParams();
            AnalyticsTracker.getInstance().logEvent("Humidifier", "power_on", eventParams);

        } else if ("power_off".startsWith(command)) {
            // powerState is set to 0 before disableControls unchecks the switch, so its listener
            // publishes nothing.
            powerState = 0;
            humidifier.setPower(powerState);
            disableControls();

            Event data = new Event();
            data.setDeviceId(this.deviceId);
            data.setName(command);
            data.setValue("0");
            data.setTimeStamp(System.currentTimeMillis());
            data.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));

            deviceService.insertEvent(data);

            // Power off also turns the timer switch off. If that switch was on and a timer was
            // running or unknown, its listener publishes set_timer&value=0.
            timerSwitch.setChecked(false);

            // A second event under the power_off name records the last selected timer value.
            data = new Event();
            data.setDeviceId(this.deviceId);
            data.setName(command);
            data.setValue("" + selectedTimer);
            data.setTimeStamp(System.currentTimeMillis());
            data.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));

            deviceService.insertEvent(data);

            EventParams eventParams = new EventParams();
            AnalyticsTracker.getInstance().logEvent("Humidifier", "power_off", eventParams);

        } else if ("set_timer&value=".startsWith(command)) {
            // Any running countdown is stopped before the new timer is shown.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            if (selectedTimer == 0) {
                // A zero timer only resets the display, because the countdown was already
                // cancelled above.
                startCountdown(-1, 1000);
                timerStateLabel.setText(R.string.off);
                timerStateLabel.setTextColor(getResources().getColor(R.color.lighter_gray));
                EventParams eventParams = new EventParams();
                AnalyticsTracker.getInstance().logEvent("Humidifier", "Timer_off", eventParams);
            } else {
                timerStateLabel.setText(R.string.on);
                timerStateLabel.setTextColor(getResources().getColor(R.color.main_blue));
                // Slider positions start at 0 for one hour, and the countdown length is hours
                // times 3,600,000 ms. For example, 2 hours gives position 1 and 7,200,000 ms.
                timerSlider.setTimer(selectedTimer - 1);
                startCountdown(selectedTimer * 60 * 60 * 1000, 1000);
                EventParams eventParams = new EventParams();
                AnalyticsTracker.getInstance().logEvent("Humidifier", "Timer_On_" + selectedTimer, eventParams);
            }

            // timerState now holds the selected hour count, so later updateStatus calls compare
            // the reported timer against it.
            humidifier.setTimer(selectedTimer);
            timerState = selectedTimer;
            Event data = new Event();
            data.setDeviceId(this.deviceId);
            data.setName(command);
            data.setValue("" + selectedTimer);
            data.setTimeStamp(System.currentTimeMillis());
            data.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));

            deviceService.insertEvent(data);

            Log.d("Hum1 Timer Response", String.valueOf(timerState));
        }
    }

    @Override
    public void onResponse(String deviceId, String command, String uuid, String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                setLoading(false);
                if ("power_on".startsWith(command)) {
                    // The command did not complete, so the switch goes back to its earlier
                    // position. powerState is treated as the reverted state during the reversal and
                    // then restored, so the switch listener publishes nothing for it.
                    int previousPowerState = powerState;
                    powerState = 0;
                    powerSwitch.setChecked(false);
                    powerState = previousPowerState;
                } else if ("power_off".startsWith(command)) {
                    int previousPowerState = powerState;
                    powerState = 1;
                    powerSwitch.setChecked(true);
                    powerState = previousPowerState;
                } else if (message.equalsIgnoreCase("set_timer&value=0")) {
                    timerSwitch.setChecked(true);
                } else if (message.equalsIgnoreCase("set_timer&value=")) {
                    timerSwitch.setChecked(false);
                }
                Toast.makeText(getActivity(), AppContext.getContext().getResources().getString(R.string
                        .error_message_timeout), Toast
                        .LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Shows a countdown of miliSeconds in hh:mm:ss, ticking every interval ms. A length of zero or
     * less only shows 00:00:00 in grey and leaves any running countdown for the caller to cancel;
     * a positive length replaces the running countdown.
     */
    private void startCountdown(long miliSeconds, int interval) {
        if (miliSeconds <= 0) {
            timerValue.setText("00:00:00");
            timerValue.setTextColor(getActivity().getResources().getColor(R.color.lighter_gray));
            timerTitle.setTextColor(getActivity().getResources().getColor(R.color.lighter_gray));
        } else {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            countDownTimer = new CountDownTimer(miliSeconds, interval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Hours, leftover minutes and leftover seconds are taken from the remaining
                    // time. For example, 5,400,000 ms gives 1 hour, 90 - 60 = 30 minutes and 5400
                    // - 5400 = 0 seconds, shown as 01:30:00.
                    timerValue.setText("" + String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS
                            .toHours(millisUntilFinished), TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours
                            (millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit
                            .MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                    timerValue.setTextColor(getActivity().getResources().getColor(R.color.main_blue));
                    timerTitle.setTextColor(getActivity().getResources().getColor(R.color.main_blue));
                }

                @Override
                public void onFinish() {
                    // At the end only the text is reset; the blue colours set by the ticks stay
                    // until the display is next reset.
                    timerValue.setText("00:00:00");
                }
            }.start();
        }
    }

    /**
     * Puts the screen into the powered-off look: power switch unchecked, all level icons and
     * labels disabled, off images and grey text. If the switch was on and powerState is -1, the
     * switch listener publishes power_off; with powerState 0 it publishes nothing.
     */
    private void disableControls() {
        powerSwitch.setChecked(false);
        levelIcon1.setEnabled(false);
        levelIcon2.setEnabled(false);
        levelIcon3.setEnabled(false);
        levelIcon4.setEnabled(false);

        levelLabel1.setEnabled(false);
        levelLabel2.setEnabled(false);
        levelLabel3.setEnabled(false);
        levelLabel4.setEnabled(false);
        powerStateLabel.setText(getString(R.string.off));
        powerStateLabel.setTextColor(getResources().getColor(R.color.lighter_gray));

        levelIcon1.setImageResource(R.drawable.level1_off);
        levelIcon2.setImageResource(R.drawable.level2_off);
        levelIcon3.setImageResource(R.drawable.level3_off);
        levelIcon4.setImageResource(R.drawable.level4_off);

        levelLabel1.setTextColor(getResources().getColor(R.color.lighter_gray));
        levelLabel2.setTextColor(getResources().getColor(R.color.lighter_gray));
        levelLabel3.setTextColor(getResources().getColor(R.color.lighter_gray));
        levelLabel4.setTextColor(getResources().getColor(R.color.lighter_gray));
    }

    /**
     * Puts the screen into the powered-on look: enables the level icons and labels, highlights
     * level 1 as the default, shows the on label and checks the power switch. Checking the switch
     * publishes nothing once powerState is 1.
     */
    private void enableControls() {
        levelIcon1.setEnabled(true);
        levelIcon2.setEnabled(true);
        levelIcon3.setEnabled(true);
        levelIcon4.setEnabled(true);
        showLevel1();
        levelLabel1.setEnabled(true);
        levelLabel2.setEnabled(true);
        levelLabel3.setEnabled(true);
        levelLabel4.setEnabled(true);
        powerStateLabel.setText(getString(R.string.on));
        powerStateLabel.setTextColor(getResources().getColor(R.color.main_blue));
        powerSwitch.setChecked(true);
    }

    /**
     * Each showLevel method draws one level icon in its on image with a blue label, and the other
     * three in their off images with grey labels.
     */
    private void showLevel1() {
        levelIcon1.setImageResource(R.drawable.level1_on);
        levelIcon2.setImageResource(R.drawable.level2_off);
        levelIcon3.setImageResource(R.drawable.level3_off);
        levelIcon4.setImageResource(R.drawable.level4_off);

        levelLabel1.setTextColor(getResources().getColor(R.color.main_blue));
        levelLabel2.setTextColor(getResources().getColor(R.color.lighter_gray));
        levelLabel3.setTextColor(getResources().getColor(R.color.lighter_gray));
        levelLabel4.setTextColor(getResources().getColor(R.color.lighter_gray));
    }

    private void showLevel2() {
        levelIcon1.setImageResource(R.drawable.level1_off);
        levelIcon2.setImageResource(R.drawable.level2_on);
        levelIcon3.setImageResource(R.drawable.level3_off);
        levelIcon4.setImageResource(R.drawable.level4_off);

        levelLabel1.setTextColor(getResources().getColor(R.color.lighter_gray));
        levelLabel2.setTextColor(getResources().getColor(R.color.main_blue));
        levelLabel3.setTextColor(getResources().getColor(R.color.lighter_gray));
        levelLabel4.setTextColor(getResources().getColor(R.color.lighter_gray));
    }

    private void showLevel3() {
        levelIcon1.setImageResource(R.drawable.level1_off);
        levelIcon2.setImageResource(R.drawable.level2_off);
        levelIcon3.setImageResource(R.drawable.level3_on);
        levelIcon4.setImageResource(R.drawable.level4_off);

        levelLabel1.setTextColor(getResources().getColor(R.color.lighter_gray));
        levelLabel2.setTextColor(getResources().getColor(R.color.lighter_gray));
        levelLabel3.setTextColor(getResources().getColor(R.color.main_blue));
        levelLabel4.setTextColor(getResources().getColor(R.color.lighter_gray));
    }

    private void showLevel4() {
        levelIcon1.setImageResource(R.drawable.level1_off);
        levelIcon2.setImageResource(R.drawable.level2_off);
        levelIcon3.setImageResource(R.drawable.level3_off);
        levelIcon4.setImageResource(R.drawable.level4_on);

        levelLabel1.setTextColor(getResources().getColor(R.color.lighter_gray));
        levelLabel2.setTextColor(getResources().getColor(R.color.lighter_gray));
        levelLabel3.setTextColor(getResources().getColor(R.color.lighter_gray));
        levelLabel4.setTextColor(getResources().getColor(R.color.main_blue));
    }

    /**
     * An air-filter change notification arrived for the shown humidifier: the warning is shown
     * at once.
     */
    public void onAirFilterChanged() {
        airFilterChangeDetected = true;
        showAirFilterWarning();
    }

    /**
     * While the flag is set, shows the air-filter dialog and swaps the status view for the warning
     * view. The first button only dismisses the dialog and keeps the flag, so the next onResume
     * shows it again; the second records "0" and restores the status view. A failure to show the
     * dialog is only logged.
     */
    public void showAirFilterWarning() {

        if (airFilterChangeDetected) {
            try {
                final AirFilterChangeDialogFragment dialog = new AirFilterChangeDialogFragment();
                dialog.setListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendAirFilterChange("0");
                        // and the next onResume of this screen shows no reminder either
                        airFilterChangeDetected = false;
                        statusView.setVisibility(View.VISIBLE);
                        airFilterWarningView.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                });
                dialog.show(getFragmentManager(), "Low Water Dialog");
                statusView.setVisibility(View.GONE);
                airFilterWarningView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.d("OnBoardActivity", " airFilterChangeDetected : " + e.getMessage());
            }
        }
    }

    /**
     * Stores an action_air_filter_change event for this device and the signed-in email. onCreate
     * reads the newest such event, and only a value of "1" turns the warning on.
     */
    public void sendAirFilterChange(String value) {
        DeviceDatabase service = DeviceDatabase.getInstance();

        Event event = new Event();
        event.setDeviceId(deviceId);
        event.setName("action_air_filter_change");
        event.setValue(value);
        event.setTimeStamp(System.currentTimeMillis());
        event.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));
        service.insertEvent(event);
    }
}
