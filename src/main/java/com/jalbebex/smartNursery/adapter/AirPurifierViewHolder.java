/*
 * Drives one air purifier row on the dashboard. bindDevice copies an AirPurifierStatus into the
 * views. The power switch, the UV area and the fan slider change that model at once and then
 * publish an MQTT command through MqttSessionManager. Before each change the previous value is
 * kept in a saved field, and commandCallback puts it back when the reply value is not "0" or the
 * command times out. EventBus events matched by registration id update filter, UV and air quality,
 * and an Rx interval counts the shutoff timer down once a minute.
 */
package com.jalbebex.smartNursery.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.smartNursery.airPurifier.status.AirPurifierStatus;
import com.jalbebex.smartNursery.airPurifier.view.FanSpeedSlider;
import com.jalbebex.smartNursery.audioMonitoring.view.AudioSettingDetailActivity;
import com.jalbebex.smartNursery.event.AirFilterEvent;
import com.jalbebex.smartNursery.event.AirQualityEvent;
import com.jalbebex.smartNursery.event.UvExpiredEvent;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.smartNurseryMain.OnBoardActivity;
import com.jalbebex.smartNursery.utils.NetworkUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AirPurifierViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Row states chosen by updateOnlineStatus and turned into text and icon by setStatusDisplay;
     * they are never sent to the device.
     */
    private static final int STATUS_OFFLINE = 0;
    private static final int STATUS_ONLINE_ON = 1;
    private static final int STATUS_ONLINE_OFF = 2;
    private static final int STATUS_REBOOTING = 3;

    /**
     * Identifiers matched in commandCallback to decide what to roll back. The power commands are
     * published as they are, UV with "&value=N" appended, and fan speed is built from a literal of
     * the same prefix.
     */
    private static final String COMMAND_SET_FAN_SPEED = "set_fan_speed";
    private static final String COMMAND_CHANGE_POWER_OFF = "power_off";
    private static final String COMMAND_CHANGE_POWER_ON = "power_on";
    private static final String COMMAND_CHANGE_UV = "set_uv_bulb";

    private final String logTag = "AirPurifierViewHolder";

    /**
     * Model of the bound device, written to directly by the handlers. It must be set by bindDevice
     * before the click, switch and slider handlers run, because they read it without a null check.
     */
    private AirPurifierStatus device;
    private SwitchCompat powerSwitch;
    private ImageView uvStatusIcon;
    private ImageView uvWarningIcon;
    private ImageView filterIcon;
    private ImageView filterWarningIcon;
    private ImageView statusIcon;
    private ImageView airStatusIcon;
    private TextView uvStatusText;
    private TextView timerText;
    private TextView deviceNameText;
    private TextView statusText;
    private TextView airStatusText;
    private FanSpeedSlider fanSpeedSlider;
    /**
     * Copied from the device record on each bind. A false value makes the power switch snap back
     * and blocks UV and detail clicks.
     */
    private boolean deviceAvailable = false;
    private DashBoardActivity activity;
    /**
     * Set while a fan speed command awaits its reply, so a rebind in between does not move the
     * slider back to the stale model speed.
     */
    private boolean fanSpeedPending = false;
    /**
     * The three saved fields are rollback baselines that commandCallback writes back into the
     * model when a command fails or times out.
     */
    private int savedFanSpeed;
    private int savedUvBulb;
    private int savedPower = 0;
    /**
     * Current countdown subscription, also held in disposables. Removing it from the
     * CompositeDisposable disposes it, which stops the ticks.
     */
    private Disposable timerSubscription;
    private CompositeDisposable disposables = new CompositeDisposable();


    public AirPurifierViewHolder(View itemView, DashBoardActivity activity) {
        super(itemView);
        this.activity = activity;
        // Subscribes the onAirFilterEvent, onUvExpiredEvent and onAirQualityEvent handlers,
        // delivered on the main thread.
        EventBus.getDefault().register(this);
        powerSwitch = (SwitchCompat) itemView.findViewById(R.id.layout_row_air_sc_status);
        uvStatusIcon = (ImageView) itemView.findViewById(R.id.layout_row_air_imv_uv_status);
        uvWarningIcon = (ImageView) itemView.findViewById(R.id.layout_row_air_imv_uv_warning);
        filterIcon = (ImageView) itemView.findViewById(R.id.layout_row_air_imv_filter);
        filterWarningIcon = (ImageView) itemView.findViewById(R.id.layout_row_air_imv_filter_warning);
        statusIcon = (ImageView) itemView.findViewById(R.id.layout_row_air_imv_status);
        airStatusIcon = (ImageView) itemView.findViewById(R.id.layout_row_air_imv_air_status);
        uvStatusText = (TextView) itemView.findViewById(R.id.layout_row_air_tv_uv_status);
        timerText = (TextView) itemView.findViewById(R.id.layout_row_air_tv_timer);
        deviceNameText = (TextView) itemView.findViewById(R.id.layout_row_air_tv_device_name);
        statusText = (TextView) itemView.findViewById(R.id.layout_row_air_tv_status);
        airStatusText = (TextView) itemView.findViewById(R.id.layout_row_air_tv_air_status);
        itemView.findViewById(R.id.rl_device).setOnClickListener(this);
        itemView.findViewById(R.id.layout_row_air_imv_setting).setOnClickListener(this);
        itemView.findViewById(R.id.layout_row_air_uv_view).setOnClickListener(this);
        fanSpeedSlider = (FanSpeedSlider) itemView.findViewById(R.id.fan_speed_slider);
        // Optimistic update: keeps the old speed, writes the chosen level into the model and marks
        // the command pending. For example, moving from 2 to 3 stores 2 and publishes
        // "set_fan_speed&value=3".
        fanSpeedSlider.setOnSpeedLevelListener(level -> {
            savedFanSpeed = device.getFanSpeed();
            device.setFanSpeed(level);
            fanSpeedPending = true;
            sendCommand(String.format("set_fan_speed&value=%s", String.valueOf(level)));
        });
    }

    public void bindDevice(AirPurifierStatus status) {
        this.device = status;
        // Must be read before updateOnlineStatus, which uses it to pick sleep or offline when
        // power is 0.
        deviceAvailable = device.getDevice().isAvailable();
        AppLog.debug(logTag, "Bind Device: " + device.getDevice().getName() + " - Available: " + deviceAvailable);
        deviceNameText.setText(device.getDevice().getName());
        updateAirQuality(device.getAirQuality());
        updateOnlineStatus();
        setSliderEnabled(device.getPower() == 1);
        // Goes through setPowerChecked so syncing the switch from the model does not fire
        // onCheckedChanged and publish a power command.
        setPowerChecked(device.getPower() == 1);
        // Rebinding resets the UV and power rollback baselines to the freshly bound values.
        savedUvBulb = device.getUvBulb();
        // While a fan command is pending, the slider keeps the user's choice and the baseline is
        // not overwritten.
        if (!fanSpeedPending) {
            savedFanSpeed = device.getFanSpeed();
            fanSpeedSlider.setSelectedSpeed(savedFanSpeed);
        }
        savedPower = device.getPower();
        updateOnlineStatus();
        updateUvStatus();
        // Runs after the power value is known, because the countdown only starts while power is 1.
        restartTimer();
        updateFilterStatus();
    }

    private void setSliderEnabled(boolean enabled) {
        fanSpeedSlider.setEnabled(enabled);
    }

    private void updateUvStatus() {
        AppLog.debug(logTag, "UV status: " + device.getUvBulb());
        // UV reads as on only when the bulb flag and power are both 1. A lit bulb on a powered-off
        // device shows as off.
        if (device.getUvBulb() == 1 && device.getPower() == 1) {
            uvStatusText.setTextColor(activity.getResources().getColor(R.color.uv_on_color));
            uvStatusText.setText(activity.getString(R.string.on));
            uvStatusIcon.setImageResource(R.drawable.ic_air_uv_on);
        } else {
            uvStatusText.setTextColor(activity.getResources().getColor(R.color.grey));
            uvStatusText.setText(activity.getString(R.string.off));
            uvStatusIcon.setImageResource(R.drawable.ic_air_uv_off);
        }
        AppLog.debug(logTag, "UV Timer: " + device.getUvBulbTimer());
        // The warning ignores power: a bulb timer of 4999 hides the icon, and 5000 or more shows
        // it. onUvExpiredEvent forces 5000 to trigger it.
        if (device.getUvBulbTimer() >= 5000) {
            uvWarningIcon.setVisibility(View.VISIBLE);
        } else {
            uvWarningIcon.setVisibility(View.GONE);
        }
    }

    private void updateFilterStatus() {
        AppLog.debug(logTag, "Filter Timer: " + device.getFilterTimer());
        // Both filter icons appear together, only when the filter timer is at least 3000 and power
        // is 1. onAirFilterEvent forces 3000 for this.
        if (device.getFilterTimer() >= 3000 && device.getPower() == 1) {
            filterWarningIcon.setVisibility(View.VISIBLE);
            filterIcon.setVisibility(View.VISIBLE);
        } else {
            filterWarningIcon.setVisibility(View.GONE);
            filterIcon.setVisibility(View.GONE);
        }
    }

    private void restartTimer() {
        // Drops any earlier countdown first, so a rebind never leaves two intervals decrementing
        // the same model.
        if (timerSubscription != null) {
            disposables.remove(timerSubscription);
        }
        updateTimerText();
        // A countdown starts only when some hours or minutes remain and the device is powered.
        // Otherwise updateTimerText has already hidden the text.
        if (device.getTimerLeftHour() + device.getTimerLeftMinute() != 0 && device.getPower() == 1) {
            // counts the remaining time down once per minute
            timerSubscription = Observable.interval(1L, TimeUnit.MINUTES).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableObserver() {

                @Override
                public void onNext(Object onNext) {
                    onTick((Long) onNext);
                }

                @Override
                public void onError(Throwable e) {
                    AppLog.debug(logTag, "Completed error: " + e.getMessage());
                    // An error ends the countdown the same way as completion: the model is zeroed
                    // and the text hidden.
                    onComplete();
                }

                @Override
                public void onComplete() {
                    AppLog.debug(logTag, "Completed timer");
                    if (device != null && activity != null) {
                        device.setTimerLeftMinute(0);
                        device.setTimerLeftHour(0);
                        updateTimerText();
                    }
                }

                public void onTick(Long id) {
                    if (device != null && activity != null) {
                        AppLog.debug(logTag, "Timer" + id);
                        // Borrows an hour when minutes run out. For example, 1h 0m becomes 0h 59m,
                        // then 0h 58m on the next tick. At 0h 0m updateTimerText stops the
                        // interval.
                        if (device.getTimerLeftMinute() > 0) {
                            device.setTimerLeftMinute(device.getTimerLeftMinute() - 1);
                        } else if (device.getTimerLeftHour() > 0) {
                            device.setTimerLeftMinute(59);
                            device.setTimerLeftHour(device.getTimerLeftHour() - 1);
                        }
                        updateTimerText();
                    } else {
                        AppLog.error(logTag, "-3 device null or activity null");
                    }
                }
            });
            disposables.add(timerSubscription);
        }
    }

    private void updateTimerText() {
        // With hours left, both hours and minutes are formatted (1h 5m passes 1 and 5); otherwise
        // only minutes are shown.
        if ((device.getTimerLeftMinute() + device.getTimerLeftHour()) > 0) {
            timerText.setVisibility(View.VISIBLE);
            if (device.getTimerLeftHour() > 0) {
                timerText.setText(activity.getString(R.string.air_timer_hrs, device.getTimerLeftHour(), device.getTimerLeftMinute()));
            } else {
                timerText.setText(activity.getString(R.string.air_timer_mins, device.getTimerLeftMinute()));
            }
        } else {
            timerText.setVisibility(View.GONE);
            // Reaching zero disposes the countdown here, which is how the interval ends after its
            // last tick.
            if (timerSubscription != null) {
                disposables.remove(timerSubscription);
            }
        }
    }

    private void updateAirQuality(int status) {
        AppLog.debug(logTag, "Air quality: " + status);
        // Only 0, 1 and 2 are mapped; any other value leaves the previous text and icon in place.
        switch (status) {
            case 0:
                airStatusText.setText(activity.getString(R.string.air_quality_is_good));
                airStatusIcon.setImageResource(R.drawable.ic_air_good);
                break;
            case 1:
                airStatusText.setText(activity.getString(R.string.air_quality_is_moderate));
                airStatusIcon.setImageResource(R.drawable.ic_air_moderate);
                break;
            case 2:
                airStatusText.setText(activity.getString(R.string.air_quality_is_bad));
                airStatusIcon.setImageResource(R.drawable.ic_bad_air);
                break;
        }
    }

    private void setPowerChecked(boolean checked) {
        // Detaches the listener around the programmatic change so the switch moves without sending
        // a command.
        powerSwitch.setOnCheckedChangeListener(null);
        powerSwitch.setChecked(checked);
        powerSwitch.setOnCheckedChangeListener(this);
    }

    private void updateOnlineStatus() {
        int status = STATUS_OFFLINE;
        AppLog.debug(logTag, "power=" + device.getPower() + "-isAvailable=" + deviceAvailable);
        String rebootDeviceID = SharedPreferenceManager.getInstance().getString("reboot_device_id", null);
        // Precedence: a stored reboot id matching this device wins over power. Then power 0 means
        // sleep if available and offline if not, power 1 means online whatever the availability,
        // and any other value (for example -1) means offline.
        if (rebootDeviceID != null && rebootDeviceID.equals(device.getDevice().getRegistrationId())) {
            status = STATUS_REBOOTING;
        } else if (device.getPower() == 0) {
            if (deviceAvailable) {
                status = STATUS_ONLINE_OFF;
            } else {
                status = STATUS_OFFLINE;
            }
        } else if (device.getPower() == 1) {
            status = STATUS_ONLINE_ON;
        } else {
            status = STATUS_OFFLINE;
        }
        setStatusDisplay(status);
    }

    private void setStatusDisplay(int status) {
        switch (status) {
            case STATUS_ONLINE_ON:
                statusText.setText(R.string.online);
                statusIcon.setImageResource(R.drawable.online_dashboard_drawable);
                break;
            case STATUS_ONLINE_OFF:
                statusText.setText(R.string.sleep);
                statusIcon.setImageResource(R.drawable.sleep_drawable);
                break;
            case STATUS_OFFLINE:
                statusText.setText(R.string.offline);
                statusIcon.setImageResource(R.drawable.offline_drawable);
                break;
            // Rebooting shows its own text but reuses the offline icon.
            case STATUS_REBOOTING:
                statusText.setText(R.string.reboot);
                statusIcon.setImageResource(R.drawable.offline_drawable);
                break;
        }
    }

    private void sendCommand(String command) {
        // Shows the activity's loading indicator; both paths of commandCallback hide it again.
        activity.showLoading();
        MqttSessionManager.getInstance().publishCommand(device.getDevice().getRegistrationId(), command, commandCallback);
    }

    /**
     * Replies may arrive off the main thread, so every view change is posted with runOnUiThread.
     * The identifier picks which saved baseline to restore.
     */
    private MqttSessionManager.CommandCallback commandCallback = new MqttSessionManager.CommandCallback() {
        @Override
        public void onResponseWithValue(final String regId, final String identifier,
                                        final String value, String command, final String fullCommand) {
            AppLog.debug(logTag, "Command: " + fullCommand + "-Result: " + value);
            if (activity != null && device != null) {
                activity.runOnUiThread(() -> {
                    activity.hideLoading();
                    switch (identifier) {
                        case COMMAND_CHANGE_POWER_OFF:
                        case COMMAND_CHANGE_POWER_ON:
                            // A reply value of "0" means success and keeps the optimistic change.
                            // Anything else restores the model power and the status row.
                            if (!"0".equals(value)) {
                                Toast.makeText(activity, activity.getString(R.string.can_not_change_power_status), Toast.LENGTH_SHORT).show();
                                device.setPower(savedPower);
                                updateOnlineStatus();
                            }
                            break;

                        case COMMAND_CHANGE_UV:
                            if (!"0".equals(value)) {
                                ToastUtils.showToast(activity, R.string.connection_failed);
                                device.setUvBulb(savedUvBulb);
                                updateUvStatus();
                            }
                            break;

                        case COMMAND_SET_FAN_SPEED:
                            fanSpeedPending = false;
                            // A failed reply rolls the model and the slider back to the speed
                            // saved before the command; success keeps the new speed.
                            if (!"0".equals(value)) {
                                device.setFanSpeed(savedFanSpeed);
                                fanSpeedSlider.setSelectedSpeed(device.getFanSpeed());
                                Toast.makeText(activity, activity.getString(R.string.set_fan_speed_failed), Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                });

            } else {
                AppLog.error(logTag, "-3 activity null or device null");
            }
        }

        @Override
        public void onResponse(String regId, final String identifier, String sessionId, String command) {
            AppLog.debug(logTag, "Time out: " + command);
            if (activity != null && device != null) {
                activity.runOnUiThread(() -> {
                    activity.hideLoading();
                    Toast.makeText(activity, activity.getString(R.string.connection_time_out), Toast.LENGTH_SHORT).show();
                    EventParams params = new EventParams();
                    AnalyticsTracker.getInstance().logEvent(
                            "Air Purifier",
                            "command_timeout",
                            params
                    );
                    switch (identifier) {
                        case COMMAND_CHANGE_POWER_OFF:
                        case COMMAND_CHANGE_POWER_ON:
                            device.setPower(savedPower);
                            updateOnlineStatus();
                            break;

                        case COMMAND_CHANGE_UV:
                            device.setUvBulb(savedUvBulb);
                            updateUvStatus();
                            break;

                        case COMMAND_SET_FAN_SPEED:
                            fanSpeedPending = false;
                            device.setFanSpeed(savedFanSpeed);
                            fanSpeedSlider.setSelectedSpeed(device.getFanSpeed());
                            break;
                    }
                });
            } else {
                AppLog.error(logTag, "-3 activity null or device null");
            }
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppLog.debug(logTag, "On Checked changed: power: " + device.getPower() + ", isAvailable: "
                + deviceAvailable + ", Internet connection: " + MqttSessionManager.getInstance().isInternetConnected());

        // Without a network or an available device the switch is flipped back to its previous
        // position and no command is sent.
        if (!NetworkUtils.getInstance().isConnected()) {
            Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.internet_connection_down), Toast.LENGTH_SHORT).show();
            if (isChecked) {
                buttonView.setChecked(false);
            } else {
                buttonView.setChecked(true);
            }
        } else if (!deviceAvailable) {
            if (isChecked) {
                buttonView.setChecked(false);
            } else {
                buttonView.setChecked(true);
            }
        } else {
            switch (buttonView.getId()) {
                case R.id.layout_row_air_sc_status:
                    if (isChecked) {
                        // A power command is published only when the model is not already in the
                        // target state, with -1 counting as either. The model is still updated
                        // optimistically. For example, power 0 toggled on sends power_on, saves 0
                        // and shows online.
                        if (device.getPower() == 0 || device.getPower() == -1) {
                            sendCommand(COMMAND_CHANGE_POWER_ON);
                        }

                        savedPower = device.getPower();
                        device.setPower(1);
                        updateOnlineStatus();
                    } else {
                        if (device.getPower() == 1 || device.getPower() == -1) {
                            sendCommand(COMMAND_CHANGE_POWER_OFF);
                        }
                        savedPower = device.getPower();
                        device.setPower(0);
                        updateOnlineStatus();
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        AppLog.debug(logTag, "On click: power: " + device.getPower() + ", isAvailable: "
                + deviceAvailable + ", internet connection: " + MqttSessionManager.getInstance().isInternetConnected());
        if (!NetworkUtils.getInstance().isConnected()) {
            Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.internet_connection_down), Toast.LENGTH_SHORT).show();
        } else if ((v.getId() == R.id.layout_row_air_imv_setting || (deviceAvailable && device.getPower() != 0))) {
            switch (v.getId()) {
                case R.id.layout_row_air_imv_setting:
                    Intent intent = new Intent(activity, AudioSettingDetailActivity.class);
                    intent.putExtra("device_reg", device.getDevice().getRegistrationId());
                    activity.startActivity(intent);
                    break;
                case R.id.layout_row_air_uv_view:
                    savedUvBulb = device.getUvBulb();
                    // The toggle goes to 0 only from 1; any other value, 0 or -1, goes to 1. The
                    // new value is shown at once and sent as "set_uv_bulb&value=N".
                    int value = device.getUvBulb() == 1 ? 0 : 1;
                    device.setUvBulb(value);
                    updateUvStatus();
                    sendCommand(COMMAND_CHANGE_UV + "&value=" + value);
                    break;
                case R.id.rl_device:
                    Intent intentRl = new Intent(activity, OnBoardActivity.class);
                    if (device != null) {
                        intentRl.putExtra("device_id", device.getDevice().getRegistrationId());
                        intentRl.putExtra("device_name", device.getDevice().getName());
                        intentRl.putExtra("device_mac", device.getDevice().getMacAddress());
                        intentRl.putExtra("device_timezone", device.getDevice().getTimeZone());
                        intentRl.putExtra("is_air_purifier", true);
                    } else {
                        intentRl.putExtra("is_air_purifier", true);
                    }
                    activity.startActivity(intentRl);
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirFilterEvent(AirFilterEvent event) {
        AppLog.debug(logTag, "AirFilterEvent received. regId=" + event.getRegId());
        // Every row receives every event, so the registration id filter keeps each row to its own
        // device.
        if (event.getRegId() != null && device != null
                && event.getRegId().equals(device.getDevice().getRegistrationId())) {
            // Forces the filter timer to the warning threshold that updateFilterStatus checks.
            device.setFilterTimer(3000);
            updateFilterStatus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUvExpiredEvent(UvExpiredEvent event) {
        AppLog.debug(logTag, "UvExpiredEvent received. regId=" + event.getRegId());
        if (event.getRegId() != null && device != null
                && event.getRegId().equals(device.getDevice().getRegistrationId())) {
            device.setUvBulbTimer(5000);
            updateUvStatus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirQualityEvent(AirQualityEvent event) {
        AppLog.debug(logTag, "RemovalEvent received. regId=" + event.getRegId());
        if (event.getRegId() != null && device != null
                && event.getRegId().equals(device.getDevice().getRegistrationId())) {
            // Stores the new level in the model so a later bind shows it too, then refreshes the
            // air text and icon.
            device.setAirQuality(event.getAirQuality());
            updateAirQuality(device.getAirQuality());
        }
    }

}
