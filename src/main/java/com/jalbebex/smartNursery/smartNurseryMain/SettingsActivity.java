/*
 * Shows and edits the settings of one device, held as an AudioMonitoringDevice, ProjectorSettings
 * or HumidifierStatus and chosen by the registration id passed in the launching intent. onCreate
 * looks the device up in MqttSessionManager, wires the views and asks the device for its
 * firmware-upgrade state. Key tone, default timer, firmware upgrade and factory reset go out as
 * MQTT commands through sendCommand, and the two CommandCallback methods handle the replies and
 * update the screen on the UI thread. Renaming and deletion also call DeviceManager server
 * requests, and EventBus events received between onResume and onStop either refresh the device
 * data or react to a removal. The static sendDeviceLog path starts a log capture, asks the device
 * to send its log to the phone's Wi-Fi address, and then offers the device log and encrypted app
 * logs in a mail chooser.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.core.connectivityManager.camera.CameraRegistrar;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.AuthTokenRequest;
import com.jalbebex.framework.api.request.DeviceNameRequest;
import com.jalbebex.framework.api.response.DataResponse;
import com.jalbebex.framework.api.response.EmptyResponse;
import com.jalbebex.framework.service.connectivity.ConnectivityService;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.ProfileRecord;
import com.jalbebex.smartNursery.adapter.HumidifierStatus;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.adapter.ProjectorSettings;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.LocalDeviceManager;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.DeviceLogCapture;
import com.jalbebex.smartNursery.utils.NetworkConstants;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import io.reactivex.Observable;

import java.io.File;
import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for every control and as the MQTT callback for its own commands, so
 * each reply arrives together with the command string it answers.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, MqttSessionManager.CommandCallback {
    /**
     * onCreate sets at most one of these three, chosen by the prefix of regId. onSession replaces
     * the one that matches the current screen address when settings change. populateDeviceInfo
     * expects the field matching DeviceInfo's address to be non-null.
     */
    private AudioMonitoringDevice audioDevice;
    private ProjectorSettings projectorDevice;
    private HumidifierStatus humidifierDevice;

    /**
     * Loaded once in onCreate with an empty default and sent with the delete request in
     * resetFactory. renameDevice reads its own copy from preferences instead.
     */
    private String apiKey;
    /**
     * Registration id taken from the device_reg extra. It is the target of every MQTT command and
     * the value that removal events are matched against.
     */
    private String regId;
    /**
     * Last known device name, set by populateDeviceInfo and by a successful rename. Save rejects a
     * name equal to it, a failed rename restores it to the input, and resetFactory sends it as the
     * removal message.
     */
    private String deviceName;
    private int deviceNumber;
    private String firmwareVersion;

    private EditText deviceNameInput;
    private TextView deviceIdText;
    private TextView firmwareText;
    private TextView checkUpdateText;
    private TextView deleteDeviceText;
    private TextView sendLogText;

    private ImageView progressImage;
    private RelativeLayout loadingLayout;

    private TextView saveText;
    private ImageButton exitButton;

    private ImageButton timer5Button;
    private ImageButton timer15Button;
    private ImageButton timer30Button;
    private ImageButton timer60Button;
    private RelativeLayout timerDefaultLayout;
    /**
     * Default timer in minutes as last applied by updateTimerButtons. Any value other than 5, 15,
     * 30 or 60, including 0, means no duration is highlighted.
     */
    private int timerMinutes;

    private RelativeLayout timeFormatLayout;
    private RelativeLayout keyToneLayout;
    private RelativeLayout checkUpdateLayout;
    private View keyToneSeparator;

    private TextView keyToneOnText;
    private TextView keyToneOffText;

    /**
     * Only one progress dialog is kept at a time, because showProgress dismisses the visible one
     * before replacing it.
     */
    private ProgressDialog progressDialog;
    private DeviceDatabase deviceService;
    /**
     * Loaded in initViews and attached by showLoading while an MQTT command is pending.
     */
    private Animation loadingAnimation;
    /**
     * Used by checkLocalDevice to test whether the projector answers at its IP before a log is
     * requested.
     */
    private LocalDeviceManager projectorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("SettingsActivity", "onCreate");
        setContentView(R.layout.settings_layout);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        SharedPreferenceManager pref = SharedPreferenceManager.getInstance();
        // An empty string when no key has been stored.
        apiKey = pref.getString("api_key", "");

        deviceService = DeviceDatabase.getInstance();
        projectorManager = LocalDeviceManager.getInstance(getApplicationContext());

        Bundle b = getIntent().getExtras();
        // Without extras, no device is loaded, no view is looked up and no listener is attached.
        if (b != null) {
            regId = b.getString("device_reg", "");
            // The id prefix decides which type the session entry is cast to. An id matching none
            // of the three prefixes leaves all three device fields null.
            if (regId.startsWith("07016")) {
                audioDevice = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDevice(CommonUtils.getInstance().extractDeviceId(String.valueOf(regId)));
            } else if (regId.startsWith("070005")) {
                projectorDevice =(ProjectorSettings) MqttSessionManager.getInstance().getDevice(CommonUtils.getInstance().extractDeviceId(String.valueOf(regId)));
            } else if (regId.startsWith("070013")) {
                humidifierDevice = (HumidifierStatus) MqttSessionManager.getInstance().getDevice(CommonUtils.getInstance().extractDeviceId(regId));
            }

            // Views are found and listeners attached only when the lookup produced a device.
            // Otherwise every view field stays null, which is why showLoading, hideLoading,
            // setLoadingAnimation and onSession check them for null first.
            if (audioDevice != null || humidifierDevice != null || projectorDevice != null) {
                initViews();
                populateDeviceInfo();
                // Asks the device for its firmware state at once. The value reply in
                // onResponseWithValue sets the check-update text, and a reply without a value sets
                // it to no updates.
                sendCommand("check_fw_upgrade");
            }
        }
    }

    /**
     * Finds every view and registers this activity as the click handler for the save, exit,
     * delete, send-log, check-update, four timer and two key-tone controls. It then shows either
     * the default-timer row or the key-tone row.
     */
    private void initViews() {
        timerDefaultLayout = findViewById(R.id.layout_timer_default);
        deviceNameInput = findViewById(R.id.et_device_name);
        deviceIdText = findViewById(R.id.tv_device_id);
        firmwareText = findViewById(R.id.tv_device_firmware);
        checkUpdateText = findViewById(R.id.tv_check_update);
        saveText = findViewById(R.id.txtSave);

        checkUpdateLayout = findViewById(R.id.layout_check_update);
        timeFormatLayout = findViewById(R.id.layout_time_format);
        timerDefaultLayout = findViewById(R.id.layout_timer_default);
        exitButton = findViewById(R.id.img_exit);
        deleteDeviceText = findViewById(R.id.tv_delete_device);
        loadingLayout = findViewById(R.id.layout_loading);
        sendLogText = findViewById(R.id.tv_header_send_log);
        keyToneLayout = findViewById(R.id.layout_key_tone);
        keyToneSeparator = findViewById(R.id.separate_key_tone);
        keyToneOnText = findViewById(R.id.tv_key_tone_on);
        keyToneOffText = findViewById(R.id.tv_key_tone_off);

        saveText.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        deleteDeviceText.setOnClickListener(this);
        sendLogText.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);

        timer5Button = findViewById(R.id.img_5_mins);
        timer15Button = findViewById(R.id.img_15_mins);
        timer30Button = findViewById(R.id.img_30_mins);
        timer60Button = findViewById(R.id.img_60_mins);

        timer5Button.setOnClickListener(this);
        timer15Button.setOnClickListener(this);
        timer30Button.setOnClickListener(this);
        timer60Button.setOnClickListener(this);

        keyToneOnText.setOnClickListener(this);
        keyToneOffText.setOnClickListener(this);

        progressImage = findViewById(R.id.prg_device);
        // This animation is reused by each showLoading call, while setLoadingAnimation loads its
        // own rotation animation each time.
        loadingAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.loading);

        // A projector screen shows the timer row and hides key tone, and every other screen does
        // the opposite. The humidifier case in populateDeviceInfo also hides the timer and
        // time-format rows.
        if (DeviceInfo.getInstance().getAddress().contains("DetailProjectorFragment")) {
            timerDefaultLayout.setVisibility(View.VISIBLE);
            keyToneLayout.setVisibility(View.GONE);
            keyToneSeparator.setVisibility(View.GONE);
        } else {
            keyToneLayout.setVisibility(View.VISIBLE);
            keyToneSeparator.setVisibility(View.VISIBLE);
            timerDefaultLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse slide mirrors the transition set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }


    /**
     * Reacts to a removal Notification, such as the one resetFactory posts. Only an event whose
     * title equals this screen's regId shows the toast, with the event message as the name, and
     * opens the dashboard.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification event) {
        Log.e("SettingsActivity", "RemovalEvent received. regId=" + event.getTitle());
        if (event.getTitle() != null && regId != null && regId.equals(event.getTitle())) {
            Toast.makeText(AppContext.getContext(), getString(R.string.removed_device_message, event.getMessage()), Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, DashBoardActivity.class));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSession(SessionEvent event) {
        if (event.getType() == SessionEventType.DEVICE_SETTINGS_CHANGE) {
            switch (DeviceInfo.getInstance().getAddress()) {
                case "DetailAudioMonitoringFragment":
                    audioDevice = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDevice(CommonUtils.getInstance().extractDeviceId(String.valueOf(regId)));
                    break;
                case "DetailProjectorFragment":
                    projectorDevice = (ProjectorSettings) MqttSessionManager.getInstance().getDevice(CommonUtils.getInstance().extractDeviceId(String.valueOf(regId)));
                    break;
                case "HumidifierV2Fragment":
                    humidifierDevice = (HumidifierStatus) MqttSessionManager.getInstance().getDevice(CommonUtils.getInstance().extractDeviceId(regId));
                    break;
            }
            // deviceNameInput is null when onCreate found no device, and populateDeviceInfo would
            // then fail on it.
            if (deviceNameInput != null) {
                populateDeviceInfo();
            }
        }
    }

    @Override
    protected void onResume() {
        // EventBus throws if the same subscriber registers twice. onResume can run again after
        // onPause without an onStop in between, while the activity is still registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // From here until the next onResume, removal and settings-change events are not delivered
        // to this activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("SettingsActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_exit:
                onBackPressed();
                break;
            case R.id.txtSave:
                // Checks run in this order: not empty, 3 to 12 characters, different from
                // deviceName, then only letters, digits, space, apostrophe, dot, underscore and
                // hyphen. For example, "ab" fails the length check, and "Crib#1" passes it but
                // fails the pattern, which opens the invalid-name dialog.
                if (!deviceNameInput.getText().toString().equals("")) {
                    if (deviceNameInput.getText().toString().length() < 3 || deviceNameInput.getText().toString().length() > 12) {
                        Toast.makeText(this, R.string.device_name_characters_limit, Toast.LENGTH_SHORT).show();
                    } else if (deviceNameInput.getText().toString().equals(deviceName)) {
                        Toast.makeText(this, R.string.previous_device_name, Toast.LENGTH_SHORT).show();
                    } else {
                        if (!deviceNameInput.getText().toString().matches("[a-zA-Z'0-9 ._-]+")) {
                            showInvalidNameDialog();
                        } else {
                            // The progress dialog stays up until either listener in renameDevice
                            // hides it.
                            showProgress(getResources().getString(R.string.update_device_message));
                            renameDevice(deviceNameInput.getText().toString());
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.empty_device_name, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_delete_device:
                // Only OK starts resetFactory. The dialog cannot be closed by tapping outside it.
                AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);
                alertDialogBuilder2.setTitle(R.string.delete_device);
                alertDialogBuilder2.setCancelable(false).setPositiveButton(R.string.ok,
                        (dialog, id) -> {
                            resetFactory();
                            dialog.cancel();
                        })
                        .setNegativeButton(R.string.cancel,
                                (dialog, id) -> dialog.cancel()).create().show();
                break;
            case R.id.tv_header_send_log:
                // Sending a log needs the projector's IP. Its availability flag later tells
                // sendDeviceLog whether to ask over MQTT (true) or send the request straight to
                // that IP (false). Without a loaded projector or an IP, only an error toast is
                // shown.
                if (projectorDevice != null && projectorDevice.getIpAddress() != null) {
                    checkLocalDevice(projectorDevice.getIpAddress(), projectorDevice.getDevice().isAvailable());
                } else {
                    AppLog.debug("SettingsActivity", "Unable to detect device IP");
                    ToastUtils.showError(AppContext.getContext(), R.string.unable_to_detect_device_ip);
                }
                break;
            case R.id.tv_key_tone_on:
                // Value 1 turns the key tone on and 0 turns it off. The labels change colour only
                // when the reply reaches onResponseWithValue.
                sendCommand("set_buzzer&value=1");
                break;
            case R.id.tv_key_tone_off:
                sendCommand("set_buzzer&value=0");
                break;
            case R.id.layout_check_update:
                // The text is reset before the request. A value reply of 0 keeps "no updates" and
                // any other number shows the failure text.
                checkUpdateText.setText(getString(R.string.no_updates));
                sendCommand("request_fw_upgrade");
                break;
            case R.id.img_5_mins:
                // Each duration button toggles. Tapping the highlighted one sends dtm=0, and any
                // other tap sends its own minutes, so with timerMinutes at 15 a tap on 15 sends
                // dtm=0 and a tap on 30 sends dtm=30. The highlight does not change here: a failed
                // reply redraws the old value and a settings-change event draws the new one.
                if (timerMinutes == 5) {
                    sendCommand("set_timer_setting&value=dtm=0");
                } else {
                    sendCommand("set_timer_setting&value=dtm=5");
                }
                break;
            case R.id.img_15_mins:
                if (timerMinutes == 15) {
                    sendCommand("set_timer_setting&value=dtm=0");
                } else {
                    sendCommand("set_timer_setting&value=dtm=15");
                }
                break;
            case R.id.img_30_mins:
                if (timerMinutes == 30) {
                    sendCommand("set_timer_setting&value=dtm=0");
                } else {
                    sendCommand("set_timer_setting&value=dtm=30");
                }
                break;
            case R.id.img_60_mins:
                if (timerMinutes == 60) {
                    sendCommand("set_timer_setting&value=dtm=0");
                } else {
                    sendCommand("set_timer_setting&value=dtm=60");
                }
                break;
        }
    }

    /**
     * Modal dialog for a name that fails the character pattern. Its only button closes it.
     */
    private void showInvalidNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_device_name_invalid);
        builder.setMessage(R.string.name_device_invalid);
        builder.setCancelable(false).setPositiveButton(getString(R.string.ok),
                (dialog, id) -> dialog.cancel());
        builder.create().show();
    }

    /**
     * Replaces any visible dialog so that only one is showing, and makes it non-cancelable so that
     * only hideProgress or the next showProgress closes it.
     */
    private void showProgress(String msg) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Sends the new name to the server with the stored api key and regId. On success, the name the
     * server returns becomes both the input text and deviceName, and the local DeviceDatabase
     * record is rewritten from the response. On failure, the input goes back to the previous
     * deviceName. Both paths hide the progress dialog first.
     */
    private void renameDevice(final String newName) {
        String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
        // The login email is written into the local record on success.
        String myEmail = SharedPreferenceManager.getInstance().getString("login_email", null);

        DeviceNameRequest req = new DeviceNameRequest(apiKey, regId);
        req.setName(newName);
        DeviceManager.getInstance(this).updateBasicInfo(req, new Response.Listener<DataResponse>() {
            @Override
            public void onResponse(DataResponse response) {
                hideProgress();
                // A response without a name leaves the typed text in the input and deviceName
                // unchanged.
                if (response != null && response.getData().getName() != null) {

                    deviceNameInput.setText(response.getData().getName());
                    deviceName = response.getData().getName();

                    // The record is filled from the server's reply rather than from the typed
                    // text, so the database holds what the server stored.
                    ProfileRecord profileRecord = new ProfileRecord("ble");
                    profileRecord.setId(response.getData().getRegistrationId());
                    profileRecord.setToken(response.getData().getName());
                    profileRecord.setPhone(response.getData().getFirmwareVersion());
                    profileRecord.setEmail(response.getData().getMacAddress());
                    profileRecord.setIpAddress(myEmail);
                    deviceService.updateDevice(profileRecord);
                    Toast.makeText(SettingsActivity.this, getResources().getString(R.string.rename_device), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                Toast.makeText(SettingsActivity.this, "Unable to rename the device name", Toast.LENGTH_SHORT).show();
                deviceNameInput.setText(deviceName);
            }
        });
    }

    /**
     * Shows the loading overlay and publishes the command to regId with this activity as callback.
     * Whichever callback answers the command hides the overlay again.
     */
    public void sendCommand(String command) {
        showLoading();
        MqttSessionManager.getInstance().publishCommand(regId, command, this);
    }

    @Override
    public void onResponseWithValue(String mac, String action, String value, String extra, final String command) {
        runOnUiThread(new Runnable() {
            public void run() {
                hideLoading();
                // A value containing a dot is taken as a version and shows the update text.
                // Otherwise 0 shows no updates, 1 shows the upgrading text, and any other number
                // shows the other upgrading text. For example, "1.2" shows update and "2" shows
                // upgrading. A non-numeric value is logged and leaves the text unchanged.
                if (command.contains("check_fw_upgrade")) {
                    if (value.contains(".")) {
                        checkUpdateText.setText(getString(R.string.update_firmware));
                    } else {
                        try {
                            if (Integer.parseInt(value) == 0) {
                                checkUpdateText.setText(getString(R.string.no_updates));
                            } else if (Integer.parseInt(value) == 1) {
                                checkUpdateText.setText(getString(R.string.fw_ugrading));
                            } else
                                checkUpdateText.setText(getString(R.string.upgrading));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (command.contains("request_fw_upgrade")) {
                    // 0 shows no updates and any other number shows the failure text. A
                    // non-numeric value is ignored.
                    try {
                        if (Integer.parseInt(value) == 0) {
                            checkUpdateText.setText(getString(R.string.no_updates));
                        } else
                            checkUpdateText.setText(getString(R.string.upgrade_fail));
                    } catch (Exception e) {
                    }
                } else if (command.startsWith("reset_factory")) {
                    // A 0 value is treated as success and shows nothing, and a non-numeric value
                    // also returns silently. Any other number shows the delete error.
                    try {
                        if (Integer.parseInt(value) == 0) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        Toast.makeText(getApplicationContext(), getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }

                } else if (command.startsWith("set_timer_setting&value=dtm")) {
                    // A 0 value accepts the new timer, so the buttons wait for the settings-change
                    // event. Any other value, including a non-numeric one, redraws the previous
                    // timerMinutes and shows the timer failure toast.
                    try {
                        if (Integer.parseInt(value) == 0) {
                            return;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        updateTimerButtons(timerMinutes, timer5Button, timer15Button, timer30Button, timer60Button);
                        Toast.makeText(getApplicationContext(), getString(R.string.timer_fail), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }
        });

        switch (action) {
            case "set_buzzer":
                // The stored device state is refreshed only by a later report, so an accepted
                // change ("0") is shown from the command that was sent.
                runOnUiThread(() -> {
                    if ("0".equals(value)) {
                        updateKeyToneColors(command.endsWith("=1"));
                    } else if (humidifierDevice != null) {
                        updateKeyToneColors(humidifierDevice.getId() == 1);
                    }
                });
                break;
        }
    }

    /**
     * Does nothing when initViews never ran, because loadingLayout is then null.
     */
    private void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
            if (progressImage != null) {
                progressImage.setAnimation(null);
            }
        }

    }

    @Override
    public void onResponse(String mac, String action, String value, String rawCommand) {
        runOnUiThread(new Runnable() {
            public void run() {
                hideLoading();
                if (rawCommand.contains("check_fw_upgrade")) {
                    checkUpdateText.setText(getString(R.string.no_updates));
                } else if (rawCommand.contains("request_fw_upgrade")) {
                    checkUpdateText.setText(getString(R.string.upgrade_fail));
                } else if (rawCommand.contains("reset_factory")) {
                    try {
                        Toast.makeText(getApplicationContext(), getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                } else if (rawCommand.startsWith("set_timer_setting&value=dtm")) {
                    try {
                        updateTimerButtons(timerMinutes, timer5Button, timer15Button, timer30Button, timer60Button);
                        Toast.makeText(getApplicationContext(), getString(R.string.timer_fail), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }


    /**
     * Removes the device in two separate steps. It publishes reset_factory over MQTT with no
     * callback, so no reply is awaited, and then asks the server to delete the registration. Only
     * the server result decides what the user sees.
     */
    private void resetFactory() {
        showLoading();
        MqttSessionManager.getInstance().publishCommand(regId, "reset_factory", null);

        AuthTokenRequest req = new AuthTokenRequest(apiKey, regId);
        DeviceManager.getInstance(getApplicationContext()).deleteDevice(req, new Response.Listener<EmptyResponse>() {
            @Override
            public void onResponse(EmptyResponse response) {
                hideLoading();
                finish();
                // The event is built from regId so that onRemovalEvent in any registered
                // subscriber can match it. Its message carries the device name for the removal
                // toast.
                Notification event = new Notification(regId, true);

                // When no name was loaded, a default is picked by regId prefix, and other prefixes
                // send an empty name.
                if (TextUtils.isEmpty(deviceName)) {
                    if (regId.startsWith("070005")) {
                        deviceName = "Dream Machine";
                    } else if (regId.startsWith("070008")) {
                        deviceName = "Humidifier";
                    } else
                        deviceName = "";
                }
                event.setMessage(deviceName);

                EventBus.getDefault().post(event);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the screen stays open with the overlay hidden, although the MQTT
                // reset has already been published.
                hideLoading();
                error.printStackTrace();
                try {
                    Toast.makeText(getApplicationContext(), getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }

            }
        });

    }

    /**
     * Shows the overlay with the cached animation. Nothing happens when the views were never
     * looked up.
     */
    private void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
            if (progressImage != null) {
                progressImage.setAnimation(loadingAnimation);
            }
        }
    }

    /**
     * Reads the phone's Wi-Fi IPv4 address, making up to six reads while the result is empty or
     * 0.0.0.0. After reads 0 to 4 it waits 2^retry seconds, so 1+2+4+8+16 = 31 seconds in total,
     * and the sixth result is returned whatever it is. Because it blocks, sendDeviceLog calls it
     * from a worker thread.
     */
    private static String getAndroidIp() {
        String ipAddress = "0.0.0.0";

        for (int retry = 0; retry < 6; retry++) {
            WifiManager wifiMgr = (WifiManager) AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            ipAddress = Formatter.formatIpAddress(ip);
            AppLog.debug("SettingsActivity", "Android IP: "
                    + ipAddress + ", retry: " + retry);
            if (TextUtils.isEmpty(ipAddress) || ipAddress.equals("0.0.0.0")) {
                if (retry < 5) {
                    try {
                        //noinspection BusyWait
                        TimeUnit.SECONDS.sleep((long) Math.pow(2, retry));
                    } catch (InterruptedException e) {
                        AppLog.error("SettingsActivity", "Exception: " + e.toString());
                    }
                    continue;
                } else {
                    AppLog.error("SettingsActivity",
                            "max retry reach: " + retry + ", no need to sleep more");
                }
            }
            // Reached with a usable address or after the last failed read, and the loop ends in
            // both cases.
            break;
        }
        return ipAddress;
    }

    /**
     * Collects a device log and mails it together with the app logs. It first returns on a null
     * regId, on a capture already running, or on a device that MqttSessionManager does not know.
     * It then finds the phone IP on a worker thread, starts DeviceLogCapture on the UI thread, and
     * asks the device for its log, over MQTT when useLocal is true or by a direct request to
     * remoteIp otherwise.
     */
    public static void sendDeviceLog(final Activity activity,
                                     final String regId,
                                     final boolean useLocal,
                                     final String remoteIp) {
        AppLog.debug("SettingsActivity", "send device and app log, regId: " + regId);
        if (regId == null) {
            AppLog.error("SettingsActivity", "RegID null");
            return;
        }

        // Only one capture runs at a time. A second request shows a toast and returns.
        if (DeviceLogCapture.isRunning) {
            AppLog.debug("SettingsActivity", "TCP server is running");
            ToastUtils.showToast(activity, activity.getString(R.string.device_is_sending_log));
            return;
        }

        ProfileItem deviceProfileItem = MqttSessionManager.getInstance().getDeviceById(regId);

        // When remoteIp equals NetworkConstants.host, the session lookup is bypassed and a blank
        // profile holding only regId is used. This lets createDeviceLogFile and the mail body
        // still have a profile.
        if (remoteIp.equals(NetworkConstants.host)) {
            deviceProfileItem = new ProfileItem(new com.jalbebex.framework.api.response.DeviceInfo(), null);
            deviceProfileItem.getDevice().setRegistrationId(regId);
        } else if (deviceProfileItem == null) {
            ToastUtils.showError(activity, activity.getString(R.string.error_msg));
            return;
        }

        //Display progress
        final ProgressDialog requestLogDialog = new ProgressDialog(activity);
        // The dialog cannot be cancelled. It stays up through the IP lookup and the capture, and
        // is dismissed on a failure or by sendLogEmail before the chooser opens.
        requestLogDialog.setIndeterminate(true);
        requestLogDialog.setCancelable(false);
        requestLogDialog.setMessage(activity.getString(R.string.requesting_device_log));
        requestLogDialog.show();

        // A final copy is needed because the lambdas below capture it, and deviceProfileItem is
        // reassigned above.
        final ProfileItem finalDeviceProfileItem = deviceProfileItem;
        // The IP lookup can wait between retries, so it runs on a worker thread and the rest of
        // the request continues on the UI thread.
        new Thread(() -> {
        final String androidIP = getAndroidIp();
        activity.runOnUiThread(() -> {

        if (androidIP.equals("0.0.0.0")) {
            AppLog.error("SettingsActivity", "-3 Can't get android ip: "+androidIP);

            if (requestLogDialog.isShowing()) {
                requestLogDialog.dismiss();
            }
            ToastUtils.showError(activity, activity.getString(R.string.get_device_log_failed));

            return;
        }

        // The capture starts before the request below is sent. Both outcomes of its callback are
        // posted back with runOnUiThread before touching the dialog or starting the mail step.
        DeviceLogCapture.startLogCapture(DeviceLogCapture.createDeviceLogFile(finalDeviceProfileItem), new DeviceLogCapture.Callback<String>() {
            @Override
            public void onResult(Throwable t, String s) {
                if (t == null) {
                    AppLog.debug("SettingsActivity", "get log done, no error");
                    activity.runOnUiThread(() -> {
                        // For the host path, ConnectivityService disconnects that connection type
                        // once the log has arrived.
                        if (remoteIp.equals(NetworkConstants.host)) {
                            ConnectivityService.getInstance2().disconnectDevice(ConnectionType.WI_FI_HUBBLE);
                        }

                        sendLogEmail(activity, requestLogDialog, s, finalDeviceProfileItem);
                    });
                } else {
                    AppLog.error("SettingsActivity", "Exception: " + t.toString());
                    activity.runOnUiThread(() -> {
                        try {
                            if (requestLogDialog.isShowing()) {
                                requestLogDialog.dismiss();
                            }
                            ToastUtils.showToast(activity, R.string.get_device_log_failed);
                        } catch (Exception ex) {
                            AppLog.error("SettingsActivity", "Exp: " + ex.toString());
                        }
                    });
                }
            }
        });

        // The MQTT request carries the phone IP as its value. Its callback only logs, so the next
        // visible step depends on the capture callback above.
        if (useLocal) {
            MqttSessionManager.getInstance().publishCommand(finalDeviceProfileItem.getDevice().getRegistrationId(),
                    "local_request_log&value=" + androidIP, new MqttSessionManager.CommandCallback() {
                @Override
                public void onResponseWithValue(String target, String from, String command, String extra, String rawCommand) {
                    AppLog.debug("SettingsActivity",
                            "Get log: " + rawCommand + ", result: " + command);
                }

                @Override
                public void onResponse(String mac, String action, String value, String rawCommand) {
                    AppLog.debug("SettingsActivity",
                            "Get log timeout mac: " + mac + ", rawCmd: " + rawCommand);
                }
            });
        } else {
            // Otherwise the same request goes straight to remoteIp on NetworkConstants.port.
            requestLocalLog(androidIP, remoteIp);
        }
        });
        }).start();
    }

    /**
     * Sends local_request_log with the phone IP directly to remoteHost on an io thread and logs
     * the result on the main thread. A ConnectException reaches onError, and any other exception
     * thrown inside create is also routed to onError by RxJava. After onError, the emitter drops
     * the following onComplete.
     */
    private static void requestLocalLog(final String androidIp, final String remoteHost) {
        Observable.create((io.reactivex.ObservableOnSubscribe<Object>) e -> {
            try {
                final String ret = CameraRegistrar.sendRequest(remoteHost, NetworkConstants.port,
                        "local_request_log",
                        "local_request_log&value=" + androidIp, "camera", "000000");
                e.onNext(ret);
            } catch (ConnectException ex) {
                e.onError(ex);
            }
            e.onComplete();
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableObserver() {
                    @Override
                    public void onNext(Object result) {
                        logResult((String) result);
                    }

                    public void logResult(String ret) {
                        AppLog.debug("SettingsActivity",
                                "Request Log Result: " + ret);
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.error("SettingsActivity",
                                "Request Log Error: " + e.toString());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Called on the UI thread from the capture callback, it changes the dialog text and then
     * collects the app logs on a worker thread, because collectLogFiles blocks for at least six
     * seconds. It attaches the app log archive and the device log file, fills the body with phone
     * model, SDK level, current time and the device's name, MAC and registration id, and opens a
     * mail chooser. A failure while collecting only dismisses the dialog and logs the error.
     */
    private static void sendLogEmail(Activity activity, ProgressDialog requestLogDialog, String deviceLogFile, ProfileItem deviceProfileItem) {
        requestLogDialog.setMessage(activity.getString(R.string.collect_application_log));

        // Collect log off the main thread
        new Thread(() -> {
            try {
                AppLog.debug("SettingsActivity",
                        "======================GET APP LOG======================");
                ArrayList<Uri> uris = new ArrayList<>();
                // collectLogFiles returns the combined encrypted archive, or a fallback file in
                // the log directory if building the archive failed.
                Uri u2 = Uri.fromFile(collectLogFiles());
                Uri u3 = Uri.fromFile(new File(deviceLogFile));

                uris.add(u2);
                uris.add(u3);

                // ACTION_SEND_MULTIPLE with EXTRA_STREAM holding an ArrayList of Uris is the
                // platform form for several attachments.
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"log-support@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                        activity.getString(R.string.app_device_log_title));
                String data = activity.getString(R.string.phone_manufacture) + ":\t" + Build.MANUFACTURER + " " + Build.MODEL + "\n";
                data += "OS SDK\t: " + Build.VERSION.SDK_INT + "\n";
                // The timestamp uses the phone's default locale and time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                data += activity.getString(R.string.time) + "\t" + format.format(new Date()) + "\n";
                data += activity.getString(R.string.device_name) + ":\t" + deviceProfileItem.getDevice().getName() + "\n";
                data += activity.getString(R.string.device) + " MAC:\t" + deviceProfileItem.getDevice().getMacAddress() + "\n";
                data += activity.getString(R.string.device) + " UUID:\t" + deviceProfileItem.getDevice().getRegistrationId() + "\n";
                ArrayList<String> emailText = new ArrayList<>();
                emailText.add(data);
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);

                // Update UI
                activity.runOnUiThread(() -> {
                    try {
                        // The dialog is closed before the chooser opens, so it cannot cover the
                        // chooser.
                        if (requestLogDialog.isShowing()) {
                            requestLogDialog.dismiss();
                        }
                        activity.startActivityForResult(
                                Intent.createChooser(emailIntent,
                                        activity.getString(R.string.send_mail)), 0);
                    } catch (Exception ex) {
                        AppLog.error("SettingsActivity",
                                ex.getMessage());
                    }
                });
            } catch (Exception ex) {
                AppLog.error("SettingsActivity",
                        "Retrieve log Exp: " + ex.toString());
                activity.runOnUiThread(() -> {
                    try {
                        if (requestLogDialog.isShowing()) {
                            requestLogDialog.dismiss();
                        }
                    } catch (Exception ex2) {
                        AppLog.error("SettingsActivity",
                                "Ex: " + ex2.toString());
                    }
                });
            }
        }).start();
    }

    /**
     * Builds one archive from the logcat and the app log. Each is copied to a fixed-name temporary
     * file, zipped, and encrypted into its own file, and AppLog.zipFiles then packs the two
     * encrypted files together. Because it sleeps six seconds first, it has to run off the UI
     * thread. If any step throws, the error is logged and the fixed-name file is returned instead
     * of the archive.
     */
    private static File collectLogFiles() {
        final String TAG = "SettingsActivity";
        AppLog.debug(TAG, "======================GET APP LOG======================");
        // The logcat file is dumped before it is copied, so the mail carries the app log.
        final File logcatFile = AppLog.dumpLogcat(AppLog.getLogcatFile());
        final File appLogFile = AppLog.flushAndGetAppLogFile();
        try {
            // Blocks the calling thread for 6000 ms after the dump and flush, before any file is
            // read.
            Thread.sleep(6000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Encrypted path
        final File encryptedLogcatFile = new File(AppLog.getLogDirectory(), AppLog.buildFileName("encrypted_logcat"));
        final File encryptedAppLogFile = new File(AppLog.getLogDirectory(), AppLog.buildFileName("encrypted_log"));
        try {
            // Get logcat
            final File ymlLogcatFile = new File(AppLog.getLogDirectory(), "hubblelog.log");
            // The zip path is the dumped logcat path with ".log" replaced by ".zip", so logcat.log
            // becomes logcat.zip. String.replace changes every ".log" in the path, not only the
            // extension.
            final File zipLogcatFile = new File(logcatFile.getAbsolutePath().replace(".log", ".zip"));
            AppLog.copyFile(logcatFile, ymlLogcatFile);
            AppLog.compressLogFile(ymlLogcatFile.getAbsolutePath(), zipLogcatFile.getAbsolutePath());
            CommonUtils.encryptFile(zipLogcatFile.getAbsolutePath(), encryptedLogcatFile.getAbsolutePath());
            // Remove temp file
            ymlLogcatFile.delete();

            // Get app log
            final File newAppLogFile = new File(AppLog.getLogDirectory(), "hubblelog.log");
            // The app log is copied under the same fixed name that the logcat copy used, which was
            // deleted just above.
            AppLog.copyFile(appLogFile, newAppLogFile);

            // Convert to zip
            final File zipAppLogFile = new File(newAppLogFile.getAbsolutePath().replace(".log", ".zip"));
            AppLog.compressLogFile(newAppLogFile.getAbsolutePath(), zipAppLogFile.getAbsolutePath());

            // Encrypt
            CommonUtils.encryptFile(zipAppLogFile.getAbsolutePath(), encryptedAppLogFile.getAbsolutePath());

            // Zip all
            final File[] listFiles = new File[2];
            // The outer archive holds the two encrypted files, logcat first.
            listFiles[0] = encryptedLogcatFile;
            listFiles[1] = encryptedAppLogFile;
            File zipFile = AppLog.zipFiles(listFiles);
            Log.d("SettingsActivity", "Encrypted!");

            // Remove temp file
            newAppLogFile.delete();

            return zipFile;
        } catch (Exception e) {
            Log.e("SettingsActivity", e.toString());
        }
        // Fallback when any step threw. It names the temporary copy file, not an archive.
        return new File(AppLog.getLogDirectory(), "hubblelog.log");
    }

    /**
     * Stores value as timerMinutes and lights at most one of the four duration images. For
     * example, 30 lights only the 30-minute image, and 0 or any unlisted value turns all four off.
     * The buttons passed in are the activity's own timer fields.
     */
    private void updateTimerButtons(int value, ImageButton timer5Button, ImageButton timer15Button, ImageButton timer30Button, ImageButton timer60Button) {
        timerMinutes = value;

        if (value == 5) {
            timer5Button.setImageResource(R.drawable.fif_mins);
            timer15Button.setImageResource(R.drawable.fifteen_mins_off);
            timer30Button.setImageResource(R.drawable.thirty_mins_off);
            timer60Button.setImageResource(R.drawable.sixty_mins_off);
        } else if (value == 15) {
            timer5Button.setImageResource(R.drawable.fif_mins_off);
            timer15Button.setImageResource(R.drawable.fifteen_mins);
            timer30Button.setImageResource(R.drawable.thirty_mins_off);
            timer60Button.setImageResource(R.drawable.sixty_mins_off);
        } else if (value == 30) {
            timer5Button.setImageResource(R.drawable.fif_mins_off);
            timer15Button.setImageResource(R.drawable.fifteen_mins_off);
            timer30Button.setImageResource(R.drawable.thirty_mins);
            timer60Button.setImageResource(R.drawable.sixty_mins_off);
        } else if (value == 60) {
            timer5Button.setImageResource(R.drawable.fif_mins_off);
            timer15Button.setImageResource(R.drawable.fifteen_mins_off);
            timer30Button.setImageResource(R.drawable.thirty_mins_off);
            timer60Button.setImageResource(R.drawable.sixty_mins);
        } else {
            timer5Button.setImageResource(R.drawable.fif_mins_off);
            timer15Button.setImageResource(R.drawable.fifteen_mins_off);
            timer30Button.setImageResource(R.drawable.thirty_mins_off);
            timer60Button.setImageResource(R.drawable.sixty_mins_off);
        }
    }

    /**
     * Copies name, id and firmware from the device that matches DeviceInfo's screen address into
     * the fields and text views. The projector case also redraws the timer from its dtm value. The
     * humidifier case hides the timer and time-format rows, colours the id and firmware text, and
     * sets the key-tone colours from its id, with 1 meaning on. The audio case sets no timer or
     * key-tone state.
     */
    private void populateDeviceInfo() {
        switch (DeviceInfo.getInstance().getAddress()) {
            case "DetailAudioMonitoringFragment":
                deviceName = audioDevice.getDevice().getName();
                deviceNumber = audioDevice.getDevice().getId();
                firmwareVersion = audioDevice.getDevice().getFirmwareVersion();
                break;
            case "DetailProjectorFragment":
                deviceName = projectorDevice.getDevice().getName();
                deviceNumber = projectorDevice.getDevice().getId();
                firmwareVersion = projectorDevice.getDevice().getFirmwareVersion();
                updateTimerButtons(projectorDevice.getDtmValue(), timer5Button, timer15Button, timer30Button, timer60Button);
                break;
            case "HumidifierV2Fragment":
                deviceName = humidifierDevice.getDevice().getName();
                deviceNumber = humidifierDevice.getDevice().getId();
                firmwareVersion = humidifierDevice.getDevice().getFirmwareVersion();
                timerDefaultLayout.setVisibility(View.GONE);
                timeFormatLayout.setVisibility(View.GONE);
                firmwareText.setTextColor(AppContext.getContext().getResources().getColor(R.color.text_color_blue));
                deviceIdText.setTextColor(AppContext.getContext().getResources().getColor(R.color.text_color_blue));

                if (humidifierDevice.getId() == 1) {
                    updateKeyToneColors(true);
                } else
                    updateKeyToneColors(false);
        }
        // These lines run for every address, so an address outside the three cases shows whatever
        // the fields already held.
        deviceNameInput.setText(deviceName);
        deviceIdText.setText(String.valueOf(deviceNumber));
        firmwareText.setText(firmwareVersion);
    }

    /**
     * Shows the active state's label in main blue and the other label in the dimmed colour.
     */
    private void updateKeyToneColors(boolean on) {
        if (on) {
            keyToneOnText.setTextColor(AppContext.getContext().getResources().getColor(R.color.main_blue));
            keyToneOffText.setTextColor(AppContext.getContext().getResources().getColor(R.color.text_blur));
        } else {
            keyToneOnText.setTextColor(AppContext.getContext().getResources().getColor(R.color.text_blur));
            keyToneOffText.setTextColor(AppContext.getContext().getResources().getColor(R.color.main_blue));
        }
    }

    /**
     * Checks on an io thread, with the long timeout, whether the projector answers at deviceIp,
     * and shows the rotating spinner meanwhile. A true result starts sendDeviceLog with deviceIp
     * as remoteIp, and false opens the ps-mode dialog. An error hides the spinner and shows a
     * toast.
     */
    private void checkLocalDevice(final String deviceIp, final boolean useLocal) {
        // A null IP does nothing. onClick already routes that case to an error toast.
        if (deviceIp != null) {
            AppLog.debug("SettingsActivity", "Device IP: "+deviceIp);
            setLoadingAnimation(true);

            projectorManager.checkInLocalLongTimeout(deviceIp)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(new io.reactivex.observers.DisposableObserver() {
                        @Override
                        public void onNext(Object islocal) {
                            onLocalCheck((Boolean) islocal);
                        }

                        @Override
                        public void onComplete() {
                            Log.d("SettingsActivity", "onComplete()");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("SettingsActivity", "onError()", e);
                            postLoadingAnimation(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.check_local_device_failed), Toast.LENGTH_SHORT).show();
                        }

                        public void onLocalCheck(Boolean isLocal) {
                            Log.d("SettingsActivity", "onNext(" + isLocal + ")");
                            // The spinner is cleared on the main thread, where observeOn delivers
                            // this call, before either branch runs.
                            setLoadingAnimation(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isLocal) {
                                        sendDeviceLog(SettingsActivity.this, regId, useLocal, deviceIp);
                                    } else {
                                        showPsModeDialog();
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Uses the message naming the projector when its name is known, otherwise the default text. OK
     * only closes the dialog.
     */
    public void showPsModeDialog() {
        String message = getString(R.string.ps_mode_message_default);

        if (projectorDevice != null && projectorDevice.getDevice().getName() != null) {
            message = String.format(getString(R.string.ps_mode_message), projectorDevice.getDevice().getName());
        }

        AlertDialog.Builder psModeDialogBuilder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.ps_mode_title))
                .setMessage(message)
                .setPositiveButton(R.string.ok,
                        (dialog, id) -> { /* No action */ });
        psModeDialogBuilder.create().show();
    }

    /**
     * Posts setLoadingAnimation to the UI thread. The error path of checkLocalDevice uses it to
     * hide the spinner.
     */
    private void postLoadingAnimation(final boolean show) {
        runOnUiThread(() -> setLoadingAnimation(show));
    }

    /**
     * A second spinner style on the same views as showLoading. Turning it on loads and starts a
     * rotation animation, and turning it off clears the animation and hides the overlay. When the
     * views were never looked up, this is only logged.
     */
    public void setLoadingAnimation(boolean turnOn) {
        Log.d("SettingsActivity", "animation on: " + turnOn);
        if (loadingLayout != null && progressImage != null) {
            if (turnOn) {
                loadingLayout.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(SettingsActivity.this, R.anim.image_rotate);
                progressImage.startAnimation(anim);
            } else {
                progressImage.clearAnimation();
                loadingLayout.setVisibility(View.GONE);
            }
        } else {
            AppLog.error("SettingsActivity", "-3 Views null");
        }
    }
}
