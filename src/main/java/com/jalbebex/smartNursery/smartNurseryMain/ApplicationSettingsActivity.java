/*
 * Shows the app settings screen and saves each choice in shared preferences: do-not-disturb with a
 * countdown of up to 24 hours, the 12/24-hour time format, the temperature unit, log export and a
 * manual update check. onCreate loads the stored values into the widgets. onResume subscribes to
 * the event bus and asks the session manager for devices. updateDeviceSections then shows or hides
 * the time and temperature rows from the device list, and does so again whenever a device load or
 * removal event arrives. The DND timer is stored under "remain_time_dnd" as an absolute deadline
 * in milliseconds; the seek bar writes it and refreshDndTimer reads it back.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.adapter.ProjectorSettings;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.CustomCirleSeekBar;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * Acts as its own Handler.Callback for the version check, as the click listener for the send-log
 * row and as the checked listener for the DND switch.
 */
public class ApplicationSettingsActivity extends Activity implements Handler.Callback, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Progress is the number of DND minutes left, from 0 to the 1440 set in onCreate; 0 is shown
     * as disabled.
     */
    private CustomCirleSeekBar timerSeekBar;
    private TextView timeBlockText;
    private RelativeLayout timerBlockLayout;
    private View setTimerDivider;
    /**
     * These dividers are shown and hidden together with their rows in updateDeviceSections.
     */
    private View timeFormatDivider, temperatureDivider;
    private SwitchCompat dndSwitch;
    private LinearLayout timeFormatLayout, temperatureLayout;
    private RadioButton time12hRadio, time24hRadio, tempFahrenheitRadio, tempCelsiusRadio;
    private TextView appVersionText, lastUpdatedText;
    private TextView sendLogText;
    private Handler handler;
    private String apiKey;
    /**
     * Holds the last update-check dialog so handleMessage can dismiss it before showing the next,
     * keeping at most one on screen.
     */
    private AlertDialog updateDialog;
    private ImageView checkUpdatesButton;

    /**
     * Keeps the local receiver from being registered or unregistered twice.
     */
    private boolean receiverRegistered = false;
    /**
     * Acts only on the "registrationComplete" action. Its app id extra is saved unless it is
     * absent, in which case the -1 default skips the write.
     */
    private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("registrationComplete")) {
                int gcmManangerAppId = intent.getIntExtra("gcm_mananger_app_id", -1);
                Log.i("AppSettingsActivity","Receive register push completed broadcast, app id: "+gcmManangerAppId);
                if (gcmManangerAppId != -1) {
                    SharedPreferenceManager.getInstance().putInt("gcm_mananger_app_id", gcmManangerAppId);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("AppSettingsActivity", "onCreate");
        apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.activity_app_settings);
        // Set Up toolbar
        ((TextView) findViewById(R.id.tv_toolbar_title)).setText(R.string.app_settings);

        appVersionText = (TextView) findViewById(R.id.app_version);
        lastUpdatedText = (TextView) findViewById(R.id.app_last_updated_on);
        dndSwitch = (SwitchCompat) findViewById(R.id.do_not_disturb_switch);
        timerSeekBar = (CustomCirleSeekBar) findViewById(R.id.sb_circle_timer);
        timeBlockText = (TextView) findViewById(R.id.tv_time_block);
        timerBlockLayout = (RelativeLayout) findViewById(R.id.layout_timer_block);
        setTimerDivider = findViewById(R.id.divider_set_timer);
        timeFormatDivider = findViewById(R.id.divider_time_format);
        temperatureDivider = findViewById(R.id.divider_temperature);
        handler = new Handler();

        timeFormatLayout = (LinearLayout) findViewById(R.id.ll_time_format);
        time12hRadio = (RadioButton) findViewById(R.id.rb_time_format_12h);
        time24hRadio = (RadioButton) findViewById(R.id.rb_time_format_24h);

        temperatureLayout = (LinearLayout) findViewById(R.id.ll_temperature);
        tempFahrenheitRadio = (RadioButton) findViewById(R.id.rb_temperature_f);
        tempCelsiusRadio = (RadioButton) findViewById(R.id.rb_temperature_c);

        sendLogText = ((TextView) findViewById(R.id.app_setting_tv_send_log));
        sendLogText.setOnClickListener(this);

        // A stored index of 1 selects 24-hour or Fahrenheit; 0 or any other value selects 12-hour
        // or Celsius.
        updateTimeFormatUi(SharedPreferenceManager.getInstance().getInt("time_format", 0));
        updateTemperatureUi(SharedPreferenceManager.getInstance().getInt("audio_setting_temperature_unit", 0));

        registerRegistrationReceiver();

        appVersionText.setText(new StringBuilder().append("Version ").append("2.2.6(6)").toString());

        checkUpdatesButton = (ImageView) findViewById(R.id.imgCheckUpdates);
        checkUpdatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new manual check. Its result reaches handleMessage because the
                // Handler is built with this activity as its callback.
                new com.jalbebex.framework.service.version.VersionChecker(ApplicationSettingsActivity.this, new Handler(ApplicationSettingsActivity.this)).setManualCheck(true).check();
            }
        });

        dndSwitch.setOnCheckedChangeListener(this);
        AppLog.debug("AppSettingsActivity","DND status" + SharedPreferenceManager.getInstance().getBoolean("prefs_do_not_disturb_app", false));

        // One step per minute for a full day: 60 * 24 = 1440.
        timerSeekBar.setMax(60 * 24);
        // setDndSwitchState is used here so that restoring the saved state does not open the
        // warning dialog in onCheckedChanged.
        if (SharedPreferenceManager.getInstance().getBoolean("prefs_do_not_disturb_app", false)) {
            setDndSwitchState(dndSwitch, true);
            timerBlockLayout.setVisibility(View.VISIBLE);
            setTimerDivider.setVisibility(View.VISIBLE);
            refreshDndTimer();
        } else {
            // With DND off, any leftover deadline is cleared so a later enable starts with no
            // timer.
            SharedPreferenceManager.getInstance().putLong("remain_time_dnd", 0L);
            setDndSwitchState(dndSwitch, false);
            timerBlockLayout.setVisibility(View.GONE);
            setTimerDivider.setVisibility(View.GONE);
        }

        timerSeekBar.setOnSeekBarChangeListener(new CustomCirleSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(CustomCirleSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(CustomCirleSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(CustomCirleSeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in minutes and is formatted the same way as in refreshDndTimer.
                timeBlockText.setText(formatTimerText(progress));
                AppLog.debug("AppSettingsActivity", "onProgressChanged progress=" + progress + "--time=" + new DateTime().getMillis() + progress * 60 * 1000);
                // Stores now plus the chosen minutes as a deadline; for example, progress 90 at
                // time T gives T + 5,400,000 ms. int arithmetic stays in range because 1440 * 60 *
                // 1000 = 86,400,000.
                SharedPreferenceManager.getInstance().putLong("remain_time_dnd", new DateTime().getMillis() + progress * 60 * 1000);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks first because EventBus throws if the same subscriber is registered twice.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
        // Without a stored api key no device fetch is requested, but updateDeviceSections still
        // runs so the device-dependent rows are hidden.
        if (SharedPreferenceManager.getInstance().getString("api_key", null) != null) {
            MqttSessionManager.getInstance().fetchDeviceList();
        }
        updateDeviceSections();
    }

    @Override
    protected void onStop() {
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /**
     * Delivered on the main thread, so views can be changed directly. Only a successful device
     * load from the server triggers a refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionEvent(SessionEvent event) {
        AppLog.error("AppSettingsActivity", "onSessionEvent: " + event.getType(), new Object[0]);
        if (event.getType() == SessionEventType.DEVICE_LOADED_OK_FROM_SERVER) {
            updateDeviceSections();
        }
    }

    /**
     * Shows the removed device's message in a toast, then recomputes which rows apply to the
     * devices that remain.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification event) {
        Log.e("AppSettingsActivity", "RemovalEvent received. Should reload " + event.isRead());
        Toast.makeText(getApplicationContext(), getString(R.string.removed_device_message, event.getMessage()), Toast.LENGTH_LONG).show();
        updateDeviceSections();
    }

    /**
     * Starts from an empty list, so both rows are hidden when there is no api key. The time format
     * row needs at least one device, and the temperature row needs at least one matching device.
     */
    private void updateDeviceSections() {
        Collection<ProfileItem> profiles = Collections.emptyList();
        if (SharedPreferenceManager.getInstance().getString("api_key", null) != null) {
            profiles = MqttSessionManager.getInstance().getDevices();
        }
        if (profiles.size() > 0) {
            timeFormatLayout.setVisibility(View.VISIBLE);
            timeFormatDivider.setVisibility(View.VISIBLE);
        } else {
            timeFormatLayout.setVisibility(View.GONE);
            timeFormatDivider.setVisibility(View.GONE);
        }

        // Temperature unit only matters for projectors, thermometers and devices of the "070163" model
        boolean hasTemperatureAudioSetting = false;
        for (ProfileItem item : profiles) {
            // Because || short-circuits, item.getDevice() is reached only for items that are
            // neither projector settings nor thermometers. The loop stops at the first match.
            if (item instanceof ProjectorSettings || item instanceof ThermometerDevice || item.getDevice().getRegistrationId().startsWith("070163")) {
                hasTemperatureAudioSetting = true;
                break;
            }
        }

        if (hasTemperatureAudioSetting) {
            temperatureLayout.setVisibility(View.VISIBLE);
            temperatureDivider.setVisibility(View.VISIBLE);
        } else {
            temperatureLayout.setVisibility(View.GONE);
            temperatureDivider.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("AppSettingsActivity", "onDestroy");
        super.onDestroy();

        // The receiverRegistered flag makes this call harmless if the receiver is already
        // unregistered.
        unregisterRegistrationReceiver();
    }

    private void registerRegistrationReceiver() {
        Log.i("AppSettingsActivity", "Register receiver: " + receiverRegistered);
        if (!receiverRegistered) {
            // Both actions reach the receiver, but onReceive acts only on the completion action,
            // so failure broadcasts are ignored.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("registrationComplete");
            intentFilter.addAction("registrationFailed");
            android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, intentFilter);
            receiverRegistered = true;
        }

    }

    private void unregisterRegistrationReceiver() {
        Log.i("AppSettingsActivity", "Unregister receiver: " + receiverRegistered);
        if (receiverRegistered) {
            android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Turns minutes into display text. 0 gives disabled, and 1 to 59 use the minute strings. From
     * 60 up the value is split into hours and minutes: 125 gives hour 2, minute 5 and the
     * plural-hours, plural-minutes format with "02" and "05", while 61 gives the singular hour and
     * minute format with "01" and "01".
     */
    private String formatTimerText(int time) {
        if (time < 60) {
            if (time == 0 ){
                return getString(R.string.disabled);
            } else if (time == 1) {
                return getString(R.string.one_minute);
            }
            return String.format(getString(R.string.blank_minutes), time);
        } else {
            int hour = time / 60;
            int minute = time % 60;
            if (minute == 0) {
                if (hour > 1) {

                    return String.format(getString(R.string.do_not_disturb_hours_format), padTwoDigits(hour));
                } else {

                    return String.format(getString(R.string.do_not_disturb_hour_format), padTwoDigits(hour));
                }

            } else {
                if (minute == 1) {
                    if (hour > 1) {
                        return String.format(getString(R.string.do_not_disturb_hours_min), padTwoDigits(hour), padTwoDigits(minute));
                    }
                    return String.format(getString(R.string.do_not_disturb_hour_min), padTwoDigits(hour), padTwoDigits(minute));
                }
                if (hour > 1) {
                    return String.format(getString(R.string.do_not_disturb_hours_mins), padTwoDigits(hour), padTwoDigits(minute));
                }
                return String.format(getString(R.string.do_not_disturb_hour_mins), padTwoDigits(hour), padTwoDigits(minute));
            }

        }
    }

    /**
     * Adds a leading zero below 10, so 7 becomes "07" and 12 stays "12".
     */
    private String padTwoDigits(int number) {
        return number < 10 ? "0" + number : "" + number;
    }

    /**
     * Converts the stored deadline back into whole remaining minutes. A value of 0 means no timer;
     * a deadline already in the past is shown as disabled and reset to 0 in preferences.
     */
    private void refreshDndTimer() {
        long remainTime = SharedPreferenceManager.getInstance().getLong("remain_time_dnd", 0L);
        long currentTime = System.currentTimeMillis();
        if (remainTime == 0) {
            timerSeekBar.setProgress(0);
            timeBlockText.setText(getString(R.string.disabled));
            return;
        }
        if (remainTime > currentTime) {
            // Integer division truncates, so 150,000 ms left shows as 2 minutes.
            int minute = (int) ((remainTime - currentTime)/(1000 * 60));
            timerSeekBar.setProgress(minute);
            timeBlockText.setText(formatTimerText(minute));
        } else {
            timeBlockText.setText(getString(R.string.disabled));
            timerSeekBar.setProgress(0);
            SharedPreferenceManager.getInstance().putLong("remain_time_dnd", 0L);
        }
    }

    /**
     * Maps the tapped button to the stored index: 12-hour gives 0, 24-hour gives 1, and any other
     * view id falls back to 0.
     */
    public void onTimeFormatCheckedChange(View view) {
        int checkedIndex = 0;
        switch (view.getId()) {
            case R.id.rb_time_format_12h:
                break;
            case R.id.rb_time_format_24h:
                checkedIndex = 1;
                break;
        }
        updateTimeFormatUi(checkedIndex);
        SharedPreferenceManager.getInstance().putInt("time_format", checkedIndex);
    }


    /**
     * Fahrenheit maps to 1; any other view, including the Celsius button, maps to 0.
     */
    public void onTemperatureClick(View view) {
        int checkedIndex = 0;
        switch (view.getId()) {
            case R.id.rb_temperature_f:
                checkedIndex = 1;
                break;
        }
        updateTemperatureUi(checkedIndex);
        SharedPreferenceManager.getInstance().putInt("audio_setting_temperature_unit", checkedIndex);
    }

    /**
     * Although default is written first, Java still matches case 1 for the value 1; every other
     * value, such as 0, takes the default branch.
     */
    private void updateTimeFormatUi(int checkedIndex) {
        switch (checkedIndex) {
            default:
                time12hRadio.setChecked(true);
                time24hRadio.setChecked(false);
                time12hRadio.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_enable));
                time24hRadio.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_disable));
                break;
            case 1:
                time12hRadio.setChecked(false);
                time24hRadio.setChecked(true);
                time12hRadio.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_disable));
                time24hRadio.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_enable));
                break;
        }
    }

    private void updateTemperatureUi(int checkedIndex) {
        switch (checkedIndex) {
            default:
                tempFahrenheitRadio.setChecked(false);
                tempCelsiusRadio.setChecked(true);
                tempFahrenheitRadio.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_disable));
                tempCelsiusRadio.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_enable));
                break;
            case 1:
                tempFahrenheitRadio.setChecked(true);
                tempCelsiusRadio.setChecked(false);
                tempFahrenheitRadio.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_enable));
                tempCelsiusRadio.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_disable));
                break;
        }
    }

    /**
     * Set dnd checked status without notifying the checked change listener
     */
    private void setDndSwitchState(SwitchCompat dndSwitch, boolean status) {
        dndSwitch.setOnCheckedChangeListener(null);
        dndSwitch.setChecked(status);
        dndSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.warning));
            builder.setMessage(getString(R.string.disable_notification_message));
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener stays attached here, so this call re-enters onCheckedChanged
                    // with false, which also clears the stored deadline.
                    dndSwitch.setChecked(false);
                    timerBlockLayout.setVisibility(View.GONE);
                    setTimerDivider.setVisibility(View.GONE);
                    SharedPreferenceManager.getInstance().putBoolean("prefs_do_not_disturb_app", false);
                }
            });
            builder.setPositiveButton(getString(R.string.disable_notification), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferenceManager.getInstance().putBoolean("prefs_do_not_disturb_app", true);
                    timerBlockLayout.setVisibility(View.VISIBLE);
                    setTimerDivider.setVisibility(View.VISIBLE);
                    // Reads the saved deadline, so a timer that is still running comes back at its
                    // remaining minutes.
                    refreshDndTimer();
                }
            }).show();
        } else {
            timerBlockLayout.setVisibility(View.GONE);
            setTimerDivider.setVisibility(View.GONE);
            SharedPreferenceManager.getInstance().putLong("remain_time_dnd", 0L);
            SharedPreferenceManager.getInstance().putBoolean("prefs_do_not_disturb_app", false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_setting_tv_send_log:
                sendAppLog();
                break;
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then builds the log archive and the send intent on a
     * background thread. It returns to the UI thread to dismiss the dialog and open the chooser;
     * if anything throws, only the dialog is dismissed.
     */
    private void sendAppLog() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.collecting_app_log));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        AppLog.info("AppSettingsActivity", "MQTT Server: " + SharedPreferenceManager.getInstance().getString("mqtt_server_address", null), new Object[0]);
        new Thread(() -> {
            try {
                // Runs off the UI thread because collectAppLog sleeps for several seconds.
                File exportedFiles = collectAppLog();
                Uri path = Uri.fromFile(exportedFiles);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                String[] emails = new String[]{"log.support@mail.example"};
                intent.putExtra(Intent.EXTRA_EMAIL, emails);
                intent.putExtra(Intent.EXTRA_STREAM, path);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_log));
                // The body text lists the manufacturer, model, SDK level and current time,
                // including its zone offset.
                String deviceInfo = getString(R.string.device) + ":  " + Build.MANUFACTURER + " " + Build.MODEL;
                deviceInfo += "\n" + getString(R.string.os_sdk) + "  " + Build.VERSION.SDK_INT + "\n";

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss Z", Locale.getDefault());
                deviceInfo += getString(R.string.time) + "  " + dateFormat.format(new Date()) + "\n";

                intent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
                runOnUiThread(() -> {
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * Dumps logcat, flushes the app log and waits 6 seconds. It then zips and encrypts each log
     * into its own named file and zips the two encrypted files into the archive it returns. If any
     * step throws, it returns the path of the temporary applog.log in the log directory instead.
     */
    private File collectAppLog() {
        AppLog.debug("AppSettingsActivity", "======================GET APP LOG======================");
        File logs = AppLog.getLogcatFile();
        logs = AppLog.dumpLogcat(logs);
        File appLogFile = AppLog.flushAndGetAppLogFile();
        try {
            // This 6000 ms pause blocks the calling thread, which is why sendAppLog calls this
            // from a worker thread.
            Thread.sleep(6000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        File encryptedLogcatFile = new File(AppLog.getLogDirectory(), AppLog.buildFileName("encrypted_logcat"));
        File encryptedLogFile = new File(AppLog.getLogDirectory(), AppLog.buildFileName("encrypted_log"));
        File exportedFiles;
        try {
            // Both temporary copies use the same applog.log path, so the logcat block has to
            // finish with that file before the app-log block reuses it.
            File tmpLogcatFile = new File(AppLog.getLogDirectory(), "applog.log");
            // String.replace changes every ".log" in the absolute path, not only the extension.
            File zippedLogcatFile = new File(logs.getAbsolutePath().replace(".log", ".zip"));
            AppLog.copyFile(logs, tmpLogcatFile);
            AppLog.compressLogFile(tmpLogcatFile.getAbsolutePath(), zippedLogcatFile.getAbsolutePath());
            CommonUtils.encryptFile(zippedLogcatFile.getAbsolutePath(), encryptedLogcatFile.getAbsolutePath());
            tmpLogcatFile.delete();

            File tmpLogFile = new File(AppLog.getLogDirectory(), "applog.log");
            AppLog.copyFile(appLogFile, tmpLogFile);
            // Derived from the temporary path, so this archive is applog.zip in the log directory.
            File zippedLogFile = new File(tmpLogFile.getAbsolutePath().replace(".log", ".zip"));
            AppLog.compressLogFile(tmpLogFile.getAbsolutePath(), zippedLogFile.getAbsolutePath());
            CommonUtils.encryptFile(zippedLogFile.getAbsolutePath(), encryptedLogFile.getAbsolutePath());
            // The returned archive holds only the two encrypted files; the intermediate zips stay
            // in the log directory.
            exportedFiles = AppLog.zipFiles(new File[]{encryptedLogcatFile, encryptedLogFile});

            Log.d("AppSettingsActivity", "Encrypted!");
            tmpLogFile.delete();
        } catch (Exception e) {
            Log.e("AppSettingsActivity", e.toString());
            exportedFiles = new File(AppLog.getLogDirectory(), "applog.log");
        }
        return exportedFiles;
    }



    /**
     * Handles update-check result codes. Code 1 shows an update dialog, naming the version when a
     * non-empty "new_version" extra is present; -1 shows an error dialog; 0 shows a no-update
     * dialog. Codes 1 and -1 both offer a button that opens the store page. Returns true for these
     * three codes and false for any other code or an exception.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            AppLog.debug("AppSettingsActivity",  "status: " + msg.what);
            // Closes any earlier dialog so that repeated checks do not stack dialogs.
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
            switch (msg.what) {
                case 1:
                    String newVersion = msg.getData().getString("new_version");
                    String updateMessage = getString(R.string.app_update_available_message_default);
                    if (newVersion != null && !newVersion.isEmpty()) {
                        updateMessage = getString(R.string.app_update_available_message, newVersion);
                    }
                    updateDialog = new AlertDialog.Builder(this).setCancelable(false)
                            .setTitle(getString(R.string.app_update_available_title))
                            .setMessage(updateMessage)
                            .setPositiveButton(getString(R.string.got_store), (di, i) -> {
                                di.dismiss();
                                // Open store
                                Uri uri = Uri.parse("market://details?id=com.jalbebex.smartnursery");
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
                                startActivity(goToMarket);
                            })
                            .setNegativeButton(getString(R.string.maybe_later), (di, i) -> {
                                di.dismiss();
                            })
                            .show();
                    return true;
                case -1:
                    updateDialog = new AlertDialog.Builder(this).setCancelable(false)
                            .setTitle(getString(R.string.app_update_error_title))
                            .setMessage(R.string.app_update_error_message)
                            .setPositiveButton(getString(R.string.got_store), (di, i) -> {
                                di.dismiss();
                                // Open store
                                Uri uri = Uri.parse("market://details?id=com.jalbebex.smartnursery");
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
                                startActivity(goToMarket);
                            })
                            .setNegativeButton(getString(R.string.maybe_later), (di, i) -> {
                                di.dismiss();
                            })
                            .show();
                    return true;
                case 0:
                    updateDialog = new AlertDialog.Builder(this).setCancelable(false)
                            .setTitle(getString(R.string.app_no_update_title))
                            .setMessage(getString(R.string.app_no_update_message))
                            .setPositiveButton(getString(R.string.ok), (di, i) -> {
                                di.dismiss();
                            })
                            .show();
                    return true;
            }
        } catch(Exception exp) {
            exp.printStackTrace();
        }
        return false;
    }
}
