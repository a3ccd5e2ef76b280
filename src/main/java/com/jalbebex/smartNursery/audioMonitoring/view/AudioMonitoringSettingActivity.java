/*
 * Shows and edits the settings of one audio monitoring device, picked by the "reg_id" intent extra
 * and looked up in MqttSessionManager's device cache. User changes on the sliders, switches,
 * temperature range bar, frequency view and white-noise dialog become command strings that
 * sendCommand publishes with this activity as the reply callback. Replies arrive in
 * onResponseWithValue and timeouts in onResponse; both run on the UI thread and either record the
 * confirmed value or roll the control back. Changes made elsewhere come in as EventBus
 * SessionEvents between onResume and onStop and are applied by the apply* methods. Every
 * programmatic control update goes through the silent setters so that it does not publish a new
 * command.
 */
package com.jalbebex.smartNursery.audioMonitoring.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.audioMonitoring.model.ResponseEntry;
import com.jalbebex.smartNursery.audioMonitoring.model.SoundStatus;
import com.jalbebex.smartNursery.callbacks.CommandCallback;
import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.view.CustomRangeBar;
import com.jalbebex.smartNursery.smartNurseryMain.BaseActivity;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.MediaManager;
import com.jalbebex.smartNursery.utils.ParamParser;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One instance is the listener for every control and the reply callback for every command it
 * sends, so handlers tell sources apart by view id or by the text of the sent command.
 */
public class AudioMonitoringSettingActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        CommandCallback, MqttSessionManager.CommandCallback, CustomRangeBar.RangeChangeListener {

    private static final String TAG_NAME = "AMSettingActivity";

    private FrameLayout backButtonLayout;
    private TextView titleText;
    /**
     * Menu of the three entries; its GONE state is what onBackPressed tests to choose between
     * closing a sub-panel and leaving the screen.
     */
    private LinearLayout mainLayout;
    private RelativeLayout deviceDetailsLayout;
    private RelativeLayout generalLayout;
    private RelativeLayout deviceSensorLayout;
    /**
     * Overlay made visible by sendCommand and hidden by showLoading(false) in the reply, timeout
     * and back handlers; a branch that never calls showLoading(false) leaves it up.
     */
    private RelativeLayout loadingLayout;
    private ImageView loadingProgress;
    private Animation loadingAnimation;

    // General
    private LinearLayout generalInclude;
    private SeekBar volumeSeekBar;
    private SeekBar voiceTriggerSeekBar;
    private ImageView volumeLevel0Icon;
    private ImageView volumeLevel1Icon;
    private ImageView volumeLevel2Icon;
    private ImageView volumeLevel3Icon;
    private ImageView volumeLevel4Icon;
    private ImageView voiceTriggerLevel1Icon;
    private ImageView voiceTriggerLevel2Icon;
    private SwitchCompat keyToneSwitch;
    /**
     * Its selected value is kept on the device model through getNoiseFloor/setNoiseFloor and
     * travels in commands under the "snf" key.
     */
    private VoiceNotificationSettingView voiceNotificationView;
    private View voiceNotificationDivider;
    private TextView whiteNoiseText;
    /***WHITE NOISE LAYOUT***/
    private View whiteNoiseLayout;
    // Sensor
    private LinearLayout sensorInclude;
    private SwitchCompat soundDetectionSwitch;
    private SwitchCompat tempDetectionSwitch;
    /*TEMPERATURE*/
    private RelativeLayout tempLayout;
    private View tempDivider;
    private TextView minTempText;
    private TextView maxTempText;
    /**
     * Thumb indices are Celsius or Fahrenheit numbers depending on tempUnit; commands always carry
     * values passed through fahrenheitToCelsius when tempUnit is 1.
     */
    private CustomRangeBar tempRangeBar;
    private View tempControlLayout;

    /**
     * Looked up in loadDevice from the device id extracted from regId; it stays null when the
     * activity starts without a "reg_id" extra.
     */
    private AudioMonitoringDevice device;
    /**
     * Converts device levels to seek bar percentages and back; volume uses the fine mapping, voice
     * trigger the coarse one.
     */
    private ParamParser valueParser;
    /**
     * Target of every published command, and the key matched against removal notifications and
     * settings-change events.
     */
    private String regId;
    /**
     * Last values confirmed by the device or read from a full settings fetch; replies and timeouts
     * restore the controls from these when a change fails.
     */
    private int volumeLevel = 0;
    /**
     * Starts at 1, the same value the settings-fetch timeout resets it to, so the key-tone switch
     * is shown on by default.
     */
    private int keyToneState = 1;
    private int voiceTriggerLevel = 0;
    private int soundDetectionState = 0;
    /**
     * Thresholds last shown on the range bar; restored when a range command is rejected or times
     * out, and taken from the thumbs when one is accepted.
     */
    private int minTempIndex = 0;
    private int maxTempIndex = 0;
    /**
     * Read from the "audio_setting_temperature_unit" preference; 1 selects the Fahrenheit range
     * and text, any other value Celsius.
     */
    private int tempUnit = 0;
    /**
     * A "-2" reply to a volume command is resent while retryCount is below this, so two resends
     * happen before the change is rolled back; retryCount is reset on each new drag, on giving up
     * and on timeout.
     */
    private final int retryLimit = 2;
    private int retryCount = 0;

    /**
     * initViews must run before loadDevice, which changes view visibility and then fills the
     * controls through refreshUi.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("AMSettingActivity", "onCreate");
        setContentView(R.layout.activity_audio_setting);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        initViews();
        loadDevice();
    }

    /**
     * Binds every view, sets the range bar's look, then attaches listeners; the tick range is set
     * later in loadDevice because it depends on the device and unit.
     */
    private void initViews() {
        backButtonLayout = (FrameLayout) findViewById(R.id.audio_setting_header_layout_back);
        titleText = (TextView) findViewById(R.id.audio_setting_header_tv_title);
        mainLayout = (LinearLayout) findViewById(R.id.audio_setting_ll_main);
        deviceDetailsLayout = (RelativeLayout) findViewById(R.id.audio_setting_rl_device_details);
        generalLayout = (RelativeLayout) findViewById(R.id.audio_setting_rl_general);
        deviceSensorLayout = (RelativeLayout) findViewById(R.id.audio_setting_rl_device_sensor);
        /*** GENERAL ***/
        generalInclude = (LinearLayout) findViewById(R.id.audio_setting_general_include);
        volumeSeekBar = (SeekBar) findViewById(R.id.audio_setting_general_sb_volume);
        voiceTriggerSeekBar = (SeekBar) findViewById(R.id.audio_setting_general_sb_voice_trigger);
        voiceNotificationView = (VoiceNotificationSettingView) findViewById(R.id.audio_setting_general_voice_notification_frequency);
        voiceNotificationDivider = findViewById(R.id.audio_setting_general_voice_notification_frequency_divider);
        whiteNoiseLayout = findViewById(R.id.audio_setting_general_white_noise);
        volumeLevel0Icon = (ImageView) findViewById(R.id.audio_setting_general_img_volume_level_0);
        volumeLevel1Icon = (ImageView) findViewById(R.id.audio_setting_general_img_volume_level_1);
        volumeLevel2Icon = (ImageView) findViewById(R.id.audio_setting_general_img_volume_level_2);
        volumeLevel3Icon = (ImageView) findViewById(R.id.audio_setting_general_img_volume_level_3);
        volumeLevel4Icon = (ImageView) findViewById(R.id.audio_setting_general_img_volume_level_4);
        whiteNoiseText = (TextView) findViewById(R.id.audio_setting_general_tv_white_noise);
        voiceTriggerLevel1Icon = (ImageView) findViewById(R.id.audio_setting_general_img_voice_trigger_level_1);
        voiceTriggerLevel2Icon = (ImageView) findViewById(R.id.audio_setting_general_img_voice_trigger_level_2);
        keyToneSwitch = (SwitchCompat) findViewById(R.id.audio_setting_general_sc_key_tone);
        /*** SENSOR ***/
        sensorInclude = (LinearLayout) findViewById(R.id.audio_setting_sensor_include);
        soundDetectionSwitch = (SwitchCompat) findViewById(R.id.audio_setting_sensor_sc_sound);
        /** TEMPERATURE **/
        tempLayout = (RelativeLayout) findViewById(R.id.audio_setting_rl_temp);
        tempDivider = findViewById(R.id.audio_setting_divider_temp);
        minTempText = (TextView) findViewById(R.id.audio_setting_tv_min_temp);
        maxTempText = (TextView) findViewById(R.id.audio_setting_tv_max_temp);
        tempRangeBar = (CustomRangeBar) findViewById(R.id.audio_setting_rb_temp);
        tempDetectionSwitch = (SwitchCompat) findViewById(R.id.audio_setting_sensor_sc_temp);
        tempControlLayout = findViewById(R.id.audio_setting_layout_temp_control);

        tempRangeBar.setTickHeight(0f);
        tempRangeBar.setBarWeight(10);
        tempRangeBar.setConnectingLineWeight(5);
        tempRangeBar.setThumbRadius(10);
        /** END TEMPERATURE**/
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingProgress = (ImageView) findViewById(R.id.prg_device);
        // Attached by sendCommand; showLoading(true) starts a separate rotate animation instead.
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
        setListeners();
    }

    /**
     * All listeners are this activity, which is what the silent setters reattach after updating a
     * control.
     */
    private void setListeners() {
        deviceDetailsLayout.setOnClickListener(this);
        generalLayout.setOnClickListener(this);
        deviceSensorLayout.setOnClickListener(this);
        backButtonLayout.setOnClickListener(this);
        whiteNoiseLayout.setOnClickListener(this);
        /*** GENERAL ***/
        volumeSeekBar.setOnSeekBarChangeListener(this);
        voiceTriggerSeekBar.setOnSeekBarChangeListener(this);
        keyToneSwitch.setOnCheckedChangeListener(this);
        /*** SENSOR ***/
        soundDetectionSwitch.setOnCheckedChangeListener(this);
        tempDetectionSwitch.setOnCheckedChangeListener(this);
        tempRangeBar.setOnRangeBarChangeListener(this);
        /** notification frequency **/
        voiceNotificationView.setOnSelectedFrequencyListener(notificationFrequency -> {
            // Re-selecting the cached value sends nothing; the cache itself only changes after a
            // "0" reply or a settings-change event, so a failed change keeps the old value for
            // rollback.
            if (notificationFrequency != device.getNoiseFloor()) {
                sendCommand("set_detection_setting&value=snf=" + notificationFrequency);
                AppLog.debug(TAG_NAME, "Selected Minute: " + notificationFrequency);
            }
        });
    }

    /**
     * Reads the unit preference and regId, looks the device up, then shows or hides sections by
     * regId prefix; a prefix matching none of the branches leaves the layout as inflated.
     * refreshUi runs last in every case.
     */
    private void loadDevice() {
        valueParser = new ParamParser();
        tempUnit = SharedPreferenceManager.getInstance().getInt("audio_setting_temperature_unit", 0);
        regId = getIntent().getStringExtra("reg_id");
        if (regId != null) {
            device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDevice(CommonUtils.getInstance().extractDeviceId(regId));
            /**** Sound only, not support temperature **/
            if (regId.startsWith("070162")) {
                // This prefix hides the temperature and white-noise rows and shows the
                // notification frequency row only when firmware passes the check below.
                tempLayout.setVisibility(View.GONE);
                tempDivider.setVisibility(View.GONE);
                boolean isSupportVoiceNotification = false;
                try {
                    String fwVersion = "";
                    // The getRandomNumber value is used when it is not empty, otherwise the
                    // firmware version; dots are stripped and the rest parsed, so "1.2.3" gives
                    // 123, below the threshold, and the row is hidden. A non-numeric string or a
                    // null device throws, is logged, and also hides it.
                    if (!TextUtils.isEmpty(device.getRandomNumber())) {
                        fwVersion = device.getRandomNumber();
                    } else {
                        fwVersion = device.getDevice().getFirmwareVersion();
                    }
                    AppLog.debug(TAG_NAME, "162 version: " + fwVersion);
                    int version = Integer.parseInt(fwVersion.replace(".", ""));
                    if (version >= 10618) {
                        isSupportVoiceNotification = true;
                    }
                } catch (Exception e) {
                    AppLog.error(TAG_NAME, "Check supported FW for notification frequency: " + e.toString());
                }
                if (!isSupportVoiceNotification) {
                    voiceNotificationView.setVisibility(View.GONE);
                    voiceNotificationDivider.setVisibility(View.GONE);
                }
                whiteNoiseLayout.setVisibility(View.GONE);
            } else if (regId.startsWith("070163")) {
                // The tick range set here depends on tempUnit, and updateTempRange later places
                // thumbs on it in the same unit.
                tempLayout.setVisibility(View.VISIBLE);
                tempDivider.setVisibility(View.VISIBLE);

                if (tempUnit == 1) {
                    tempRangeBar.setTickRange(73, 50);
                } else {
                    tempRangeBar.setTickRange(41, 10);
                }

                whiteNoiseLayout.setVisibility(View.GONE);
            } else if (regId.startsWith("070164")) {
                // Hides the temperature and white-noise rows but keeps the notification frequency
                // row whatever the firmware.
                tempLayout.setVisibility(View.GONE);
                tempDivider.setVisibility(View.GONE);
                whiteNoiseLayout.setVisibility(View.GONE);
            }
        }
        refreshUi();
    }

    /**
     * Fills the controls from the cached device without sending anything; a value of 1 switches
     * key tone, sound detection and temperature detection on. It does not set the confirmed-state
     * fields, which keep their defaults until a settings fetch or reply.
     */
    private void refreshUi() {
        if (regId == null || device == null) {
            return;
        }
        setSeekBarSilently(volumeSeekBar, valueParser.getPercentFromLevel(device.getVolume()));
        updateVolumeIcons(device.getVolume());
        setSeekBarSilently(voiceTriggerSeekBar, valueParser.getPercentFromCoarseLevel(device.getVoiceThreshold()));
        updateVoiceTriggerIcons(device.getVoiceThreshold());
        voiceNotificationView.setProgressSilently(device.getNoiseFloor());
        setSwitchSilently(keyToneSwitch, device.getMuteLevel() == 1);
        setSwitchSilently(soundDetectionSwitch, device.getVoxDelay() == 1);
        setSwitchSilently(tempDetectionSwitch, device.getTdsValue() == 1);
        tempControlLayout.setVisibility(device.getTdsValue() == 1 ? View.VISIBLE : View.GONE);
        updateTempRange();
        refreshWhiteNoise();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Stores regId under the same key name the intent extra uses.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (regId != null) {
            outState.putString("reg_id", regId);
        }
    }

    /**
     * Unregisters before super so no event is delivered while the activity is stopped.
     */
    @Override
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation(TAG_NAME, "onDestroy");
        super.onDestroy();
    }

    /**
     * A matching title means this device was removed: shows the message, finishes every activity
     * in the task and opens the dashboard. Titles for other devices are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification notification) {
        AppLog.debug(TAG_NAME, "RemovalEvent received. regId=" + notification.getTitle());
        if(notification.getTitle() != null && regId != null && regId.equals(notification.getTitle())) {
            Toast.makeText(AppContext.getContext(),
                    getString(R.string.removed_device_message, notification.getMessage()),
                    Toast.LENGTH_LONG).show();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            finishAffinity();
            startActivity(new Intent(this, DashBoardActivity.class));
        }
    }

    /**
     * Only DEVICE_SETTINGS_CHANGE events whose payload equals this device's extracted id are
     * handled; the uuid carries the changed key=value text. Keys are tested independently, so one
     * event can update several controls, and the range is applied only when both "htt" and "ltt"
     * appear.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionEvent(SessionEvent sessionEvent) {
        AppLog.debug(TAG_NAME, "onSessionEvent received. Event " + sessionEvent.getType()
                + ", value " + sessionEvent.getUuid() + ", cmd=" + sessionEvent.getName());
        if (sessionEvent.getType() == SessionEventType.DEVICE_SETTINGS_CHANGE) {
            String mac = (String) sessionEvent.getPayload();
            String tempCmd = sessionEvent.getUuid();
            if (mac != null && regId != null && mac.equals(CommonUtils.getInstance().extractDeviceId(regId)) && tempCmd != null) {
                if (tempCmd.contains("vol")) {
                    applyVolume(tempCmd);
                }
                if (tempCmd.contains("vth")) {
                    applyVoiceTrigger(tempCmd);
                }
                if (tempCmd.contains("vox")) {
                    applySoundDetection(tempCmd);
                }
                if (tempCmd.contains("mut")) {
                    applyKeyTone(tempCmd);
                }
                if (tempCmd.contains("snf")) {
                    applyNotificationFrequency(tempCmd);
                }
                if (tempCmd.contains("tds")) {
                    applyTempDetection(tempCmd);
                }
                if (tempCmd.contains("htt") && tempCmd.contains("ltt")) {
                    applyTempRange(tempCmd);
                }
                if (tempCmd.contains("whn")) {
                    applyWhiteNoise(tempCmd);
                }
            }
        }
    }

    /**
     * Starts from the level the seek bar currently shows and replaces it with the parsed "vol"
     * value; a parse failure keeps the seek bar's level. The result becomes the confirmed level,
     * the cached device value, the icons and the seek bar position.
     */
    private void applyVolume(final String tempCmd) {
        if (volumeSeekBar != null && valueParser != null) {
            int volumeLevel = valueParser.getLevelFromPercent(volumeSeekBar.getProgress());
            String tempStr = ParamParser.getValue(tempCmd, "vol", "0");
            try {
                volumeLevel = Integer.parseInt(tempStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLog.debug(TAG_NAME, "tempStr: " + tempStr + ", " + "volumeLevel: " +
                    volumeLevel);
            this.volumeLevel = volumeLevel;
            device.setVolume(volumeLevel);
            updateVolumeIcons(volumeLevel);
            setSeekBarSilently(volumeSeekBar, valueParser.getPercentFromLevel(volumeLevel));
        }
    }

    /**
     * Same pattern as applyVolume with the coarse mapping: seek bar level as fallback, parsed
     * "vth" value when it is an integer.
     */
    private void applyVoiceTrigger(final String tempCmd) {
        if (voiceTriggerSeekBar != null && valueParser != null) {
            int voiceTrigger = valueParser.getCoarseLevel(voiceTriggerSeekBar.getProgress());
            String tempStr = ParamParser.getValue(tempCmd, "vth", "0");
            try {
                voiceTrigger = Integer.parseInt(tempStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLog.debug(TAG_NAME, "tempStr: " + tempStr + ", " + "voiceTrigger: " + voiceTrigger);
            this.voiceTriggerLevel = voiceTrigger;
            device.setVoiceThreshold(voiceTrigger);
            updateVoiceTriggerIcons(voiceTrigger);
            setSeekBarSilently(voiceTriggerSeekBar, valueParser.getPercentFromCoarseLevel(voiceTrigger));
        }
    }

    /**
     * Falls back to the cached noise floor when "snf" does not parse, then shows the cached value
     * in the frequency view.
     */
    private void applyNotificationFrequency(final String tempCmd) {
        if (voiceNotificationView != null && valueParser != null) {
            int voiceNotification = device.getNoiseFloor();
            String tempStr = ParamParser.getValue(tempCmd, "snf", "0");
            try {
                voiceNotification = Integer.parseInt(tempStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLog.debug(TAG_NAME, "tempStr: " + tempStr + ", " + "voiceNotification: " + voiceNotification);
            device.setNoiseFloor(voiceNotification);
            voiceNotificationView.setProgressSilently(device.getNoiseFloor());
        }
    }

    /**
     * Falls back to the switch's current state when "vox" does not parse; the result is recorded
     * as confirmed state and cached on the device.
     */
    private void applySoundDetection(final String tempCmd) {
        if (soundDetectionSwitch != null && valueParser != null) {
            int soundDetection = soundDetectionSwitch.isChecked() ? 1 : 0;
            String tempStr = ParamParser.getValue(tempCmd, "vox", "0");
            try {
                soundDetection = Integer.parseInt(tempStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLog.debug(TAG_NAME, "tempStr: " + tempStr + ", " + "soundDetection: " + soundDetection);
            this.soundDetectionState = soundDetection;
            device.setVoxDelay(soundDetection);
            setSwitchSilently(soundDetectionSwitch, soundDetection == 1);
        }
    }

    /**
     * Besides the switch, the cached tds value decides whether the temperature control layout is
     * visible.
     */
    private void applyTempDetection(final String tempCmd) {
        if (tempDetectionSwitch != null && valueParser != null) {
            int tempDetection = tempDetectionSwitch.isChecked() ? 1 : 0;
            String tempStr = ParamParser.getValue(tempCmd, "tds", "0");
            try {
                tempDetection = Integer.parseInt(tempStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLog.debug(TAG_NAME, "tempStr: " + tempStr + ", " + "tempDetection: " + tempDetection);
            device.setTdsValue(tempDetection);
            setSwitchSilently(tempDetectionSwitch, tempDetection == 1);
            tempControlLayout.setVisibility(device.getTdsValue() == 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The melody is set from the text currently shown and the level from "wht" when it parses,
     * otherwise the cached level stays; refreshWhiteNoise then recomputes the name and text.
     */
    private void applyWhiteNoise(final String response) {
        if (whiteNoiseText != null && valueParser != null) {
            String whiteNoise = whiteNoiseText.getText().toString();
            String tempStr = ParamParser.getValue(response, "whn", "");
            String tempType = ParamParser.getValue(response, "wht", "-1");
            Log.d(TAG_NAME, "tempStr=" + tempStr + "-whiteNoise=" + whiteNoise + "-type=" + tempType);
            device.setMelody(whiteNoise);
            int type = device.getWhiteNoiseLevel();
            try {
                type = Integer.parseInt(tempType);
            } catch (Exception e) {
                AppLog.error(TAG_NAME, e.getMessage());
            }
            device.setWhiteNoiseLevel(type);
            refreshWhiteNoise();
        }
    }

    /**
     * "ltt" and "htt" are parsed in one try, so a bad low value skips the high value and the
     * redraw; a missing "htt" defaults to 200 before parsing.
     */
    private void applyTempRange(final String tempCmd) {
        if (tempRangeBar != null && valueParser != null) {
            try {
                String tempStr = ParamParser.getValue(tempCmd, "ltt", "0");
                device.setLowTalkThreshold(Integer.parseInt(tempStr));
                tempStr = ParamParser.getValue(tempCmd, "htt", "200");
                device.setHighTalkThreshold(Integer.parseInt(tempStr));
                updateTempRange();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only for the prefix that shows the temperature row; callers reach it after regId has
     * been checked as non-null. setTempText clamps the text, while the thumbs get the unclamped
     * numbers.
     */
    private void updateTempRange() {
        if (regId.startsWith("070163")) {
            minTempIndex = device.getLowTalkThreshold();
            maxTempIndex = device.getHighTalkThreshold();
            if (tempUnit == 1) {
                // indexes stay in Celsius, only the shown values are converted
                int minTempF = CommonUtils.getInstance().celsiusToFahrenheit(minTempIndex);
                int maxTempF = CommonUtils.getInstance().celsiusToFahrenheit(maxTempIndex);
                setTempText(minTempText, minTempF, tempUnit);
                setTempText(maxTempText, maxTempF, tempUnit);
                tempRangeBar.setThumbIndices(minTempF, maxTempF);
            } else {
                setTempText(minTempText, minTempIndex, tempUnit);
                setTempText(maxTempText, maxTempIndex, tempUnit);
                tempRangeBar.setThumbIndices(minTempIndex, maxTempIndex);
            }
        }
    }

    /**
     * Updates the confirmed state and switch only; the cached device value is not changed here.
     */
    private void applyKeyTone(final String tempCmd) {
        if (keyToneSwitch != null && valueParser != null) {
            int keyTone = keyToneSwitch.isChecked() ? 1 : 0;
            String tempStr = ParamParser.getValue(tempCmd, "mut", "0");
            try {
                keyTone = Integer.parseInt(tempStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLog.debug(TAG_NAME, "tempStr: " + tempStr + ", " + "keyTone: " + keyTone);
            this.keyToneState = keyTone;
            setSwitchSilently(keyToneSwitch, keyTone == 1);
        }
    }

    /**
     * Name shown is the device's getWhenTime value when it is non-empty, else the first stored
     * type-3 song for this device, else an empty string. For example, empty getWhenTime and a
     * stored list starting with "Rain" shows "Rain".
     */
    private void refreshWhiteNoise() {
        List<AudioMonitoringDevice.SongObject> songList = SongDatabase.getInstance()
                .getSongsByType(3,
                        device.getDevice().getMacAddress());
        String whiteNoise = "";
        if (TextUtils.isEmpty(device.getWhenTime()) && songList.size() > 0) {
            whiteNoise = songList.get(0).getName();
        } else if (!TextUtils.isEmpty(device.getWhenTime())) {
            whiteNoise = device.getWhenTime();
        }
        device.setMelody(whiteNoise);
        device.setWhiteNoiseLevel(3);
        whiteNoiseText.setText(whiteNoise);
    }

    /**
     * With no stored type-3 songs, asks the device for the first page of its list; handleMediaList
     * saves the pages and calls this method again once complete. With stored songs, opens the
     * dialog instead.
     */
    private void showWhiteNoisePicker() {
        List<AudioMonitoringDevice.SongObject> songList = SongDatabase.getInstance()
                .getSongsByType(3,
                        device.getDevice().getMacAddress());
        if (songList.size() == 0) {
            sendCommand(String.format(Locale.US, "get_media_list&setup=%d&mode=%d", 0,
                    3));
        } else {
            WhiteNoiseDialog dialog = new WhiteNoiseDialog(this, device.getDevice().getMacAddress());
            dialog.setSelectedSong(device.getWhenTime());
            dialog.setOnSongSelectedListener((song) -> {
                // Picking the current song sends nothing; any other pick updates the text at once,
                // and a failed reply calls refreshWhiteNoise to put the old name back.
                if (!song.equals(device.getWhenTime())) {
                    whiteNoiseText.setText(song);
                    sendCommand(String.format("white_noise_setting&value=%s&mode=%s", song,
                            String.valueOf(3)));
                }
            });
            dialog.show();
        }
    }

    /**
     * Opening either sub-panel fetches the full settings again, so the panel is refilled from the
     * device by updateUiFromSettings when the reply arrives.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audio_setting_rl_device_details:
                openAudioDetail(regId);
                break;
            case R.id.audio_setting_rl_general:
                sendCommand("get_projector_setting");
                titleText.setText(R.string.audio_setting_general);
                mainLayout.setVisibility(View.GONE);
                generalInclude.setVisibility(View.VISIBLE);
                sensorInclude.setVisibility(View.GONE);
                break;
            case R.id.audio_setting_rl_device_sensor:
                sendCommand("get_projector_setting");
                titleText.setText(R.string.audio_setting_sensor);
                mainLayout.setVisibility(View.GONE);
                generalInclude.setVisibility(View.GONE);
                sensorInclude.setVisibility(View.VISIBLE);
                break;
            case R.id.audio_setting_header_layout_back:
                onBackPressed();
                break;
            case R.id.audio_setting_general_white_noise:
                showWhiteNoisePicker();
                break;
        }
    }

    /**
     * Two levels: with a sub-panel open it returns to the menu and hides the spinner, and a reply
     * still pending may arrive afterwards; from the menu it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (mainLayout.getVisibility() == View.GONE) {
            titleText.setText(R.string.settings);
            mainLayout.setVisibility(View.VISIBLE);
            generalInclude.setVisibility(View.GONE);
            sensorInclude.setVisibility(View.GONE);
            showLoading(false);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            finish();
        }
    }

    /**
     * Required by the implemented interface; no radio group in this screen has a handler.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) { }

    /**
     * Runs only for user changes, since every programmatic change goes through setSwitchSilently;
     * each switch sends its key with 1 for on and 0 for off.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            /*** GENERAL ***/
            case R.id.audio_setting_general_sc_key_tone:
                sendCommand("set_keytone&setup=" + (b ? "1" : "0"));
                break;
            /*** SENSOR ***/
            case R.id.audio_setting_sensor_sc_sound:
                sendCommand("set_detection_setting&value=vox=" + (b ? "1" : "0"));
                break;
            case R.id.audio_setting_sensor_sc_temp:
                sendCommand("set_detection_setting&value=tds=" + (b ? "1" : "0"));
                break;
        }
    }

    /**
     * Only updates icons while dragging; the command is sent from onStopTrackingTouch. The direct
     * setProgress there also lands here, so snapping to 25 hides the level 1 volume icon.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        switch (seekBar.getId()) {
            case R.id.audio_setting_general_sb_volume:
                updateVolumeIconsByProgress(i);
                break;
            case R.id.audio_setting_general_sb_voice_trigger:
                // Progress 47 to 53 hides the first voice-trigger icon, 96 to 100 hides the
                // second, and any other value shows both.
                if (i >= 47 && i <= 53) {
                    voiceTriggerLevel1Icon.setVisibility(View.GONE);
                    voiceTriggerLevel2Icon.setVisibility(View.VISIBLE);
                } else if (i >= 96 && i <= 100) {
                    voiceTriggerLevel1Icon.setVisibility(View.VISIBLE);
                    voiceTriggerLevel2Icon.setVisibility(View.GONE);
                } else {
                    voiceTriggerLevel1Icon.setVisibility(View.VISIBLE);
                    voiceTriggerLevel2Icon.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * No action when a drag starts.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.audio_setting_general_sb_volume:
                break;
        }
    }

    /**
     * Snaps the released seek bar to a level, stores the snapped position and publishes it; the
     * confirmed fields change only when the reply arrives.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int value;
        switch (seekBar.getId()) {
            case R.id.audio_setting_general_sb_volume:
                value = seekBar.getProgress();
                int level = 0;
                // snap the progress to the nearest volume step
                if (value < 12) {
                    // Example: release at 40 is under 62, so the bar jumps to 50 and
                    // "set_spk_volume&setup=2" is sent; release at 12 gives 25 and level 1.
                    value = 0;
                    level = 0;
                } else if (value < 37) {
                    value = 25;
                    level = 1;
                } else if (value < 62) {
                    value = 50;
                    level = 2;
                } else if (value < 87) {
                    value = 75;
                    level = 3;
                } else if (value <= 100) {
                    value = 100;
                    level = 4;
                }
                seekBar.setProgress(value);
                retryCount = 0;
                sendCommand("set_spk_volume&setup=" + level);
                break;
            case R.id.audio_setting_general_sb_voice_trigger:
                value = seekBar.getProgress();
                // Below 25 is level 0, below 75 level 1, up to 100 level 2; e.g. 60 sends "vth=1"
                // and moves the bar to the coarse position for level 1. The last branch is reached
                // only above 100.
                if (value < 25) {
                    voiceTriggerLevel1Icon.setVisibility(View.VISIBLE);
                    voiceTriggerLevel2Icon.setVisibility(View.VISIBLE);
                    value = 0;
                } else if (value < 75) {
                    voiceTriggerLevel1Icon.setVisibility(View.GONE);
                    voiceTriggerLevel2Icon.setVisibility(View.VISIBLE);
                    value = 1;
                } else if (value <= 100) {
                    voiceTriggerLevel1Icon.setVisibility(View.VISIBLE);
                    voiceTriggerLevel2Icon.setVisibility(View.GONE);
                    value = 2;
                } else {
                    voiceTriggerLevel1Icon.setVisibility(View.VISIBLE);
                    voiceTriggerLevel2Icon.setVisibility(View.VISIBLE);
                    value = 0;
                }
                seekBar.setProgress(valueParser.getPercentFromCoarseLevel(value));
                sendCommand("set_detection_setting&value=vth=" + value);
                break;
        }
    }

    /**
     * Shows the overlay unless it is already visible, then publishes for regId; without a regId
     * nothing is published. The reply or timeout comes back to onResponseWithValue or onResponse.
     */
    public void sendCommand(String cmd) {
        if (loadingLayout != null && loadingLayout.getVisibility() != View.VISIBLE) {
            loadingProgress.setAnimation(loadingAnimation);
            loadingLayout.setVisibility(View.VISIBLE);
        }
        if (regId != null) {
            MqttSessionManager.getInstance().publishCommand(regId, cmd, this);
        }
    }

    /**
     * Dispatches on rawCmd, the command text as sent, and on value, the device's result; all work
     * is posted to the UI thread because the call arrives from the MQTT layer.
     */
    @Override
    public void onResponseWithValue(final String mac, final String fromCmd, final String value,
                                    String time, final String rawCmd) {
        AppLog.debug(TAG_NAME, "cmd_res: mac=" + mac + "-cmd=" + fromCmd + "-value=" + value +
                "-time=" + time + "-rawCmd=" + rawCmd);
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // connection failed
                    if (value != null && value.equals("-1")) {
                        // A "-1" value shows this toast for any command, and the command's own
                        // branch below may add its own toast and rollback.
                        showLoading(false);
                        Toast.makeText(getBaseContext(), getString(R.string.connection_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                    if (rawCmd != null) {
                        // A full settings reply refills every control and confirmed field.
                        if (rawCmd.equals("get_projector_setting")) {
                            showLoading(false);
                            updateUiFromSettings(fromCmd, value);
                        } else if (rawCmd.contains("set_spk_volume&setup=")) {
                            // Null, "-1" and unknown values roll the seek bar back to the last
                            // confirmed level; "0" confirms the level parsed from the sent
                            // command, e.g. "set_spk_volume&setup=3" gives 3.
                            if (value == null) {    // NEED REFRESH UI
                                setSeekBarSilently(volumeSeekBar,
                                        valueParser.getPercentFromLevel(volumeLevel));
                                updateVolumeIcons(volumeLevel);
                                Toast.makeText(getBaseContext(),
                                        getString(R.string.set_audio_monitor_setting_volume_failed),
                                        Toast.LENGTH_LONG).show();
                                showLoading(false);
                            } else if (value.equals("0")) {
                                String tempStr = ParamParser.getValue(rawCmd, "set_spk_volume&setup",
                                        "0");
                                int volumeLevel = 0;
                                try {
                                    volumeLevel = Integer.parseInt(tempStr);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d(TAG_NAME, "tempStr=" + tempStr + "-volumeLevel=" + volumeLevel);
                                AudioMonitoringSettingActivity.this.volumeLevel = volumeLevel;
                                // The user may have moved the bar again since sending; if it no
                                // longer shows the confirmed level it is moved back with a failure
                                // toast.
                                if (volumeLevel != valueParser.getLevelFromPercent(
                                        volumeSeekBar.getProgress())) {    // NEED REFRESH UI
                                    Toast.makeText(getBaseContext(),
                                            getString(R.string.set_audio_monitor_setting_volume_failed),
                                            Toast.LENGTH_LONG).show();
                                    setSeekBarSilently(volumeSeekBar,
                                            valueParser.getPercentFromLevel(volumeLevel));
                                }
                                updateVolumeIcons(AudioMonitoringSettingActivity.this.volumeLevel);
                                showLoading(false);
                            } else if (value.equals("-1")) { // NEED REFRESH UI
                                setSeekBarSilently(volumeSeekBar,
                                        valueParser.getPercentFromLevel(volumeLevel));
                                Toast.makeText(getBaseContext(),
                                        getString(R.string.set_audio_monitor_setting_volume_failed),
                                        Toast.LENGTH_LONG).show();
                                showLoading(false);
                            } else if (value.equals("-2")) { //NEED REFRESH UI
                                /**SEND CMD TILL RETRY LIMIT**/
                                if (retryCount < retryLimit) {
                                    // Resends the level the bar shows now. Trace: first "-2"
                                    // resends and sets retryCount to 1, second resends and sets 2,
                                    // third finds 2 not below 2, resets and rolls back.
                                    sendCommand("set_spk_volume&setup=" + valueParser.
                                            getLevelFromPercent(volumeSeekBar.getProgress()));
                                    retryCount++;
                                } else { //REFRESH UI
                                    retryCount = 0;
                                    setSeekBarSilently(volumeSeekBar,
                                            valueParser.getPercentFromLevel(volumeLevel));
                                    updateVolumeIcons(volumeLevel);
                                    Toast.makeText(getBaseContext(),
                                            getString(R.string.set_audio_monitor_setting_volume_failed),
                                            Toast.LENGTH_LONG).show();
                                    showLoading(false);
                                }
                            } else {    // NEED REFRESH UI
                                setSeekBarSilently(volumeSeekBar,
                                        valueParser.getPercentFromLevel(volumeLevel));
                                updateVolumeIcons(volumeLevel);
                                Toast.makeText(getBaseContext(),
                                        getString(R.string.set_audio_monitor_setting_volume_failed),
                                        Toast.LENGTH_LONG).show();
                                showLoading(false);
                            }
                        } else if (rawCmd.contains("set_detection_setting&value=vth=")) {
                            // Same outcomes as volume without retries: "0" confirms the level
                            // parsed from "vth", anything else restores the last confirmed level,
                            // and the spinner is hidden once at the end.
                            if (value == null) {    // NEED REFRESH UI
                                setSeekBarSilently(voiceTriggerSeekBar,
                                        valueParser.getPercentFromCoarseLevel(voiceTriggerLevel));
                                updateVoiceTriggerIcons(voiceTriggerLevel);
                                Toast.makeText(getBaseContext(),
                                        getString(R.string.set_audio_monitor_setting_voice_trigger_failed),
                                        Toast.LENGTH_LONG).show();
                            } else if (value.equals("0")) {
                                String tempStr = ParamParser.getValue(rawCmd, "vth",
                                        "0");
                                int voiceTrigger = 0;
                                try {
                                    voiceTrigger = Integer.parseInt(tempStr);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d(TAG_NAME, "tempStr=" + tempStr + "-voiceTrigger=" + voiceTrigger);
                                AudioMonitoringSettingActivity.this.voiceTriggerLevel = voiceTrigger;
                                if (voiceTrigger != valueParser.getCoarseLevel(voiceTriggerSeekBar.getProgress())) {           // NEED REFRESH UI
                                    Toast.makeText(getBaseContext(),
                                            getString(R.string.set_audio_monitor_setting_voice_trigger_failed),
                                            Toast.LENGTH_LONG).show();
                                    setSeekBarSilently(voiceTriggerSeekBar,
                                            valueParser.getPercentFromCoarseLevel(voiceTrigger));
                                }
                                updateVoiceTriggerIcons(AudioMonitoringSettingActivity.this.voiceTriggerLevel);
                            } else if (value.equals("-1")) { // NEED REFRESH UI
                                setSeekBarSilently(voiceTriggerSeekBar,
                                        valueParser.getPercentFromCoarseLevel(voiceTriggerLevel));
                                updateVoiceTriggerIcons(voiceTriggerLevel);
                                Toast.makeText(getBaseContext(),
                                        getString(R.string.set_audio_monitor_setting_voice_trigger_failed),
                                        Toast.LENGTH_LONG).show();
                            } else {    // NEED REFRESH UI
                                setSeekBarSilently(voiceTriggerSeekBar,
                                        valueParser.getPercentFromCoarseLevel(voiceTriggerLevel));
                                updateVoiceTriggerIcons(voiceTriggerLevel);
                                Toast.makeText(getBaseContext(),
                                        getString(R.string.set_audio_monitor_setting_voice_trigger_failed),
                                        Toast.LENGTH_LONG).show();
                            }
                            showLoading(false);
                        } else if (rawCmd.contains("set_detection_setting&value=vox=")) {
                            // On a "0" response the state recorded is the one that was sent;
                            // otherwise the last confirmed state is kept. The switch is only
                            // corrected and a toast shown when it no longer matches.
                            String tempStr = ParamParser.getValue(rawCmd, "vox",
                                    "0");
                            // Defaults to 0 when the sent "vox" value fails to parse.
                            int soundDetection = 0;
                            try {
                                soundDetection = Integer.parseInt(tempStr);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG_NAME, "tempStr=" + tempStr + "-soundDetection=" + soundDetection);
                            if (!"0".equals(value)) {
                                soundDetection = soundDetectionState;
                            }
                            AudioMonitoringSettingActivity.this.soundDetectionState = soundDetection;
                            if ((soundDetection == 1) != soundDetectionSwitch.isChecked()) { // NEED REFRESH UI
                                Toast.makeText(getBaseContext(),
                                        getString(R.string.set_audio_monitor_setting_sound_detection_failed),
                                        Toast.LENGTH_LONG).show();
                                setSwitchSilently(soundDetectionSwitch, soundDetection == 1);
                            }
                            showLoading(false);
                        } else if (value != null && rawCmd.contains("set_keytone&setup=")) {
                            // "0" confirms the state parsed from the sent command, 1 on parse
                            // failure; "-1" restores the last confirmed state; other values only
                            // hide the spinner.
                            if (value.equals("0")) {
                                String tempStr = ParamParser.getValue(rawCmd, "set_keytone&setup", "0");
                                int keyTone = 1;
                                try {
                                    keyTone = Integer.parseInt(tempStr);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d(TAG_NAME, "tempStr=" + tempStr + "-keyTone=" + keyTone);
                                AudioMonitoringSettingActivity.this.keyToneState = keyTone;
                                if ((keyTone == 1) != keyToneSwitch.isChecked()) { // NEED REFRESH UI
                                    Toast.makeText(getBaseContext(),
                                            getString(R.string.set_audio_monitor_setting_key_tone_failed),
                                            Toast.LENGTH_LONG).show();
                                    setSwitchSilently(keyToneSwitch, keyTone == 1);
                                }
                            } else if (value.equals("-1")) { // NEED REFRESH UI
                                Toast.makeText(getBaseContext(),
                                        getString(R.string.set_audio_monitor_setting_key_tone_failed),
                                        Toast.LENGTH_LONG).show();
                                setSwitchSilently(keyToneSwitch, keyToneState == 1);
                            }
                            showLoading(false);
                        } else if (rawCmd.startsWith("set_detection_setting&value=htt")) {
                            // A value that is missing or not an integer counts as rejected and
                            // restores the last thresholds; only 0 records the thumbs' current
                            // positions as confirmed.
                            int refreshType = -1;
                            try {
                                refreshType = Integer.parseInt(value);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (refreshType == 0) {
                                minTempIndex = tempRangeBar.getLeftIndex();
                                maxTempIndex = tempRangeBar.getRightIndex();
                            } else {
                                setTempText(minTempText, minTempIndex, tempUnit);
                                setTempText(maxTempText, maxTempIndex, tempUnit);
                                tempRangeBar.setThumbIndices(minTempIndex, maxTempIndex);
                            }
                            showLoading(false);
                        } else if (rawCmd.startsWith("set_detection_setting&value=snf=")) {
                            // The overlay is hidden before the result is checked because neither
                            // outcome sends another command.
                            showLoading(false);
                            //value 0 success, otherwise failed
                            if (!"0".equals(value)) {
                                ToastUtils.showMessage(AudioMonitoringSettingActivity.this,
                                        getString(R.string.set_notification_frequency_failed,
                                        getString(R.string.audio_setting_general_notification_frequency)));
                                // rollback current frequency
                                voiceNotificationView.setProgressSilently(device.getNoiseFloor());
                            } else { //save state
                                try {
                                    String tempStr = ParamParser.getValue(rawCmd,
                                            "snf",
                                            "0");
                                    int minutes = Integer.parseInt(tempStr);
                                    Log.d(TAG_NAME, "tempStr=" + tempStr + "-minutes=" + minutes);
                                    device.setNoiseFloor(minutes);
                                } catch (Exception e) {
                                    AppLog.error(TAG_NAME, "Can't parse result notification frequency: " + e.toString());
                                }
                            }

                        } else if (rawCmd.contains("set_detection_setting&value=tds=")) {
                            // "0" accepts the tds value sent; any other value falls back to the
                            // cached one, and the switch is corrected with a toast only when it
                            // disagrees.
                            String tempStr = ParamParser.getValue(rawCmd, "tds",
                                    "0");
                            int tempDetection = 0;
                            try {
                                tempDetection = Integer.parseInt(tempStr);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG_NAME, "tempStr=" + tempStr + "-temp notification=" + tempDetection);
                            if (!"0".equals(value)) {
                                tempDetection = device.getTdsValue();
                            }
                            if ((tempDetection == 1) != tempDetectionSwitch.isChecked()) { // NEED REFRESH UI
                                Toast.makeText(getBaseContext(),
                                        getString(R.string.set_audio_monitor_setting_temperature_notification),
                                        Toast.LENGTH_LONG).show();
                                setSwitchSilently(tempDetectionSwitch, tempDetection == 1);
                            }
                            // If the cached tds is 1, the full settings are fetched again and the
                            // spinner stays up until they arrive. Otherwise the cached value and
                            // the control layout are updated from the accepted value.
                            if (device.getTdsValue() == 1) {
                                sendCommand("get_projector_setting");
                            } else {
                                device.setTdsValue(tempDetection);
                                tempControlLayout.setVisibility(device.getTdsValue() == 1 ? View.VISIBLE : View.GONE);
                                showLoading(false);
                            }
                        } else if (rawCmd.startsWith("white_noise_setting")) {
                            // On success, a device whose isRecordingType is true is told to play
                            // the chosen entry and the spinner stays up until the "media_play"
                            // reply; failure restores the previous name.
                            ResponseEntry entry = ResponseEntry.parse(value);
                            if (entry != null && entry.getError() == 0) {
                                if (device.isRecordingType()) {
                                    sendCommand(String.format(Locale.US, "media_play&value=%s&mode=%d", entry.getName(),
                                            3));
                                } else {
                                    showLoading(false);
                                }
                            } else {//failed
                                ToastUtils.showToast(AudioMonitoringSettingActivity.this, R.string.error_msg);
                                refreshWhiteNoise();
                                showLoading(false);
                            }
                        } else if (rawCmd.startsWith("get_media_list")) {
                            // A null parse or error -1 fails here; other error codes go to
                            // handleMediaList, which treats any non-zero error as failure.
                            SoundStatus status = SoundStatus.parse(value);
                            if (status != null && status.getError() != -1) {
                                handleMediaList(status);
                            } else {
                                showLoading(false);
                                Toast.makeText(AppContext.getContext(), R.string.load_white_noise_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (rawCmd.startsWith("media_play")) {
                            // The spinner is hidden whether or not the entry reports success; only
                            // success updates the cached song and type.
                            ResponseEntry entry = ResponseEntry.parse(value);
                            if (entry != null && entry.getError() == 0) {
                                device.setSongName(entry.getName());
                                device.setDeviceType(3);
                            }
                            showLoading(false);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // When this is called on the main thread, runOnUiThread runs the block at once, so
            // exceptions from inside it are also logged here.
            AppLog.error(TAG_NAME, "Exp: " + e.toString());
        }
    }

    /**
     * Timeout path: hides the spinner, restores the affected control from the confirmed fields or
     * cache, and shows a toast chosen by rawCmd, defaulting to the time-out text.
     */
    @Override
    public void onResponse(final String mac, final String cmd, final String time, final String rawCmd) {
        AppLog.debug(TAG_NAME, "timeout_cmd mac=" + mac + "-cmd=" + cmd + "-time=" + time + "-rawCmd=" + rawCmd);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(false);
                try {
                    String toastContent = getString(R.string.connection_time_out);
                    if (rawCmd.equals("get_projector_setting")) {
                        toastContent = getString(R.string.get_audio_monitor_setting_failed);
                        // A failed settings fetch resets the controls to fixed defaults (volume 0,
                        // trigger 0, sound detection off, key tone on) while temperature detection
                        // follows the cached device.
                        volumeLevel = 0;
                        voiceTriggerLevel = 0;
                        soundDetectionState = 0;
                        keyToneState = 1;
                        updateVolumeIcons(0);
                        setSeekBarSilently(volumeSeekBar, 0);
                        updateVoiceTriggerIcons(0);
                        setSeekBarSilently(voiceTriggerSeekBar, 0);
                        setSwitchSilently(soundDetectionSwitch, false);
                        setSwitchSilently(keyToneSwitch, true);
                        setSwitchSilently(tempDetectionSwitch, device.getTdsValue() == 1);
                        tempControlLayout.setVisibility(device.getTdsValue() == 1 ? View.VISIBLE : View.GONE);
                    } else if (rawCmd.contains("set_spk_volume&setup=")) {
                        // Resetting the counter lets the next drag start a fresh retry sequence.
                        retryCount = 0;
                        toastContent = getString(R.string.set_audio_monitor_setting_volume_failed);
                        updateVolumeIcons(volumeLevel);
                        setSeekBarSilently(volumeSeekBar, valueParser.getPercentFromLevel(volumeLevel));
                    } else if (rawCmd.contains("set_detection_setting&value=vth=")) {
                        toastContent = getString(R.string.set_audio_monitor_setting_voice_trigger_failed);
                        updateVoiceTriggerIcons(voiceTriggerLevel);
                        setSeekBarSilently(voiceTriggerSeekBar, valueParser.getPercentFromCoarseLevel(voiceTriggerLevel));
                    } else if (rawCmd.contains("set_detection_setting&value=vox=")) {
                        toastContent = getString(R.string.set_audio_monitor_setting_sound_detection_failed);
                        setSwitchSilently(soundDetectionSwitch, soundDetectionState == 1);
                    } else if (rawCmd.contains("set_keytone&setup=")) {
                        toastContent = getString(R.string.set_audio_monitor_setting_key_tone_failed);
                        setSwitchSilently(keyToneSwitch, keyToneState == 1);
                    } else if (rawCmd.startsWith("set_detection_setting&value=htt")) {
                        setTempText(minTempText, minTempIndex, tempUnit);
                        setTempText(maxTempText, maxTempIndex, tempUnit);
                        tempRangeBar.setThumbIndices(minTempIndex, maxTempIndex);
                    } else if (rawCmd.startsWith("set_detection_setting&value=snf=")) {
                        toastContent = getString(R.string.set_notification_frequency_failed,
                                getString(R.string.audio_setting_general_notification_frequency));
                        voiceNotificationView.setProgressSilently(device.getNoiseFloor());
                    } else if (rawCmd.contains("set_detection_setting&value=tds=")) {
                        toastContent = getString(R.string.set_audio_monitor_setting_temperature_notification);
                        setSwitchSilently(tempDetectionSwitch, device.getTdsValue() == 1);
                    } else if (rawCmd.startsWith("white_noise_setting")) {
                        showLoading(false);
                        toastContent = getString(R.string.connection_time_out);
                        refreshWhiteNoise();
                    } else if (rawCmd.startsWith("get_media_list")) {
                        // Clearing the stored list means the next picker opening starts a new
                        // download from the first page instead of showing a partial list.
                        showLoading(false);
                        SongDatabase.getInstance().deleteSongsByType(
                                3, device.getDevice().getMacAddress());
                        toastContent = getString(R.string.load_white_noise_failed);
                    }
                    Toast.makeText(getBaseContext(), toastContent, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    AppLog.error(TAG_NAME, e.getMessage());
                }
            }
        });
    }

    /**
     * Saves one page of a paged list reply and either requests the next page or opens the picker.
     * Pages are appended; a stored count already at or above the reported size starts a fresh
     * download by clearing first.
     */
    private void handleMediaList(SoundStatus status) {
        if (status == null) {
            AppLog.error(TAG_NAME, "-3 value null");
            return;
        }
        if (status.getError() == 0) {
            AppLog.debug(TAG_NAME, "device music ver: " + device.getMaxVolume());
            SharedPreferenceManager.getInstance().setMusicVersion(String.valueOf(status.getMode()),
                    device.getDevice().getMacAddress(), status.getSize());
            if (status.getNames() != null && status.getNames().size() > 0) {
                // A full stored list for the reported mode is cleared before this page is saved,
                // and the count below is taken by the same mode.
                if (SongDatabase.getInstance().getSongsByType(status.getMode(), device.getDevice().getMacAddress()).size() >= status.getSize()) {
                    SongDatabase.getInstance().deleteSongsByType(status.getMode(), device.getDevice().getMacAddress());
                }
                String loginEmail = SharedPreferenceManager.getInstance().getStringOrEmpty("login_email");
                for (int i = 0; i < status.getNames().size(); i++) {
                    SongDatabase.getInstance().saveSong(MediaManager.buildSongObject(device.getMaxVolume(),
                            status.getNames().get(i), status.getMode(), device.getDevice().getMacAddress(), loginEmail));
                }
                // Example: size 25 and 10 stored after this page, with a non-zero setup, sends
                // "get_media_list&setup=10&mode=3"; once 25 are stored the count matches and the
                // picker opens from the database.
                int total = SongDatabase.getInstance().getSongsByType(status.getMode(), device.getDevice().getMacAddress()).size();
                if ((status.getSetup() == 0 || status.getSize() == total)) {
                    showLoading(false);
                    showWhiteNoisePicker();
                } else {
                    sendCommand(String.format(Locale.US, "get_media_list&setup=%d&mode=%d", total, status.getMode()));
                }
            } else {
                showLoading(false);
                ToastUtils.showToast(R.string.lullaby_list_empty);
            }
        } else {
            showLoading(false);
            Toast.makeText(AppContext.getContext(), R.string.load_white_noise_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the raw settings string in the device's property map under the command name and calls
     * reset(); every value below is read back through the getters and recorded as confirmed state.
     */
    private void updateUiFromSettings(final String tempCmd, final String settings) {
        if (device == null) {
            AppLog.error(TAG_NAME, "Device null, no need update UI");
            return;
        }
        device.getProperties().put("get_projector_setting", settings);
        device.reset();
        /*** GENERAL ***/
        volumeLevel = device.getVolume();
        updateVolumeIcons(volumeLevel);
        setSeekBarSilently(volumeSeekBar, valueParser.getPercentFromLevel(volumeLevel));
        voiceTriggerLevel = device.getVoiceThreshold();
        updateVoiceTriggerIcons(voiceTriggerLevel);
        setSeekBarSilently(voiceTriggerSeekBar, valueParser.getPercentFromCoarseLevel(voiceTriggerLevel));
        voiceNotificationView.setProgressSilently(device.getNoiseFloor());
        soundDetectionState = device.getVoxDelay();
        setSwitchSilently(soundDetectionSwitch, soundDetectionState == 1);
        keyToneState = device.getMuteLevel();
        setSwitchSilently(keyToneSwitch, keyToneState == 1);
        minTempIndex = device.getLowTalkThreshold();
        maxTempIndex = device.getHighTalkThreshold();
        if (tempUnit == 1) {
            int minTempF = CommonUtils.getInstance().celsiusToFahrenheit(minTempIndex);
            int maxTempF = CommonUtils.getInstance().celsiusToFahrenheit(maxTempIndex);
            setTempText(minTempText, minTempF, tempUnit);
            setTempText(maxTempText, maxTempF, tempUnit);
            tempRangeBar.setThumbIndices(minTempF, maxTempF);
        } else {
            setTempText(minTempText, minTempIndex, tempUnit);
            setTempText(maxTempText, maxTempIndex, tempUnit);
            tempRangeBar.setThumbIndices(minTempIndex, maxTempIndex);
        }
        setSwitchSilently(tempDetectionSwitch, device.getTdsValue() == 1);
        tempControlLayout.setVisibility(device.getTdsValue() == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Removing the listener keeps setChecked from reaching onCheckedChanged and publishing a
     * command; it reattaches this activity, so it fits only controls this activity listens to.
     */
    private void setSwitchSilently(SwitchCompat switchCompat, boolean enable) {
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(enable);
        switchCompat.setOnCheckedChangeListener(this);
    }

    /**
     * Same as setSwitchSilently for seek bars, so onProgressChanged does not run for programmatic
     * positions.
     */
    private void setSeekBarSilently(SeekBar seekBar, int value) {
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * @param enable True to active progress loading. False for disable them.
     */
    public void showLoading(boolean enable) {
        // Showing starts a freshly loaded rotate animation; hiding clears the animation before
        // hiding the overlay.
        AppLog.debug(TAG_NAME, "show loading: enable=" + enable);
        if (loadingLayout != null && loadingProgress != null) {
            if (enable) {
                loadingLayout.setVisibility(View.VISIBLE);
                Animation rotation = AnimationUtils.loadAnimation(this, R.anim.image_rotate);
                loadingProgress.startAnimation(rotation);
            } else {
                loadingProgress.clearAnimation();
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows every icon, then hides the one for levels 0 to 4 with INVISIBLE so the row keeps its
     * spacing; any other level leaves all shown.
     */
    private void updateVolumeIcons(int level) {
        volumeLevel0Icon.setVisibility(View.VISIBLE);
        volumeLevel1Icon.setVisibility(View.VISIBLE);
        volumeLevel2Icon.setVisibility(View.VISIBLE);
        volumeLevel3Icon.setVisibility(View.VISIBLE);
        volumeLevel4Icon.setVisibility(View.VISIBLE);
        if (level == 0) {
            volumeLevel0Icon.setVisibility(View.INVISIBLE);
        } else if (level == 1) {
            volumeLevel1Icon.setVisibility(View.INVISIBLE);
        } else if (level == 2) {
            volumeLevel2Icon.setVisibility(View.INVISIBLE);
        } else if (level == 3) {
            volumeLevel3Icon.setVisibility(View.INVISIBLE);
        } else if (level == 4) {
            volumeLevel4Icon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides an icon only inside a band around each snap point 0, 25, 50, 75 and 100; e.g. 24 hides
     * the level 1 icon, 30 hides none.
     */
    private void updateVolumeIconsByProgress(int percent) {
        volumeLevel0Icon.setVisibility(View.VISIBLE);
        volumeLevel1Icon.setVisibility(View.VISIBLE);
        volumeLevel2Icon.setVisibility(View.VISIBLE);
        volumeLevel3Icon.setVisibility(View.VISIBLE);
        volumeLevel4Icon.setVisibility(View.VISIBLE);
        if (percent <= 3) {
            volumeLevel0Icon.setVisibility(View.INVISIBLE);
        } else if (percent >= 22
                && percent <= 28) {
            volumeLevel1Icon.setVisibility(View.INVISIBLE);
        } else if (percent >= 47
                && percent <= 53) {
            volumeLevel2Icon.setVisibility(View.INVISIBLE);
        } else if (percent >= 72
                && percent <= 78) {
            volumeLevel3Icon.setVisibility(View.INVISIBLE);
        } else if (percent >= 97) {
            volumeLevel4Icon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Level 1 removes the first icon and level 2 the second; level 0 and unknown levels show both.
     */
    private void updateVoiceTriggerIcons(int level) {
        if (level == 0) {
            voiceTriggerLevel1Icon.setVisibility(View.VISIBLE);
            voiceTriggerLevel2Icon.setVisibility(View.VISIBLE);
        } else if (level == 1) {
            voiceTriggerLevel1Icon.setVisibility(View.GONE);
            voiceTriggerLevel2Icon.setVisibility(View.VISIBLE);
        } else if (level == 2) {
            voiceTriggerLevel1Icon.setVisibility(View.VISIBLE);
            voiceTriggerLevel2Icon.setVisibility(View.GONE);
        } else {
            voiceTriggerLevel1Icon.setVisibility(View.VISIBLE);
            voiceTriggerLevel2Icon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clamps only the displayed number: Fahrenheit to 50..122 and Celsius to 10..50, so 130 shows
     * as 122 and 5 as 10, with the unit suffix from resources.
     */
    private void setTempText(final TextView textView, int temp, int unit) {
        if (unit == 1) {
            if (temp >= 123) {
                temp = 122;
            } else if (temp < 50) {
                temp = 50;
            }
            textView.setText(temp + getString(R.string.o_f));
        } else {
            if (temp >= 51) {
                temp = 50;
            } else if (temp < 10) {
                temp = 10;
            }
            textView.setText(temp + getString(R.string.o_c));
        }
    }

    /**
     * The detail screen receives regId under the "device_reg" key.
     */
    public void openAudioDetail(final String regID) {
        Intent intent = new Intent(AppContext.getContext(), AudioSettingDetailActivity.class);
        intent.putExtra("device_reg", regID);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Required by the implemented interface; no action is taken.
     */
    @Override
    public void onCommand(String s) {
    }

    /**
     * Sends the new thresholds in Celsius, high first, with tds=1; isSnap true updates text
     * without sending. Confirmed indexes change only when the reply reports 0.
     */
    @Override
    public void onRangeChanged(CustomRangeBar rangeBar, int leftPinIndex, int rightPinIndex, boolean isSnap) {
        AppLog.debug(TAG_NAME, "onIndexChange left: " + leftPinIndex + ", right: " + rightPinIndex + ", stateTemp: " + tempUnit);
        switch (rangeBar.getId()) {
            case R.id.audio_setting_rb_temp:
                // In Fahrenheit a left pin below 50 is forced back to 50; the first time it is
                // converted and sent, and when the recorded minimum is already 50 only a toast is
                // shown.
                if(tempUnit == 1 && leftPinIndex < 50) {
                    if(minTempIndex != 50) {
                        minTempIndex = 50;
                        setTempText(minTempText, minTempIndex, tempUnit);
                        tempRangeBar.setThumbIndices(minTempIndex, rightPinIndex);
                        int cMin = CommonUtils.getInstance().fahrenheitToCelsius(minTempIndex);
                        int cMax = CommonUtils.getInstance().fahrenheitToCelsius(rightPinIndex);
                        if(!isSnap) {
                            sendCommand(String.format("set_detection_setting&value=htt=%s,ltt=%s,tds=1", cMax, cMin));
                        }
                    } else {
                        try {
                            minTempIndex = 50;
                            setTempText(minTempText, minTempIndex, tempUnit);
                            tempRangeBar.setThumbIndices(minTempIndex, rightPinIndex);
                            Toast.makeText(getApplicationContext(), getString(R.string.arrange_of_163), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if(minTempIndex != leftPinIndex || maxTempIndex != rightPinIndex) {
                    // Example in Celsius: pins 18 and 26 send
                    // "set_detection_setting&value=htt=26,ltt=18,tds=1"; in Fahrenheit the text
                    // shows the pins before they are converted for sending.
                    if (tempUnit == 1) {
                        setTempText(minTempText, leftPinIndex, tempUnit);
                        setTempText(maxTempText, rightPinIndex, tempUnit);
                        leftPinIndex = CommonUtils.getInstance().fahrenheitToCelsius(leftPinIndex);
                        rightPinIndex = CommonUtils.getInstance().fahrenheitToCelsius(rightPinIndex);
                    } else {
                        setTempText(minTempText, leftPinIndex, tempUnit);
                        setTempText(maxTempText, rightPinIndex, tempUnit);
                    }
                    if(!isSnap) {
                        sendCommand(String.format("set_detection_setting&value=htt=%s,ltt=%s,tds=1", rightPinIndex, leftPinIndex));
                    }
                }
                break;
        }
    }
}
