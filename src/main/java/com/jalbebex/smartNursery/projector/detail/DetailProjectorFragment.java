/*
 * Drives the detail screen of one projector-type nursery device. It mirrors the device's settings
 * into switches, timers, light and music controls, sends each user action as an MQTT command, and
 * redraws the views from the command's answer. A settings fetch is posted 20 s after resume and
 * after each settings-change event, and every sendCommand cancels it. Audio monitoring and two-way
 * talk run through a bound talkback service, whose mode decides isPlaying, and the code keeps a
 * playing lullaby and monitoring from running together. A horizontal noise timeline is built hour
 * by hour from server events, paging back one day at a time and caching past days locally.
 */
package com.jalbebex.smartNursery.projector.detail;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.DeviceSettingsRequest;
import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.framework.api.response.EventsResponse;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.smartNursery.adapter.ProjectorSettings;
import com.jalbebex.smartNursery.audioMonitoring.soundLog.SoundLogActivity;
import com.jalbebex.smartNursery.callbacks.IconStateListener;
import com.jalbebex.smartNursery.callbacks.PlayerControl;
import com.jalbebex.smartNursery.callbacks.RegionListener;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.activity.TalkbackActivity;
import com.jalbebex.smartNursery.projector.model.NoiseModel;
import com.jalbebex.smartNursery.projector.model.RecordingInfo;
import com.jalbebex.smartNursery.projector.talkback.TalkbackEvent;
import com.jalbebex.smartNursery.projector.talkback.TalkbackEventType;
import com.jalbebex.smartNursery.projector.talkback.TalkbackService;
import com.jalbebex.smartNursery.projector.talkback.TalkbackState;
import com.jalbebex.smartNursery.projector.view.CustomHorizontalView;
import com.jalbebex.smartNursery.projector.view.DialogHelper;
import com.jalbebex.smartNursery.projector.view.LevelVolume;
import com.jalbebex.smartNursery.projector.view.NoiseView;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.smartNurseryMain.NotificationAcitvity;
import com.jalbebex.smartNursery.smartNurseryMain.SettingsActivity;
import com.jalbebex.smartNursery.smartNurseryMain.TriggerActivity;
import com.jalbebex.smartNursery.thermometer.util.TemperatureUtils;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.NewDeviceDialog;
import com.jalbebex.smartNursery.utils.NoiseEventsController;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ViewManager;
import com.jalbebex.smartNursery.view.MirroredSwitch;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Serves as the MQTT command callback for every command it publishes with this, as the player
 * control for audio monitoring, and as the checked-change listener of the audio monitoring switch;
 * the projection, music and light switches have their own anonymous listeners.
 */
public class DetailProjectorFragment extends Fragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, PlayerControl,
        MqttSessionManager.CommandCallback {

    private static final String TAG = "DetailProjectorFragment";

    /**
     * Tell bindTimerButton which of the three local minute fields a timer tap toggles and stores.
     */
    private static final int PROJECTION_TIMER_ACTION = 0;
    private static final int MUSIC_TIMER_ACTION = 1;
    private static final int LIGHT_TIMER_ACTION = 2;

    private Animation loadingAnimation;

    private View rootView;

    private SwitchCompat projectionSwitch, musicSwitch, noiseSwitch, lightSwitch;
    private MirroredSwitch audioMonitorSwitch;
    private ImageButton projectionExpandButton, musicExpandButton, lightExpandButton;

    /**
     * Section ids kept in expandedSection. The start value 5 matches none of them, so the first
     * collapseSection call changes nothing.
     */
    private final int PROJECTOR_SECTION = 1;
    private final int MUSIC_SECTION = 2;
    private final int LIGHT_SECTION = 3;
    private int expandedSection = 5;

    private TextView statusText, nameText, humidityText, temperatureText;

    private ImageView deviceProgressIcon;

    /**
     * Device model looked up from the MQTT session manager; it is re-read on resume and on every
     * settings event for this device, and may be null until the session manager knows the device.
     */
    private ProjectorSettings device;
    private SharedPreferenceManager prefs;

    /**
     * Full registration id, given through setRegId or read back from the saved state. deviceKey is
     * the id CommonUtils extracts from it; session events carry deviceKey as their payload.
     */
    private String regId;
    private String apiKey;
    private IconStateListener activityCallback;
    /**
     * Set only in onServiceConnected and cleared by stream failures, releases and disconnects;
     * isPlaying reads it, so clearing it ends monitoring as far as this screen is concerned.
     */
    private volatile TalkbackService talkbackService;

    private RelativeLayout noiseHeader, projectionHeader, musicHeader, lightHeader;
    private View noiseItems, projectionItems, musicItems, lightItems;

    private View audioMonitoringItems;
    private RelativeLayout audioMonitoringHeader;

    private LinearLayout noiseEventLayout;
    private CustomHorizontalView noiseScrollView;
    private TextView noiseDateText;

    private long startTime, endTime;// from beginning of current day to next day (milli-seconds)
    private DeviceDatabase dataService;
    private DateTimeFormatter dateFormatter;
    /**
     * Event times in epoch millis for the day being loaded, newest first as delivered;
     * buildNoiseViews consumes them by nulling used slots and then clears the list.
     */
    private ArrayList<Long> noiseTimestamps;
    /**
     * One list of NoiseModel per displayed hour, oldest hour first; earlier days are prepended.
     * The region listener maps a scroll offset to an index in this list.
     */
    private ArrayList<ArrayList<NoiseModel>> noiseGroups;
    /**
     * pageIndex is sent as the request offset and counts the pages of the day being fetched;
     * loadedCount sums the events received for that day. Both return to 0 when a day is finished.
     */
    private int pageIndex = 0;
    private int loadedCount;
    private int deviceId;

    /**
     * Armed after each timeline build. When the scroll view then reaches offset 0, the listener
     * clears it and loads the previous day, so one swipe to the left edge starts one fetch.
     */
    private boolean scrollToEnd = false;

    private String deviceKey;

    private ImageButton projectionTimer5Button, projectionTimer15Button,
            projectionTimer30Button, projectionTimer60Button;

    /**
     * Local copies of the light, projection and music timer values. A timer tap toggles them
     * before the device answers, and a successful set_timer_setting answer writes all three into
     * the device model.
     */
    private int lightTimerMinutes;
    private int projectionTimerMinutes;
    private int musicTimerMinutes;

    /**
     * Guards the first noise fetch so onResume and a tap on the noise header start it once per
     * fragment instance.
     */
    private boolean noiseLoaded = false;
    /**
     * Set when the user cancels lullaby activation; while it is set, answers to the activation
     * command leave the success and fail layouts hidden. A successful cancel answer clears it.
     */
    private boolean cancelRequested;

    private TextView activeText, cancelText, activeAgainText, playText;

    private RelativeLayout nonActiveLayout, activatingLayout, activatedFailLayout, activatedSuccessLayout;

    private ImageView activeLoadingIcon;

    private TextView greetingText;

    private TextView audioNameText;

    private RelativeLayout loadingLayout;

    /**
     * Resends of the cancel command after a failed answer or failure callback; retrying stops once
     * it reaches 3.
     */
    private int cancelRetryCount;

    /**
     * While true, updateMusicState keeps the not-activated layout hidden; tapping play and a
     * successful cancel clear it.
     */
    private boolean activeInProgress;

    /**
     * Returned by isAudioOn and passed as the is_init extra when TalkbackActivity opens.
     */
    private boolean audioOn;

    /**
     * Melody file names from the last get_lullaby_list answer. While it is null, next and previous
     * ask for the list first.
     */
    private String[] playlist;

    private ArrayAdapter<String> playlistAdapter;

    /**
     * While true, hideLoading does nothing. It is set for five seconds after two-way talk is
     * cancelled with monitoring on, keeping the overlay up during that time.
     */
    private boolean cancelWaiting = false;

    /**
     * Remember which step a get_lullaby_list request was sent for, so handleCommandResponse plays
     * the neighbouring melody instead of opening the picker.
     */
    private boolean waitingPrevMelody = false;

    private boolean waitingNextMelody = false;

    private ImageButton musicNextButton, musicPreButton, musicPlaylistButton;

    private ListView melodyList;

    private RelativeLayout melodyListLayout;

    private LevelVolume volumeView;

    private ImageButton volumeMinusButton, volumePlusButton;

    private ImageButton musicTimer5Button, musicTimer15Button, musicTimer30Button, musicTimer60Button;

    private ImageButton lightTimer5Button, lightTimer15Button, lightTimer30Button, lightTimer60Button;

    private ImageButton redLightButton, orangeLightButton, yellowLightButton,
            greenLightButton, blueLightButton, purpleLightButton, randomLightButton;

    /**
     * Last light mode drawn as lit; resetLightIcon turns its icon off before another one is lit.
     * The start value 8 matches no icon, so the first reset changes nothing.
     */
    private int lightMode = 8;

    private Handler handler;

    /**
     * Marks that monitoring should come back once music stops or settings arrive again. It is set
     * when music, a lost connection or a failed settings fetch interrupts monitoring, and cleared
     * when monitoring is restored or the user turns it off.
     */
    private boolean restoreAudioMonitoring = false;

    private ImageView soundLogButton;

    private int noiseItemWidth;

    private int noiseItemHeight;

    private int noiseViewHeight;

    /**
     * Mode applied by the service connection once the service is up, so a bind started for two-way
     * talk opens in that mode.
     */
    private TalkbackState talkbackMode = TalkbackState.MONITORING_ONLY;

    /**
     * While true, showMusicOnNotice shows nothing. It is set when this screen starts a lullaby or
     * the notice is shown, and cleared when a settings change finds no music playing.
     */
    private boolean musicTurnedOffByUser = false;

    /**
     * Set when the device was unavailable at creation. While it is set, a settings change that
     * finds neither music nor monitoring running calls play; the first change that finds either
     * one running clears it.
     */
    private boolean firstOffline = false;

    /**
     * Set through setDeviceOnline. initViews then shows the online status at once, and the next
     * refreshDeviceUi with a device starts monitoring and clears the flag.
     */
    private boolean deviceOnline = false;

    /**
     * Asks the device for its full settings with this fragment as callback, without the loading
     * overlay that sendCommand shows. It is posted 20 s after resume and after each settings
     * change, and cancelled by sendCommand and onStop.
     */
    private Runnable fetchSettingTask = new Runnable() {
        @Override
        public void run() {
            MqttSessionManager.getInstance().publishCommand(regId, "get_projector_setting", DetailProjectorFragment.this);
        }
    };

    /**
     * The service is kept only when the device and its regId are known. Otherwise talkbackService
     * stays null and isPlaying stays false.
     */
    private ServiceConnection talkbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AppLog.warn(TAG, "Talkback service connected");
            if (device == null || device.getDevice() == null || device.getDevice().getRegistrationId() == null) {
                AppLog.error(TAG, "Talkback service connected but device is null");
                return;
            }
            talkbackService = ((TalkbackService.LocalBinder) binder).getService();
            // talkbackMode is applied after the session starts, so a bind begun for two-way talk
            // does not open in monitoring mode.
            talkbackService.startSession(device);
            talkbackService.setMode(talkbackMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.warn(TAG, "Talkback service is disconnected");
            if (talkbackService != null) {
                talkbackService.onDestroy();
            }
            talkbackService = null;
        }
    };

    /**
     * Records that monitoring was requested through play. stopTwoWayTalk uses it to return to
     * monitoring instead of unbinding when talk ends. disconnectMonitoring, releaseTalkback and
     * playLullaby clear it.
     */
    private boolean monitoringBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.error(TAG, "onCreate");
    }

    /**
     * Inflates the layout and prepares state that needs no device yet: the API key, timeline item
     * sizes and today's window for the noise fetch. Views are looked up later in
     * onActivityCreated, after regId may have been restored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.detail_projector_fragment, container, false);
        DeviceInfo.getInstance().setAddress(TAG);
        Log.e(TAG, "onCreateView");
        prefs = SharedPreferenceManager.getInstance();
        prefs.remove2("latest_melody");
        apiKey = prefs.getString("api_key", null);

        setHasOptionsMenu(true);

        audioMonitoringItemsWidthPlaceholder();
        // Request times go out in UTC without a zone suffix, so the formatter is pinned to UTC.
        dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
        dateFormatter = dateFormatter.withZone(DateTimeZone.UTC);
        // The window runs from today's local midnight to the next local midnight, in millis. For
        // example, at 15:00 in a UTC+2 zone, startTime is local midnight, which the UTC formatter
        // prints as 22:00:00 on the day before.
        DateTime now = DateTime.now(DateTimeZone.forID(new DateTime().getZone().getID()));
        DateTime startDate = now.withTimeAtStartOfDay();
        DateTime endDate = now.plusDays(1).withTimeAtStartOfDay();
        startTime = startDate.getMillis();
        endTime = endDate.getMillis();
        dataService = DeviceDatabase.getInstance();

        noiseGroups = new ArrayList<>();
        noiseTimestamps = new ArrayList<>();
        prefs.remove2("latest_melody");
        prefs.remove2("latest_light_switch");

        // The retained instance keeps regId, the noise lists and the talkback binding across
        // configuration changes. The Handler is created here on the main thread, so its posted
        // tasks run there.
        setRetainInstance(true);
        handler = new Handler();

        return rootView;
    }

    /**
     * Read once; the region listener divides scroll offsets by noiseItemWidth, and buildNoiseViews
     * sizes every hour item and chart from these values.
     */
    private void audioMonitoringItemsWidthPlaceholder() {
        noiseItemWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.width_list_item_event_horizontal);
        noiseViewHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.height_noise_horizontal);
        noiseItemHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.height_list_item_noise_horizontal);
    }

    /**
     * The host must implement IconStateListener. If the cast fails, the error is only logged and
     * activityCallback stays null, which each later use checks for.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activityCallback = (IconStateListener) context;
            activityCallback.setVisible(false);
        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage());
        }
    }

    /**
     * Restores regId from the saved state only when no setter has supplied one, builds the views,
     * looks up the device by deviceKey and draws it. Tapping a melody in the list plays it and
     * stores it as latest_melody for next and previous.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DeviceInfo.getInstance().setName(regId);
        AppLog.error(TAG, "onActivityCreated savedInstancestate == null ? " + (savedInstanceState == null));
        if (savedInstanceState != null) {
            if (regId == null || regId.equals("")) {
                regId = savedInstanceState.getString("reg_id", "");
                deviceKey = CommonUtils.getInstance().extractDeviceId(regId);
            }
        }

        initViews(rootView);

        device = (ProjectorSettings) MqttSessionManager.getInstance().getDevice(deviceKey);
        // refreshDeviceUi handles a null device by logging and hiding the activity's icons.
        refreshDeviceUi();

        melodyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sendCommand("lullaby_play&value=" + playlist[position]);
                prefs.putString2("latest_melody", playlist[position]);
                melodyListLayout.setVisibility(View.GONE);
            }
        });

        melodyListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                melodyListLayout.setVisibility(View.GONE);
            }
        });

        musicTurnedOffByUser = false;
        if (device != null) {
            firstOffline = device.getDevice().isAvailable() ? false : true;
            deviceName = device.getDevice().getName();
        }
    }

    @Override
    public void onDestroyView() {
        AppLog.error(TAG, "On destroy view");
        if (talkbackService != null && getActivity() != null) {
            AppLog.warn(TAG, "Unbind talkback service");
        }
        super.onDestroyView();
    }

    /**
     * Unregistering here pairs with the registration in onResume, so bus events reach this
     * fragment only from onResume until onStop.
     */
    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();

        AppLog.error(TAG, "On Stop");
        handler.removeCallbacks(fetchSettingTask);

    }

    /**
     * A Notification whose title equals this regId means the device left the account. Monitoring
     * stops, the message is shown, and the task is cleared back to a fresh dashboard. Titles for
     * other devices, and a missing regId, are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification notification) {
        AppLog.error(TAG, "RemovalEvent received. regId=" + notification.getTitle());
        if (notification.getTitle() == null || regId == null) {
            return;
        }
        if (regId.equals(notification.getTitle())) {
            if (getActivity() == null) {
                return;
            }

            if (isPlaying()) {
                disconnectMonitoring();
            }
            Toast.makeText(getActivity(), getString(R.string.removed_device_message, notification.getMessage()), Toast.LENGTH_LONG).show();

            getActivity().finishAffinity();
            Intent intent = new Intent(getActivity(), DashBoardActivity.class);
            startActivity(intent);
        }
    }

    private String deviceName = "";

    /**
     * A recording from a regId the session manager does not know opens the new-device dialog;
     * events from known devices are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoiseEvent(RecordingInfo recordingInfo) {
        Log.d(TAG, "onNoiseEvent_regId=" + recordingInfo.getName() + "-eventType=" + recordingInfo.getCount()
                + "-eventTime=" + recordingInfo.getSize());

        if (MqttSessionManager.getInstance().getDeviceById(recordingInfo.getName()) == null) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            NewDeviceDialog.getInstance(activity).showDialog();
        }
    }

    /**
     * The connection-lost branch runs for every session event. All other handling runs only when
     * the payload equals deviceKey, and then the device is re-read first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSession(SessionEvent sessionEvent) {
        AppLog.debug(TAG, "sessionEvent=" + sessionEvent.getType()
                + "-cmd=" + sessionEvent.getName()
                + "-value=" + sessionEvent.getUuid()
                + "-extraData=" + sessionEvent.getPayload());

        Object extraData = sessionEvent.getPayload();
        // On a lost connection, monitoring is marked for restore and the dashboard's detail flag
        // is cleared. The device model is reset, the UI redrawn, and the talkback binding
        // released.
        if (sessionEvent.getType() == SessionEventType.MQTT_CONNECTION_LOST) {
            if (isPlaying()) {
                DashBoardActivity.isDetailShowing = false;
                restoreAudioMonitoring = true;
            }
            if (device != null) { // Mqtt failed reset device to default state
                device.reset3();
            }
            refreshDeviceUi();
            onPause();
            releaseTalkback();
        }

        // Compares the payload's string form with deviceKey; a null payload or a null key drops
        // the event here.
        if (extraData == null || deviceKey == null || !extraData.toString().equals(deviceKey)) {
            return;
        }

        device = (ProjectorSettings) MqttSessionManager.getInstance().getDevice(deviceKey);

        // The pending fetch is pushed back 20 s and the UI redrawn. Music and monitoring are then
        // reconciled so only one runs: music playing ends monitoring and remembers it if it was
        // on; no music brings remembered monitoring back and re-checks the switch.
        if (sessionEvent.getType() == SessionEventType.DEVICE_SETTINGS_CHANGE) {
            handler.removeCallbacks(fetchSettingTask);
            handler.postDelayed(fetchSettingTask, 20 * 1000);
            refreshDeviceUi();

            if (isMusicPlaying()) {
                if (isPlaying()) {
                    restoreAudioMonitoring = true;
                    showMusicOnNotice();
                }
                releaseTalkback();
                AppLog.warn(TAG, "should restore audio monitoring  ==> " + restoreAudioMonitoring);
            } else {
                musicTurnedOffByUser = false;
                AppLog.warn(TAG, "should restore audio monitoring " + restoreAudioMonitoring);
                if (restoreAudioMonitoring) {
                    if (audioMonitorSwitch != null) {
                        audioMonitorSwitch.setChecked(true);
                    }
                    play();
                    restoreAudioMonitoring = false;
                }
            }

            if (firstOffline && !isMusicPlaying() && !isPlaying()) {
                play();
                AppLog.debug(TAG, "Enable AM because first time projector appear offline");
            } else {
                firstOffline = false;
            }
            if (device != null) {
                device.getProperties().put("get_projector_setting", sessionEvent.getUuid());
            }
            refreshDeviceUi();
        } else if (sessionEvent.getType() == SessionEventType.MQTT_CONNECTED) {
            // A reconnect reruns the onResume steps: re-read the device, reschedule the fetch,
            // re-register and ask for settings.
            onResume();
        }

        if (device != null) {
            device.getProperties().put("get_projector_setting", sessionEvent.getUuid());
        }

    }

    /**
     * Re-reads the device by regId on every resume and leaves the screen if it is gone. It then
     * reschedules the settings fetch, registers for bus events and starts the first noise fetch
     * once. Finally, it either restores monitoring after a return to this screen, or asks for
     * settings when MQTT status is 1.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof DashBoardActivity) {
            ((DashBoardActivity) getActivity()).setHomeIcon((Drawable) null);
        }

        Log.e(TAG, "more than one device : " + SharedPreferenceManager.getInstance().getBoolean("add_second_device", false));
        device = (ProjectorSettings) MqttSessionManager.getInstance().getDeviceById(regId);
        if (device == null) {
            showDeviceNotInAccount();
        }
        handler.removeCallbacks(fetchSettingTask);
        handler.postDelayed(fetchSettingTask, 20 * 1000);
        // After a second device was added elsewhere, this screen steps back once. Clearing the
        // flag first keeps that to a single time.
        if (SharedPreferenceManager.getInstance().getBoolean("add_second_device", false)) {
            SharedPreferenceManager.getInstance().remove2("add_second_device");
            if (getActivity() != null) {
                Log.e(TAG, "backpressed after add device");
                getActivity().onBackPressed();
            }
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (!noiseLoaded) {
            noiseLoaded = true;
            fetchNoiseEvents();
        }

        // The dashboard's static flag marks a return to this detail screen. It is consumed here so
        // the restore is scheduled once per return.
        if (DashBoardActivity.isDetailShowing) {
            DashBoardActivity.isDetailShowing = false;
            restoreAudioAfterDelay();
        } else if (MqttSessionManager.getInstance().getMqttStatus() == 1) {
            sendCommand("get_projector_setting");
        }
        if (talkbackService != null) {
            talkbackService.requestAudioFocus();
        }
    }

    /**
     * Same exit path as a removal event: stop monitoring, show a toast naming deviceName, clear
     * the task and open the dashboard. It does nothing without an activity.
     */
    private void showDeviceNotInAccount() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (isPlaying()) {
            disconnectMonitoring();
        }
        Toast.makeText(getActivity(), getString(R.string.device_is_not_in_account, deviceName), Toast.LENGTH_LONG).show();
        getActivity().finishAffinity();
        Intent intent = new Intent(getActivity(), DashBoardActivity.class);
        startActivity(intent);
    }

    /**
     * Turns audio monitoring back on a short while after the screen is shown again.
     */
    private void restoreAudioAfterDelay() {
        // Two seconds later, for an online device with no lullaby playing, monitoring is started
        // unless the switch already shows it on; when monitoring already runs, play only reapplies
        // the monitoring mode or rebinds. With music playing, settings are requested instead of
        // opening monitoring.
        handler.postDelayed(() -> {
            if (device == null) {
                return;
            }
            prefs.getBoolean("am_status_on_" + regId, false);
            AppLog.info(TAG, "Device status " + device.getDstValue());

            if (device.getDevice().isAvailable()) {
                if (!isMusicPlaying()) {
                    if (isPlaying()) {
                        play();
                    } else if (audioMonitorSwitch.isChecked()) {
                        Log.d(TAG, "AM in already on");
                    } else {
                        play();
                    }
                } else {
                    sendCommand("get_projector_setting");
                    Log.d(TAG, "Melody is playing, do not open AM");
                }
            } else {
                Log.w(TAG, "Device is not online, do not open AM");
            }
        }, 2000);
    }

    /**
     * Drops the talkback binding and the remembered melody, so a later instance starts with no
     * latest_melody.
     */
    @Override
    public void onDestroy() {
        AppLog.error(TAG, "onDestroy");
        if (getActivity() != null && getActivity() instanceof DashBoardActivity) {
            ((DashBoardActivity) getActivity()).refreshToolbar();
        }

        super.onDestroy();
        disconnectMonitoring();
        prefs.remove2("latest_melody");
    }

    /**
     * Expected before onActivityCreated, which otherwise falls back to the saved reg_id. deviceKey
     * is derived here and is what the device lookup and session events use.
     */
    public void setRegId(String regId) {
        this.regId = regId;
        deviceKey = CommonUtils.getInstance().extractDeviceId(this.regId);

    }

    /**
     * Read by initViews and refreshDeviceUi; see the field for what setting it causes.
     */
    public void setDeviceOnline(boolean deviceOnline) {
        this.deviceOnline = deviceOnline;
    }

    /**
     * Dispatches taps on headers, colour buttons, music controls, activation texts and the sound
     * log button. Opening the projection, music or light section first collapses the one recorded
     * in expandedSection, so at most one of those three stays open after such a tap.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.noise_header:
                if (!noiseLoaded) {
                    noiseLoaded = true;
                    fetchNoiseEvents();
                }
                break;
            case R.id.audio_monitoring_header:
                if (audioMonitoringItems.getVisibility() == View.VISIBLE) {
                    audioMonitoringItems.setVisibility(View.GONE);
                    audioMonitoringHeader.setBackgroundResource(R.color.white);
                } else {
                    audioMonitoringItems.setVisibility(View.VISIBLE);
                    expandedSection = PROJECTOR_SECTION;
                    audioMonitoringHeader.setBackgroundResource(R.color.light_grey);
                }
                break;
            case R.id.projection_header:
                if (projectionItems.getVisibility() == View.VISIBLE) {
                    projectionItems.setVisibility(View.GONE);
                    projectionExpandButton.setImageResource(R.drawable.expand);
                    projectionHeader.setBackgroundResource(R.color.white);
                } else {
                    collapseSection(expandedSection);
                    projectionItems.setVisibility(View.VISIBLE);
                    expandedSection = PROJECTOR_SECTION;
                    projectionExpandButton.setImageResource(R.drawable.collapse);
                    projectionHeader.setBackgroundResource(R.color.light_grey);
                }
                break;
            case R.id.music_header:
                if (musicItems.getVisibility() == View.VISIBLE) {
                    musicItems.setVisibility(View.GONE);
                    musicExpandButton.setImageResource(R.drawable.expand);
                    musicHeader.setBackgroundResource(R.color.white);
                } else {
                    collapseSection(expandedSection);
                    musicItems.setVisibility(View.VISIBLE);
                    expandedSection = MUSIC_SECTION;
                    musicExpandButton.setImageResource(R.drawable.collapse);
                    musicHeader.setBackgroundResource(R.color.light_grey);
                }
                break;
            case R.id.light_header:
                if (lightItems.getVisibility() == View.VISIBLE) {
                    lightItems.setVisibility(View.GONE);
                    lightExpandButton.setImageResource(R.drawable.expand);
                    lightHeader.setBackgroundResource(R.color.white);
                } else {
                    collapseSection(expandedSection);
                    lightItems.setVisibility(View.VISIBLE);
                    expandedSection = LIGHT_SECTION;
                    lightExpandButton.setImageResource(R.drawable.collapse);
                    lightHeader.setBackgroundResource(R.color.light_grey);
                }
                break;
            // Colour buttons send mood_light modes 1 to 7 in layout order. updateLightState maps
            // the light level read back from the device to the same numbers.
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
            case R.id.img_next:
                playNextMelody();
                break;
            case R.id.img_pre:
                playPreviousMelody();
                break;
            case R.id.img_playlist:
                sendCommand("get_lullaby_list");
                break;
            // Volume stays within 0 to 5 on this side: minus at 0 and plus at 5 send nothing. For
            // example, at volume 3 plus sends set_spk_volume&setup=4. The shown level changes only
            // when the success answer calls updateVolume.
            case R.id.img_minus:
                int volume = device.getVolume();
                if (volume > 0) {
                    volume--;
                    sendCommand("set_spk_volume&setup=" + volume);
                }
                break;
            case R.id.img_plus:
                volume = device.getVolume();
                if (volume < 5) {
                    volume++;
                    sendCommand("set_spk_volume&setup=" + volume);
                }
                break;
            case R.id.layout_list_melody:
                melodyListLayout.setVisibility(View.GONE);
                break;
            // Activation is published directly, without the loading overlay. onResponseWithValue
            // then swaps in the success or fail layout.
            case R.id.tv_active:
                activatingLayout.setVisibility(View.VISIBLE);
                activeLoadingIcon.setAnimation(loadingAnimation);
                nonActiveLayout.setVisibility(View.GONE);
                cancelText.setClickable(true);

                MqttSessionManager.getInstance().publishCommand(regId, "active_lullaby&value=1",
                        DetailProjectorFragment.this);
                break;
            // The cancel is sent after 500 ms from a new main-thread Handler. cancelRequested is
            // set at once, so an activation answer that arrives meanwhile leaves the layouts
            // alone.
            case R.id.tv_cancel:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MqttSessionManager.getInstance().publishCommand(regId, "active_lullaby&value=0",
                                DetailProjectorFragment.this);
                    }
                }, 500);
                cancelRequested = true;
                cancelText.setText(getString(R.string.cancelling));
                cancelText.setClickable(false);
                break;
            case R.id.tv_active_again:
                activatingLayout.setVisibility(View.VISIBLE);
                activatedFailLayout.setVisibility(View.GONE);
                MqttSessionManager.getInstance().publishCommand(regId, "active_lullaby&value=1",
                        DetailProjectorFragment.this);

                break;
            // Plays the first stock lullaby after activation and clears activeInProgress, so a
            // later refresh without AME shows the not-activated layout again.
            case R.id.tv_play:
                activatedSuccessLayout.setVisibility(View.GONE);
                sendCommand("lullaby_play&value=" + "Lullaby1.wav");
                activeInProgress = false;
                break;
            case R.id.iv_sound_log:
                Intent intent = new Intent(getActivity(), SoundLogActivity.class);
                intent.putExtra("reg_id_extra", regId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Finds latest_melody in playlist and plays the entry before it; index 0 shows the no-previous
     * toast. Without a list it sets waitingPrevMelody and requests one, and handleCommandResponse
     * finishes the step. Without a remembered melody only a hint is shown.
     */
    private void playPreviousMelody() {
        String latestMelody = prefs.getString("latest_melody", null);
        if (latestMelody != null) {
            if (playlist != null) {
                int position;
                if (playlist.length > 0) {
                    position = indexOf(playlist, latestMelody);
                    if (position > 0) {
                        sendCommand("lullaby_play&value=" + playlist[position - 1]);
                    } else {
                        try {
                            Toast.makeText(getActivity(), getString(R.string.no_more_previous_melody), Toast.LENGTH_SHORT).show();
                        } catch (Exception ignored) {

                        }
                    }
                }
            } else {
                waitingPrevMelody = true;
                sendCommand("get_lullaby_list");
            }
        } else {
            try {
                Toast.makeText(getActivity(), getString(R.string.please_get_list_melody), Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Plays the entry after latest_melody. For example, with [A, B, C], latest A plays B, and
     * latest C gives index 2, which is not below length − 1, so the no-next toast shows. A missing
     * list is requested first, as for previous.
     */
    private void playNextMelody() {
        String latestMelody = prefs.getString("latest_melody", null);
        if (latestMelody != null) {
            int position;
            if (playlist != null) {
                if (playlist.length > 0) {
                    position = indexOf(playlist, latestMelody);
                    if (position >= 0 && position < playlist.length - 1) {
                        sendCommand("lullaby_play&value=" + playlist[position + 1]);
                    } else {
                        try {
                            Toast.makeText(getActivity(), getString(R.string.no_more_next_melody), Toast.LENGTH_SHORT).show();
                        } catch (Exception ignored) {

                        }
                    }
                }
            } else {
                waitingNextMelody = true;
                sendCommand("get_lullaby_list");
            }

        } else {
            try {
                Toast.makeText(getActivity(), getString(R.string.please_get_list_melody), Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Finds the status views, then the headers and section bodies. Nothing here reads device state
     * except the deviceOnline flag; refreshDeviceUi applies the device afterwards.
     */
    private void initViews(View rootView) {
        melodyListLayout = (RelativeLayout) rootView.findViewById(R.id.layout_list_melody);
        melodyList = (ListView) rootView.findViewById(R.id.list_melody);

        humidityText = (TextView) rootView.findViewById(R.id.tv_humidity);
        temperatureText = (TextView) rootView.findViewById(R.id.tv_temperature);
        nameText = (TextView) rootView.findViewById(R.id.tv_name_projector);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.layout_loading);

        statusText = (TextView) rootView.findViewById(R.id.tv_status);
        if (deviceOnline) {
            statusText.setText(getString(R.string.online));
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable,
                    0, 0, 0);
        }
        deviceProgressIcon = (ImageView) rootView.findViewById(R.id.prg_device);

        loadingAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.loading);

        initHeaders(rootView);
        initSectionViews();

        melodyListLayout.setOnClickListener(DetailProjectorFragment.this);

    }

    /**
     * Returns the full regId; the trigger and notification screens receive it as their reg_id
     * extra.
     */
    @Override
    public String getSource() {
        return regId;
    }

    /**
     * Every section header reuses one layout with the same child ids, so children are found inside
     * each header rather than from the root. The switch listeners act only when the new state
     * differs from the device's. Refreshes that copy the device into the switches therefore send
     * nothing, while a user toggle sends the command and opens or closes the section.
     */
    private void initHeaders(View rootView) {

        noiseHeader = (RelativeLayout) rootView.findViewById(R.id.noise_header);
        RelativeLayout noiseHeaderLayout = (RelativeLayout) noiseHeader.findViewById(R.id.noise_item);
        noiseSwitch = (SwitchCompat) noiseHeader.findViewById(R.id.switch_header);
        noiseSwitch.setVisibility(View.GONE);
        soundLogButton = (ImageView) noiseHeader.findViewById(R.id.iv_sound_log);
        soundLogButton.setOnClickListener(this);
        noiseHeaderLayout.setVisibility(View.VISIBLE);

        projectionHeader = (RelativeLayout) rootView.findViewById(R.id.projection_header);
        TextView projectionTitleText = (TextView) projectionHeader.findViewById(R.id.tv_group);
        ImageButton projectionIconButton = (ImageButton) projectionHeader.findViewById(R.id.img_icon_group);
        projectionExpandButton = (ImageButton) projectionHeader.findViewById(R.id.img_expand);
        projectionTitleText.setText(getString(R.string.projection));
        projectionIconButton.setImageResource(R.drawable.projection);
        projectionSwitch = (SwitchCompat) projectionHeader.findViewById(R.id.switch_header);
        projectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (device != null && device.isProjectorOn() != isChecked) {
                    if (isChecked) {
                        sendCommand("projector_set&value=on");
                    } else {
                        sendCommand("projector_set&value=off");
                    }
                    setSectionVisible(projectionItems, projectionHeader, isChecked);
                }
            }
        });

        musicHeader = (RelativeLayout) rootView.findViewById(R.id.music_header);
        TextView musicTitleText = (TextView) musicHeader.findViewById(R.id.tv_group);
        ImageButton musicIconButton = (ImageButton) musicHeader.findViewById(R.id.img_icon_group);
        musicExpandButton = (ImageButton) musicHeader.findViewById(R.id.img_expand);
        musicTitleText.setText(getString(R.string.music));
        musicIconButton.setImageResource(R.drawable.music);
        musicSwitch = (SwitchCompat) musicHeader.findViewById(R.id.switch_header);
        musicSwitch.setVisibility(View.VISIBLE);
        musicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning music on goes through startMusicWithConfirm, which may ask to stop
                // monitoring first. Turning it off stops the lullaby, clears the music timer and
                // closes the section.
                if (device != null && device.isMelodyActive() != isChecked) {
                    if (isChecked) {
                        startMusicWithConfirm(isChecked);
                    } else {
                        sendCommand("lullaby_stop");
                        sendCommand("set_timer_setting&value=mtm=" + 0);
                        setSectionVisible(musicItems, musicHeader, isChecked);
                    }
                }
            }
        });

        lightHeader = (RelativeLayout) rootView.findViewById(R.id.light_header);
        TextView lightTitleText = (TextView) lightHeader.findViewById(R.id.tv_group);
        ImageButton lightIconButton = (ImageButton) lightHeader.findViewById(R.id.img_icon_group);
        lightExpandButton = (ImageButton) lightHeader.findViewById(R.id.img_expand);
        lightTitleText.setText(getString(R.string.light));
        lightIconButton.setImageResource(R.drawable.lights);

        lightSwitch = (SwitchCompat) lightHeader.findViewById(R.id.switch_header);

        noiseHeader.setOnClickListener(this);
        projectionHeader.setOnClickListener(this);
        musicHeader.setOnClickListener(this);
        lightHeader.setOnClickListener(this);

        lightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Switching on picks mood light mode 1, the red button's mode. Switching off sends
                // mode 0 and a light timer of 0. The same analytics event is logged either way.
                if (device != null && device.isLightOn() != isChecked) {
                    EventParams eventParams = new EventParams();
                    showLoading();
                    if (isChecked) {
                        sendCommand("led_set&value=mood_light&mode=" + 1);
                        AnalyticsTracker.getInstance().logEvent("Light_color_changed",
                                "Light_color_changed", eventParams);
                    } else {
                        sendCommand("led_set&value=mood_light&mode=" + 0);
                        sendCommand("set_timer_setting&value=ltm=" + 0);
                        AnalyticsTracker.getInstance().logEvent("Light_color_changed",
                                "Light_color_changed", eventParams);
                    }

                    setSectionVisible(lightItems, lightHeader, isChecked);
                }
            }
        });

        audioMonitoringItems = rootView.findViewById(R.id.audio_monitoring_items);
        audioMonitoringHeader = (RelativeLayout) rootView.findViewById(R.id.audio_monitoring_header);
        // Only this switch has the fragment itself as checked-change listener, so onCheckedChanged
        // handles audio monitoring alone.
        audioMonitorSwitch = new MirroredSwitch(getContext(), (SwitchCompat) audioMonitoringHeader.findViewById(R.id.switch_header));
        ImageButton audioMonitoringIconButton = (ImageButton) audioMonitoringHeader.findViewById(R.id.img_icon_group);
        audioMonitoringIconButton.setImageResource(R.drawable.noise_detection);
        TextView audioMonitoringTitle = (TextView) audioMonitoringHeader.findViewById(R.id.tv_group);
        audioMonitoringTitle.setText(R.string.audio_monitoring);
        audioMonitorSwitch.setOnCheckedChangeListener(this);
        audioMonitoringHeader.setOnClickListener(this);
    }

    /**
     * With monitoring on, a dialog asks first: OK plays the lullaby and opens the section; cancel
     * unchecks the music switch, which sends nothing while the device reports no melody active.
     * Without monitoring, the lullaby plays at once with false, so the music section is closed.
     */
    private void startMusicWithConfirm(boolean isChecked) {
        if (isPlaying()) {

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        playLullaby(isChecked);
                    } else {
                        musicSwitch.setChecked(false);
                        dialog.dismiss();
                    }
                }
            };

            DialogHelper.createDialog(getActivity(),
                    R.layout.dialog_notice_stop_am_2, R.string.ok, R.string.cancel, listener).show();
        } else {
            playLullaby(false);
        }
    }

    /**
     * Plays latest_melody, or Lullaby1.wav when none is stored. It then marks monitoring as
     * neither to be restored nor bound, and sets musicTurnedOffByUser so the music-is-on notice
     * stays hidden for music started here.
     */
    private void playLullaby(boolean isChecked) {
        String latestMelody = prefs.getString("latest_melody", null);
        if (latestMelody == null) {
            sendCommand("lullaby_play&value=" + "Lullaby1.wav");
        } else {
            sendCommand("lullaby_play&value=" + latestMelody);
        }

        EventParams eventParams = new EventParams();
        AnalyticsTracker.getInstance().logEvent("Lullaby_played",
                "Lullaby_played", eventParams);

        setSectionVisible(musicItems, musicHeader, isChecked);
        musicTurnedOffByUser = true;
        restoreAudioMonitoring = false;
        monitoringBound = false;
    }

    /**
     * Opens or closes a section and tints its header through runOnUiThread, so MQTT and bus
     * callbacks can call it. A detached activity or a missing view makes it do nothing.
     */
    private void setSectionVisible(View container, View header, boolean visible) {
        if (getActivity() == null || container == null || header == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    container.setVisibility(View.VISIBLE);
                    header.setBackgroundResource(R.color.light_grey);
                } else {
                    container.setVisibility(View.GONE);
                    header.setBackgroundResource(R.color.white);
                }

            }
        });

    }

    private void initSectionViews() {
        noiseItems = rootView.findViewById(R.id.noise_items);
        projectionItems = rootView.findViewById(R.id.projection_items);
        musicItems = rootView.findViewById(R.id.music_items);
        lightItems = rootView.findViewById(R.id.light_items);

        noiseDateText = (TextView) noiseItems.findViewById(R.id.tv_time_current);
        noiseEventLayout = (LinearLayout) noiseItems.findViewById(R.id.layout_noise_event);
        noiseScrollView = (CustomHorizontalView) noiseItems.findViewById(R.id.hsv_noise);
        // Called as the timeline scrolls. The left offset divided by the item width gives the hour
        // group at the left edge, whose date is shown; for example, a width of 120 px and left 370
        // give index 3. Reaching offset 0 after a build loads the previous day.
        noiseScrollView.setListener(new RegionListener() {
            @Override
            public void setBounds(int left, int top, int oldLeft, int oldTop) {
                int index = left / noiseItemWidth;
                if (index >= 0 && index < noiseGroups.size()) {
                    ArrayList<NoiseModel> dataList = noiseGroups.get(index);
                    long timestamp = dataList.get(0).getTimestamp().getMillis();
                    String date = DateTimeFormat.forPattern("dd MMM yyyy").print(timestamp);
                    noiseDateText.setText(date);
                }
                if (scrollToEnd && left == 0) {
                    scrollToEnd = false;
                    fetchNoiseHistory(false);
                }
            }
        });

        projectionFiveMinuteButtons();
        musicIcons();
        lightIcons();
    }

    /**
     * Each projection timer button toggles ptm between its value and 0 through bindTimerButton.
     */
    private void projectionFiveMinuteButtons() {
        projectionTimer5Button = (ImageButton) projectionItems.findViewById(R.id.img_5_mins);
        projectionTimer15Button = (ImageButton) projectionItems.findViewById(R.id.img_15_mins);
        projectionTimer30Button = (ImageButton) projectionItems.findViewById(R.id.img_30_mins);
        projectionTimer60Button = (ImageButton) projectionItems.findViewById(R.id.img_60_mins);

        bindTimerButton(projectionTimer5Button, "set_timer_setting&value=ptm=", 5,
                PROJECTION_TIMER_ACTION);
        bindTimerButton(projectionTimer15Button, "set_timer_setting&value=ptm=", 15, PROJECTION_TIMER_ACTION);
        bindTimerButton(projectionTimer30Button, "set_timer_setting&value=ptm=", 30, PROJECTION_TIMER_ACTION);
        bindTimerButton(projectionTimer60Button, "set_timer_setting&value=ptm=", 60, PROJECTION_TIMER_ACTION);

    }

    /**
     * Finds the music controls, the activation layouts and the greeting, which formats login_name
     * into hi_name. The timer buttons toggle mtm.
     */
    private void musicIcons() {
        musicNextButton = (ImageButton) musicItems.findViewById(R.id.img_next);
        musicPreButton = (ImageButton) musicItems.findViewById(R.id.img_pre);
        musicPlaylistButton = (ImageButton) musicItems.findViewById(R.id.img_playlist);
        volumeView = (LevelVolume) musicItems.findViewById(R.id.img_volume);
        volumeMinusButton = (ImageButton) musicItems.findViewById(R.id.img_minus);
        volumePlusButton = (ImageButton) musicItems.findViewById(R.id.img_plus);

        musicTimer5Button = (ImageButton) musicItems.findViewById(R.id.img_5_mins);
        musicTimer15Button = (ImageButton) musicItems.findViewById(R.id.img_15_mins);
        musicTimer30Button = (ImageButton) musicItems.findViewById(R.id.img_30_mins);
        musicTimer60Button = (ImageButton) musicItems.findViewById(R.id.img_60_mins);

        nonActiveLayout = (RelativeLayout) musicItems.findViewById(R.id.layout_non_active);
        activatingLayout = (RelativeLayout) musicItems.findViewById(R.id.layout_activing);
        activeLoadingIcon = (ImageView) musicItems.findViewById(R.id.img_loading);
        activatedFailLayout = (RelativeLayout) musicItems.findViewById(R.id.layout_activated_fail);
        activatedSuccessLayout = (RelativeLayout) musicItems.findViewById(R.id.layout_activated_success);
        activeText = (TextView) musicItems.findViewById(R.id.tv_active);
        cancelText = (TextView) musicItems.findViewById(R.id.tv_cancel);
        activeAgainText = (TextView) musicItems.findViewById(R.id.tv_active_again);
        playText = (TextView) musicItems.findViewById(R.id.tv_play);
        audioNameText = (TextView) musicItems.findViewById(R.id.tv_name_audio);

        greetingText = (TextView) musicItems.findViewById(R.id.tv_hi);
        String login_name = prefs.getString("login_name", "");
        greetingText.setText(String.format(getString(R.string.hi_name), login_name));

        activeText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        activeAgainText.setOnClickListener(this);
        playText.setOnClickListener(this);

        volumeMinusButton.setOnClickListener(this);
        volumePlusButton.setOnClickListener(this);

        musicPreButton.setOnClickListener(this);
        musicNextButton.setOnClickListener(this);
        musicPlaylistButton.setOnClickListener(this);

        bindTimerButton(musicTimer5Button, "set_timer_setting&value=mtm=", 5,
                MUSIC_TIMER_ACTION);
        bindTimerButton(musicTimer15Button, "set_timer_setting&value=mtm=", 15, MUSIC_TIMER_ACTION);
        bindTimerButton(musicTimer30Button, "set_timer_setting&value=mtm=", 30, MUSIC_TIMER_ACTION);
        bindTimerButton(musicTimer60Button, "set_timer_setting&value=mtm=", 60, MUSIC_TIMER_ACTION);
    }

    /**
     * Colour buttons route to onClick; the timer buttons toggle ltm.
     */
    private void lightIcons() {
        redLightButton = (ImageButton) lightItems.findViewById(R.id.img_red_light);
        orangeLightButton = (ImageButton) lightItems.findViewById(R.id.img_orange_light);
        yellowLightButton = (ImageButton) lightItems.findViewById(R.id.img_yellow_light);
        greenLightButton = (ImageButton) lightItems.findViewById(R.id.img_green_light);
        blueLightButton = (ImageButton) lightItems.findViewById(R.id.img_blue_light);
        purpleLightButton = (ImageButton) lightItems.findViewById(R.id.img_purple_light);
        randomLightButton = (ImageButton) lightItems.findViewById(R.id.img_random);

        lightTimer5Button = (ImageButton) lightItems.findViewById(R.id.img_5_mins);
        lightTimer15Button = (ImageButton) lightItems.findViewById(R.id.img_15_mins);
        lightTimer30Button = (ImageButton) lightItems.findViewById(R.id.img_30_mins);
        lightTimer60Button = (ImageButton) lightItems.findViewById(R.id.img_60_mins);

        redLightButton.setOnClickListener(this);
        orangeLightButton.setOnClickListener(this);
        yellowLightButton.setOnClickListener(this);
        greenLightButton.setOnClickListener(this);
        blueLightButton.setOnClickListener(this);
        purpleLightButton.setOnClickListener(this);
        randomLightButton.setOnClickListener(this);

        bindTimerButton(lightTimer5Button, "set_timer_setting&value=ltm=", 5,
                LIGHT_TIMER_ACTION);
        bindTimerButton(lightTimer15Button, "set_timer_setting&value=ltm=", 15, LIGHT_TIMER_ACTION);
        bindTimerButton(lightTimer30Button, "set_timer_setting&value=ltm=", 30, LIGHT_TIMER_ACTION);
        bindTimerButton(lightTimer60Button, "set_timer_setting&value=ltm=", 60, LIGHT_TIMER_ACTION);
    }

    /**
     * Closes one section and restores its expand icon and white header. Any other value, including
     * the start value 5, does nothing.
     */
    private void collapseSection(int section) {
        switch (section) {
            case PROJECTOR_SECTION:
                projectionItems.setVisibility(View.GONE);
                projectionExpandButton.setImageResource(R.drawable.expand);
                projectionHeader.setBackgroundResource(R.color.white);
                break;
            case MUSIC_SECTION:
                musicItems.setVisibility(View.GONE);
                musicExpandButton.setImageResource(R.drawable.expand);
                musicHeader.setBackgroundResource(R.color.white);
                break;
            case LIGHT_SECTION:
                lightItems.setVisibility(View.GONE);
                lightExpandButton.setImageResource(R.drawable.expand);
                lightHeader.setBackgroundResource(R.color.white);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the device into every view: title, name, humidity, temperature, status, volume,
     * timers, switches and the audio section. Each update helper runs twice, with true for the
     * timer icons and false for the switch state. A pending deviceOnline flag starts monitoring
     * here, once.
     */
    private void refreshDeviceUi() {
        if (dialogCallbackPresent()) {
            activityCallback.setTitle(device.getDevice().getName());
            activityCallback.reset();
        }
        if (device != null) {
            AppLog.debug(TAG, "isActiveMelody=" + device.isAmeEnabled()
                    + "-isAvailable=" + device.getDevice().isAvailable() + ", isAudioMonitoring: " + isPlaying());
            deviceName = device.getDevice().getName();
            deviceId = device.getDevice().getId();
            lightTimerMinutes = device.getLtmValue();
            projectionTimerMinutes = device.getPtmValue();
            musicTimerMinutes = device.getMtmValue();

            nameText.setText(device.getDevice().getName());

            humidityText.setText(
                    device.getHumidity() + getString(R.string.percent_sign));
            String temp;
            // A stored unit of 1 selects Fahrenheit. Any other value, including the default 0,
            // shows Celsius.
            if (SharedPreferenceManager.getInstance().getInt("audio_setting_temperature_unit", 0) == 1) {
                temp = getString(R.string.fahrenheit_format, TemperatureUtils.celsiusToFahrenheitText(device.getTemperature()));
            } else {
                temp = getString(R.string.celsius_format, String.valueOf(device.getTemperature()));
            }
            temperatureText.setText(temp);

            // A dst value of 3 shows the power_off text with no icon and disables the controls.
            // onPrepareOptionsMenu uses the same value to offer the power-on item.
            if ((device.getDstValue() == 3)) {
                statusText.setText(getString(R.string.power_off));
                statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                setControlsEnabled(false);
                // The activity's icons stay hidden while the loading indicator is shown;
                // hideLoading shows them again.
                if (activityCallback != null && !deviceProgressIcon.isShown()) {
                    activityCallback.setVisible(false);
                }

            } else {
                if (device.getDevice().isAvailable()) {
                    statusText.setText(getString(R.string.online));
                    statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable,
                            0, 0, 0);
                } else {
                    statusText.setText(getString(R.string.offline));
                    statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.offline_drawable,
                            0, 0, 0);
                }
                setControlsEnabled(device.getDevice().isAvailable());
                if (activityCallback != null && !deviceProgressIcon.isShown()) {
                    activityCallback.setVisible(device.getDevice().isAvailable());
                }

            }

            updateVolume();

            updateProjectionState(true);
            updateProjectionState(false);

            updateMusicState(true);
            updateMusicState(false);

            updateLightState(true);
            updateLightState(false);

            // Monitoring starts here only once per setDeviceOnline(true), because the flag is
            // cleared first.
            if (deviceOnline) {
                deviceOnline = false;
                play();
            }
            updateAudioSection(device.getDevice().isAvailable());
        } else {
            AppLog.error("Detailfragment", "device null - regId : " + regId);
            if (activityCallback != null) {
                activityCallback.setVisible(false);
            }
        }
    }

    /**
     * Whether both the device and the activity callback are available.
     */
    private boolean dialogCallbackPresent() {
        return activityCallback != null && device != null;
    }

    /**
     * When disabling, each open section is shut by clicking its header, whose handler toggles it
     * closed, and its switch is unchecked. An unchecked projection, music or light switch sends an
     * off command only if the device still reports that feature on. Enabling only re-enables the
     * switches and headers.
     */
    private void setControlsEnabled(boolean controlsEnabled) {
        if (!controlsEnabled) {
            if (audioMonitoringItems.isShown()) {
                audioMonitoringHeader.performClick();
                audioMonitorSwitch.setChecked(false);
            }
            if (projectionItems.isShown()) {
                projectionHeader.performClick();
                projectionSwitch.setChecked(false);
            }
            if (musicItems.isShown()) {
                musicHeader.performClick();
                musicSwitch.setChecked(false);
            }
            if (lightItems.isShown()) {
                lightHeader.performClick();
                lightSwitch.setChecked(false);
            }
        }
        lightSwitch.setEnabled(controlsEnabled);
        projectionSwitch.setEnabled(controlsEnabled);
        musicSwitch.setEnabled(controlsEnabled);
        audioMonitorSwitch.setEnabled(controlsEnabled);
        noiseSwitch.setEnabled(controlsEnabled);

        audioMonitoringHeader.setEnabled(controlsEnabled);
        projectionHeader.setEnabled(controlsEnabled);
        musicHeader.setEnabled(controlsEnabled);
        lightHeader.setEnabled(controlsEnabled);
    }

    /**
     * Offline: the switch is unchecked, monitoring dropped, all four sections closed and the
     * activity's icons hidden. Online: the switch and section follow isPlaying.
     */
    private void updateAudioSection(boolean isAvailable) {

        if (!isAvailable) {
            ViewManager.setCheckedSilently(audioMonitorSwitch, false, this);
            disconnectMonitoring();
            setSectionVisible(audioMonitoringItems, audioMonitoringHeader, false);
            setSectionVisible(musicItems, musicHeader, false);
            setSectionVisible(projectionItems, projectionHeader, false);
            setSectionVisible(lightItems, lightHeader, false);
            AppLog.debug(TAG, "set audio false");
            if (activityCallback != null) {
                activityCallback.setVisible(false);
            }
        } else {
            ViewManager.setCheckedSilently(audioMonitorSwitch, isPlaying(), this);
            setSectionVisible(audioMonitoringItems, audioMonitoringHeader, isPlaying());
        }

        audioMonitoringHeader.setEnabled(isAvailable);
        audioMonitorSwitch.setEnabled(isAvailable);
        projectionHeader.setEnabled(isAvailable);
        projectionSwitch.setEnabled(isAvailable);
        musicHeader.setEnabled(isAvailable);
        lightHeader.setEnabled(isAvailable);
        lightSwitch.setEnabled(isAvailable);

        // The music switch depends on AME as well as availability, overriding the general enable
        // above.
        if (isAvailable && device.isAmeEnabled()) {
            musicSwitch.setEnabled(true);
        } else {
            musicSwitch.setEnabled(false);
        }

    }

    /**
     * Each tap toggles. If the section's local minutes already equal this button's value, the
     * timer is cleared; otherwise it is set. For example, with music at 15, the 15 button sends
     * set_timer_setting&value=mtm=0 and stores 0, and the 30 button then sends mtm=30. Icons
     * change only on the success answer.
     */
    private void bindTimerButton(ImageButton imageButton, final String cmd, final int timerValue,
                                 final int timerAction) {

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int newTimerValue = timerValue;
                switch (timerAction) {
                    case MUSIC_TIMER_ACTION:
                        newTimerValue = musicTimerMinutes != timerValue ? timerValue : 0;
                        musicTimerMinutes = newTimerValue;
                        break;
                    case LIGHT_TIMER_ACTION:
                        newTimerValue = lightTimerMinutes != timerValue ? timerValue : 0;
                        lightTimerMinutes = newTimerValue;
                        break;

                    case PROJECTION_TIMER_ACTION:
                        newTimerValue = projectionTimerMinutes != timerValue ? timerValue : 0;
                        projectionTimerMinutes = newTimerValue;
                        break;
                }
                String newCmd = cmd + newTimerValue;
                sendCommand(newCmd);
            }
        });
    }

    /**
     * Lights only the button that matches progress. 0, or any value other than 5, 15, 30 and 60,
     * leaves all four off.
     */
    private void updateTimerButtons(int progress, ImageButton fifMinButton,
                                    ImageButton fifteenMinButton, ImageButton thirtyMinButton, ImageButton sixtyMinButton) {

        if (progress == 5) {
            fifMinButton.setImageResource(R.drawable.fif_mins);
            fifteenMinButton.setImageResource(R.drawable.fifteen_mins_off);
            thirtyMinButton.setImageResource(R.drawable.thirty_mins_off);
            sixtyMinButton.setImageResource(R.drawable.sixty_mins_off);
        } else if (progress == 15) {
            fifMinButton.setImageResource(R.drawable.fif_mins_off);
            fifteenMinButton.setImageResource(R.drawable.fifteen_mins);
            thirtyMinButton.setImageResource(R.drawable.thirty_mins_off);
            sixtyMinButton.setImageResource(R.drawable.sixty_mins_off);
        } else if (progress == 30) {
            fifMinButton.setImageResource(R.drawable.fif_mins_off);
            fifteenMinButton.setImageResource(R.drawable.fifteen_mins_off);
            thirtyMinButton.setImageResource(R.drawable.thirty_mins);
            sixtyMinButton.setImageResource(R.drawable.sixty_mins_off);
        } else if (progress == 60) {
            fifMinButton.setImageResource(R.drawable.fif_mins_off);
            fifteenMinButton.setImageResource(R.drawable.fifteen_mins_off);
            thirtyMinButton.setImageResource(R.drawable.thirty_mins_off);
            sixtyMinButton.setImageResource(R.drawable.sixty_mins);
        } else {
            fifMinButton.setImageResource(R.drawable.fif_mins_off);
            fifteenMinButton.setImageResource(R.drawable.fifteen_mins_off);
            thirtyMinButton.setImageResource(R.drawable.thirty_mins_off);
            sixtyMinButton.setImageResource(R.drawable.sixty_mins_off);
        }
    }

    /**
     * Scans the whole array and returns the last index whose element equals key, or 0 when none
     * does.
     */
    public int indexOf(String[] array, String key) {
        int result = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(key)) {
                result = i;
            }
        }

        return result;
    }

    /**
     * With true it redraws the timer icons from ptm. With false it sets the switch, which then
     * matches the device, so its listener sends nothing.
     */
    private void updateProjectionState(boolean isTimerUpdate) {

        if (isTimerUpdate) {
            updateTimerButtons(device.getPtmValue(), projectionTimer5Button, projectionTimer15Button,
                    projectionTimer30Button, projectionTimer60Button);
        } else {
            projectionSwitch.setChecked(device.isProjectorOn());
        }

    }

    /**
     * The false branch sets the switch from isMelodyActive when AME is enabled and hides the
     * activation prompt. Without AME, it disables the switch and shows the prompt unless
     * activation is in progress. A melody name from the device is shown and saved as
     * latest_melody; an empty name falls back to the saved name or blank.
     */
    private void updateMusicState(boolean isTimerUpdate) {
        if (isTimerUpdate) {
            updateTimerButtons(device.getMtmValue(), musicTimer5Button, musicTimer15Button, musicTimer30Button,
                    musicTimer60Button);
        } else {
            if (device.isAmeEnabled()) {
                musicSwitch.setEnabled(true);
                nonActiveLayout.setVisibility(View.GONE);

                if (device.isMelodyActive()) {
                    musicSwitch.setChecked(true);
                } else {
                    musicSwitch.setChecked(false);
                }

            } else {
                musicSwitch.setEnabled(false);
                if (!activeInProgress)
                    nonActiveLayout.setVisibility(View.VISIBLE);
            }

            String melodyName = device.getMelody();
            String lastMelody = prefs.getString("latest_melody", null);
            if (melodyName == null || melodyName.equals("")) {
                if (lastMelody != null) {
                    audioNameText.setText(lastMelody);
                } else {
                    audioNameText.setText("");
                }

            } else {
                audioNameText.setText(melodyName);
                prefs.putString2("latest_melody", melodyName);
            }
        }

    }

    /**
     * When the light is on, the previously lit colour is dimmed and the one for the device's mli
     * level lit; modes 1 to 6 log an analytics event on each refresh, mode 7 does not. When the
     * light is off, all seven icons show their off images.
     */
    private void updateLightState(boolean isTimerUpdate) {
        if (isTimerUpdate) {
            updateTimerButtons(device.getLtmValue(), lightTimer5Button, lightTimer15Button, lightTimer30Button,
                    lightTimer60Button);
        } else {
            if (device.isLightOn()) {
                lightSwitch.setChecked(true);
                resetLightIcon();

                lightMode = device.getMliLevel();
                switch (lightMode) {
                    case 1:
                        redLightButton.setImageResource(R.drawable.redlight);
                        trackLightEvent("Light_color_changed");
                        break;
                    case 2:
                        orangeLightButton.setImageResource(R.drawable.orangelight);
                        trackLightEvent("Light_color_changed");
                        break;
                    case 3:
                        yellowLightButton.setImageResource(R.drawable.yellowlight);
                        trackLightEvent("Light_color_changed");
                        break;
                    case 4:
                        greenLightButton.setImageResource(R.drawable.greenlight);
                        trackLightEvent("Light_color_changed");
                        break;
                    case 5:
                        blueLightButton.setImageResource(R.drawable.bluelight);
                        trackLightEvent("Light_color_changed");
                        break;
                    case 6:
                        purpleLightButton.setImageResource(R.drawable.purplelight);
                        trackLightEvent("Light_color_changed");
                        break;
                    case 7:
                        randomLightButton.setImageResource(R.drawable.loop);
                        break;
                    default:
                        break;

                }
            } else {
                lightSwitch.setChecked(false);
                redLightButton.setImageResource(R.drawable.redlight_off);
                orangeLightButton.setImageResource(R.drawable.orangelight_off);
                yellowLightButton.setImageResource(R.drawable.yellowlight_off);
                greenLightButton.setImageResource(R.drawable.greenlight_off);
                blueLightButton.setImageResource(R.drawable.bluelight_off);
                purpleLightButton.setImageResource(R.drawable.purplelight_off);
                randomLightButton.setImageResource(R.drawable.loop_off);
            }
        }
    }

    private void trackLightEvent(String eventName) {
        EventParams eventParams = new EventParams();
        AnalyticsTracker.getInstance().logEvent(eventName, eventName, eventParams);
    }

    /**
     * Draws the volume the device model reports; button taps only change it after a success
     * answer.
     */
    private void updateVolume() {
        int volume = device.getVolume();
        volumeView.setLvlVolume(volume);

    }

    /**
     * Handles answers to every command other than get_projector_setting, active_lullaby and the
     * noise trigger. The lullaby list answer is parsed into playlist. For other commands, a value
     * of "0" is success and may send follow-up commands; a value containing "-1" is failure and
     * restores the view from device state. Other values change nothing.
     */
    private void handleCommandResponse(String cmd, String value) {
        AppLog.error(TAG, "controvalue - cmd : " + cmd + " _ value : " + value);

        if (cmd.contains("get_lullaby_list")) {

            String lullabyList;
            // Stray commas are trimmed before splitting. For example, "A,,B," becomes "A,B," and
            // then "A,B", giving [A, B]. A value with no comma becomes a one-entry list.
            if (value.contains(",")) {
                lullabyList = value.replace(",,", ",");
                if (lullabyList.startsWith(",")) {
                    lullabyList = lullabyList.substring(1);
                    if (lullabyList.endsWith(",")) {
                        lullabyList = lullabyList.substring(0, lullabyList.length() - 1);
                    }
                } else if (lullabyList.endsWith(",")) {
                    lullabyList = lullabyList.substring(0, lullabyList.length() - 1);
                }

                if (lullabyList.contains(",")) {
                    playlist = lullabyList.split(",");
                } else {
                    playlist = new String[]{lullabyList};
                }
            } else {
                playlist = new String[]{value};
            }
            Log.i(TAG, "Playlist length " + playlist.length);
            if (playlist.length > 0) {
                // A pending next or previous step is finished here against the fresh list, using
                // the same index rules as playPreviousMelody and playNextMelody.
                if (waitingPrevMelody) {
                    waitingPrevMelody = false;
                    String filename = prefs.getString("latest_melody", null);
                    if (filename != null) {
                        int position = indexOf(playlist, filename);
                        if (position > 0) {
                            sendCommand("lullaby_play&value=" + playlist[position - 1]);
                        } else {
                            try {
                                Toast.makeText(getActivity(), getString(R.string.no_more_previous_melody), Toast.LENGTH_SHORT).show();
                            } catch (Exception ignored) {

                            }
                        }
                    }
                } else if (waitingNextMelody) {
                    waitingNextMelody = false;
                    String filename = prefs.getString("latest_melody", null);
                    int position;
                    if (filename != null) {
                        position = indexOf(playlist, filename);
                        if (position >= 0 && position < playlist.length - 1) {
                            sendCommand("lullaby_play&value=" + playlist[position + 1]);
                        } else {
                            try {
                                Toast.makeText(getActivity(), getString(R.string.no_more_next_melody), Toast.LENGTH_SHORT).show();
                            } catch (Exception ignored) {

                            }
                        }
                    }
                } else {
                    // With no pending step, the list opens as a picker; tapping an entry plays it
                    // and hides the picker.
                    playlistAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, playlist);
                    melodyList.setAdapter(playlistAdapter);

                    melodyListLayout.setVisibility(View.VISIBLE);
                }

            } else {
                try {
                    Toast.makeText(getActivity(), getString(R.string.list_melody_none), Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {

                }
                melodyListLayout.setVisibility(View.GONE);
            }

        } else {
            // After success, the device's default timer dtm is applied where a feature was just
            // turned on with its own timer at 0. For example, lullaby_play succeeding with mtm 0
            // and dtm 30 sends mtm=30. Turning the projector off or stopping the lullaby sends a
            // timer of 0.
            if (value.equals("0")) {
                int dtimer = device.getDtmValue();
                if (cmd.contains("led_set")) {
                    updateLightState(false);
                    AppLog.error("timemer", "" + dtimer);

                    if (device.getLtmValue() == 0 && device.getMliLevel() != 0) {
                        sendCommand("set_timer_setting&value=ltm="
                                + dtimer);
                    }
                } else if (cmd.contains("projector_set")) {
                    if (device.isProjectorOn()) {
                        if (device.getPtmValue() == 0 && dtimer != 0) {
                            sendCommand("set_timer_setting&value=ptm="
                                    + dtimer);
                        }

                    } else {
                        sendCommand("set_timer_setting&value=ptm="
                                + 0);
                    }
                    updateProjectionState(false);

                } else if (cmd.contains("set_timer_setting")) {
                    // The device model takes the minutes the timer tap stored, then all three
                    // timer rows are redrawn.
                    device.setLtmValue(lightTimerMinutes);
                    device.setPtmValue(projectionTimerMinutes);
                    device.setMtmValue(musicTimerMinutes);

                    updateLightState(true);
                    updateProjectionState(true);
                    updateMusicState(true);
                } else if (cmd.contains("lullaby_play")) {
                    if (device.getMtmValue() == 0 && dtimer != 0) {
                        sendCommand("set_timer_setting&value=mtm="
                                + dtimer);
                    }

                    AppLog.error("block retry", "play lulaby - true");
                    prefs.putBoolean2("block_retry", true);
                    updateMusicState(false);
                } else if (cmd.contains("lullaby_stop")) {
                    AppLog.error("block retry", "stop lulaby - false");
                    sendCommand("set_timer_setting&value=mtm="
                            + 0);
                    prefs.putBoolean2("block_retry", false);
                    updateMusicState(false);
                } else if (cmd.contains("set_spk_volume&setup")) {

                    updateVolume();
                }
            } else if (value.contains("-1")) {
                try {
                    Toast.makeText(getActivity(), getString(R.string.change_setting_fail), Toast.LENGTH_SHORT).show();

                    hideLoading();

                    if (cmd.contains("led_set")) {
                        updateLightState(false);
                    } else if (cmd.contains("projector_set")) {
                        updateProjectionState(false);
                    } else if (cmd.startsWith("lullaby_play") || cmd.startsWith("lullaby_stop")) {
                        if (device != null) {
                            musicSwitch.setChecked(device.isMelodyActive());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the loading overlay, cancels the pending settings fetch and publishes with this
     * fragment as callback. The answer arrives in onResponseWithValue or onResponse, and both hide
     * the overlay.
     */
    public void sendCommand(String cmd) {
        showLoading();
        handler.removeCallbacks(fetchSettingTask);
        MqttSessionManager.getInstance().publishCommand(regId, cmd, DetailProjectorFragment.this);
    }

    /**
     * Publishes with a null callback and no overlay, so no answer is handled here. Nothing is sent
     * without a regId.
     */
    private void sendBackgroundCommand(String cmd) {
        AppLog.debug(TAG, "background send_cmd=" + cmd);
        if (regId != null) {
            MqttSessionManager.getInstance().publishCommand(regId,
                    cmd, null);
        }

    }

    /**
     * Routes each answered command on the UI thread by rawCmd. Activation and cancel answers drive
     * the activation layouts, the noise trigger answer opens TalkbackActivity,
     * get_projector_setting is parsed, and everything else goes to handleCommandResponse. With no
     * activity, getActivity is null and the resulting exception is only logged.
     */
    @Override
    public void onResponseWithValue(String mac, final String cmd, final String value, String time,
                                    final String rawCmd) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    // A "0" value means activation succeeded. Both outcomes are suppressed while a
                    // cancel is pending, so the cancel answer decides the final layout.
                    if (rawCmd.contains("active_lullaby&value=1")) {

                        if (value.equals("0")) {
                            if (cancelRequested) {
                                AppLog.error(TAG, "active success & and waiting cancel");
                            } else {
                                activatedSuccessLayout.setVisibility(View.VISIBLE);
                                hideActivatingLayout();
                            }
                        } else {
                            if (cancelRequested) {
                                AppLog.error(TAG, "active fail & and waiting cancel");
                            } else {
                                activatedFailLayout.setVisibility(View.VISIBLE);
                                hideActivatingLayout();
                            }
                        }
                        hideLoading();
                    } else if (rawCmd.contains("active_lullaby&value=0")) {
                        if (value.equals("0")) {

                            nonActiveLayout.setVisibility(View.VISIBLE);
                            activeInProgress = false;
                            cancelRetryCount = 0;
                            cancelRequested = false;

                        } else {
                            // A failed cancel is resent while the count is below 3, so three
                            // resends follow the first failure. After that, the layout is reset
                            // only if the device reports AME still disabled.
                            if (cancelRetryCount < 3) {
                                AppLog.error(TAG, "retry cancel active - time : " + (cancelRetryCount + 1));
                                cancelRetryCount++;
                                MqttSessionManager.getInstance().publishCommand(regId,
                                        "active_lullaby&value=0", DetailProjectorFragment.this);
                            } else {
                                if (device != null && !device.isAmeEnabled()) {
                                    AppLog.error(TAG, "retry cancel fail & return state false");
                                    nonActiveLayout.setVisibility(View.VISIBLE);
                                    activeInProgress = false;
                                    cancelRetryCount = 0;
                                    cancelRequested = false;
                                }
                            }
                        }
                        hideLoading();
                    }
                    else if (rawCmd.contains("set_noise_trigger&value=mel")) {
                        // Success opens TalkbackActivity for this regId and clears block_retry.
                        // Failure sends mel=0 through sendCommand.
                        if (value.equals("0")) {
                            hideLoading();
                            try {
                                Intent intent = new Intent(getActivity(), TalkbackActivity.class);
                                intent.putExtra("device_reg_id", regId);
                                intent.putExtra("is_init", isAudioOn());
                                SharedPreferenceManager.getInstance().putBoolean2("block_retry", false);
                                getActivity().startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            sendCommand("set_noise_trigger&value=mel=0");
                        }
                    }
                    else if (!rawCmd.equals("get_projector_setting")) {
                        // Names in the answer differ from rawCmd, so handleCommandResponse matches
                        // on cmd with contains.
                        handleCommandResponse(cmd, value);
                    }
                    else if (rawCmd.equals("get_projector_setting")) {
                        parseSettingValue(cmd, value);
                        hideLoading();
                    }
                }
            });

        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage());
        }

    }

    /**
     * Clears reboot_device_id, stores the raw settings string in the device's properties before
     * device.reset, and redraws only the status text.
     */
    private void parseSettingValue(String cmd, String value) {
        Log.e(TAG, "parse SettingValue - cmd : " + cmd + " _ value : " + value);
        prefs.putString2("reboot_device_id", null);
        device.getProperties().put("get_projector_setting", value);
        device.reset();

        if (device.getDevice().isAvailable()) {
            statusText.setText(getString(R.string.online));
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.online_drawable, 0, 0, 0);
        } else {
            statusText.setText(getString(R.string.offline));
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.offline_drawable, 0, 0,
                    0);
        }
    }

    private void hideActivatingLayout() {
        activatingLayout.setVisibility(View.GONE);
        activeLoadingIcon.setAnimation(null);
    }

    /**
     * Failure path for a published command, logged as a command timeout. A failed settings fetch
     * resets the device with reset3 and redraws, keeping monitoring marked for restore if the
     * switch was on. Other failures restore the affected switch, handle activation and cancel as a
     * failed answer does, and show change_setting_fail.
     */
    @Override
    public void onResponse(String mac, String command, String time, final String rawCmd) {
        AppLog.error(TAG, "onCommandTimeout mac=" + mac + "-command=" + command
                + "-time=" + time + "rawCmd=" + rawCmd);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        hideLoading();
                        if (rawCmd.equals("get_projector_setting")) {
                            // OR keeps an earlier restore request even when the switch is now off.
                            restoreAudioMonitoring |= audioMonitorSwitch.isChecked();
                            device.reset3();
                            refreshDeviceUi();
                        } else {

                            if (command.contains("led_set")) {
                                updateLightState(false);
                            } else if (command.contains("projector_set")) {
                                updateProjectionState(false);
                            } else if (rawCmd.contains("active_lullaby&value=1")) {
                                if (cancelRequested) {
                                    AppLog.error(TAG, "active fail & and waiting cancel");
                                } else {
                                    activatedFailLayout.setVisibility(View.VISIBLE);
                                    hideActivatingLayout();
                                }
                            } else if (rawCmd.contains("active_lullaby&value=0")) {
                                AppLog.error(TAG, "fail cancel");
                                if (cancelRetryCount < 3) {
                                    AppLog.error(TAG, "retry cancel active - time : " + (cancelRetryCount + 1));
                                    cancelRetryCount++;
                                    MqttSessionManager.getInstance().publishCommand(regId,
                                            "active_lullaby&value=0", DetailProjectorFragment.this);
                                } else {
                                    AppLog.error(TAG, "canceling fail");
                                }
                            }
                            Toast.makeText(getActivity(), getString(R.string.change_setting_fail), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Formats epoch millis with Android's DateFormat pattern in the device's zone.
     */
    public String formatTime(Long timestamp, String format) {
        return DateFormat.format(format, timestamp).toString();
    }

    /**
     * Loads today's first page with limit 100 and offset pageIndex. If this page holds fewer
     * events than the server's total, the next pages go through fetchNoiseHistory(true); otherwise
     * the window moves back a day and the timeline is built up to the current hour. For example,
     * 100 of 250 sets pageIndex to 1 and continues there. A missing list or an error only shows a
     * toast.
     */
    public void fetchNoiseEvents() {
        DeviceSettingsRequest eventsRequest = new DeviceSettingsRequest(apiKey, regId);
        eventsRequest.setLimit(100);
        eventsRequest.setOffset(pageIndex);
        eventsRequest.setSubtitle("60");
        DateTime dateStart = new DateTime(startTime, DateTimeZone.UTC);
        DateTime dateEnd = new DateTime(endTime, DateTimeZone.UTC);
        if (getActivity() != null) {
            DeviceManager.getInstance(getActivity()).getEventsByTime(dateFormatter.print(dateStart),
                    dateFormatter.print(dateEnd), eventsRequest,
                    new Response.Listener<EventsResponse>() {
                        @Override
                        public void onResponse(EventsResponse response) {
                            EventItem[] items = response.getEvents();
                            if (items != null) {
                                Log.e("Event", items.length + "");
                                int loadedResult = items.length;
                                int totalEventCount = response.getTotalEvents();

                                for (EventItem item : items) {
                                    long timestamp = CommonUtils.getInstance().parseUtcDate(item.getTimeStamp()).getTime();
                                    noiseTimestamps.add(timestamp);
                                }
                                Log.e("rawData", noiseGroups.size() + "");

                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            loadedCount += items.length;
                                            if (loadedResult < totalEventCount) {
                                                pageIndex++;
                                                fetchNoiseHistory(true);
                                            } else {
                                                // The window now points at yesterday, which the next
                                                // left-edge scroll loads.
                                                startTime -= 24 * 60 * 60 * 1000;
                                                endTime -= 24 * 60 * 60 * 1000;

                                                pageIndex = 0;
                                                // today's count must not count toward the day before's total
                                                loadedCount = 0;
                                                buildNoiseViews(true);
                                            }
                                        }
                                    });
                                }

                            } else {
                                try {
                                    Toast.makeText(getActivity(), getString(R.string.error_load_noise_event),
                                            Toast.LENGTH_SHORT).show();
                                } catch (Exception ignored) {

                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            try {
                                Toast.makeText(getActivity(), getString(R.string.error_load_noise_event),
                                        Toast.LENGTH_SHORT).show();
                            } catch (Exception ignored) {

                            }
                        }
                    });
        }
    }

    /**
     * Loads one day into noiseTimestamps. A cached day is read locally; otherwise pages come from
     * the server. With isFirst it continues today and ends in buildNoiseViews(true); without it,
     * it loads an earlier day and ends in buildNoiseViews(false), which prepends a full 24 hours.
     * Each finished day moves the window back 24 hours and resets the paging counters.
     */
    public void fetchNoiseHistory(final boolean isFirst) {
        DateTime dateStart = new DateTime(startTime, DateTimeZone.UTC);
        DateTime dateEnd = new DateTime(endTime, DateTimeZone.UTC);
        Log.e("date ", "start : " + startTime + " _ end : " + endTime + " isFirst :" + isFirst);
        final List<Event> eventList = dataService.getEventsInRange(String.valueOf(deviceId),
                String.valueOf(startTime),
                String.valueOf(endTime));
        // A non-empty local result is taken as the whole day. The window moves back one day and
        // the views are built right away. Only the day's first page looks there: later pages would
        // find the rows just cached from the first page.
        if (pageIndex == 0 && eventList.size() > 0) {
            // newest first, as the server sends them: buildNoiseViews matches hours counting down
            for (int i = eventList.size() - 1; i >= 0; i--) {
                // the cached millis are printed in UTC, as the 'Z' says and parseUtcDate reads
                String time = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZoneUTC().print(eventList.get(i).getTimeStamp());
                noiseTimestamps.add(CommonUtils.getInstance().parseUtcDate(time).getTime());
            }

            startTime -= 24 * 60 * 60 * 1000;
            endTime -= 24 * 60 * 60 * 1000;

            buildNoiseViews(isFirst);
        } else {
            DeviceSettingsRequest request = new DeviceSettingsRequest(apiKey, regId);
            request.setOffset(pageIndex);
            request.setLimit(100);
            request.setSubtitle("60");
            if (getActivity() != null) {
                DeviceManager.getInstance(getActivity()).getEventsByTime(dateFormatter.print(dateStart),
                        dateFormatter.print(dateEnd), request,
                        new Response.Listener<EventsResponse>() {
                            @Override
                            public void onResponse(EventsResponse response) {
                                if (getActivity() != null) {
                                    EventItem[] items = response.getEvents();
                                    if (items != null) {
                                        int totalEventCount = response.getTotalEvents();
                                        // Only past days are written to the local cache. isToday
                                        // holds only while the window still starts at today's
                                        // midnight.
                                        if (isToday(startTime)) {
                                            for (EventItem item : items) {
                                                long timestamp = CommonUtils.getInstance().parseUtcDate(item.getTimeStamp()).getTime();
                                                noiseTimestamps.add(timestamp);
                                            }
                                        } else {
                                            for (EventItem item : items) {
                                                Log.e("Save offline data : ", items.length + "");
                                                long timestamp = CommonUtils.getInstance().parseUtcDate(item.getTimeStamp()).getTime();
                                                noiseTimestamps.add(timestamp);
                                                saveOfflineEvent(item);
                                            }
                                        }


                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadedCount += items.length;

                                                    // For example, with a total of 250, pages of 100,
                                                    // 100 and 50 bring loadedCount to 250 and finish the
                                                    // day; until then pageIndex grows by one per page.
                                                    if (isFirst) {
                                                        if (loadedCount < totalEventCount) {
                                                            pageIndex++;
                                                            fetchNoiseHistory(true);
                                                        } else {
                                                            pageIndex = 0;
                                                            scrollToEnd = true;
                                                            startTime -= 24 * 60 * 60 * 1000;
                                                            endTime -= 24 * 60 * 60 * 1000;
                                                            loadedCount = 0;
                                                            buildNoiseViews(true);
                                                        }
                                                    } else {
                                                        if (loadedCount < totalEventCount) {
                                                            pageIndex++;
                                                            fetchNoiseHistory(false);
                                                        } else {
                                                            loadedCount = 0;
                                                            pageIndex = 0;
                                                            startTime -= 24 * 60 * 60 * 1000;
                                                            endTime -= 24 * 60 * 60 * 1000;
                                                            buildNoiseViews(false);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        try {
                                            Toast.makeText(getActivity(), getString(R.string.error_load_noise_event),
                                                    Toast.LENGTH_SHORT).show();
                                        } catch (Exception ignored) {

                                        }
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                try {
                                    Toast.makeText(getActivity(), getString(R.string.error_load_noise_event),
                                            Toast.LENGTH_SHORT).show();
                                } catch (Exception ignored) {

                                }

                            }
                        });
            }
        }
    }

    /**
     * True only for today's local midnight in millis, exactly how startTime is built; any other
     * instant, even later today, gives false.
     */
    private boolean isToday(long timestamp) {
        DateTime dateStart = DateTime.now(DateTimeZone.forID(new DateTime().getZone().getID())).withTimeAtStartOfDay();
        if (timestamp == dateStart.getMillis()) {
            return true;
        }

        return false;
    }

    /**
     * Turns the collected timestamps into one group per hour and adds views for them. With
     * withNoise it covers hours 0 to the current hour and appends every group in noiseGroups;
     * without it, it covers 0 to 23 and inserts only the newly prepended groups at the front of
     * the row. It then scrolls, shows the first group's date and arms scrollToEnd.
     */
    private void buildNoiseViews(boolean withNoise) {
        if (getActivity() == null) {
            return;
        }
        // Group the loaded event timestamps by day and hour, each as a detected NoiseModel
        ArrayList<ArrayList<NoiseModel>> noiseLists = new ArrayList<>();
        DateTime now = new DateTime();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Each unused timestamp starts a group and pulls in every later unused timestamp from the
        // same day and hour; nulled slots keep each timestamp in one group. Groups are inserted at
        // index 0, so newest-first input leaves noiseLists ordered oldest first.
        for (int i = 0; i < noiseTimestamps.size(); i++) {
            Long eventTimestamp = noiseTimestamps.get(i);
            if (eventTimestamp != null) {
                ArrayList<NoiseModel> noiseList = new ArrayList<>();
                long timestamp = noiseTimestamps.get(i);
                NoiseModel startEvent = new NoiseModel();
                startEvent.setTimestamp(new DateTime(timestamp, now.getZone()));
                startEvent.setDetected(true);
                noiseList.add(startEvent);
                // Reset event timestamp to null, this timestamp has used
                noiseTimestamps.set(i, null);
                for (int j = i + 1; j < noiseTimestamps.size(); j++) {
                    if (noiseTimestamps.get(j) != null) {
                        NoiseModel event = new NoiseModel();
                        DateTime startEventTime = new DateTime(timestamp, now.getZone());
                        DateTime currentEventTime = new DateTime(noiseTimestamps.get(j), now.getZone());
                        long startEventMillis = startEventTime.getMillis();
                        long currentEventMillis = currentEventTime.getMillis();
                        // Check if currentEvent and startEvent are saved in the same day
                        boolean sameDay = (startEventMillis / 86400000L)
                                == (currentEventMillis / 86400000L);
                        // Check if currentEvent and startEvent are saved in the same hour
                        boolean sameHour = (startEventTime.hourOfDay().get()
                                == currentEventTime.hourOfDay().get());
                        // The day test compares whole UTC days, millis divided by 86 400 000, and
                        // the hour test compares hours in the device zone. A timestamp joins the
                        // group only when both match.
                        if (sameDay && sameHour) {
                            event.setTimestamp(currentEventTime);
                            event.setDetected(true);
                            noiseList.add(event);
                            // Reset this event timestamp to null, this timestamp has used
                            noiseTimestamps.set(j, null);
                        }
                    }
                }
                if (noiseList.size() != 0) {
                    noiseLists.add(0, noiseList);

                }
            }
        }
        noiseTimestamps.clear();
        // Fill every hour up to endHour, using placeholders where no events were found
        long currentTimeMillis1 = System.currentTimeMillis();
        Date currentDate = new Date(currentTimeMillis1);
        // getHours gives the local hour, so today's row runs from 0 to the current hour; an
        // earlier day gets all 24.
        int endHour = currentDate.getHours();
        if (!withNoise) {
            endHour = 23; // full day
        }
        // With no events, every hour gets a placeholder from
        // NoiseEventsController.createPlaceholder, built from the current startTime and the hour.
        if (noiseLists.size() == 0) {
            for (int i = endHour; i >= 0; i--) {
                ArrayList<NoiseModel> noiseList = new ArrayList<>();
                noiseList.add(NoiseEventsController.createPlaceholder(startTime, i));
                noiseGroups.add(0, noiseList);
            }
        } else {
            // Walks hours downward and prepends one group per hour, so noiseGroups gains endHour +
            // 1 entries in hour order. For each hour only the last unused group is tried: it is
            // used if its hour matches, otherwise a placeholder is prepended. For example, endHour
            // 10 with groups for 3 and 9 gives placeholders for 10, 8 to 4, and 2 to 0.
            for (int i = endHour; i >= 0; i--) {
                for (int j = noiseLists.size() - 1; j >= 0; j--) {
                    ArrayList<NoiseModel> noiseList = noiseLists.get(j);
                    // Check if current noiseList is null, null noiseList has used
                    if (noiseList != null) {
                        int time = noiseList.get(0).getTimestamp().getHourOfDay();
                        if (i == time) {
                            noiseGroups.add(0, noiseList);
                            // Reset noiseList to null, the noiseList has used
                            noiseLists.set(j, null);
                        } else {
                            ArrayList<NoiseModel> offlineNoiseList = new ArrayList<>();
                            offlineNoiseList.add(NoiseEventsController.createPlaceholder(startTime, i));
                            noiseGroups.add(0, offlineNoiseList);
                        }
                        // Break this loop and skip to the next hour
                        j = -1;
                    } else if (j == 0) {
                        // No unused group is left for this hour, add a placeholder
                        ArrayList<NoiseModel> offlineNoiseList = new ArrayList<>();
                        offlineNoiseList.add(NoiseEventsController.createPlaceholder(startTime, i));
                        noiseGroups.add(0, offlineNoiseList);

                        // Break this loop and skip to the next hour
                        j = -1;
                    }
                }
            }
        }
        noiseLists.clear();

        if (withNoise) {
            // The last item, the newest hour, is widened by additional_width and shows the slider;
            // the others get the base width.
            for (int i = 0; i < noiseGroups.size(); i++) {

                int additionalWidth = getActivity()
                        .getResources()
                        .getDimensionPixelSize(R.dimen.additional_width_list_item_event_horizontal);
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                noiseItemWidth, noiseItemHeight);
                if (i == noiseGroups.size() - 1) {
                    layoutParams =
                            new LinearLayout.LayoutParams(
                                    noiseItemWidth + additionalWidth, noiseItemHeight);
                }

                RelativeLayout noiseItem =
                        (RelativeLayout)
                                inflater.inflate(
                                        R.layout.list_item_noise, null,
                                        false);
                noiseItem.setLayoutParams(layoutParams);
                ViewGroup.LayoutParams itemLayoutParams = noiseItem.getLayoutParams();
                if (i == noiseGroups.size() - 1) {
                    noiseItem.findViewById(R.id.layout_slider).setVisibility(View.VISIBLE);
                    int baseWidth =
                            getActivity()
                                    .getResources()
                                    .getDimensionPixelSize(R.dimen.width_list_item_event_horizontal);
                    itemLayoutParams.width = baseWidth + additionalWidth;
                } else {
                    int baseWidth =
                            getActivity()
                                    .getResources()
                                    .getDimensionPixelSize(R.dimen.width_list_item_event_horizontal);
                    itemLayoutParams.width = baseWidth;
                }

                ArrayList<NoiseModel> noiseGroup = noiseGroups.get(i);

                NoiseView noiseChart = (NoiseView) noiseItem.findViewById(R.id.noise_event);
                TextView timeText = (TextView) noiseItem.findViewById(R.id.tv_time);
                // time_format 1 gives a 24-hour label such as 14:00. Otherwise the label is
                // 12-hour, such as 02:00 pm, after lower-casing.
                int timeSetting = SharedPreferenceManager.getInstance().getInt("time_format", 0);
                String timePattern = "hh:'00' a";
                if (timeSetting == 1) {
                    timePattern = "HH:'00'";
                }
                String hour =
                        formatTime(noiseGroup.get(0).getTimestamp().getMillis(), timePattern).toLowerCase();
                timeText.setText(hour);

                noiseChart.setData(noiseGroup, noiseItemWidth, noiseViewHeight);

                noiseEventLayout.addView(noiseItem);

            }
        } else {
            // Only groups beyond the current child count are new, and they sit at the front of
            // noiseGroups, so they are inserted at positions 0, 1, 2 and onward. For example, 11
            // children and 35 groups insert groups 0 to 23.
            int dataCount = noiseEventLayout.getChildCount();
            int index = 0;
            for (int i = 0; i < noiseGroups.size() - dataCount; i++) {
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                noiseItemWidth, noiseItemHeight);

                RelativeLayout noiseItem =
                        (RelativeLayout)
                                inflater.inflate(
                                        R.layout.list_item_noise, null,
                                        false);
                noiseItem.setLayoutParams(layoutParams);
                ViewGroup.LayoutParams itemLayoutParams = noiseItem.getLayoutParams();
                int baseWidth =
                        getActivity()
                                .getResources()
                                .getDimensionPixelSize(R.dimen.width_list_item_event_horizontal);
                itemLayoutParams.width = baseWidth;

                ArrayList<NoiseModel> noiseGroup = noiseGroups.get(i);

                NoiseView noiseChart = (NoiseView) noiseItem.findViewById(R.id.noise_event);
                TextView timeText = (TextView) noiseItem.findViewById(R.id.tv_time);

                int timeSetting = SharedPreferenceManager.getInstance().getInt("time_format", 0);
                String timePattern = "hh:'00' a";
                if (timeSetting == 1) {
                    timePattern = "HH:'00'";
                }
                String hour =
                        formatTime(noiseGroup.get(0).getTimestamp().getMillis(), timePattern).toLowerCase();
                timeText.setText(hour);

                noiseChart.setData(noiseGroup, noiseItemWidth, noiseViewHeight);

                if (i == 0) {
                    noiseEventLayout.addView(noiseItem, 0);
                    index++;
                } else {
                    noiseEventLayout.addView(noiseItem, index);
                    index++;
                }
            }
        }
        scrollNoiseTimeline(withNoise);
        // Each build adds at least the group for hour 0, so noiseGroups has a first entry here.
        long timestamp = noiseGroups.get(0).get(0).getTimestamp().getMillis();
        String date = DateTimeFormat.forPattern("dd MMM yyyy").print(timestamp);
        noiseDateText.setText(date);

        scrollToEnd = true;
    }

    /**
     * Caches one past-day event under this deviceId so fetchNoiseHistory can later read the day
     * locally. The event's value goes into name, the alert flag into value, and the login email is
     * attached.
     */
    private void saveOfflineEvent(EventItem item) {
        String time = item.getTimeStamp();
        long timestamp = CommonUtils.getInstance().parseIsoMillis(time);
        Event event = new Event();
        // the cache is read back by device_id (getDeviceId), not by the row id
        event.setDeviceId(String.valueOf(this.deviceId));
        event.setName(item.getValue());
        event.setValue(String.valueOf(item.getAlert()));
        event.setTimeStamp(timestamp);
        event.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));
        dataService.insertEvent(event);
    }

    /**
     * Runs after layout via post. With events it jumps to the right end, the newest hour.
     * Otherwise it scrolls by 23 item widths, which puts hour 23 of the just-prepended day at the
     * left edge.
     */
    private void scrollNoiseTimeline(final boolean withEvent) {
        if (noiseScrollView != null) {
            noiseScrollView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (withEvent) {
                                noiseScrollView.fullScroll(View.FOCUS_RIGHT);
                            } else {
                                noiseScrollView.scrollTo(noiseItemWidth * 23, 0);
                            }
                        }
                    });
        }
    }

    /**
     * Dims only the icon of the previous lightMode; other icons keep their images.
     */
    private void resetLightIcon() {
        switch (lightMode) {
            case 1:
                redLightButton.setImageResource(R.drawable.redlight_off);
                break;
            case 2:
                orangeLightButton.setImageResource(R.drawable.orangelight_off);
                break;
            case 3:
                yellowLightButton.setImageResource(R.drawable.yellowlight_off);
                break;
            case 4:
                greenLightButton.setImageResource(R.drawable.greenlight_off);
                break;
            case 5:
                blueLightButton.setImageResource(R.drawable.bluelight_off);
                break;
            case 6:
                purpleLightButton.setImageResource(R.drawable.purplelight_off);

                break;
            case 7:
                randomLightButton.setImageResource(R.drawable.loop_off);
                break;
            default:
                break;
        }
    }

    public boolean isAudioOn() {
        return audioOn;
    }

    /**
     * The menu is rebuilt from detail_menu each time. onPrepareOptionsMenu then swaps power_on and
     * settings using the dst value 3 that refreshDeviceUi treats as powered off.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.detail_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (device != null) {
            if (device.getDstValue() == 3) {
                menu.findItem(R.id.power_on).setVisible(true);
                menu.findItem(R.id.settings).setVisible(false);
            } else {
                menu.findItem(R.id.power_on).setVisible(false);
                menu.findItem(R.id.settings).setVisible(true);
            }

        } else {
            menu.findItem(R.id.power_on).setVisible(false);
            menu.findItem(R.id.settings).setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            openSettings();
            return true;
        }
        if (item.getItemId() == R.id.power_on) {
            powerOn();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openTriggerScreen() {
        if (getActivity() != null) {
            Intent triggerIntent = new Intent(getActivity(), TriggerActivity.class);
            triggerIntent.putExtra(
                    "reg_id",
                    getSource());
            getActivity().startActivity(triggerIntent);
        }
    }

    public void openNotifications() {
        if (getActivity() != null) {
            Intent navigationIntent = new Intent(getActivity(), NotificationAcitvity.class);
            navigationIntent.putExtra(
                    "reg_id", getSource());
            getActivity().startActivity(navigationIntent);
        }
    }

    /**
     * Passes the device's name, MAC address, firmware, default timer and registration id to
     * SettingsActivity; it needs a non-null device.
     */
    public void openSettings() {
        DeviceInfo.getInstance().setAddress(TAG);
        Intent viewSettings = new Intent(getActivity(), SettingsActivity.class);
        viewSettings.putExtra("device_name", device.getDevice().getName());
        viewSettings.putExtra("device_id", device.getDevice().getMacAddress());
        viewSettings.putExtra("firmware_id",
                device.getDevice().getFirmwareVersion());
        viewSettings.putExtra("timer_default", device.getTimerDefault());
        viewSettings.putExtra("device_reg",
                device.getDevice().getRegistrationId());
        getActivity().startActivity(viewSettings);
    }

    public void powerOn() {
        sendCommand("power_on");
    }

    /**
     * Saves regId so onActivityCreated can restore it when no setter ran before.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.error(TAG, "onsaveInstance" + regId);
        if (regId != null) {
            outState.putString("reg_id", regId);
        }
    }

    /**
     * Reads the device model's melody flag; false without a device.
     */
    public boolean isMusicPlaying() {
        return device != null && device.isMelodyActive();
    }

    /**
     * Starts audio monitoring through the talkback service.
     */
    @Override
    public void play() {
        AppLog.debug(TAG, "enable audio monitoring");
        if (getActivity() == null) {
            AppLog.warn(TAG, "activity null, no need to enable audio");
            return;
        }

        // A service with a connected stream only switches mode. Otherwise any old binding is
        // dropped and a new bind starts; the connection callback applies talkbackMode once the
        // service is up.
        monitoringBound = true;
        talkbackMode = TalkbackState.MONITORING_ONLY;
        if (talkbackService != null && talkbackService.isStreamConnected()) {
            talkbackService.setMode(talkbackMode);
        } else {
            if (talkbackService != null) {
                AppContext.getContext().unbindService(talkbackConnection);
            }
            showLoading();
            Intent talkbackIntent = new Intent(getActivity(),
                    TalkbackService.class);
            talkbackBound = AppContext.getContext().bindService(talkbackIntent, talkbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        getActivity().runOnUiThread(() -> audioMonitorSwitch.setCheckedSilently(true));
    }

    /**
     * The service is unbound only when a bind succeeded, and talkbackService is always cleared, so
     * isPlaying reads false afterwards.
     */
    private void disconnectMonitoring() {
        monitoringBound = false;
        if (talkbackService != null && talkbackBound) {
            AppContext.getContext().unbindService(talkbackConnection);
        }
        talkbackService = null;
    }

    /**
     * PlayerControl stop. Unchecking the switch also runs onCheckedChanged, which disconnects and
     * stores am_status_on as false before the explicit disconnect here.
     */
    @Override
    public void pause() {
        Log.d(TAG, "destroyMonitoring");
        audioMonitorSwitch.setChecked(false);
        disconnectMonitoring();
        setSectionVisible(audioMonitoringItems, audioMonitoringHeader, false);
    }

    /**
     * With a bound service only the mode changes, and an open-stream event is posted so the bus
     * handler refreshes the switch and hides the overlay, as for a new stream.
     */
    private void startTwoWayTalk() {
        talkbackMode = TalkbackState.TWO_WAY_TALK_BACK;

        // without an activity there is nothing to bind from; a bound service takes the mode
        if (getActivity() == null) {
            return;
        }
        if (talkbackService != null) {
            talkbackService.setMode(talkbackMode);
            EventBus.getDefault().post(new TalkbackEvent(TalkbackEventType.TALKBACK_OPEN_STREAM_OK, null));
            return;
        }
        // Not bound to the talkback service yet, bind now
        Intent talkbackIntent = new Intent(getActivity(), TalkbackService.class);
        talkbackMode = TalkbackState.TWO_WAY_TALK_BACK;
        talkbackBound = AppContext.getContext().bindService(talkbackIntent, talkbackConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * If monitoring was on before the talk, the service returns to MONITORING_ONLY; otherwise the
     * binding is dropped. The switch and section then follow isPlaying.
     */
    private void stopTwoWayTalk() {
        if (monitoringBound && talkbackService != null) {
            talkbackService.setMode(TalkbackState.MONITORING_ONLY);
            monitoringBound = true;
        } else {
            if (talkbackService != null) {
                AppContext.getContext().unbindService(talkbackConnection);
            }
            talkbackService = null;
        }
        ViewManager.setCheckedSilently(audioMonitorSwitch, isPlaying(), this);
        setSectionVisible(audioMonitoringItems, audioMonitoringHeader, isPlaying());
    }

    /**
     * Shows the overlay and hides the activity's icons. It returns quietly before the views exist
     * or when detached.
     */
    private void showLoading() {
        if (getActivity() == null || loadingLayout == null || deviceProgressIcon == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            loadingLayout.setVisibility(View.VISIBLE);
            deviceProgressIcon.setAnimation(loadingAnimation);
            if (activityCallback != null) {
                activityCallback.setVisible(false);
            }
        });
    }

    /**
     * Hides the overlay and shows the activity's icons again, unless cancelWaiting holds it up.
     */
    private void hideLoading() {
        if (getActivity() == null || loadingLayout == null || deviceProgressIcon == null) {
            return;
        }
        if (!cancelWaiting) {
            getActivity().runOnUiThread(() -> {
                loadingLayout.setVisibility(View.GONE);
                deviceProgressIcon.clearAnimation();
                if (activityCallback != null) {
                    activityCallback.setVisible(true);
                }
            });
        }
    }

    /**
     * Handles the talkback service's bus events. A failed session or stream drops the service and
     * retries the bind. An opened stream restores the retry budget and shows monitoring as
     * isPlaying says. Two-way talk open and cancel switch the mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionTalkBack(TalkbackEvent event) {
        switch (event.getType()) {
            case TALKBACK_CREATE_SESSION_OK:
                AppLog.warn(TAG, "Create talkback session ok - Event %s", event.getType() + "");
                break;
            case TALKBACK_CREATE_SESSION_FAILED:
                AppLog.warn(TAG, "Fail init talkback, retry left: " + talkbackRetryLeft);
                talkbackService = null;
                retryTalkbackConnect();
                break;
            case TALKBACK_OPEN_STREAM_OK:
                AppLog.warn(TAG, "Talkback open stream ok");
                talkbackRetryLeft = 3;
                audioMonitorSwitch.setCheckedSilently(isPlaying());
                setSectionVisible(audioMonitoringItems, audioMonitoringHeader, isPlaying());
                hideLoading();
                break;
            case TALKBACK_OPEN_STREAM_FAILED:
                AppLog.warn(TAG, "Talkback open stream fail, retry left: " + talkbackRetryLeft);
                talkbackService = null;
                retryTalkbackConnect();
                break;
            case OPEN_TWO_WAY_TALKBACK:
                AppLog.warn(TAG, "Open talkback");
                startTwoWayTalk();
                break;
            case CANCEL_TWO_WAY_TALKBACK:
                AppLog.warn(TAG, "Cancel talkback");
                stopTwoWayTalk();
                // Unless the dashboard reports talkback busy, the device is told the talk ended,
                // with no callback. When monitoring resumes, the overlay stays for 5 s while
                // cancelWaiting blocks hideLoading.
                if (getActivity() != null && !((DashBoardActivity) getActivity()).talkBackBusy) {
                    sendBackgroundCommand("set_talkback_status&value=0");
                }
                if (monitoringBound) {
                    showLoading();
                    cancelWaiting = true;
                    handler.postDelayed(() -> {
                        if (getActivity() != null) {
                            cancelWaiting = false;
                            getActivity().runOnUiThread(() -> hideLoading());
                        }
                    }, 5000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds left before failures stop being retried; each retry uses one, and an opened stream or
     * releaseTalkback restores 3. talkbackBound records whether the last bindService call
     * succeeded, and disconnectMonitoring unbinds only when it did.
     */
    private int talkbackRetryLeft = 3;
    private boolean talkbackBound = false;

    /**
     * Unbinds, then binds again in monitoring mode. From a full budget, three rebinds are tried
     * and the fourth failure is only logged.
     */
    private void retryTalkbackConnect() {
        if (getActivity() != null) {
            if (talkbackRetryLeft > 0) {
                AppContext.getContext().unbindService(talkbackConnection);
                Intent talkbackIntent = new Intent(getActivity(), TalkbackService.class);
                talkbackMode = TalkbackState.MONITORING_ONLY;
                talkbackBound = AppContext.getContext().bindService(talkbackIntent, talkbackConnection, Context.BIND_AUTO_CREATE);
                talkbackRetryLeft--;
            } else {
                AppLog.error(TAG, "Max talkback create session reach, show error to user");
            }
        }
    }

    /**
     * Ends monitoring and restores the retry budget. The switch and section are reset only with an
     * activity and a switch, but talkbackService is cleared in every case.
     */
    public void releaseTalkback() {
        talkbackRetryLeft = 3;
        monitoringBound = false;
        if (getActivity() != null && audioMonitorSwitch != null) {
            ViewManager.setCheckedSilently(audioMonitorSwitch, false, this);
            setSectionVisible(audioMonitoringItems, audioMonitoringHeader, false);
            if (talkbackService != null) {
                AppContext.getContext().unbindService(talkbackConnection);
            }
        }
        talkbackService = null;
    }

    /**
     * Monitoring counts as on only while a service is held in MONITORING_ONLY; during two-way talk
     * this is false.
     */
    @Override
    public boolean isPlaying() {
        return talkbackService != null && talkbackService.getMode() == TalkbackState.MONITORING_ONLY;
    }

    /**
     * With a lullaby playing, a dialog asks first. OK starts monitoring and stores am_status_on
     * for this regId; cancel unchecks the switch. Without music, monitoring starts at once and the
     * status is stored.
     */
    public void requestAudioMonitoring() {
        if (isMusicPlaying()) {

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        try {
                            play();
                            prefs.putBoolean2("am_status_on_" + regId, true);
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        audioMonitorSwitch.setChecked(false);
                        dialog.dismiss();
                    }
                }
            };

            DialogHelper.createDialog(getActivity(),
                    R.layout.dialog_notice_stop_music, R.string.ok, R.string.cancel, listener).show();

        } else {
            try {
                play();
                prefs.putBoolean2("am_status_on_" + regId, true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shown at most once until musicTurnedOffByUser is cleared again by a settings change without
     * music.
     */
    public void showMusicOnNotice() {
        Log.w(TAG, "is user turn off melody " + musicTurnedOffByUser);
        if (!musicTurnedOffByUser) {
            DialogHelper.createSimpleDialog(getActivity(),
                    R.layout.dialog_notice_music_is_on, R.string.ok, null).show();
            musicTurnedOffByUser = true;
        }
    }

    /**
     * The section opens or closes with the switch first. Turning it on starts monitoring and marks
     * it for restore, or goes through the confirm dialog when music plays. Turning it off
     * disconnects and clears both the stored status and the restore flag.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.switch_header:
                setSectionVisible(audioMonitoringItems, audioMonitoringHeader, isChecked);
                if (isChecked) {
                    if (isMusicPlaying()) {
                        requestAudioMonitoring();
                    } else {
                        prefs.putBoolean2("am_status_on_" + regId, true);
                        play();
                        restoreAudioMonitoring = true;
                    }
                } else {
                    disconnectMonitoring();
                    prefs.putBoolean2("am_status_on_" + regId, false);
                    restoreAudioMonitoring = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reports the device's talkback-enabled flag; false before a device is known.
     */
    @Override
    public boolean isLooping() {
        if (device != null) {
            AppLog.debug(TAG, "talkBackBusy=" + device.isTalkbackEnabled());
            return device.isTalkbackEnabled();
        }
        return false;
    }
}
