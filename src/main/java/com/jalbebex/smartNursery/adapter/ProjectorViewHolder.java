/*
 * Binds one projector's ProjectorSettings to a dashboard card and turns taps on that card into
 * device commands or screen launches. bindProjector must run before any tap, since it stores the
 * settings that onClick reads and attaches this holder as the click listener on every control.
 * Toggle taps publish a command through the shared MqttSessionManager with this holder as
 * callback, tell the dashboard a command was sent, and flip the shown state at once. The two
 * response callbacks only tell the dashboard that a response arrived.
 */
package com.jalbebex.smartNursery.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.projector.view.StateView;
import com.jalbebex.smartNursery.projector.view.StatusView;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.smartNurseryMain.DeviceSettingsActivity;
import com.jalbebex.smartNursery.smartNurseryMain.NotificationAcitvity;
import com.jalbebex.smartNursery.smartNurseryMain.SettingsActivity;
import com.jalbebex.smartNursery.thermometer.util.TemperatureUtils;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

public class ProjectorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MqttSessionManager.CommandCallback {
    private StatusView statusView;
    private StateView lightStateView;
    private StateView musicStateView;
    private StateView projectorStateView;
    private ProjectorSettings projectorSettings;
    private TextView temperatureText;
    private TextView humidityText;
    private ImageView closeMenuImage;
    private ImageView settingsImage;
    private MqttSessionManager deviceCommandService = MqttSessionManager.getInstance();
    private DeviceDatabase analyticsService = DeviceDatabase.getInstance();
    private DashBoardActivity dashBoard;
    private TextView deviceNameText;
    private RelativeLayout dreamMissionLayout;
    private TextView settingsText;
    private TextView notificationsText;

    public ProjectorViewHolder(View view, DashBoardActivity dashBoard) {
        super(view);
        statusView = (StatusView) view.findViewById(R.id.statusView);
        lightStateView = (StateView) view.findViewById(R.id.stateViewLight);
        musicStateView = (StateView) view.findViewById(R.id.statusViewMusic);
        projectorStateView = (StateView) view.findViewById(R.id.stateViewProjector);
        temperatureText = (TextView) view.findViewById(R.id.textViewTemperatureValue);
        humidityText = (TextView) view.findViewById(R.id.textViewHumidityValue);
        closeMenuImage = (ImageView) view.findViewById(R.id.imageViewCloseMenu);
        settingsImage = (ImageView) view.findViewById(R.id.img_setting);
        deviceNameText = (TextView) view.findViewById(R.id.textViewDeviceName);
        dreamMissionLayout = (RelativeLayout) view.findViewById(R.id.rl_dreammission);
        settingsText = (TextView) view.findViewById(R.id.textViewSettings);
        notificationsText = (TextView) view.findViewById(R.id.textViewNotifications);

        this.dashBoard = dashBoard;
    }

    public void bindProjector(ProjectorSettings projectorSettings) {
        this.projectorSettings = projectorSettings;
        // A "dst" value of 3 shows the power-off status and skips both the online status and the
        // database update. Any other value shows availability and records "Online" or "Offline"
        // for the registration id.
        if (projectorSettings.getDstValue() == 3)
            statusView.showPowerOff();
        else {
            statusView.setStatus(projectorSettings.getDevice().isAvailable());
            analyticsService.updateDeviceStatus(projectorSettings.getDevice().getRegistrationId(), projectorSettings.getDevice().isAvailable() ? "Online" : "Offline");
        }
        lightStateView.setState(projectorSettings.isLightOn());
        projectorStateView.setState(projectorSettings.isProjectorOn());
        musicStateView.setState(projectorSettings.isMelodyActive());
        // The values are whole numbers from ProjectorSettings, so humidity 55 shows as "55 %".
        humidityText.setText(projectorSettings.getHumidity() + " %");
        SharedPreferenceManager sharedPreferenceManager = SharedPreferenceManager.getInstance();
        // Unit preference 1 selects Fahrenheit, converted from the stored Celsius value, while 0
        // (the default) and every other value show Celsius.
        int temp_pos = sharedPreferenceManager.getInt("audio_setting_temperature_unit", 0);
        String temperatureTxt = "";
        if (temp_pos == 1) {
            temperatureTxt = dashBoard.getString(R.string.fahrenheit_format, TemperatureUtils.celsiusToFahrenheitText(projectorSettings.getTemperature()));
        } else {
            temperatureTxt = dashBoard.getString(R.string.celsius_format, String.valueOf(projectorSettings.getTemperature()));
        }
        temperatureText.setText(temperatureTxt);
        // Listeners are re-attached on each bind, and setting a listener replaces the previous
        // one, so rebinding a recycled holder does not stack them.
        closeMenuImage.setOnClickListener(this);
        settingsImage.setOnClickListener(this);
        lightStateView.setOnClickListener(this);
        musicStateView.setOnClickListener(this);
        projectorStateView.setOnClickListener(this);
        dreamMissionLayout.setOnClickListener(this);
        settingsText.setOnClickListener(this);
        notificationsText.setOnClickListener(this);
        deviceNameText.setText(projectorSettings.getDevice().getName());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.stateViewProjector) {
            // Taps are ignored until bindProjector has run and while the device is unavailable.
            if(projectorSettings != null && projectorSettings.getDevice().isAvailable())
            {
                // The command is chosen from the state currently shown, not from
                // ProjectorSettings, so a lit projector icon sends "off".
                if (projectorStateView.getState()) {
                    deviceCommandService.publishCommand(projectorSettings.getDevice().getRegistrationId(), "projector_set&value=off", this);
                } else {
                    deviceCommandService.publishCommand(projectorSettings.getDevice().getRegistrationId(), "projector_set&value=on", this);
                }
                if (dashBoard != null) {
                    dashBoard.onCommandSent();
                }
                // The icon flips right after publishing, before any response arrives. The
                // callbacks never set it back, so it stays flipped until the next bind.
                projectorStateView.setState(!projectorStateView.getState());
            }
        } else if (v.getId() == R.id.stateViewLight) {
            if(projectorSettings != null && projectorSettings.getDevice().isAvailable())
            {
                EventParams eventParams = new EventParams();
                // A light shown as on sends mode=0 and one shown as off sends mode=1, and both log
                // the same analytics event.
                if (lightStateView.getState()) {
                    deviceCommandService.publishCommand(projectorSettings.getDevice().getRegistrationId(), "led_set&value=mood_light&mode=0", this);
                    AnalyticsTracker.getInstance().logEvent("Light_color_changed", "Light_color_changed", eventParams);
                } else {
                    deviceCommandService.publishCommand(projectorSettings.getDevice().getRegistrationId(), "led_set&value=mood_light&mode=1", this);
                    AnalyticsTracker.getInstance().logEvent("Light_color_changed", "Light_color_changed", eventParams);
                }
                if (dashBoard != null) {
                    dashBoard.onCommandSent();
                }
                lightStateView.setState(!lightStateView.getState());
            }
        } else if (v.getId() == R.id.statusViewMusic) {
            if(projectorSettings != null && projectorSettings.getDevice().isAvailable())
            {
                // Music toggles only when "ame" is enabled; otherwise a short toast asks the user
                // to activate a melody and the icon stays as it is.
                if(projectorSettings.isAmeEnabled())
                {
                    if (musicStateView.getState()) {
                        deviceCommandService.publishCommand(projectorSettings.getDevice().getRegistrationId(), "lullaby_stop", this);
                    } else {
                        // Play always requests the same file, Lullaby1.wav, and only play is
                        // logged.
                        deviceCommandService.publishCommand(projectorSettings.getDevice().getRegistrationId(), "lullaby_play&value=Lullaby1.wav", this);
                        EventParams eventParams = new EventParams();
                        AnalyticsTracker.getInstance().logEvent("Lullaby_played", "Lullaby_played", eventParams);
                    }
                    if (dashBoard != null) {
                        dashBoard.onCommandSent();
                    }
                    musicStateView.setState(!musicStateView.getState());
                }else
                {
                    // The toast is wrapped so that an exception while building it is printed
                    // rather than thrown out of the click handler.
                    try {
                        Toast.makeText(dashBoard, dashBoard.getString(R.string.please_active_melody), Toast.LENGTH_SHORT).show();
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }


        } else if (v.getId() == R.id.rl_dreammission) {
            // The navigation branches from here on dereference projectorSettings directly, so
            // bindProjector must have run first.
            dashBoard.openDreamMission(projectorSettings.getDevice().getRegistrationId(), false);
        } else if (v.getId() == R.id.textViewSettings) {
            // Records "DetailProjectorFragment" in the DeviceInfo singleton before opening
            // settings, and request code 1505 returns the result to the dashboard.
            DeviceInfo.getInstance().setAddress("DetailProjectorFragment");
            Intent settingsActivity = new Intent(dashBoard, SettingsActivity.class);
            settingsActivity.putExtra("device_name", projectorSettings.getDevice().getName());
            settingsActivity.putExtra("device_id", projectorSettings.getDevice().getDeviceModelId());
            settingsActivity.putExtra("firmware_id", projectorSettings.getDevice().getFirmwareVersion());
            // timer_default carries the parsed "atm" value.
            settingsActivity.putExtra("timer_default", projectorSettings.getTimerDefault());
            settingsActivity.putExtra("device_reg", projectorSettings.getDevice().getRegistrationId());
            dashBoard.startActivityForResult(settingsActivity, 1505);
        } else if (v.getId() == R.id.textViewNotifications) {
            Intent notificationIntent = new Intent(dashBoard, NotificationAcitvity.class);
            // noise_detection carries the parsed "vox" level.
            notificationIntent.putExtra("noise_detection", projectorSettings.getVoxLevel());
            notificationIntent.putExtra("reg_id", projectorSettings.getDevice().getRegistrationId());
            notificationIntent.putExtra("device_mac", projectorSettings.getDevice().getMacAddress());
            dashBoard.startActivity(notificationIntent);
        } else if (v.getId() == R.id.img_setting) {
            Intent deviceSettingsIntent = new Intent(dashBoard, DeviceSettingsActivity.class);
            // Appending "" passes the registration id as a String extra, and a null id becomes the
            // text "null".
            deviceSettingsIntent.putExtra("DEVICE_ID", projectorSettings.getDevice().getRegistrationId() + "");
            deviceSettingsIntent.putExtra("DEVICE_NAME", projectorSettings.getDevice().getName());
            deviceSettingsIntent.putExtra("DEVICE_FIRMWARE", projectorSettings.getDevice().getFirmwareVersion());
            deviceSettingsIntent.putExtra("DEVICE_MAC", projectorSettings.getDevice().getMacAddress());
            dashBoard.startActivity(deviceSettingsIntent);
        }
    }

    /**
     * Only notifies the dashboard; command, result and data are not inspected, so the shown state
     * is not corrected from the response.
     */
    @Override
    public void onResponseWithValue(String command, String reg_id, String response, String result, String data) {
        if (dashBoard != null) {
            dashBoard.onCommandResponse();
        }
    }

    /**
     * Responses without a data value are handled the same way.
     */
    @Override
    public void onResponse(String command, String reg_id, String response, String result) {
        if (dashBoard != null) {
            dashBoard.onCommandResponse();
        }
    }
}
