/*
 * Shows and edits a device's noise-trigger settings over MQTT: a noise-detection switch gates
 * three action switches and four timer buttons. User actions leave through sendCommand as command
 * strings, and replies return through the CommandCallback methods, which hide the loading overlay
 * and, on failure, roll controls back in handleCommandError. Actual device state arrives as
 * EventBus events: a trigger-change payload is parsed by extractParam into cached int fields, and
 * a settings-change event rereads the noise level from the cached device. The cached fields are
 * always set before switches are redrawn, because onCheckedChanged sends a command only when a
 * switch differs from them.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.adapter.ProjectorSettings;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TriggerActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, MqttSessionManager.CommandCallback {

    private SwitchCompat noiseSwitch;
    private SwitchCompat projectionSwitch;
    private SwitchCompat musicSwitch;
    private SwitchCompat lightSwitch;
    private RelativeLayout loadingLayout;
    private ImageButton fiveMinsButton;
    private ImageButton fifteenMinsButton;
    private ImageButton thirtyMinsButton;
    private ImageButton sixtyMinsButton;
    private ImageButton exitButton;
    /**
     * Last values the device reported, set only by applyStatus. User taps never change them, so
     * onCheckedChanged can compare against them and handleCommandError can restore from them.
     */
    private int timerMinutes;
    private int projectionState;
    private int musicState;
    private int lightState;
    /**
     * Taken from the cached device's vox level in onCreate and on each settings-change event. Zero
     * locks the other controls, and the action switches send commands only when it equals exactly
     * 1.
     */
    private int noiseState;
    private String apiKey;
    /**
     * From the "reg_id" intent extra, and null if it is missing. It is the publish target, the
     * source of the device id lookup, the suffix of the stored music-state key, and the value
     * matched against removal notifications.
     */
    private String regId;
    private ProjectorSettings deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("TriggerActivity", "onCreate");
        setContentView(R.layout.trigger_layout);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            regId = bundle.getString("reg_id", null);
        }
        apiKey = SharedPreferenceManager.getInstance().getString("api_key", "");
        // Requests the current trigger settings, whose answer arrives later as a trigger-change
        // event for applyStatus. loadingLayout is still null here because initViews has not run,
        // so this first request shows no overlay.
        sendCommand("get_noise_trigger");
        if (regId != null) {
            // noiseState must be read before initViews, which picks the locked or enabled layout
            // from it. If the device is not found, noiseState keeps its default 0, so initViews
            // takes the locked branch and never dereferences deviceInfo.
            deviceInfo = (ProjectorSettings) MqttSessionManager.getInstance().getDevice(
                    CommonUtils.getInstance().extractDeviceId(regId));
            if (deviceInfo != null) {
                noiseState = deviceInfo.getVoxLevel();
            }
        }
        initViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onResume() {
        // The check skips a second registration, which EventBus rejects, when the activity resumes
        // without having been stopped; after onStop unregisters, the next onResume registers
        // again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("TriggerActivity", "onDestroy");
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionTrigger(SessionEvent sessionEvent) {
        if (sessionEvent.getType() == SessionEventType.DEVICE_TRIGGER_CHANGE) {
            String msgPayload = sessionEvent.getUuid();
            applyStatus(msgPayload);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification notification) {
        Log.e("TriggerActivity", "RemovalEvent received. regId=" + notification.getTitle());
        if (notification.getTitle() != null && regId != null) {
            if (regId.equals(notification.getTitle())) {
                Toast.makeText(AppContext.getContext(),
                        getString(R.string.removed_device_message, notification.getMessage()), Toast.LENGTH_LONG)
                        .show();
                startActivity(new Intent(this, DashBoardActivity.class));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionProjector(SessionEvent sessionEvent) {
        if (sessionEvent.getType() == SessionEventType.DEVICE_SETTINGS_CHANGE) {
            String deviceId = CommonUtils.getInstance().extractDeviceId(regId);
            if (deviceId != null) {
                deviceInfo = (ProjectorSettings) MqttSessionManager.getInstance().getDevice(deviceId);
                if (deviceInfo != null) {
                    noiseState = deviceInfo.getVoxLevel();
                    noiseSwitch.setChecked(noiseState != 0);
                    if (noiseState == 0) { 
                        projectionSwitch.setClickable(false);
                        musicSwitch.setClickable(false);
                        lightSwitch.setClickable(false);
                        fiveMinsButton.setClickable(false);
                        fifteenMinsButton.setClickable(false);
                        thirtyMinsButton.setClickable(false);
                        sixtyMinsButton.setClickable(false);
                        projectionSwitch.setChecked(false);
                        musicSwitch.setChecked(false);
                        lightSwitch.setChecked(false);
                        setTimerState(0);
                        // While detection is off, the stored music state for this device is forced
                        // to false.
                        SharedPreferenceManager.getInstance().putBoolean2("trigger_music_state" + regId, false);
                    } else {
                        projectionSwitch.setClickable(true);
                        lightSwitch.setClickable(true);
                        fiveMinsButton.setClickable(true);
                        fifteenMinsButton.setClickable(true);
                        thirtyMinsButton.setClickable(true);
                        sixtyMinsButton.setClickable(true);
                        projectionSwitch.setChecked(projectionState != 0);
                        lightSwitch.setChecked(lightState != 0);
                        // The music switch is enabled only when the device reports isAmeEnabled;
                        // otherwise it is disabled and the stored music state is left as it was.
                        if (deviceInfo.isAmeEnabled()) {
                            musicSwitch.setEnabled(true);
                            musicSwitch.setClickable(true);
                            musicSwitch.setChecked(musicState != 0);
                            SharedPreferenceManager.getInstance().putBoolean2("trigger_music_state" + regId,
                                    musicState != 0 ? true : false);
                        } else {
                            musicSwitch.setEnabled(false);
                        }
                        setTimerState(timerMinutes);
                    }
                }
            }
        }
    }

    /**
     * Sets the locked or enabled layout from noiseState before any listener is attached, so these
     * first setChecked calls send no commands. In the enabled branch the action switches keep
     * their layout state until the first trigger-change event sets them.
     */
    private void initViews() {
        noiseSwitch = (SwitchCompat) findViewById(R.id.trigger_noise_switch);
        projectionSwitch = (SwitchCompat) findViewById(R.id.trigger_projection_switch);
        musicSwitch = (SwitchCompat) findViewById(R.id.trigger_music_switch);
        lightSwitch = (SwitchCompat) findViewById(R.id.trigger_light_switch);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        fiveMinsButton = (ImageButton) findViewById(R.id.img_5_mins);
        fifteenMinsButton = (ImageButton) findViewById(R.id.img_15_mins);
        thirtyMinsButton = (ImageButton) findViewById(R.id.img_30_mins);
        sixtyMinsButton = (ImageButton) findViewById(R.id.img_60_mins);
        exitButton = (ImageButton) findViewById(R.id.img_exit);
        if (noiseState == 0) {
            noiseSwitch.setChecked(false);
            projectionSwitch.setClickable(false);
            musicSwitch.setClickable(false);
            lightSwitch.setClickable(false);
            fiveMinsButton.setClickable(false);
            fifteenMinsButton.setClickable(false);
            thirtyMinsButton.setClickable(false);
            sixtyMinsButton.setClickable(false);
            projectionSwitch.setChecked(false);
            musicSwitch.setChecked(false);
            lightSwitch.setChecked(false);
            setTimerState(0);
        } else {
            noiseSwitch.setChecked(true);
            projectionSwitch.setClickable(true);
            lightSwitch.setClickable(true);
            fiveMinsButton.setClickable(true);
            fifteenMinsButton.setClickable(true);
            thirtyMinsButton.setClickable(true);
            sixtyMinsButton.setClickable(true);
            if (deviceInfo.isAmeEnabled()) {
                musicSwitch.setEnabled(true);
                musicSwitch.setClickable(true);
            } else {
                musicSwitch.setEnabled(false);
            }
        }

        // The exit button behaves like a back press, including the slide-out animation.
        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        noiseSwitch.setOnCheckedChangeListener(this);
        projectionSwitch.setOnCheckedChangeListener(this);
        musicSwitch.setOnCheckedChangeListener(this);
        lightSwitch.setOnCheckedChangeListener(this);
        fiveMinsButton.setOnClickListener(this);
        fifteenMinsButton.setOnClickListener(this);
        thirtyMinsButton.setOnClickListener(this);
        sixtyMinsButton.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean buttonIsChecked) {
        switch (buttonView.getId()) {
            case R.id.trigger_noise_switch:
                boolean isOn = noiseState == 0 ? false : true;
                if (isOn != buttonIsChecked) {
                    if (buttonIsChecked) {
                        // The noise switch works without the noiseState gate, since it is the
                        // control that turns detection on or off.
                        sendCommand("set_detection_setting&value=vox=1");
                    } else {
                        sendCommand("set_detection_setting&value=vox=0");
                    }
                }
                break;
            case R.id.trigger_projection_switch:
                isOn = projectionState == 0 ? false : true;
                // The action switches need noiseState to be exactly 1, not merely nonzero.
                if (noiseState == 1 && isOn != buttonIsChecked) {
                    if (buttonIsChecked) {
                        sendCommand("set_noise_trigger&value=pro=1");
                    } else {
                        sendCommand("set_noise_trigger&value=pro=0");
                    }
                }
                break;
            case R.id.trigger_music_switch:
                isOn = musicState == 0 ? false : true;
                if (noiseState == 1 && isOn != buttonIsChecked) {
                    if (buttonIsChecked) {
                        sendCommand("set_noise_trigger&value=mel=1");
                    } else {
                        sendCommand("set_noise_trigger&value=mel=0");
                    }
                }
                break;
            case R.id.trigger_light_switch:
                isOn = lightState == 0 ? false : true;
                if (noiseState == 1 && isOn != buttonIsChecked) {
                    if (buttonIsChecked) {
                        sendCommand("set_noise_trigger&value=mli=1");
                    } else {
                        sendCommand("set_noise_trigger&value=mli=0");
                    }
                }
                break;
        }
    }

    /**
     * Highlights the image for 5, 15, 30 or 60 minutes and shows the other three off; any other
     * value, 0 included, shows all four off.
     */
    private void setTimerState(int minutes) {
        if (minutes == 5) {
            fiveMinsButton.setImageResource(R.drawable.fif_mins);
            fifteenMinsButton.setImageResource(R.drawable.fifteen_mins_off);
            thirtyMinsButton.setImageResource(R.drawable.thirty_mins_off);
            sixtyMinsButton.setImageResource(R.drawable.sixty_mins_off);
        } else if ((minutes == 15)) {
            fiveMinsButton.setImageResource(R.drawable.fif_mins_off);
            fifteenMinsButton.setImageResource(R.drawable.fifteen_mins);
            thirtyMinsButton.setImageResource(R.drawable.thirty_mins_off);
            sixtyMinsButton.setImageResource(R.drawable.sixty_mins_off);
        } else if ((minutes == 30)) {
            fiveMinsButton.setImageResource(R.drawable.fif_mins_off);
            fifteenMinsButton.setImageResource(R.drawable.fifteen_mins_off);
            thirtyMinsButton.setImageResource(R.drawable.thirty_mins);
            sixtyMinsButton.setImageResource(R.drawable.sixty_mins_off);
        } else if ((minutes == 60)) {
            fiveMinsButton.setImageResource(R.drawable.fif_mins_off);
            fifteenMinsButton.setImageResource(R.drawable.fifteen_mins_off);
            thirtyMinsButton.setImageResource(R.drawable.thirty_mins_off);
            sixtyMinsButton.setImageResource(R.drawable.sixty_mins);
        } else {
            fiveMinsButton.setImageResource(R.drawable.fif_mins_off);
            fifteenMinsButton.setImageResource(R.drawable.fifteen_mins_off);
            thirtyMinsButton.setImageResource(R.drawable.thirty_mins_off);
            sixtyMinsButton.setImageResource(R.drawable.sixty_mins_off);
        }
    }

    /**
     * Shows a failure toast, then picks the control to restore by substring of the failed command
     * and resets it to the cached state. Because the restored value equals the cache, the
     * onCheckedChanged this fires sends nothing. Example: with projectionState 0, a failed
     * set_noise_trigger&value=pro=1 sets the projection switch back off.
     */
    private void handleCommandError(String command) {
        Toast.makeText(getApplicationContext(), getString(R.string.change_setting_fail), Toast.LENGTH_SHORT).show();
        // For a failed vox command only the noise switch and the clickability of the other
        // controls are restored; their checked states are left alone.
        if (command.contains("set_detection_setting&value=vox")) {
            if (noiseState == 0) {
                noiseSwitch.setChecked(false);
                projectionSwitch.setClickable(false);
                musicSwitch.setClickable(false);
                lightSwitch.setClickable(false);
                fiveMinsButton.setClickable(false);
                fifteenMinsButton.setClickable(false);
                thirtyMinsButton.setClickable(false);
                sixtyMinsButton.setClickable(false);
            } else {
                noiseSwitch.setChecked(true);
                projectionSwitch.setClickable(true);
                musicSwitch.setClickable(true);
                lightSwitch.setClickable(true);
                fiveMinsButton.setClickable(true);
                fifteenMinsButton.setClickable(true);
                thirtyMinsButton.setClickable(true);
                sixtyMinsButton.setClickable(true);
            }
        } else if (command.contains("set_noise_trigger&value=pro")) {
            if (projectionState == 0) {
                projectionSwitch.setChecked(false);
            } else {
                projectionSwitch.setChecked(true);
            }
        } else if (command.contains("set_noise_trigger&value=mli")) {
            if (lightState == 0) {
                lightSwitch.setChecked(false);
            } else {
                lightSwitch.setChecked(true);
            }
        } else if (command.contains("set_noise_trigger&value=mel")) {
            if (musicState == 0) {
                musicSwitch.setChecked(false);
            } else {
                musicSwitch.setChecked(true);
            }
        } else if (command.contains("set_noise_trigger&value=atm")) {
            setTimerState(timerMinutes);
        }
    }

    /**
     * Takes the value after param= from source using a match on the whole string. The value is a
     * run of word characters and dots, so it stops at '&' or any other separator. The leading (.*)
     * is greedy, so a key that appears twice yields its last occurrence, and since '.' does not
     * cross line breaks, a multi-line source does not match. Example: source atm=15&pro=1 with
     * param atm gives 15, and param mel gives defaultValue.
     */
    public String extractParam(String source, String param, String defaultValue) {
        String value = defaultValue;
        Matcher matcher;
        Pattern pattern;
        String lookup = "(.*)(" + param + "=)([\\w.]+)(.*)";
        pattern = Pattern.compile(lookup);
        matcher = pattern.matcher(source);
        if (matcher.matches()) {
            int index = 3;
            value = matcher.group(index); // we need third capture group
        } else {
            Log.i("debug", "Not matched");
        }
        return value;
    }

    @Override
    public void onResponseWithValue(String deviceId, String msgType, final String value, String msg,
            final String command) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("TriggerActivity", "OnSendCommandSuccess - cmd : " + command + " - value : " + value);
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                try {
                    int res = Integer.parseInt(value);
                    if (res != 0) {
                        handleCommandError(command);
                    }
                } catch (Exception ex) {

                }
            }
        });
    }

    @Override
    public void onResponse(String deviceId, String msgType, String msg, final String command) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                handleCommandError(command);
            }
        });
    }

    /**
     * Covers the screen with the loading overlay, once the views exist, until a response callback
     * hides it, then publishes cmd to regId with this activity as the callback.
     */
    public void sendCommand(String cmd) {
        if (loadingLayout != null) {
            loadingLayout.setBackgroundResource(R.color.trans_dialog);
            loadingLayout.setVisibility(View.VISIBLE);
        }
        MqttSessionManager.getInstance().publishCommand(regId, cmd, this);
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.img_5_mins:
                if (timerMinutes == 5) {
                    sendCommand("set_noise_trigger&value=atm=0");
                } else {
                    sendCommand("set_noise_trigger&value=atm=5");
                }
                break;
            case R.id.img_15_mins:
                if (timerMinutes == 15) {
                    sendCommand("set_noise_trigger&value=atm=0");
                } else {
                    sendCommand("set_noise_trigger&value=atm=15");
                }
                break;
            case R.id.img_30_mins:
                if (timerMinutes == 30) {
                    sendCommand("set_noise_trigger&value=atm=0");
                } else {
                    sendCommand("set_noise_trigger&value=atm=30");
                }
                break;
            case R.id.img_60_mins:
                if (timerMinutes == 60) {
                    sendCommand("set_noise_trigger&value=atm=0");
                } else {
                    sendCommand("set_noise_trigger&value=atm=60");
                }
                break;
        }
    }

    /**
     * Parses the atm, pro, mel and mli values of the payload into the cached fields, using 0 for
     * any missing key, then redraws. The fields are set before any setChecked, so the
     * onCheckedChanged calls this fires send nothing. Example: atm=30&pro=1&mel=0&mli=1 gives
     * timerMinutes 30, projectionState 1, musicState 0 and lightState 1.
     */
    private void applyStatus(String msgPayload) {
        timerMinutes = Integer.parseInt(extractParam(msgPayload, "atm", "0"));
        projectionState = Integer.parseInt(extractParam(msgPayload, "pro", "0"));
        musicState = Integer.parseInt(extractParam(msgPayload, "mel", "0"));
        lightState = Integer.parseInt(extractParam(msgPayload, "mli", "0"));

        // With detection off the controls are locked and shown off, but the parsed values stay
        // cached so a later settings-change event can restore them.
        if (noiseState == 0) {
            projectionSwitch.setClickable(false);
            musicSwitch.setClickable(false);
            lightSwitch.setClickable(false);
            projectionSwitch.setChecked(false);
            musicSwitch.setChecked(false);
            lightSwitch.setChecked(false);
            fiveMinsButton.setClickable(false);
            fifteenMinsButton.setClickable(false);
            thirtyMinsButton.setClickable(false);
            sixtyMinsButton.setClickable(false);
            setTimerState(0);
        } else {
            projectionSwitch.setClickable(true);
            musicSwitch.setClickable(true);
            lightSwitch.setClickable(true);
            fiveMinsButton.setClickable(true);
            fifteenMinsButton.setClickable(true);
            thirtyMinsButton.setClickable(true);
            sixtyMinsButton.setClickable(true);

            setTimerState(timerMinutes);
            if (projectionState == 0) {
                projectionSwitch.setChecked(false);
            } else {
                projectionSwitch.setChecked(true);
            }
            // The stored music state for this device is written only while the music switch is
            // enabled.
            if (deviceInfo.isAmeEnabled()) {
                musicSwitch.setEnabled(true);
                if (musicState == 0) {
                    musicSwitch.setChecked(false);
                    SharedPreferenceManager.getInstance().putBoolean2("trigger_music_state" + regId, false);
                } else {
                    musicSwitch.setChecked(true);
                    SharedPreferenceManager.getInstance().putBoolean2("trigger_music_state" + regId, true);
                }
            } else {
                musicSwitch.setEnabled(false);
            }
            if (lightState == 0) {
                lightSwitch.setChecked(false);
            } else {
                lightSwitch.setChecked(true);
            }
        }
    }
}
