/*
 * Draws one humidifier card on the dashboard from a HumidifierStatus and turns taps on it into
 * commands sent through the shared MqttSessionManager. bind stores the item, sets the power and
 * mist-level images, registers this holder as click listener and picks the low-water or active
 * panel. onClick shows the DashBoardActivity progress indicator, then publishes a command with
 * this holder as callback. onResponseWithValue posts a settings-change event on the EventBus and
 * hides progress a second later, while onResponse treats every reply it gets as a failure. The
 * activity must be a DashBoardActivity, since the command and response paths cast it.
 */
package com.jalbebex.smartNursery.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.view.StatusView;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.smartNurseryMain.DeviceSettingsActivity;
import com.jalbebex.smartNursery.smartNurseryMain.OnBoardActivity;
import com.jalbebex.smartnursery.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Holder for the humidifier card on the dashboard
 * Contains On/Off of humidifier, mist level, low-water
 */
public class HumidifierViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MqttSessionManager.CommandCallback {

    /**
     * Used for intents, resources and toasts, and cast to DashBoardActivity for the progress
     * indicator.
     */
    private Activity activity;
    /**
     * Set by bind and dereferenced by every click path, so bind must run before any click is
     * handled.
     */
    private ProfileItem device;

    /**
     * Set from the reported power in bind, then flipped as soon as a power command is published,
     * so the next tap sends the opposite command whatever the reply was; the next bind resets it.
     */
    boolean powerOn = true;
    private int power;
    private int mistLevel;
    /**
     * Read only by updateLowWaterVisibility at the end of bind, so it must not be null when bind
     * runs.
     */
    private Boolean lowWater = false;

    private RelativeLayout activeLayout;
    private LinearLayout lowWaterLayout;
    private ImageView dashboardIcon;
    private TextView deviceNameView;
    private ImageView setIcon;
    private TextView lowWaterContinueButton;
    private ImageView settingIcon;
    private ImageView level1Icon;
    private TextView mistStatusText;
    private ImageView level2Icon;
    private ImageView level3Icon;
    private ImageView level4Icon;
    private TextView levelOneText;
    private TextView levelTwoText;
    private TextView levelThreeText;
    private TextView levelFourText;
    private TextView temperatureText;
    private TextView humidityText;
    private String deviceName;
    private String deviceId;
    private MqttSessionManager controller;

    private StatusView statusView;

    /**
     * Views are looked up once here; the level and icon click listeners are added in bind, while a
     * tap on the card itself reaches the default branch of onClick.
     */
    public HumidifierViewHolder(View itemView, Activity activity) {
        super(itemView);
        this.activity = activity;
        activeLayout = (RelativeLayout) itemView.findViewById(R.id.layout_row_humidifier_active);
        lowWaterLayout = (LinearLayout) itemView.findViewById(R.id.layout_humidifier_low_water);
        deviceNameView = (TextView) itemView.findViewById(R.id.textViewDeviceName);
        statusView = (StatusView) itemView.findViewById(R.id.status_view);
        dashboardIcon = (ImageView) itemView.findViewById(R.id.iv_dashboard_humidifier);
        setIcon = (ImageView) itemView.findViewById(R.id.iv_sethumidifier);
        settingIcon = (ImageView) itemView.findViewById(R.id.img_setting);
        level1Icon = (ImageView) itemView.findViewById(R.id.iv_humidifier_levelone);
        mistStatusText = (TextView) itemView.findViewById(R.id.tv_miststatus);
        level2Icon = (ImageView) itemView.findViewById(R.id.iv_humidifier_leveltwo);
        level3Icon = (ImageView) itemView.findViewById(R.id.iv_humidifier_levelthree);
        level4Icon = (ImageView) itemView.findViewById(R.id.iv_humidifier_levelfour);
        levelOneText = (TextView) itemView.findViewById(R.id.tv_levelone);
        levelTwoText = (TextView) itemView.findViewById(R.id.tv_leveltwo);
        levelThreeText = (TextView) itemView.findViewById(R.id.tv_levelthree);
        levelFourText = (TextView) itemView.findViewById(R.id.tv_levelfour);
        temperatureText = (TextView) itemView.findViewById(R.id.textViewTemperatureValue);
        humidityText = (TextView) itemView.findViewById(R.id.textViewHumidityValue);
        // One shared session manager serves every holder, and each published command names this
        // holder as its callback.
        controller = MqttSessionManager.getInstance();
        setupLowWaterButton();
        itemView.setOnClickListener(this);
    }

    /**
     * Opens onboarding with the device's id, name and MAC, but unlike the default branch of
     * onClick it sends no time zone.
     */
    private void setupLowWaterButton() {
        lowWaterContinueButton = (TextView) itemView.findViewById(R.id.low_water_continue);
        lowWaterContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent onboardIntent = new Intent(activity, OnBoardActivity.class);
                onboardIntent.putExtra("device_id", device.getDevice().getRegistrationId());
                onboardIntent.putExtra("device_name", device.getDevice().getName());
                onboardIntent.putExtra("device_mac", device.getDevice().getMacAddress());
                activity.startActivity(onboardIntent);
            }
        });
    }

    /**
     * Exactly one of the two panels is visible after each call.
     */
    private void updateLowWaterVisibility() {
        if (lowWater) {
            lowWaterLayout.setVisibility(View.VISIBLE);
            activeLayout.setVisibility(View.GONE);
        } else {
            lowWaterLayout.setVisibility(View.GONE);
            activeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Items that are not a HumidifierStatus only get their name, id, listeners and low-water panel
     * updated, and the images keep whatever an earlier bind drew.
     */
    public void bind(ProfileItem item) {
        device = item;
        if (item instanceof HumidifierStatus) {
            statusView.setStatus(item.getDevice().isAvailable());
            mistLevel = ((HumidifierStatus) item).getMistLevel();
            power = ((HumidifierStatus) item).getCount();
            // Only 0 and 1 repaint the power state and -1 shows the timeout toast, so any other
            // value leaves a recycled holder showing its previous state.
            if (power != -1) {
                switch (power) {
                    case 0:
                        Log.d("HumidifierViewHolder", "Humidifier status: Off ");
                        powerOn = false;
                        showPowerOff();
                        break;
                    case 1:
                        Log.d("HumidifierViewHolder", "Humidifier status: On ");
                        powerOn = true;
                        showPowerOn();
                        break;
                }
            } else {
                Toast.makeText(activity, AppContext.getContext().getResources().getString(R.string.error_message_timeout), Toast.LENGTH_SHORT).show();
            }
            // Mist level is drawn only while power is 1, because showPowerOff has already set all
            // four level icons off; for example power 1 with mist 3 runs showPowerOn and then
            // showLevelThree, while a mist level of 0 or 5 highlights nothing new.
            if ((power == 1) && mistLevel != -1) {
                Log.d("HumidifierViewHolder", "" + mistLevel);
                switch (mistLevel) {
                    case 1:
                        showLevelOne();
                        break;
                    case 2:
                        showLevelTwo();
                        break;
                    case 3:
                        showLevelThree();
                        break;
                    case 4:
                        showLevelFour();
                        break;
                }
            }
        }
        // Each call replaces the earlier listener on these views with this holder, so repeated
        // binds do not stack listeners.
        dashboardIcon.setOnClickListener(this);
        setIcon.setOnClickListener(this);
        settingIcon.setOnClickListener(this);
        level1Icon.setOnClickListener(this);
        level2Icon.setOnClickListener(this);
        level3Icon.setOnClickListener(this);
        level4Icon.setOnClickListener(this);

        deviceName = item.getDevice().getName();
        deviceNameView.setText(deviceName);
        deviceId = item.getDevice().getRegistrationId();
        // Runs last so the panel reflects the value given to setLowWater before this bind.
        updateLowWaterVisibility();
    }

    @Override
    public void onClick(View v) {
        // Any id not listed, including the card itself and the dashboard icon, falls to the
        // default branch and opens onboarding.
        switch (v.getId()) {
            case R.id.img_setting:
                Intent settingsIntent = new Intent(activity, DeviceSettingsActivity.class);
                // The empty-string concatenation turns the id into a String, so a null id is sent
                // as "null".
                settingsIntent.putExtra("DEVICE_ID", "" + device.getDevice().getRegistrationId());
                settingsIntent.putExtra("DEVICE_NAME", device.getDevice().getName());
                settingsIntent.putExtra("DEVICE_FIRMWARE", device.getDevice().getFirmwareVersion());
                settingsIntent.putExtra("DEVICE_MAC", device.getDevice().getMacAddress());
                activity.startActivity(settingsIntent);
                break;
            case R.id.iv_sethumidifier:
                ((DashBoardActivity)activity).showProgress();
                // The local flag decides the command, not the latest reported power, and it is
                // flipped right after publishing.
                if(powerOn){
                    controller.publishCommand(device.getDevice().getRegistrationId(), "power_off", this);
                    powerOn = false;
                    EventParams ep = new EventParams();
                    AnalyticsTracker.getInstance().logEvent("Humidifier", "power_off", ep);
                }
                else {
                    controller.publishCommand(device.getDevice().getRegistrationId(), "power_on", this);
                    powerOn = true;
                    EventParams ep1 = new EventParams();
                    AnalyticsTracker.getInstance().logEvent("Humidifier", "power_on", ep1);
                }
                break;
            case R.id.iv_humidifier_levelone:
                ((DashBoardActivity)activity).showProgress();
                // The mist level is not changed locally; the card shows the new level only when a
                // later bind delivers it.
                controller.publishCommand(device.getDevice().getRegistrationId(), "set_mist_level&value=1", this);
                EventParams ep2 = new EventParams();
                AnalyticsTracker.getInstance().logEvent("Humidifier", "mist_level_1", ep2);
                break;
            case R.id.iv_humidifier_leveltwo:
                ((DashBoardActivity)activity).showProgress();
                controller.publishCommand(device.getDevice().getRegistrationId(), "set_mist_level&value=2", this);
                EventParams ep3 = new EventParams();
                AnalyticsTracker.getInstance().logEvent("Humidifier", "mist_level_2", ep3);
                break;
            case R.id.iv_humidifier_levelthree:
                ((DashBoardActivity)activity).showProgress();
                controller.publishCommand(device.getDevice().getRegistrationId(), "set_mist_level&value=3", this);
                EventParams ep4 = new EventParams();
                AnalyticsTracker.getInstance().logEvent("Humidifier", "mist_level_3", ep4);
                break;
            case R.id.iv_humidifier_levelfour:
                ((DashBoardActivity)activity).showProgress();
                controller.publishCommand(device.getDevice().getRegistrationId(), "set_mist_level&value=4", this);
                EventParams ep5 = new EventParams();
                AnalyticsTracker.getInstance().logEvent("Humidifier", "mist_level_4", ep5);
                break;
            // Unlike the low-water button, this path also sends the device's time zone.
            default:
                Intent onboardIntent = new Intent(activity, OnBoardActivity.class);
                onboardIntent.putExtra("device_id", device.getDevice().getRegistrationId());
                onboardIntent.putExtra("device_name", device.getDevice().getName());
                onboardIntent.putExtra("device_mac", device.getDevice().getMacAddress());
                onboardIntent.putExtra("device_timezone", device.getDevice().getTimeZone());
                activity.startActivity(onboardIntent);
                break;
        }
    }

    /**
     * Ignores everything but deviceId; subscribers to HUMIDIFIER_SETTINGS_CHANGE are expected to
     * reload the state that a later bind will draw.
     */
    @Override
    public void onResponseWithValue(String deviceId, String commandType, String value, String checking, String type) {
        SessionEvent humidifierEvent = new SessionEvent(SessionEventType.HUMIDIFIER_SETTINGS_CHANGE, deviceId);
        EventBus.getDefault().post(humidifierEvent);
        // A Handler built without a Looper uses the calling thread's Looper, so this callback must
        // run on a thread that has one.
        Handler handler = new Handler();

        // Progress stays up for 1000 ms after the reply before it is hidden.
        handler.postDelayed(new Runnable() {
            public void run() {
                ((DashBoardActivity)activity).hideProgress();
            }
        }, 1000);
    }

    /**
     * Disabling the level icons keeps them from sending mist commands while the humidifier is off,
     * and every level text is greyed.
     */
    private void showPowerOff() {
        setIcon.setImageResource(R.drawable.humidifier_off);
        level1Icon.setImageResource(R.drawable.level1_off);
        level2Icon.setImageResource(R.drawable.level2_off);
        level3Icon.setImageResource(R.drawable.level3_off);
        level4Icon.setImageResource(R.drawable.level4_off);
        levelOneText.setEnabled(false);
        levelTwoText.setEnabled(false);
        levelThreeText.setEnabled(false);
        levelFourText.setEnabled(false);
        levelOneText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        levelTwoText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        levelThreeText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        levelFourText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        mistStatusText.setText(R.string.off);
        mistStatusText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        level1Icon.setEnabled(false);
        level2Icon.setEnabled(false);
        level3Icon.setEnabled(false);
        level4Icon.setEnabled(false);
    }

    /**
     * Enables the controls but does not repaint the level icons or level colours; bind does that
     * right after when the mist level is 1 to 4.
     */
    private void showPowerOn() {
        setIcon.setImageResource(R.drawable.humififier_on);
        level1Icon.setEnabled(true);
        level2Icon.setEnabled(true);
        level3Icon.setEnabled(true);
        level4Icon.setEnabled(true);
        mistStatusText.setText(R.string.on);
        mistStatusText.setTextColor(activity.getResources().getColor(R.color.main_blue));
        levelOneText.setEnabled(true);
        levelTwoText.setEnabled(true);
        levelThreeText.setEnabled(true);
        levelFourText.setEnabled(true);
    }

    /**
     * Each showLevel method sets all four icons and all four text colours, so exactly one level is
     * highlighted whatever was drawn before.
     */
    private void showLevelOne() {
        level1Icon.setImageResource(R.drawable.level1_on);
        level2Icon.setImageResource(R.drawable.level2_off);
        level3Icon.setImageResource(R.drawable.level3_off);
        level4Icon.setImageResource(R.drawable.level4_off);
        levelOneText.setTextColor(activity.getResources().getColor(R.color.main_blue));
        levelTwoText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        levelThreeText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        levelFourText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
    }

    private void showLevelTwo() {
        level1Icon.setImageResource(R.drawable.level1_off);
        level2Icon.setImageResource(R.drawable.level2_on);
        level3Icon.setImageResource(R.drawable.level3_off);
        level4Icon.setImageResource(R.drawable.level4_off);
        levelOneText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        levelTwoText.setTextColor(activity.getResources().getColor(R.color.main_blue));
        levelThreeText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        levelFourText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
    }

    private void showLevelThree() {
        level1Icon.setImageResource(R.drawable.level1_off);
        level2Icon.setImageResource(R.drawable.level2_off);
        level3Icon.setImageResource(R.drawable.level3_on);
        level4Icon.setImageResource(R.drawable.level4_off);
        levelOneText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        levelTwoText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        levelThreeText.setTextColor(activity.getResources().getColor(R.color.main_blue));
        levelFourText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
    }

    private void showLevelFour() {
        level1Icon.setImageResource(R.drawable.level1_off);
        level2Icon.setImageResource(R.drawable.level2_off);
        level3Icon.setImageResource(R.drawable.level3_off);
        level4Icon.setImageResource(R.drawable.level4_on);
        levelOneText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        levelTwoText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        levelThreeText.setTextColor(activity.getResources().getColor(R.color.lighter_gray));
        levelFourText.setTextColor(activity.getResources().getColor(R.color.main_blue));
    }

    /**
     * The status is not read, so every call is reported as a failure; hideProgress runs on the
     * calling thread, while the toast and the timeout event are posted to the UI thread.
     */
    @Override
    public void onResponse(String deviceId, String commandType, String status, String value) {
        ((DashBoardActivity)activity).hideProgress();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, "Failed " , Toast.LENGTH_SHORT).show();
                EventParams ep = new EventParams();
                AnalyticsTracker.getInstance().logEvent("Humidifier","command_timeout", ep);
            }
        });
    }

    /**
     * Only stores the flag; the panels change at the next bind.
     */
    public void setLowWater(Boolean lowWater) {
        this.lowWater = lowWater;
    }
}
