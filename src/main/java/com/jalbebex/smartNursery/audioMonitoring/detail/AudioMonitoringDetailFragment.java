/*
 * Drives the detail screen for one audio-monitoring device. The screen shows the device's online,
 * reboot and power state, a light switch that sends LED commands, and an audio-monitoring switch
 * that binds TalkbackService to stream sound. Commands go out through
 * MqttSessionManager.publishCommand keyed by regId, and replies come back through the
 * CommandCallback methods, which hop to the UI thread to hide the loader, apply settings or report
 * failure. EventBus subscriptions are registered in onResume and dropped in onStop; they carry
 * session, noise, removal, setup, talkback and audio-error events, and several of them end in
 * refreshDeviceUi, which redraws everything from the shared device field. Audio state lives in
 * talkbackService, monitoringActive and shouldRestoreAudio: play binds or re-modes the service,
 * disableMonitoring unbinds it, and isPlaying reads the service mode. setRegId, or a saved bundle,
 * must supply regId before onActivityCreated and onResume look the device up.
 */
package com.jalbebex.smartNursery.audioMonitoring.detail;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.p2p.P2pConnectTask;
import com.jalbebex.framework.service.p2p.P2pSessionManager;
import com.jalbebex.smartNursery.callbacks.IconStateListener;
import com.jalbebex.smartNursery.callbacks.PlayerControl;
import com.jalbebex.smartNursery.callbacks.VideoControl;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.audioMonitoring.soundLog.SoundLogActivity;
import com.jalbebex.smartNursery.event.AudioSessionErrorEvent;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.event.Response;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.model.RecordingInfo;
import com.jalbebex.smartNursery.projector.talkback.TalkbackEvent;
import com.jalbebex.smartNursery.projector.talkback.TalkbackEventType;
import com.jalbebex.smartNursery.projector.talkback.TalkbackService;
import com.jalbebex.smartNursery.projector.talkback.TalkbackState;
import com.jalbebex.smartNursery.projector.view.DialogHelper;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.NoiseEventsController;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.view.MirroredSwitch;
import com.jalbebex.smartnursery.R;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Implements MqttSessionManager.CommandCallback, so sendCommand passes this fragment and replies
 * land in onResponseWithValue or onResponse. The host activity must implement IconStateListener,
 * because onCreateView calls hostCallbacks without a null check.
 */
public class AudioMonitoringDetailFragment extends Fragment implements View.OnClickListener
        , PlayerControl, VideoControl, MqttSessionManager.CommandCallback {
    private static final String TAG = "DetailAudioFragment";
    /**
     * Bundle key under which onSaveInstanceState stores regId and onActivityCreated reads it back,
     * but only when the field is still null or empty.
     */
    private static final String REG_ID_KEY = "reg_id";
    private TextView onlineStatus;
    /**
     * Assigned in onAttach only when the context implements IconStateListener; otherwise it stays
     * as it was.
     */
    private IconStateListener hostCallbacks;
    /**
     * Recomputed on every refreshDeviceUi from the "reboot_device_id" preference; while true the
     * status reads "connecting" and the loader stays up.
     */
    private boolean rebooting = false;
    private View rootView;
    private TextView descriptionTV;
    private ImageView soundStatus;
    private TextView audioStreamInfo;
    /**
     * Gate checked first by play and disableMonitoring; when false both return without touching
     * the service.
     */
    private boolean allowAudio = true;
    private AudioMonitoringDevice device;
    /**
     * Derived from regId through extractDeviceId in setRegId and on restore; used for the
     * MqttSessionManager lookup and to match session event payloads.
     */
    private String deviceKey;
    private String regId;
    private String apiKey;
    /**
     * Set by setOnline; bindViews shows the online label when true, and refreshDeviceUi consumes
     * it once (sets it back to false) to schedule a single delayed audio check.
     */
    private boolean online = false;
    /**
     * While true, setLoadingVisible(false) leaves the loader showing.
     */
    private boolean keepLoading = false;
    private ImageView prgDevice;
    private RelativeLayout loadingLayout;
    private Animation loadingAnimation;
    private ImageView soundLogBtn;
    /**
     * True from play until disableMonitoring; onActivityCreated rebinds the service when this is
     * true but the service reference is null, e.g. after onDestroyView unbound it on a retained
     * instance.
     */
    private boolean monitoringActive = false;
    private String deviceName = "";

    private SharedPreferenceManager preferences;
    private DeviceDatabase serviceManager;
    //Noise events
    private int eventIndex = 0;
    private TextView nameTV;
    /**
     * Local-day bounds passed to every loadEvents call, so only events from the day the view was
     * created are requested.
     */
    private long dayStartMillis, dayEndMillis;
    private DateTimeFormatter dateFormatter;
    /**
     * Created empty in onCreateView and handed by reference to each loadEvents call.
     */
    private ArrayList<Long> noiseEvents;
    /**
     * Makes the noise header load events only on its first click for this instance.
     */
    private boolean noiseHeaderClicked = false;
    private View audioItems;
    private RelativeLayout lightHeader, audioHeader;
    private SwitchCompat lightSwitch;
    private MirroredSwitch audioSwitchMonitor;
    private TextView latestEventTime;
    private long createdAtMillis = Calendar.getInstance().getTimeInMillis();
    /**
     * Copied from device.getDevice().getId() in refreshDeviceUi and passed along to loadEvents.
     */
    private int signalStrength;


    /**
     * Created in onCreateView on the main thread, so its posted work (the delayed audio check and
     * the retry-failure toast) runs there.
     */
    private Handler handler;
    /**
     * Records that monitoring should come back; set on connection loss, going offline, release and
     * play, and consumed on the next DEVICE_SETTINGS_CHANGE when neither melody nor two-way talk
     * is active.
     */
    public boolean shouldRestoreAudio = false;
    /**
     * Mode that onServiceConnected applies through setMode once a fresh binding arrives.
     */
    private TalkbackState talkbackMode = TalkbackState.MONITORING_ONLY;
    /**
     * Keeps showMelodyNotice from showing its dialog again until something resets it to false.
     */
    private boolean melodyShown = false;
    /**
     * Non-null only between onServiceConnected and one of the unbind paths; volatile makes each
     * write visible to any thread that later reads it.
     */
    private volatile TalkbackService talkbackService;
    //Number of retries left when audio connection error
    private int talkBackRetriesLeft = 3;
    /**
     * Handle to the 20-second settings poll; disposed in onPause and before each new subscription
     * in onResume, so at most one poll runs.
     */
    private Disposable pollEventsSubs;
    /**
     * True from a user light toggle until a failed led_set reply; while true refreshDeviceUi does
     * not overwrite the light switch with the device state.
     */
    private boolean lightProcessing = false;
    /**
     * True if the device was unavailable when first resolved; the next DEVICE_SETTINGS_CHANGE with
     * neither melody nor monitoring running then starts monitoring.
     */
    private boolean firstAppearOffline = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.error(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false leaves attaching the inflated view to the fragment manager.
        rootView = inflater.inflate(R.layout.detail_audio_monitoring_fragment, container, false);
        DeviceInfo.getInstance().setAddress(TAG);
        AppLog.debug(TAG, "onCreateView");
        preferences = SharedPreferenceManager.getInstance();
        preferences.remove2("latest_melody");
        preferences.remove2("latest_light_switch");
        // May be null when no key is stored; it is only forwarded to loadEvents.
        apiKey = preferences.getString("api_key", null);
        // Required so onCreateOptionsMenu is called for this fragment.
        this.setHasOptionsMenu(true);
        dateFormatter = DateTimeFormat
                .forPattern("yyyy-MM-dd'T'HH:mm:ss");
        dateFormatter.withZone(DateTimeZone.UTC);
        // withTimeAtStartOfDay gives the first valid instant of the day, which also works in zones
        // where local midnight does not exist.
        DateTime today = DateTime.now(DateTimeZone.forID(new DateTime().getZone().getID()));
        DateTime dateStartTime = today.withTimeAtStartOfDay();
        // The end is the next day's start rather than start plus 24 hours, so a 23- or 25-hour DST
        // day is still covered exactly.
        DateTime dateEndTime = today.plusDays(1).withTimeAtStartOfDay();
        dayStartMillis = dateStartTime.getMillis();
        dayEndMillis = dateEndTime.getMillis();
        noiseEvents = new ArrayList<>();
        // A retained instance keeps regId, device and the service binding across configuration
        // changes; onCreateView still runs each time, so view fields are rebound.
        setRetainInstance(true);
        handler = new Handler();
        // Depends on onAttach having set hostCallbacks; the host gets a settings icon and is told
        // to show it.
        hostCallbacks.setIcon(getActivity().getResources().getDrawable(R.drawable.icon_setting));
        hostCallbacks.toggle(true);
        latestEventTime = (TextView) rootView.findViewById(R.id.tvLatestEventTime);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes the cast throw; the exception is
        // swallowed and hostCallbacks is left unchanged.
        try {
            hostCallbacks = (IconStateListener) context;
        } catch (Exception ex) {

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        serviceManager = DeviceDatabase.getInstance();
        AppLog.debug(TAG, "on activity created == null ? " + (savedInstanceState == null));
        // A regId already set through setRegId wins over the bundle; the bundle only fills an
        // empty field.
        if (savedInstanceState != null && (regId == null || regId.equals(""))) {
            regId = savedInstanceState.getString(REG_ID_KEY, "");
            deviceKey = CommonUtils.getInstance().extractDeviceId(regId);
        }
        if (deviceKey != null) {
            // The cast assumes the session manager keeps an AudioMonitoringDevice under this key;
            // null means the device is not known yet.
            device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDevice(deviceKey);
            if (device != null) {
                DeviceInfo.getInstance().setName(device.getSessionKey());
                deviceName = device.getDevice().getName();
                melodyShown = false;
                // Example: the device is not available here, so the flag is true, and the first
                // settings-change event with nothing playing calls play.
                firstAppearOffline = !device.getDevice().isAvailable();
            }
        }


        // Views are bound here, after the device lookup, rather than in onCreateView.
        bindViews(rootView);
        // Restarts the stream after view recreation when monitoring was on but onDestroyView had
        // unbound the service.
        if (monitoringActive && talkbackService == null) {
            play();
        }
    }

    @Override
    public void onDestroyView() {
        AppLog.debug(TAG, "On destroy view");
        // The service was bound through the activity, so it is unbound through it;
        // monitoringActive is left as it is so onActivityCreated can rebind.
        if (talkbackService != null && getActivity() != null) {
            Log.w(TAG, "Unbind talkback service");
            getActivity().unbindService(serviceConnection);
            talkbackService = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        AppLog.debug(TAG, "On stop");
        if (talkbackService != null) {
            // Stops service events and bus delivery while stopped; onResume switches both back on.
            talkbackService.setSendEvents(false);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /**
     * Delivered on the main thread; the event's name field carries the regId of the device that
     * heard the noise.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoiseEvent(RecordingInfo noiseEvent) {
        AppLog.debug(TAG, "onNoiseEvent_regId=" + noiseEvent.getName() + "-eventType=" + noiseEvent.getCount() + "-eventTime=" + noiseEvent.getSize());
        // Events for devices outside the session manager's list are dropped before the regId
        // comparison.
        if (MqttSessionManager.getInstance().getDeviceById(noiseEvent.getName()) == null) {
            AppLog.warn(TAG, "device not in device list, no need to show noise popup, regId: " + noiseEvent.getName());
            return;
        }

        // Only this screen's device triggers a reload of today's events and the latest-event
        // label.
        if (noiseEvent.getName() != null && regId != null && noiseEvent.getName().equals(regId)) {
            NoiseEventsController.getInstance().loadEvents(getActivity(), noiseEvents, apiKey, regId, eventIndex, dayStartMillis, dayEndMillis
                    , latestEventTime, signalStrength);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetupEvent(Response setupResponse) {
        // The response message carries a regId; an empty one is ignored.
        if (!TextUtils.isEmpty(setupResponse.getMessage())) {
            AppLog.debug(TAG, "SetupEvent received. regId: " + setupResponse.getMessage());
            // Published on a new thread with a null callback, so no reply handler runs for this
            // request; the UI refresh below does not wait for it.
            new Thread(() ->
                    MqttSessionManager.getInstance().publishCommand(setupResponse.getMessage()
                            , "get_projector_setting", null)).start();
            refreshDeviceUi();
            setLoadingVisible(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification ntf) {
        // The notification title carries the regId of the removed device.
        if (CommonUtils.isSameDevice(device, ntf.getTitle())) {
            AppLog.debug(TAG, "RemovalEvent received. regId=" + ntf.getTitle());
            if (getActivity() != null) {
                // The stream is stopped before the activity stack is cleared.
                if (isPlaying()) {
                    disableMonitoring();
                }
                Toast.makeText(getActivity(), getString(R.string.removed_device_message, ntf.getMessage()), Toast.LENGTH_LONG).show();
                // finishAffinity closes the activities of this task, and a fresh dashboard is then
                // started.
                getActivity().finishAffinity();
                startActivity(new Intent(getActivity(), DashBoardActivity.class));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSession(SessionEvent sessionEvent) {
        Object payload = sessionEvent.getPayload();

        // On connection loss: remember to restore monitoring, reset the device's settings, whiten
        // the sound indicator, redraw, stop the poll by calling onPause directly, and tear down
        // the service.
        if (sessionEvent.getType() == SessionEventType.MQTT_CONNECTION_LOST) {
            AppLog.debug(TAG, "session event type: " + sessionEvent.getType());
            if (isPlaying()) {
                // Clearing this dashboard flag keeps onResume from scheduling its delayed audio
                // check; shouldRestoreAudio carries the intent instead.
                DashBoardActivity.shouldStartAudio = false;
                shouldRestoreAudio = true;
            }
            if (device != null) {
                device.resetSettings();
                soundStatus.setColorFilter(AppContext.getContext().getResources().getColor(R.color.white));
            }
            refreshDeviceUi();
            onPause();
            destroyTalkback();
        }
        // The remaining types apply only when the payload equals deviceKey; the device is fetched
        // again so the code below reads the manager's current object.
        if (payload != null && deviceKey != null && payload.toString().equals(deviceKey)) {
            device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDevice(deviceKey);
            if (sessionEvent.getType() == SessionEventType.DEVICE_SETTINGS_CHANGE) {
                // Clears the reboot marker so the refreshDeviceUi call below stops showing
                // "connecting".
                SharedPreferenceManager.getInstance().putString2("reboot_device_id", null);
                AppLog.debug(TAG, "melody on:" + isMelodyPlaying()
                        + ", AM on: " + isPlaying() + ", light on: " + (device != null && device.isLightOn())
                        + ", should restore AM: " + shouldRestoreAudio + ", talking back: " + DashBoardActivity.isTalkingBack);

                // Melody and monitoring do not run together; isMelodyPlaying reads
                // device.isEnabled, and with a melody on the service is torn down.
                if (isMelodyPlaying()) {
                    //when melody is on, audio monitoring is switched off
                    if (isPlaying()) {
                        showMelodyNotice();
                    }
                    destroyTalkback();
                } else {
                    // Restoring is skipped while the dashboard reports two-way talk in progress;
                    // otherwise the melody notice may show again later.
                    if (!DashBoardActivity.isTalkingBack) {
                        melodyShown = false;
                        if (shouldRestoreAudio) {
                            if (audioSwitchMonitor != null) {
                                audioSwitchMonitor.setCheckedSilently(true);
                            }
                            play();
                            shouldRestoreAudio = false;
                        }
                    }
                }

                // Cases: flag false stays false; flag true with melody or monitoring on is cleared
                // without playing; flag true with nothing on calls play and the flag is left
                // unchanged.
                if (!firstAppearOffline || isMelodyPlaying() || isPlaying()) {
                    firstAppearOffline = false;
                } else {
                    play();
                    Log.d(TAG, "Enable AM because first time projector appear offline");
                }
                if (device != null) {
                    // Stores the event's uuid under the same property key that applySettingResult
                    // writes.
                    device.getProperties().put("get_projector_setting", sessionEvent.getUuid());
                }
                refreshDeviceUi();
            } else if (sessionEvent.getType() == SessionEventType.MQTT_CONNECTED) {
                // A reconnect replays onResume, which re-registers on the bus, reloads events,
                // requests settings and restarts the poll.
                onResume();
            } else if (sessionEvent.getType() == SessionEventType.DEVICE_TALK_BACK) {
                // For DEVICE_TALK_BACK the uuid field carries the value: "1" sets talkback mode 1,
                // any other non-null value sets 0, and null changes nothing.
                String value = sessionEvent.getUuid();
                Log.w(TAG, "value=" + value);
                if (value != null) {
                    if (device != null) {
                        if (value.equals("1")) {
                            device.setTalkbackMode(1);
                        } else {
                            device.setTalkbackMode(0);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(TAG, "more than one device : " + SharedPreferenceManager.getInstance().getBoolean("add_second_device", false));
        // The flag is consumed once: removed first, then a back press leaves this screen.
        if (SharedPreferenceManager.getInstance().getBoolean("add_second_device", false)) {
            SharedPreferenceManager.getInstance().remove2("add_second_device");
            if (getActivity() != null) {
                Log.e(TAG, "back pressed after add device");
                getActivity().onBackPressed();
            }
        }
        // Looked up by regId, unlike onActivityCreated which uses deviceKey; null sends the user
        // back to the dashboard.
        device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDeviceById(regId);
        if (device == null) {
            AppLog.error(TAG, "Device null, go back to dashboard");
            returnToDashboard();
        }
        // Guarded because onResume can run again through MQTT_CONNECTED, and EventBus throws when
        // the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        NoiseEventsController.getInstance().loadEvents(getActivity(), noiseEvents, apiKey, regId, eventIndex, dayStartMillis, dayEndMillis, latestEventTime, signalStrength);
        // A one-shot dashboard flag: cleared, then a settings request with no callback plus the
        // delayed audio check. Otherwise a settings request goes out only when getMqttStatus
        // returns 1, and sendCommand's loader waits for the reply.
        if (DashBoardActivity.shouldStartAudio) {
            DashBoardActivity.shouldStartAudio = false;
            if (regId != null) {
                MqttSessionManager.getInstance().publishCommand(regId, "get_projector_setting", null);
            }
            scheduleAudioCheck();
        } else if (MqttSessionManager.getInstance().getMqttStatus() == 1) {
            sendCommand("get_projector_setting");
        }
        if (pollEventsSubs != null && !pollEventsSubs.isDisposed()) {
            pollEventsSubs.dispose();
        }
        // Observable.interval emits on RxJava's computation scheduler, so refreshProjectorSettings
        // runs off the main thread; its replies reach the UI through runOnUiThread in the
        // callbacks.
        pollEventsSubs = Observable.interval(20, TimeUnit.SECONDS)
                .subscribe(tick -> refreshProjectorSettings());
        refreshDeviceUi();
        // Regains audio focus and resumes service events, undoing what onStop switched off.
        if (talkbackService != null) {
            talkbackService.requestAudioFocus();
            talkbackService.setSendEvents(true);
        }
    }

    /**
     * Does nothing when detached; otherwise it stops monitoring, shows a toast naming the device,
     * clears the task and starts the dashboard.
     */
    private void returnToDashboard() {
        if (getActivity() != null) {
            if (isPlaying()) {
                disableMonitoring();
            }
            Toast.makeText(getActivity(), getString(R.string.device_is_not_in_account, deviceName), Toast.LENGTH_LONG).show();
            getActivity().finishAffinity();
            startActivity(new Intent(getActivity(), DashBoardActivity.class));
        }
    }

    /**
     * Passes this as the callback, so a timeout reaches onResponse and can mark the device
     * offline.
     */
    private void refreshProjectorSettings() {
        if (MqttSessionManager.getInstance().getMqttStatus() == 1) {
            MqttSessionManager.getInstance().publishCommand(regId, "get_projector_setting", this);
        }
    }

    /**
     * Runs 2000 ms later on the main handler. Cases: no device, nothing; unavailable, log only;
     * melody on, request settings; already playing, play again to reassert mode; switch off, show
     * the items and play; switch on but not playing, nothing.
     */
    private void scheduleAudioCheck() {
        handler.postDelayed(() -> {
            preferences.getBoolean("am_status_on_" + regId, false);
            if (device != null) {
                Log.i(TAG, "Device status " + device.getDisplayStatus());
                if (device.getDevice().isAvailable()) {

                    if (!isMelodyPlaying()) {
                        if (isPlaying()) {
                            play();
                        } else {
                            if (!audioSwitchMonitor.isChecked()) {
                                Log.d(TAG, "start opening AM");
                                setAudioItemsVisible(allowAudio);
                                play();
                            } else {
                                Log.d(TAG, "AM in already on");
                            }

                        }
                    } else {
                        sendCommand("get_projector_setting");
                        Log.d(TAG, "Melody is playing, do not open AM");
                    }

                } else {
                    Log.w(TAG, "Device is not online, do not open AM");
                }
            }
        }, 2000);
    }


    @Override
    public void onDestroy() {
        AppLog.error(TAG, "onDestroy");
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Stops monitoring on destroy; disableMonitoring only touches the activity when a service
        // is bound.
        disableMonitoring();
        preferences.remove2("latest_melody");
    }

    /**
     * Called by the host before the fragment is shown; deviceKey is derived here so both stay in
     * step.
     */
    public void setRegId(String regId) {
        this.regId = regId;
        this.deviceKey = CommonUtils.getInstance().extractDeviceId(this.regId);
    }

    public void setOnline(boolean online) {
        this.online = online;

    }

    @Override
    public void onClick(View view) {
        // Each colour button sends led_set with modes 1 to 7 in the order of the views; the light
        // switch uses mode 1 to turn on and 0 to turn off.
        switch (view.getId()) {
            case R.id.img_red_light:
                sendCommand("led_set&value=mood_light&mode=1");
                break;
            case R.id.img_orange_light:
                sendCommand("led_set&value=mood_light&mode=2");
                break;
            case R.id.img_yellow_light:
                sendCommand("led_set&value=mood_light&mode=3");
                break;
            case R.id.img_green_light:
                sendCommand("led_set&value=mood_light&mode=4");
                break;
            case R.id.img_blue_light:
                sendCommand("led_set&value=mood_light&mode=5");
                break;
            case R.id.img_purple_light:
                sendCommand("led_set&value=mood_light&mode=6");
                break;
            case R.id.img_random:
                sendCommand("led_set&value=mood_light&mode=7");
                break;
            case R.id.noise_header:
                // Only the first click loads events; later clicks do nothing.
                if (!noiseHeaderClicked) {
                    noiseHeaderClicked = true;
                    NoiseEventsController.getInstance().loadEvents(getActivity(), noiseEvents, apiKey, regId, eventIndex, dayStartMillis, dayEndMillis
                            , latestEventTime, signalStrength);
                }
                break;
            case R.id.iv_sound_log:
                // SoundLogActivity receives the device's regId under "reg_id_extra".
                Intent landIntent = new Intent(getActivity(), SoundLogActivity.class);
                landIntent.putExtra("reg_id_extra", regId);
                startActivity(landIntent);
                break;

        }
    }

    private void bindViews(View rootView) {
        RelativeLayout rlLoadingPanel = (RelativeLayout) rootView.findViewById(R.id.layout_loading);
        this.loadingLayout = rlLoadingPanel;

        nameTV = (TextView) rootView.findViewById(R.id.detail_audio_monitoring_tv_name);
        onlineStatus = (TextView) rootView.findViewById(R.id.tv_status);
        audioStreamInfo = (TextView) rootView.findViewById(R.id.tv_audio_stream_info);
        // Sets the label only when online is true; refreshDeviceUi later rewrites it from the
        // device state.
        if (online) {
            onlineStatus.setText(getString(R.string.online));
            onlineStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable, 0, 0, 0);
        }
        descriptionTV = (TextView) rootView.findViewById(R.id.list_item_group_audio_monitoring_tv_des);
        descriptionTV.setVisibility(View.GONE);

        prgDevice = (ImageView) rootView.findViewById(R.id.prg_device);
        loadingAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.loading);
        soundStatus = (ImageView) rootView.findViewById(R.id.detail_audio_monitoring_img_sound_status);
        setupLightAndAudioControls(rootView);

        NoiseEventsController.getInstance().bindViews(rootView);
    }

    /**
     * Reports regId as the source for the PlayerControl/VideoControl caller.
     */
    @Override
    public String getSource() {
        return regId;
    }

    private void setupLightAndAudioControls(View rootView) {
        soundLogBtn = (ImageView) rootView.findViewById(R.id.iv_sound_log);
        soundLogBtn.setOnClickListener(this);

        // light
        lightHeader = (RelativeLayout) rootView.findViewById(R.id.light_header);
        TextView tvHeader = (TextView) lightHeader.findViewById(R.id.tv_group);
        ImageButton groupIcon = (ImageButton) lightHeader.findViewById(R.id.img_icon_group);
        tvHeader.setText(getString(R.string.light));
        groupIcon.setImageResource(R.drawable.lights);
        groupIcon.setOnClickListener(this);

        lightSwitch = (SwitchCompat) lightHeader.findViewById(R.id.switch_header);

        lightHeader.setOnClickListener(this);


        // Acts only when the new state differs from the device's reported light state, so
        // refreshDeviceUi setting the switch to the device value sends nothing. Example: light
        // off, user checks it; mode=1 is sent, the loader shows and lightProcessing becomes true.
        lightSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (device != null && device.isLightOn() != isChecked) {
                EventParams dictionary = new EventParams();
                Log.d(TAG, "onCheckedChanged");
                setLoadingVisible(true);
                lightProcessing = true;
                if (isChecked) {
                    sendCommand("led_set&value=mood_light&mode=1");
                    AnalyticsTracker.getInstance().logEvent("Light_color_changed", "Light_color_changed", dictionary);
                } else {
                    sendCommand("led_set&value=mood_light&mode=0");
                    AnalyticsTracker.getInstance().logEvent("Light_color_changed", "Light_color_changed", dictionary);
                }
            }

        });

        //audio
        audioItems = rootView.findViewById(R.id.audio_monitoring_items);
        audioHeader = (RelativeLayout) rootView.findViewById(R.id.audio_monitoring_header);

        // Wraps the header's SwitchCompat; the rest of the class reads and sets audio state
        // through this wrapper.
        audioSwitchMonitor = new MirroredSwitch(getContext(), (SwitchCompat) audioHeader.findViewById(R.id.switch_header));
        ImageButton groupAudioIcon = (ImageButton) audioHeader.findViewById(R.id.img_icon_group);
        groupAudioIcon.setImageResource(R.drawable.noise_detection);

        TextView tvAudioGroup = (TextView) audioHeader.findViewById(R.id.tv_group);
        tvAudioGroup.setText(R.string.audio_monitoring);
        audioHeader.setOnClickListener(this);


        // Checked with a melody on goes through startAudioMonitoring's confirmation dialog;
        // otherwise it saves the per-device "am_status_on_" preference, plays and marks for
        // restore. Unchecked stops monitoring and saves false.
        audioSwitchMonitor.setOnCheckedChangeListener((buttonView, isChecked) -> {
            toggleSectionVisibility(audioItems, audioHeader, isChecked);
            Log.w(TAG, "Audio monitoring change to " + isChecked);
            if (isChecked) {
                if (isMelodyPlaying()) {
                    startAudioMonitoring();
                } else {
                    preferences.putBoolean2("am_status_on_" + regId, true);
                    play();
                    shouldRestoreAudio = true;
                }
            } else {
                disableMonitoring();
                preferences.putBoolean2("am_status_on_" + regId, false);
            }
        });

    }

    /**
     * Posts to the UI thread so callers on other threads can use it; a shown section gets a light
     * grey header and a hidden one a white header.
     */
    private void toggleSectionVisibility(final View section, final View sectionHeader, final boolean visible) {
        if (getActivity() != null && section != null && sectionHeader != null) {
            getActivity().runOnUiThread(() -> {
                if (visible) {
                    section.setVisibility(View.VISIBLE);
                    sectionHeader.setBackgroundResource(R.color.light_grey);
                } else {
                    section.setVisibility(View.GONE);
                    sectionHeader.setBackgroundResource(R.color.white);
                }
            });
        }
    }

    /**
     * Skips the call until setupLightAndAudioControls has bound both views.
     */
    private void setAudioItemsVisible(boolean isAudioMonitoringOn) {
        if (audioItems != null && audioHeader != null) {
            toggleSectionVisibility(audioItems, audioHeader, isAudioMonitoringOn);
        }
    }

    /**
     * Redraws the whole screen from device: title, light switch, audio switch, online/reboot/power
     * label, and the one-shot audio check.
     */
    private void refreshDeviceUi() {
        if (device != null) {
            deviceName = device.getDevice().getName();
            hostCallbacks.setTitle(device.getDevice().getName());
            hostCallbacks.reset();
            Log.d(TAG, "isActiveMelody=" + device.isAutoMonitor() + "-isAvailable=" + device.getDevice().isAvailable());
            // A pending light command keeps the switch showing the user's choice until its reply
            // arrives.
            if (!lightProcessing) {
                lightSwitch.setChecked(device.isLightOn());
            }

            // An unavailable device forces monitoring off and hides the host's action icon.
            if (!device.getDevice().isAvailable()) {
                audioSwitchMonitor.setCheckedSilently(false);
                setAudioItemsVisible(false);
                disableMonitoring();
                if (hostCallbacks != null) {
                    hostCallbacks.setVisible(false);
                }
                Log.d(TAG, "set audio false");
            } else {
                // Available: the switch and items mirror isPlaying, which is true only with a
                // bound service in MONITORING_ONLY.
                audioSwitchMonitor.setCheckedSilently(isPlaying());
                setAudioItemsVisible(isPlaying());
            }
            //Get signal strength
            signalStrength = device.getDevice().getId();
            // regId is replaced by the device's session key, so later commands and preference keys
            // use that value.
            regId = device.getSessionKey();

            rebooting = false;
            String rebootingDevice = SharedPreferenceManager.getInstance()
                    .getString("reboot_device_id", null);
            // Case-insensitive: a stored marker "ABC" matches regId "abc", so rebooting becomes
            // true.
            if (rebootingDevice != null && regId != null) {

                rebooting = rebootingDevice.equalsIgnoreCase(regId);
            }
            Log.d(TAG, "isRebooting=" + rebooting);
            if (rebooting) {
                onlineStatus.setText(getString(R.string.connecting));
                onlineStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable, 0, 0, 0);
                setLoadingVisible(true);

            } else {
                // Label precedence: rebooting, then display status 3 shown as power off with no
                // icon, then online or offline from availability.
                if (device.getDisplayStatus() == 3) {
                    onlineStatus.setText(getString(R.string.power_off));
                    onlineStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    if (device.getDevice().isAvailable()) {
                        onlineStatus.setText(getString(R.string.online));
                        onlineStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable, 0, 0, 0);

                    } else {
                        onlineStatus.setText(getString(R.string.offline));
                        onlineStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.offline_drawable, 0, 0, 0);
                    }
                }
            }
            // Consumes the setOnline flag so only one delayed audio check is scheduled per
            // setOnline(true).
            if (online) {
                online = false;
                scheduleAudioCheck();
            }
        } else {
            Log.e(TAG, "device null - regId : " + regId);
        }
    }

    /**
     * Handles a get_projector_setting reply: it clears the reboot marker, hides the loader, stores
     * the value under the command key and sets the label from availability.
     */
    private void applySettingResult(String mac, String value) {
        SharedPreferenceManager.getInstance().putString2("reboot_device_id", null);
        setLoadingVisible(false);
        device.getProperties().put("get_projector_setting", value);
        if (device.getDevice().isAvailable()) {
            onlineStatus.setText(getString(R.string.online));
            onlineStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable, 0, 0, 0);

        } else {
            onlineStatus.setText(getString(R.string.offline));
            onlineStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.offline_drawable, 0, 0, 0);
        }
    }

    /**
     * Unlike sendCommand it shows no loader and uses the caller's callback, which may be null so
     * that no reply is handled.
     */
    public void sendBackgroundCommand(String command, MqttSessionManager.CommandCallback commandCallback) {
        AppLog.debug(TAG, "background send_cmd=" + command);
        if (regId != null) {
            MqttSessionManager.getInstance().publishCommand(regId, command, commandCallback);
        }
    }

    /**
     * Shows the loader before publishing; either callback hides it. With a null regId nothing is
     * sent and the loader is left alone.
     */
    public void sendCommand(String command) {
        AppLog.debug(TAG, "send_cmd=" + command);
        if (regId != null) {
            setLoadingVisible(true);
            MqttSessionManager.getInstance().publishCommand(regId, command, this);
        }
    }


    @Override
    public void onResponseWithValue(String mac, String command, String value, String time, String rawCmd) {
        AppLog.debug(TAG, "res mac=" + mac + "-command=" + command + "-value=" + value + "-time=" + time + "-rawCmd=" + rawCmd);
        if (getActivity() == null) {
            AppLog.error(TAG, "-3 activity null, no need to update UI");
            return;
        }
        try {
            getActivity().runOnUiThread(() -> {
                setLoadingVisible(false);
                if (rawCmd.equals("get_projector_setting")) {
                    applySettingResult(command, value);
                } else {
                    // For any command except the settings request, a value containing "-1" counts
                    // as failure; a failed led_set clears lightProcessing and puts the switch back
                    // to the device's state.
                    if (value.contains("-1")) {
                        Toast.makeText(getActivity(), getString(R.string.change_setting_fail), Toast.LENGTH_SHORT).show();
                        if (command.contains("led_set")) {
                            lightProcessing = false;
                            if (device != null) {
                                lightSwitch.setChecked(device.isLightOn()); //Set light switch back to the device's current value
                            }
                        }
                    }
                }

            });

        } catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    @Override
    public void onResponse(String mac, String command, String time, String rawCmd) {
        AppLog.debug(TAG, "onCommandTimeout mac=" + mac + "-command=" + command + "-time=" + time + "-rawCmd=" + rawCmd);
        if (getActivity() == null) {
            AppLog.error(TAG, "-3 activity null, no need to update UI");
            return;
        }
        try {
            getActivity().runOnUiThread(() -> {
                setLoadingVisible(false);
                // An unanswered settings request marks the device offline unless the service
                // reports its stream still available; any other unanswered command shows the
                // failure toast.
                if (rawCmd.equals("get_projector_setting")) {
                    if (talkbackService != null && talkbackService.isStreamAvailable()) {
                        AppLog.debug(TAG, "audio or talk back is streaming, no need to set offline device");
                    } else {
                        setDeviceOffline();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.change_setting_fail), Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    private void setDeviceOffline() {
        AppLog.debug(TAG, "device offline");
        // Non-short-circuit OR on booleans: a false flag with the switch checked becomes true, and
        // a true flag stays true.
        shouldRestoreAudio = shouldRestoreAudio | audioSwitchMonitor.isChecked();
        // Resets the device's settings, whitens the sound indicator, and refreshDeviceUi then
        // shows the device from its availability.
        device.resetSettings();
        soundStatus.setColorFilter(AppContext.getContext().getResources().getColor(R.color.white));
        refreshDeviceUi();
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Removes the items already in the menu before inflating audio_menu.
        menu.clear();
        inflater.inflate(R.menu.audio_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e(TAG, "onsaveInstance" + regId);
        // Saves regId for restore and records in DeviceInfo whether monitoring was playing.
        if (regId != null) {
            outState.putString(REG_ID_KEY, regId);
            if (regId != null) {
                DeviceInfo.getInstance().setConnectionState(isPlaying(), regId);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public boolean isMelodyPlaying() {
        // Melody state comes from device.isEnabled; false when there is no device.
        return device != null ? device.isEnabled() : false;
    }

    @Override
    public void play() {
        AppLog.debug(TAG, "enable audio monitoring");
        if (!allowAudio) {
            AppLog.warn(TAG, "not allow enable audio");
            return;
        }
        if (getActivity() == null) {
            AppLog.warn(TAG, "activity null, no need to enable audio");
            return;
        }

        // Resets the "block_retry" preference to false each time monitoring is started.
        preferences.putBoolean2("block_retry", false);
        monitoringActive = true;
        shouldRestoreAudio = true;
        talkbackMode = TalkbackState.MONITORING_ONLY;
        if (talkbackService != null && talkbackService.isStreamConnected()) {
            talkbackService.setMode(talkbackMode);
        } else {
            if (talkbackService != null) {
                getActivity().unbindService(serviceConnection);
            }
            showLoader();
            Intent intent = new Intent(getActivity(), TalkbackService.class);
            getActivity().bindService(intent, serviceConnection, Activity.BIND_AUTO_CREATE);
        }
        // The switch is updated on the UI thread because play is also called from the handler and
        // from event callbacks.
        getActivity().runOnUiThread(() -> audioSwitchMonitor.setCheckedSilently(true));
    }

    /**
     * Clears monitoringActive so onActivityCreated will not rebind; the activity is only touched
     * when a service is bound.
     */
    public void disableMonitoring() {
        AppLog.debug(TAG, "disableMonitoring");
        if (!allowAudio) {
            AppLog.warn(TAG, "not allow Enable audio");
            return;
        }

        monitoringActive = false;
        AppLog.debug(TAG, "tb service: " + talkbackService);
        if (talkbackService != null) {
            getActivity().unbindService(serviceConnection);
            talkbackService = null;
        }

    }

    @Override
    public void pause() {
        Log.d(TAG, "destroyMonitoring");
        audioSwitchMonitor.setCheckedSilently(false);
        disableMonitoring();
        setAudioItemsVisible(false);
    }

    private void startTwoWayTalkback() {
        // Without a bound service it binds with TWO_WAY_TALK_BACK applied on connect; otherwise it
        // switches mode in place and posts OPEN_STREAM_OK itself, which hides the loader and
        // resets the retry count.
        talkbackMode = TalkbackState.TWO_WAY_TALK_BACK;
        if (getActivity() != null && talkbackService == null) {
            Intent talkbackIntent = new Intent(getActivity(), TalkbackService.class);
            talkbackMode = TalkbackState.TWO_WAY_TALK_BACK;
            getActivity().bindService(talkbackIntent, serviceConnection, Activity.BIND_AUTO_CREATE);
        } else {
            talkbackService.setMode(talkbackMode);
            EventBus.getDefault().post(new TalkbackEvent(TalkbackEventType.TALKBACK_OPEN_STREAM_OK, null));
        }
    }

    /**
     * Ends two-way talk: with monitoring on, the same service goes back to MONITORING_ONLY;
     * otherwise the service is unbound. The switch and items are then synced to isPlaying.
     */
    private void resetTalkbackSession() {
        if (monitoringActive && talkbackService != null) {
            talkbackService.setMode(TalkbackState.MONITORING_ONLY);
        } else {
            if (talkbackService != null) {
                getActivity().unbindService(serviceConnection);
                talkbackService = null;
            }
        }
        audioSwitchMonitor.setCheckedSilently(isPlaying());
        setAudioItemsVisible(isPlaying());
    }

    /**
     * showLoader and hideLoader do nothing until the loading views are bound, and post the change
     * to the UI thread.
     */
    private void showLoader() {
        Log.d(TAG, "showLoader");
        if (getActivity() != null && loadingLayout != null && prgDevice != null) {
            getActivity().runOnUiThread(() -> {
                setLoadingVisible(true);
            });
        }
    }

    private void hideLoader() {
        if (getActivity() != null && loadingLayout != null && prgDevice != null) {
            getActivity().runOnUiThread(() -> {
                setLoadingVisible(false);
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionTalkBack(TalkbackEvent talkbackEvent) {
        // Talkback lifecycle: a failed session or stream drops the service reference and retries,
        // and a stream opening resets the retry budget and hides the loader.
        switch (talkbackEvent.getType()) {
            case TALKBACK_CREATE_SESSION_OK:
                AppLog.warn(TAG, "Create talkback session ok - Event %s", "" + talkbackEvent.getType());
                break;
            case TALKBACK_CREATE_SESSION_FAILED:
                AppLog.warn(TAG, "Fail init talkback, retry left: " + talkBackRetriesLeft);
                talkbackService = null;
                retryTalkbackConnect();

                break;
            case TALKBACK_OPEN_STREAM_OK:
                AppLog.warn(TAG, "Talkback open stream ok");
                talkBackRetriesLeft = 3;
                hideLoader();
                break;
            case TALKBACK_OPEN_STREAM_FAILED:
                AppLog.warn(TAG, "Talkback open stream fail, retry left: " + talkBackRetriesLeft);
                talkbackService = null;
                retryTalkbackConnect();
                break;
            case OPEN_TWO_WAY_TALKBACK:
                AppLog.warn(TAG, "Open talkback");
                startTwoWayTalkback();
                break;
            case CANCEL_TWO_WAY_TALKBACK:
                AppLog.warn(TAG, "Cancel talkback");
                resetTalkbackSession();
                // The cast needs a DashBoardActivity host; when the dashboard has no active
                // talkback, the device is told talkback status 0 with no callback.
                if (getActivity() != null && !((DashBoardActivity) getActivity()).isTalkbackActive) {
                    sendBackgroundCommand("set_talkback_status&value=0", null);
                }
                break;
        }
    }

    private void retryTalkbackConnect() {
        if (getActivity() != null) {
            // Example: from 3, three failures rebind and leave 0; the fourth failure shows the
            // toast, unbinds, unticks the switch and hides the items.
            if (talkBackRetriesLeft > 0) {
                getActivity().unbindService(serviceConnection);
                Intent intent = new Intent(getActivity(), TalkbackService.class);
                talkbackMode = TalkbackState.MONITORING_ONLY;
                getActivity().bindService(intent, serviceConnection, Activity.BIND_AUTO_CREATE);
                talkBackRetriesLeft--;
            } else {
                setLoadingVisible(false);
                // Posted through the handler with the application context, so the toast goes to
                // the main thread.
                handler.post(() -> {
                    Toast.makeText(AppContext.getContext(), R.string.create_audio_session_failed, Toast.LENGTH_LONG).show();
                });
                getActivity().unbindService(serviceConnection);
                talkbackService = null;
                audioSwitchMonitor.setCheckedSilently(false);

                setAudioItemsVisible(false);
                AppLog.error(TAG, "Max retry audio session reach, show error to user");
            }
        }
    }

    public void destroyTalkback() {
        // Resets the retry budget, then unticks the switch and unbinds the service while attached.
        talkBackRetriesLeft = 3;
        AppLog.debug(TAG, "destroy talk back");
        if (getActivity() != null && audioSwitchMonitor != null) {
            audioSwitchMonitor.setChecked(false);
            if (talkbackService != null) {
                getActivity().unbindService(serviceConnection);
                talkbackService = null;
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // Playing means a bound service in MONITORING_ONLY; two-way talk mode counts as not
        // playing.
        return this.talkbackService != null && this.talkbackService.getMode() == TalkbackState.MONITORING_ONLY;
    }

    public boolean isAudioActive() {
        // Also counts two-way talk reported through the dashboard's static flag.
        return isPlaying() || DashBoardActivity.isTalkingBack;
    }

    public boolean isTalkbackAvailable() {
        // True with no device or an available one, provided a bound service is in MONITORING_ONLY.
        return (device == null || device.getDevice().isAvailable())
                && talkbackService != null
                && talkbackService.getMode() == TalkbackState.MONITORING_ONLY;
    }

    public void startAudioMonitoring() {
        // With a melody on, the dialog's OK plays and saves the preference, and cancel unticks the
        // switch; with no melody both happen at once.
        if (isMelodyPlaying()) {
            DialogInterface.OnClickListener alertListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        play();
                        preferences.putBoolean2("am_status_on_" + regId, true);
                        dialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    audioSwitchMonitor.setChecked(false);
                    dialog.dismiss();
                }

            };
            Dialog dlg = DialogHelper.createDialog(getActivity(), R.layout.dialog_notice_stop_music,
                    R.string.ok, R.string.cancel, alertListener);
            dlg.show();
        } else {
            try {
                play();
                preferences.putBoolean2("am_status_on_" + regId, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void showMelodyNotice() {
        Log.w(TAG, "is user turn off melody " + melodyShown);
        // After one showing, the dialog is suppressed until melodyShown is reset in
        // onActivityCreated or on a settings change without melody.
        if (melodyShown) {
            return;
        }

        Dialog dialog = DialogHelper.createSimpleDialog(getActivity(),
                R.layout.dialog_notice_music_is_on,
                R.string.ok,
                null);
        dialog.show();
        melodyShown = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateSessionException(P2pSessionManager.SessionException ex) {
        // The dialog cannot be dismissed by back or outside touch; its OK hides the loader and
        // unticks the switch.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.streaming_slot_is_full_local_net_work_streaming_is_in_progress));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            hideLoader();
            audioSwitchMonitor.setChecked(false);
        });
        builder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioSessionError(AudioSessionErrorEvent error) {
        // Errors for other devices are ignored.
        if (!CommonUtils.isSameDevice(device, error.getRegId())) {
            AppLog.debug(TAG, "Not in current device, no need to show message, event regId: " + error.getRegId());
            return;
        }
        int errorCode = error.getErrorCode();
        AppLog.debug(TAG, String.format("Audio session error>> device: %s, error: %s", error.getRegId(), "" + errorCode));

        // Error code -13 is reposted as TALKBACK_OPEN_STREAM_FAILED, so it goes through the retry
        // path in onSessionTalkBack instead of showing a dialog.
        if (errorCode == -13) {
            TalkbackEvent event = new TalkbackEvent(TalkbackEventType.TALKBACK_OPEN_STREAM_FAILED, null);
            EventBus.getDefault().post(event);
            return;
        }
        String title = AppContext.getContext().getString(R.string.title_start_audio_session_failed);
        StringBuilder message = new StringBuilder();
        // The message is the mapped error text, a space, then the "try again later" text.
        message.append(CommonUtils.getErrorMessage(errorCode)).append(" ").append(AppContext.getContext().getString(R.string.please_try_again_later));

        setLoadingVisible(false);
        disableMonitoring();
        // OK dismisses the dialog and calls pause, which unticks the switch and hides the items.
        DialogInterface.OnClickListener alertListener = (dialog, which) -> {
            dialog.dismiss();
            pause();
        };
        Dialog dlg = DialogHelper.createTitledDialog(getActivity(), R.layout.dialog_audio_full_slot, title, message.toString(),
                R.string.ok, alertListener);
        dlg.show();
    }

    /**
     * Touches views, so it must run on the UI thread; calls from other threads go through
     * showLoader or hideLoader.
     */
    public void setLoadingVisible(boolean value) {
        Log.d(TAG, "Animation enable: " + value);
        if (loadingLayout == null || prgDevice == null || getActivity() == null) {
            return;
        }
        if (value) {
            Animation rotationAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_rotate);
            // Starts the rotation only when the loader is not already visible, so repeated calls
            // do not restart it; the host's action icon is hidden meanwhile.
            if (rotationAnimation != null && loadingLayout.getVisibility() != View.VISIBLE) {
                loadingLayout.setVisibility(View.VISIBLE);
                prgDevice.startAnimation(rotationAnimation);
                if (hostCallbacks != null) {
                    hostCallbacks.setVisible(false);
                }
            }
        } else {
            // While keepLoading is true the loader stays up; otherwise the animation stops and the
            // host icon returns.
            if (!keepLoading) {
                prgDevice.clearAnimation();
                loadingLayout.setVisibility(View.GONE);
                if (hostCallbacks != null) {
                    hostCallbacks.setVisible(true);
                }
            }
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Stops the 20-second poll; onResume starts a new one.
        if (pollEventsSubs != null && !pollEventsSubs.isDisposed()) {
            pollEventsSubs.dispose();
        }
        super.onPause();
    }

    @Override
    public boolean isLooping() {
        // Reports the device's talkback-on state; false when there is no device.
        boolean talkbackBusy = false;
        if (device != null) {
            AppLog.debug(TAG, "talkBackBusy=" + device.isTalkbackOn());
            talkbackBusy = device.isTalkbackOn();
        }
        return talkbackBusy;
    }

    @Override
    public void setRegion(final P2pConnectTask.StreamMode mode, final float dlBitRate
            , final float dlPkgLossRate, final float ulBitRate
            , final float ulPkgLossRate) {
        if (getActivity() == null || audioStreamInfo == null) {
            AppLog.error(TAG, "view null, no need to update audio information");
            return;
        }
        // Mode label is PL for LOCAL, PR for REMOTE and PS otherwise. Example: dlBitRate 12345.6
        // prints "DL Rate: 12346Bps" and a loss of 0.1234 prints "0.12"; String.format uses the
        // default locale, so the decimal separator can differ.
        getActivity().runOnUiThread(() -> {
            StringBuilder streamInfo = new StringBuilder();
            String mode1 = "Mode: PS";
            if (mode == P2pConnectTask.StreamMode.LOCAL) {
                mode1 = "Mode: PL";
            } else if (mode == P2pConnectTask.StreamMode.REMOTE) {
                mode1 = "Mode: PR";
            }
            streamInfo.append(mode1 + "\n")
                    .append("DL Rate: " + String.format("%.0f", dlBitRate) + "Bps" + "\n")
                    .append("DL Package: " + String.format("%.2f", dlPkgLossRate) + "\n")
                    .append("UL Rate: " + String.format("%.0f", ulBitRate) + "Bps" + "\n")
                    .append("UL Package: " + String.format("%.2f", ulPkgLossRate));
            // The statistics text is shown only in audio debug mode; otherwise the view is hidden.
            if (SharedPreferenceManager.getInstance().isAudioDebugMode()) {
                audioStreamInfo.setVisibility(View.VISIBLE);
                audioStreamInfo.setText(streamInfo.toString());
            } else {
                audioStreamInfo.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void release() {
        AppLog.debug(TAG, "App run background, set retry audio true");
        // Marks monitoring for restore before stopping it, so the next settings change can turn it
        // back on.
        shouldRestoreAudio = true;
        if (getActivity() == null) {
            AppLog.debug(TAG, "activity null, no need to switch off audio status");
            return;
        }
        getActivity().runOnUiThread(() -> {
            pause();
        });
    }

    /**
     * Update the sound status color from the given level:
     * above 9000 green, above 6000 yellow, above 3000 orange,
     * above 0 red, otherwise white.
     *
     * @param value sound level
     */
    @Override
    public void seekTo(final long value) {
        if (getActivity() == null) {
            AppLog.error(TAG, "-3 activity null, no need to update audio color");
            return;
        }
        // Boundaries use strict comparisons: exactly 9000 gives yellow, 7500 gives yellow, 3000
        // gives red, and 0 or below gives white.
        getActivity().runOnUiThread((Runnable) () -> {
            if (value > 9000) {
                soundStatus.setColorFilter(ContextCompat.getColor(AppContext.getContext(), R.color.green));
            } else if (value > 6000) {
                soundStatus.setColorFilter(ContextCompat.getColor(AppContext.getContext(), R.color.yellow));
            } else if (value > 3000) {
                soundStatus.setColorFilter(ContextCompat.getColor(AppContext.getContext(), R.color.orange));
            } else if (value > 0) {
                soundStatus.setColorFilter(ContextCompat.getColor(AppContext.getContext(), R.color.red));
            } else {
                soundStatus.setColorFilter(ContextCompat.getColor(AppContext.getContext(), R.color.white));
            }
        });
    }

    /**
     * Talk back service connection
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.w(TAG, "Talkback service connected");
            if (device == null || device.getDevice() == null || device.getDevice().getRegistrationId() == null) {
                Log.e(TAG, "Talkback service connected but device is null");
                return;
            }
            TalkbackService.LocalBinder binder = (TalkbackService.LocalBinder) service;
            talkbackService = binder.getService();

            // The loader is shown only for monitoring; two-way talk binds without it.
            if (talkbackMode == TalkbackState.MONITORING_ONLY) {
                showLoader();
            }
            talkbackService.startSession(device);
            talkbackService.setMode(talkbackMode, AudioMonitoringDetailFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the bound service's process goes away; the reference is dropped so
            // isPlaying reads false.
            Log.w(TAG, "Talkback service is disconnected");
            talkbackService.onDestroy();
            talkbackService = null;
        }
    };

}
