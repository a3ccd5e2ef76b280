/*
 * Shows one humidifier's live state and turns user input into command strings published through
 * MqttSessionManager. Control runs one way: a switch, icon, list tap or slider handler shows the
 * loading overlay and calls publishCommand with this fragment as callback. The answer comes back
 * through onResponseWithValue, onResponse (the timeout path) or a SessionEvent, and refreshDevice
 * then repaints the controls from the HumidifierStatus snapshot. A get_sys_info status request
 * runs on resume and then every 30 seconds while resumed. Switches are repainted with their
 * listeners detached, so a repaint never sends a command back to the device.
 */
package com.jalbebex.smartNursery.humidifier.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.smartNursery.adapter.HumidifierStatus;
import com.jalbebex.smartNursery.adapter.HumiditySliderAdapter;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.humidifier.state.SelectionHolder;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.view.AirFilterChangeWarningView;
import com.jalbebex.smartNursery.projector.view.StatusView;
import com.jalbebex.smartNursery.smartNurseryMain.AirFilterChangeDialogFragment;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.RecyclerItemClickListener;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.widgets.slider.TimerSlider;
import com.jalbebex.smartnursery.R;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HumidifierV2Fragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        MqttSessionManager.CommandCallback {

    private static final String TAG = "HumidifierV2Fragment";

    /**
     * Full device id from the arguments. Every command is addressed to it, and refreshDevice
     * repaints only when it contains the snapshot's MAC address.
     */
    private String deviceId = null;
    private String deviceName = null;

    private DeviceDatabase serviceManager;
    private MqttSessionManager deviceManager;

    /**
     * Last mist level requested by a level icon, 1 to 4, or -1 before any request; the display
     * itself is driven by the device snapshot.
     */
    private int mistLevel = -1;
    /**
     * Last timer value sent: 1 when the switch starts a timer, 0 to cancel one, or the duration
     * picked on the slider.
     */
    private int timerDuration = -1;
    /**
     * Set in onCreate when the latest logged air-filter-change event for this device and user has
     * the value "1".
     */
    private boolean airFilterChangeRequired = false;

    /**
     * Power state copied from the snapshot's count: -1 error, 0 off and 1 on, as refreshDevice's
     * log lines read them; -1 until the first refresh. The timer switch and updateControlsEnabled
     * both read it.
     */
    private int humidifierStatus = -1;
    /**
     * Seconds left on the device timer as last reported (hours * 3600 + minutes * 60), or -1
     * before the device reports a timer. onCheckedChanged treats 0 and -1 as "no timer running".
     */
    private int timerRemaining = -1;
    /**
     * Upper bound of the night-light seek bar, and the same level the night-light switch sends
     * when it is turned on.
     */
    private int maxNightLight = 20;

    /**
     * Latest status snapshot from MqttSessionManager. It is null until the first refresh, and most
     * input handlers ignore input while it is null.
     */
    private HumidifierStatus device;
    /**
     * Selected index into HumiditySliderAdapter.humidityLevels, shared with the adapter, which
     * reads it when notified of a change.
     */
    private SelectionHolder humidityModel = new SelectionHolder();
    private HumiditySliderAdapter adapter;
    private Handler handler;
    /**
     * Local countdown that animates the timer text between polls; updateCountDown decides when it
     * is restarted from a device report.
     */
    private CountDownTimer countDownTimer;
    /**
     * Hours and minutes left at the last tick, compared with the device's report in
     * updateCountDown.
     */
    private long hoursLeft;
    private long minutesLeft;
    /**
     * True once the current countdown has ticked, and reset in onResume. It lets updateCountDown
     * keep a running countdown instead of restarting it on each poll.
     */
    private boolean timerTicked = false;
    /**
     * Set after a get_sys_info timeout and cleared by any reply carrying a value or by a matching
     * settings event; a second timeout while it is set marks the device offline.
     */
    private boolean commandTimedOut = false;
    /**
     * The 30-second poll created in onResume and disposed in onPause.
     */
    private Disposable refreshSubscription;

    private StatusView statusView;
    private AirFilterChangeWarningView airFilterWarningView;

    private RelativeLayout hintLayout;
    private RelativeLayout currentHumidityLayout;
    private RelativeLayout transitionLayout;
    private RelativeLayout seekBarLayout;
    private RelativeLayout loadingLayout;
    private ImageView animImage;

    private SwitchCompat humiditySwitch, nightLightSwitch, timerSwitch, babyModeSwitch, airPurSwitch;
    private TextView currentText, nextText, percentValue, autoText, babyModeText, mistText,
            level1Text, level2Text, level3Text, timerValue, timerLabel;
    private SeekBar nightLightSeekBar;
    private ImageView mistIcon, babyModeOnIcon, babyModeOffIcon, babyModeInfoIcon, levelIcon1, levelIcon2, levelIcon3, autoIcon;
    private TextView selectHumidityText, selectTimerText;
    private RecyclerView recyclerView;
    private View timerDivider;
    private TimerSlider timerSlider;
    private LinearLayout timerLabelContainer;

    /**
     * Publishes a single get_sys_info status request for deviceId, with this fragment as the
     * callback.
     */
    private Runnable refreshRunnable = () -> MqttSessionManager.getInstance().publishCommand(deviceId,
            "get_sys_info", HumidifierV2Fragment.this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation(TAG, "onCreate");
        Log.d(TAG, "getActivity().getClass().getName() = " +getActivity().getClass().getName());
        serviceManager = DeviceDatabase.getInstance();
        deviceManager = MqttSessionManager.getInstance();

        // Device id and name come from the arguments; both stay null when there are none.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("device_id_key", null);
            deviceName = bundle.getString("device_name_key", null);
        }

        // The air-filter flag comes from the local event log, filtered by device and the signed-in
        // email. Only an exact value of "1" sets it; logCommand writes "0" when the user confirms
        // a filter change.
        String email = SharedPreferenceManager.getInstance().getString("login_email", null);
        Event event = serviceManager.getLatestEvent(deviceId, "action_air_filter_change", email);
        if (event != null && event.getValue() != null && event.getValue().equals("1"))
            airFilterChangeRequired = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires the widgets to this fragment's listeners and leaves the
        // loading overlay visible; the first repaint happens in onResume.
        View root = inflater.inflate(R.layout.detail_humidifier_v2, container, false);
        Bundle args = getArguments();
        handler = new Handler();
        // Arguments are read again here, with the same null defaults as in onCreate.
        if (args != null) {
            deviceId = args.getString("device_id_key", null);
            deviceName = args.getString("device_name_key", null);
        }

        // The name label is filled and made clickable only when a name was passed. onClick has no
        // case for its id, so a tap on it only runs the network check.
        if (deviceName != null) {
            TextView nameValue = root.findViewById(R.id.humidifier_name);
            nameValue.setText(deviceName);
            nameValue.setOnClickListener(this);
        }
        timerLabel = root.findViewById(R.id.timer_label);

        statusView = (StatusView) root.findViewById(R.id.humidifier_status);
        statusView.setTextColor(R.color.white);
        statusView.setAudioMonitorStatus(false);
        airFilterWarningView = (AirFilterChangeWarningView) root.findViewById(R.id.humidifier_low_water_status);

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        TextView titleView = root.findViewById(com.facebook.stetho.R.id.title);
        // Inside DashBoardActivity the toolbar is hidden. Elsewhere it shows the device name, or
        // the default humidifier name when the name is null or empty.
        if (getActivity() instanceof DashBoardActivity) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            if (deviceName != null && deviceName.length() > 0) {
                titleView.setText(deviceName);
            } else {
                titleView.setText(R.string.humidifier_default_name);
            }
        }
        hintLayout = root.findViewById(R.id.detail_hum_v2_hint_rl_main);
        currentHumidityLayout = root.findViewById(R.id.detail_hum_v2_rl_humidity_current);
        transitionLayout = root.findViewById(R.id.detail_hum_v2_rl_humidity_transition);
        currentText = root.findViewById(R.id.detail_hum_v2_transition_tv_current);
        nextText = root.findViewById(R.id.detail_hum_v2_transition_tv_next);
        selectHumidityText = root.findViewById(R.id.detail_hum_v2_tv_select_hum);
        mistIcon = root.findViewById(R.id.detail_hum_v2_img_mist);
        levelIcon1 = root.findViewById(R.id.detail_hum_v2_img_lev1);
        levelIcon2 = root.findViewById(R.id.detail_hum_v2_img_lev2);
        levelIcon3 = root.findViewById(R.id.detail_hum_v2_img_lev3);
        autoIcon = root.findViewById(R.id.detail_hum_v2_img_auto);
        percentValue = root.findViewById(R.id.detail_hum_v2_tv_percent_value);
        mistText = root.findViewById(R.id.detail_hum_v2_tv_mist);
        level1Text = root.findViewById(R.id.detail_hum_v2_tv_lev1);
        level2Text = root.findViewById(R.id.detail_hum_v2_tv_lev2);
        level3Text = root.findViewById(R.id.detail_hum_v2_tv_lev3);
        autoText = root.findViewById(R.id.detail_hum_v2_tv_auto);

        babyModeOnIcon = root.findViewById(R.id.detail_hum_v2_img_baby_mode_on);
        babyModeOffIcon = root.findViewById(R.id.detail_hum_v2_img_baby_mode_off);
        babyModeText = root.findViewById(R.id.detail_hum_v2_tv_baby_mode);
        babyModeInfoIcon = root.findViewById(R.id.detail_hum_v2_iv_baby_mode_info);

        nightLightSeekBar = root.findViewById(R.id.detail_hum_v2_sb_night_light);
        // The seek bar runs from 0 to maxNightLight, which matches the level the night-light
        // switch sends when turned on.
        nightLightSeekBar.setMax(maxNightLight);
        babyModeInfoIcon.setOnClickListener(this);

        selectTimerText = root.findViewById(R.id.detail_hum_v2_tv_select_timer);
        timerLabel = root.findViewById(R.id.timer_label);
        timerValue = root.findViewById(R.id.timer_value);
        timerLabelContainer = root.findViewById(R.id.timer_label_container);
        timerDivider = root.findViewById(R.id.divider_select_timer);
        timerSlider = root.findViewById(R.id.detail_hum_v2_slider_timer);
        // A slider change goes straight to the device as set_timer with the chosen duration.
        // Nothing is sent without a network or before the first snapshot arrives.
        timerSlider.setOnTimerChangeListener(duration -> {
            if (!DeviceInfo.getInstance().isEnabled()) {
                Toast.makeText(getActivity(), AppContext.getContext().getResources().getString(R.string.internet_connection_down), Toast.LENGTH_SHORT).show();
            } else if (device != null) {
                Log.d(TAG, "Selected duration:" + duration);
                timerDuration = duration;
                setLoading(true);
                deviceManager.publishCommand(deviceId, "set_timer&value=" + timerDuration, HumidifierV2Fragment.this);
            }
        });
        // The timer slider starts disabled and hidden; the timer switch reveals and enables it in
        // onCheckedChanged.
        timerSlider.setEnable(false);
        setTimerViewsVisible(false);

        recyclerView = root.findViewById(R.id.recycler_view);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // The adapter gets the shared selection model and the screen width in pixels.
        adapter = new HumiditySliderAdapter(humidityModel, width);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(AppContext.getContext().getApplicationContext(),
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Tapping a humidity level sends it as the new target. Taps are ignored without a network,
        // before the first snapshot, and while baby mode is on.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(AppContext.getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (!DeviceInfo.getInstance().isEnabled()) {
                    Toast.makeText(getActivity(), AppContext.getContext().getResources().getString(R.string.internet_connection_down), Toast.LENGTH_SHORT).show();
                } else if (device != null && device.getBabyMode() != 1) {
                    // A command goes out only when the tapped level differs from the device's
                    // current target; the same bounds check then guards the array read that builds
                    // the value.
                    if (position < 0 || position >= HumiditySliderAdapter.humidityLevels.length
                            || device.getHumSet() != HumiditySliderAdapter.humidityLevels[position]) {
                        // The selection is shown before the device confirms it; the next refresh
                        // recomputes it from the reported target.
                        humidityModel.setSelected(position);
                        adapter.notifyDataSetChanged();

                        setLoading(true);
                        String level = "";
                        if (position >= 0 && position < HumiditySliderAdapter.humidityLevels.length) {
                            level = String.valueOf(HumiditySliderAdapter.humidityLevels[position]);
                        }
                        deviceManager.publishCommand(deviceId, "set_humidity_value&value=" + level,
                                HumidifierV2Fragment.this);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        humiditySwitch = root.findViewById(R.id.detail_hum_v2_sw_humidity);
        nightLightSwitch = root.findViewById(R.id.detail_hum_v2_sw_night_light);
        timerSwitch = root.findViewById(R.id.detail_hum_v2_sw_timer);
        airPurSwitch = root.findViewById(R.id.detail_hum_v2_sw_air_pur);
        loadingLayout = root.findViewById(R.id.loading_layout);
        babyModeSwitch = root.findViewById(R.id.detail_hum_v2_sw_baby_mode);
        animImage = root.findViewById(R.id.anim_image);

        // All five switches share onCheckedChanged, which tells them apart by view id.
        timerSwitch.setOnCheckedChangeListener(this);
        nightLightSwitch.setOnCheckedChangeListener(this);
        babyModeSwitch.setOnCheckedChangeListener(this);
        humiditySwitch.setOnCheckedChangeListener(this);
        airPurSwitch.setOnCheckedChangeListener(this);

        nightLightSeekBar.setOnSeekBarChangeListener(this);
        nightLightSeekBar.setTextDirection(View.TEXT_DIRECTION_INHERIT);
        mistIcon.setOnClickListener(this);
        levelIcon1.setOnClickListener(this);
        levelIcon2.setOnClickListener(this);
        levelIcon3.setOnClickListener(this);
        autoIcon.setOnClickListener(this);
        hintLayout.setOnClickListener(this);
        // The overlay stays until a reply, a timeout or a settings event hides it.
        setLoading(true);
        seekBarLayout = root.findViewById(R.id.detail_hum_v2_rl_seek_bar);

        // The hint overlay appears only the first time, because the flag is stored as soon as it
        // is shown; a tap on it hides it.
        boolean hintVisited = SharedPreferenceManager.getInstance().getBoolean("HUMIDIFIER_V2_HINT", false);
        if (!hintVisited) {
            hintLayout.setVisibility(View.VISIBLE);
            SharedPreferenceManager.getInstance().putBoolean("HUMIDIFIER_V2_HINT", true);
        } else {
            hintLayout.setVisibility(View.GONE);
        }
        return root;
    }

    /**
     * Shows or hides the six timer views together; the slider's enabled state is set separately by
     * its callers.
     */
    private void setTimerViewsVisible(boolean visible) {
        if (visible) {
            timerSlider.setVisibility(View.VISIBLE);
            selectTimerText.setVisibility(View.VISIBLE);
            timerDivider.setVisibility(View.VISIBLE);
            timerLabel.setVisibility(View.VISIBLE);
            timerValue.setVisibility(View.VISIBLE);
            timerLabelContainer.setVisibility(View.VISIBLE);
        } else {
            timerSlider.setVisibility(View.GONE);
            selectTimerText.setVisibility(View.GONE);
            timerDivider.setVisibility(View.GONE);
            timerLabel.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            timerLabelContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Overlay with a rotating image, shown whenever a command is sent and hidden when a reply,
     * timeout or settings event arrives.
     */
    private void setLoading(boolean isShow) {
        if (isShow) {
            loadingLayout.setVisibility(View.VISIBLE);
            Animation animRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.image_rotate);
            animImage.startAnimation(animRotate);
        } else {
            animImage.clearAnimation();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Repaints the screen from the manager's snapshot for the given MAC. The steps run in order
     * and later ones override earlier ones: power state, mist level icons, timer, humidity mode,
     * baby mode, air purification, night light, filter warning, then control enabling and the mist
     * icon. Nothing is repainted unless deviceId contains the snapshot's MAC address.
     */
    private void refreshDevice(String mac) {
        device = (HumidifierStatus) deviceManager.getDevice(mac);
        if (deviceId.contains(device.getDevice().getMacAddress())) {
            humidifierStatus = device.getCount();
            // A device that is off but available shows the power-off state; otherwise the status
            // view reflects whether the device is available.
            if (humidifierStatus == 0 && device.getDevice().isAvailable()) {
                statusView.showPowerOff();
            } else {
                statusView.setAudioMonitorStatus(device.getDevice().isAvailable());
            }

            // Status -1 and 0 disable the mist level controls and, because the argument is false,
            // also uncheck the humidity switch and show the mist-off icon. Status 1 enables the
            // level controls only while baby mode is off.
            switch (humidifierStatus) {
                case -1:
                    Log.d("HumidifierViewHolder", "Humidifier status: Error ");
                    setMistControlsDisabled(false);
                    break;
                case 0:
                    Log.d("HumidifierViewHolder", "Humidifier status: Off ");
                    setMistControlsDisabled(false);
                    break;
                case 1:
                    Log.d("HumidifierViewHolder", "Humidifier status: On ");
                    if (device.getBabyMode() == 0) enableMistControls();
                    break;
            }

            // Mist levels 0 to 4 map to off, level 1, level 2, level 3 and auto, and each display
            // method picks warm or cold icons from the hot-mist flag. The step is skipped while
            // the device is not on or when the level is unknown (-1).
            if (device.getCount() == 1 && device.getMistLevel() != -1) {
                Log.d("HumidifierViewHolder", "" + device.getMistLevel());
                switch (device.getMistLevel()) {
                    case 0:
                        showMistState(device.getHotMist() == 1);
                        break;
                    case 1:
                        showLevel1Active(device.getHotMist() == 1);
                        break;
                    case 2:
                        showLevel2Active(device.getHotMist() == 1);
                        break;
                    case 3:
                        showLevel3Active(device.getHotMist() == 1);
                        break;
                    case 4:
                        showAutoActive(device.getHotMist() == 1);
                        break;
                }
            }

            // Seconds left are hours * 3600 + minutes * 60, so 2 h 30 min gives 9000. A reported
            // hour of -1 means no timer data, and the timer views keep their state.
            if (device.getTimerLeftHour() != -1) {
                timerRemaining = ((device.getTimerLeftHour() * 60 * 60) + (device.getTimerLeftMinute() * 60));
                if (timerRemaining == 0) {
                    // Unchecking here runs onCheckedChanged when the switch was on; it hides the
                    // timer views and, since timerRemaining is already 0, sends no set_timer.
                    // updateCountDown then gets 0 and shows 00:00:00.
                    timerSwitch.setChecked(false);
                    Log.d(TAG, "setCountDownTimer start 1 ");
                    updateCountDown((timerRemaining * 1000), 1000);
                } else {
                    // While the device is off, a nonzero timer ends the refresh here, so the
                    // humidity, baby mode, purification, night light, filter and enabling steps
                    // are not run for that snapshot.
                    if (humidifierStatus == 0) return;
                    // When the switch was off this runs onCheckedChanged: with status 1 it reveals
                    // and enables the slider and sends nothing, because timerRemaining is nonzero;
                    // with status -1 the listener unchecks it again.
                    timerSwitch.setChecked(true);
                    // The slider gets whole hours, minus one when the minutes are exactly 0: 2 h
                    // 30 min gives 2, and 3 h 0 min (10800 s) also gives 2.
                    int durationHours = timerRemaining / 3600;
                    int durationMinutes = device.getTimerLeftMinute();
                    if (durationMinutes == 0) durationHours -= 1;
                    timerSlider.setTimer(durationHours);
                    updateCountDown((timerRemaining * 1000), 1000);
                }
            }

            if (device.getHumidityMode() == 1) { //Manual humidity mode
                if (device.getBabyMode() == 0) { //if baby mode is off
                    setSwitchChecked(humiditySwitch, true);
                    recyclerView.setVisibility(View.VISIBLE);
                    selectHumidityText.setVisibility(View.VISIBLE);
                    // The list index is (target - 30) / 5, so a 45 % target selects index 3.
                    humidityModel.setSelected((device.getHumSet() - 30) / 5);
                    adapter.notifyDataSetChanged();
                    // Passing true disables the level icons without unchecking the humidity
                    // switch, so mist levels cannot be picked while a humidity target is set.
                    setMistControlsDisabled(true);
                    currentHumidityLayout.setVisibility(View.GONE);
                    transitionLayout.setVisibility(View.VISIBLE);
                    currentText.setText(device.getHumMeasure() + AppContext.getContext().getResources().getString(R.string.percent_sign));
                    nextText.setText(device.getHumSet() + AppContext.getContext().getResources().getString(R.string.percent_sign));
                }
            } else { //Automatic humidity mode
                setSwitchChecked(humiditySwitch, false);
                selectHumidityText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                currentHumidityLayout.setVisibility(View.VISIBLE);
                transitionLayout.setVisibility(View.GONE);
                percentValue.setText(device.getHumMeasure() + AppContext.getContext().getResources().getString(R.string.percent_sign));
            }
            // Baby mode overrides the humidity section: the target is shown as a fixed 55 %, the
            // humidity switch is unchecked and disabled, and the level icons are disabled.
            if (device.getBabyMode() == 1) { //Baby mode - Automatic humidity mode
                currentHumidityLayout.setVisibility(View.GONE);
                transitionLayout.setVisibility(View.VISIBLE);
                currentText.setText(device.getHumMeasure() + AppContext.getContext().getResources().getString(R.string.percent_sign));
                nextText.setText("55" + AppContext.getContext().getResources().getString(R.string.percent_sign));

                babyModeOnIcon.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_icon_baby_mode_on));
                babyModeOffIcon.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_icon_detail_baby_off_bold));
                babyModeText.setText(AppContext.getContext().getString(R.string.detail_hum_baby_mode_on));

                // The listener is detached around setChecked so the repaint does not send
                // set_baby_mode back to the device.
                babyModeSwitch.setOnCheckedChangeListener(null);
                babyModeSwitch.setChecked(true);
                babyModeSwitch.setOnCheckedChangeListener(this);

                setSwitchChecked(humiditySwitch, false);
                selectHumidityText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                humiditySwitch.setEnabled(false);
                setMistControlsDisabled(true);
            } else { //if baby mode is off
                babyModeSwitch.setOnCheckedChangeListener(null);
                babyModeSwitch.setChecked(false);
                babyModeSwitch.setOnCheckedChangeListener(this);

                babyModeOnIcon.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_icon_detail_baby_on_bold));
                babyModeOffIcon.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_icon_detail_baby_off_light));
                babyModeText.setText(AppContext.getContext().getString(R.string.detail_hum_baby_mode_off));

                humiditySwitch.setEnabled(true);
                levelIcon1.setEnabled(true);
                levelIcon2.setEnabled(true);
                levelIcon3.setEnabled(true);
                autoIcon.setEnabled(true);
            }

            if (device.getAirPurification() == 1) { //air purification mode
                setSwitchChecked(airPurSwitch, true);
            } else {
                setSwitchChecked(airPurSwitch, false);
            }

            // A night-light level above 0 means the light is on; the level is copied to the seek
            // bar with its listener detached while the progress is set.
            if (device.getNlightLevel() > 0) { // if night light mode On
                setSwitchChecked(nightLightSwitch, true);
                seekBarLayout.setVisibility(View.VISIBLE);
                nightLightSeekBar.setOnSeekBarChangeListener(null);
                nightLightSeekBar.setProgress(device.getNlightLevel());
                nightLightSeekBar.setOnSeekBarChangeListener(this);
            } else { // if night light mode off
                setSwitchChecked(nightLightSwitch, false);
                seekBarLayout.setVisibility(View.GONE);
            }

            // A filter timer above 1200 opens the filter dialog unless it is already showing. This
            // is checked on every refresh, which includes each 30-second poll response.
            if (device.getFilterTimer() > 1200) {
                showAirFilterChangeWarning();
            }

            // Runs after the per-feature steps so that low water or power off overrides the
            // enabling done above.
            updateControlsEnabled(device.getLowWater(), (device.getBabyMode() == 1), (device.getMistLevel() == 0));

            // The last call sets the mist text and icon from the hot-mist flag, replacing what the
            // level methods set, and shows the off icon when the mist level is 0.
            showMistState((device.getHotMist() == 1));
        }
    }

    /**
     * Sets a switch without running onCheckedChanged, so no command goes out; setSwitchState does
     * the same.
     */
    private void setSwitchChecked(SwitchCompat switchCompat, boolean state) {
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(state);
        switchCompat.setOnCheckedChangeListener(this);
    }

    /**
     * Low water (1) or power off locks the panel: switches are disabled and silently unchecked,
     * and the humidity list, timer views and night-light slider are hidden. Otherwise the controls
     * are enabled, except that baby mode leaves the humidity switch and level icons as
     * refreshDevice set them, and mist level 0 disables the warm-mist icon and the
     * air-purification switch.
     */
    private void updateControlsEnabled(int lowWater, boolean babyModeOn, boolean mistOff) {
        if (lowWater == 1 || humidifierStatus == 0) {
            babyModeSwitch.setEnabled(false);
            humiditySwitch.setEnabled(false);
            mistIcon.setEnabled(false);
            timerSwitch.setEnabled(false);
            airPurSwitch.setEnabled(false);
            timerSlider.setEnabled(false);
            nightLightSwitch.setEnabled(false);
            seekBarLayout.setEnabled(false);
            setSwitchState(humiditySwitch, false);
            recyclerView.setVisibility(View.GONE);
            selectHumidityText.setVisibility(View.GONE);
            setMistControlsDisabled(true);
            setSwitchState(timerSwitch, false);
            setTimerViewsVisible(false);
            setSwitchState(airPurSwitch, false);
            setSwitchState(nightLightSwitch, false);
            seekBarLayout.setVisibility(View.GONE);
        } else {
            babyModeSwitch.setEnabled(true);
            if (!babyModeOn) {
                humiditySwitch.setEnabled(true);
                levelIcon1.setEnabled(true);
                levelIcon2.setEnabled(true);
                levelIcon3.setEnabled(true);
                autoIcon.setEnabled(true);
            }
            if (mistOff) {
                mistIcon.setEnabled(false);
                airPurSwitch.setEnabled(false);
            } else {
                mistIcon.setEnabled(true);
                airPurSwitch.setEnabled(true);
            }

            if (mistOff) {
                mistIcon.setEnabled(false);
                airPurSwitch.setEnabled(false);
            } else {
                mistIcon.setEnabled(true);
                airPurSwitch.setEnabled(true);
            }

            timerSwitch.setEnabled(true);
            timerSlider.setEnabled(true);

            nightLightSwitch.setEnabled(true);
            seekBarLayout.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so the first report after resuming may restart the countdown in updateCountDown.
        timerTicked = false;
        setLoading(true);
        // Repaints from the cached snapshot before asking for fresh status, so the screen is
        // filled before the network answers. The interval below emits on RxJava's computation
        // scheduler, so polls are published off the main thread and replies reach the UI through
        // runOnUiThread.
        refreshDevice(CommonUtils.getInstance().extractDeviceId(deviceId));
        requestSystemInfo();
        // Poll the device status every 30 seconds while visible
        refreshSubscription = Observable.interval(30L, TimeUnit.SECONDS)
                .subscribe((Consumer<Long>) tick -> requestSystemInfo());
    }

    /**
     * Publishes the status request only when getMqttStatus() returns 1; otherwise the call,
     * including a poll tick, sends nothing.
     */
    private void requestSystemInfo() {
        if (MqttSessionManager.getInstance().getMqttStatus() == 1) {
            Log.e(TAG, "COMMAND_HUMIDIFIER_SYSTEM_INFO");
            MqttSessionManager.getInstance().publishCommand(deviceId,
                    "get_sys_info", HumidifierV2Fragment.this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus stays registered from onStart to onStop, so removal and session events only
        // arrive while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // The countdown is cancelled but its reference is kept, so after a restart updateCountDown
        // goes through its non-null branches rather than its fresh-start branch.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        // Polling stops at pause, while EventBus events keep arriving until onStop.
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            refreshSubscription.dispose();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation(TAG, "onDestroy");
        super.onDestroy();
        // Cancels the countdown again in case onStop did not run first.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * A removal notification carries the removed device id in its title. On a match with this
     * screen's device, a message shows and the dashboard opens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification event) {
        Log.e(TAG, "RemovalEvent received. regId=" + event.getTitle());
        if (event.getTitle() != null && deviceId != null && deviceId.equals(event.getTitle())
                && getActivity() != null) {
            Toast.makeText(getActivity(), getString(
                    R.string.removed_device_message, event.getMessage()), Toast.LENGTH_LONG)
                    .show();
            startActivity(new Intent(getActivity(), DashBoardActivity.class));
        }
    }

    /**
     * A settings change carries a MAC as payload. The overlay is hidden for any such event, but
     * the screen repaints only for the shown device, which also clears the timeout flag. Nothing
     * repaints while device is still null, so this event cannot deliver the first snapshot.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionEvent(SessionEvent event) {
        if (event.getType() == SessionEventType.HUMIDIFIER_SETTINGS_CHANGE) {
            Log.i(TAG, "Humidifier device properties loaded");
            String mac = (String) event.getPayload();

            setLoading(false);
            if (mac != null && device != null && mac.equals(device.getDevice().getMacAddress())) {
                commandTimedOut = false;

                device = (HumidifierStatus) MqttSessionManager.getInstance().getDevice(mac);
                refreshDevice(mac);
            }
        } else if (event.getType() == SessionEventType.MQTT_COMMAND_TIMEOUT) {
            getActivity().runOnUiThread(() -> setLoading(false));
        }
    }

    /**
     * Every tap first passes the network and snapshot checks, including the hint overlay and the
     * info icon. Level icons act only in humidity mode 0 and when the level differs from the
     * current one, so repeated taps send nothing.
     */
    @Override
    public void onClick(View v) {
        if (!DeviceInfo.getInstance().isEnabled()) {
            Toast.makeText(getActivity(), AppContext.getContext().getResources().getString(R.string.internet_connection_down), Toast.LENGTH_SHORT).show();
        } else if (device != null) {
            switch (v.getId()) {
                case R.id.detail_hum_v2_hint_rl_main:
                    hintLayout.setVisibility(View.GONE);
                    break;
                case R.id.detail_hum_v2_img_auto:
                    if (device.getHumidityMode() == 0 && device.getMistLevel() != 4) {
                        mistLevel = 4;
                        sendCommand("set_mist_level&value=4");
                    }
                    break;
                case R.id.detail_hum_v2_img_lev1:
                    if (device.getHumidityMode() == 0 && device.getMistLevel() != 1) {
                        mistLevel = 1;
                        sendCommand("set_mist_level&value=1");
                    }
                    break;
                case R.id.detail_hum_v2_img_lev2:
                    if (device.getHumidityMode() == 0 && device.getMistLevel() != 2) {
                        mistLevel = 2;
                        sendCommand("set_mist_level&value=2");
                    }
                    break;
                case R.id.detail_hum_v2_img_lev3:
                    if (device.getHumidityMode() == 0 && device.getMistLevel() != 3) {
                        mistLevel = 3;
                        sendCommand("set_mist_level&value=3");
                    }
                    break;
                case R.id.detail_hum_v2_img_mist:
                    // The mist icon toggles the hot-mist flag: 1 sends 0 and anything else sends
                    // 1.
                    if (device.getHotMist() == 1) {
                        sendCommand("set_hotmist&value=0");
                    } else {
                        sendCommand("set_hotmist&value=1");
                    }
                    break;
                case R.id.detail_hum_v2_iv_baby_mode_info:
                    showBabyModeInfo();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the baby-mode info dialog, whose OK button dismisses it. Exceptions while showing are
     * printed and ignored.
     */
    private void showBabyModeInfo() {
        try {
            BabyModeInfoDialogFragment dialog = new BabyModeInfoDialogFragment();
            dialog.setOkClickListener(v ->
                    dialog.dismiss());
            dialog.show(getFragmentManager(), "Baby Mode Info Dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponseWithValue(String deviceId, String command, String value, String time, String rawCmd) {
        Log.d(TAG, "onCommandResponse mac=" + deviceId + "-command=" + command + "-value=" + value + "-time=" + time + "-rawCmd=" + rawCmd);

        // A reply for a detached fragment is dropped.
        if (getActivity() == null) return;

        try {
            getActivity().runOnUiThread(() -> {
                commandTimedOut = false;
                if (rawCmd != null && rawCmd.equals("get_sys_info")) {
                    // Repaints using the deviceId passed with the reply, which shadows the field.
                    refreshDevice(deviceId);
                } else {
                    if (value != null && value.equals("-1")) {
                        // Commands that are prefixes of power_on or power_off, and all set_timer
                        // commands, skip the revert but still show the toast.
                        if (!"power_on".startsWith(command)
                                && !"power_off".startsWith(command)
                                && !rawCmd.equals("set_timer&value=0")
                                && !rawCmd.contains("set_timer&value=")) {
                            if (rawCmd.equals("set_night_light_level&value=0")) {
                                setSwitchState(nightLightSwitch, true);
                                seekBarLayout.setVisibility(View.VISIBLE);
                            } else if (rawCmd.contains("set_night_light_level&value=")) {
                                setSwitchState(nightLightSwitch, false);
                                seekBarLayout.setVisibility(View.GONE);
                            } else if (rawCmd.equals("set_baby_mode&value=0")
                                    || rawCmd.contains("set_baby_mode&value=")) {
                                // Baby mode failures return before the toast; the finally block
                                // still hides the overlay.
                                return;
                            } else if (rawCmd.equals("set_humidity_value&value=0")) {
                                setSwitchState(humiditySwitch, true);
                                recyclerView.setVisibility(View.VISIBLE);
                                selectHumidityText.setVisibility(View.VISIBLE);
                            } else if (rawCmd.contains("set_humidity_value&value=")) {
                                setSwitchState(humiditySwitch, false);
                                recyclerView.setVisibility(View.GONE);
                                selectHumidityText.setVisibility(View.GONE);
                            } else if (rawCmd.equals("set_air_purification&value=0")) {
                                setSwitchState(airPurSwitch, true);
                            } else if (rawCmd.contains("set_air_purification&value=")) {
                                setSwitchState(airPurSwitch, false);
                            } else if (command.equals("clear_filter_life_timer")) {
                            }
                        }
                        Toast.makeText(getActivity(), AppContext.getContext().getResources().getString(R.string.connection_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The overlay hide is queued after the UI work above, so it runs after any revert
            // whether the reply arrived on the main thread or a background one.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> setLoading(false));
            }
        }
    }

    /**
     * Writes a local event with device, action name, value, current time and signed-in email;
     * onCreate reads the latest such event back.
     */
    private void logCommand(String mac, String command, String value) {
        Event event = new Event();
        event.setDeviceId(mac);
        event.setName(command);
        event.setValue(value);
        event.setTimeStamp(System.currentTimeMillis());
        event.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));
        serviceManager.insertEvent(event);
    }

    @Override
    public void onResponse(String deviceId, String command, String time, String rawCmd) {
        Log.d(TAG, "onCommandTimeout mac=" + deviceId + "-command=" + command + "-time=" + time + "-rawCmd=" + rawCmd);
        try {
            getActivity().runOnUiThread(() -> {
                setLoading(false);
                if (rawCmd.equals("get_sys_info")) {
                    // A second consecutive status timeout marks the device offline
                    if (commandTimedOut && device != null) {
                        device.setOffline();
                        device.getDevice().setAvailable(false);
                        refreshDevice(device.getDevice().getMacAddress());
                    }
                    commandTimedOut = true;
                } else {
                    if (!"power_on".startsWith(command)
                            && !"power_off".startsWith(command)) {
                        // set_timer&value=0 timing out re-checks the timer switch and shows its
                        // views; any other timer value unchecks and hides them.
                        if (rawCmd.equals("set_timer&value=0")) {
                            setSwitchState(timerSwitch, true);
                            setTimerViewsVisible(true);
                        } else if (rawCmd.contains("set_timer&value=")) {
                            setSwitchState(timerSwitch, false);
                            setTimerViewsVisible(false);
                        } else if (rawCmd.equals("set_night_light_level&value=0")) {
                            setSwitchState(nightLightSwitch, true);
                            seekBarLayout.setVisibility(View.VISIBLE);
                        } else if (rawCmd.contains("set_night_light_level&value=")) {
                            setSwitchState(nightLightSwitch, false);
                            seekBarLayout.setVisibility(View.GONE);
                        } else if (rawCmd.equals("set_baby_mode&value=0")
                                || rawCmd.contains("set_baby_mode&value=")) {
                        } else if (rawCmd.equals("set_humidity_value&value=0")) {
                            setSwitchState(humiditySwitch, true);
                            recyclerView.setVisibility(View.VISIBLE);
                            selectHumidityText.setVisibility(View.VISIBLE);
                        } else if (rawCmd.contains("set_humidity_value&value=")) {
                            setSwitchState(humiditySwitch, false);
                            recyclerView.setVisibility(View.GONE);
                            selectHumidityText.setVisibility(View.GONE);
                        } else if (rawCmd.equals("set_air_purification&value=0")) {
                            setSwitchState(airPurSwitch, true);
                        } else if (rawCmd.contains("set_air_purification&value=")) {
                            setSwitchState(airPurSwitch, false);
                        } else if (command.equals("clear_filter_life_timer")) {
                        }
                    }
                    Toast.makeText(getActivity(), AppContext.getContext().getResources().getString(R.string.error_message_timeout), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulls the reference after cancelling, so the next updateCountDown takes its fresh-start
     * branch.
     */
    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Same as setSwitchChecked: the switch changes without sending a command.
     */
    private void setSwitchState(SwitchCompat switchCompat, boolean state) {
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(state);
        switchCompat.setOnCheckedChangeListener(this);
    }

    /**
     * Keeps the local countdown in step with the device's minute-resolution reports without
     * restarting it on each poll. The time arrives in milliseconds, so 9000 s is passed as
     * 9,000,000.
     */
    private void updateCountDown(long timerRemaining, int interval) {
        // Zero or less stops any countdown and shows 00:00:00 in light gray.
        if (timerRemaining <= 0) {
            cancelTimer();
            timerValue.setText("00:00:00");
            timerValue.setTextColor(getActivity().getResources().getColor(R.color.lighter_gray));
            timerLabel.setTextColor(getActivity().getResources().getColor(R.color.lighter_gray));
        } else if (countDownTimer == null) {
            startCountDown(timerRemaining, interval);
        } else if (device.getTimerLeftMinute() == 0) {
            if (device.getTimerLeftHour() == (hoursLeft + 1)) {
                if (countDownTimer != null) {
                    if (minutesLeft == 59) {
                        if (!timerTicked) {
                            cancelTimer();
                            startCountDown(timerRemaining, interval);
                        }
                    } else {
                        cancelTimer();
                        startCountDown(timerRemaining, interval);
                    }
                } else {
                    cancelTimer();
                    startCountDown(timerRemaining, interval);
                }
            } else {
                cancelTimer();
                startCountDown(timerRemaining, interval);
            }
        } else if (!timerTicked) {
            cancelTimer();
            startCountDown(timerRemaining, interval);
        }
    }

    /**
     * Builds and starts a countdown, replacing the reference, so callers cancel the previous one
     * first. Each tick formats HH:MM:SS: 5,430,000 ms gives 1 h, 90 - 60 = 30 min and 5430 - 5400
     * = 30 s, shown as 01:30:30.
     */
    private void startCountDown(long timerRemaining, int interval) {
        countDownTimer = new CountDownTimer(timerRemaining, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Marks the tick and stores hours and minutes for updateCountDown's comparison.
                timerTicked = true;
                hoursLeft = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                minutesLeft = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));

                timerValue.setText(String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished), TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                ));
                timerValue.setTextColor(getActivity().getResources().getColor(R.color.main_blue));
                timerLabel.setTextColor(getActivity().getResources().getColor(R.color.main_blue));
            }

            @Override
            public void onFinish() {
                // A finished countdown shows zeros in gray, while a reported zero uses light gray.
                timerValue.setText("00:00:00");
                timerValue.setTextColor(getActivity().getResources().getColor(R.color.gray));
                timerLabel.setTextColor(getActivity().getResources().getColor(R.color.gray));
            }
        };
        countDownTimer.start();
    }

    /**
     * Disables and greys the four level icons and their labels and sets their off images. With a
     * false argument it also silently unchecks the humidity switch and sets the mist icon to off;
     * refreshDevice passes false for error or off and true while a humidity target or baby mode
     * holds.
     */
    private void setMistControlsDisabled(boolean humidBtnEnabled) {
        if (!humidBtnEnabled) {
            humiditySwitch.setOnCheckedChangeListener(null);
            humiditySwitch.setChecked(false);
            humiditySwitch.setOnCheckedChangeListener(this);
            mistIcon.setImageResource(R.drawable.hum_icon_mist_off);
        }
        levelIcon1.setEnabled(false);
        levelIcon2.setEnabled(false);
        levelIcon3.setEnabled(false);
        autoIcon.setEnabled(false);

        autoIcon.setImageResource(R.drawable.hum_icon_auto_off);
        levelIcon1.setImageResource(R.drawable.hum_icon_mist_1_off);
        levelIcon2.setImageResource(R.drawable.hum_icon_mist_2_off);
        levelIcon3.setImageResource(R.drawable.hum_icon_mist_3_off);

        level1Text.setEnabled(false);
        level2Text.setEnabled(false);
        level3Text.setEnabled(false);
        autoText.setEnabled(false);

        level1Text.setTextColor(getResources().getColor(R.color.lighter_gray));
        level2Text.setTextColor(getResources().getColor(R.color.lighter_gray));
        level3Text.setTextColor(getResources().getColor(R.color.lighter_gray));
        autoText.setTextColor(getResources().getColor(R.color.lighter_gray));
    }

    /**
     * Re-enables the level icons and labels only; their images and colors are set by the show
     * methods.
     */
    private void enableMistControls() {
        levelIcon1.setEnabled(true);
        levelIcon2.setEnabled(true);
        levelIcon3.setEnabled(true);
        autoIcon.setEnabled(true);
        level1Text.setEnabled(true);
        level2Text.setEnabled(true);
        level3Text.setEnabled(true);
        autoText.setEnabled(true);
    }

    /**
     * Sets warm or cold mist text and icon, then overrides the icon with the off image when the
     * mist level is 0. It reads device, so it needs a snapshot.
     */
    private void showMistState(boolean show) {
        if (show) {
            mistText.setText(AppContext.getContext().getString(R.string.warm_mist_on));
            mistIcon.setImageResource(R.drawable.hum_icon_mist_warm);
        } else {
            mistText.setText(AppContext.getContext().getString(R.string.warm_mist_off));
            mistIcon.setImageResource(R.drawable.hum_icon_cold_mist);
        }
        AppLog.debug("Mist_Level", String.valueOf(device.getHotMist()));
        if (device.getMistLevel() == 0) {
            mistIcon.setImageResource(R.drawable.hum_icon_mist_off);
        }
    }

    /**
     * Highlights level 1: its icon is warm or cold by the flag, the other icons are off, its label
     * is blue and the rest light gray. The level 2, level 3 and auto methods follow the same
     * pattern.
     */
    private void showLevel1Active(boolean show) {
        if (show) {
            mistText.setText(AppContext.getContext().getString(R.string.warm_mist_on));
            mistIcon.setImageResource(R.drawable.hum_icon_mist_warm);
            autoIcon.setImageResource(R.drawable.hum_icon_auto_off);
            levelIcon1.setImageResource(R.drawable.hum_icon_warm_mist_1);
            levelIcon2.setImageResource(R.drawable.hum_icon_mist_2_off);
            levelIcon3.setImageResource(R.drawable.hum_icon_mist_3_off);
        } else {
            mistText.setText(AppContext.getContext().getString(R.string.warm_mist_off));
            mistIcon.setImageResource(R.drawable.hum_icon_cold_mist);
            autoIcon.setImageResource(R.drawable.hum_icon_auto_off);
            levelIcon1.setImageResource(R.drawable.hum_icon_cold_mist_1);
            levelIcon2.setImageResource(R.drawable.hum_icon_mist_2_off);
            levelIcon3.setImageResource(R.drawable.hum_icon_mist_3_off);
        }

        level1Text.setTextColor(getResources().getColor(R.color.main_blue));
        level2Text.setTextColor(getResources().getColor(R.color.lighter_gray));
        level3Text.setTextColor(getResources().getColor(R.color.lighter_gray));
        autoText.setTextColor(getResources().getColor(R.color.lighter_gray));
    }

    /**
     * Level 2 active: only the second icon uses the warm or cold image.
     */
    private void showLevel2Active(boolean show) {
        if (show) {
            mistText.setText(AppContext.getContext().getString(R.string.warm_mist_on));
            mistIcon.setImageResource(R.drawable.hum_icon_mist_warm);
            autoIcon.setImageResource(R.drawable.hum_icon_auto_off);
            levelIcon1.setImageResource(R.drawable.hum_icon_mist_1_off);
            levelIcon2.setImageResource(R.drawable.hum_icon_warm_mist_2);
            levelIcon3.setImageResource(R.drawable.hum_icon_mist_3_off);
        } else {
            mistText.setText(AppContext.getContext().getString(R.string.warm_mist_off));
            mistIcon.setImageResource(R.drawable.hum_icon_cold_mist);
            autoIcon.setImageResource(R.drawable.hum_icon_auto_off);
            levelIcon1.setImageResource(R.drawable.hum_icon_mist_1_off);
            levelIcon2.setImageResource(R.drawable.hum_icon_cold_mist_2);
            levelIcon3.setImageResource(R.drawable.hum_icon_mist_3_off);
        }

        level1Text.setTextColor(getResources().getColor(R.color.lighter_gray));
        level2Text.setTextColor(getResources().getColor(R.color.main_blue));
        level3Text.setTextColor(getResources().getColor(R.color.lighter_gray));
        autoText.setTextColor(getResources().getColor(R.color.lighter_gray));
    }

    /**
     * Level 3 active: only the third icon uses the warm or cold image.
     */
    private void showLevel3Active(boolean show) {
        if (show) {
            mistText.setText(AppContext.getContext().getString(R.string.warm_mist_on));
            mistIcon.setImageResource(R.drawable.hum_icon_mist_warm);
            autoIcon.setImageResource(R.drawable.hum_icon_auto_off);
            levelIcon1.setImageResource(R.drawable.hum_icon_mist_1_off);
            levelIcon2.setImageResource(R.drawable.hum_icon_mist_2_off);
            levelIcon3.setImageResource(R.drawable.hum_icon_warm_mist_3);
        } else {
            mistText.setText(AppContext.getContext().getString(R.string.warm_mist_off));
            mistIcon.setImageResource(R.drawable.hum_icon_cold_mist);
            autoIcon.setImageResource(R.drawable.hum_icon_auto_off);
            levelIcon1.setImageResource(R.drawable.hum_icon_mist_1_off);
            levelIcon2.setImageResource(R.drawable.hum_icon_mist_2_off);
            levelIcon3.setImageResource(R.drawable.hum_icon_cold_mist_3);
        }

        level1Text.setTextColor(getResources().getColor(R.color.lighter_gray));
        level2Text.setTextColor(getResources().getColor(R.color.lighter_gray));
        level3Text.setTextColor(getResources().getColor(R.color.main_blue));
        autoText.setTextColor(getResources().getColor(R.color.lighter_gray));
    }

    /**
     * Auto active: the auto icon uses the warm or cold image, and all three level icons use the
     * level-1 off image.
     */
    private void showAutoActive(boolean show) {
        if (show) {
            mistText.setText(AppContext.getContext().getString(R.string.warm_mist_on));
            mistIcon.setImageResource(R.drawable.hum_icon_mist_warm);
            autoIcon.setImageResource(R.drawable.hum_icon_warm_mist_auto);
            levelIcon1.setImageResource(R.drawable.hum_icon_mist_1_off);
            levelIcon2.setImageResource(R.drawable.hum_icon_mist_1_off);
            levelIcon3.setImageResource(R.drawable.hum_icon_mist_1_off);
        } else {
            mistText.setText(AppContext.getContext().getString(R.string.warm_mist_off));
            mistIcon.setImageResource(R.drawable.hum_icon_cold_mist);
            autoIcon.setImageResource(R.drawable.hum_icon_cold_mist_auto);
            levelIcon1.setImageResource(R.drawable.hum_icon_mist_1_off);
            levelIcon2.setImageResource(R.drawable.hum_icon_mist_1_off);
            levelIcon3.setImageResource(R.drawable.hum_icon_mist_1_off);
        }

        level1Text.setTextColor(getResources().getColor(R.color.lighter_gray));
        level2Text.setTextColor(getResources().getColor(R.color.lighter_gray));
        level3Text.setTextColor(getResources().getColor(R.color.lighter_gray));
        autoText.setTextColor(getResources().getColor(R.color.main_blue));
    }

    /**
     * Shows the air-filter dialog unless one with the same tag is already in the fragment manager,
     * so polls that keep reporting a high filter timer do not stack dialogs. Cancel only
     * dismisses; confirm logs "0", swaps the warning for the status view, dismisses and sends
     * clear_filter_life_timer. Exceptions are logged.
     */
    public void showAirFilterChangeWarning() {
        try {
            if (getFragmentManager() != null
                    && getFragmentManager().findFragmentByTag("Low Water Dialog") != null) {
                return;
            }
            AirFilterChangeDialogFragment dialog = new AirFilterChangeDialogFragment();
            dialog.setListeners(v -> dialog.dismiss(),
                    v -> {
                        logCommand(deviceId, "action_air_filter_change", "0");
                        statusView.setVisibility(View.VISIBLE);
                        airFilterWarningView.setVisibility(View.GONE);
                        dialog.dismiss();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() ->
                                    sendCommand("clear_filter_life_timer"));
                        }
                    });
            dialog.show(getFragmentManager(), "Low Water Dialog");
        } catch (Exception ex) {
            Log.d(TAG, " airFilterChangeDetected : " + ex.getMessage());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!DeviceInfo.getInstance().isEnabled()) {
            Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.internet_connection_down), Toast.LENGTH_SHORT).show();
            buttonView.setChecked(!isChecked);
            return;
        }
        if (device == null) {
            buttonView.setChecked(!isChecked);
            return;
        }
        switch (buttonView.getId()) {
            case R.id.detail_hum_v2_sw_air_pur:
            // The row's air-purification id shares the same command.
            case R.id.layout_row_hum_v2_db_rl_air_pur:
                if (isChecked) {
                    sendCommand("set_air_purification&value=1");
                } else {
                    sendCommand("set_air_purification&value=0");
                }
                break;
            case R.id.detail_hum_v2_sw_baby_mode:
                if (isChecked) {
                    sendCommand("set_baby_mode&value=1");
                } else {
                    sendCommand("set_baby_mode&value=0");
                }
                break;
            case R.id.detail_hum_v2_sw_humidity:
                // On sends 30, the lowest target and index 0 in refreshDevice's (target - 30) / 5;
                // off sends 0, which the reply handlers treat as the turn-off when reverting.
                if (isChecked) {
                    sendCommand("set_humidity_value&value=30");
                } else {
                    sendCommand("set_humidity_value&value=0");
                }
                break;
            case R.id.detail_hum_v2_sw_night_light:
                if (isChecked) {
                    // On sends 20, the same as maxNightLight; off sends 0.
                    sendCommand("set_night_light_level&value=20");
                } else {
                    sendCommand("set_night_light_level&value=0");
                }
                break;
            case R.id.detail_hum_v2_sw_timer:
                // Timer on works only while status is 1: the slider is shown and enabled, and if
                // no timer is running (0 or -1) one starts with value 1. With a timer already
                // running it just stays checked. Any other status unchecks the switch.
                if (isChecked) {
                    if (humidifierStatus == 1) {
                        timerSlider.setEnable(true);
                        setTimerViewsVisible(true);
                        if ((timerRemaining == 0) || (timerRemaining == -1)) {
                            timerDuration = 1;
                            sendCommand("set_timer&value=" + timerDuration);
                        } else {
                            timerSwitch.setChecked(true);
                        }
                    } else {
                        timerSwitch.setChecked(false);
                    }
                } else {
                    // Timer off stops the local countdown and hides the slider; set_timer&value=0
                    // goes out only when a timer is running or its state is unknown.
                    cancelTimer();
                    timerSlider.setEnable(false);
                    setTimerViewsVisible(false);
                    if ((timerRemaining > 0) || (timerRemaining == -1)) {
                        timerDuration = 0;
                        sendCommand("set_timer&value=" + timerDuration);
                    }
                }
                break;
        }
    }

    /**
     * Shared sender for switch and icon commands: it shows the overlay and publishes with this
     * fragment as callback, and does nothing before the first snapshot.
     */
    private void sendCommand(String command) {
        if (device != null) {
            setLoading(true);
            deviceManager.publishCommand(deviceId, command, HumidifierV2Fragment.this);
        }
    }

    /**
     * Dragging sends nothing; the level is sent once, when the drag ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sends the final seek-bar position, 0 to 20. A reply of -1 for a nonzero level turns the
     * night-light switch off and hides the slider.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (device != null) {
            setLoading(true);
            deviceManager.publishCommand(deviceId, "set_night_light_level&value=" + seekBar.getProgress(),
                    HumidifierV2Fragment.this);
        }
    }
}
