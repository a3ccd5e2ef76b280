/*
 * Shows and edits the settings of one connected device picked by the "device_reg" extra: its name,
 * identifier, firmware version, key tone, time format and timer, plus firmware checks, log sending
 * and removal. Setup loads the device object from MqttSessionManager according to the registration
 * id prefix, fills the views, then publishes firmware and version queries. Their answers come back
 * through the CommandCallback methods and are applied on the UI thread. EventBus session events,
 * delivered only between onResume and onStop, refresh the device and drive upgrade progress, while
 * a single Timer turns a stalled upgrade or reboot into a failure message. Loading state is shared
 * with back navigation: while the overlay spins, back is refused, and a validated but unsaved name
 * is saved on back before the screen closes.
 */
package com.jalbebex.smartNursery.audioMonitoring.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.AuthTokenRequest;
import com.jalbebex.framework.api.request.DeviceNameRequest;
import com.jalbebex.framework.api.response.DataResponse;
import com.jalbebex.framework.api.response.EmptyResponse;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.ProfileRecord;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.audioMonitoring.model.DeviceInfo;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.LocalDeviceManager;
import com.jalbebex.smartNursery.smartNurseryMain.BaseActivity;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.smartNurseryMain.SettingsActivity;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.ParamParser;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartNursery.utils.ViewManager;
import com.jalbebex.smartnursery.R;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for every clickable row, as the command callback for most commands it
 * publishes, and as the text watcher of the name field, so replies, taps and edits all land in
 * this one object and share its fields.
 */
public class AudioSettingDetailActivity extends BaseActivity implements View.OnClickListener, MqttSessionManager.CommandCallback, TextWatcher {

    private static final String TAG = "AuSettingsDetailAct";

    private FrameLayout backLayout;
    private TextView titleView;
    private RelativeLayout checkUpdateLayout;
    private TextView checkUpdateView;
    private TextView firmwareView;
    private TextView deviceIdView;
    private TextView deleteDeviceView;
    private RelativeLayout timerDefaultLayout;
    private View timerDividerView;
    private RelativeLayout loadingLayout;
    private ParamParser paramParser;
    private EditText nameEdit;
    private LinearLayout editLayout;
    private SharedPreferenceManager prefs;
    private String deviceName;
    private DeviceDatabase deviceService;
    private ImageButton timer5Button;
    private ImageButton timer15Button;
    private ImageButton timer30Button;
    private ImageButton timer60Button;
    /**
     * Timer duration in minutes taken as current on the device. It starts at 0 and changes only
     * through updateTimerButtons. Tapping the button that matches it sends dtm=0; tapping any
     * other sends that button's minutes.
     */
    private int timerMinutes;
    private View keyToneDivider;
    private RelativeLayout keyToneLayout;
    private TextView keyToneOnView;
    private TextView keyToneOffView;
    private RelativeLayout timeFormatLayout;
    private TextView timeFormat12hView;
    private TextView timeFormat24hView;
    private ViewManager keyboardHelper;
    /**
     * Registration id from the launching intent. Its prefix decides which device object is loaded
     * and which rows are shown, and it addresses every published command, server request and
     * preference key. It stays null when the activity starts without extras.
     */
    private String regId;
    /**
     * Set only for ids starting with 07016, from MqttSessionManager's device map; otherwise null.
     */
    private AudioMonitoringDevice audioDevice;
    /**
     * Set only for ids starting with 070008, 070013 or 070014; otherwise null.
     */
    private DeviceInfo smartDevice;
    private Animation loadingAnimation;
    private ImageView progressImage;
    private String apiKey;
    /**
     * Records the phase last passed to startFwStatusTimeout. It is reset by cancelFwStatusTimeout
     * and set directly by check and request replies. The pending timer does not read this field;
     * it acts on the argument it captured.
     */
    private FirmwareUpdateState fwStatus = FirmwareUpdateState.NO_UPDATE;
    private ProgressDialog progressDialog;

    /**
     * 300000 ms is five minutes. This is how long an upgrading, finished or rebooting phase may
     * last before the timer reports failure.
     */
    private int timeoutMillis = 300000;
    /**
     * Holds at most one pending timeout. Starting a new one cancels the old, so only the most
     * recent phase can fire.
     */
    private Timer timeoutTimer;
    /**
     * Set false by setLoading(true) and true by setLoading(false). While false, onBackPressed only
     * shows the upgrading toast.
     */
    private boolean allowBack = true;
    /**
     * Goes false only when validateDeviceName accepts a name that differs from the current one.
     * Back navigation then saves the name instead of leaving.
     */
    private boolean nameSaved = true;
    private View sendLogDivider;
    private RelativeLayout sendLogLayout;
    private TextView sendLogHeaderView;
    /**
     * Last validation toast, kept so that a newer toast, or a later valid edit, cancels it instead
     * of stacking behind it.
     */
    private Toast toast;

    /**
     * 1 means key tone on, 0 means off. It is switched optimistically before set_buzzer is sent
     * and switched back when the device rejects the command or does not answer.
     */
    private int keyToneState = 1;
    private LocalDeviceManager localDeviceChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation(TAG, "onCreate");
        setContentView(R.layout.activity_audio_settings_detail);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        apiKey = SharedPreferenceManager.getInstance().getString("api_key", "");
        deviceService = DeviceDatabase.getInstance();
        localDeviceChecker = LocalDeviceManager.getInstance(getApplicationContext());
        // Without extras no view is looked up and no command is sent. The event handlers check for
        // the null regId this leaves.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            regId = bundle.getString("device_reg", "");
            // The device type is identified by the prefix of its registration id
            if (regId.startsWith("07016")) {
                // extractDeviceId turns the registration id into the key under which
                // MqttSessionManager stores devices. The cast expects the stored object to match
                // the type implied by the prefix.
                audioDevice = (AudioMonitoringDevice) MqttSessionManager.getInstance().
                        getDevice(CommonUtils.getInstance().extractDeviceId(String.valueOf(regId)));
            } else if (regId.startsWith("070008")
                    || regId.startsWith("070013") || regId.startsWith("070014")) {
                smartDevice = (DeviceInfo) MqttSessionManager.getInstance().
                        getDevice(CommonUtils.getInstance().extractDeviceId(String.valueOf(regId)));
            }
            // Views must be bound before initData fills them, and both must happen before any
            // command goes out, because the replies write into these views.
            initViews();
            initData();
            // The first firmware check runs without showing the overlay. Its reply arrives in
            // onResponseWithValue like any other, and get_version's reply only updates the
            // firmware label.
            sendCommandWithLoading(false, "check_fw_upgrade");
            MqttSessionManager.getInstance().publishCommand(regId, "get_version", this);
            if (regId.startsWith("070008")
                    || regId.startsWith("070013") || regId.startsWith("070014")) {
                // get_sys_info is published with a null callback, so this screen does not handle
                // its reply.
                MqttSessionManager.getInstance().publishCommand(regId, "get_sys_info", null);
            }
        }
    }

    /**
     * Looks up every view, hides the default timer row and wires the click handlers. The text
     * watcher is attached last, so any text set afterwards by code must go through
     * setTextWithoutWatcher to avoid triggering validation.
     */
    private void initViews() {
        timerDefaultLayout = (RelativeLayout) findViewById(R.id.layout_timer_default);
        timerDefaultLayout.setVisibility(View.GONE);
        backLayout = (FrameLayout) findViewById(R.id.audio_setting_header_layout_back);
        titleView = (TextView) findViewById(R.id.audio_setting_header_tv_title);
        backLayout.setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.et_device_name);
        nameEdit.setEnabled(false);
        editLayout = (LinearLayout) findViewById(R.id.audio_setting_detail_ll_edit);
        editLayout.setOnClickListener(this);
        deviceIdView = (TextView) findViewById(R.id.tv_device_id);
        firmwareView = (TextView) findViewById(R.id.tv_device_firmware);
        checkUpdateView = (TextView) findViewById(R.id.tv_check_update);
        checkUpdateLayout = (RelativeLayout) findViewById(R.id.layout_check_update);
        deleteDeviceView = (TextView) findViewById(R.id.tv_delete_device);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        timerDividerView = (View) findViewById(R.id.view_divider_timer_default);
        keyToneDivider = (View) findViewById(R.id.view_divider_key_tone);
        keyToneLayout = (RelativeLayout) findViewById(R.id.layout_key_tone);
        keyToneOnView = (TextView) findViewById(R.id.tv_key_tone_on);
        keyToneOffView = (TextView) findViewById(R.id.tv_key_tone_off);
        timeFormatLayout = (RelativeLayout) findViewById(R.id.layout_time_format);
        timeFormat12hView = (TextView) findViewById(R.id.tv_time_format_12h);
        timeFormat24hView = (TextView) findViewById(R.id.tv_time_format_24h);
        sendLogDivider = (View) findViewById(R.id.view_divider_send_log);
        sendLogLayout = (RelativeLayout) findViewById(R.id.layout_send_log);
        sendLogHeaderView = (TextView) findViewById(R.id.tv_header_send_log);
        deleteDeviceView.setOnClickListener(this);
        sendLogLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        timer5Button = (ImageButton) findViewById(R.id.img_5_mins);
        timer15Button = (ImageButton) findViewById(R.id.img_15_mins);
        timer30Button = (ImageButton) findViewById(R.id.img_30_mins);
        timer60Button = (ImageButton) findViewById(R.id.img_60_mins);
        timer5Button.setOnClickListener(this);
        timer15Button.setOnClickListener(this);
        timer30Button.setOnClickListener(this);
        timer60Button.setOnClickListener(this);
        progressImage = (ImageView) findViewById(R.id.prg_device);
        // Preloaded animation used by showLoading. setLoading instead loads a fresh rotation
        // animation on each call.
        loadingAnimation = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.loading);
        nameEdit.addTextChangedListener(this);
    }

    /**
     * Fills the name, identifier and firmware rows from the loaded device. The key tone row is
     * shown only for 070013 and 070014 ids. This method also runs again after settings-change
     * events, so each step must tolerate repetition. An id matching none of the prefixes leaves
     * the rows as the layout defines them.
     */
    private void initData() {
        keyboardHelper = new ViewManager(this);
        paramParser = new ParamParser();
        prefs = SharedPreferenceManager.getInstance();

        if (regId.startsWith("07016")) {
            keyToneDivider.setVisibility(View.GONE);
            keyToneLayout.setVisibility(View.GONE);
            deviceName = audioDevice.getDevice().getName();
            // Setting the name with the watcher detached means loading the current name neither
            // shows the "previous name" toast nor touches nameSaved.
            setTextWithoutWatcher(nameEdit,deviceName);

            deviceIdView.setText(audioDevice.getDevice().getMacAddress() + "");

            firmwareView.setText(audioDevice.getDevice().getFirmwareVersion());
        } else if (regId.startsWith("070013") || regId.startsWith("070014")) {
            keyToneDivider.setVisibility(View.VISIBLE);
            keyToneLayout.setVisibility(View.VISIBLE);
            deviceName = smartDevice.getDevice().getName();
            setTextWithoutWatcher(nameEdit,deviceName);

            deviceIdView.setText(smartDevice.getDevice().getMacAddress() + "");

            firmwareView.setText(smartDevice.getDevice().getFirmwareVersion());

            // The key tone state is read from the device's getId value. updateKeyToneColors draws
            // 1 as on and any other value as off.
            keyToneState = smartDevice.getId();
            updateKeyToneColors(keyToneState);

            // Time format is kept only in local preferences, under a key per registration id. The
            // default 0 highlights 12 h and 1 highlights 24 h.
            int timeFormatState = prefs.getInt("time_format_" + regId, 0);
            updateTimeFormatColors(timeFormatState);
        } else if (regId.startsWith("070008")) {
            keyToneDivider.setVisibility(View.GONE);
            keyToneLayout.setVisibility(View.GONE);
            deviceName = smartDevice.getDevice().getName();
            setTextWithoutWatcher(nameEdit,deviceName);

            deviceIdView.setText(smartDevice.getDevice().getMacAddress() + "");

            firmwareView.setText(smartDevice.getDevice().getFirmwareVersion());

            // Colors are drawn from getId here, but keyToneState keeps its field value, and the
            // key tone row is hidden for this prefix.
            updateKeyToneColors(smartDevice.getId());

            int timeFormatState = prefs.getInt("time_format_" + regId, 0);
            updateTimeFormatColors(timeFormatState);
        }
    }

    /**
     * Back handling has three stages: it is refused while loading, it first closes an open editor,
     * and then it either leaves or saves a pending name. Example: after a valid new name is typed,
     * a press while the field is focused and isKeyboardHidden returns true clears focus and hides
     * the keyboard. The next press shows the progress dialog and sends the rename. The success
     * handler then calls onBackPressed again, and with nameSaved now true the activity closes.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPress isAllowBack=" + allowBack + "-isFocus=" + nameEdit.isFocused() +
                "-isnameSaved=" + nameSaved);
        if (allowBack) {
            if (nameEdit.isFocused() && CommonUtils.isKeyboardHidden(AudioSettingDetailActivity.this, nameEdit)) {
                nameEdit.clearFocus();
                keyboardHelper.hideKeyboard(nameEdit);
            } else {
                if (nameSaved) {
                    super.onBackPressed();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                } else {
                    // nameSaved is reset before the request so that the onBackPressed issued from
                    // the success handler closes the screen. On failure the field reverts to the
                    // accepted name and nameSaved is already true.
                    nameSaved = true;
                    showProgressDialog(getResources().getString(R.string.update_device_message));
                    renameDevice(nameEdit.getText().toString());
                }
            }
        } else {
            Toast.makeText(AudioSettingDetailActivity.this, R.string.device_upgrading_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reacts only to a Notification whose title equals this registration id. The whole task is
     * cleared and the dashboard is started fresh. deleteDevice posts exactly such a notification
     * after the server delete succeeds, with the device name as its message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification notification) {
        Log.e(TAG, "RemovalEvent received. regId=" + notification.getTitle());
        if (notification.getTitle() != null && regId != null && regId.equals(notification.getTitle())) {
            Toast.makeText(AppContext.getContext(),
                    getString(R.string.removed_device_message, notification.getMessage()), Toast.LENGTH_LONG).show();
            finishAffinity();
            Intent intent = new Intent(AudioSettingDetailActivity.this, DashBoardActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Ignores events whose payload string differs from this device's extracted id. Settings-change
     * events for the matching device family either enter the reboot phase or end the upgrade
     * cycle. Firmware status events carry their progress number in getUuid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSession(SessionEvent sessionEvent) {
        Object object = sessionEvent.getPayload();
        Log.d(TAG, "object=" + object);
        if (object != null && regId != null && object.toString().equals(CommonUtils.getInstance().extractDeviceId(regId))) {
            Log.d(TAG, "string mac=" + object.toString());
            if (sessionEvent.getType() == SessionEventType.DEVICE_SETTINGS_CHANGE) {
                if (regId.startsWith("07016")) {
                    audioDevice = (AudioMonitoringDevice) MqttSessionManager.getInstance().
                            getDevice(CommonUtils.getInstance().extractDeviceId(regId));
                    // A display status of 2 keeps the overlay up and starts the reboot timeout.
                    // Any other value ends the cycle: the version is requested again, initData
                    // redraws the rows, the overlay clears and the timeout is cancelled.
                    if (audioDevice.getDisplayStatus() == 2) {
                        checkUpdateView.setText(R.string.reboot);
                        setLoading(true);
                        startFwStatusTimeout(FirmwareUpdateState.REBOOTING, timeoutMillis);
                    } else {
                        checkUpdateView.setText(R.string.no_updates);
                        MqttSessionManager.getInstance().publishCommand(regId, "get_version", this);
                        firmwareView.setText(audioDevice.getDevice().getFirmwareVersion());
                        initData();
                        setLoading(false);
                        cancelFwStatusTimeout();
                    }
                }
            } else if (sessionEvent.getType() == SessionEventType.HUMIDIFIER_SETTINGS_CHANGE) {
                if (regId.startsWith("070008") || regId.startsWith("070013")
                        || regId.startsWith("070014")) {
                    smartDevice = (DeviceInfo) MqttSessionManager.getInstance().
                            getDevice(CommonUtils.getInstance().extractDeviceId(regId));
                    // Same rule as the audio branch, but the reboot signal for these device
                    // families is a getCount of 2.
                    if (smartDevice.getCount() == 2) {
                        checkUpdateView.setText(R.string.reboot);
                        setLoading(true);
                        startFwStatusTimeout(FirmwareUpdateState.REBOOTING, timeoutMillis);
                    } else {
                        checkUpdateView.setText(R.string.no_updates);
                        MqttSessionManager.getInstance().publishCommand(regId, "get_version", this);
                        firmwareView.setText(smartDevice.getDevice().getFirmwareVersion());
                        initData();
                        setLoading(false);
                        cancelFwStatusTimeout();
                    }
                }
            } else if (sessionEvent.getType() == SessionEventType.FIRMWARE_UPGRADE_STATUS) {
                try {
                    // Progress 0 starts the upgrading timeout and 100 starts the finished timeout.
                    // Any other number keeps the overlay up without touching the timer. A
                    // non-numeric value throws before setLoading runs, so the overlay is left as
                    // it was.
                    if (Integer.parseInt(sessionEvent.getUuid()) == 0) {
                        checkUpdateView.setText(R.string.upgrading);
                        startFwStatusTimeout(FirmwareUpdateState.UPGRADING, timeoutMillis);
                    } else if (Integer.parseInt(sessionEvent.getUuid()) == 100) {
                        checkUpdateView.setText(R.string.fw_upgrade_finish);
                        startFwStatusTimeout(FirmwareUpdateState.UPGRADE_FINISH, timeoutMillis);
                    }
                    setLoading(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Registering here and unregistering in onStop means events are missed while the screen is
        // stopped. The isRegistered check prevents EventBus from rejecting a second registration
        // when the activity resumes again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audio_setting_header_layout_back: {
                onBackPressed();
                break;
            }
            // Toggles name editing. The field is enabled and focused only while the user is
            // editing, and closing the editor disables it again, so stray taps cannot open the
            // keyboard.
            case R.id.audio_setting_detail_ll_edit: {
                if (nameEdit.isFocused() && CommonUtils.isKeyboardHidden(AudioSettingDetailActivity.this, nameEdit)) {
                    nameEdit.clearFocus();
                    nameEdit.setEnabled(false);
                    keyboardHelper.hideKeyboard(nameEdit);
                } else {
                    nameEdit.setEnabled(true);
                    nameEdit.requestFocus();
                    keyboardHelper.showKeyboard(nameEdit);
                }
                break;
            }
            // Timer buttons toggle. Tapping the active duration sends dtm=0 and tapping another
            // sends its minutes. Example: with timerMinutes at 15, tapping 15 sends dtm=0 and
            // tapping 30 sends dtm=30. The reply handlers redraw the buttons only when the command
            // fails.
            case R.id.img_5_mins: {
                if (timerMinutes == 5) {
                    sendCommand("set_timer_setting&value=dtm=0");
                } else {
                    sendCommand("set_timer_setting&value=dtm=5");
                }
                break;
            }
            case R.id.img_15_mins: {
                if (timerMinutes == 15) {
                    sendCommand("set_timer_setting&value=dtm=0");
                } else {
                    sendCommand("set_timer_setting&value=dtm=15");
                }
                break;
            }
            case R.id.img_30_mins: {
                if (timerMinutes == 30) {
                    sendCommand("set_timer_setting&value=dtm=0");
                } else {
                    sendCommand("set_timer_setting&value=dtm=30");
                }
                break;
            }
            case R.id.img_60_mins: {
                if (timerMinutes == 60) {
                    sendCommand("set_timer_setting&value=dtm=0");
                } else {
                    sendCommand("set_timer_setting&value=dtm=60");
                }
                break;
            }
            // A manual check shows the overlay through sendCommand and also requests the version,
            // so the firmware label stays current whatever the check returns.
            case R.id.layout_check_update: {
                checkUpdateView.setText(getString(R.string.check_firmware));
                sendCommand("check_fw_upgrade");
                MqttSessionManager.getInstance().publishCommand(regId, "get_version", this);
                break;
            }
            // Sending logs needs an address for the device: the regId stored on the device object
            // when it is not empty, otherwise the local IP from its location. audioDevice is
            // checked before smartDevice. With an address, checkLocalDevice probes it, and only a
            // reachable device gets the log request.
            case R.id.layout_send_log: {
                String deviceIp = null;
                if (audioDevice == null && smartDevice == null) {
                    ToastUtils.show(AppContext.getContext(), R.string.unable_to_detect_device_ip);
                    AppLog.error(TAG, "Device null");
                } else if (audioDevice != null) {
                    if (!TextUtils.isEmpty(audioDevice.getRegId())) {
                        deviceIp = audioDevice.getRegId();
                    } else {
                        deviceIp = audioDevice.getDevice().getDeviceLocation().getLocalIp();
                    }

                    if (!TextUtils.isEmpty(deviceIp)) {
                        boolean isEnableAccessoryMarket = audioDevice.getDevice().isAvailable();
                        checkLocalDevice(deviceIp, isEnableAccessoryMarket);
                    } else {
                        AppLog.error(TAG, "unable to detect device IP");
                        ToastUtils.show(AppContext.getContext(), R.string.unable_to_detect_device_ip);
                    }
                } else if (smartDevice != null) {
                    if (!TextUtils.isEmpty(smartDevice.getRegId())) {
                        deviceIp = smartDevice.getRegId();
                    } else {
                        deviceIp = smartDevice.getDevice().getDeviceLocation().getLocalIp();
                    }

                    if (!TextUtils.isEmpty(deviceIp)) {
                        boolean isEnableAccessoryMarket = smartDevice.getDevice().isAvailable();
                        checkLocalDevice(deviceIp, isEnableAccessoryMarket);
                    } else {
                        AppLog.error(TAG, "unable to detect device IP");
                        ToastUtils.show(AppContext.getContext(), R.string.unable_to_detect_device_ip);
                    }
                }
                break;
            }
            // Deletion needs confirmation, and the dialog cannot be dismissed by tapping outside
            // it. Only OK calls deleteDevice; Cancel only closes the dialog.
            case R.id.tv_delete_device: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.delete_device);
                builder.setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteDevice();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Tapping the option that is already selected returns early, so no command is sent. Otherwise
     * the colors and keyToneState switch immediately and set_buzzer is sent with the new value.
     * Both reply callbacks switch the state back if the device rejects the command or never
     * answers.
     */
    public void onKeyToneCheckedChange(View view) {
        if ((keyToneState == 1 && view.getId() == R.id.tv_key_tone_on)
                || (keyToneState == 0 && view.getId() == R.id.tv_key_tone_off)) {
            return;
        }

        switch (view.getId()) {
            case R.id.tv_key_tone_on: {
                keyToneOnView.setTextColor(ContextCompat.getColor(this, R.color.text_enable));
                keyToneOffView.setTextColor(ContextCompat.getColor(this, R.color.text_disable));
                keyToneState = 1;
                break;
            }
            case R.id.tv_key_tone_off: {
                keyToneOnView.setTextColor(ContextCompat.getColor(this, R.color.text_disable));
                keyToneOffView.setTextColor(ContextCompat.getColor(this, R.color.text_enable));
                keyToneState = 0;
                break;
            }
            default: {
                break;
            }
        }

        sendCommand("set_buzzer&value=" + keyToneState);
    }

    /**
     * Any view other than the 24 h option selects 12 h, value 0. The choice is only redrawn and
     * stored in preferences under the per-device key; no command is sent to the device.
     */
    public void onTimeFormatCheckedChange(View view) {
        int format = 0;
        switch (view.getId()) {
            case R.id.tv_time_format_24h: {
                format = 1;
                break;
            }
            default: {
                break;
            }
        }

        updateTimeFormatColors(format);
        prefs.putInt("time_format_" + regId, format);
    }

    /**
     * Shown when a name has the right length and differs from the current one but contains a
     * character outside the allowed set. The user must acknowledge it with OK.
     */
    private void showInvalidNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_device_name_invalid);
        builder.setMessage(R.string.name_device_invalid);
        builder.setCancelable(false).setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Dismisses any dialog still showing before creating a new one, so only one blocking dialog
     * exists at a time. The user cannot cancel it; only hideProgressDialog closes it.
     */
    private void showProgressDialog(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the new name to the server with the stored API key and the registration id. If the
     * reply carries a name, the field, the local database record and the device list are
     * refreshed, and onBackPressed closes the screen. If the request fails, the field reverts to
     * the last accepted name. A reply without a name only dismisses the dialog.
     */
    private void renameDevice(String name) {
        final String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
        final String loginEmail = SharedPreferenceManager.getInstance().getString("login_email", null);
        DeviceNameRequest deviceNameRequest = new DeviceNameRequest(apiKey, regId);
        deviceNameRequest.setName(name);
        DeviceManager.getInstance(this)
                .updateBasicInfo(deviceNameRequest,
                        new Response.Listener<DataResponse>() {
                            @Override
                            public void onResponse(DataResponse response) {
                                hideProgressDialog();
                                if (response != null && response.getData().getName() != null) {
                                    deviceName = response.getData().getName();
                                    setTextWithoutWatcher(nameEdit,deviceName);
                                    // Rebuilds the local record from the reply: id, name, firmware
                                    // version and MAC address go into the setters shown, and the
                                    // stored login email goes into the last one. updateDevice
                                    // stores exactly this pairing.
                                    ProfileRecord profileRecord = new ProfileRecord("ble");
                                    profileRecord.setId(String.valueOf(response.getData().getId()));
                                    profileRecord.setToken(response.getData().getName());
                                    profileRecord.setPhone(response.getData().getFirmwareVersion());
                                    profileRecord.setEmail(response.getData().getMacAddress());
                                    profileRecord.setIpAddress(loginEmail);
                                    deviceService.updateDevice(profileRecord);
                                    Toast.makeText(AudioSettingDetailActivity.this, getResources()
                                            .getString(R.string.rename_device), Toast.LENGTH_SHORT).show();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MqttSessionManager.getInstance().fetchDeviceList();
                                            // By now nameSaved is already true, so this call
                                            // closes the screen unless the overlay is blocking
                                            // back or the field still has focus.
                                            onBackPressed();
                                        }
                                    });
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hideProgressDialog();
                                Toast.makeText(AudioSettingDetailActivity.this, "Unable to rename the device name", Toast.LENGTH_SHORT).show();
                                setTextWithoutWatcher(nameEdit,deviceName);
                            }
                        });
    }

    /**
     * Detaching the watcher for the duration of setText keeps afterTextChanged from running, so
     * text set by code never triggers validation or changes nameSaved. The watcher is reattached
     * right after.
     */
    private void setTextWithoutWatcher(EditText editText, String text) {
        editText.removeTextChangedListener(this);
        editText.setText(text);
        editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Every user edit is validated immediately, and validation decides nameSaved. Only the final
     * text matters, which is why the two other watcher callbacks are empty.
     */
    @Override
    public void afterTextChanged(Editable s) {
        Log.d(TAG, "string=" + s.toString());
        validateDeviceName(s.toString());
    }

    /**
     * Handles replies to commands published with this activity as callback. All handling is posted
     * to the UI thread because it touches views. Branches are chosen by the raw command text, and
     * for set commands a status of "0" means success.
     */
    @Override
    public void onResponseWithValue(String deviceId, String cmd, String status, String value, String rawCmd) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every reply except get_version clears the overlay first. Any branch that must
                // keep the overlay up sets it again, as the upgrading cases do.
                if (!rawCmd.startsWith("get_version")) {
                    setLoading(false);
                }

                if (rawCmd.contains("check_fw_upgrade")) {
                    // A status containing a dot is treated as an available firmware version and
                    // brings up the upgrade prompt. Otherwise, 0 means no update, 1 means an
                    // upgrade is already running and starts its timeout, and any other number only
                    // relabels the row. A non-numeric status is logged.
                    if (status.contains(".")) {
                        checkUpdateView.setText(getString(R.string.update_firmware));
                        showUpgradeDialog();
                    } else {
                        try {
                            if (Integer.parseInt(status) == 0) {
                                checkUpdateView.setText(getString(R.string.no_updates));
                                fwStatus = FirmwareUpdateState.NO_UPDATE;
                                setLoading(false);
                            } else if (Integer.parseInt(status) == 1) {
                                checkUpdateView.setText(getString(R.string.fw_ugrading));
                                startFwStatusTimeout(FirmwareUpdateState.UPGRADING, timeoutMillis);
                                setLoading(true);
                            } else {
                                checkUpdateView.setText(getString(R.string.upgrading));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (rawCmd.contains("request_fw_upgrade")) {
                    // Status 0 means the device accepted the upgrade: the overlay stays up and the
                    // upgrading timeout starts, and later progress arrives as
                    // FIRMWARE_UPGRADE_STATUS events. Any other number marks the upgrade as
                    // failed. A non-numeric status changes nothing beyond the overlay already
                    // cleared above.
                    try {
                        if (Integer.parseInt(status) == 0) {
                            checkUpdateView.setText(getString(R.string.upgrading));
                            setLoading(true);
                            startFwStatusTimeout(FirmwareUpdateState.UPGRADING, timeoutMillis);
                        } else {
                            checkUpdateView.setText(getString(R.string.upgrade_fail));
                            fwStatus = FirmwareUpdateState.UPGRADE_FAILED;
                            setLoading(false);
                        }
                    } catch (Exception e) {
                    }
                } else if (rawCmd.startsWith("reset_factory")) {
                    // A status of 0, or one that cannot be parsed, returns without a message. Any
                    // other number shows the delete error toast.
                    try {
                        if (Integer.parseInt(status) == 0) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        Toast.makeText(getApplicationContext(), getString(R.string.delete_error),
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                } else if (rawCmd.startsWith("set_timer_setting&value=dtm")) {
                    // Any status other than "0" redraws the timer buttons from timerMinutes, which
                    // drops the tapped choice, and shows the timer failure toast.
                    if (!"0".equals(status)) {
                        try {
                            updateTimerButtons(timerMinutes, timer5Button, timer15Button, timer30Button, timer60Button);
                            Toast.makeText(getApplicationContext(), getString(R.string.timer_fail), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                } else if (rawCmd.startsWith("get_version")) {
                    // Only a status containing a dot is shown as the firmware version; any other
                    // status leaves the label as it was.
                    if (status.contains(".")) {
                        firmwareView.setText(status);
                    }
                } else if (cmd.contains("set_buzzer") && !status.equals("0")) {
                    // A non-"0" buzzer status undoes the optimistic switch from
                    // onKeyToneCheckedChange. Example: with state 1, tapping Off sets 0 and sends
                    // value=0; a rejection sets the state back to 1 and redraws On as selected.
                    Toast.makeText(getBaseContext(), getString(R.string.set_audio_monitor_setting_key_tone_failed),
                            Toast.LENGTH_SHORT).show();
                    if (keyToneState == 1) keyToneState = 0;
                    else keyToneState = 1;
                    updateKeyToneColors(keyToneState);
                }
            }
        });
    }

    // Called when a command got no answer in time
    @Override
    public void onResponse(String deviceId, String cmd, String status, String rawCmd) {
        // The status argument is logged as a time. Each branch below mirrors the failure handling
        // in onResponseWithValue for the command that went unanswered.
        AppLog.debug(TAG, "Connect Time Out: mac: %s, cmd: %s, time: %s, rawCmd: %s", deviceId, cmd, status, rawCmd);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // hideLoading only hides the overlay, so allowBack keeps whatever value setLoading
                // last gave it.
                hideLoading();
                if (rawCmd.contains("check_fw_upgrade")) {
                    checkUpdateView.setText(getString(R.string.no_updates));
                    Toast.makeText(AudioSettingDetailActivity.this, getString(R.string.connection_time_out), Toast.LENGTH_SHORT).show();
                } else if (rawCmd.contains("request_fw_upgrade")) {
                    checkUpdateView.setText(getString(R.string.upgrade_fail));
                    Toast.makeText(AudioSettingDetailActivity.this, getString(R.string.connection_time_out), Toast.LENGTH_SHORT).show();
                } else if (rawCmd.contains("reset_factory")) {
                    try {
                        Toast.makeText(getApplicationContext(), getString(R.string.delete_error),
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                } else if (rawCmd.startsWith("set_timer_setting&value=dtm")) {
                    try {
                        updateTimerButtons(timerMinutes, timer5Button, timer15Button, timer30Button, timer60Button);
                        Toast.makeText(getApplicationContext(), getString(R.string.timer_fail), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                } else if (cmd.contains("set_buzzer")) {
                    String message = getString(R.string.set_audio_monitor_setting_key_tone_failed);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    if (keyToneState == 1) keyToneState = 0;
                    else keyToneState = 1;
                    updateKeyToneColors(keyToneState);
                }
            }
        });
    }

    /**
     * User-triggered commands go through here so the overlay shows until a reply or a timeout
     * clears it. Replies come back to this activity's callback methods.
     */
    public void sendCommand(String command) {
        sendCommandWithLoading(true, command);
    }

    /**
     * showLoading does not change allowBack. Back stays allowed while only this overlay shows,
     * until a reply path calls setLoading.
     */
    public void sendCommandWithLoading(boolean isShowLoading, String command) {
        if (isShowLoading) {
            showLoading();
        }
        MqttSessionManager.getInstance().publishCommand(regId, command, this);
    }

    /**
     * Removal runs in two independent steps: a reset_factory command to the device, published
     * without a callback, and a delete request to the server. Only the server result decides the
     * outcome. On success the screen finishes and a Notification keyed by the registration id is
     * posted; on error the overlay clears and the delete error toast appears.
     */
    private void deleteDevice() {
        showLoading();
        MqttSessionManager.getInstance().publishCommand(regId, "reset_factory", null);
        AuthTokenRequest tokenRequest = new AuthTokenRequest(apiKey, regId);
        DeviceManager.getInstance(getApplicationContext())
                .deleteDevice(tokenRequest, new Response.Listener<EmptyResponse>() {
                    @Override
                    public void onResponse(EmptyResponse response) {
                        hideLoading();
                        finish();
                        Notification event = new Notification(regId, true);
                        // When the device name is empty, a fallback label is chosen by the same id
                        // prefixes used elsewhere, and an unmatched prefix gets the generic label.
                        // The name then becomes the notification message that onRemovalEvent puts
                        // into its toast.
                        if (TextUtils.isEmpty(deviceName)) {
                            if (regId.startsWith("070005"))
                                deviceName = "Dream Machine";
                            else if (regId.startsWith("07016"))
                                deviceName = "Audio Monitoring";
                            else if (regId.startsWith("070008")
                                    || regId.startsWith("070013"))
                                deviceName = "Humidifier";
                            else if (regId.startsWith("070014"))
                                deviceName = "Air Purifier";
                            else
                                deviceName = "Device";
                        }
                        event.setMessage(deviceName);
                        EventBus.getDefault().post(event);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoading();
                        error.printStackTrace();
                        try {
                            Toast.makeText(getApplicationContext(), getString(R.string.delete_error),
                                    Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Unlike setLoading, leaves allowBack untouched and removes the preloaded animation set by
     * showLoading. It does nothing while the layout is unbound.
     */
    private void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
            if (progressImage != null) {
                progressImage.setAnimation(null);
            }
        }
    }

    /**
     * Shows the overlay with the preloaded animation, and does nothing while the layout is
     * unbound.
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
     * Highlights On for 1 and Off for any other value. Both reply callbacks call it after flipping
     * the state back.
     */
    private void updateKeyToneColors(int keyToneState) {
        if (keyToneState == 1) {
            keyToneOnView.setTextColor(ContextCompat.getColor(this,
                    R.color.text_enable));
            keyToneOffView.setTextColor(ContextCompat.getColor(this,
                    R.color.text_disable));
        } else {
            keyToneOnView.setTextColor(ContextCompat.getColor(this,
                    R.color.text_disable));
            keyToneOffView.setTextColor(ContextCompat.getColor(this,
                    R.color.text_enable));
        }
    }

    /**
     * Highlights 24 h for 1 and 12 h for any other value, which matches the stored default of 0.
     */
    private void updateTimeFormatColors(int format) {
        if (format == 1) {
            timeFormat24hView.setTextColor(ContextCompat.getColor(this,
                    R.color.text_enable));
            timeFormat12hView.setTextColor(ContextCompat.getColor(this,
                    R.color.text_disable));
        } else {
            timeFormat24hView.setTextColor(ContextCompat.getColor(this,
                    R.color.text_disable));
            timeFormat12hView.setTextColor(ContextCompat.getColor(this,
                    R.color.text_enable));

        }
    }

    /**
     * Stores the value as the current timer, then highlights only the button for 5, 15, 30 or 60
     * minutes. Any other value, such as 0, shows all four as off. The buttons are positional:
     * first 5, then 15, 30 and 60 minutes, as every caller passes them.
     */
    private void updateTimerButtons(int timerMinutes, ImageButton buttonToKeep, ImageButton secondButton, ImageButton thirdButton, ImageButton fourthButton) {
        this.timerMinutes = timerMinutes;
        if (timerMinutes == 5) {
            buttonToKeep.setImageResource(R.drawable.fif_mins);
            secondButton.setImageResource(R.drawable.fifteen_mins_off);
            thirdButton.setImageResource(R.drawable.thirty_mins_off);
            fourthButton.setImageResource(R.drawable.sixty_mins_off);
        } else if (timerMinutes == 15) {
            buttonToKeep.setImageResource(R.drawable.fif_mins_off);
            secondButton.setImageResource(R.drawable.fifteen_mins);
            thirdButton.setImageResource(R.drawable.thirty_mins_off);
            fourthButton.setImageResource(R.drawable.sixty_mins_off);
        } else if (timerMinutes == 30) {
            buttonToKeep.setImageResource(R.drawable.fif_mins_off);
            secondButton.setImageResource(R.drawable.fifteen_mins_off);
            thirdButton.setImageResource(R.drawable.thirty_mins);
            fourthButton.setImageResource(R.drawable.sixty_mins_off);
        } else if (timerMinutes == 60) {
            buttonToKeep.setImageResource(R.drawable.fif_mins_off);
            secondButton.setImageResource(R.drawable.fifteen_mins_off);
            thirdButton.setImageResource(R.drawable.thirty_mins_off);
            fourthButton.setImageResource(R.drawable.sixty_mins);
        } else {
            buttonToKeep.setImageResource(R.drawable.fif_mins_off);
            secondButton.setImageResource(R.drawable.fifteen_mins_off);
            thirdButton.setImageResource(R.drawable.thirty_mins_off);
            fourthButton.setImageResource(R.drawable.sixty_mins_off);
        }
    }

    /**
     * The main loading switch. true shows the overlay, starts a freshly loaded rotation and blocks
     * back navigation; false stops the animation, hides the overlay and allows back again. With no
     * loading layout bound it does nothing, and allowBack is left unchanged.
     */
    public void setLoading(boolean isSet) {
        Log.d(TAG, "animationLayout" + loadingLayout + "-enable=" + isSet);
        if (loadingLayout != null) {
            if (isSet) {
                loadingLayout.setVisibility(View.VISIBLE);
                Animation rotateAnimation = AnimationUtils.loadAnimation(this,
                        R.anim.image_rotate);
                progressImage.startAnimation(rotateAnimation);
                allowBack = false;
            } else {
                progressImage.clearAnimation();
                loadingLayout.setVisibility(View.GONE);
                allowBack = true;
            }
        }
    }

    /**
     * Records the phase, then replaces any pending timer with one that fires once after timeout ms
     * on the Timer's own thread and posts its work to the UI thread. Upgrading ends with a failure
     * label. Finished and rebooting also show a connection timeout toast. NO_UPDATE does nothing.
     * Example: progress 0 starts a 300000 ms timer, and if no ending event arrives within five
     * minutes the row reads upgrade failed and back is allowed again.
     */
    private void startFwStatusTimeout(final FirmwareUpdateState fwStatus, int timeout) {
        this.fwStatus = fwStatus;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "timeout_fwStatus=" + String.valueOf(fwStatus));
                        switch (fwStatus) {
                            case UPGRADING: {
                                checkUpdateView.setText(R.string.upgrade_fail);
                                setLoading(false);
                                break;
                            }
                            case UPGRADE_FINISH:
                            case REBOOTING: {
                                checkUpdateView.setText(R.string.upgrade_fail);
                                Toast.makeText(getApplicationContext(), getString(R.string.connection_time_out),
                                        Toast.LENGTH_SHORT).show();
                                setLoading(false);
                                break;
                            }
                            case NO_UPDATE:
                            default: {
                                break;
                            }
                        }
                    }
                });
            }
        }, timeout);
    }

    /**
     * Stops the pending timer so a phase that has already ended cannot report failure later, and
     * returns the status to NO_UPDATE.
     */
    private void cancelFwStatusTimeout() {
        this.fwStatus = FirmwareUpdateState.NO_UPDATE;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Names the device in the message only when an audio device with a name is loaded; otherwise
     * the default text is used. OK sends request_fw_upgrade with the overlay shown. Cancel only
     * closes the dialog and leaves the row reading that an update is available.
     */
    public void showUpgradeDialog() {
        String message = getString(R.string.upgrade_fw_message_default);
        if (audioDevice != null && audioDevice.getDevice().getName() != null) {
            message = String.format(getString(R.string.upgrade_fw_message), audioDevice.getDevice().getName());
        }

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.upgrade_fw_title))
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendCommand("request_fw_upgrade");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Shown when the local reachability probe reports the device as unreachable. OK only closes
     * the dialog.
     */
    public void showPsModeDialog() {
        String message = getString(R.string.ps_mode_message_default);
        if (audioDevice != null && audioDevice.getDevice().getName() != null) {
            message = String.format(getString(R.string.ps_mode_message), audioDevice.getDevice().getName());
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.ps_mode_title))
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Probes the device address on an IO scheduler and handles the result on the main thread, with
     * the overlay up and back blocked in the meantime. true sends the device log through
     * SettingsActivity with the address and the device's availability flag. false shows the PS
     * mode dialog. An error clears the overlay and shows a failure toast.
     */
    private void checkLocalDevice(final String ip, final boolean settingsFlag) {
        String androidIP = getLocalIp();
        if (ip != null) {
            AppLog.debug(TAG, "Local Device Ip=" + ip);
            setLoading(true);
            localDeviceChecker.checkInLocalLongTimeout(ip)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(new io.reactivex.observers.DisposableObserver() {
                        @Override
                        public void onNext(Object result) {
                            handleResult((Boolean) result);
                        }

                        @Override
                        public void onComplete() {
                            AppLog.debug(TAG, "onComplete()");
                        }

                        @Override
                        public void onError(Throwable e) {
                            AppLog.error(TAG, "onError()", e);
                            setLoadingOnUiThread(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.check_local_device_failed), Toast.LENGTH_SHORT).show();
                        }

                        // Clears the overlay before acting on the Boolean result, so back is
                        // allowed again while the log request or the dialog is under way.
                        public void handleResult(final Boolean result) {
                            AppLog.debug(TAG, "onNext(" + result + ")");
                            setLoading(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result) {
                                        SettingsActivity.sendDeviceLog(AudioSettingDetailActivity.this, regId, settingsFlag, ip);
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
     * Wraps setLoading in runOnUiThread because it changes views, so callers not known to be on
     * the UI thread can use it.
     */
    private void setLoadingOnUiThread(final boolean isSet) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(isSet);
            }
        });
    }

    /**
     * Runs on every edit. It first cancels any earlier toast and marks the name as saved, then
     * checks in order: empty, length outside 3 to 12, equal to the accepted name, and characters
     * other than letters, digits, space, apostrophe, dot, underscore or hyphen. Only a name that
     * passes every check sets nameSaved false. Example: "Baby Room" (9 characters) passes, "ab"
     * shows the length toast, and "Kid#1" opens the invalid-name dialog.
     */
    private void validateDeviceName(String deviceName) {
        nameSaved = true;
        showToast(false, R.string.empty_device_name);
        if (deviceName.equals("")) {
            showToast(true, R.string.empty_device_name);
        } else if (deviceName.length() < 3 || deviceName.length() > 12) {
            showToast(true, R.string.device_name_characters_limit);
        } else if (deviceName.equals(this.deviceName)) {
            showToast(true, R.string.previous_device_name);
        } else {
            if (!deviceName.matches("[a-zA-Z'0-9 ._-]+")) {
                showInvalidNameDialog();
            } else {
                nameSaved = false;
            }
        }
    }

    /**
     * true replaces any visible toast with a new one for the given string; false only cancels the
     * current one. Keeping a single instance stops rapid edits from queuing toasts.
     */
    private void showToast(boolean isShow, int stringId) {
        if (isShow) {
            if (toast != null)
                toast.cancel();
            toast = Toast.makeText(this, stringId, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            if (toast != null)
                toast.cancel();
        }
    }

    /**
     * Reads the Wi-Fi IPv4 address from WifiManager through the application context and formats it
     * as dotted text. Without a Wi-Fi connection the raw address is 0, which formats as 0.0.0.0.
     */
    public String getLocalIp() {
        Context context = AppContext.getContext().getApplicationContext();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        AppLog.debug(TAG, "Local Android IP: " + ip);
        return ip;
    }
}
