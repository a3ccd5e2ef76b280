/*
 * Shows and controls one air purifier: it reads a device id from the fragment arguments, takes the
 * device's status object from MqttSessionManager, and paints the air quality colours, chart, timer
 * countdown and the UV, night light and child lock switches from it. User actions become
 * "name&value=N" command strings sent by sendCommand with this fragment as the callback. Replies
 * come back through onResponseWithValue, and timeouts through onResponse; both hop to the UI
 * thread to update views. Between onResume and onPause a get_sys_info request is published every
 * 30 seconds, and between onStart and onStop the fragment receives EventBus events for this
 * device. The per-feature pending flags stop a periodic refresh from overwriting a switch the user
 * just changed until its reply or timeout arrives.
 */
package com.jalbebex.smartNursery.airPurifier.detail;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.smartNursery.airPurifier.activity.AirHistoryActivity;
import com.jalbebex.smartNursery.airPurifier.status.AirPurifierStatus;
import com.jalbebex.smartNursery.airPurifier.view.AirQualityChartView;
import com.jalbebex.smartNursery.audioMonitoring.view.AudioSettingDetailActivity;
import com.jalbebex.smartNursery.event.DeviceInfo;
import com.jalbebex.smartNursery.event.DeviceStatus;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.event.SessionInfo;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.view.StatusView;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.utils.AirEventManager;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.view.MirroredSwitch;
import com.jalbebex.smartNursery.widgets.slider.TimerSlider;
import com.jalbebex.smartnursery.R;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;

public class AirPurifierFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, MqttSessionManager.CommandCallback {

   private final int initialMode = 1;
   /**
    * Hour and minute-of-hour of the local countdown, written on each tick; startTimerIfNeeded
    * compares them with the device's report to decide whether to restart the countdown.
    */
   private long timerMinutes;
   private long timerHours;
   /**
    * Reset to 0 whenever the UV or child lock switch is toggled; the resend path for a "-2" reply
    * only runs while it is above 1.
    */
   private int uvRetryCount = 0;
   /**
    * -1 until the first updateAirQuality call, so the first real level always differs and triggers
    * a chart load.
    */
   private int lastAirQuality = -1;
   /**
    * Time in milliseconds of the last chart reload caused by the five-minute rule; changes of
    * level reload the chart without touching it.
    */
   private long lastChartUpdate = 0;
   /**
    * Set on every onResume so that only the first get_sys_info reply afterwards hides the loading
    * spinner; a get_sys_info timeout also clears it.
    */
   private boolean needsInitialSync = true;
   /**
    * True from the moment a UV command is sent until its reply or timeout, so updateDeviceViews
    * leaves the switch as the user set it.
    */
   private boolean uvPending = false;
   private boolean nightLightPending = false;
   private boolean childLockPending = false;

    private String deviceId = null;

    private android.support.v7.widget.Toolbar toolbar;

    private RelativeLayout deviceContainer;

    private TextView nameText;

    private MirroredSwitch timerSwitch;

    private TextView timerLabel;

    private TextView selectTimerText;

    private TextView timerValueText;

    private TimerSlider timerSlider;

    private MirroredSwitch uvSwitch;

    private MirroredSwitch nightLightSwitch;

    private MirroredSwitch childLockSwitch;

    private TextView airQualityStatus;

    private ImageView settingButton;

    private ImageView airQualityDirection;

    private android.widget.ImageView sunSmall;

    private android.widget.ImageView sunBig;

    private StatusView statusView;

    private View timerDivider;

    private AirQualityChartView chartView;

    private LinearLayout timerLabelContainer;

    private RelativeLayout loadingLayout;

    private ImageView animImage;

    private RelativeLayout nightLightSeekBar;

    private MqttSessionManager deviceManager;

    private CountDownTimer countDownTimer;

    private DeviceDatabase deviceService;

    private AirPurifierStatus device;

    private Disposable refreshSubscription;

    /**
     * Timer value last sent with set_timer: the slider's value, 0 when the switch is turned off,
     * or 1 when the switch is turned on with no timer running.
     */
    private int selectedTimer = -1;

    /**
     * Holds device.getCount() from the last updateDeviceViews; 0 shows the sleep status and blocks
     * clicks, and the timer switch can only be turned on when it equals 1.
     */
    private int airQuality = -1;

    /**
     * Seconds left on the device timer; -1 means the device has not reported a timer yet, which
     * the timer switch treats like a stopped timer.
     */
    private int remainingSeconds = -1;

    private RelativeLayout hintLayout;

    /**
     * Set by the first onTick of a countdown and cleared only in onStop; once true, device reports
     * that are not whole hours no longer restart the countdown.
     */
    private boolean timerTicking = false;

   /**
    * Set after a get_sys_info timeout and cleared by any reply, by onResume and by a settings
    * change; a second timeout while it is still set marks the device unavailable.
    */
   private boolean commandPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("AirPurifierFragment","onCreate");
        AppLog.debug("AirPurifierFragment","getActivity().getClass().getName() = "+ getActivity().getClass().getName());
        // Both are singletons; deviceManager is the one every command is published through.
        deviceService = DeviceDatabase.getInstance();
        deviceManager = MqttSessionManager.getInstance();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The id may be absent, in which case deviceId stays null and sendCommand sends
            // nothing.
            deviceId = bundle.getString("device_id_key", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_air_purifier, container, false);
        AppLog.debug("AirPurifierFragment", "onCreateView");
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("device_id_key", null);
            if (deviceId != null) {
                // The status object is cast to AirPurifierStatus; onResume later replaces it with
                // a fresh lookup, so this copy only fills the views built here.
                device = (AirPurifierStatus) MqttSessionManager.getInstance().getDeviceById(deviceId);
            }
        }

        toolbar = (Toolbar)view.findViewById(R.id.mbp_87_detail_toolbar);
        deviceContainer = (RelativeLayout)view.findViewById(R.id.mbp_87_detail_device_container);
        nameText = (TextView) view.findViewById(R.id.mbp_87_detail_tv_name);
        settingButton = (ImageView) view.findViewById(R.id.mbp_87_detail_setting);
        sunSmall = (android.widget.ImageView) view.findViewById(R.id.mbp_87_detail_sun_small);
        sunBig = (android.widget.ImageView) view.findViewById(R.id.mbp_87_detail_sun_big);
        statusView = (StatusView) view.findViewById(R.id.mbp_87_detail_status);

        statusView.setTextColor(R.color.white);
        statusView.setAudioMonitorStatus(false);
        settingButton.setOnClickListener(this);

        // Falls back to an empty name so the text from the layout never shows for a missing
        // device.
        if(device != null && !TextUtils.isEmpty(device.getDevice().getName())){
            nameText.setText(device.getDevice().getName());
        }else {
            nameText.setText("");
        }

        airQualityStatus = (TextView) view.findViewById(R.id.mbp_87_detail_tv_air_quality_status);
        airQualityDirection = (ImageView) view.findViewById(R.id.mbp_87_detail_iv_air_quality_direction);
        chartView = (AirQualityChartView) view.findViewById(R.id.mbp_87_detail_time_line);

        // Each switch is wrapped in a MirroredSwitch around the SwitchCompat from the layout;
        // these wrappers are what the listeners are attached to and what onCheckedChanged
        // receives.
        timerSwitch = new MirroredSwitch(getActivity(), (SwitchCompat) view.findViewById(R.id.mbp_87_detail_sw_timer));
        timerLabel = (TextView) view.findViewById(R.id.timer_label);
        selectTimerText = (TextView) view.findViewById(R.id.mbp_87_detail_tv_select_timer);
        timerLabel = (TextView) view.findViewById(R.id.timer_label);
        timerValueText = (TextView) view.findViewById(R.id.timer_value);
        timerLabelContainer = (LinearLayout) view.findViewById(R.id.timer_label_container);
        timerDivider = view.findViewById(R.id.divider_select_timer);

        timerSlider = (TimerSlider) view.findViewById(R.id.mbp_87_detail_slider_timer);
        // A slider change becomes a "set_timer&value=N" command, but only when there is an
        // internet connection and the device is known and available; otherwise nothing is sent and
        // the slider keeps its new position.
        timerSlider.setOnTimerChangeListener(timer -> {
            if (!MqttSessionManager.getInstance().isInternetConnected()){
                AppLog.error("AirPurifierFragment","OnTimerChanged: Internet connection was down, nimbus connected: " +MqttSessionManager.getInstance().isInternetConnected());
                Toast.makeText(getActivity(), AppContext.getContext().getResources().getString(R.string.internet_connection_down), Toast.LENGTH_SHORT).show();
                return;
            }
            if (device == null || !device.getDevice().isAvailable()) {
                AppLog.error("AirPurifierFragment","OnTimerChanged: device null or offline, no need to send command");
                return;
            } else {
                AppLog.debug("AirPurifierFragment","Selected duration:" + timer);

                selectedTimer = timer;
                String command = "set_timer" + "&value=" + selectedTimer;
                sendCommand(command);
            }
        });
        // The timer controls start disabled and hidden; updateDeviceViews shows them only when the
        // device reports time left.
        timerSlider.setEnable(false);
        setTimerControlsVisible(false);

        uvSwitch = new MirroredSwitch(getActivity(), (SwitchCompat) view.findViewById(R.id.mbp_87_detail_sw_uv_light));
        nightLightSwitch = new MirroredSwitch(getActivity(), (SwitchCompat) view.findViewById(R.id.mbp_87_detail_sw_night_light));
        nightLightSeekBar = (RelativeLayout) view.findViewById(R.id.mbp_87_detail_rl_seek_bar);
        childLockSwitch = new MirroredSwitch(getActivity(), (SwitchCompat) view.findViewById(R.id.mbp_87_detail_sw_child_lock));

        loadingLayout = (RelativeLayout) view.findViewById(R.id.loading_layout);
        animImage = (ImageView) view.findViewById(R.id.anim_image);

        hintLayout = (RelativeLayout) view.findViewById(R.id.mbp_87_detail_hint_rl_main);
        // The first visit stores the hint flag as seen; both branches leave the hint layout gone.
        boolean isviewed = SharedPreferenceManager.getInstance().getBoolean("HUMIDIFIER_V2_HINT", false);
        if(isviewed == false) {
            hintLayout.setVisibility(View.GONE);
            SharedPreferenceManager.getInstance().putBoolean2("HUMIDIFIER_V2_HINT", true);
        }else{
            hintLayout.setVisibility(View.GONE);
        }

        airQualityDirection.setOnClickListener(this);
        sunSmall.setOnClickListener(this);
        sunBig.setOnClickListener(this);

        // This fragment is the single listener for every switch and clickable view, so
        // onCheckedChanged and onClick dispatch on the view id.
        timerSwitch.setOnCheckedChangeListener(this);
        uvSwitch.setOnCheckedChangeListener(this);
        nightLightSwitch.setOnCheckedChangeListener(this);
        childLockSwitch.setOnCheckedChangeListener(this);
        hintLayout.setOnClickListener(this);
        view.findViewById(R.id.mbp_87_detail_sun_big).setOnClickListener(this);
        view.findViewById(R.id.mbp_87_detail_sun_small).setOnClickListener(this);


        return view;
    }
    /**
     * The six timer views are always shown or hidden together, so the label, value, divider and
     * slider never get out of step.
     */
    private void setTimerControlsVisible(boolean visible) {
        if (visible) {
            timerSlider.setVisibility(View.VISIBLE);
            selectTimerText.setVisibility(View.VISIBLE);
            timerDivider.setVisibility(View.VISIBLE);
            timerLabel.setVisibility(View.VISIBLE);
            timerValueText.setVisibility(View.VISIBLE);
            timerLabelContainer.setVisibility(View.VISIBLE);
        } else {
            timerSlider.setVisibility(View.GONE);
            selectTimerText.setVisibility(View.GONE);
            timerDivider.setVisibility(View.GONE);
            timerLabel.setVisibility(View.GONE);
            timerValueText.setVisibility(View.GONE);
            timerLabelContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the rotating spinner that marks a command in flight; it returns early once
     * the view or the activity is gone.
     */
    private void showLoading(boolean animation) {
        AppLog.debug("AirPurifierFragment","animation:" + animation);
        if (loadingLayout == null || animImage == null || getActivity() == null) {
            AppLog.error("AirPurifierFragment", "-3 animation null or activity null");
            return;
        }
        if (animation) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R
                    .anim.image_rotate);
            if (anim != null) {
                /*
                 * Loading is not visible yet
                 */
                if (loadingLayout.getVisibility() != View.VISIBLE) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    animImage.startAnimation(anim);
                }
            }
        } else {
            animImage.clearAnimation();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * waitingTime is in seconds; for example showLoadingDelayed(false, 1) hides the spinner one
     * second later, with the delay waiting on the io scheduler and the call delivered on the main
     * thread.
     */
    private void showLoadingDelayed(boolean animation,long waitingTime) {
        if(waitingTime <=0){
            showLoading(animation);
        }else{
            // Errors and completion are ignored; only the single delayed value matters.
            Observable.just(animation).delay(waitingTime, TimeUnit.SECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new io.reactivex.observers.DisposableObserver<Boolean>() {
                @Override
                public void onNext(Boolean result) {
                    showLoading(result);
                }

                @Override
                public void onError(Throwable throwable) {

                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Redraws everything from the cached status object, and is called on resume, after each
     * get_sys_info reply, after a settings-change event and after a status timeout.
     */
    private void updateDeviceViews() {
        if (device == null) {
            AppLog.error("AirPurifierFragment", "-3 device null no need to update view");
            return;
        }
        nameText.setText(device.getDevice().getName());
        updateAirQuality(device.getAirQuality());
        // The count, not the air quality value, decides the sleep display here and the early
        // return below.
        airQuality = device.getCount();

        if (airQuality == 0 && device.getDevice().isAvailable()) {
            statusView.showSleep();
        } else {
            statusView.setAudioMonitorStatus(device.getDevice().isAvailable());
        }

        // A left hour of -1 means no timer data, and the whole timer block is skipped.
        if (device.getTimerLeftHour() != -1) {
            // Example: 2 hours and 30 minutes left gives 2 * 3600 + 30 * 60 = 9000 seconds.
            remainingSeconds = device.getTimerLeftHour() * 3600 + device.getTimerLeftMinute() * 60;
            if (remainingSeconds == 0) {
                // A stopped timer turns the switch off silently so no command is sent, and
                // startTimerIfNeeded with 0 writes 00:00:00 in light gray.
                setSwitchCheckedSilently(timerSwitch, false);
                timerSlider.setEnable(false);
                setTimerControlsVisible(false);
                AppLog.debug("AirPurifierFragment", "setCountDownTimer start 1 ");
                startTimerIfNeeded(remainingSeconds * 1000, 1000);
            } else {
                if (airQuality == 0) {
                    // When the count is 0 the method ends here, so the switch, night light, child
                    // lock and expiry checks below are not refreshed.
                    return;
                }
                setSwitchCheckedSilently(timerSwitch, true);
                timerSlider.setEnable(true);
                setTimerControlsVisible(true);
                // Whole hours are set one lower on the slider: 2 h 30 min gives 9000 / 3600 = 2,
                // while 2 h 0 min gives 7200 / 3600 = 2, minus 1, so 1.
                int duration = (int) (remainingSeconds / 3600);
                if (device.getTimerLeftMinute() == 0) {
                    duration -= 1;
                }
                timerSlider.setTimer(duration);
                startTimerIfNeeded(remainingSeconds * 1000, 1000);
            }
        }
        // Each switch is refreshed only when no command for it is waiting, so a poll reply cannot
        // undo the user's pending change.
        if (!uvPending) {
            setSwitchCheckedSilently(uvSwitch, (device.getUvBulb() == 1));
        }
        if (!nightLightPending) {
            updateNightLight();
        }
        if (!childLockPending) {
            setChildLockState(device.getChildLock());
        }
        // At 3000 or more the filter dialog may show, limited to once per day; below that the
        // stored time is reset to 0 so the next crossing shows the dialog at once.
        if (device.getFilterTimer() >= 3000) {
            checkFilterReplacement();
        } else {
            SharedPreferenceManager.getInstance().setAirFilterChange(device.getDevice().getMacAddress(), 0);
        }
        // Same scheme for the UV bulb, with a threshold of 5000 and its own stored time.
        if (device.getUvBulbTimer() >= 5000) {
            checkUvExpiry();
        } else {
            SharedPreferenceManager.getInstance().setUvLightExpired(device.getDevice().getMacAddress(), 0);
        }
    }

    /**
     * Only the value 1 counts as locked; any other value unchecks the switch.
     */
    private void setChildLockState(int state) {
        childLockSwitch.setCheckedSilently(state == 1);
    }

    /**
     * Level 0 hides the brightness row and unchecks the switch; level 1 highlights the small sun,
     * and any other level highlights the big one.
     */
    private void updateNightLight() {
        nightLightSeekBar.setVisibility(device.getNlightLevel() == 0 ? View.GONE : View.VISIBLE);
        setSwitchCheckedSilently2(nightLightSwitch, device.getNlightLevel() > 0);
        if (device.getNlightLevel() == 1) {
            sunSmall.setImageResource(R.drawable.night_light_on);
            sunBig.setImageResource(R.drawable.night_light_off);
        } else {
            sunSmall.setImageResource(R.drawable.night_light_off);
            sunBig.setImageResource(R.drawable.night_light_on);
        }
    }

    /**
     * Level 1 is moderate and 2 is bad; every other value keeps the "good" text and colours set as
     * defaults below.
     */
    private void updateAirQuality(int quality) {
        if (getActivity() == null) {
            AppLog.error("AirPurifierFragment","-3 activity null no need update air quality: " + quality);
            return;
        }
        try {
            Window window = getActivity().getWindow();
            String temp = getString(R.string.air_quality_is_good);
            int titleColor = R.color.detail_air_good;
            int colorPressed = ContextCompat.getColor(getActivity(), R.color.detail_air_good_press);
            switch (quality) {
                case 1:
                    temp = getString(R.string.air_quality_is_moderate);
                    titleColor = R.color.detail_air_moderate;
                    colorPressed = ContextCompat.getColor(getActivity(), R.color.detail_air_moderate_press);
                    break;
                case 2:
                    temp = getString(R.string.air_quality_is_bad);
                    titleColor = R.color.detail_air_bad;
                    colorPressed = ContextCompat.getColor(getActivity(), R.color.detail_air_bad_press);
                    break;
                default:
                    break;
            }
            airQualityStatus.setText(temp);
            toolbar.setBackgroundResource(titleColor);
            deviceContainer.setBackgroundResource(titleColor);

            // The status bar colour can only be set from API 21 on; older versions keep their
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(colorPressed);
            }
            long now = Calendar.getInstance().getTimeInMillis();
            // The chart reloads whenever the level changes, and otherwise once at least 300000 ms
            // (five minutes) have passed since the last time-based reload.
            if (lastAirQuality != quality) {
                AirEventManager.getInstance()
                        .bind(getActivity(), chartView,device.getDevice().getRegistrationId())
                        .loadFirstPage();
                lastAirQuality = quality;
            } else if (now - lastChartUpdate >= 300000) {
                AirEventManager.getInstance()
                        .bind(getActivity(), chartView,device.getDevice().getRegistrationId())
                        .loadFirstPage();
                lastChartUpdate = now;
            }
        } catch (Exception exception) {
            AppLog.error("AirPurifierFragment", exception.toString());
        }
    }

    /**
     * Detaching the listener during setChecked keeps onCheckedChanged from firing and sending a
     * command for a change that came from the device.
     */
    private void setSwitchCheckedSilently(SwitchCompat switchCompat, boolean checked) {
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(checked);
        switchCompat.setOnCheckedChangeListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("AirPurifierFragment", "onResume");
        // Starting with no pending status timeout means a single missed reply after returning
        // cannot mark the device offline.
        commandPending = false;
        // The device is looked up again by the extracted id so the views start from the manager's
        // newest cached status.
        device = (AirPurifierStatus) deviceManager.getDevice(CommonUtils.getInstance().extractDeviceId(deviceId));
        updateDeviceViews();
        needsInitialSync = true;
        // The spinner shown next stays up until the first get_sys_info reply or timeout.
        requestSysInfo();
        showLoading(true);
        // Observable.interval emits on RxJava's computation scheduler by default, so the poll is
        // published off the main thread; onPause disposes it.
        refreshSubscription = Observable.interval(30, java.util.concurrent.TimeUnit.SECONDS).subscribe((Consumer<Long>) tick -> requestSysInfo());
    }

    private void requestSysInfo() {
        // Commands are only published when the MQTT status equals 1; otherwise the poll does
        // nothing.
        if (MqttSessionManager.getInstance().getMqttStatus() == 1) {
            MqttSessionManager.getInstance().publishCommand(deviceId, "get_sys_info",this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug("AirPurifierFragment","onStart()");
        // Registration is paired with the unregister in onStop, so the @Subscribe handlers only
        // run while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        AppLog.debug("AirPurifierFragment","onStop()");
        // The countdown is dropped here, so the next update after returning starts it fresh.
        cancelCountDown();
        timerTicking = false;
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        AppLog.debug("AirPurifierFragment","onPause()");
        // Stops the 30-second poll started in onResume; onResume creates a new one each time.
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            refreshSubscription.dispose();
        }
        super.onPause();

    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("AirPurifierFragment","onDestroy");
        super.onDestroy();
        // Stops any countdown still running so it cannot touch views after the fragment is
        // destroyed.
        if(countDownTimer != null)
            countDownTimer.cancel();
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirFilterEvent(DeviceInfo event) {
        AppLog.debug("AirPurifierFragment","AirFilterEvent received. regId="+event.getName());
        // Events are matched on this device's id; events for other devices are ignored.
        if (event.getName() != null && deviceId != null && deviceId.equals(event.getName())) {
            checkFilterReplacement();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onUvExpiredEven(SessionInfo event) {
        AppLog.debug("AirPurifierFragment","UvExpiredEvent received. regId:"+event.getUserId());
        if(event.getUserId() != null && deviceId != null && deviceId.equals(event.getUserId())) {
            checkUvExpiry();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirQualityEvent(DeviceStatus event) {
        if(event.getName() != null && deviceId != null && deviceId.equals(event.getName())) {
            AppLog.debug("AirPurifierFragment","AirQualityEvent received. regId: "+event.getName());
            // The event's count is used as the air quality level, and the chart is then reloaded
            // every time, in addition to any reload done inside updateAirQuality.
            updateAirQuality(event.getCount());
            AirEventManager.getInstance().bind(getActivity(), chartView, device.getDevice().getRegistrationId()).loadFirstPage();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification notification) {
        // When this device is removed, a toast carrying the notification message is shown and the
        // dashboard is opened.
        if(notification.getTitle() != null && deviceId != null && deviceId.equals(notification.getTitle())) {
            AppLog.debug("AirPurifierFragment","RemovalEvent received. regId: "+notification.getTitle());
            if (getActivity() == null) {
                AppLog.error("AirPurifierFragment", "-3 activity null");
                return ;
            }
            Toast.makeText(getActivity(), getString(R.string.removed_device_message,notification.getMessage()), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getActivity(), DashBoardActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Handles session events posted on the event bus.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionEvent(SessionEvent sessionEvent) {
        if(sessionEvent.getType() ==  SessionEventType.HUMIDIFIER_SETTINGS_CHANGE) {
            // The payload is a MAC address and is compared with the current device's MAC, not with
            // deviceId.
            String deviceKey = (String)sessionEvent.getPayload();
            // Change only of device key is the same.
            if( deviceKey != null && device != null && deviceKey.equals(device.getDevice().getMacAddress())) {
                // The new settings count as a reply, so a pending status timeout is forgotten
                // before the views are redrawn from the refreshed status.
                commandPending = false;
                device = (AirPurifierStatus)MqttSessionManager.getInstance().getDevice(deviceKey);
                updateDeviceViews();
            }

        }else if(sessionEvent.getType() ==  SessionEventType.MQTT_COMMAND_TIMEOUT) {

        }
    }

    @Override
    public void onClick(View v) {
        if (!MqttSessionManager.getInstance().isInternetConnected()){
            AppLog.error("AirPurifierFragment","OnClick: Internet connection was down, nimbus connected: " +MqttSessionManager.getInstance().isInternetConnected());
            Toast.makeText(getActivity(), AppContext.getContext().getResources().getString(R.string.internet_connection_down), Toast.LENGTH_SHORT).show();
            return;
        }
        // A count of 0 blocks every click, including opening the history and settings screens.
        if (device == null || device.getCount() == 0) {
            AppLog.warn("AirPurifierFragment","Device null or power off, no need to send command to device");
            return;
        }
        String command;
        switch (v.getId()) {
            case R.id.mbp_87_detail_iv_air_quality_direction:
                Intent intent = new Intent(getActivity(), AirHistoryActivity.class);
                intent.putExtra("reg_id_extra", device.getDevice().getRegistrationId());
                getActivity().startActivity(intent);
                break;
            case R.id.mbp_87_detail_setting:
                Intent intentSetting = new Intent(getActivity(), AudioSettingDetailActivity.class);
                intentSetting.putExtra("device_reg", device.getDevice().getRegistrationId());
                getActivity().startActivity(intentSetting);
                break;
            case R.id.mbp_87_detail_sun_small:
                // The icons flip at once and nightLightPending keeps a poll from flipping them
                // back; no command is sent when the chosen level is already active.
                if(1 != device.getNlightLevel())
                {
                    setNightLightIcons(true);
                    nightLightPending = true;

                    command = "set_night_light_level" + "&value=1";
                    sendCommand(command);
                }
                break;
            case R.id.mbp_87_detail_sun_big:
                if(2 != device.getNlightLevel())
                {
                    setNightLightIcons(false);
                    nightLightPending = true;

                    command = "set_night_light_level" + "&value=2";
                    sendCommand(command);
                }
                break;
            case R.id.detail_hum_v2_hint_rl_main:
                hintLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * true highlights the small sun (level 1) and false the big sun (level 2), matching
     * updateNightLight.
     */
    private void setNightLightIcons(boolean b) {
        sunSmall.setImageResource(b ? R.drawable.night_light_on : R.drawable.night_light_off);
        sunBig.setImageResource(b ? R.drawable.night_light_off : R.drawable.night_light_on);
    }

    @Override
    public void onResponseWithValue(String macAddress, String reqCommand, String command, String value,String rawCommand) {
        AppLog.debug("AirPurifierFragment", "onCommandResponse mac=" + macAddress + "-command=" + reqCommand + "-value=" + command
                + "-time="+value + "-rawCmd="+rawCommand);
        try {
            if (getActivity() == null) {
                AppLog.error("AirPurifierFragment","activity null");
                return;
            }
            // The callback may arrive off the main thread, so all view work is posted to the UI
            // thread.
            getActivity().runOnUiThread(() -> {
                // Any reply proves the link works, so a pending status timeout is forgotten.
                commandPending = false;
                if (rawCommand != null && rawCommand.equals("get_sys_info")) {
                    updateDeviceViews();
                    // Only the first status reply after onResume hides the spinner, since later
                    // polls never showed it.
                    if (needsInitialSync) {
                        showLoading(false);
                        needsInitialSync = false;
                    }
                    return;
                }
                if (reqCommand == null || command == null) {
                    return;
                }
                if (reqCommand.equals("set_timer")) {
                    // A failed timer command only shows a toast; the switch and slider keep the
                    // user's choice until the next status reply.
                    if(!command.equals("0") && command.equals("-1"))
                    {
                        if(rawCommand.equals("set_timer"+"&value=0")) {

                        }else if(rawCommand.contains("set_timer"+"&value=")) {

                        }
                        Toast toast = Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.connection_failed), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    showLoading(false);
                } else if (reqCommand.equals("set_night_light_level") || reqCommand.startsWith("set_night_light")) {
                    nightLightPending = false;
                    if (command.equals("0")) { // no change

                    } else if (command.equals("-1")) {
                        updateNightLight();
                        Toast toast = Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.connection_failed), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    // Hiding after one second leaves the new night light icons visible briefly
                    // under the spinner before the status catches up.
                    showLoadingDelayed(false,1);
                } else if (reqCommand.equals("set_uv_bulb")) {
                    uvPending = false;
                    if (command.equals("0")) {
                        showLoading(false);
                    } else if (command.equals("-1")) {
                        // A failure puts the switch back to the state before the command; see
                        // handleUvResponse.
                        handleUvResponse(rawCommand);
                        Toast toast = Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.connection_failed), Toast.LENGTH_SHORT);
                        toast.show();

                    } else if (command.equals("-2")) {
                        // A "-2" reply resends the command matching the switch's current state,
                        // but only while uvRetryCount is above 1; otherwise it is handled like a
                        // failure.
                        if (uvRetryCount > 1) {
                            uvRetryCount++;

                            if (uvSwitch.isChecked()) {
                               sendCommand("set_uv_bulb" + "&value=1");
                            } else {
                                sendCommand("set_uv_bulb" + "&value=0");
                            }
                        } else {
                            handleUvResponse(rawCommand);
                            Toast toast = Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.connection_failed), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                } else if (reqCommand.equals("set_child_lock")) {
                    childLockPending = false;
                    if (command.equals("0")) {
                        showLoading(false);
                    } else if (command.equals("-1")) {
                        handleChildLockResponse(rawCommand);
                        Toast toast = Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.connection_failed), Toast.LENGTH_SHORT);
                        toast.show();

                    } else if (command.equals("-2")) {
                        // The child lock shares uvRetryCount with the UV bulb, and the same rule
                        // decides between resending and reverting.
                        if (uvRetryCount > 1) {
                            uvRetryCount++;
                            if (childLockSwitch.isChecked()) {
                                sendCommand("set_child_lock" + "&value=1");
                            } else {
                                sendCommand("set_child_lock" + "&value=0");
                            }
                        } else {
                            handleChildLockResponse(rawCommand);
                            Toast toast = Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.connection_failed), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                } else if (reqCommand.equals(CLEAR_FILTER_LIFE_TIMER)) {
                    showLoading(false);

                    // A successful clear resets the stored filter time to 0, so the next time the
                    // filter threshold is crossed the dialog shows without waiting a day.
                    if (command.equals("0")) {
                        SharedPreferenceManager.getInstance().setAirFilterChange(device.getDevice().getMacAddress(), 0);
                    }
                }

            });
        } catch (Exception exception) {
            AppLog.error("AirPurifierFragment",exception.getMessage());
        }
    }

    /**
     * Reverts the UV switch to its state before the command: after "set_uv_bulb&value=0" it is
     * checked again, after any other value it is unchecked.
     */
    private void handleUvResponse(String rawCmd) {
        if(rawCmd.equals("set_uv_bulb" + "&value=0")) {
            setSwitchCheckedSilently2(uvSwitch, true);
        }else if (rawCmd.contains("set_uv_bulb"+"&value=")){
            setSwitchCheckedSilently2(uvSwitch, false);
        }
        showLoading(false);
    }

    /**
     * Same revert for the child lock: a failed unlock (value 0) sets it back to 1, any other value
     * sets it back to 0.
     */
    private void handleChildLockResponse(String rawCmd) {
        if(rawCmd.equals("set_child_lock" + "&value=0")) {
            setChildLockState(1);
        }else if (rawCmd.contains("set_child_lock"+"&value=")){
            setChildLockState(0);
        }
        showLoading(false);
    }
    /**
     * Used only on timeout: after a failed "set_timer&value=0" the switch and controls come back,
     * and after any other value they are hidden again.
     */
    private void handleTimerResponse(String rawCmd) {
        if(rawCmd.equals("set_timer" + "&value=0")) {
            setSwitchCheckedSilently2(timerSwitch, true);
            setTimerControlsVisible(true);
        }else if (rawCmd.contains("set_timer"+"&value=")){
            setSwitchCheckedSilently2(timerSwitch, false);
            setTimerControlsVisible(false);
        }
    }

    @Override
    public void onResponse(String macAddress, String reqCommand, String command,String rawCommand) {
        AppLog.debug("AirPurifierFragment", "onCommandTimeout mac=" + macAddress + "-command=" + reqCommand + "-time=" + command
                + "-rawCmd=" + rawCommand);

        try {
            if (getActivity() == null) {
                AppLog.error("AirPurifierFragment", "-3 on command timed out, activity null");
                return;
            }
            getActivity().runOnUiThread(() -> {
                showLoading(false);
                // The first status timeout only sets commandPending; a second one with no reply in
                // between resets the status, marks the device unavailable and redraws.
                if(rawCommand.equals("get_sys_info")){
                    if(commandPending && device != null){
                        device.reset4();
                        device.getDevice().setAvailable(false);
                        updateDeviceViews();
                    }
                    commandPending = true;
                    // A timeout also ends the initial wait, so a later reply will not try to hide
                    // the spinner again.
                    needsInitialSync = false;
                }else {
                    // reqCommand is the whole command sent (name&value=..), so names match as prefixes
                    if (reqCommand.startsWith("set_timer")) {
                        handleTimerResponse(rawCommand);
                    } else if (reqCommand.equals("set_night_light_level") || reqCommand.startsWith("set_night_light")) {
                        nightLightPending = false;
                        updateNightLight();
                    } else if (reqCommand.startsWith("set_uv_bulb")) {
                        uvPending = false;
                        handleUvResponse(rawCommand);
                    } else if (reqCommand.startsWith("set_child_lock")) {
                        childLockPending = false;
                        handleChildLockResponse(rawCommand);
                    } else if (reqCommand.equals(CLEAR_FILTER_LIFE_TIMER)) {

                    }

                    // Every command timeout other than get_sys_info ends with this toast, after
                    // the matching control has been reverted.
                    Toast.makeText(getActivity(), AppContext.getContext().getResources().getString(R.string.error_message_timeout), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception exception) {
            AppLog.error("AirPurifierFragment", exception.getMessage());
        }
    }

    /**
     * Clearing the reference matters: startTimerIfNeeded treats null as "no countdown" and starts
     * a fresh one.
     */
    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Same as setSwitchCheckedSilently: changes the state without running onCheckedChanged.
     */
    private void setSwitchCheckedSilently2(SwitchCompat view, boolean checked) {
        view.setOnCheckedChangeListener(null);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(this);
    }

    /**
     * Keeps the on-screen countdown in step with the device's report: a non-positive time shows
     * 00:00:00 in light gray, no running countdown starts one, and an existing one is restarted
     * only when the report disagrees.
     */
    private void startTimerIfNeeded(long miliseconds, int interval) {
        if (miliseconds <= 0) {
            cancelCountDown();
            timerValueText.setText("00:00:00");
            timerValueText.setTextColor(getActivity().getResources().getColor(R.color.lighter_gray));
            timerLabel.setTextColor(getActivity().getResources().getColor(R.color.lighter_gray));

        } else {
            if (countDownTimer == null) {
                startCountDown(miliseconds, interval);
                return;
            }
            /*
             * Device reports a whole number of hours left
             */
            if (device.getTimerLeftMinute() == 0) {
                if (device.getTimerLeftHour() == (timerHours + 1)) {
                    if (countDownTimer != null) {
                        if(timerMinutes == 59){
                            /*
                             * Countdown has just passed the full hour; keep it running
                             */
                            if(!timerTicking){
                                cancelCountDown();
                                startCountDown(miliseconds, interval);
                            }
                        }else{
                            // Same hour but local minutes other than 59, for example 1:30:00,
                            // means the countdown has drifted, so it restarts from the device's
                            // time.
                            cancelCountDown();
                            startCountDown(miliseconds, interval);
                        }
                    } else {
                        cancelCountDown();
                        startCountDown(miliseconds, interval);
                    }

                } else {
                    /*
                     * Timer seems different, so restart it
                     */
                    cancelCountDown();
                    startCountDown(miliseconds, interval);
                }
            } else {
                // For reports that are not whole hours the countdown restarts only before its
                // first tick, so a ticking countdown is not reset on each poll.
                if(!timerTicking){
                    cancelCountDown();
                    startCountDown(miliseconds, interval);
                }
            }
        }
    }

    /**
     * The timer ticks every interval milliseconds, here 1000; each tick rewrites the text in blue
     * and the finish writes 00:00:00 in gray.
     */
    private void startCountDown(long miliseconds, int interval) {
        countDownTimer = new CountDownTimer(miliseconds, interval) {

            public void onTick(long millisUntilFinished) {
                timerTicking = true;
                // Example: 5,430,000 ms left gives hours 1, minutes 90 - 60 = 30 and seconds 5430
                // - 5400 = 30, shown as "01:30:30".
                timerHours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                timerMinutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                timerValueText.setText("" + String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                timerValueText.setTextColor(getActivity().getResources().getColor(R.color.main_blue));
                timerLabel.setTextColor(getActivity().getResources().getColor(R.color.main_blue));
            }

            public void onFinish() {
                timerValueText.setText("00:00:00");
                timerValueText.setTextColor(getActivity().getResources().getColor(R.color.gray));
                timerLabel.setTextColor(getActivity().getResources().getColor(R.color.gray));
            }
        }.start();
    }

    /**
     * Reply matching compares reqCommand with this name exactly, while the other commands carry a
     * value and are matched by prefix.
     */
    private static final String CLEAR_FILTER_LIFE_TIMER = "clear_filter_life_timer";
    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, the shortest time between two showings of the same
     * warning dialog.
     */
    private static final long ONE_DAY_MILLIS = 60 * 60 * 24 * 1000L;

    /**
     * The stored time marks the last showing; a stored 0 makes the elapsed time equal the current
     * epoch millis, far above one day, so the dialog shows at once.
     */
    public void checkFilterReplacement() {
        long airFilterChangeDetected = System.currentTimeMillis() - SharedPreferenceManager.getInstance().getAirFilterChange(device.getDevice().getMacAddress());
        AppLog.debug("AirPurifierFragment","airFilterChangeDetected: " + airFilterChangeDetected + " vs 24h=" + ONE_DAY_MILLIS);
        if (airFilterChangeDetected >= ONE_DAY_MILLIS) {
            try {
                // Looking the dialog up by tag keeps a second copy from opening while one is
                // already shown.
                HepaFilterChangeDialog airFilterChangeDialog = (HepaFilterChangeDialog) getFragmentManager().findFragmentByTag("HepaFilterDialog");
                if (airFilterChangeDialog == null) {
                    airFilterChangeDialog = new HepaFilterChangeDialog();
                    final HepaFilterChangeDialog finalAirFilterChangeDialog = airFilterChangeDialog;
                    // The first listener dismisses and sends clear_filter_life_timer; the second
                    // only dismisses.
                    airFilterChangeDialog.setListeners(v -> {
                        finalAirFilterChangeDialog.dismiss();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(
                                    () -> {
                                        sendCommand(CLEAR_FILTER_LIFE_TIMER);
                                    });
                        }
                    }, v -> finalAirFilterChangeDialog.dismiss());
                    airFilterChangeDialog.show(getFragmentManager(), "HepaFilterDialog");
                    // Saving the current time is what limits the dialog to once per day for this
                    // MAC address.
                    SharedPreferenceManager.getInstance().setAirFilterChange(device.getDevice().getMacAddress(), System.currentTimeMillis());
                }
            } catch (Exception exception) {
                AppLog.error("AirPurifierFragment", exception.getMessage());
            }
        }
    }

    /**
     * Same once-per-day rule as checkFilterReplacement, with a single OK button and its own stored
     * time per MAC address.
     */
    public void checkUvExpiry() {
        long uvLightExpiredDetected = System.currentTimeMillis() - SharedPreferenceManager.getInstance().getUvLightExpired(device.getDevice().getMacAddress());
        AppLog.debug("AirPurifierFragment", "uvLightExpiredDetected: " + uvLightExpiredDetected + " vs 24h=" + ONE_DAY_MILLIS);
        if (uvLightExpiredDetected >= ONE_DAY_MILLIS) {
            try {
                UvLightWarnDialog mUvExpiredDialog = (UvLightWarnDialog) getFragmentManager().findFragmentByTag("UvExpiredDialog");
                if (mUvExpiredDialog == null) {
                    mUvExpiredDialog = new UvLightWarnDialog();
                    final UvLightWarnDialog finalUvExpiredDialog = mUvExpiredDialog;
                    mUvExpiredDialog.setOkListener(v -> finalUvExpiredDialog.dismiss());
                    mUvExpiredDialog.show(getFragmentManager(), "UvExpiredDialog");
                    SharedPreferenceManager.getInstance().setUvLightExpired(device.getDevice().getMacAddress(), System.currentTimeMillis());
                }
            } catch (Exception exception) {
                AppLog.error("AirPurifierFragment", exception.getMessage());
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With no connection the switch is flipped back to its previous state and nothing is sent.
        if (!MqttSessionManager.getInstance().isInternetConnected()){
            AppLog.error("AirPurifierFragment","OnCheckedChanged: Internet connection: " + MqttSessionManager.getInstance().isInternetConnected());
            Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.internet_connection_down), Toast.LENGTH_SHORT).show();
            buttonView.setChecked(isChecked ? false : true);
            return;
        }
        if (device == null || !device.getDevice().isAvailable()) {
            AppLog.error("AirPurifierFragment","OnCheckedChanged: device null or offline, no need to send command");
            buttonView.setChecked(isChecked ? false : true);
            return;
        }
        String command;
        switch (buttonView.getId()) {
            case R.id.mbp_87_detail_sw_timer:
                // Turning the timer off sends value 0 unless the device already reports 0 seconds
                // left; -1 (no report) still sends.
                if (!isChecked) {
                    cancelCountDown();
                    timerSlider.setEnable(false);
                    setTimerControlsVisible(false);
                    if (remainingSeconds > 0 || remainingSeconds==-1) {
                        selectedTimer = 0;
                        command = "set_timer" + "&value=" + selectedTimer;
                        sendCommand(command);

                    }
                } else {
                    // The timer can only be turned on when the count equals 1; otherwise the
                    // switch is pushed back off.
                    if (airQuality == 1) {
                        timerSlider.setEnable(true);
                        setTimerControlsVisible(true);

                        // With no timer running it starts one with value 1; a running timer only
                        // keeps the switch on.
                        if (remainingSeconds == 0 || remainingSeconds == -1) {
                            selectedTimer = 1;

                            command = "set_timer" + "&value=" + selectedTimer;
                            sendCommand(command);

                        } else {
                            timerSwitch.setChecked(true);
                        }
                    } else {
                        timerSwitch.setChecked(false);
                    }
                }
                break;
            case R.id.mbp_87_detail_sw_uv_light:
                // The pending flag is set before sending so a poll reply arriving first cannot
                // flip the switch back.
                uvPending = true;
                uvRetryCount = 0;
                if (isChecked) {
                    command = "set_uv_bulb" + "&value=1";
                    sendCommand(command);

                } else {
                    command = "set_uv_bulb" + "&value=0";
                    sendCommand(command);

                }
                break;
            case R.id.mbp_87_detail_sw_night_light:
                nightLightPending = true;
                if (isChecked) {
                    nightLightPending = true;
                    // Switching the night light on always asks for level 2, while switching it off
                    // uses the separate set_night_light command; both names are matched by prefix
                    // in the reply handlers.
                    command = "set_night_light_level" + "&value=2";
                    sendCommand(command);

                } else {
                    command = "set_night_light" + "&value=" + 0;
                    sendCommand(command);

                }
                break;
            case R.id.mbp_87_detail_sw_child_lock:
                childLockPending = true;
                uvRetryCount = 0;
                if (isChecked) {
                    command = "set_child_lock" + "&value=1";
                    sendCommand(command);

                } else {
                    command = "set_child_lock" + "&value=0";
                    sendCommand(command);
                }
                break;
        }
    }

    /**
     * Shows the spinner and publishes with this fragment as callback, so the outcome comes back
     * through onResponseWithValue or onResponse; without a device or id nothing is sent and no
     * spinner shows.
     */
    private void sendCommand(String command)
    {
        if (device != null && deviceId != null) {
            showLoading(true);
            deviceManager.publishCommand(deviceId, command,this);
        }
    }

}
