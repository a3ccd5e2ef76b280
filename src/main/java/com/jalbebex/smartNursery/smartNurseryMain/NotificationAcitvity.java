/*
 * Lets the user set alert options for one device: noise detection, temperature and humidity
 * detection, and the temperature and humidity ranges, shown in Celsius or Fahrenheit. The device
 * is looked up in MqttSessionManager by a key derived from the reg_id extra, and refreshSettings
 * copies its values into fields and widgets. Each user change is sent by sendCommand as a
 * set_detection_setting command while a loading overlay covers the screen. The callbacks then
 * either adopt the new value (result 0) or put the widget back to the stored field value. EventBus
 * events reload the settings when the device reports a change, and open the dashboard when this
 * device is removed.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.adapter.ProjectorSettings;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.view.CustomRangeBar;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationAcitvity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        MqttSessionManager.CommandCallback, CustomRangeBar.RangeChangeListener {
    private final String tag = "NotificationAcitvity";
    private CustomRangeBar tempRangeBar;
    private CustomRangeBar humidityRangeBar;
    private SwitchCompat noiseSwitch;
    private SwitchCompat tempHumiditySwitch;
    private RadioButton celsiusRadio;
    private RadioButton fahrenheitRadio;
    private ImageButton exitButton;
    /**
     * Registration id from the intent extras. Commands are published to it and removal events are
     * matched against it. It is null when the intent has no extras.
     */
    private String regId;
    /**
     * These fields hold the last values read from or accepted by the device. Widgets are reset to
     * them when a command fails, and the switch handlers compare against them to tell user changes
     * from programmatic resets.
     */
    private boolean tempHumidityEnabled;
    private boolean noiseEnabled;
    /**
     * Whether temperatures are shown in Fahrenheit, saved under prefs_notification_f. minTemp and
     * maxTemp hold values in whichever unit is currently shown.
     */
    private boolean fahrenheitMode;
    private int minTemp;
    private int maxTemp;
    private int minHumidity;
    private int maxHumidity;
    private ProjectorSettings device;
    private RelativeLayout loadingLayout;
    private SharedPreferenceManager prefs;

    private RelativeLayout tempHumidityLayout;
    private TextView minTempView;
    private TextView maxTempView;
    private TextView minHumView;
    private TextView maxHumView;
    /**
     * Key derived from regId, used to look the device up in MqttSessionManager.
     */
    private String deviceKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("NotificationAcitvity", "onCreate");
        setContentView(R.layout.notification_layout);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        prefs = SharedPreferenceManager.getInstance();
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            regId = extras.getString("reg_id", "");
            deviceKey = CommonUtils.getInstance().extractDeviceId(regId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // EventBus throws when an object registers twice, and onResume can run again without an
        // onStop in between, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        MqttSessionManager manager = MqttSessionManager.getInstance();
        // The device is read again on each resume, so settings changed while the screen was hidden
        // appear. bindViews must run before refreshSettings, which writes into the views.
        device = (ProjectorSettings) manager.getDevice(deviceKey);
        bindViews();
        refreshSettings();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("NotificationAcitvity", "onDestroy");
        super.onDestroy();
    }

    private void bindViews() {
        // The unit preference is read here, before refreshSettings uses it to choose the tick
        // count and convert values.
        fahrenheitMode = prefs.getBoolean("prefs_notification_f", false);
        tempRangeBar = (CustomRangeBar) findViewById(R.id.rb_temp);
        humidityRangeBar = (CustomRangeBar) findViewById(R.id.rb_hum);
        noiseSwitch = (SwitchCompat) findViewById(R.id.noti_noise_switch);
        tempHumiditySwitch = (SwitchCompat) findViewById(R.id.noti_temp_humidity_switch);
        exitButton = (ImageButton) findViewById(R.id.img_exit);
        celsiusRadio = (RadioButton) findViewById(R.id.cb_o_c);
        fahrenheitRadio = (RadioButton) findViewById(R.id.cb_o_f);
        tempHumidityLayout = (RelativeLayout) findViewById(R.id.layout_control_temp_humidity);
        minTempView = (TextView) findViewById(R.id.tv_min_temp);
        maxTempView = (TextView) findViewById(R.id.tv_max_temp);
        minHumView = (TextView) findViewById(R.id.tv_min_hum);
        maxHumView = (TextView) findViewById(R.id.tv_max_hum);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        celsiusRadio.setOnCheckedChangeListener(this);
        fahrenheitRadio.setOnCheckedChangeListener(this);
        noiseSwitch.setOnCheckedChangeListener(this);
        tempHumiditySwitch.setOnCheckedChangeListener(this);
        tempRangeBar.setOnRangeBarChangeListener(this);
        humidityRangeBar.setOnRangeBarChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.trans_right_in,
                R.anim.trans_right_out);

    }

    /**
     * Integer arithmetic truncates toward zero: 70°F gives (38*5)/9 = 190/9 = 21, and 33°F gives
     * 0.
     */
    private int toCelsius(int fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    /**
     * For example, 20°C gives 180/5 + 32 = 68, and 37°C gives 333/5 = 66, + 32 = 98.
     */
    private int toFahrenheit(int celsius) {
        return (celsius * 9 / 5) + 32;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (compoundButton.getId()) {

            case R.id.noti_noise_switch:
                // A command is sent only when the new state differs from noiseEnabled. So the
                // setChecked calls that reset the switch after a failed command, or in
                // refreshSettings, do not send another command. Enabling sends vox=1 and disabling
                // sends vox=0.
                if (checked != noiseEnabled) {
                    String command = "set_detection_setting&value=vox=";
                    if (checked) {
                        command += 1;
                    } else {
                        command += 0;
                    }

                    sendCommand(command);
                }
                break;

            case R.id.noti_temp_humidity_switch:
                // Same guard as the noise switch. The range controls appear before the enable
                // command is sent and are hidden after the disable command. The checked state is
                // saved to preferences on every callback, including programmatic resets.
                if (tempHumidityEnabled != checked) {
                    if (checked) {
                        tempHumidityLayout.setVisibility(View.VISIBLE);
                        sendCommand("set_detection_setting&value=tds=1,hds=1");
                    } else {
                        sendCommand("set_detection_setting&value=tds=0,hds=0");
                        tempHumidityLayout.setVisibility(View.GONE);
                    }
                }
                prefs.putBoolean("prefs_notification_temp_hum", checked);
                break;
            case R.id.cb_o_f:
                // Both radio buttons report each check and each uncheck. Testing isChecked
                // together with the current unit makes the conversion run once per switch. The bar
                // gets 213 ticks, indices 0 to 212, so each index equals a Fahrenheit degree,
                // matching 0 to 100 on the 101-tick Celsius bar.
                if (fahrenheitRadio.isChecked() && !fahrenheitMode) {
                    Log.e("NotificationAcitivity", "0f");
                    minTemp = toFahrenheit(minTemp);
                    maxTemp = toFahrenheit(maxTemp);
                    tempRangeBar.setTickCount(213);
                    tempRangeBar.setThumbIndices(minTemp, maxTemp);
                    minTempView.setText(minTemp + getString(R.string.o_f));
                    maxTempView.setText(maxTemp + getString(R.string.o_f));
                    prefs.putBoolean("prefs_notification_f", true);
                    fahrenheitMode = true;
                }
                break;
            case R.id.cb_o_c:
                // Converts back to the 101-tick Celsius bar. For example, a range of 68°F to 86°F
                // becomes 20°C to 30°C.
                if (celsiusRadio.isChecked() && fahrenheitMode) {
                    Log.e("NotificationAcitivity", "0c");
                    minTemp = toCelsius(minTemp);
                    maxTemp = toCelsius(maxTemp);
                    tempRangeBar.setTickCount(101);
                    tempRangeBar.setThumbIndices(minTemp, maxTemp);
                    minTempView.setText(minTemp + getString(R.string.o_c));
                    maxTempView.setText(maxTemp + getString(R.string.o_c));
                    prefs.putBoolean("prefs_notification_f", false);
                    fahrenheitMode = false;
                }
                break;
        }
    }

    /**
     * Shows the loading overlay and publishes to the device with this activity as the callback.
     * The overlay is hidden again in onResponseWithValue or onResponse.
     */
    public void sendCommand(String command) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        MqttSessionManager.getInstance().publishCommand(regId, command, this);
    }

    /**
     * Receives the device's result for a sent command; the branch is chosen by the prefix of the
     * raw command. A value of 0 means the change was accepted, so the fields (and, for ranges, the
     * preferences) take the new value from the command text or the bars. Any other value puts the
     * widget back to the stored field value. Parse errors are caught and only printed.
     */
    @Override
    public void onResponseWithValue(String deviceName, String command, String value, String remote, String rawCommand) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("respone", "rawCMD : " + rawCommand + " - value : " + value);
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                    try {
                        if (rawCommand.startsWith("set_detection_setting&value=vox")) {
                            if (Integer.parseInt(value) == 0) {
                                // The digit after vox= is the requested state, so a raw command
                                // ending in vox=1 sets noiseEnabled to true.
                                noiseEnabled = Integer.parseInt(rawCommand.replace("set_detection_setting&value=vox=", "")) == 1 ? true : false;
                            } else {
                                noiseSwitch.setChecked(noiseEnabled);
                            }
                        } else if (rawCommand.startsWith("set_detection_setting&value=tds=")) {
                            if (Integer.parseInt(value) == 0) {
                                // Only the disable command, ending tds=0,hds=0, counts as off.
                                tempHumidityEnabled = rawCommand.endsWith("tds=0,hds=0") ? false : true;
                            } else {
                                tempHumiditySwitch.setChecked(tempHumidityEnabled);
                            }
                        } else if (rawCommand.startsWith("set_detection_setting&value=htt")) {
                            if (Integer.parseInt(value) == 0) {
                                // Accepted ranges are read back from the bar, so minTemp and
                                // maxTemp stay in the unit on screen even though the device was
                                // sent Celsius.
                                minTemp = tempRangeBar.getLeftIndex();
                                maxTemp = tempRangeBar.getRightIndex();
                                prefs.putInt("prefs_notification_min_temp", tempRangeBar.getLeftIndex());
                                prefs.putInt("prefs_notification_max_temp", tempRangeBar.getRightIndex());
                            } else {
                                tempRangeBar.setThumbIndices(minTemp, maxTemp);
                            }
                        } else if (rawCommand.startsWith("set_detection_setting&value=hht")) {
                            if (Integer.parseInt(value) == 0) {
                                minHumidity = humidityRangeBar.getLeftIndex();
                                maxHumidity = humidityRangeBar.getRightIndex();
                                prefs.putInt("prefs_notification_min_hum", humidityRangeBar.getLeftIndex());
                                prefs.putInt("prefs_notification_max_hum", humidityRangeBar.getRightIndex());
                            } else {
                                humidityRangeBar.setThumbIndices(minHumidity, maxHumidity);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Called without a result value, which this code handles like a rejection. The overlay is
     * hidden and the affected widget is reset from the stored fields.
     */
    @Override
    public void onResponse(String deviceName, String command, String remote, String rawCommand) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("timeout", "rawCMD : " + rawCommand);
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                if (rawCommand.contains("set_detection_setting&value=vox")) {
                    noiseSwitch.setChecked(noiseEnabled);

                } else if (rawCommand.startsWith("set_detection_setting&value=tds=")) {
                    tempHumiditySwitch.setChecked(tempHumidityEnabled);
                } else if (rawCommand.startsWith("set_detection_setting&value=htt")) {
                    tempRangeBar.setThumbIndices(minTemp, maxTemp);
                } else if (rawCommand.startsWith("set_detection_setting&value=hht")) {
                    humidityRangeBar.setThumbIndices(minHumidity, maxHumidity);
                }
            }
        });
    }

    /**
     * Removal events carry the registration id in their title. Events for other devices, or any
     * event when this screen has no id, are ignored. Otherwise a toast names the device from the
     * event message and the dashboard is opened.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification notification) {
        Log.e("NotificationAcitvity", "RemovalEvent received. regId=" + notification.getTitle());

        if (notification.getTitle() == null || this.regId == null || !this.regId.equals(notification.getTitle())) {
            return;
        }

        String message = getString(R.string.removed_device_message, new Object[] {notification.getMessage()});
        Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, DashBoardActivity.class);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSession(SessionEvent event) {
        // Only DEVICE_SETTINGS_CHANGE is handled. The device is fetched from the manager again
        // before the screen is redrawn.
        if (event.getType() == SessionEventType.DEVICE_SETTINGS_CHANGE) {
            device = (ProjectorSettings) MqttSessionManager.getInstance().getDevice(deviceKey);
            refreshSettings();
        }
    }

    /**
     * Copies the device values into the fields, then styles both bars, sets the switches and the
     * unit radio, and places the thumbs. Device temperatures are taken as Celsius and converted
     * when fahrenheitMode is set: 18 to 26 becomes 64 to 78°F. Because the switch fields are set
     * before setChecked, the switch handlers see no change and send nothing.
     */
    private void refreshSettings() {

        minHumidity = device.getLhtValue();
        maxHumidity = device.getHhtValue();
        minTemp = device.getLttValue();
        maxTemp = device.getHttValue();

        tempHumidityEnabled = device.isTdsHdsEnabled();
        noiseEnabled = device.getVoxLevel() != 0;

        tempRangeBar.setTickHeight(0f);
        tempRangeBar.setBarWeight(10f);
        tempRangeBar.setConnectingLineWeight(5f);
        tempRangeBar.setThumbRadius(5f);

        humidityRangeBar.setTickHeight(0f);
        humidityRangeBar.setTickCount(101);
        humidityRangeBar.setBarWeight(10f);
        humidityRangeBar.setConnectingLineWeight(5f);
        humidityRangeBar.setThumbRadius(5f);

        noiseSwitch.setChecked(noiseEnabled);
        tempHumiditySwitch.setChecked(tempHumidityEnabled);

        if (tempHumidityEnabled) {
            tempHumidityLayout.setVisibility(View.VISIBLE);
        } else {
            tempHumidityLayout.setVisibility(View.GONE);
        }

        // 101 ticks cover 0 to 100, used for Celsius. Fahrenheit uses 213 ticks, for 0 to 212.
        int tickCount = 101;

        if (fahrenheitMode) {
            fahrenheitRadio.setChecked(true);
            celsiusRadio.setChecked(false);
            tickCount = 213;
            minTemp = toFahrenheit(minTemp);
            maxTemp = toFahrenheit(maxTemp);
        } else {
            celsiusRadio.setChecked(true);
            fahrenheitRadio.setChecked(false);
        }

        tempRangeBar.setTickCount(tickCount);

        if (fahrenheitMode) {
            minTempView.setText(minTemp + getString(R.string.o_f));
            maxTempView.setText(maxTemp + getString(R.string.o_f));
        } else {
            minTempView.setText(minTemp + getString(R.string.o_c));
            maxTempView.setText(maxTemp + getString(R.string.o_c));
        }

        minHumView.setText(minHumidity + "%");
        maxHumView.setText(maxHumidity + "%");

        // Thumb positions are bar indices. These equal degrees or percent because both bars start
        // at index 0.
        tempRangeBar.setThumbIndices(minTemp, maxTemp);
        humidityRangeBar.setThumbIndices(minHumidity, maxHumidity);
    }

    /**
     * Acts only when fromUser is false. On the temperature bar in Fahrenheit, a left thumb below
     * 32°F (0°C, the lowest Celsius index) is moved back to 32. If the thumb was already at 32, a
     * toast is shown instead of sending a command.
     */
    @Override
    public void onRangeChanged(CustomRangeBar rangeBar, int left, int right, boolean fromUser) {
        if (!fromUser) {
            Log.e("Noti", "onIndexChange : left = " + left + " - right = " + right);
            if (rangeBar.getId() == R.id.rb_temp) {
                if (fahrenheitMode && left < 32) {
                    if (minTemp != 32) {
                        minTemp = 32;
                        minTempView.setText(minTemp + getString(R.string.o_f));
                        tempRangeBar.setThumbIndices(minTemp, right);

                        int localMin = toCelsius(minTemp);
                        // Ranges are sent high value first and always in Celsius. With maxTemp at
                        // 86°F the command ends htt=30,ltt=0.
                        sendCommand(String.format("set_detection_setting&value=htt=%s,ltt=%s",
                                toCelsius(maxTemp), localMin));
                    } else if (minTemp == 32) {
                        try {
                            minTemp = 32;
                            minTempView.setText(minTemp + getString(R.string.o_f));
                            tempRangeBar.setThumbIndices(minTemp, right);
                            Toast.makeText(getApplicationContext(), getString(R.string.arrange_of), Toast.LENGTH_SHORT)
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Nothing is sent when the thumbs are still at the stored values, as after a
                    // reset from a failed command. Otherwise the labels show the new values and
                    // Fahrenheit values are converted: 68 to 86°F is sent as htt=30,ltt=20. The
                    // fields change only once the device accepts.
                    if (minTemp != left || maxTemp != right) {

                        if (fahrenheitMode) {
                            minTempView.setText(left + getString(R.string.o_f));
                            maxTempView.setText(right + getString(R.string.o_f));
                            left = toCelsius(left);
                            right = toCelsius(right);
                        } else {
                            minTempView.setText(left + getString(R.string.o_c));
                            maxTempView.setText(right + getString(R.string.o_c));
                        }

                        sendCommand(String.format("set_detection_setting&value=htt=%s,ltt=%s", right, left));
                    }
                }
            } else if (rangeBar.getId() == R.id.rb_hum) {
                // Humidity is sent as percent, high value first. For example, 40 to 60 gives
                // hht=60,lht=40.
                if (minHumidity != left || maxHumidity != right) {
                    minHumView.setText(left + "%");
                    maxHumView.setText(right + "%");
                    sendCommand(String.format("set_detection_setting&value=hht=%s,lht=%s", right, left));
                }
            }
        }
    }
}
