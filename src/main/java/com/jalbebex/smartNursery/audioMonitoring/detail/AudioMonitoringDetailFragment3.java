/*
 * Shows one nursery device's detail screen: a light switch, an audio monitoring switch with a
 * sound-level tint, a status line and today's noise events. Audio monitoring runs through a bound
 * TalkbackService, which is bound, retried and unbound in response to the switch, to EventBus
 * events (talkback, session, setup, removal, noise and error events) and to MQTT command replies
 * that arrive through the CommandCallback methods. Device state comes from MqttSessionManager,
 * keyed by regId or deviceMac, and is redrawn by refreshDeviceState. While the fragment is
 * resumed, the settings are polled every 20 seconds. Flags such as shouldRestoreAudio,
 * firstAppearOffline, reopenPending and lightChangePending carry the user's intent across
 * disconnects, reboots and reopenings.
 */
package com.jalbebex.smartNursery.audioMonitoring.detail;

import android.app.Service;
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
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Acts as the listener for clicks, player and video callbacks from the talkback service, and MQTT
 * command replies, so every one of these paths ends up changing the same fields and views.
 */
public class AudioMonitoringDetailFragment3 extends Fragment implements View.OnClickListener, PlayerControl,
        VideoControl, MqttSessionManager.CommandCallback {
    // whether audio monitoring should be restored
    public boolean shouldRestoreAudio = false;
    private static final String TAG = "DetailAudio164Fragment";
    /**
     * regId is the key used for MQTT commands and preferences, and deviceMac is derived from it by
     * extractDeviceId for getDevice lookups. refreshDeviceState later overwrites regId with the
     * device's session key.
     */
    private String regId, deviceMac;
    private AudioMonitoringDevice device;
    private SwitchCompat lightSwitch;
    private View rootView;
    /**
     * Set in onAttach by casting the context. It stays null when that cast fails, which is why
     * several later uses check it first.
     */
    private IconStateListener host;
    /**
     * This single connection object is used for every bind and unbind of TalkbackService, so
     * binding again always replaces the same callback pair.
     */
    private ServiceConnection talkbackConnection;

    /**
     * Written from the service connection callbacks and from event handlers, and read from
     * response lambdas. Being non-null is the first condition of isPlaying and canMonitor.
     */
    private volatile TalkbackService talkbackService;

    /**
     * The list, counter and day bounds are handed to NoiseEventsController.loadEvents together, so
     * the controller can fill today's events into latestEventTime.
     */
    private ArrayList<Long> noiseEvents;
    private long dayStartMillis, dayEndMillis;
    private int noiseCount = 0;
    private TextView latestEventTime;

    private MirroredSwitch audioMonitoringSwitch;
    private Handler handler;
    private RelativeLayout loadingLayout;
    private RelativeLayout monitoringHeader;

    private TextView statusText;
    private boolean noiseHeaderClicked = false;
    private String apiKey;
    private int deviceSlot;
    private SharedPreferenceManager prefs;

    // keep current talkback state
    private TalkbackState talkbackMode = TalkbackState.MONITORING_ONLY;
    private TextView streamInfoText;
    // the "melody is on" notice was already shown
    private boolean melodyTurnedOffByUser = false;
    /**
     * play and disableMonitoring both return without doing anything while this is false. It starts
     * true and is not reassigned in this class.
     */
    private boolean allowEnable = true;
    // a light switch command is waiting for its response
    private boolean lightChangePending = false;
    /**
     * Set from outside through setReopenPending. bindViews then shows "online" straight away,
     * onResume goes back instead of leaving when the device is missing, and refreshDeviceState
     * consumes the flag once to schedule a monitoring restore.
     */
    private boolean reopenPending = false;
    /**
     * While true, setLoadingAnimation(false) keeps the spinner on screen; showing the spinner is
     * not affected.
     */
    private boolean animationLocked = false;
    private String deviceName = "";
    // first time open the detail, the projector is offline
    private boolean firstAppearOffline = false;
    private ImageView soundStatusImage;
    private ImageView deviceIcon;
    private View audioItemsView;
    /**
     * Starts at 3 and is decremented by each rebind in retryTalkbackConnect. It is reset to 3 when
     * a stream opens and in stopMonitoring, so one failing session gets three rebinds after its
     * first attempt before the error is shown.
     */
    private int retriesLeft = 3;

    /**
     * All the service handling lives in the connection built here. Binding is asynchronous, so
     * talkbackService is only set, and a session only started, once onServiceConnected runs.
     */
    public AudioMonitoringDetailFragment3() {
        talkbackConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                Log.w(TAG, "Talkback service is disconnected");
                // The system calls this when the bound service goes away. Dropping the reference
                // makes isPlaying report false afterwards.
                talkbackService.onDestroy();
                talkbackService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.w(TAG, "Talkback service connected");
                // Without a registration id no session can be started, so the binder is left
                // unused and talkbackService stays null.
                if (device == null || device.getDevice() == null || device.getDevice().getRegistrationId() == null) {
                    Log.e(TAG, "Talkback service connected but device is null");
                    return;
                }
                TalkbackService.LocalBinder serviceBinder = (TalkbackService.LocalBinder) binder;
                talkbackService = serviceBinder.getService();
                // The spinner is only shown for plain monitoring; a two-way talkback bind gets no
                // spinner here. It is hidden later by TALKBACK_OPEN_STREAM_OK.
                if (talkbackMode == TalkbackState.MONITORING_ONLY) {
                    showLoading();
                }
                // The session is started before the mode is applied. This fragment is passed along
                // with the mode as the player and video callback, which later receives seekTo,
                // setRegion and release.
                talkbackService.startSession(device);
                talkbackService.setMode(talkbackMode, AudioMonitoringDetailFragment3.this);

            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.error(TAG, "onCreate");

    }

    /**
     * Set true by play and release and false by disableMonitoring. Because the instance is
     * retained, onActivityCreated can see it still true with no service bound after the view is
     * rebuilt, and replays play.
     */
    private boolean monitoringEnabled = false;

    /**
     * Fragment initialization. It only creates the UI.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds only the view and the daily noise window; the device lookup and view binding wait
        // for onActivityCreated.
        rootView = inflater.inflate(R.layout.detail_audio_monitoring_fragment, container, false);
        DeviceInfo.getInstance().setScreenName(TAG);
        Log.i(TAG, "onCreateView");
        prefs = SharedPreferenceManager.getInstance();
        // Clears the stored latest_melody and latest_light_switch values each time the view is
        // built, and onDestroy clears latest_melody again.
        prefs.remove2("latest_melody");
        prefs.remove2("latest_light_switch");
        apiKey = prefs.getString("api_key", null);
        setHasOptionsMenu(true);
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
        formatter.withZone(DateTimeZone.UTC);
        // get UTC to get daily events
        DateTime nowDateTime = DateTime.now(DateTimeZone.forID(new DateTime().getZone().getID()));
        DateTime startOfToday = nowDateTime.withTimeAtStartOfDay();
        DateTime endOfToday = nowDateTime.plusDays(1).withTimeAtStartOfDay();
        dayStartMillis = startOfToday.getMillis();
        dayEndMillis = endOfToday.getMillis();
        noiseEvents = new ArrayList<>();
        // Keeps fields such as regId, talkbackService and monitoringEnabled alive across
        // configuration changes, which the regId check and the play replay in onActivityCreated
        // depend on.
        setRetainInstance(true);
        handler = new Handler();

        // onAttach must already have set host, because it is used here without a null check.
        host.setIcon(getActivity().getResources().getDrawable(R.drawable.icon_setting));
        host.toggle(true);

        latestEventTime = (TextView) rootView.findViewById(R.id.tvLatestEventTime);
        return rootView;
    }

    /**
     * Attach the host callbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement IconStateListener; the cast failure is only logged.
            host = (IconStateListener) context;
        } catch (Exception ex) {
            AppLog.error(TAG, ex.getMessage());
        }
    }

    /**
     * Assign data to views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.w(TAG, "on activity created == null ? " + (savedInstanceState == null));

        // regId is read from saved state only when it is still empty, so a value kept by the
        // retained instance or set by setRegId wins.
        if (savedInstanceState != null && (regId == null || regId.equals(""))) {
            regId = savedInstanceState.getString("reg_id", "");
            deviceMac = CommonUtils.getInstance().extractDeviceId(regId);
        }

        if (deviceMac != null) {
            // Looks the device up by MAC address and casts it. This view expects an audio
            // monitoring device under that key.
            device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDevice(deviceMac);
            if (device != null) {
                DeviceInfo.getInstance().setAddress(device.getSessionKey());
                deviceName = device.getDevice().getName();
                melodyTurnedOffByUser = false;
                // Remembers that the device was offline when the screen opened, so the first
                // DEVICE_SETTINGS_CHANGE can start monitoring once the device reports in.
                firstAppearOffline = device.getDevice().isAvailable() ? false : true;
            }
        }
        // Views must be bound before play runs, because play posts a change to
        // audioMonitoringSwitch.
        bindViews(rootView);
        if (monitoringEnabled && talkbackService == null) {
            play();
        }
    }

    @Override
    public void onDestroyView() {
        AppLog.debug(TAG, "On destroy view");
        // unbindService needs the activity, so the binding is only released while the fragment is
        // still attached.
        if (talkbackService != null && getActivity() != null) {
            getActivity().unbindService(talkbackConnection);
            talkbackService = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        AppLog.debug(TAG, "On stop");
        if (talkbackService != null) {
            // Pauses event delivery from the service while the screen is not visible; onResume
            // turns it back on.
            talkbackService.setSendEvents(false);
        }
        // The subscription is added in onResume and removed here. EventBus throws when an object
        // registers twice, hence the isRegistered checks on both sides.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoiseEvent(RecordingInfo recording) {
        String logMessage = "onNoiseEvent_regId=" + recording.getName() + "-eventType=" + recording.getCount() + "-eventTime=" + recording.getSize();
        Log.d(TAG, logMessage);

        // Events for devices that are no longer in the session manager's list are ignored.
        if (MqttSessionManager.getInstance().getDeviceById(recording.getName()) == null) {
            AppLog.warn(TAG, "device not in device list, no need to show noise popup, regId: " + recording.getName());
            return;
        }

        if (recording.getName() != null && regId != null) {
            // Today's noise events are reloaded only when the recording belongs to the device
            // shown here.
            if (recording.getName().equals(regId)) {
                NoiseEventsController.getInstance().loadEvents(getActivity(), noiseEvents, apiKey, regId, noiseCount, dayStartMillis,
                        dayEndMillis, latestEventTime, deviceSlot);
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetupEvent(Response response) {
        Log.e(TAG, "SetupEvent received. mac=" + response.getPayload());

        if (response.getPayload() == null || response.getPayload().isEmpty() || response.getMessage() == null ||
                response.getMessage().isEmpty()) {
            return;
        }

        new Thread(() -> MqttSessionManager.getInstance().publishCommand(response.getMessage(),
                "get_projector_setting", null)).start();

        // The device state is redrawn and the spinner cleared right away, without waiting for the
        // settings reply.
        refreshDeviceState();
        setLoadingAnimation(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification notification) {
        Log.e(TAG, "RemovalEvent received. regId=" + notification.getTitle());

        if (notification.getTitle() == null || regId == null || !regId.equals(notification.getTitle())) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        // Monitoring is turned off while the activity still exists, because unbinding needs it.
        if (isPlaying()) {
            disableMonitoring();
        }

        // device is removed, show message, finish current activity and go back to dashboard
        Toast.makeText(getActivity(), getString(R.string.removed_device_message, notification
                .getMessage()), Toast.LENGTH_LONG).show();
        // finishAffinity closes this task's activities before the dashboard starts, so back does
        // not return to the removed device.
        getActivity().finishAffinity();
        startActivity(new Intent(getActivity(), DashBoardActivity.class));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSession(SessionEvent event) {

        // This local variable hides the regId field. It holds the event payload, which is compared
        // with deviceMac and not with the field.
        final Object regId = event.getPayload();

        if (event.getType() == SessionEventType.MQTT_CONNECTION_LOST) {
            AppLog.debug(TAG, "session event type: " + event.getType());
            // If monitoring was running, it is marked for restore and the dashboard's reopen flag
            // is cleared, so restoring goes through DEVICE_SETTINGS_CHANGE instead.
            if (isPlaying()) {
                DashBoardActivity.reopenAudioMonitoring = false;
                shouldRestoreAudio = true;
            }
            if (this.device != null) {
                this.device.resetSettings();
                this.soundStatusImage.setColorFilter(AppContext.getContext().getResources().getColor(R.color.white));
            }
            refreshDeviceState();
            // onPause is called here to dispose of the 20-second poll, and stopMonitoring then
            // unbinds the service. MQTT_CONNECTED later calls onResume to start both again.
            this.onPause();
            this.stopMonitoring();
        }

        // check correct device
        if (regId == null || deviceMac == null || !regId.toString().equals(deviceMac)) {
            return;
        }

        // update device object
        device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDevice(deviceMac);
        if (event.getType() == SessionEventType.DEVICE_SETTINGS_CHANGE) {

            // try to open AM at here
            // remove flag
            SharedPreferenceManager.getInstance().putString2("reboot_device_id", null);
            AppLog.debug(TAG, "melody on:" + isMelodyOn() + ", AM on: " + isPlaying() + ", light on: " + (device != null && device.isLightOn())
                    + ", should restore AM: " + shouldRestoreAudio + ", talking back: " + DashBoardActivity.isTalkingBack);
            // Melody playing: the notice is shown if monitoring was on, and monitoring is forced
            // off. Melody off and no talkback: monitoring is turned back on if a restore was
            // pending.
            if (this.isMelodyOn()) {
                if (isPlaying()) {
                    this.showMelodyOnNotice();
                }
                // make sure AM is off
                this.stopMonitoring();
            } else if (!DashBoardActivity.isTalkingBack) {
                melodyTurnedOffByUser = false;
                // restore AM unless the user is talking back
                if (shouldRestoreAudio) {
                    if (audioMonitoringSwitch != null) {
                        this.audioMonitoringSwitch.setCheckedSilently(true);
                    }
                    play();
                    shouldRestoreAudio = false;
                }
            }
            // Starts monitoring once for a device that was offline when the screen opened. play
            // binds asynchronously, so the flag survives until a later change finds isPlaying true
            // and the else branch clears it.
            if (firstAppearOffline && !this.isMelodyOn() && !this.isPlaying()) {
                this.play();
                AppLog.debug(TAG, "Enable AM because first time projector appear offline");
            } else {
                firstAppearOffline = false;
            }


            if (device != null) {
                // For settings events the uuid field carries the settings value, stored under the
                // same key that applyProjectorSetting uses.
                String lastValue = event.getUuid();
                device.getProperties().put("get_projector_setting", lastValue);
            }
            refreshDeviceState();
        } else if (event.getType() == SessionEventType.MQTT_CONNECTED) {
            // Reconnection reruns onResume, which registers for events again, reloads noise events
            // and restarts the poll.
            onResume();
        } else if (event.getType() == SessionEventType.DEVICE_TALK_BACK) {
            // A value of "1" sets talkback mode 1 and any other non-null value sets 0; a null
            // value or a missing device leaves the mode unchanged.
            String value = event.getUuid();
            AppLog.debug(TAG, "value: " + value);
            if (value != null && device != null) {
                if (value.equals("1")) {
                    device.setTalkbackMode(1);
                } else {
                    device.setTalkbackMode(0);
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "more than one device : " + SharedPreferenceManager.getInstance().getBoolean("add_second_device", false));
        // The add_second_device flag is removed on first sight, so only one back press happens per
        // device added.
        if (SharedPreferenceManager.getInstance().getBoolean("add_second_device", false)) {
            SharedPreferenceManager.getInstance().remove2("add_second_device");
            if (getActivity() != null) {
                Log.e(TAG, "back pressed after add device");
                getActivity().onBackPressed();
            }
        }

        // Looks up by registration id, while onActivityCreated and onSession look up by MAC.
        device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDeviceById(regId);

        // If the device is missing, a normal open leaves for the dashboard with a toast, while a
        // pending reopen just goes back. The rest of the method still runs.
        if (device == null) {
            AppLog.error(TAG, "Device not found : " + regId);
            if (!reopenPending) {
                leaveNotInAccount();
            } else {
                getActivity().onBackPressed();
            }
        }

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // load noise events
        NoiseEventsController.getInstance().loadEvents(getActivity(), noiseEvents, apiKey, regId,
                noiseCount, dayStartMillis, dayEndMillis, latestEventTime, deviceSlot);

        // The dashboard's reopen flag is consumed once. A fresh settings request is sent, and the
        // restore check follows 2 seconds later.
        if (DashBoardActivity.reopenAudioMonitoring) {
            DashBoardActivity.reopenAudioMonitoring = false;
            // request setting again to update the status
            if (regId != null) {
                MqttSessionManager.getInstance().publishCommand(regId, "get_projector_setting", null);
            }
            scheduleMonitoringRestore();
        } else if (MqttSessionManager.getInstance().getMqttStatus() == 1) {
            // request current settings
            this.sendCommand("get_projector_setting");
        }

        // resume, request setting every 20s
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            refreshSubscription.dispose();
        }
        // Observable.interval first fires 20 seconds after subscribing and runs on RxJava's
        // computation scheduler, so requestProjectorSetting is called off the main thread; replies
        // are posted back through runOnUiThread.
        refreshSubscription = Observable.interval(20, TimeUnit.SECONDS).subscribe(tick ->
        {
            requestProjectorSetting();
        });

        refreshDeviceState();


        // A service that is still bound gets audio focus and event delivery back after onStop
        // switched events off.
        if (talkbackService != null) {
            talkbackService.requestAudioFocus();
            talkbackService.setSendEvents(true);
        }

    }

    /**
     * Turns monitoring off, tells the user the device is not in the account, and restarts the
     * dashboard as a new task root.
     */
    private void leaveNotInAccount() {
        if (getActivity() == null) {
            return;
        }

        if (isPlaying()) {
            disableMonitoring();
        }

        Toast.makeText(getActivity(), getString(R.string.device_is_not_in_account, deviceName), Toast.LENGTH_LONG).show();
        getActivity().finishAffinity();
        startActivity(new Intent(getActivity(), DashBoardActivity.class));
    }

    /**
     * Sends the same request as sendCommand but without the spinner. The reply reaches
     * applyProjectorSetting, and a reply without a value reaches onResponse.
     */
    private void requestProjectorSetting() {
        if (MqttSessionManager.getInstance().getMqttStatus() == 1) {
            MqttSessionManager.getInstance().publishCommand(regId, "get_projector_setting",
                    this);
        }
    }

    /**
     * Runs 2000 ms after being posted and reads the device as it is then. When the device is
     * online and the melody is off: monitoring that is already running is set to monitoring mode
     * again, a checked switch is left alone, and otherwise the items are shown and play runs. With
     * the melody on it only asks for the settings again.
     */
    private void scheduleMonitoringRestore() {
        handler.postDelayed(() ->
        {
            prefs.getBoolean("am_status_on_" + regId, false);
            if (device != null) {
                Log.i(TAG, "Device status " + device.getDisplayStatus());
                if (device.getDevice().isAvailable()) {
                    if (!isMelodyOn()) {
                        if (isPlaying()) {
                            // With the stream already connected, play only resets the service mode
                            // to MONITORING_ONLY instead of binding again.
                            play();
                        } else if (this.audioMonitoringSwitch.isChecked()) {
                            Log.d(TAG, "AM in already on");
                        } else {
                            Log.d(TAG, "start opening AM");
                            this.setAudioItemsVisible(allowEnable);
                            this.play();
                        }
                    } else {
                        // request update am status
                        sendCommand("get_projector_setting");
                        Log.d(TAG, "Melody is playing, do not open AM");
                    }
                } else {
                    Log.w(TAG, "Device is not online, do not open AM");
                }
            }
        }, 2000);
    }

    /**
     * Handle the exit action.
     */
    @Override
    public void onDestroy() {
        AppLog.error(TAG, "onDestroy");
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        this.disableMonitoring();
        prefs.remove2("latest_melody");
    }

    public void setReopenPending(boolean reopen) {
        this.reopenPending = reopen;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.iv_sound_log:
                Intent intent = new Intent(getActivity(), SoundLogActivity.class);
                // SoundLogActivity receives the device through the reg_id_extra key.
                intent.putExtra("reg_id_extra", regId);
                startActivity(intent);
                break;
            case R.id.noise_header:
                // Noise events load only on the first header click; later clicks are ignored until
                // a new instance is created.
                if (!this.noiseHeaderClicked) {
                    this.noiseHeaderClicked = true;
                    NoiseEventsController.getInstance().loadEvents(getActivity(), noiseEvents, apiKey, regId,
                            noiseCount, dayStartMillis, dayEndMillis, latestEventTime, deviceSlot);
                }
                break;
        }
    }


    /**
     * Bind views.
     *
     * @param rootView
     */
    private void bindViews(View rootView) {

        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.layout_loading);
        statusText = (TextView) rootView.findViewById(R.id.tv_status);
        streamInfoText = (TextView) rootView.findViewById(R.id.tv_audio_stream_info);

        // During a reopen the status shows "online" right away, before refreshDeviceState has run.
        if (reopenPending) {
            statusText.setText(getString(R.string.online));
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable, 0, 0, 0);
        }
        final TextView nightLightDes = (TextView) rootView.findViewById(R.id.list_item_group_audio_monitoring_tv_des);
        nightLightDes.setVisibility(View.GONE);


        deviceIcon = (ImageView) rootView.findViewById(R.id.prg_device);
        soundStatusImage = (ImageView) rootView.findViewById(R.id.detail_audio_monitoring_img_sound_status);
        this.bindControls(rootView);

        NoiseEventsController.getInstance().bindViews(rootView);
    }

    @Override
    public String getSource() {
        return regId;
    }


    /**
     * Must run before the activity is created for a fresh instance, because onActivityCreated only
     * restores regId from saved state.
     */
    public void setRegId(String regId) {
        this.regId = regId;
        this.deviceMac = CommonUtils.getInstance().extractDeviceId(regId);
    }

    /**
     * Bind the controls (light, audio monitoring).
     *
     * @param rootView
     */
    private void bindControls(View rootView) {

        //Bind sound logs
        ImageView soundLogs = (ImageView) rootView.findViewById(R.id.iv_sound_log);
        soundLogs.setOnClickListener(this);

        // Bind light controls
        final RelativeLayout lightControlsLayout = (RelativeLayout) rootView.findViewById(R.id.light_header);
        TextView groupName = (TextView) lightControlsLayout.findViewById(R.id.tv_group);
        ImageButton icon = (ImageButton) lightControlsLayout.findViewById(R.id.img_icon_group);
        groupName.setText(getString(R.string.light));
        icon.setImageResource(R.drawable.lights);
        icon.setOnClickListener(this);

        lightSwitch = (SwitchCompat) lightControlsLayout.findViewById(R.id.switch_header);
        lightControlsLayout.setOnClickListener(this);

        // A command is only sent when the device is online and the new position differs from the
        // device's light state, so the programmatic setChecked in refreshDeviceState never sends
        // one. Example: light on, user switches off, isChecked is false and differs, so mode=0 is
        // sent and the spinner starts.
        lightSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (device != null && device.getDevice().isAvailable() && device.isLightOn() != isChecked) {
                EventParams customerParams = new EventParams();
                Log.d(TAG, "onCheckedChanged");
                setLoadingAnimation(true);
                // While this is set, refreshDeviceState does not overwrite the switch with the old
                // device value; onControlResponse clears it.
                lightChangePending = true;
                if (isChecked) {
                    sendCommand("led_set&value=mood_light&mode=1");
                    AnalyticsTracker.getInstance().logEvent("Light_color_changed", "Light_color_changed", customerParams);
                } else {
                    sendCommand("led_set&value=mood_light&mode=0");
                    AnalyticsTracker.getInstance().logEvent("Light_color_changed", "Light_color_changed", customerParams);
                }
            }
        });

        audioItemsView = rootView.findViewById(R.id.audio_monitoring_items);

        // Audio monitor controls
        monitoringHeader = (RelativeLayout) rootView.findViewById(R.id.audio_monitoring_header);
        // The audio switch wraps the SwitchCompat in MirroredSwitch, whose setCheckedSilently is
        // used throughout for programmatic changes.
        audioMonitoringSwitch = new MirroredSwitch(getContext(), (SwitchCompat) monitoringHeader.findViewById(R.id.switch_header));
        ImageButton audioIcon = (ImageButton) monitoringHeader.findViewById(R.id.img_icon_group);
        audioIcon.setImageResource(R.drawable.noise_detection);

        groupName = (TextView) monitoringHeader.findViewById(R.id.tv_group);
        groupName.setText(R.string.audio_monitoring);
        monitoringHeader.setOnClickListener(this);
        // Does nothing while the device is offline. Turning on with the melody playing opens the
        // confirm dialog; otherwise it saves am_status_on_<regId> as true and plays. Turning off
        // disables monitoring and saves false, the key that scheduleMonitoringRestore reads.
        this.audioMonitoringSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (device.getDevice().isAvailable()) {
                setSectionVisible(audioItemsView, monitoringHeader, isChecked);

                Log.w(TAG, "Audio monitoring change to " + isChecked);
                if (isChecked) {
                    if (isMelodyOn()) {
                        confirmAudioSwitch();
                    } else {
                        prefs.putBoolean2("am_status_on" + "_" + regId, true);
                        play();
                        shouldRestoreAudio = true;
                    }
                } else {
                    disableMonitoring();
                    prefs.putBoolean2("am_status_on" + "_" + regId, false);
                }
            }
        });
    }

    /**
     * Posts to the UI thread, so it can be called from service or network callbacks. Expanded
     * means the section is visible under a grey header; collapsed means it is gone under a white
     * header.
     */
    private void setSectionVisible(View sectionView, View titleBar, boolean visible) {
        if (getActivity() == null || sectionView == null || titleBar == null) {
            return;
        }

        getActivity().runOnUiThread(() ->
        {
            if (visible) {
                sectionView.setVisibility(View.VISIBLE);
                titleBar.setBackgroundResource(R.color.light_grey);
            } else {
                sectionView.setVisibility(View.GONE);
                titleBar.setBackgroundResource(R.color.white);
            }
        });
    }

    /**
     * Does nothing until bindControls has found both views.
     */
    private void setAudioItemsVisible(boolean visible) {
        if (audioItemsView != null && monitoringHeader != null) {
            setSectionVisible(audioItemsView, monitoringHeader, visible);
        }
    }


    /**
     * Redraws everything from the current device object and is called after most state changes;
     * without a device it only logs.
     */
    private void refreshDeviceState() {
        if (device == null) {
            Log.e(TAG, "device null - regId : " + regId);
            return;
        }

        deviceName = device.getDevice().getName();
        host.setTitle(device.getDevice().getName());
        host.reset();

        Log.d(TAG, "isActiveMelody=" + device.isAutoMonitor() + "-isAvailable="
                + device.getDevice().isAvailable());
        // Offline: both switches are unchecked and disabled, the items are hidden, monitoring is
        // unbound and the host icon is hidden.
        if (!device.getDevice().isAvailable()) {
            audioMonitoringSwitch.setCheckedSilently(false);

            lightSwitch.setChecked(false);
            lightSwitch.setEnabled(false);
            audioMonitoringSwitch.setEnabled(false);

            setAudioItemsVisible(false);
            disableMonitoring();
            if (host != null) {
                host.setVisible(false);
            }
            Log.d(TAG, "set audio false");
        } else {
            lightSwitch.setEnabled(true);
            audioMonitoringSwitch.setEnabled(true);
            // A light command that is still waiting keeps the switch where the user put it until
            // the reply arrives.
            if (!lightChangePending) {
                lightSwitch.setChecked(device.isLightOn());
            }
            // The audio switch and item section follow whether the service is actually in
            // monitoring mode, not the user's last tap.
            audioMonitoringSwitch.setCheckedSilently(isPlaying());
            // update the state of audio monitoring item layout
            setAudioItemsVisible(isPlaying());
        }
        // The slot feeds the noise event loader, and regId is taken from the device's session key
        // so later commands use the device's own key.
        deviceSlot = device.getDevice().getId();
        regId = device.getSessionKey();

        // When the stored reboot id equals regId, ignoring case, the status reads "connecting"
        // with the spinner on. The marker is cleared by the next settings reply or
        // DEVICE_SETTINGS_CHANGE.
        String rebootDeviceId = SharedPreferenceManager.getInstance().getString("reboot_device_id",
                null);
        boolean isRebooting = rebootDeviceId != null && regId != null && rebootDeviceId.equalsIgnoreCase(regId);
        Log.d(TAG, "isRebooting=" + isRebooting);
        if (isRebooting) {
            statusText.setText(getString(R.string.connecting));
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable, 0, 0, 0);
            setLoadingAnimation(true);
        } else {
            // Display status 3 shows "power off" with no icon and is checked before availability,
            // so it takes precedence over online and offline.
            if (device.getDisplayStatus() == 3) {
                statusText.setText(getString(R.string.power_off));
                statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else if (device.getDevice().isAvailable()) {
                statusText.setText(getString(R.string.online));
                statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable, 0, 0, 0);
            } else {
                statusText.setText(getString(R.string.offline));
                statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.offline_drawable, 0, 0, 0);
            }

        }

        // The reopen flag is consumed on the first refresh, and a restore is scheduled only when
        // monitoring is not already running.
        if (reopenPending) {
            reopenPending = false;
            if (!isPlaying()) {
                this.scheduleMonitoringRestore();
            }
        }
    }

    /**
     * The 20-second settings poll. It is created in onResume and disposed in onPause, before a new
     * poll is made, and on connection loss.
     */
    private Disposable refreshSubscription;

    /**
     * Handles a settings reply: it clears the reboot marker, hides the spinner and stores the raw
     * value on the device. Unlike refreshDeviceState, it sets the status from availability alone.
     */
    private void applyProjectorSetting(String cmd, String value) {
        // reset flag
        SharedPreferenceManager.getInstance().putString2("reboot_device_id",
                null);

        setLoadingAnimation(false);
        device.getProperties().put("get_projector_setting", value);

        if (device.getDevice().isAvailable()) {
            statusText.setText(getString(R.string.online));
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable, 0, 0, 0);
        } else {
            statusText.setText(getString(R.string.offline));
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.offline_drawable, 0, 0, 0);
        }
    }

    /**
     * Sends without the spinner and with the caller's callback, which may be null; nothing is sent
     * while regId is null.
     */
    public void sendBackgroundCommand(final String cmd, MqttSessionManager.CommandCallback callback) {
        AppLog.debug(TAG, "background send_cmd=" + cmd);

        if (regId == null) {
            return;
        }

        MqttSessionManager.getInstance().publishCommand(regId, cmd, callback);
    }

    /**
     * Shows the spinner and routes the reply to this fragment's callbacks; nothing is sent while
     * regId is null.
     */
    public void sendCommand(final String cmd) {
        AppLog.debug(TAG, "send_cmd=" + cmd);

        if (regId == null) {
            return;
        }

        setLoadingAnimation(true);
        MqttSessionManager.getInstance().publishCommand(regId, cmd, this);
    }

    @Override
    public void onResponseWithValue(String regId, String cmd, String value, String
            sessionId, String raw) {
        AppLog.debug(TAG, String.format("res mac=%s-command=%s-value=%s-time=%s-rawCmd=%s", regId,
                cmd, value, sessionId, raw));
        if (getActivity() == null) {
            AppLog.error(TAG, "activity null");
            return;
        }
        try {
            getActivity().runOnUiThread(() ->
            {
                setLoadingAnimation(false);
                if (raw.equals("get_projector_setting")) {
                    applyProjectorSetting(cmd, value);
                } else if (!raw.equals("get_projector_setting")) {
                    onControlResponse(cmd, value);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(String regId, String cmd, String sessionId, String raw) {
        AppLog.debug(TAG, "onCommandTimeout mac=" + regId + "-command=" + cmd + "-time=" + sessionId + "-rawCmd=" + raw);
        if (getActivity() == null) {
            AppLog.error(TAG, "command timeout, activity null");
            return;
        }

        try {
            getActivity().runOnUiThread(() ->
            {
                setLoadingAnimation(false);

                if (raw.equals("get_projector_setting")) {
                    // don't set offline for the AM has been started already.
                    if ((talkbackService != null) && talkbackService.isStreamAvailable()) {
                        AppLog.debug(TAG, "audio or talk back is streaming, no need to set offline device");
                    } else {
                        markDeviceOffline();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.change_setting_fail), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The OR-assignment keeps an earlier restore request: true stays true, and false becomes true
     * only if the switch is checked. The settings are then reset and the screen redrawn.
     */
    private void markDeviceOffline() {
        // remember whether AM should be restored when the device is back
        shouldRestoreAudio |= audioMonitoringSwitch.isChecked();
        device.resetSettings();
        soundStatusImage.setColorFilter(AppContext.getContext().getResources().getColor(R.color.white));
        refreshDeviceState();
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
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        AppLog.debug(TAG, "onsaveInstance" + regId);
        if (regId != null) {
            bundle.putString("reg_id", regId);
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
     * Reads the melody state from device.isEnabled, and returns false when there is no device.
     */
    public boolean isMelodyOn() {
        return device != null ? device.isEnabled() : false;
    }

    @Override
    public void play() {
        AppLog.debug(TAG, "enable audio monitoring");
        if (!this.allowEnable) {
            AppLog.warn(TAG, "not allow enable audio");
            return;
        }

        if (getActivity() == null) {
            AppLog.warn(TAG, "activity null, no need to enable audio");
            return;
        }

        // Clears the block_retry preference each time monitoring is turned on.
        prefs.putBoolean2("block_retry", false);
        monitoringEnabled = true;
        shouldRestoreAudio = true;
        if (talkbackService != null && talkbackService.isStreamConnected()) {
            talkbackMode = TalkbackState.MONITORING_ONLY;
            talkbackService.setMode(talkbackMode);
        } else {
            if (talkbackService != null) {
                getActivity().unbindService(talkbackConnection);
            }
            showLoading();

            Intent talkbackIntent = new Intent(getActivity(), TalkbackService.class);
            talkbackMode = TalkbackState.MONITORING_ONLY;
            getActivity().bindService(talkbackIntent, talkbackConnection, Service.BIND_AUTO_CREATE);
        }

        // The switch is checked on the UI thread, because play is also reached from delayed and
        // event callbacks.
        getActivity().runOnUiThread(() -> audioMonitoringSwitch.setCheckedSilently(true));
    }

    /**
     * Unbinds and clears the reference but leaves the switch alone; pause also unchecks it.
     */
    public void disableMonitoring() {
        AppLog.debug(TAG, "disableMonitoring");
        if (!allowEnable) {
            AppLog.warn(TAG, "not allow enable audio");
            return;
        }

        monitoringEnabled = false;
        if (talkbackService != null) {
            getActivity().unbindService(talkbackConnection);
            talkbackService = null;
        }
    }

    @Override
    public void pause() {
        AppLog.debug(TAG, "destroyMonitoring");
        disableMonitoring();
        audioMonitoringSwitch.setCheckedSilently(false);
    }

    /**
     * If no service is bound, it binds in two-way mode and the connection callback applies that
     * mode. If one is bound, it switches the mode and posts TALKBACK_OPEN_STREAM_OK itself,
     * because no new stream will report it.
     */
    private void startTwoWayTalkback() {
        Intent talkbackIntent;
        talkbackMode = TalkbackState.TWO_WAY_TALK_BACK;
        if (getActivity() != null && talkbackService == null) {
            talkbackIntent = new Intent(getActivity(), TalkbackService.class);
            talkbackMode = TalkbackState.TWO_WAY_TALK_BACK;
            getActivity().bindService(talkbackIntent, talkbackConnection, Service.BIND_AUTO_CREATE);
        } else {
            talkbackService.setMode(talkbackMode);
            // the stream is already open, notify it
            EventBus.getDefault().post(new TalkbackEvent(TalkbackEventType.TALKBACK_OPEN_STREAM_OK, null));
        }
    }

    /**
     * If monitoring was on before talkback, the service returns to monitoring mode; otherwise the
     * binding is released. The switch and items then follow isPlaying.
     */
    private void resetTalkbackSession() {
        if (monitoringEnabled && talkbackService != null) {
            talkbackService.setMode(TalkbackState.MONITORING_ONLY);
            monitoringEnabled = true;
        } else {
            if (talkbackService != null) {
                getActivity().unbindService(talkbackConnection);
                talkbackService = null;
            }
        }

        audioMonitoringSwitch.setCheckedSilently(isPlaying());
        setAudioItemsVisible(isPlaying());
    }

    /**
     * showLoading and hideLoading post setLoadingAnimation to the UI thread and do nothing until
     * the views are bound.
     */
    private void showLoading() {
        if (getActivity() == null || loadingLayout == null || deviceIcon == null) {
            return;
        }

        getActivity().runOnUiThread(() -> setLoadingAnimation(true));
    }

    private void hideLoading() {
        if (getActivity() == null || loadingLayout == null || deviceIcon == null) {
            return;
        }
        getActivity().runOnUiThread(() -> setLoadingAnimation(false));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionTalkBack(TalkbackEvent talkbackEvent) {

        switch (talkbackEvent.getType()) {
            case TALKBACK_CREATE_SESSION_OK:
                AppLog.warn(TAG, "Create talkback session ok - Event %s", talkbackEvent.getType() + "");
                break;
            case TALKBACK_CREATE_SESSION_FAILED:
                AppLog.warn(TAG, "Fail init talkback, retry left: " + retriesLeft);
                // The reference is dropped before the retry, so isPlaying reports false until the
                // new binding connects.
                this.talkbackService = null;
                this.retryTalkbackConnect();
                break;
            case TALKBACK_OPEN_STREAM_OK:
                AppLog.warn(TAG, "Talkback open stream ok");
                retriesLeft = 3;
                this.hideLoading();
                break;
            case TALKBACK_OPEN_STREAM_FAILED:
                AppLog.warn(TAG, "Talkback open stream fail, retry left: " + retriesLeft);
                this.talkbackService = null;
                this.retryTalkbackConnect();
                break;
            case OPEN_TWO_WAY_TALKBACK:
                AppLog.warn(TAG, "Open talkback");
                startTwoWayTalkback();
                break;
            case CANCEL_TWO_WAY_TALKBACK:
                AppLog.warn(TAG, "Cancel talkback");
                resetTalkbackSession();
                // After a cancel, the device is told talkback status 0 only when the dashboard
                // reports no talkback active. The cast requires the host activity to be
                // DashBoardActivity.
                if (getActivity() != null && ((DashBoardActivity) getActivity()).talkbackActive == false) {
                    this.sendBackgroundCommand("set_talkback_status&value=0", null);
                }
                break;
        }
    }

    /**
     * Starting from 3, failures one to three each rebind in monitoring mode (counts 2, 1, 0), and
     * the fourth gives up. Retrying always uses monitoring mode, even after a two-way request.
     */
    private void retryTalkbackConnect() {
        if (getActivity() == null) {
            return;
        }
        if (retriesLeft > 0) {
            getActivity().unbindService(talkbackConnection);
            Intent talkbackIntent = new Intent(getActivity(), TalkbackService.class);
            talkbackMode = TalkbackState.MONITORING_ONLY;
            getActivity().bindService(talkbackIntent, talkbackConnection, Service.BIND_AUTO_CREATE);
            retriesLeft--;
        } else {
            // Giving up clears the spinner, shows the toast through the handler, releases the
            // binding and turns the switch and items off.
            setLoadingAnimation(false);
            handler.post(() ->
                    Toast.makeText(AppContext.getContext(), R.string.create_audio_session_failed, Toast.LENGTH_LONG).show());
            getActivity().unbindService(talkbackConnection);
            talkbackService = null;
            audioMonitoringSwitch.setCheckedSilently(false);
            setAudioItemsVisible(false);
            AppLog.error(TAG, "Max retry audio session reach, show error to user");
        }
    }

    /**
     * Resets the retry budget even when the fragment is detached. The switch is changed with
     * setChecked, not setCheckedSilently, and the binding is released.
     */
    public void stopMonitoring() {
        retriesLeft = 3;
        if (getActivity() == null || audioMonitoringSwitch == null) {
            return;
        }
        audioMonitoringSwitch.setChecked(false);
        if (talkbackService != null) {
            getActivity().unbindService(talkbackConnection);
            talkbackService = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return talkbackService != null && talkbackService.getMode() == TalkbackState.MONITORING_ONLY;
    }

    /**
     * Adds the dashboard's talkback flag, so audio in either mode counts as active.
     */
    public boolean isAudioActive() {
        return isPlaying() || DashBoardActivity.isTalkingBack;
    }

    /**
     * A missing device counts as available here; the service must still be bound and in monitoring
     * mode.
     */
    public boolean canMonitor() {
        return (device == null || device.getDevice().isAvailable()) &&
                talkbackService != null && talkbackService.getMode() == TalkbackState.MONITORING_ONLY;
    }

    /**
     * With the melody playing, a dialog asks first: OK plays and saves am_status_on_<regId>,
     * cancel unchecks the switch. Without the melody, it plays and saves directly.
     */
    public void confirmAudioSwitch() {
        if (isMelodyOn()) {
            DialogInterface.OnClickListener listener = (dialog, which) ->
            {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        play();
                        prefs.putBoolean2("am_status_on" + "_" + regId, true);

                        dialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    audioMonitoringSwitch.setChecked(false);
                    dialog.dismiss();
                }
            };
            DialogHelper.createDialog(getActivity(), R.layout.dialog_notice_stop_music, R.string.ok,
                    R.string.cancel, listener).show();
        } else {
            try {
                play();
                prefs.putBoolean2("am_status_on" + "_" + regId, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The notice is shown only once; the flag is cleared again when a settings change finds the
     * melody off or when onActivityCreated finds the device.
     */
    public void showMelodyOnNotice() {
        AppLog.debug(TAG, "is user turn off melody " + melodyTurnedOffByUser);
        if (melodyTurnedOffByUser) {
            return;
        }

        DialogHelper.createSimpleDialog(getActivity(), R.layout.dialog_notice_music_is_on, R.string.ok,
                null).show();
        melodyTurnedOffByUser = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateSessionException(final P2pSessionManager.SessionException sessionException) {

        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(AudioMonitoringDetailFragment3.this.getActivity());
        dialogBuilder.setTitle(R.string.app_name);
        dialogBuilder.setMessage(getString(R.string.streaming_slot_is_full_local_net_work_streaming_is_in_progress));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.ok,
                (dialog, which) ->
                {
                    dialog.dismiss();
                    hideLoading();
                    audioMonitoringSwitch.setChecked(false);
                });
        dialogBuilder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioSessionError(final AudioSessionErrorEvent errorEvent) {
        if (!CommonUtils.isSameDevice(device, errorEvent.getRegId())) {
            AppLog.debug(TAG, "Not in current device, no need to show message, event regId: " + errorEvent.getRegId());
            return;
        }

        int errorCode = errorEvent.getErrorCode();
        AppLog.debug(TAG, String.format("Audio session error>> device: %s, error: %s", errorEvent.getRegId(), errorCode + ""));
        // Error code -13 alone is re-posted as TALKBACK_OPEN_STREAM_FAILED, so it goes through the
        // retry path instead of a dialog.
        if (errorCode == -13) {
            TalkbackEvent event = new TalkbackEvent(TalkbackEventType.TALKBACK_OPEN_STREAM_FAILED, null);
            EventBus.getDefault().post(event);
        } else {
            // Any other code builds a message from getErrorMessage plus "please try again later",
            // stops the spinner and unbinds. The dialog's OK calls pause so the switch ends
            // unchecked.
            String errorTitle = AppContext.getContext().getString(R.string.title_start_audio_session_failed);
            StringBuilder errorMsgBuilder = new StringBuilder();
            errorMsgBuilder.append(CommonUtils.getErrorMessage(errorCode)).append(" ");
            errorMsgBuilder.append(AppContext.getContext().getString(R.string.please_try_again_later));

            setLoadingAnimation(false);
            this.disableMonitoring();
            DialogHelper.createTitledDialog(getActivity(), R.layout.dialog_audio_full_slot, errorTitle,
                    errorMsgBuilder.toString(), R.string.ok,
                    (dialog, id) ->
                    {
                        dialog.dismiss();
                        pause();
                    }).show();
        }
    }

    /**
     * Showing starts the rotation only when the layout is not already visible, so repeated calls
     * do not restart it. While loading, the host icon is hidden. Hiding is skipped while
     * animationLocked is set.
     */
    public void setLoadingAnimation(boolean visible) {
        AppLog.debug(TAG, "animation: " + visible);

        if (loadingLayout == null || deviceIcon == null || getActivity() == null) {
            AppLog.error(TAG, "activity null");
            return;
        }

        if (visible) {
            Animation deviceAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.image_rotate);
            if (deviceAnim != null && loadingLayout.getVisibility() != View.VISIBLE) {
                loadingLayout.setVisibility(View.VISIBLE);
                deviceIcon.startAnimation(deviceAnim);

                if (host != null) {
                    host.setVisible(false);
                }
            }
        } else if (!animationLocked) {
            deviceIcon.clearAnimation();
            loadingLayout.setVisibility(View.GONE);
            if (host != null) {
                host.setVisible(true);
            }
        }
    }

    @Override
    public void onPause() {
        AppLog.debug(TAG, "onPause");
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            refreshSubscription.dispose();
        }
        super.onPause();

    }

    /**
     * response value received from mqtt, if is light turn on-off command.
     *
     * @param cmd
     * @param value
     */
    private void onControlResponse(String cmd, String value) {
        AppLog.debug(TAG, "control value - cmd : " + cmd + " _ value : " + value);

        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
            deviceIcon.setAnimation(null);
        }

        if (value.equals("0")) {
            int prevTimer = device.getDelayTime();
            if (cmd.contains("led_set")) {
                lightChangePending = false;
                if (device != null) {
                    lightSwitch.setChecked(device.isLightOn());
                }
            } else if (cmd.contains("projector_set")) {
                if (device.isProjectorOn()) {
                    if (device.getPulseTime() == 0) {
                        if (prevTimer != 0) {
                            String timeCmd = "set_timer_setting&value=ptm=" + prevTimer;
                            // The timer reply comes back here with a set_timer_setting command,
                            // which matches neither branch, so it does not send again.
                            sendCommand(timeCmd);
                        }
                    }
                } else {
                    String timeCmd = "set_timer_setting&value=ptm=" + 0;
                    sendCommand(timeCmd);
                }
            }
        } else if (value.contains("-1")) {
            try {
                Toast.makeText(getActivity(), getString(R.string.change_setting_fail), Toast.LENGTH_SHORT).show();
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                    deviceIcon.setAnimation(null);
                }
                if (cmd.contains("led_set")) {
                    lightChangePending = false;
                    if (device != null) {
                        lightSwitch.setChecked(device.isLightOn());
                    }

                }
            } catch (Exception e) {
                AppLog.error(TAG, e.getMessage());
            }
        }
    }

    @Override
    public boolean isLooping() {
        boolean isLooping = false;
        if (device != null) {
            AppLog.debug(TAG, "talkBackBusy: " + device.isTalkbackOn());
            isLooping = device.isTalkbackOn();
        }
        return isLooping;
    }

    @Override
    public void setRegion(P2pConnectTask.StreamMode streamMode, float dl_rate, float dl_package, float ul_rate,
                          float ul_package) {
        if (getActivity() == null || streamInfoText == null) {
            AppLog.error(TAG, "view null, no need to show audio information");
            return;
        }
        getActivity().runOnUiThread(() ->
        {
            StringBuilder infoBuilder = new StringBuilder();
            infoBuilder.append(streamMode == P2pConnectTask.StreamMode.LOCAL ? "Mode: PL"
                    : streamMode == P2pConnectTask.StreamMode.REMOTE ? "Mode: PR" : "Mode: PS").append("\n");
            infoBuilder.append("DL Rate: ").append(String.format("%.0f", dl_rate)).append("Bps").append("\n");
            infoBuilder.append("DL Package: ").append(String.format("%.2f", dl_package)).append("\n");
            infoBuilder.append("UL Rate: ").append(String.format("%.0f", ul_rate)).append("Bps").append("\n");
            infoBuilder.append("UL Package: ").append(String.format("%.2f", ul_package));

            if (SharedPreferenceManager.getInstance().isAudioDebugMode()) {
                streamInfoText.setVisibility(View.VISIBLE);
                streamInfoText.setText(infoBuilder.toString());
            } else {
                streamInfoText.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void release() {
        monitoringEnabled = true;
        if (getActivity() == null) {
            AppLog.debug(TAG, "activity null, no need to switch off audio status");
            return;
        }

        getActivity().runOnUiThread(() -> pause());
    }

    @Override
    public void seekTo(final long duration) {
        if (getActivity() == null) {
            AppLog.error(TAG, "-3 activity null, no need to update audio color");
            return;
        }

        getActivity().runOnUiThread(() ->
        {
            if (duration > 9000) {
                soundStatusImage.setColorFilter(ContextCompat.getColor(AppContext.getContext(), R.color.green));
            } else if (duration > 6000) {
                soundStatusImage.setColorFilter(ContextCompat.getColor(AppContext.getContext(),
                        R.color.yellow));
            } else if (duration > 3000) {
                soundStatusImage.setColorFilter(ContextCompat.getColor(AppContext.getContext(),
                        R.color.orange));
            } else if (duration > 0) {
                soundStatusImage.setColorFilter(ContextCompat.getColor(AppContext.getContext(),
                        R.color.red));
            } else {
                soundStatusImage.setColorFilter(ContextCompat.getColor(AppContext.getContext(),
                        R.color.white));
            }
        });
    }
}
