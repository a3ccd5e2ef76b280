/*
 * Binds one humidifier row on the dashboard list. bind copies the device's reported power, mist,
 * baby-mode, air-purification, hot-mist, low-water and humidity-transition values into fields,
 * then redraws the switch, icons and status text from them. Taps and switch changes read those
 * same fields to pick an MQTT command, which sendCommand publishes through the shared session
 * manager with this holder as the callback. The callbacks then post a settings-change event and
 * hide the loading overlay, and either flip the affected labels or show a failure toast. The
 * fields are only refreshed by bind, so each command is chosen from the last bound snapshot.
 */
package com.jalbebex.smartNursery.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.smartNursery.audioMonitoring.view.AudioSettingDetailActivity;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.smartNurseryMain.OnBoardActivity;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own click, switch and command-result listener, so every view it wires and every
 * command it publishes reports back to this instance. The host activity must be a
 * DashBoardActivity, because sendCommand and both callbacks cast it to reach the loading overlay.
 */
public class HumidifierViewHolderV2 extends RecyclerView.ViewHolder implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, MqttSessionManager.CommandCallback {

    /**
     * Set true when bind sees power 1 or when applyPowerState finds no low water, and set false
     * for power 0, power 2 or a low-water report.
     */
    boolean powerOn = true;

    private TextView deviceNameText, statusText, warmText, autoText, level1Text, level2Text, level3Text, airPurText, babyModeText;
    private ImageView autoImage, level1Image, level2Image, level3Image, warmImage,
            airPurImage, babyModeImage, statusImage, humidifierImage;
    private RelativeLayout babyModeLayout, airPurLayout, lowWaterRow,hotMistLayout;
    private LinearLayout settingLayout,lowWaterLayout;

    /**
     * Raw device codes copied in bind. For power, 1 draws the on state, 0 the off state, 2 the
     * rebooting state, and -1 shows a timeout toast. The toggle fields use 1 for on and 0 for off.
     */
    private int power;
    /**
     * Mist codes 1 to 3 select a fixed level and 4 selects auto; 0 makes setWarmMistState show the
     * mist-off icon and disables the air-purification and hot-mist rows in applyPowerState.
     */
    private int mistLevel;
    private int babyMode;
    private int airPurification;
    private int lowWater;
    private int hotMist;

    private SwitchCompat powerSwitch;
    private MqttSessionManager commandManager;
    private HumidifierStatus device;
    private DeviceDatabase analytics;
    private Intent intent;
    private Activity activity;
    private RelativeLayout currentHumidityLayout, transitionLayout;
    private TextView transitionCurrentText, transitionNextText, percentValueText;
    private int transitionState, nextTarget;//ctrlHum and humSet
    private TextView lowWaterContinueButton;
    /**
     * Armed only through handleLowWater(true); kept so a tap on the image, settings or continue
     * button can cancel it before it fires.
     */
    private CountDownTimer lowWaterTimer;
    /**
     * Becomes true on the countdown's first tick and stays true until onFinish or
     * cancelLowWaterTimer clears it; while it is true, further low-water binds do not start a
     * second countdown.
     */
    private Boolean timerExpired = false;
    /**
     * Online flag cached by bind; onClick and onCheckedChanged refuse to send commands while it is
     * false.
     */
    private Boolean available = false;

    /**
     * Looks up every child view once so later binds only change their state. The analytics
     * database and the MQTT manager are both taken from shared singletons, so every row publishes
     * through the same session.
     */
    public HumidifierViewHolderV2(View rowView, Activity parent) {
        super(rowView);
        activity = parent;
        analytics = DeviceDatabase.getInstance();
        lowWaterLayout = rowView.findViewById(R.id.layout_humidifier_low_water);
        airPurLayout = rowView.findViewById(R.id.layout_row_hum_v2_db_rl_air_pur);
        babyModeLayout = rowView.findViewById(R.id.layout_row_hum_v2_db_rl_baby_mode);
        lowWaterRow = rowView.findViewById(R.id.layout_row_hum_v2_db_rl_low_water);
        hotMistLayout = rowView.findViewById(R.id.layout_row_hum_v2_db_rl_hot_mist);
        settingLayout = rowView.findViewById(R.id.layout_row_hum_v2_db_ll_setting);

        deviceNameText = rowView.findViewById(R.id.layout_row_hum_v2_tv_device_name);
        statusText = rowView.findViewById(R.id.layout_row_hum_v2_tv_status);

        statusImage = rowView.findViewById(R.id.layout_row_hum_v2_db_img_status);
        humidifierImage = rowView.findViewById(R.id.layout_row_hum_v2_img_dashboard_humidifier);
        powerSwitch = rowView.findViewById(R.id.layout_row_hum_v2_sc_status);
        autoImage = rowView.findViewById(R.id.layout_row_hum_v2_db_img_auto);
        level1Image = rowView.findViewById(R.id.layout_row_hum_v2_db_img_lev1);
        level2Image = rowView.findViewById(R.id.layout_row_hum_v2_db_img_lev2);
        level3Image = rowView.findViewById(R.id.layout_row_hum_v2_db_img_lev3);
        airPurImage = rowView.findViewById(R.id.layout_row_hum_v2_db_img_air_pur);
        babyModeImage = rowView.findViewById(R.id.layout_row_hum_v2_db_img_baby_mode);
        warmImage = rowView.findViewById(R.id.layout_row_hum_v2_db_img_warm);

        autoText = rowView.findViewById(R.id.layout_row_hum_v2_db_tv_auto);
        level1Text = rowView.findViewById(R.id.layout_row_hum_v2_db_tv_lev1);
        level2Text = rowView.findViewById(R.id.layout_row_hum_v2_db_tv_lev2);
        level3Text = rowView.findViewById(R.id.layout_row_hum_v2_db_tv_lev3);
        airPurText = rowView.findViewById(R.id.layout_row_hum_v2_db_tv_air_pur);
        babyModeText = rowView.findViewById(R.id.layout_row_hum_v2_db_tv_baby_mode);
        warmText = rowView.findViewById(R.id.layout_row_hum_v2_db_tv_warm);

        currentHumidityLayout = rowView.findViewById(R.id.detail_hum_v2_db_rl_humidity_current);
        transitionLayout = rowView.findViewById(R.id.detail_hum_v2_db_rl_humidity_transition);
        transitionCurrentText = rowView.findViewById(R.id.detail_hum_v2_db_transition_tv_current);
        transitionNextText = rowView.findViewById(R.id.detail_hum_v2_db_transition_tv_next);
        percentValueText = rowView.findViewById(R.id.layout_row_hum_v2_db_tv_percent_value);
        commandManager = MqttSessionManager.getInstance();

        // Must run after super(rowView), because setupLowWaterButton finds the button through
        // itemView, which the base constructor sets.
        setupLowWaterButton();
        // This call is what first attaches the switch listener. The switch starts unchecked
        // without calling onCheckedChanged, so building a row never publishes a power command.
        setPowerSwitchChecked(false);

        rowView.setOnClickListener(this);
    }

    /**
     * The continue button starts invisible here, and its tap dismisses the low-water panel until
     * a later bind reports low water again, as described at cancelLowWaterTimer.
     */
    private void setupLowWaterButton() {
        lowWaterContinueButton = itemView.findViewById(R.id.low_water_continue);
        lowWaterContinueButton.setVisibility(View.INVISIBLE);
        lowWaterContinueButton.setOnClickListener(view -> handleLowWater(false));
    }

    /**
     * With true, arms a one-minute countdown unless one is already running; with false, cancels
     * any countdown and hides the low-water panel. Example: a bind with lowWater=1 at time 0
     * starts the timer, and its first tick sets timerExpired. Further binds with lowWater=1 during
     * that minute skip the arming step. At 60000 ms onFinish clears the flag and makes
     * lowWaterLayout visible. A bind with lowWater=0 passes false, which cancels the countdown and
     * sets the panel to GONE.
     */
    private void handleLowWater(boolean b) {
        if (b) {
            if (!timerExpired) {
                // 60000 ms in total with 1000 ms ticks gives roughly sixty onTick calls. Only the
                // flag each tick sets is used; the remaining time is ignored.
                lowWaterTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(final long millisUntilFinished) {
                        timerExpired = true;
                    }

                    @Override
                    public void onFinish() {
                        Log.d("HumidifierViewHolderV2", ">>>>>> timer finished");
                        // Cleared here so the next low-water bind can arm a fresh countdown after
                        // this one has shown the panel.
                        timerExpired = false;
                        lowWaterLayout.setVisibility(View.VISIBLE);
                    }
                };
                lowWaterTimer.start();
            }
        } else {
            cancelLowWaterTimer();
            lowWaterLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Clears timerExpired after cancelling, since a cancelled timer never reaches onFinish. A
     * later bind that reports low water can then arm the countdown again. If no timer was ever
     * made, the flag is left as it was.
     */
    private void cancelLowWaterTimer() {
        if (lowWaterTimer != null) {
            lowWaterTimer.cancel();
            timerExpired = false;
        }
    }

    /**
     * Records "Online" or "Offline" in the device database from the device's own availability,
     * then picks the status dot from the parameter. bind passes that same availability, so the two
     * agree on that path. bind ends with updateStatusText, and each of its branches sets
     * statusImage again, so the dot chosen here is replaced within the same bind.
     */
    private void setOnlineStatus(boolean available) {

        analytics.updateDeviceStatus(device.getDevice().getRegistrationId(), device.getDevice().isAvailable() ? "Online" : "Offline");

        if (available) {
            statusImage.setImageResource(R.drawable.online_detail);
        } else {
            statusImage.setImageResource(R.drawable.gray_dot_small);
        }
    }

    /**
     * The order of the steps below matters. The power branch draws the switch and humidity panel
     * first. The mist icons are drawn next. setBabyModeState can then replace the humidity panel
     * and lock the mist controls. applyPowerState then enables or disables controls based on low
     * water. The countdown and status text come last. Example: power=1, mistLevel=2, hotMist=1,
     * transitionState=0, lowWater=0, babyMode=0 leads to enableOnState, the warm icon, the
     * current-humidity panel, then showMistLevel2(true), which draws the warm level-2 icon and a
     * blue level-2 label.
     */
    public void bind(ProfileItem item) {
        device = (HumidifierStatus) item;

        if (item != null) {

            available = device.getDevice().isAvailable();
            Log.d("Available Bind", String.valueOf(available));

            // The power code is read from getCount; the cases below treat its values as 1, 0, 2 or
            // -1.
            power = (device.getCount());
            mistLevel = (device.getMistLevel());
            airPurification = (device.getAirPurification());
            babyMode = (device.getBabyMode());
            lowWater = (device.getLowWater());
            hotMist = (device.getHotMist());
            transitionState = device.getHumidityMode();
            nextTarget = device.getHumSet();

            deviceNameText.setText(item.getDevice().getName());

            setOnlineStatus(available);

            // A power of -1 skips the switch and shows a timeout toast, then draws the off state.
            if (power != -1) {
                Log.d("HumidifierViewHolderV2", "name=" + device.getDevice().getName() + "-power=" + power + "-mistLevel="
                        + mistLevel + "-lowWater=" + lowWater);
                switch (power) {
                    case 1:
                        Log.d("HumidifierViewHolderV2", "Humidifier power: On ");
                        powerOn = true;
                        enableOnState();
                        setWarmMistState(hotMist);
                        // A transition state of 1 greys the mist buttons and swaps the
                        // current-humidity panel for a measured-to-target pair, for example "40%"
                        // and "55%" built from getHumMeasure and getHumSet.
                        if (transitionState == 1) {
                            disableMistControls();
                            currentHumidityLayout.setVisibility(View.GONE);
                            transitionLayout.setVisibility(View.VISIBLE);
                            transitionCurrentText.setText(device.getHumMeasure() + AppContext.getContext().getResources().getString(R.string.percent_sign));
                            transitionNextText.setText(device.getHumSet() + AppContext.getContext().getResources().getString(R.string.percent_sign));
                        } else {
                            currentHumidityLayout.setVisibility(View.VISIBLE);
                            transitionLayout.setVisibility(View.GONE);
                            percentValueText.setText(device.getHumMeasure() + AppContext.getContext().getResources().getString(R.string.percent_sign));
                        }
                        break;
                    case 0:
                        Log.d("HumidifierViewHolderV2", "Humidifier power: Off ");
                        powerOn = false;
                        // Unchecks the switch without calling the listener and greys every mist
                        // control.
                        resetToOff();
                        currentHumidityLayout.setVisibility(View.VISIBLE);
                        transitionLayout.setVisibility(View.GONE);
                        percentValueText.setText(device.getHumMeasure() + AppContext.getContext().getResources().getString(R.string.percent_sign));
                        break;

                    case 2:
                        Log.d("HumidifierViewHolder", "Humidifier power: rebooting ");
                        powerOn = false;
                        // Drawn gray here, but updateStatusText sets the dot again at the end of
                        // bind.
                        statusImage.setImageResource(R.drawable.gray_dot_small);
                        resetToOff();
                        currentHumidityLayout.setVisibility(View.VISIBLE);
                        transitionLayout.setVisibility(View.GONE);
                        percentValueText.setText(device.getHumMeasure() + AppContext.getContext().getResources().getString(R.string.percent_sign));
                        break;
                }
            } else {
                Toast.makeText(activity, AppContext.getContext().getResources().getString
                        (R.string.error_message_timeout), Toast.LENGTH_SHORT).show();
                resetToOff();
            }

            // Mist icons are coloured only when power is 1 and a level is known, and not during a
            // transition or a low-water report; in those cases the controls were greyed above or
            // will be greyed by applyPowerState. Example: mistLevel=4 and hotMist=0 call
            // showAutoMist(false), which draws the cold auto icon and colours the auto label blue.
            // A level outside 1 to 4 matches no case and leaves the icons unchanged.
            if (power == 1 && mistLevel != -1) {
                Log.d("HumidifierViewHolderV2", "mistLevel=" + mistLevel + "-power=" + power);
                boolean mistIsHot = (hotMist == 1);
                if (transitionState != 1 && lowWater != 1) {
                    switch (mistLevel) {
                        case 4:
                            showAutoMist(mistIsHot);
                            break;
                        case 1:
                            showMistLevel1(mistIsHot);
                            break;
                        case 2:
                            showMistLevel2(mistIsHot);
                            break;
                        case 3:
                            showMistLevel3(mistIsHot);
                            break;
                    }
                }
            }
            // Runs after the power branch so that, with baby mode on, its fixed-target humidity
            // panel replaces whichever panel the power branch showed.
            setBabyModeState(babyMode);
            setAirPurState(airPurification);
            // Runs after baby mode. With no low water it re-enables the mist buttons only while
            // babyMode is 0. With any nonzero low-water value it disables everything except the
            // settings row.
            applyPowerState(lowWater);
            handleLowWater(lowWater == 1);
            updateStatusText();
        }

        // These listeners are attached on every bind, including the case where item is null.
        humidifierImage.setOnClickListener(this);
        autoImage.setOnClickListener(this);
        level1Image.setOnClickListener(this);
        level2Image.setOnClickListener(this);
        level3Image.setOnClickListener(this);
        babyModeLayout.setOnClickListener(this);
        airPurLayout.setOnClickListener(this);
        hotMistLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
    }

    /**
     * Priority order: a stored reboot marker for this device wins, then power 0 is split by
     * availability into sleep or offline, then power 1 shows online. Anything else, such as 2 or
     * -1, shows offline. Example: power=0 with the device available gives the sleep text and sleep
     * icon.
     */
    private void updateStatusText() {
        Log.d("HumidifierViewHolderV2","power="+power+"-isAvailable="+available);
        // A null default means no reboot marker is stored, so the first branch is skipped.
        String reboot_device_id = SharedPreferenceManager.getInstance().getString("reboot_device_id",null);
        if(reboot_device_id != null && device.getDevice().getRegistrationId().equals(reboot_device_id))
        {

            // update UI reboot....
            statusText.setText(R.string.reboot);
            statusImage.setImageResource(R.drawable.offline_drawable);


        }
        else if (power == 0) {
            if(available)
            {
                statusText.setText(R.string.sleep);
                statusImage.setImageResource(R.drawable.sleep_drawable);
            }
            else {
                statusText.setText(R.string.offline);
                statusImage.setImageResource(R.drawable.offline_drawable);
            }
        } else if(power == 1){
            statusText.setText(R.string.online);
            statusImage.setImageResource(R.drawable.online_dashboard_drawable);
        } else{
            statusText.setText(R.string.offline);
            statusImage.setImageResource(R.drawable.offline_drawable);
        }
    }

    @Override
    public void onClick(View view) {
        Log.d("HumidifierViewHolderV2", "isAvailable = " + available);
        Log.d("HumidifierViewHolderV2", "power = " + power);

        if(!DeviceInfo.getInstance().isEnabled())
        {
            Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.internet_connection_down), Toast.LENGTH_SHORT).show();
        }else{
            // The settings row is exempt from this gate, so it stays reachable while the device is
            // offline or powered off. Other taps stop here when the device is unavailable or power
            // is 0. Power 2 or -1 on an available device passes this gate.
            if (view.getId() != R.id.layout_row_hum_v2_db_ll_setting) {
                if (!available || power == 0) {
                    return;
                }
            }
            switch (view.getId()) {
                case R.id.layout_row_hum_v2_img_dashboard_humidifier:
                    // Cancels the low-water countdown before leaving the dashboard, so its
                    // onFinish does not re-show this row's panel while another screen is open.
                    cancelLowWaterTimer();
                    intent = new Intent(activity, OnBoardActivity.class);
                    intent.putExtra("device_id", device.getDevice().getRegistrationId());
                    intent.putExtra("device_name", device.getDevice().getName());
                    intent.putExtra("device_mac", device.getDevice().getMacAddress());
                    intent.putExtra("device_timezone", device.getDevice().getTimeZone());
                    activity.startActivity(intent);
                    break;
                case R.id.layout_row_hum_v2_db_img_auto:
                    // The value 4 selects auto, matching case 4 in bind. Each mist command is sent
                    // only while transitionState is 0 and the requested level differs from the
                    // bound one; tapping the level already shown does nothing.
                    if (transitionState == 0 && mistLevel != 4) {
                        sendCommand("set_mist_level&value=4");
                        trackEvent("mist_level_auto");
                    }
                    break;
                case R.id.layout_row_hum_v2_db_img_lev1:

                    if (transitionState == 0 && mistLevel != 1) {
                        sendCommand("set_mist_level&value=1");
                        trackEvent("mist_level_1");
                    }
                    break;
                case R.id.layout_row_hum_v2_db_img_lev2:
                    if (transitionState == 0 && mistLevel != 2) {
                        sendCommand("set_mist_level&value=2");
                        trackEvent("mist_level_2");
                    }
                    break;
                case R.id.layout_row_hum_v2_db_img_lev3:
                    if (transitionState == 0 && mistLevel != 3) {
                        sendCommand("set_mist_level&value=3");
                        trackEvent("mist_level_3");
                    }
                    break;

                // Each toggle sends the opposite of the last bound value. Any nonzero babyMode
                // sends value=0, so an unexpected code turns the feature off.
                case R.id.layout_row_hum_v2_db_rl_baby_mode:
                    if (babyMode == 0) {
                        sendCommand("set_baby_mode&value=1");
                    } else {
                        sendCommand("set_baby_mode&value=0");
                    }
                    break;

                case R.id.layout_row_hum_v2_db_rl_air_pur:
                    if (airPurification == 0) {
                        sendCommand("set_air_purification&value=1");
                    } else {
                        sendCommand("set_air_purification&value=0");
                    }
                    break;
                case R.id.layout_row_hum_v2_db_rl_hot_mist:
                    if (hotMist == 0) {
                        sendCommand("set_hotmist&value=1");
                    } else {
                        sendCommand("set_hotmist&value=0");
                    }
                    break;
                case R.id.layout_row_hum_v2_db_ll_setting:
                    // Cancelled here for the same reason as the image tap: the countdown must not
                    // fire while the settings screen is in front.
                    cancelLowWaterTimer();
                    DeviceInfo.getInstance().setAddress("HumidifierV2Fragment");
                    intent = new Intent(activity, AudioSettingDetailActivity.class);
                    intent.putExtra("device_reg", device.getDevice().getRegistrationId());
                    activity.startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Sends an empty parameter set under the "Humidifier" category; only mist-level taps and
     * command failures are tracked.
     */
    private void trackEvent(String value) {
        EventParams params = new EventParams();
        AnalyticsTracker.getInstance().logEvent("Humidifier", value, params);
    }

    /**
     * Shows the loading overlay before publishing. The overlay is hidden again by one of the two
     * callbacks below, which is why this holder is passed as the callback.
     */
    private void sendCommand(String uiCommand) {
        ((DashBoardActivity) activity).showLoading();
        commandManager.publishCommand(device.getDevice().getRegistrationId(), uiCommand, this);
    }

    /**
     * Any nonzero code takes the low-water branch. The no-low-water branch re-enables the switch,
     * image, baby-mode and settings rows, and the mist buttons only while baby mode is off.
     */
    private void applyPowerState(int lowWaterWarn) {
        if (lowWaterWarn == 0) {
            powerOn = true;
            lowWaterRow.setVisibility(View.GONE);

            powerSwitch.setEnabled(true);
            if (babyMode == 0) {
                autoImage.setEnabled(true);
                level1Image.setEnabled(true);
                level2Image.setEnabled(true);
                level3Image.setEnabled(true);

                autoText.setEnabled(true);
                level1Text.setEnabled(true);
                level2Text.setEnabled(true);
                level3Text.setEnabled(true);
            }
            // A mist level of 0 keeps air purification and hot mist disabled even with no low
            // water; any other level enables them.
            if (mistLevel == 0) {
                airPurLayout.setEnabled(false);
                hotMistLayout.setEnabled(false);
            } else {
                airPurLayout.setEnabled(true);
                hotMistLayout.setEnabled(true);
            }
            humidifierImage.setEnabled(true);
            babyModeLayout.setEnabled(true);
            settingLayout.setEnabled(true);
        } else {
            powerOn = false;

            lowWaterRow.setVisibility(View.VISIBLE);

            disableMistControls();
            humidifierImage.setEnabled(false);
            babyModeLayout.setEnabled(false);
            airPurLayout.setEnabled(false);
            hotMistLayout.setEnabled(false);
            // The settings row stays enabled in both branches, so device settings can be opened
            // during a low-water warning.
            settingLayout.setEnabled(true);
        }
    }

    /**
     * A value of 1 draws the blue "on" label and icon; any other value, including -1, draws the
     * grey "off" state.
     */
    private void setAirPurState(int airPurMode) {
        if (airPurMode == 1) {
            airPurText.setTextColor(activity.getResources().getColor(R.color.main_blue));
            airPurText.setText(AppContext.getContext().getString(R.string.on));
            airPurImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_icon_air_pur_on));
        } else {
            airPurText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
            airPurText.setText(AppContext.getContext().getString(R.string.off));
            airPurImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_icon_air_pur_off));
        }
    }

    /**
     * When on, greys and locks the mist buttons and shows a fixed 55% target next to the measured
     * humidity, replacing any target shown by the power branch. When off, it re-enables only the
     * mist images; their text labels are re-enabled by enableOnState or applyPowerState.
     */
    private void setBabyModeState(int babyMode) {
        if (babyMode == 1) {
            babyModeText.setTextColor(activity.getResources().getColor(R.color.main_blue));
            babyModeText.setText(AppContext.getContext().getString(R.string.on));
            babyModeImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_icon_baby_mode_on));
            disableMistControls();

            currentHumidityLayout.setVisibility(View.GONE);
            transitionLayout.setVisibility(View.VISIBLE);
            transitionCurrentText.setText(device.getHumMeasure() + AppContext.getContext().getResources().getString(R.string.percent_sign));
            transitionNextText.setText("55" + AppContext.getContext().getResources()
                    .getString(R.string.percent_sign));

        } else {
            babyModeText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
            babyModeText.setText(AppContext.getContext().getString(R.string.off));
            babyModeImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_icon_baby_mode_off));
            autoImage.setEnabled(true);
            level1Image.setEnabled(true);
            level2Image.setEnabled(true);
            level3Image.setEnabled(true);
        }
    }

    /**
     * Reads the mistLevel field, so it must run after bind has set that field. A level of 0
     * overrides the warm or cold icon with the mist-off icon; the label text is still set from
     * mistState.
     */
    private void setWarmMistState(int mistState) {
        if (mistState == 1) {
            warmText.setText(AppContext.getContext().getString(R.string.warm_mist_on));
            warmImage.setImageResource(R.drawable.hum_icon_mist_warm);
        } else {
            warmText.setText(AppContext.getContext().getString(R.string.warm_mist_off));
            warmImage.setImageResource(R.drawable.hum_icon_cold_mist);
        }
        AppLog.debug("Mist_Level", String.valueOf(mistLevel));
        if (mistLevel == 0) {
            warmImage.setImageResource(R.drawable.hum_icon_mist_off);
        }
    }

    /**
     * Posts a HUMIDIFIER_SETTINGS_CHANGE event for the device, hides the overlay after a
     * one-second delay, then flips the label for the command that was sent. The flip uses the
     * value from before the command. Example: airPurification=0 led to sending value=1, so this
     * draws the blue "on" state. The fields themselves are refreshed only by the next bind.
     */
    @Override
    public void onResponseWithValue(String deviceId, String originalCommand, String
            method, String originalValue, String replyValue) {

        SessionEvent event = new SessionEvent(SessionEventType.HUMIDIFIER_SETTINGS_CHANGE,
                deviceId);
        EventBus.getDefault().post(event);

        // A Handler created without arguments posts to the looper of the thread calling this
        // method; the overlay is hidden 1000 ms later on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((DashBoardActivity) activity).hideLoading();
            }
        }, 1000);

        switch (originalCommand) {
            case "set_air_purification":
                if (airPurification == 0) {
                    airPurText.setTextColor(activity.getResources().getColor(R.color.main_blue));
                    airPurText.setText(AppContext.getContext().getString(R.string.on));
                    airPurImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_icon_air_pur_on));
                } else {
                    airPurText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
                    airPurText.setText(AppContext.getContext().getString(R.string.off));
                    airPurImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_icon_air_pur_off));
                }
                break;
            case "set_baby_mode":
                if (babyMode == 0) {
                    babyModeText.setTextColor(activity.getResources().getColor(R.color.main_blue));
                    babyModeText.setText(AppContext.getContext().getString(R.string.on));
                    babyModeImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_icon_baby_mode_on));

                } else {
                    babyModeText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
                    babyModeText.setText(AppContext.getContext().getString(R.string.off));
                    babyModeImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_icon_baby_mode_off));
                }
                break;
            case "set_hotmist":
                // Redraws the warm-mist label and icon from hotMist as it was last bound, not from
                // the value the command sent.
                setWarmMistState(hotMist);
                break;
            default:
                break;
        }
    }

    /**
     * Every call is treated as a failure. The overlay is hidden on the calling thread, and the
     * toast and the "command_timeout" analytics event are posted to the UI thread.
     */
    @Override
    public void onResponse(String deviceId, String originalCommand, String originalValue, String status) {

        ((DashBoardActivity) activity).hideLoading();

        activity.runOnUiThread(() -> {
            Toast.makeText(activity, "Failed ", Toast.LENGTH_SHORT).show();

            EventParams params = new EventParams();
            AnalyticsTracker.getInstance().logEvent("Humidifier", "command_timeout", params);
        });
    }


    /**
     * Greys and disables the four mist buttons and their labels. Used for transitions, baby mode
     * and low water. Unlike resetToOff, it leaves the power switch and the warm-mist icon as they
     * are.
     */
    private void disableMistControls() {
        autoImage.setImageResource(R.drawable.hum_auto_off);
        level1Image.setImageResource(R.drawable.hum_icon_mist_1_off);
        level2Image.setImageResource(R.drawable.hum_icon_mist_2_off);
        level3Image.setImageResource(R.drawable.hum_icon_mist_3_off);

        autoText.setEnabled(false);
        level1Text.setEnabled(false);
        level2Text.setEnabled(false);
        level3Text.setEnabled(false);

        autoText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level1Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level2Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level3Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));

        autoImage.setEnabled(false);
        level1Image.setEnabled(false);
        level2Image.setEnabled(false);
        level3Image.setEnabled(false);
    }

    /**
     * Detaching the listener while setting the state keeps redraws from calling onCheckedChanged,
     * which would otherwise publish power_on or power_off every time a row is bound.
     */
    private void setPowerSwitchChecked(boolean value) {
        powerSwitch.setOnCheckedChangeListener(null);
        powerSwitch.setChecked(value);
        powerSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Applies the same greying as disableMistControls, and also unchecks the switch silently and
     * shows the mist-off icon. bind uses it for power 0, 2 and -1.
     */
    private void resetToOff() {
        setPowerSwitchChecked(false);
        warmImage.setImageResource(R.drawable.hum_icon_mist_off);
        autoImage.setImageResource(R.drawable.hum_auto_off);
        level1Image.setImageResource(R.drawable.hum_icon_mist_1_off);
        level2Image.setImageResource(R.drawable.hum_icon_mist_2_off);
        level3Image.setImageResource(R.drawable.hum_icon_mist_3_off);

        autoText.setEnabled(false);
        level1Text.setEnabled(false);
        level2Text.setEnabled(false);
        level3Text.setEnabled(false);

        autoText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level1Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level2Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level3Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));

        autoImage.setEnabled(false);
        level1Image.setEnabled(false);
        level2Image.setEnabled(false);
        level3Image.setEnabled(false);
    }

    /**
     * Checks the switch silently. It re-enables the mist buttons only while babyMode is 0, because
     * baby mode keeps them locked; the active icon and colours are drawn afterwards by the show
     * methods.
     */
    private void enableOnState() {
        setPowerSwitchChecked(true);
        if (babyMode == 0) {
            autoImage.setEnabled(true);
            level1Image.setEnabled(true);
            level2Image.setEnabled(true);
            level3Image.setEnabled(true);

            autoText.setEnabled(true);
            level1Text.setEnabled(true);
            level2Text.setEnabled(true);
            level3Text.setEnabled(true);
        }
    }

    /**
     * Picks the warm or cold level-1 icon from mistState and colours only the level-1 label blue.
     * Enabled state is left to enableOnState and applyPowerState.
     */
    private void showMistLevel1(boolean mistState) {
        if (mistState) {
            autoImage.setImageResource(R.drawable.hum_icon_auto_off);
            level1Image.setImageResource(R.drawable.hum_icon_warm_mist_1);
            level2Image.setImageResource(R.drawable.hum_icon_mist_2_off);
            level3Image.setImageResource(R.drawable.hum_icon_mist_3_off);
        } else {
            autoImage.setImageResource(R.drawable.hum_icon_auto_off);
            level1Image.setImageResource(R.drawable.hum_icon_cold_mist_1);
            level2Image.setImageResource(R.drawable.hum_icon_mist_2_off);
            level3Image.setImageResource(R.drawable.hum_icon_mist_3_off);
        }

        autoText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level1Text.setTextColor(activity.getResources().getColor(R.color.main_blue));
        level2Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level3Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
    }

    /**
     * Same pattern as showMistLevel1, but highlights the level-2 icon and label.
     */
    private void showMistLevel2(boolean mistState) {
        if (mistState) {
            autoImage.setImageResource(R.drawable.hum_icon_auto_off);
            level1Image.setImageResource(R.drawable.hum_icon_mist_1_off);
            level2Image.setImageResource(R.drawable.hum_icon_warm_mist_2);
            level3Image.setImageResource(R.drawable.hum_icon_mist_3_off);
        } else {
            autoImage.setImageResource(R.drawable.hum_icon_auto_off);
            level1Image.setImageResource(R.drawable.hum_icon_mist_1_off);
            level2Image.setImageResource(R.drawable.hum_icon_cold_mist_2);
            level3Image.setImageResource(R.drawable.hum_icon_mist_3_off);
        }

        autoText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level1Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level2Text.setTextColor(activity.getResources().getColor(R.color.main_blue));
        level3Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
    }

    /**
     * Same pattern as showMistLevel1, but highlights the level-3 icon and label.
     */
    private void showMistLevel3(boolean mistState) {
        if (mistState) {
            autoImage.setImageResource(R.drawable.hum_icon_auto_off);
            level1Image.setImageResource(R.drawable.hum_icon_mist_1_off);
            level2Image.setImageResource(R.drawable.hum_icon_mist_2_off);
            level3Image.setImageResource(R.drawable.hum_icon_warm_mist_3);
        } else {
            autoImage.setImageResource(R.drawable.hum_icon_auto_off);
            level1Image.setImageResource(R.drawable.hum_icon_mist_1_off);
            level2Image.setImageResource(R.drawable.hum_icon_mist_2_off);
            level3Image.setImageResource(R.drawable.hum_icon_cold_mist_3);
        }

        autoText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level1Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level2Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level3Text.setTextColor(activity.getResources().getColor(R.color.main_blue));
    }

    /**
     * Draws the warm or cold auto icon and colours only the auto label blue; the three level
     * buttons show their off icons.
     */
    private void showAutoMist(boolean mistState) {
        if (mistState) {
            autoImage.setImageResource(R.drawable.hum_icon_warm_mist_auto);
            level1Image.setImageResource(R.drawable.hum_icon_mist_1_off);
            level2Image.setImageResource(R.drawable.hum_icon_mist_1_off);
            level3Image.setImageResource(R.drawable.hum_icon_mist_1_off);
        } else {
            autoImage.setImageResource(R.drawable.hum_icon_cold_mist_auto);
            level1Image.setImageResource(R.drawable.hum_icon_mist_1_off);
            level2Image.setImageResource(R.drawable.hum_icon_mist_1_off);
            level3Image.setImageResource(R.drawable.hum_icon_mist_1_off);
        }

        autoText.setTextColor(activity.getResources().getColor(R.color.main_blue));
        level1Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level2Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level3Text.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
    }

    /**
     * Runs only for user changes, because setPowerSwitchChecked detaches this listener during
     * redraws. Without a connection, or while the device is unavailable, the switch is flipped
     * back and no command is sent. Otherwise checking sends power_on when power is 0 or -1, and
     * unchecking sends power_off when power is 1 or -1. Example: power=2 sends nothing in either
     * direction.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(!DeviceInfo.getInstance().isEnabled())
        {
            Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.internet_connection_down), Toast.LENGTH_SHORT).show();
            // Sets the switch back to the opposite of the state the user chose.
            buttonView.setChecked(isChecked ? false : true);
        }else{
            if (!available)//check for offline mode
            {
                buttonView.setChecked(isChecked ? false : true);
                return;
            }
            switch (buttonView.getId()) {
                case R.id.layout_row_hum_v2_sc_status:
                    if (isChecked) {
                        if (power == 0 || power == -1) {
                            sendCommand("power_on");
                        }
                    } else {
                        if (power == 1 || power == -1) {
                            sendCommand("power_off");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
