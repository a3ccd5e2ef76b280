/*
 * Runs the detail screen for one nursery device, keyed by regId. It shows the device's status and
 * temperature, drives its night light and lullaby player with MQTT commands, and starts or stops
 * audio monitoring by binding a TalkbackService. Commands go out through
 * MqttSessionManager.publishCommand. Replies come back on onResponseWithValue (a value arrived) or
 * onResponse (no answer); these update the shared AudioMonitoringDevice and redraw through
 * refreshUi and refreshMelodySection. EventBus subscribers, registered in onResume and removed in
 * onStop, feed settings changes, removals, connection loss, noise and talkback stream events into
 * the same state. Starting monitoring while a melody plays, or a melody while monitoring runs,
 * first asks the user to confirm, and restoreAudioAfterMelody records whether monitoring should
 * come back once the melody stops.
 */
package com.jalbebex.smartNursery.audioMonitoring.detail;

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
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.framework.service.p2p.P2pSessionManager;
import com.jalbebex.framework.service.p2p.P2pConnectTask;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.audioMonitoring.activity.MusicListActivity;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.audioMonitoring.model.ResponseEntry;
import com.jalbebex.smartNursery.audioMonitoring.model.SoundStatus;
import com.jalbebex.smartNursery.audioMonitoring.soundLog.SoundLogActivity;
import com.jalbebex.smartNursery.callbacks.IconStateListener;
import com.jalbebex.smartNursery.callbacks.PlayerControl;
import com.jalbebex.smartNursery.callbacks.VideoControl;
import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartNursery.event.AudioSessionErrorEvent;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.event.Response;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.projector.model.RecordingInfo;
import com.jalbebex.smartNursery.projector.talkback.TalkbackEvent;
import com.jalbebex.smartNursery.projector.talkback.TalkbackEventType;
import com.jalbebex.smartNursery.projector.talkback.TalkbackService;
import com.jalbebex.smartNursery.projector.talkback.TalkbackState;
import com.jalbebex.smartNursery.projector.view.DialogHelper;
import com.jalbebex.smartNursery.projector.view.LevelVolume;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.thermometer.util.TemperatureUtils;
import com.jalbebex.smartNursery.thermometer.views.ConfirmListener;
import com.jalbebex.smartNursery.thermometer.views.MessageDialog;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.MediaManager;
import com.jalbebex.smartNursery.utils.NoiseEventsController;
import com.jalbebex.smartNursery.utils.ParamParser;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartNursery.utils.ViewManager;
import com.jalbebex.smartNursery.view.MirroredSwitch;
import com.jalbebex.smartnursery.R;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The fragment hands itself to TalkbackService.setMode and to publishCommand as the callback, so
 * the PlayerControl, VideoControl and CommandCallback methods below are entered from the service
 * and from MQTT replies, often off the main thread; that is why many of them post to
 * runOnUiThread.
 */
public class AudioMonitoringDetailFragment2 extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        PlayerControl, VideoControl, MqttSessionManager.CommandCallback {
    private static final String TAG = "Detail163Fragment";
    /**
     * Public flag meaning monitoring should be switched back on later. play() and release() set
     * it, and so do a melody starting while monitoring runs, connection loss and an offline
     * settings timeout. It is acted on when media_stop succeeds or when a settings update shows no
     * melody and no talkback. Turning the switch off or running out of bind retries clears it.
     */
    public boolean restoreAudioAfterMelody = false;
    /**
     * Main-thread handler created in onCreateView; used for the 2-second delayed restore in
     * restoreMonitoringState and for the error toast after the last bind retry.
     */
    private Handler handler;
    /**
     * Buffer handed to NoiseEventsController.loadEvents together with the one-day window below.
     */
    private ArrayList<Long> noiseTimes;
    private View rootView;
    /**
     * Set by setRegId or restored from the saved bundle. updateDeviceStatus later overwrites it
     * with device.getSessionKey(), and every publishCommand call targets it.
     */
    private String regId;
    /**
     * Derived from regId through extractDeviceId. It keys the device lookup, the scoped song
     * counts in prefs and the SongDatabase queries.
     */
    private String mac;
    private RelativeLayout loadingLayout;
    private RelativeLayout audioMonitoringHeader;
    private TextView statusText;
    private TextView tempUnitText;
    private TextView celsiusText;
    private MirroredSwitch audioMonitoringSwitch;
    private SwitchCompat lullabySwitch;
    private ImageView expandIcon;
    private SwitchCompat lightSwitch;
    private TextView descriptionText;
    private ImageView progressImage;
    private RelativeLayout lullabyLayout;
    private LevelVolume volumeLevelView;
    private TextView songNameText;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton volumeMinusButton;
    private ImageButton volumePlusButton;
    private View lightItems;
    private ImageButton redLightButton;
    private ImageButton greenLightButton;
    private ImageButton blueLightButton;
    private ImageButton yellowLightButton;
    private ImageButton whiteLightButton;
    private ImageButton purpleLightButton;
    private ImageButton pinkLightButton;
    private ImageButton randomLightButton;
    private TextView cancelText;
    private RelativeLayout nonActiveLayout;
    private RelativeLayout activatingLayout;
    private RelativeLayout activateFailedLayout;
    private RelativeLayout activatedLayout;
    private RelativeLayout lullabyHeaderLayout;
    private View audioMonitoringItems;
    /**
     * Copied from device.getDevice().getId() on each refreshUi and passed to loadEvents.
     */
    private int sensitivity;
    private int noiseCounter = 0;
    /**
     * Makes a tap on the noise header reload events only the first time.
     */
    private boolean noiseHeaderTapped = false;
    /**
     * Volatile because the binder callback and the event handlers set it. It is non-null only
     * while bound, and a non-null service in MONITORING_ONLY mode is exactly what isPlaying()
     * reports.
     */
    private volatile TalkbackService talkbackService;
    /**
     * True after play() and false after disableAudioMonitoring or turnOnMelody. With a retained
     * instance, onActivityCreated rebinds when it is true but no service is held, and
     * cancelTwoWayTalkback uses it to decide between returning to monitoring mode and unbinding.
     */
    private boolean monitoringRequested;
    /**
     * Mode applied to the service in onServiceConnected; set by play(), retryTalkbackBind and
     * openTwoWayTalkback before they bind.
     */
    private TalkbackState talkbackMode = TalkbackState.MONITORING_ONLY;
    /**
     * Set by turnOnMelody so that the next successful media_play reply marks the melody enabled
     * and pauses monitoring; cleared by that reply or by a failed one.
     */
    private boolean turningOnMelody;
    private AudioMonitoringDevice device;
    private Animation loadingAnimation;
    /**
     * True once the user started a melody or the music-is-on notice was shown. While true,
     * incoming mel= settings echoes are ignored and the notice is not shown again. It is reset
     * when a settings update shows no melody and no talkback.
     */
    private boolean melodyUserOff = false;
    private ImageView loadingImage;
    /**
     * Gate read by play() and disableAudioMonitoring(); when false, both only log and return.
     */
    private boolean audioAllowed = true;
    /**
     * Set just before a led_set on/off command. While true, mli= settings echoes are ignored and
     * refreshUi leaves the light views alone. It is cleared when the led_set reply or its failure
     * arrives.
     */
    private boolean lightChanging = false;
    private TextView timeDetectionText;
    private IconStateListener activityHost;
    /**
     * The 20-second polling subscription, created in onResume and disposed in onPause.
     */
    private io.reactivex.disposables.Disposable refreshTimer;
    /**
     * Set from outside through setDeviceOnline. bindViews shows the online label, and refreshUi
     * consumes it once to schedule restoreMonitoringState.
     */
    private boolean deviceOnline = false;
    private TextView audioStreamInfoText;
    /**
     * User-chosen expanded state of the lullaby section; it only matters while the device is
     * online and no melody plays.
     */
    private boolean lullabyExpanded = false;
    /**
     * True while a media_play command is in flight. refreshUi then skips refreshMelodySection so
     * the song name just chosen is not overwritten by stale device state.
     */
    private boolean songLoading = false;
    private ImageView soundStatusImage;
    /**
     * When true, setLoadingVisible(false) leaves the spinner on screen.
     */
    private boolean keepLoading = false;
    private String deviceName = "";
    private String apiKey;
    private SharedPreferenceManager prefs;
    /**
     * True when the device was unavailable at onActivityCreated. The first settings update that
     * then shows nothing playing starts monitoring; any other update clears it.
     */
    private boolean firstAppearance = false;
    /**
     * Start and end of today in local time, in epoch milliseconds, used as the noise-event query
     * range.
     */
    private long dayStartMillis;
    private long dayEndMillis;
    /**
     * Set when the device reports an empty lullaby list. refreshMelodySection then forces the
     * section open so the playlist button is reachable, and updateNavButtons disables next and
     * previous.
     */
    private boolean playlistEmpty = false;
    /**
     * Talkback bind retries left after a session or stream failure. Reset to 3 on a stream success
     * or in releaseTalkbackService.
     */
    private int retryCount = 3;

    /**
     * Connection used by every bindService/unbindService call on TalkbackService, so the service
     * held is always the one bound through this object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AppLog.debug(TAG, "Talkback service connected");
            // The session is only started when the device and its MAC are known; otherwise the
            // binder is dropped and talkbackService stays null.
            if (device != null && device.getDevice() != null && device.getDevice().getMacAddress() != null) {
                TalkbackService.LocalBinder localBinder = (TalkbackService.LocalBinder) binder;
                talkbackService = localBinder.getService();
                // The spinner is shown only for monitoring; it is hidden when
                // TALKBACK_OPEN_STREAM_OK arrives.
                if (talkbackMode == TalkbackState.MONITORING_ONLY) {
                    showLoading();
                }
                talkbackService.startSession(device);
                // Passing this fragment registers it as the service's player callback, which later
                // drives release, seekTo and setRegion.
                talkbackService.setMode(talkbackMode, AudioMonitoringDetailFragment2.this);
            } else {
                AppLog.error(TAG, "-3 Talkback service connected but device is null");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.warn(TAG, "Talkback service is disconnected");
            // Android calls this only when the connection is lost unexpectedly, not after
            // unbindService, so the held service is told to destroy itself before the reference is
            // dropped.
            talkbackService.onDestroy();
            talkbackService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.error(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept in a field because bindViews and bindLullabyViews look up child
        // views from it after onActivityCreated.
        rootView = inflater.inflate(R.layout.detail_audio_monitoring_163_fragment, container, false);
        DeviceInfo.getInstance().setAddress(TAG);
        AppLog.debug(TAG, "onCreateView");
        prefs = SharedPreferenceManager.getInstance();
        // Drops the cached melody and light values, so the tv_play button finds no latest_melody
        // and requests the lullaby list.
        prefs.remove2("latest_melody");
        prefs.remove2("latest_light_switch");
        apiKey = prefs.getString("api_key", null);
        setHasOptionsMenu(true);
        // The one-day window, for example at 15:30 local time: start is today 00:00 and end is
        // tomorrow 00:00. withTimeAtStartOfDay handles days where midnight does not exist because
        // of a clock change.
        DateTime now = DateTime.now(DateTimeZone.forID(new DateTime().getZone().getID()));
        DateTime startOfDay = now.withTimeAtStartOfDay();
        //create time for query events (1 day)
        DateTime nextMidnight = now.plusDays(1).withTimeAtStartOfDay();
        dayStartMillis = startOfDay.getMillis();
        dayEndMillis = nextMidnight.getMillis();
        noiseTimes = new ArrayList<Long>();
        // The fragment instance and its fields (service, flags, regId) survive configuration
        // changes; onActivityCreated then rebuilds the views and rebinds if needed.
        setRetainInstance(true);
        handler = new Handler();
        // Requires onAttach to have found an IconStateListener host; the host shows a settings
        // icon and its visibility follows the loading spinner.
        activityHost.setIcon(getActivity().getResources().getDrawable(R.drawable.icon_setting));
        activityHost.toggle(true);
        timeDetectionText = rootView.findViewById(R.id.layout_row_audio_monitoring_tv_time_detection);

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not an IconStateListener only logs here and leaves activityHost null.
            activityHost = (IconStateListener) context;
        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage());
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        AppLog.debug(TAG, "on activity created");
        // regId is taken from the bundle only if setRegId did not already provide it, for example
        // after process death.
        if (savedInstance != null) {
            if (regId == null || regId.equals("")) {
                regId = savedInstance.getString("reg_id", "");
                mac = CommonUtils.getInstance().extractDeviceId(regId);
            }
        }

        if (mac != null) {
            // Looks up the live device object held by the MQTT session manager; device stays null
            // if the mac is unknown, and later steps check for that.
            device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDevice(mac);
            if (device != null) {
                DeviceInfo.getInstance().setName(device.getSessionKey());
                melodyUserOff = false;
                AppLog.debug(TAG, "self turn on melody 2: " + melodyUserOff);
                // Records that the device was offline on entry, so onSession can start monitoring
                // the first time it comes online with nothing playing.
                firstAppearance = !device.getDevice().isAvailable();
                deviceName = device.getDevice().getName();
            }
        }
        // Views must be bound before any refreshUi, setLoadingVisible or switch updates run, which
        // is why the lookups above come first.
        bindViews(rootView);
        // With a retained instance, monitoring that was requested before the view was rebuilt is
        // started again here.
        if (monitoringRequested && talkbackService == null) {
            play();
        }
    }

    @Override
    public void onDestroyView() {
        AppLog.debug(TAG, "On destroy view");
        // Releases the service binding together with the view; monitoringRequested stays as it
        // was, so onActivityCreated can rebind.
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
        // Stops the service from posting events and unregisters from EventBus while stopped;
        // onResume registers again.
        if (talkbackService != null) {
            talkbackService.setSendEvents(false);
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoiseEvent(RecordingInfo info) {
        AppLog.debug(TAG, "onNoiseEvent_" + "regId=" + info.getName()
                + "-eventType=" + info.getCount()
                + "-eventTime=" + info.getSize());
        final ProfileItem device = MqttSessionManager.getInstance().getDeviceById(info.getName());

        if (device == null) {
            AppLog.warn(TAG, "device not in device list, no need to show noise popup, regId: " + info.getName());
        } else if (CommonUtils.isSameDevice(device, info.getName())) {
            NoiseEventsController.getInstance().loadEvents(getActivity(), noiseTimes, apiKey, regId,
                    noiseCounter, dayStartMillis, dayEndMillis, timeDetectionText, sensitivity);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetupEvent(Response onSetupResponse) {
        AppLog.debug(TAG, "SetupEvent received. mac=" + onSetupResponse.getPayload());
        if (onSetupResponse.getPayload() != null
                && !onSetupResponse.getPayload().isEmpty()
                && onSetupResponse.getMessage() != null
                && !onSetupResponse.getMessage().isEmpty()) {
            new Thread(() -> MqttSessionManager.getInstance().publishCommand(onSetupResponse.getMessage(), "get_projector_setting", null)).start();
            refreshUi();
            setLoadingVisible(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification onRemovalResponse) {
        AppLog.debug(TAG, "RemovalEvent received. regId=" + onRemovalResponse.getTitle());
        if (onRemovalResponse.getTitle() != null
                && regId != null
                && regId.equals(onRemovalResponse.getTitle())
                && getActivity() != null) {
            if (isPlaying()) {
                disableAudioMonitoring();
            }

            Toast.makeText(getActivity(),
                    getString(R.string.removed_device_message, onRemovalResponse.getMessage()),
                    Toast.LENGTH_LONG).show();
            getActivity().finishAffinity();
            startActivity(new Intent(getActivity(), DashBoardActivity.class));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSession(SessionEvent onSessionResponse) {
        Object payload = onSessionResponse.getPayload();
        // On connection loss, if monitoring runs, auto-open is cancelled but
        // restoreAudioAfterMelody is set, so a later settings update starts monitoring again.
        if (SessionEventType.MQTT_CONNECTION_LOST == onSessionResponse.getType()) {
            AppLog.debug(TAG, "session event type: " + onSessionResponse.getType());
            if (isPlaying()) {
                DashBoardActivity.autoOpenAudioMonitoring = false;
                restoreAudioAfterMelody = true;
            }
            if (device != null) {
                device.resetSettings();
                // The sound level icon is reset to white because no level updates will arrive
                // after disconnect.
                soundStatusImage.setColorFilter(AppContext.getContext().getResources().getColor(R.color.white));
            }
            refreshUi();
            // onPause here disposes the 20-second poll; the service binding is then released and
            // the switch turned off.
            onPause();
            releaseTalkbackService();
        }
        if (payload != null && mac != null && payload.toString().equals(mac)) {
            // The device object is looked up again because the session manager may have replaced
            // it.
            device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDevice(mac);
            if (SessionEventType.DEVICE_SETTINGS_CHANGE == onSessionResponse.getType()) {
                // The new settings string arrives in getUuid(). Volume updates are ignored on this
                // screen. Light (mli=) and melody (mel=) updates are ignored while the user's own
                // change is pending, so a device echo does not undo the local state.
                String value = onSessionResponse.getUuid();
                if (TextUtils.isEmpty(value)) {
                    AppLog.warn(TAG, "Value null, no need to update UI");
                } else if (value.startsWith("vol=")) {
                    AppLog.debug(TAG, "Device update volume, no need to update UI on detailed screen");
                } else if (value.startsWith("mli=") && lightChanging) {
                    AppLog.debug(TAG, "User changing light, no need to update again");
                } else if (value.startsWith("mel=") && melodyUserOff) {
                    AppLog.debug(TAG, "User changing music, no need to update music status again");
                } else {
                    AppLog.debug(TAG, "session value: " + value);
                    SharedPreferenceManager.getInstance().putString2("reboot_device_id", null);
                    AppLog.debug(TAG, "melody on:" + isMelodyPlaying() + ", AM on: " + isPlaying() + ", light on: " + (device != null && device.isLightOn()) + ", should restore AM: " + restoreAudioAfterMelody + ", talking back: " + DashBoardActivity.isTalkingBack);
                    // When the new settings show a melody, monitoring is released. If monitoring
                    // was running and the notice was shown for the first time,
                    // restoreAudioAfterMelody is set so monitoring returns after the melody stops.
                    if (isMelodyPlaying()) {
                        boolean audioTurnedOff = isPlaying() ? showMelodyOnNoticeOnce() : false;
                        releaseTalkbackService();
                        restoreAudioAfterMelody = restoreAudioAfterMelody || audioTurnedOff;
                    } else {
                        // Without a melody and without talkback, the notice guard is reset and
                        // monitoring is restarted if it was flagged to return.
                        if (!DashBoardActivity.isTalkingBack) {
                            melodyUserOff = false;
                            AppLog.debug(TAG, "self turn on melody 1: " + melodyUserOff);
                            if (restoreAudioAfterMelody) {
                                if (audioMonitoringSwitch != null) {
                                    audioMonitoringSwitch.setCheckedSilently(true);
                                }
                                play();
                            }
                        }
                    }

                    // Example: the device was offline on entry (firstAppearance true) and now
                    // reports no melody and no monitoring, so monitoring starts; any other state
                    // clears the flag for good.
                    if (firstAppearance && !isMelodyPlaying() && !isPlaying()) {
                        play();
                        AppLog.debug(TAG, "Enable AM because first time audio monitor appear offline");
                    } else {
                        firstAppearance = false;
                    }

                    if (device != null) {
                        // The raw settings string is stored under get_projector_setting and
                        // reset() is called on the device before the redraw reads isLightOn,
                        // isEnabled and the rest.
                        device.getProperties().put("get_projector_setting", value);
                        device.reset();
                    }
                    refreshUi();
                }
            } else if (SessionEventType.MQTT_CONNECTED == onSessionResponse.getType()) {
                onResume();
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(TAG, "more than one device : " + SharedPreferenceManager.getInstance().getBoolean("add_second_device", false));
        // A one-shot flag set elsewhere; when present the screen backs out and the flag is removed
        // so it fires once.
        if (SharedPreferenceManager.getInstance().getBoolean("add_second_device", false)) {
            SharedPreferenceManager.getInstance().remove2("add_second_device");
            if (getActivity() != null) {
                AppLog.debug(TAG, "back pressed after add device");
                getActivity().onBackPressed();
            }
        }
        // The device is looked up by regId each time; a device that is no longer in the account
        // sends the user back to the dashboard.
        device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDeviceById(regId);
        if (device == null) {
            handleDeviceNotInAccount();
        } else {
            // Registration is guarded because onResume can run again without onStop in between.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            NoiseEventsController.getInstance().loadEvents(getActivity(), noiseTimes, apiKey, regId,
                    noiseCounter, dayStartMillis, dayEndMillis, timeDetectionText, sensitivity);
            // The static auto-open flag is consumed once; otherwise only a settings request is
            // sent, and its reply drives the redraw.
            if (DashBoardActivity.autoOpenAudioMonitoring) {
                DashBoardActivity.autoOpenAudioMonitoring = false;
                restoreMonitoringState();
            } else {
                if (!MqttSessionManager.getInstance().isMqttConnected()) {
                    AppLog.warn(TAG, "Mqtt not connected");
                }

                sendCommand("get_projector_setting");
            }
            if (refreshTimer != null && !refreshTimer.isDisposed()) {
                refreshTimer.dispose();
            }
            // Any earlier timer is disposed first so repeated onResume calls leave one poll
            // running. Observable.interval emits on RxJava's computation scheduler, and
            // checkDeviceStatus only publishes, with the reply handled in onResponseWithValue.
            refreshTimer = Observable.interval(20L, TimeUnit.SECONDS).subscribe(tick -> checkDeviceStatus());

            refreshUi();
            // On return to the foreground the service takes audio focus and resumes posting
            // events, undoing setSendEvents(false) from onStop.
            if (talkbackService != null) {
                talkbackService.requestAudioFocus();
                talkbackService.setSendEvents(true);
            }
        }


    }

    /**
     * Leaves the screen when regId no longer resolves to a device: monitoring is stopped, a toast
     * names the device using the last known deviceName, and the task is restarted at the
     * dashboard.
     */
    private void handleDeviceNotInAccount() {
        if (getActivity() != null) {
            if (isPlaying()) {
                disableAudioMonitoring();
            }

            Toast.makeText(getActivity(),
                    getString(R.string.device_is_not_in_account, deviceName),
                    Toast.LENGTH_LONG).show();
            getActivity().finishAffinity();
            startActivity(new Intent(getActivity(), DashBoardActivity.class));
        }
    }

    /**
     * The reply arrives on onResponseWithValue, where it reaches applyDeviceSettings, or on
     * onResponse when there is no answer, where it reaches handleDeviceOffline unless a stream is
     * live. The command is sent even when MQTT reports disconnected.
     */
    private void checkDeviceStatus() {
        if (!MqttSessionManager.getInstance().isMqttConnected()) {
            AppLog.warn(TAG, "check device status, mqtt not connected");
        }
        MqttSessionManager.getInstance().publishCommand(regId, "get_projector_setting", this);
    }

    private void restoreMonitoringState() {
        // Waits 2 seconds before deciding, and reads device and the switch at that later time, not
        // when this was scheduled.
        handler.postDelayed(() -> {
            prefs.getBoolean("am_status_on_" + regId, false);

            if (device == null) {
                AppLog.warn(TAG, "enable AM: device null, no need to update UI");
                return;
            }

            AppLog.debug(TAG, "Device status " + device.getDisplayStatus());
            // An offline device gets no monitoring. A playing melody re-requests settings instead
            // of starting monitoring.
            if (!device.getDevice().isAvailable()) {
                // no need to update UI.
                AppLog.warn(TAG, "device offline, no need to open audio monitoring");
            } else if (isMelodyPlaying()) {
                sendCommand("get_projector_setting");
                AppLog.debug(TAG, "Melody is playing, do not open AM");
            } else {
                // When monitoring is already playing, play() reuses the connected stream or
                // rebinds. Otherwise monitoring starts only if the switch is still off.
                if (isPlaying()) {
                    play();
                } else {
                    if (audioMonitoringSwitch.isChecked()) {
                        AppLog.debug(TAG, "AM in already on, no need to open audio monitoring");
                    } else {
                        AppLog.debug(TAG, "start opening AM");
                        updateAudioMonitoringSection(audioAllowed);
                        play();
                    }
                }
            }
        }, 2000);
    }

    @Override
    public void onDestroy() {
        AppLog.error(TAG, "onDestroy");
        super.onDestroy();
        disableAudioMonitoring();
        prefs.remove2("latest_melody");
    }

    /**
     * Only read by bindViews and refreshUi; refreshUi resets it to false after scheduling
     * restoreMonitoringState.
     */
    public void setDeviceOnline(boolean online) {
        deviceOnline = online;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_active:
                // Activation shows the in-progress layout and sends value=1; the reply is handled
                // in processCommandResponse like any other command.
                this.activatingLayout.setVisibility(View.VISIBLE);
                this.loadingImage.setAnimation(this.loadingAnimation);
                this.nonActiveLayout.setVisibility(View.GONE);
                cancelText.setClickable(true);
                MqttSessionManager.getInstance().publishCommand(regId, "active_lullaby&value=1", this);
                break;
            case R.id.tv_cancel:
                (new Handler()).postDelayed(() -> MqttSessionManager.getInstance().publishCommand(regId, "active_lullaby&value=0", this), 500);
                cancelText.setText(R.string.cancelling);
                cancelText.setClickable(false);
                break;
            case R.id.tv_active_again:
                this.activatingLayout.setVisibility(View.VISIBLE);
                this.activateFailedLayout.setVisibility(View.GONE);
                MqttSessionManager.getInstance().publishCommand(regId, "active_lullaby&value=1", this);
                break;
            case R.id.tv_play:
                this.activatedLayout.setVisibility(View.GONE);
                // The list is requested only when no melody is cached; onCreateView removed that
                // key, so the first tap on this screen requests it.
                if (prefs.getString("latest_melody", null) == null)
                    sendCommand("get_lullaby_list");
                break;
            case R.id.lullaby_music_img_plus:
                // Volume runs 0 to 4. Example: volume 3 and plus sends set_spk_volume&setup=4; at
                // 4 only a toast is shown. The local volume changes only when the reply confirms.
                int maxVolume = device.getVolume();
                if (maxVolume >= 4) {
                    ToastUtils.showToast(R.string.this_is_highest_level);
                    break;
                }
                int setup2 = maxVolume + 1;
                sendCommand("set_spk_volume&setup=" + setup2);
                break;
            case R.id.lullaby_music_img_minus:
                // Same range check as plus: at 0 only a toast is shown, and volume 2 with minus
                // sends setup=1.
                int currentVolume = device.getVolume();
                if (currentVolume <= 0) {
                    ToastUtils.showToast(R.string.this_is_lowest_level);
                    break;
                }
                int setup = currentVolume - 1;
                sendCommand("set_spk_volume&setup=" + setup);
                break;
            case R.id.img_blue_light:
                // The chosen light is highlighted at once with the same number sent as mode;
                // updateLightViews later redraws from the device state when the reply or a failure
                // arrives.
                selectLight(3);
                sendCommand("led_set&value=mood_light&mode=3");
                break;
            case R.id.img_green_light:
                selectLight(2);
                sendCommand("led_set&value=mood_light&mode=2");
                break;
            case R.id.img_pink_light:
                selectLight(7);
                sendCommand("led_set&value=mood_light&mode=7");
                break;
            case R.id.img_playlist:
                sendCommand("get_lullaby_list");
                break;
            case R.id.img_purple_light:
                selectLight(6);
                sendCommand("led_set&value=mood_light&mode=6");
                break;
            case R.id.img_random:
                selectLight(8);
                sendCommand("led_set&value=mood_light&mode=8");
                break;
            case R.id.img_red_light:
                selectLight(1);
                sendCommand("led_set&value=mood_light&mode=1");
                break;
            case R.id.img_white_light:
                selectLight(5);
                sendCommand("led_set&value=mood_light&mode=5");
                break;
            case R.id.img_yellow_light:
                selectLight(4);
                sendCommand("led_set&value=mood_light&mode=4");
                break;
            case R.id.lullaby_img_playlist:
                Intent mediaIntent = new Intent(getActivity(), MusicListActivity.class);
                // MusicListActivity reads its device type and regId from the DeviceInfo singleton,
                // so these must be set before the activity starts.
                DeviceInfo.getInstance().setChannel(device.getDeviceType());
                DeviceInfo.getInstance().setName(regId);
                startActivity(mediaIntent);
                break;
            case R.id.lullaby_img_pre:
                this.playAdjacentSong(false);
                break;
            case R.id.lullaby_img_next:
                this.playAdjacentSong(true);
                break;
            case R.id.ll_lullaby_header:
                // The header toggles the lullaby section only while the device is online and no
                // melody plays; while playing, refreshMelodySection keeps the section open.
                if (!device.getDevice().isAvailable()) {
                    AppLog.warn(TAG, "device offline, no need expand music UI");
                    break;
                }

                if (device.isEnabled()) {
                    AppLog.info(TAG, "Melody is ON, Block user tap on Music UI, it always expand");
                    break;
                }
                lullabyExpanded = !lullabyExpanded;
                refreshMelodySection(lullabyExpanded, false);
                break;
            case R.id.noise_header:
                if (!noiseHeaderTapped) {
                    noiseHeaderTapped = true;
                    NoiseEventsController.getInstance().loadEvents(getActivity(), noiseTimes, apiKey, regId,
                            noiseCounter, dayStartMillis, dayEndMillis, timeDetectionText, sensitivity);
                }
                break;
            case R.id.iv_sound_log:
                Intent intent = new Intent(getActivity(), SoundLogActivity.class);
                intent.putExtra("reg_id_extra", regId);
                startActivity(intent);
                break;
        }
    }

    /**
     * Resolves every view field from the inflated layout and sets the online label if
     * setDeviceOnline was called first; later UI code assumes these fields are set.
     */
    private void bindViews(View rootView) {
        this.loadingLayout = rootView.findViewById(R.id.layout_loading);
        this.statusText = rootView.findViewById(R.id.tv_status);
        this.celsiusText = rootView.findViewById(R.id.detail_am_163_tv_celsius);
        this.tempUnitText = rootView.findViewById(R.id.detail_am_163_tv_temp_unit);
        this.audioStreamInfoText = rootView.findViewById(R.id.tv_audio_stream_info);
        if (deviceOnline) {
            statusText.setText(getString(R.string.online));
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable,
                    0, 0, 0);
        }
        this.descriptionText = rootView.findViewById(R.id.list_item_group_audio_monitoring_tv_des);
        descriptionText.setText(R.string.audio_monitoring_describe);
        descriptionText.setVisibility(View.GONE);
        this.progressImage = rootView.findViewById(R.id.prg_device);
        // The loaded animation is applied to the activation spinner when the user taps tv_active.
        this.loadingAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.loading);
        soundStatusImage = rootView.findViewById(R.id.detail_audio_monitoring_img_sound_status);
        bindAudioMonitoringViews(rootView);
        bindLullabyViews();
        // Noise views are owned by NoiseEventsController, which fills them when loadEvents runs.
        NoiseEventsController.getInstance().bindViews(rootView);
    }

    //Setup event Lullaby is here
    private void bindLullabyViews() {
        // Binds the lullaby player, its activation layouts and the eight light buttons, and routes
        // all their clicks to onClick.
        lullabyLayout = rootView.findViewById(R.id.lullaby_music);
        nextButton = lullabyLayout.findViewById(R.id.lullaby_img_next);
        previousButton = lullabyLayout.findViewById(R.id.lullaby_img_pre);
        ImageButton mediaButton = lullabyLayout.findViewById(R.id.lullaby_img_playlist);
        this.volumeLevelView = lullabyLayout.findViewById(R.id.img_volume);
        volumeMinusButton = lullabyLayout.findViewById(R.id.lullaby_music_img_minus);
        volumePlusButton = lullabyLayout.findViewById(R.id.lullaby_music_img_plus);
        nonActiveLayout = lullabyLayout.findViewById(R.id.layout_non_active);
        activatingLayout = lullabyLayout.findViewById(R.id.layout_activing);
        loadingImage = lullabyLayout.findViewById(R.id.img_loading);
        activateFailedLayout = lullabyLayout.findViewById(R.id.layout_activated_fail);
        activatedLayout = lullabyLayout.findViewById(R.id.layout_activated_success);
        TextView activeText = lullabyLayout.findViewById(R.id.tv_active);
        cancelText = lullabyLayout.findViewById(R.id.tv_cancel);
        TextView activeAgainText = lullabyLayout.findViewById(R.id.tv_active_again);
        TextView playText = lullabyLayout.findViewById(R.id.tv_play);
        songNameText = lullabyLayout.findViewById(R.id.tv_name_audio);
        TextView nameText = lullabyLayout.findViewById(R.id.tv_hi);
        String name = prefs.getString("login_name", "");
        // The greeting uses the stored login_name, or an empty string if none is stored.
        nameText.setText(String.format(getString(R.string.hi_name), name));
        activeText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        activeAgainText.setOnClickListener(this);
        playText.setOnClickListener(this);
        volumeMinusButton.setOnClickListener(this);
        volumePlusButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        mediaButton.setOnClickListener(this);


        lightItems = rootView.findViewById(R.id.light_items);
        redLightButton = lightItems.findViewById(R.id.img_red_light);
        greenLightButton = lightItems.findViewById(R.id.img_green_light);
        blueLightButton = lightItems.findViewById(R.id.img_blue_light);
        yellowLightButton = lightItems.findViewById(R.id.img_yellow_light);
        whiteLightButton = lightItems.findViewById(R.id.img_white_light);
        purpleLightButton = lightItems.findViewById(R.id.img_purple_light);
        pinkLightButton = lightItems.findViewById(R.id.img_pink_light);
        randomLightButton = lightItems.findViewById(R.id.img_random);
        redLightButton.setOnClickListener(this);
        greenLightButton.setOnClickListener(this);
        blueLightButton.setOnClickListener(this);
        yellowLightButton.setOnClickListener(this);
        whiteLightButton.setOnClickListener(this);
        purpleLightButton.setOnClickListener(this);
        pinkLightButton.setOnClickListener(this);
        randomLightButton.setOnClickListener(this);
    }

    @Override
    public String getSource() {
        return regId;
    }

    /**
     * Must be called before onActivityCreated so that mac is known for the device lookup; mac is
     * recomputed from the given regId.
     */
    public void setRegId(String regId) {
        this.regId = regId;
        mac = CommonUtils.getInstance().extractDeviceId(regId);
    }

    /**
     * Binds the monitoring and light headers with their switches. The light switch and monitoring
     * switch get lambdas, and the lullaby switch uses onCheckedChanged.
     */
    private void bindAudioMonitoringViews(View rootView) {
        ImageView logImage = rootView.findViewById(R.id.iv_sound_log);
        logImage.setOnClickListener(this);
        lullabyHeaderLayout = rootView.findViewById(R.id.ll_lullaby_header);
        this.expandIcon = lullabyHeaderLayout.findViewById(R.id.iv_music_expand);
        lullabySwitch = lullabyHeaderLayout.findViewById(R.id.detail_am_163_sw_lullaby);
        lullabySwitch.setVisibility(View.VISIBLE);
        lullabySwitch.setOnCheckedChangeListener(this);
        RelativeLayout lightHeaderLayout = rootView.findViewById(R.id.light_header);
        TextView groupText = lightHeaderLayout.findViewById(R.id.tv_group);
        ImageButton iconGroup = lightHeaderLayout.findViewById(R.id.img_icon_group);
        groupText.setText(getString(R.string.detail_hum_select_night_light));
        iconGroup.setImageResource(R.drawable.lights);
        iconGroup.setOnClickListener(this);
        lightSwitch = lightHeaderLayout.findViewById(R.id.switch_header);
        lightHeaderLayout.setOnClickListener(this);
        lullabyHeaderLayout.setOnClickListener(this);

        lightSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // Changes are ignored when the device is missing or offline.
            if (device == null || !device.getDevice().isAvailable()) {
                AppLog.warn(TAG, "device offline");
            } else {
                // A change that matches the device's current light state sends nothing. refreshUi
                // and updateLightViews call setChecked with the device value, so those redraws do
                // not produce commands.
                if (device.isLightOn() == isChecked) {
                    // no need to update
                } else {
                    EventParams params;
                    params = new EventParams();
                    Log.d(TAG, "onCheckedChanged");
                    setLoadingVisible(true);
                    // lightChanging is set before the command so that the device's own mli= echo
                    // does not flip the switch back while the reply is pending.
                    lightChanging = true;
                    if (isChecked) {
                        sendCommand("led_set&value=mood_light&mode=on");
                        AnalyticsTracker.getInstance().logEvent("Light_color_changed", "Light_color_changed", params);
                    } else {
                        sendCommand("led_set&value=mood_light&mode=off");
                        AnalyticsTracker.getInstance().logEvent("Light_color_changed", "Light_color_changed", params);
                    }
                }
            }
        });
        audioMonitoringItems = rootView.findViewById(R.id.audio_monitoring_items);
        audioMonitoringHeader = rootView.findViewById(R.id.audio_monitoring_header);
        // The header's SwitchCompat is wrapped in a MirroredSwitch; the rest of this file uses
        // setCheckedSilently on it when the code, not the user, changes the state.
        audioMonitoringSwitch = new MirroredSwitch(getContext(), (SwitchCompat) audioMonitoringHeader.findViewById(R.id.switch_header));
        ((ImageButton) audioMonitoringHeader.findViewById(R.id.img_icon_group)).setImageResource(R.drawable.noise_detection);
        ((TextView) audioMonitoringHeader.findViewById(R.id.tv_group)).setText(R.string.audio_monitoring);
        audioMonitoringHeader.setOnClickListener(this);
        audioMonitoringSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // User changes act only on an available device. Turning on with a melody playing asks
            // for confirmation first; otherwise monitoring starts and the choice is saved per
            // regId under am_status_on_.
            if (device != null && device.getDevice().isAvailable()) {
                setSectionVisible(audioMonitoringItems, audioMonitoringHeader, isChecked);
                AppLog.warn(TAG, "Audio monitoring change to " + isChecked + ", isMelodyOn: " + isMelodyPlaying() + ", show user melody: " + true);
                if (isChecked) {
                    if (isMelodyPlaying()) {
                        confirmStopMelodyThenMonitor();
                    } else {
                        prefs.putBoolean2("am_status_on_" + regId, true);
                        play();
                        restoreAudioAfterMelody = true;
                    }
                } else {
                    // Turning off stops monitoring, saves false for this regId and clears the
                    // restore flag, so a later melody stop does not restart monitoring.
                    disableAudioMonitoring();
                    prefs.putBoolean2("am_status_on_" + regId, false);
                    restoreAudioAfterMelody = false;
                }

            } else {
                AppLog.error(TAG, "audio monitoring SW: device null, no need to update UI");
            }

        });
    }

    /**
     * Expands or collapses a section on the UI thread and resizes its header: 88 dp with the
     * description text shown when open, 45 dp when closed. It does nothing before the views exist
     * or after the activity is gone.
     */
    private void setSectionVisible(View section, View header, boolean visible) {
        if (getActivity() != null && section != null && header != null) {
            getActivity().runOnUiThread(() -> {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) header.getLayoutParams();
                if (visible) {
                    section.setVisibility(View.VISIBLE);
                    descriptionText.setVisibility(View.VISIBLE);
                    params.height = (int) Util.dpToPx(88.0F, getContext());
                    descriptionText.setText(R.string.audio_monitoring_describe);
                } else {
                    params.height = (int) Util.dpToPx(45.0F, getContext());
                    section.setVisibility(View.GONE);
                    descriptionText.setVisibility(View.GONE);
                }
                header.setLayoutParams(params);
            });
        }
    }

    /**
     * Safe to call before bindViews: it returns without effect until the monitoring views exist.
     */
    private void updateAudioMonitoringSection(boolean visible) {
        if (audioMonitoringItems != null && audioMonitoringHeader != null) {
            setSectionVisible(audioMonitoringItems, audioMonitoringHeader, visible);
        }
    }

    /**
     * Full redraw from the held device. Returns early when device is null; otherwise it needs the
     * views bound.
     */
    private void refreshUi() {
        if (device == null) {
            AppLog.error(TAG, "updateView: device null: " + regId + ", no need to update UI");
            return;
        }

        AppLog.debug(TAG, "isActiveMelody=" + device.isAutoMonitor()
                + "-isAvailable=" + device.getDevice().isAvailable()
                + "-isMusic=" + device.isEnabled()
                + "-isWhiteNoise=" + device.isRecordingType() + ", isAudioMonitoring: " + isPlaying());
        deviceName = device.getDevice().getName();
        sensitivity = device.getDevice().getId();
        // Title and name come from the device on each redraw, so a renamed device shows its new
        // name.
        activityHost.setTitle(device.getDevice().getName());
        activityHost.reset();
        // While a light change is pending, the switch and light buttons keep the user's choice
        // instead of the device's older state.
        if (lightChanging == false) {
            lightSwitch.setChecked(device.isLightOn());
            updateLightViews();
        }
        // An unavailable device turns monitoring off and disables all switches before the status
        // text is drawn.
        setControlsEnabled(device.getDevice().isAvailable());
        updateTemperature();
        updateDeviceStatus();
        // The online hint from setDeviceOnline is consumed here so restoreMonitoringState is
        // scheduled only once.
        if (deviceOnline) {
            deviceOnline = false;
            restoreMonitoringState();
        }
        // While a song is loading, the melody section keeps the name chosen locally.
        if (!songLoading) {
            refreshMelodySection(device.isEnabled(), true);
        }

    }

    /**
     * Unit setting 1 shows Fahrenheit through TemperatureUtils; any other value, including the
     * default 0, shows the raw device value as Celsius.
     */
    private void updateTemperature() {
        String celsiusValue;
        int tempUnit = SharedPreferenceManager.getInstance().getInt("audio_setting_temperature_unit", 0);
        if (tempUnit == 1) {
            celsiusValue = getString(R.string.fahrenheit_degree,
                    TemperatureUtils.celsiusToFahrenheitText(device.getTemperature()));
            tempUnitText.setText(getString(R.string.fahrenheit));
        } else {
            celsiusValue = getString(R.string.celsius_degree, String.valueOf(device.getTemperature()));
            tempUnitText.setText(getString(R.string.celsius));
        }
        celsiusText.setText(celsiusValue);
    }

    private void updateDeviceStatus() {
        // regId is replaced with the device's session key, so later commands and saves use that
        // value.
        regId = device.getSessionKey();
        String rebootDeviceId = prefs.getString("reboot_device_id", null);
        boolean isRebooting = false;
        // A reboot is assumed when the stored reboot_device_id matches regId ignoring case. The
        // label then shows connecting with the spinner; settings handling clears the stored id.
        if (rebootDeviceId != null && regId != null) {
            isRebooting = rebootDeviceId.equalsIgnoreCase(regId);
        }
        AppLog.debug(TAG, "isRebooting=" + isRebooting);
        if (isRebooting) {
            statusText.setText(getString(R.string.connecting));
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable,
                    0, 0, 0);
            setLoadingVisible(true);
        } else if (device.getDisplayStatus() == 3) {
            statusText.setText(getString(R.string.power_off));
            statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else if (device.getDevice().isAvailable()) {
            statusText.setText(getString(R.string.online));
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable,
                    0, 0, 0);
        } else {
            statusText.setText(getString(R.string.offline));
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.offline_drawable,
                    0, 0, 0);
        }
    }

    /**
     * Disabled: switch off, section collapsed, monitoring stopped, settings icon hidden, light
     * buttons hidden. Enabled: the switch and section follow isPlaying(). In both cases the
     * enabled state of every switch and header follows the argument.
     */
    private void setControlsEnabled(boolean enabled) {
        if (!enabled) {
            audioMonitoringSwitch.setCheckedSilently(false);
            updateAudioMonitoringSection(false);
            disableAudioMonitoring();
            if (activityHost != null) {
                activityHost.setVisible(false);
            }
            lightItems.setVisibility(View.GONE);
            AppLog.debug(TAG, "set audio false");
        } else {
            audioMonitoringSwitch.setCheckedSilently(isPlaying());
            updateAudioMonitoringSection(isPlaying());
        }
        audioMonitoringSwitch.setEnabled(enabled);
        audioMonitoringHeader.setEnabled(enabled);
        lullabySwitch.setEnabled(enabled);
        lightSwitch.setEnabled(enabled);
        lullabyHeaderLayout.setEnabled(enabled);
    }

    /**
     * Handles a successful settings reply. It clears the reboot marker, hides the spinner, stores
     * the settings string for the device and redraws only the status line; the other views update
     * on the next refreshUi.
     */
    private void applyDeviceSettings(String response, String value) {
        SharedPreferenceManager.getInstance().putString2("reboot_device_id", null);
        setLoadingVisible(false);
        device.getProperties().put("get_projector_setting", value);
        device.reset();
        if (device.getDevice().isAvailable()) {
            statusText.setText(getString(R.string.online));
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable,
                    0, 0, 0);
        } else {
            statusText.setText(getString(R.string.offline));
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.offline_drawable,
                    0, 0, 0);
        }
    }

    /**
     * Sends with this fragment as the reply callback but without showing the spinner; used for
     * follow-up commands while a spinner is already up.
     */
    private void sendBackgroundCommand(String command) {
        AppLog.debug(TAG, "send_background_cmd=" + command);
        MqttSessionManager.getInstance().publishCommand(regId, command, this);
    }

    /**
     * Fire-and-forget: no spinner and no callback, and nothing is sent while regId is null.
     */
    private void sendCommandSilently(String command) {
        AppLog.debug(TAG, "background send_cmd=" + command);
        if (regId != null) {
            MqttSessionManager.getInstance().publishCommand(regId, command, null);
        }
    }

    /**
     * Shows the spinner and sends with this fragment as callback; the spinner is hidden by the
     * reply in onResponseWithValue or by onResponse.
     */
    private void sendCommand(String command) {
        AppLog.debug(TAG, "send_cmd=" + command);
        setLoadingVisible(true);
        MqttSessionManager.getInstance().publishCommand(regId, command, this);
    }

    @Override
    public void onResponseWithValue(String topic, String subTopic, String command, String timestamp, String cmdId) {
        AppLog.debug(TAG, "res mac=" + topic + "-command=" + subTopic + "-value=" + command + "-time=" + timestamp + "-rawCmd=" + cmdId);
        try {
            // Replies that arrive after the fragment has left its activity are only logged.
            if (getActivity() == null) {
                AppLog.error(TAG, "activity null, no need to update UI");
            } else {
                getActivity().runOnUiThread(() -> {
                    if (cmdId.equals("get_projector_setting")) {
                        applyDeviceSettings(subTopic, command);
                        setLoadingVisible(false);
                    } else if (!cmdId.equals("get_projector_setting")) {
                        processCommandResponse(subTopic, command, cmdId);
                    }
                });
            }
        } catch (Exception e) {
            AppLog.error(TAG, "Cmd response Exp: " + e.toString());
        }
    }

    @Override
    public void onResponse(String topic, String subTopic, String timestamp, String cmdId) {
        AppLog.debug(TAG, "onCommandTimeout mac=" + topic + "-command=" + subTopic + "-time=" + timestamp + "-rawCmd=" + cmdId);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try {
                    setLoadingVisible(false);
                    if (cmdId.equals("get_projector_setting")) {
                        if (talkbackService != null
                                && talkbackService.isStreamAvailable()) {
                            AppLog.debug(TAG, "audio or talk back is streaming, no need to set offline device");
                        } else {
                            handleDeviceOffline();
                        }
                    } else {
                        // For other commands the UI is rolled back to device state: a failed
                        // media_play clears songLoading and redraws the melody section, and a
                        // failed led_set redraws the lights and clears lightChanging. A generic
                        // failure toast follows.
                        if (subTopic.contains("media_play")) {
                            songLoading = false;
                            refreshMelodySection(device.isEnabled(), true);
                            Toast.makeText(AppContext.getContext(),
                                    R.string.play_lullaby_failed, Toast.LENGTH_SHORT).show();
                        } else if (subTopic.contains("media_stop")) {
                            refreshMelodySection(device.isEnabled(), true);
                            Toast.makeText(AppContext.getContext(),
                                    R.string.stop_lullaby_failed, Toast.LENGTH_SHORT).show();
                        } else if (subTopic.contains("led_set")) {
                            updateLightViews();
                            lightChanging = false;
                        }
                        Toast.makeText(getActivity(), getString(R.string.change_setting_fail),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, e.getMessage());
                }
            });
        }
    }

    /**
     * Uses |= so that an earlier true restore flag is kept even if the switch is off now; then the
     * device's settings are reset, the level icon is set to white, and the screen is redrawn.
     */
    private void handleDeviceOffline() {
        restoreAudioAfterMelody |= audioMonitoringSwitch.isChecked();
        device.resetSettings();
        soundStatusImage.setColorFilter(ContextCompat
                .getColor(AppContext.getContext(), R.color.white));
        refreshUi();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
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
        AppLog.debug(TAG, "onsaveInstance regId: " + regId);
        if (regId != null) {
            outState.putString("reg_id", regId);
            if (regId != null) {
                DeviceInfo.getInstance().setConnectionState(isPlaying(), regId);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * True only when a device is held and reports its melody enabled.
     */
    public boolean isMelodyPlaying() {
        return device != null && device.isEnabled();
    }

    @Override
    public void play() {
        AppLog.debug(TAG, "enable audio monitoring");
        if (!audioAllowed) {
            AppLog.warn(TAG, "not allow enable audio");
        } else if (getActivity() == null) {
            AppLog.warn(TAG, "activity null, no need to enable audio");
        } else {
            // Clears the stored block_retry flag, so a new attempt starts without it.
            prefs.putBoolean2("block_retry", false);
            monitoringRequested = true;
            restoreAudioAfterMelody = true;
            talkbackMode = TalkbackState.MONITORING_ONLY;
            if (talkbackService != null && talkbackService.isStreamConnected()) {
                talkbackService.setMode(talkbackMode);
            } else {
                if (talkbackService != null) {
                    getActivity().unbindService(serviceConnection);
                }
                showLoading();
                Intent intent = new Intent(getActivity(), TalkbackService.class);
                getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            getActivity().runOnUiThread(() -> audioMonitoringSwitch.setCheckedSilently(true));
            updateAudioMonitoringSection(true);
        }
    }

    /**
     * Drops the request and unbinds the held service. getActivity() must be non-null whenever a
     * service is still held.
     */
    public void disableAudioMonitoring() {
        AppLog.debug(TAG, "disable audio monitoring");
        if (audioAllowed) {
            monitoringRequested = false;
            if (talkbackService != null) {
                getActivity().unbindService(serviceConnection);
                talkbackService = null;
            }
        }
    }

    @Override
    public void pause() {
        AppLog.debug(TAG, "destroy audio monitoring");
        audioMonitoringSwitch.setCheckedSilently(false);
        disableAudioMonitoring();
        updateAudioMonitoringSection(false);
    }

    /**
     * Two-way talkback uses the same service. With none bound, a bind in two-way mode is made and
     * onServiceConnected applies it. Otherwise the mode is switched and OPEN_STREAM_OK is posted
     * at once so onSessionTalkBack refreshes the switch and hides the spinner.
     */
    private void openTwoWayTalkback() {
        talkbackMode = TalkbackState.TWO_WAY_TALK_BACK;
        if (getActivity() != null && talkbackService == null) {
            Intent intent = new Intent(getActivity(), TalkbackService.class);
            talkbackMode = TalkbackState.TWO_WAY_TALK_BACK;
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            talkbackService.setMode(talkbackMode);
            EventBus.getDefault().post(new TalkbackEvent(TalkbackEventType.TALKBACK_OPEN_STREAM_OK, null));
        }
    }

    /**
     * After talkback ends, the switch and section follow isPlaying(), which is true only if the
     * service went back to MONITORING_ONLY.
     */
    private void cancelTwoWayTalkback() {
        // go back to audio monitoring if it was requested, otherwise release the service
        if (monitoringRequested && talkbackService != null) {
            talkbackService.setMode(TalkbackState.MONITORING_ONLY);
        } else if (talkbackService != null) {
            getActivity().unbindService(serviceConnection);
            talkbackService = null;
        }
        audioMonitoringSwitch.setCheckedSilently(isPlaying());
        updateAudioMonitoringSection(isPlaying());
    }

    /**
     * Posts to the UI thread so callers on any thread can use it; it does nothing until the
     * loading views are bound.
     */
    private void showLoading() {
        if (getActivity() != null && loadingLayout != null && progressImage != null) {
            getActivity().runOnUiThread(() -> setLoadingVisible(true));
        }
    }

    private void hideLoading() {
        if (getActivity() != null && loadingLayout != null && progressImage != null) {
            getActivity().runOnUiThread(() -> setLoadingVisible(false));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionTalkBack(TalkbackEvent event) {
        switch (event.getType()) {
            case TALKBACK_CREATE_SESSION_OK:
                AppLog.debug(TAG, "Create talkback session ok - Event %s", "" + event.getType());
                break;
            case TALKBACK_CREATE_SESSION_FAILED:
                AppLog.warn(TAG, "Fail init talkback, retry left: " + retryCount);
                talkbackService = null;
                retryTalkbackBind();
                break;
            case TALKBACK_OPEN_STREAM_OK:
                AppLog.debug(TAG, "Talkback open stream ok");
                // A successful stream resets the retry budget and syncs the switch and section to
                // isPlaying(). If the header's visibility disagrees, it is clicked
                // programmatically.
                retryCount = 3;
                audioMonitoringSwitch.setCheckedSilently(isPlaying());
                updateAudioMonitoringSection(isPlaying());
                if (audioMonitoringHeader.isShown() != isPlaying()) {
                    // toggle audio monitoring header
                    audioMonitoringHeader.performClick();
                }
                hideLoading();
                break;
            case TALKBACK_OPEN_STREAM_FAILED:
                AppLog.warn(TAG, "Talkback open stream fail, retry left: " + retryCount);
                talkbackService = null;
                retryTalkbackBind();
                break;
            case OPEN_TWO_WAY_TALKBACK:
                AppLog.debug(TAG, "Open talkback");
                openTwoWayTalkback();
                break;
            case CANCEL_TWO_WAY_TALKBACK:
                AppLog.debug(TAG, "Cancel talkback");
                cancelTwoWayTalkback();
                // The talkback-off status is sent to the device only when the dashboard activity
                // has not already handled it.
                if (getActivity() != null && !((DashBoardActivity) getActivity()).talkbackStatusHandled) {
                    sendCommandSilently("set_talkback_status&value=0");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebinds in monitoring mode while retries remain. Example: starting at 3, failures rebind at
     * 3, 2 and 1; the fourth failure finds 0 and shows the error, unbinds, turns the switch off
     * and clears the restore flag.
     */
    private void retryTalkbackBind() {
        if (getActivity() != null) {
            if (retryCount > 0) {
                getActivity().unbindService(serviceConnection);
                Intent intent = new Intent(getActivity(), TalkbackService.class);
                talkbackMode = TalkbackState.MONITORING_ONLY;
                getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                retryCount--;
            } else {
                setLoadingVisible(false);
                // The toast is posted through the handler so it shows after the current event
                // finishes.
                handler.post(() -> {
                    ToastUtils.showErrorToast(R.string.create_audio_session_failed);
                });
                getActivity().unbindService(serviceConnection);
                talkbackService = null;
                audioMonitoringSwitch.setCheckedSilently(false);
                updateAudioMonitoringSection(false);
                restoreAudioAfterMelody = false;
                AppLog.error(TAG, "Max retry audio session reach, show error to user");
            }
        }
    }

    /**
     * Resets the retry budget and unbinds. Unlike disableAudioMonitoring, it leaves
     * monitoringRequested untouched and does not check audioAllowed.
     */
    public void releaseTalkbackService() {
        retryCount = 3;
        if (getActivity() != null && audioMonitoringSwitch != null) {
            audioMonitoringSwitch.setCheckedSilently(false);
            if (talkbackService != null) {
                getActivity().unbindService(serviceConnection);
                talkbackService = null;
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return talkbackService != null && talkbackService.getMode() == TalkbackState.MONITORING_ONLY;
    }

    public boolean isMonitoringOrTalkbackActive() {
        return isPlaying() || DashBoardActivity.isTalkingBack;
    }

    public boolean canOpenAudioMonitoring() {
        // A null device is allowed here; otherwise the device must be available and the service
        // bound in monitoring mode.
        return (device == null || device.getDevice().isAvailable()) && talkbackService != null && talkbackService.getMode() == TalkbackState.MONITORING_ONLY;
    }

    /**
     * When a melody plays, a dialog asks first. OK redraws the melody section as off, starts
     * monitoring and saves the choice. Cancel turns the switch back off and collapses the section.
     * Without a melody, monitoring starts directly.
     */
    public void confirmStopMelodyThenMonitor() {
        if (isMelodyPlaying()) {
            DialogInterface.OnClickListener listener
                    = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        refreshMelodySection(false, true);
                        play();
                        prefs.putBoolean2("am_status_on_" + regId, true);
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            audioMonitoringSwitch.setCheckedSilently(false);
                            updateAudioMonitoringSection(false);
                        });
                    }
                    dialog.dismiss();
                }
            };
            Dialog dialog = DialogHelper.createDialog(getActivity(), R.layout.dialog_notice_stop_music,
                    R.string.ok, R.string.cancel, listener);
            dialog.show();
        } else {
            try {
                play();
                prefs.putBoolean2("am_status_on_" + regId, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // shows the "music is on" notice only once; returns whether it was shown
    private boolean showMelodyOnNoticeOnce() {
        // The first call shows the dialog, sets melodyUserOff and returns true; later calls return
        // false until melodyUserOff is reset in onSession.
        boolean shown = true;
        AppLog.debug(TAG, "is user turn off melody " + melodyUserOff);
        if (!melodyUserOff) {
            DialogHelper.createSimpleDialog(getActivity(), R.layout.dialog_notice_music_is_on,
                    R.string.ok, null).show();
            melodyUserOff = true;
        } else {
            shown = false;
        }
        return shown;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateSessionException(P2pSessionManager.SessionException exception) {
        AlertDialog.Builder builder
                = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.streaming_slot_is_full_local_net_work_streaming_is_in_progress));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                (dialog, which) -> {
                    dialog.dismiss();
                    hideLoading();
                    audioMonitoringSwitch.setChecked(false);
                });
        builder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioSessionError(AudioSessionErrorEvent event) {
        // Errors for other devices are ignored, and with a melody playing monitoring is just
        // paused. Error -13 is reposted as OPEN_STREAM_FAILED so the bounded rebind handles it;
        // any other code stops monitoring and shows a titled dialog with the code's message.
        if (!CommonUtils.isSameDevice(device, event.getRegId())) {
            // only process if same current device
            AppLog.debug(TAG, "Not in current device, no need to show message, event regId: " + event.getRegId());
        } else if (isMelodyPlaying()) {
            setLoadingVisible(false);
            pause();
            AppLog.debug(TAG, "Media is playing, no need to show audio message, event regId: " + event.getRegId());
        } else {
            int errorNo = event.getErrorCode();
            AppLog.debug(TAG, String.format("Audio session error>> device: %s, error: %s", event.getRegId(), errorNo + ""));
            if (errorNo == -13) {
                TalkbackEvent event2 = new TalkbackEvent(TalkbackEventType.TALKBACK_OPEN_STREAM_FAILED, null);
                EventBus.getDefault().post(event2);
            } else {
                String error = AppContext.getContext().getString(R.string.title_start_audio_session_failed);
                StringBuilder builder = new StringBuilder();
                builder.append(CommonUtils.getErrorMessage(errorNo))
                        .append(" ").append(AppContext.getContext().getString(R.string.please_try_again_later));
                setLoadingVisible(false);
                disableAudioMonitoring();
                Dialog dialog = DialogHelper.createTitledDialog(getActivity(), R.layout.dialog_audio_full_slot, error, builder.toString(),
                        R.string.ok, (dialog1, which) -> {
                    dialog1.dismiss();
                    pause();
                });
                dialog.show();
            }
        }
    }

    /**
     * Turning on starts the rotation and hides the settings icon only if the layout is not already
     * visible, so repeated calls do not restart the animation. Turning off is skipped while
     * keepLoading is true.
     */
    public void setLoadingVisible(boolean enable) {
        AppLog.debug(TAG, "animation: enable=" + enable);
        if (loadingLayout != null && progressImage != null && getActivity() != null) {
            if (enable) {
                Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_rotate);
                if (rotation != null && loadingLayout.getVisibility() != View.VISIBLE) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    progressImage.startAnimation(rotation);
                    if (activityHost != null) {
                        activityHost.setVisible(false); // hide setting icon when loading
                    }
                }
            } else if (!keepLoading) {
                progressImage.clearAnimation();
                loadingLayout.setVisibility(View.GONE);
                if (activityHost != null) {
                    activityHost.setVisible(true); // show setting icon when stop loading
                }
            }
        } else {
            AppLog.error(TAG, "view null, no need to update UI");
        }
    }

    @Override
    public void onPause() {
        AppLog.debug(TAG, "onPause");
        if (refreshTimer != null && !refreshTimer.isDisposed()) {
            refreshTimer.dispose();
        }
        super.onPause();
    }

    /**
     * With monitoring playing, a dialog asks before the melody starts; cancel redraws the melody
     * section as off. Without monitoring, the melody starts directly.
     */
    private void startMelodyWithConfirm() {
        if (isPlaying()) {
            DialogInterface.OnClickListener listener
                    = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    turnOnMelody();
                } else {
                    refreshMelodySection(false, true);
                    dialog.dismiss();
                }
            };
            Dialog dialog = DialogHelper.createDialog(getActivity(), R.layout.dialog_notice_stop_am_2,
                    R.string.ok, R.string.cancel, listener);
            dialog.show();
        } else {
            turnOnMelody();
        }
    }

    /**
     * Chooses the song. The device's current song is replayed if set. Otherwise type 0 is selected
     * and its first cached song played, or, with an empty cache, the list is requested from index
     * 0. The media_play reply then finishes the switch.
     */
    private void turnOnMelody() {
        turningOnMelody = true;
        AppLog.debug(TAG, "turnOnMelody current music: " + device.getSongName() + ", current type: " + device.getDeviceType());
        if (!TextUtils.isEmpty(device.getSongName())) {
            sendCommand(String.format(Locale.US, "media_play&value=%s&mode=%d", device.getSongName(), device.getDeviceType()));
        } else {
            device.setDeviceType(0);
            List<AudioMonitoringDevice.SongObject> tempSongs
                    = SongDatabase.getInstance().getSongsByType(device.getDeviceType(),
                    device.getDevice().getMacAddress());
            String firstAvailableSong = null;
            if (tempSongs != null && tempSongs.size() > 0) {
                firstAvailableSong = tempSongs.get(0).getName();
            }
            if (!TextUtils.isEmpty(firstAvailableSong)) {
                // songLoading keeps refreshUi from replacing the name just shown before the device
                // confirms.
                songLoading = true;
                device.setSongName(firstAvailableSong);
                songNameText.setText(firstAvailableSong);
                songNameText.setSelected(true);
                sendCommand(String.format(Locale.US, "media_play&value=%s&mode=%d", firstAvailableSong, device.getDeviceType()));
            } else {
                sendCommand(String.format(Locale.US, "get_media_list&setup=%d&mode=%d",
                        0, device.getDeviceType()));
            }
        }
        EventParams params;
        params = new EventParams();
        AnalyticsTracker.getInstance().logEvent("Lullaby_played", "Lullaby_played", params);
        // Marks the melody as user-started so device mel= echoes are ignored, and drops the
        // monitoring request so a rebuilt view does not restart monitoring.
        melodyUserOff = true;
        monitoringRequested = false;
        AppLog.debug(TAG, "self turn on melody: " + melodyUserOff + ", should restore audio: " + restoreAudioAfterMelody);
    }

    private void playAdjacentSong(boolean next) {
        // Does nothing without a current song. Next uses findSongPair mode 1 and previous uses
        // mode 2, over the merged list for the song's category.
        AppLog.debug(TAG, "handlePlayPreMelody currentSong=" + device.getSongName());
        if (!TextUtils.isEmpty(device.getSongName())) {
            Pair<AudioMonitoringDevice.SongObject, Integer> target
                    = findSongPair(device.getSongName(), device.getDeviceType(), next ? 1 : 2);
            int position = target.second;
            // A neighbour exists: it is played, its position stored, and the nav buttons refreshed
            // for the new position.
            if (target.first != null && position >= 0) {
                songLoading = true;
                String songName = target.first.getName();
                sendCommand(String.format(Locale.US, "media_play&value=%s&mode=%d", songName, device.getDeviceType()));
                device.setPosition(position);
                updateNavButtons(String.valueOf(device.getDeviceType()), position, false, true);
            } else {
                // No neighbour. If the saved count for this type is negative or larger than the
                // cached list, the next page is fetched starting at the cached size. Example:
                // saved 20, cached 10 sends get_media_list&setup=10. Otherwise a no-more toast is
                // shown.
                int tempCount = prefs.getScopedInt(String.valueOf(device.getDeviceType()), mac);
                int listSize = SongDatabase.getInstance().getSongsByType(device.getDeviceType(), mac).size();
                if (tempCount < 0 || tempCount > listSize) {
                    sendCommand(String.format(Locale.US, "get_media_list&setup=%d&mode=%d",
                            listSize, device.getDeviceType()));
                } else {
                    if (next) {
                        ToastUtils.showTextToast(AppContext.getContext(), getString(R.string.no_more_next_lullaby,
                                CommonUtils.getCategoryLabel(device.getDeviceType())));
                    } else {
                        ToastUtils.showTextToast(AppContext.getContext(), getString(R.string.no_more_prev_lullaby,
                                CommonUtils.getCategoryLabel(device.getDeviceType())));
                    }
                }
                updateNavButtons(String.valueOf(device.getDeviceType()), position, next, false);
            }
        }
    }

    /**
     * Total songs for a category, from counts saved per mac. Types 2 and 12 are summed, as are 0
     * and 10, while 20 stands alone. Example: 5 for type 0 and 3 for type 10 gives 8. A total of
     * 0, or any other type, gives -1, which updateNavButtons treats as unknown and leaves the
     * buttons enabled.
     */
    private int getSongCountForType(String type) {
        int count = -1;
        if (type.equals(String.valueOf(20))) {
            count = prefs.getScopedInt(type, mac);
        } else if (type.equals(String.valueOf(2))
                || type.equals(String.valueOf(12))) {
            count = prefs.getScopedInt(String.valueOf(2), mac)
                    + prefs.getScopedInt(String.valueOf(12), mac);

        } else if (type.equals(String.valueOf(0))
                || type.equals(String.valueOf(10))) {
            count = prefs.getScopedInt(String.valueOf(0), mac)
                    + prefs.getScopedInt(String.valueOf(10), mac);
        }
        return count == 0 ? -1 : count; //if didn't fetch list, enable the buttons to load list
    }

    /**
     * Locates currentMelody in the cached list for its category, merging 0 with 10 and 2 with 12
     * in that order. Mode 1 steps forward, mode 2 steps back and any other mode stays put. The
     * pair holds the song (null when out of range) and the index.
     */
    private Pair<AudioMonitoringDevice.SongObject, Integer> findSongPair(String currentMelody, int type, int mode) {
        int position = 0;
        List<AudioMonitoringDevice.SongObject> targetSongs = new ArrayList<>();
        if (type == 0 || type == 10) {
            targetSongs.addAll(SongDatabase.getInstance()
                    .getSongsByType(0, mac));
            targetSongs.addAll(SongDatabase.getInstance()
                    .getSongsByType(10, mac));
        } else if (type == 12 || type == 2) {
            targetSongs.addAll(SongDatabase.getInstance()
                    .getSongsByType(2, mac));
            targetSongs.addAll(SongDatabase.getInstance()
                    .getSongsByType(12, mac));
        } else {
            targetSongs = SongDatabase.getInstance()
                    .getSongsByType(type, mac);
        }

        // Position is the index of the first matching name, or the list size when none matches.
        for (AudioMonitoringDevice.SongObject point : targetSongs) {
            if (!point.getName().equals(currentMelody)) {
                position++;
            } else {
                break;
            }
        }

        AudioMonitoringDevice.SongObject targetSong = null;
        Pair<AudioMonitoringDevice.SongObject, Integer> targetPair;
        // Example with [A, B, C] and current B: index 1, mode 1 gives (C, 2), mode 2 gives (A, 0).
        // With current C, mode 1 gives index 3 and a null song. With no match, mode 2 lands on the
        // last song.
        if (mode == 1) {
            //next
            position++;
            if (position >= 0 && position < targetSongs.size()) {
                targetSong = targetSongs.get(position);
            }
            targetPair = new Pair<>(targetSong, position);
        } else if (mode == 2) {
            position--;
            if (position >= 0 && position < targetSongs.size()) {
                targetSong = targetSongs.get(position);
            }
            targetPair = new Pair<>(targetSong, position);
        } else {
            if (position >= 0 && position < targetSongs.size()) {
                targetSong = targetSongs.get(position);
            }
            targetPair = new Pair<>(targetSong, position);
        }
        return targetPair;
    }

    /**
     * LevelVolume is one-based: device volume 0 to 4 is drawn as level 1 to 5.
     */
    private void updateVolumeLevel() {
        int volume = device.getVolume();
        volumeLevelView.setLvlVolume(volume + 1);
    }

    /**
     * Checks run in order: list replies, media_play and media_stop by name first, then a value of
     * "0" as success for led_set and volume. A value containing "-1" means failure for any
     * command, and other values are ignored.
     */
    private void processCommandResponse(String response, String value, String cmd) {
        if (response.startsWith("get_media_list")) {
            SoundStatus mediaList = SoundStatus.parse(value);
            // A list that fails to parse, or reports error -1, shows a load failure toast and
            // hides the spinner; other results go to handleSongListResponse.
            if (mediaList == null) {
                Toast.makeText(AppContext.getContext(), R.string.load_media_failed, Toast.LENGTH_SHORT).show();
                setLoadingVisible(false);
                AppLog.error(TAG, "-3 media list response null");
            } else if (mediaList.getError() == -1) {
                Toast.makeText(AppContext.getContext(), R.string.load_media_failed, Toast.LENGTH_SHORT).show();
                setLoadingVisible(false);
                AppLog.error(TAG, "Error code: " + mediaList.getError() + ", load media failed");
            } else {
                handleSongListResponse(mediaList);
            }
        } else if (response.contains("media_play")) {
            ResponseEntry responseEntry = ResponseEntry.parse(value);
            handleMediaPlayResponse(responseEntry);
        } else if (response.contains("media_stop")) {
            ResponseEntry entry = ResponseEntry.parse(value);
            // A successful stop marks the melody off, collapses the section, and restarts
            // monitoring when it was flagged to return.
            if (entry != null && entry.getError() == 0) {
                device.setEnabled(false);
                refreshMelodySection(false, true);
                AppLog.debug(TAG, "should restore audio: " + restoreAudioAfterMelody);
                if (restoreAudioAfterMelody) {
                    if (audioMonitoringSwitch != null) {
                        audioMonitoringSwitch.setCheckedSilently(true);
                    }

                    play();
                    updateAudioMonitoringSection(true);

                }
                device.setEnabled(false);
            } else {
                refreshUi();
                Toast.makeText(AppContext.getContext(), R.string.error_msg, Toast.LENGTH_SHORT).show();
            }
            setLoadingVisible(false);
        } else if (value.equals("0")) {
            // On success the light views are redrawn from device state before lightChanging is
            // cleared, and the switch then follows the device.
            if (response.contains("led_set")) {
                updateLightViews();
                lightChanging = false;
                if (device != null) {
                    lightSwitch.setChecked(device.isLightOn());
                }
            } else if (cmd.contains("set_spk_volume&setup")) {
                // The new volume is read from the raw sent command, since the reply value here is
                // only "0".
                device.setVolume(ParamParser.getIntValue(cmd, "set_spk_volume&setup", "0"));
                updateVolumeLevel();
            }
            setLoadingVisible(false);
        } else if (value.contains("-1")) {
            try {
                // On failure the spinner is hidden directly and again through setLoadingVisible. A
                // failed led_set also rolls the light views and switch back to device state.
                Toast.makeText(getActivity(), getString(R.string.change_setting_fail),
                        Toast.LENGTH_SHORT).show();
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                    progressImage.setAnimation(null);
                }
                if (response.contains("led_set")) {
                    updateLightViews();
                    lightChanging = false;
                    if (device != null) {
                        lightSwitch.setChecked(device.isLightOn());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setLoadingVisible(false);
        }
    }

    /**
     * Handles a media_play reply. songLoading is cleared and the spinner hidden first. On error 0
     * the device adopts the reported name, position and type; type must parse as an integer.
     */
    private void handleMediaPlayResponse(ResponseEntry responseEntry) {
        songLoading = false;
        setLoadingVisible(false);
        if (responseEntry == null) {
            AppLog.error(TAG, "command value Null");
        } else if (responseEntry.getError() == 0) {
            device.setMelody(responseEntry.getName());
            device.setPosition(responseEntry.getPos());
            device.setDeviceType(Integer.parseInt(responseEntry.getType()));
            device.setSongName(responseEntry.getName());
            DeviceInfo.getInstance().setFirmwareVersion(responseEntry.getName());
            refreshMelodySection(true, true);
            // Only a play started by turnOnMelody marks the melody enabled and pauses monitoring,
            // setting it to return after the melody.
            if (turningOnMelody) {
                turningOnMelody = false;
                device.setEnabled(true);
                if (isPlaying()) {
                    pause();
                    restoreAudioAfterMelody = true;
                }
            }
        } else if (responseEntry.getError() == -4) {
            // Error -4 offers a reload. Confirm deletes the cached songs for this type and
            // requests the list from index 0; cancel redraws the section from device state.
            MessageDialog<String> dialog = new MessageDialog<>(getContext());
            dialog.setOkText(getString(R.string.ok))
                    .setCancelText(getString(R.string.cancel))
                    .setMessage(getString(R.string.play_file_not_found))
                    .setCallback(new ConfirmListener<String>() {
                        @Override
                        public void onConfirm(String param) {
                            reloadMediaList(param);
                        }

                        @Override
                        public void onCancel(String param) {
                            refreshMelodyState(param);
                        }

                        public void refreshMelodyState(String param) {
                            refreshMelodySection(device.isEnabled(), true);
                        }

                        public void reloadMediaList(String param) {
                            SongDatabase.getInstance().deleteSongsByType(device.getDeviceType(),
                                    device.getDevice().getMacAddress());
                            sendCommand(String.format(Locale.US, "get_media_list&setup=%d&mode=%d",
                                    0, device.getDeviceType()));
                        }
                    }).show();

        } else {
            // Other errors undo a pending turn-on with a full redraw; -6 shows the device-busy
            // toast and anything else the play-failed toast.
            if (turningOnMelody) {
                turningOnMelody = false;
                refreshUi();
            }
            if (responseEntry.getError() == -6) {
                ToastUtils.showToast(R.string.device_is_busy);
            } else {
                ToastUtils.showToast(R.string.play_lullaby_failed);
            }
        }
    }

    /**
     * Sets the nav arrow images from position and total. Example: total 5 at position 4 disables
     * next, and position 0 disables previous. A total of -1 keeps both enabled. isNext alone
     * leaves previous untouched.
     */
    private void updateNavButtons(String type, int position, boolean isNext, boolean isPrevious) {
        int total = getSongCountForType(type);
        if (isNext || isPrevious) {
            if (position >= total - 1 && total != -1) {
                nextButton.setImageResource(R.drawable.next_disable);
            } else {
                nextButton.setImageResource(R.drawable.next);
            }
        }
        if (isNext && !isPrevious) {
            //no change previous
        } else {
            //check preview enable state
            if (position <= 0 && total != -1) {
                previousButton.setImageResource(R.drawable.previous_disable);
            } else {
                previousButton.setImageResource(R.drawable.previous);
            }
        }

        // An empty playlist or no playing melody disables both arrows whatever the position.
        if (playlistEmpty || !isMelodyPlaying()) {
            nextButton.setImageResource(R.drawable.next_disable);
            previousButton.setImageResource(R.drawable.previous_disable);

        }
    }


    /**
     * Error 0 with songs saves the list and plays its first entry without a second spinner; error
     * 0 with size 0 shows the empty toast. Error -11 for mode 0 retries with mode 2, and any other
     * mode marks the playlist empty. -12 with size 0 and other errors collapse the section with a
     * toast.
     */
    private void handleSongListResponse(SoundStatus response) {
        if (response == null) {
            AppLog.error(TAG, "-3 media list response: value null");
            return;
        }
        playlistEmpty = false;
        if (response.getError() == 0) {
            if (response.getSize() > 0) {
                device.setSessionId(response.getSize());
                if (response.getNames() != null && response.getNames().size() > 0) {
                    // The device type is set from the reply before saveSongList, which deletes and
                    // refills cached songs by that type.
                    device.setDeviceType(response.getMode());
                    songLoading = true;
                    melodyUserOff = true;
                    String song = (String) response.getNames().get(0);
                    device.setSongName(song);
                    refreshMelodySection(true, true);
                    saveSongList(response);
                    sendBackgroundCommand(String.format(Locale.ENGLISH,
                            "media_play&value=%s&mode=%d", song, device.getDeviceType()));
                }

            } else {
                ToastUtils.showToast(R.string.lullaby_list_empty);
            }
        } else if (response.getError() == -11) {
            if (response.getMode() == 0) {
                sendBackgroundCommand(String.format(Locale.ENGLISH, "get_media_list&setup=%d&mode=%d",
                        0, 2));
            } else {
                ToastUtils.showToast(R.string.lullaby_list_empty);
                setLoadingVisible(false);
                playlistEmpty = true;
                refreshMelodySection(false, true);
            }
        } else if (response.getError() == -12 && response.getSize() == 0) {
            ToastUtils.showToast(R.string.lullaby_list_empty);
            setLoadingVisible(false);
            refreshMelodySection(false, true);
        } else {
            Toast.makeText(AppContext.getContext(), R.string.load_media_failed, Toast.LENGTH_SHORT).show();
            setLoadingVisible(false);
            refreshMelodySection(false, true);
        }
    }

    /**
     * Saves the reported size under the reply's mode, scoped to mac, which feeds
     * getSongCountForType. With songs present, the device's cached songs for its type are replaced
     * one by one; any exception is logged and the rest skipped.
     */
    private void saveSongList(SoundStatus response) {
        if (response == null) {
            AppLog.error(TAG, "-3 media list response null");
            return;
        }
        try {
            AppLog.debug(TAG, "save list type: " + response.getMode()
                    + ", size: " + response.getSize() + ", device music ver: " + device.getMaxVolume());
            prefs.setScopedInt(String.valueOf(response.getMode()), mac, response.getSize());
            if (response.getSize() > 0 && response.getNames() != null) {
                SongDatabase.getInstance().deleteSongsByType(device.getDeviceType(),
                        device.getDevice().getMacAddress());
                String userId = prefs.getStringOrEmpty("login_email");
                for (int i = 0; i < response.getNames().size(); i++) {
                    AudioMonitoringDevice.SongObject tempObject
                            = MediaManager.buildSongObject(device.getMaxVolume(),
                            (String) response.getNames().get(i), response.getMode(),
                            device.getDevice().getMacAddress(), userId);
                    SongDatabase.getInstance().saveSong(tempObject);
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }

    }

    /**
     * Redraws the light switch and buttons from the device. On shows the buttons with the device's
     * mli value highlighted; off hides them and resets every icon.
     */
    private void updateLightViews() {
        if (device == null) {
            AppLog.error(TAG, "setViewStateLight: -3 device null, no need to update UI");
            return;
        }

        if (device.isLightOn()) {
            lightSwitch.setChecked(true);
            lightItems.setVisibility(View.VISIBLE);
            selectLight(device.getMliValue());
        } else {
            lightSwitch.setChecked(false);
            lightItems.setVisibility(View.GONE);
            resetLightViews();
        }
    }

    /**
     * Resets all icons, then highlights the one for the given mode. Modes 1 to 7 also log a color
     * change event; 8 shows the group icon without logging, and unlisted values leave all icons
     * reset.
     */
    private void selectLight(int lightType) {
        resetLightViews();
        switch (lightType) {
            case 1:
                redLightButton.setImageResource(R.drawable.red_on);
                trackEvent("Light_color_changed");
                break;
            case 2:
                greenLightButton.setImageResource(R.drawable.green_on);
                trackEvent("Light_color_changed");
                break;
            case 3:
                blueLightButton.setImageResource(R.drawable.blue_on);
                trackEvent("Light_color_changed");
                break;
            case 4:
                yellowLightButton.setImageResource(R.drawable.yellow_on);
                trackEvent("Light_color_changed");
                break;
            case 5:
                whiteLightButton.setImageResource(R.drawable.white_on);
                trackEvent("Light_color_changed");
                break;
            case 6:
                purpleLightButton.setImageResource(R.drawable.purple_on);
                trackEvent("Light_color_changed");
                break;
            case 7:
                pinkLightButton.setImageResource(R.drawable.pink_on);
                trackEvent("Light_color_changed");
                break;
            case 8:
                randomLightButton.setImageResource(R.drawable.group);
                break;
        }
    }

    /**
     * Puts every light button back to its unselected icon; selectLight relies on this before
     * highlighting one.
     */
    private void resetLightViews() {
        redLightButton.setImageResource(R.drawable.red);
        greenLightButton.setImageResource(R.drawable.green);
        blueLightButton.setImageResource(R.drawable.blue);
        yellowLightButton.setImageResource(R.drawable.yellow);
        whiteLightButton.setImageResource(R.drawable.white);
        purpleLightButton.setImageResource(R.drawable.purple);
        pinkLightButton.setImageResource(R.drawable.pink);
        randomLightButton.setImageResource(R.drawable.shuffle);
    }

    private void trackEvent(String eventName) {
        EventParams params;
        params = new EventParams();
        AnalyticsTracker.getInstance().logEvent(eventName, eventName, params);
    }

    /**
     * Decides visibility of the lullaby section. Offline hides it and collapses; online without a
     * melody follows lullabyExpanded; a playing melody keeps the caller's value. An empty playlist
     * first forces it open, unless a song name is set, which clears that flag.
     */
    private void refreshMelodySection(boolean shouldShowMelody, boolean shouldShowState) {
        AppLog.debug(TAG, "show music type: " + device.getDeviceType() + ", enable: " + shouldShowMelody + ", change audio status to: " + shouldShowState);
        if (!TextUtils.isEmpty(device.getSongName())) {
            playlistEmpty = false;
        }
        if (playlistEmpty) {
            AppLog.warn(TAG, "Pre-loaded Lullabies and audio books are empty, show playlist to user enter Playlist screen");
            shouldShowMelody = true;
        }
        boolean isOnline = device.getDevice().isAvailable();
        boolean isPlaying = isMelodyPlaying();
        if (!isOnline) {
            lullabyExpanded = false;
            shouldShowMelody = false;
        } else if (!isPlaying) {
            shouldShowMelody = lullabyExpanded;
        }

        // The expand arrow appears only when online with no melody, showing collapse when open and
        // expand when closed.
        if (isOnline && !isPlaying) {
            expandIcon.setVisibility(View.VISIBLE);
            expandIcon.setImageResource(shouldShowMelody ? R.drawable.collapse : R.drawable.expand);
        } else {
            expandIcon.setVisibility(View.INVISIBLE);
        }
        if (shouldShowMelody) {
            lullabyLayout.setVisibility(View.VISIBLE);
            // The label is the device's getCleanName() in blue, or the music-off text in grey when
            // that is empty.
            String deviceName = device.getCleanName();
            if (!TextUtils.isEmpty(deviceName)) {
                songNameText.setText(deviceName);
                songNameText.setSelected(true);
                songNameText.setTextColor(
                        ContextCompat.getColor(
                                AppContext.getContext(), R.color.main_blue));
            } else {
                songNameText.setText(R.string.music_is_off);
                songNameText.setTextColor(
                        ContextCompat.getColor(
                                AppContext.getContext(), R.color.grey));
            }

            volumeLevelView.setLvlVolume(device.getVolume() + 1);
        } else {
            lullabyLayout.setVisibility(View.GONE);
        }
        // The nav arrows are recomputed from the current song's index every time, even when the
        // section is hidden.
        Pair<AudioMonitoringDevice.SongObject, Integer> pair
                = findSongPair(device.getSongName(), device.getDeviceType(), 0);
        updateNavButtons(String.valueOf(device.getDeviceType()), pair.second, false, true);
        // With shouldShowState, the lullaby switch is set to the device's melody state through
        // ViewManager.setCheckedSilently, passing this listener.
        if (shouldShowState) {
            ViewManager.setCheckedSilently(lullabySwitch, isPlaying, this);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.detail_am_163_sw_lullaby:
                if (device == null) {
                    AppLog.error(TAG, "-3 onCheckedChanged: device null");
                    return;
                }
                device.setDeviceType(0);
                if (isChecked) {
                    startMelodyWithConfirm();
                } else {
                    if (playlistEmpty) {
                        playlistEmpty = false;
                        refreshMelodySection(false, false);
                    } else {
                        sendCommand("media_stop");
                    }
                }
                break;
        }
    }

    @Override
    public boolean isLooping() {
        boolean isTalkBackOnRightNow = false;
        if (device != null) {
            AppLog.debug(TAG, "talkBackBusy=" + device.isTalkbackOn());
            isTalkBackOnRightNow = device.isTalkbackOn();
        }
        return isTalkBackOnRightNow;
    }

    @Override
    public void setRegion(P2pConnectTask.StreamMode streamMode, float downloadRate, float downloadPackets, float uploadRate, float uploadPackets) {
        if (getActivity() != null && audioStreamInfoText != null) {
            getActivity().runOnUiThread(() -> {
                StringBuilder builder = new StringBuilder();
                String mode = "Mode: PS";
                if (streamMode == P2pConnectTask.StreamMode.LOCAL) {
                    mode = "Mode: PL";
                } else if (streamMode == P2pConnectTask.StreamMode.REMOTE) {
                    mode = "Mode: PR";
                }
                builder.append(mode + "\n").append("DL Rate: " + String.format("%.0f", downloadRate) + "Bps" + "\n").append("DL Package: " + String.format("%.2f", downloadPackets) + "\n").append("UL Rate: " + String.format("%.0f", uploadRate) + "Bps" + "\n").append("UL Package: " + String.format("%.2f", uploadPackets));
                if (SharedPreferenceManager.getInstance().isAudioDebugMode()) {
                    audioStreamInfoText.setVisibility(View.VISIBLE);
                    audioStreamInfoText.setText(builder.toString());
                } else {
                    audioStreamInfoText.setVisibility(View.GONE);
                }

            });
        } else {
            AppLog.error(TAG, "view null, no need to show audio information");
        }
    }

    @Override
    public void release() {
        restoreAudioAfterMelody = true;
        if (getActivity() == null) {
            AppLog.debug(TAG, "activity null, no need to switch off audio status");
        } else {
            getActivity().runOnUiThread(() -> pause());
        }
    }

    @Override
    public void seekTo(long ms) {
        if (getActivity() == null) {
            AppLog.error(TAG, "-3 activity null, no need to update audio color");
        } else {
            getActivity().runOnUiThread(() -> {
                if (ms > 9000L) {
                    soundStatusImage.setColorFilter(ContextCompat
                            .getColor(AppContext.getContext(), R.color.green));
                } else if (ms > 6000L) {
                    soundStatusImage.setColorFilter(ContextCompat
                            .getColor(AppContext.getContext(), R.color.yellow));
                } else if (ms > 3000L) {
                    soundStatusImage.setColorFilter(ContextCompat
                            .getColor(AppContext.getContext(), R.color.orange));
                } else if (ms > 0) {
                    soundStatusImage.setColorFilter(ContextCompat
                            .getColor(AppContext.getContext(), R.color.red));
                } else {
                    soundStatusImage.setColorFilter(ContextCompat
                            .getColor(AppContext.getContext(), R.color.white));
                }
            });
        }
    }

}
