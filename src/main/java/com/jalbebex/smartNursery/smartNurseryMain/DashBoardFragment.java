/*
 * Keeps a scrollable dashboard of the user's nursery devices in step with local broadcasts,
 * EventBus events from the MQTT session layer and a background profile sync. Thermometer
 * broadcasts update the matching ThermometerDevice in the manager's device collection and then
 * queue message code 1, which handleMessage turns into an adapter refresh. Session events stop the
 * pull-to-refresh spinner, show or hide the list and status text, and add changed device ids to
 * pendingMacs. A delayed poll later re-requests state for those ids over MQTT. The host activity
 * must implement DashboardListener, and setActivity must be called for the refresh flag and
 * removal reload to take effect.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.connectivity.ConnectivityService;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.notification.HubbleNotification;
import com.jalbebex.smartNursery.adapter.DeviceListAdapter;
import com.jalbebex.smartNursery.adapter.DividerItemDecoration;
import com.jalbebex.smartNursery.adapter.HumidifierStatus;
import com.jalbebex.smartNursery.adapter.ItemSpacingDecoration;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.adapter.ProjectorSettings;
import com.jalbebex.smartNursery.adapter.AudioRecordItem;
import com.jalbebex.smartNursery.adapter.ThermoViewHolder;
import com.jalbebex.smartNursery.airPurifier.status.AirPurifierStatus;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.event.Response;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.profilesync.ProfileSyncListener;
import com.jalbebex.smartNursery.profilesync.ProfileSyncManager;
import com.jalbebex.smartNursery.projector.model.PlaybackInfo;
import com.jalbebex.smartNursery.projector.model.RecordingInfo;
import com.jalbebex.smartNursery.thermometer.base.MessageFragment;
import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.util.ListSorter;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.CustomLinearLayoutManager;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Dashboard screen; also receives the thermometer row callbacks and forwards each one to the
 * host's DashboardListener.
 */
public class DashBoardFragment extends MessageFragment implements ThermoViewHolder.ThermoActionListener {
    /**
     * Host activity cast in onAttach; every listener call below goes through it.
     */
    private DashboardListener listener;
    private static final String TAG = "DashBoardFragment";
    private RecyclerView recyclerView;
    private DeviceListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Per-device event groups read from DeviceDatabase for the login email, handed to the adapter
     * as lullaby groups; reloaded when a low-water notification arrives.
     */
    List<List<Event>> groupedDevices;
    private DeviceDatabase deviceService;
    private String loginEmail;
    /**
     * Device collection from MqttSessionManager.getDevices(), set in onCreateView; the thermometer
     * broadcast handlers search and mutate it in place.
     */
    private Collection<ProfileItem> devices;
    private MqttSessionManager deviceManager;
    private String apiKey;
    private TextView statusText;
    private ProfileSyncManager syncTask;
    private SharedPreferenceManager preferences;
    private Handler handler;
    private RelativeLayout hintLayout;
    private LinearLayout helpLayout;
    private TextView skipText;
    /**
     * Registration id of the device whose scan hint is shown; it forms the preference key
     * "Hint_<id>_DashBoard" that the skip button and back key set to false.
     */
    private String currentMac;
    /**
     * Private preferences file "HINT_SCREEN" (mode 0) holding one boolean per device id; a missing
     * key reads as true, so the hint shows until dismissed.
     */
    private SharedPreferences hintPrefs;
    private SharedPreferences.Editor hintPrefsEditor;
    /**
     * Device ids waiting for a status re-request by pollRunnable, used as an ordered list; the
     * contains checks before each add keep every id in it at most once.
     */
    private Stack<String> pendingMacs;
    /**
     * Set only through setActivity; while null, the swipe refresh skips the firstLoad flag and
     * removal events show no toast or reload.
     */
    private Activity activity;


    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps receiving while the
     * fragment is stopped but not destroyed.
     */
    private BroadcastReceiver measurementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Work is moved to the UI thread because it changes adapter-backed items and ends in
            // an adapter refresh.
            if (hostActivity != null) {
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only one thermometer row matches per broadcast: each loop compares the
                        // broadcast device address with getFormattedMacAddress and breaks at the
                        // first hit.
                        if ("com.hubbleconnected.thermometer.measurement".equals(intent.getAction())) {
                            // Update UI with new results from thermometer
                            MeasurementResult result = (MeasurementResult)
                                    intent.getSerializableExtra("result");

                            // A result whose address matches no thermometer is dropped, but the
                            // list is still refreshed below.
                            RemoteDevice rDevice = intent.getParcelableExtra("device");
                            for (ProfileItem device : devices) {
                                if(device instanceof ThermometerDevice) {
                                    ThermometerDevice thermometer = (ThermometerDevice) device;
                                    if(rDevice.getDeviceAddress().equals(thermometer.getFormattedMacAddress())) {
                                        thermometer.getMeasurementResults().add(result);
                                        break;
                                    }
                                }
                            }
                            // Message code 1 is the one handleMessage answers with
                            // notifyDataSetChanged.
                            messageHandler.sendEmptyMessage(1);
                        } else if ("com.hubbleconnected.thermometer.status".equals(intent.getAction())) {
                            RemoteDevice rDevice = intent.getParcelableExtra("device");

                            if (rDevice != null) {
                                // A missing "isConnect" extra counts as disconnected.
                                boolean isStauts = intent.getBooleanExtra("isConnect", false);
                                for (ProfileItem device : devices) {
                                    if (device instanceof ThermometerDevice) {
                                        ThermometerDevice thermometer = (ThermometerDevice) device;
                                        if (thermometer.getFormattedMacAddress().equals(rDevice.getDeviceAddress())) {
                                            thermometer.setConnected(isStauts);
                                            break;
                                        }
                                    }
                                }
                                messageHandler.sendEmptyMessage(1);
                            }
                        } else if ("com.hubbleconnected.thermometer.disconnect".equals(intent.getAction())) {
                            for (ProfileItem device : devices) {
                                if (device instanceof ThermometerDevice) {
                                    ThermometerDevice thermometer = (ThermometerDevice) device;
                                    thermometer.setConnected(false);
                                }
                            }
                            messageHandler.sendEmptyMessage(1);
                        } else if ("com.hubbleconnected.thermometer.battery".equals(intent.getAction())) {
                            final RemoteDevice rDevice = (RemoteDevice) intent.getParcelableExtra("device");
                            // A missing "battery" extra reads as 0.
                            final int batt = intent.getIntExtra("battery", 0);
                            //update battery
                            for (ProfileItem device : devices) {
                                if (device instanceof ThermometerDevice) {
                                    ThermometerDevice thermometer = (ThermometerDevice) device;
                                    if (rDevice.getDeviceAddress().equals(thermometer.getFormattedMacAddress())) {
                                        // Receiving a battery level implies a live link, so the
                                        // row is also marked connected.
                                        thermometer.setConnected(true);
                                        thermometer.setBattery(batt);
                                        break;
                                    }
                                }
                            }
                            messageHandler.sendEmptyMessage(1);

                        }
                    }
                });
            }
        }
    };

    /**
     * One-shot status poll: it is posted 30 s after onResume or after a new id enters pendingMacs,
     * and it does not repost itself, so each run needs a new post.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Walks pendingMacs in insertion order; ids the manager no longer knows return null
            // and are skipped.
            for (int i = 0; i < pendingMacs.size(); i++) {
                ProfileItem item = MqttSessionManager.getInstance().getDevice(pendingMacs.get(i));
                AppLog.debug(TAG, "runnable - index : " + i + " - device : " + item);
                if (item != null) {
                    // Humidifier and air purifier rows are asked for "get_sys_info", projector
                    // rows for "get_projector_setting"; any other type sends nothing.
                    if (item instanceof HumidifierStatus || item instanceof AirPurifierStatus) {
                        MqttSessionManager.getInstance().publishCommand(item.getDevice().getRegistrationId(), "get_sys_info", null);
                    } else if (item instanceof ProjectorSettings) {
                        MqttSessionManager.getInstance().publishCommand(item.getDevice().getRegistrationId(), "get_projector_setting", null);
                    }
                }
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so it fires only while the dashboard is
     * in the foreground.
     */
    private BroadcastReceiver lowWaterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                HubbleNotification hubbleNotification = intent.getParcelableExtra("extra_data_notification");
                // Only notification type 52 reloads the event groups; the adapter check skips
                // broadcasts that arrive before onCreateView.
                if (hubbleNotification != null && hubbleNotification.getType() == 52 && adapter != null) {
                    groupedDevices = deviceService.getEventsPerDevice(loginEmail);
                    adapter.setLullabyGroups(groupedDevices);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };


    /**
     * Callbacks from the ProfileSyncManager started in onCreateView and on each swipe refresh.
     */
    ProfileSyncListener syncListener = new ProfileSyncListener() {

        @Override
        public void onSyncError() {
            if(getActivity() != null){
                AppLog.debug(TAG, "Internet connection: " + MqttSessionManager.getInstance().isInternetConnected());
                // With no internet connection the long toast names that cause; otherwise the
                // generic sync error is shown briefly. Both are skipped once the fragment is
                // detached.
                if(!MqttSessionManager.getInstance().isInternetConnected()) {
                    Toast.makeText(getActivity(), "Internet connection was down", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.profile_sync_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onSyncComplete(String macId) {
            // A finished sync refreshes every row rather than only the one for macId.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onImageSaved(String mac) {

        }

    };

    /**
     * Entry point for codes queued with messageHandler; code 1 redraws the whole list, any other
     * code is ignored.
     */
    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(TAG, "onCreate");
        AppLog.error(TAG, "onCreate");
        // The four thermometer actions are registered once per fragment instance, paired with the
        // single unregister in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.hubbleconnected.thermometer.measurement");
        intentFilter.addAction("com.hubbleconnected.thermometer.status");
        intentFilter.addAction("com.hubbleconnected.thermometer.disconnect");
        intentFilter.addAction("com.hubbleconnected.thermometer.battery");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(measurementReceiver,
                intentFilter);

        // Main-thread handler owning pollRunnable; onStop, onResume and new pending ids all cancel
        // and repost through it.
        handler = new Handler();

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_dashboard, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.app_settings:
                Intent intent = new Intent(getActivity(), ApplicationSettingsActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fails fast with ClassCastException if the host activity does not implement
     * DashboardListener, since later callbacks use listener without a check.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            listener = (DashboardListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement OnReceiveTemperatureListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Preferences and login data are read before any device lookup, because the event groups
        // and ProfileSyncManager below are keyed by the login email and api key.
        hintPrefs = getActivity().getSharedPreferences("HINT_SCREEN", 0);
        hintPrefsEditor = hintPrefs.edit();
        preferences = SharedPreferenceManager.getInstance();
        apiKey = preferences.getString("api_key", null);
        loginEmail = preferences.getString("login_email", null);

        View view = inflater.inflate(R.layout.content_new_dash_board, container, false);
        deviceManager = MqttSessionManager.getInstance();
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(getContext()));
        // Two decorations stack: dividers from DividerItemDecoration, then ItemSpacingDecoration
        // with 75 dp converted to pixels (150 px at density 2.0).
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getResources());
        recyclerView.addItemDecoration(itemDecoration);
        ItemSpacingDecoration itemDecoration2 = new ItemSpacingDecoration(dpToPx(75));
        recyclerView.addItemDecoration(itemDecoration2);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeToRefresh);
        statusText = (TextView) view.findViewById(R.id.tv_status_devices);
        helpLayout = (LinearLayout) view.findViewById(R.id.help_scanReadings);
        hintLayout = (RelativeLayout) view.findViewById(R.id.rllayout);
        skipText = (TextView) view.findViewById(R.id.txtskip);
        // Skipping hides the overlay and stores false under the hint key for currentMac, so that
        // device's hint is not shown again.
        skipText.setOnClickListener(v -> {
            hintLayout.setVisibility(View.GONE);
            hintPrefsEditor.putBoolean("Hint_" + currentMac + "_DashBoard", false).apply();
        });
        deviceService = DeviceDatabase.getInstance();
        // Initial data comes from local stores: event groups from the database and rows from the
        // manager's cached devices, sorted by record time.
        groupedDevices = deviceService.getEventsPerDevice(loginEmail);
        devices = deviceManager.getDevices();
        adapter = new DeviceListAdapter(getActivity(), sortDevices(deviceManager.getCachedDevices()));
        deviceManager.setSyncDeviceStatus(false);
        adapter.setListener(this);
        syncTask = new ProfileSyncManager(apiKey, loginEmail, syncListener);
        // After attaching the adapter, change animations are turned off so the frequent
        // notifyDataSetChanged calls redraw rows without cross-fading.
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // A pull-to-refresh hides the list and refetches; onSessionEvent shows the list again and
        // stops the spinner when the next session event arrives.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            AppLog.debug(TAG, "onRefresh");
            listener.onRefreshRequested();
            syncTask.startSync();
            recyclerView.setVisibility(View.GONE);
            deviceManager.fetchDeviceList();
            if (activity != null) {
                ((DashBoardActivity) activity).firstLoad = true;
            }
        });

        // Runs after the views above are bound, because it shows and positions hintLayout,
        // helpLayout and skipText.
        showScanHint();

        // Created before the first sync and before onStart registers with EventBus, so session
        // events always find the stack.
        pendingMacs = new Stack<String>();

        syncTask.startSync();
        refreshDevices();

        return view;
    }

    /**
     * Copies the collection into a new list and sorts that copy with ListSorter.sortByRecordTime,
     * leaving the manager's collection order untouched.
     */
    private Collection<ProfileItem> sortDevices(Collection<ProfileItem> collection) {
        ArrayList<ProfileItem> listCollection = new ArrayList<>();
        for (ProfileItem profileItem : collection) {
            listCollection.add(profileItem);
        }
        ListSorter.sortByRecordTime(listCollection);
        return listCollection;
    }

    /**
     * Walks the manager's device count but reads each device from the host DashBoardActivity by
     * index. The first device whose id starts with "070009" and whose hint key is not yet false
     * gets the overlay, and the method returns so only one hint appears.
     */
    private void showScanHint() {
        for (int i = 0; i < deviceManager.getDevices().size(); i++) {
            ProfileItem device = ((DashBoardActivity) getActivity()).getDeviceAt(i);
            if (device != null) {
                currentMac = device.getDevice().getRegistrationId();
                if (currentMac.startsWith("070009") && hintPrefs.getBoolean("Hint_" + currentMac + "_DashBoard", true)) {
                    hintLayout.setVisibility(View.VISIBLE);
                    skipText.setVisibility(View.INVISIBLE);
                    // Waits one second for the list to lay out its rows before looking for the
                    // scanScale view.
                    new Handler().postDelayed(() -> {
                        if (recyclerView != null) {
                            View viewHolder = recyclerView.findViewById(R.id.scanScale);
                            // No scanScale row on screen means there is nothing to point at, so
                            // the overlay is closed instead of left blank.
                            if (viewHolder == null) {
                                hintLayout.setVisibility(View.GONE);
                            } else {
                                int[] location = new int[2];
                                viewHolder.getLocationOnScreen(location);
                                int width = viewHolder.getWidth();
                                skipText.setVisibility(View.VISIBLE);
                                helpLayout.setVisibility(View.VISIBLE);
                                // The help bubble sits 20 px right of the row's right edge and is
                                // lifted by twice its own height. A row at screen (100, 400) with
                                // width 80 and a bubble 50 px tall gives x = 200 and y = 430 − 100
                                // = 330.
                                int leftHint = width + location[0] + 20;
                                int topHint = location[1] + 30;
                                int height = helpLayout.getHeight();
                                helpLayout.setTranslationX(leftHint);
                                helpLayout.setTranslationY(topHint - (height * 2));
                            }
                        }
                    }, 1000);
                    return;
                }
            } else {
                AppLog.debug(TAG, "onCreateView _ device null");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(TAG, "onResume");
        Log.i(TAG, "on resume");
        // Cancelling first keeps at most one pending poll when the fragment resumes repeatedly.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 30000);
        // Paired with the unregister in onPause.
        registerLowWaterReceiver();
        if (getView() != null) {
            refreshDevices();
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // The back key only closes a visible hint overlay, saving its dismissal synchronously
            // with commit; otherwise the key is left for the activity.
            getView().setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && hintLayout.getVisibility() == View.VISIBLE) {
                    hintPrefsEditor.putBoolean("Hint_" + currentMac + "_DashBoard", false).commit();
                    hintLayout.setVisibility(View.GONE);
                    return true;
                }
                return false;
            });

            listener.onDashboardResumed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug(TAG, "onPause");
        if (lowWaterReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(lowWaterReceiver);
        }
    }

    @Override
    public void onStop() {
        AppLog.debug(TAG, "onStop");
        // Unregistering here and registering in onStart keeps subscriber methods from touching
        // views while the fragment is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onStart() {
        AppLog.debug(TAG, "onStart");
        // EventBus rejects registering a subscriber twice, so the check guards repeated starts.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onStart();
    }

    /**
     * Contract the host activity must implement; onAttach enforces it with a cast.
     */
    public static interface DashboardListener {

        public void openDevice(ThermometerDevice device);

        public void editDevice(ThermometerDevice device);

        public void removeDevice(ThermometerDevice device);

        public void onDevicesLoaded(boolean hasThermo);

        public void onDashboardResumed();

        public void onRefreshRequested();
    }

    /**
     * The three row callbacks are forwarded as follows: setting click opens the device, reading
     * click edits it, container click removes it.
     */
    @Override
    public void onSettingClick(ThermometerDevice device) {
        listener.openDevice(device);
    }

    @Override
    public void onReadingClick(ThermometerDevice device) {
        listener.editDevice(device);
    }

    @Override
    public void onContainerClick(ThermometerDevice device) {
        listener.removeDevice(device);
    }


    @Override
    public void onDestroy() {
        AppLog.error(TAG, "onDestroy");
        // Clears every pending poll and message on this handler before teardown.
        handler.removeCallbacksAndMessages(null);
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(measurementReceiver);
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();

        AppLog.debug(TAG, "onDetach");
    }

    /**
     * Ignores recordings whose name is not a known device id; otherwise the id part is extracted
     * and the adapter scrolls to that row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoiseEvent(RecordingInfo info) {
        AppLog.debug(TAG, "onNoiseEvent_regId=" + info.getName());
        if (MqttSessionManager.getInstance().getDeviceById(info.getName()) == null) {
            AppLog.warn(TAG, "device is not in device list, no need to show popup, regId: " + info.getName());
            return;
        }

        String mac = CommonUtils.getInstance().extractDeviceId(info.getName());

        //show popup music control for noise event
        adapter.scrollToDevice(mac);
    }

    /**
     * Handles a sensor event reported by a device.
     *
     * @param info info reported from the device
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSensorEvent(PlaybackInfo info) {
        AppLog.error(TAG, "sensor event: " + info.getLabel(), new Object[0]);
        // The device key comes from the label via extractDeviceId; only AudioRecordItem rows take
        // the update.
        String mac = CommonUtils.getInstance().extractDeviceId(info.getLabel());
        ProfileItem sensorItem = MqttSessionManager.getInstance().getDevice(mac);
        if (!(sensorItem instanceof AudioRecordItem)) {
            AppLog.warn(TAG, "sensor event for unknown or other device type: " + mac);
            return;
        }
        AudioRecordItem audioRecordItem = (AudioRecordItem) sensorItem;
        // The duration becomes the row's timestamp and the level its position before the adapter
        // scrolls to the row.
        audioRecordItem.setTimestamp(info.getDuration());
        audioRecordItem.setPosition(info.getLevel());

        adapter.scrollToDevice(mac);
    }

    /**
     * A recent setup event received.
     *
     * @param response response from the device
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetupEvent(final Response response) {
        AppLog.debug(TAG, "SetupEvent received. mac=" + response.getPayload());

        if (response.getPayload() != null && response.getMessage() != null && !response.getMessage().isEmpty()) {
            (new Thread() {
                public void run() {
                    // Publishing runs on a new thread because this subscriber is called on the
                    // main thread. Ids with one of the three prefixes get "get_sys_info"; every
                    // other id gets "get_projector_setting".
                    if (response.getMessage().startsWith("070008") || response.getMessage().startsWith("070013")
                            || response.getMessage().startsWith("070014")) {
                        MqttSessionManager.getInstance().publishCommand(response.getMessage(), "get_sys_info", null);
                    } else {
                        MqttSessionManager.getInstance().publishCommand(response.getMessage(), "get_projector_setting", null);
                    }
                }
            }).start();

            adapter.scrollToDevice(response.getPayload());
        }
    }

    /**
     * A removal event received.
     *
     * @param notification removal notification
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification notification) {
        AppLog.debug(TAG, "RemovalEvent received. regId: " + notification.getTitle() + "," +
                " should reload: " + notification.isRead());

        if (notification.isRead()) {
            if (activity != null) {
                try {
                    Toast.makeText(activity, getString(R.string.removed_device_message, notification.getMessage()), Toast.LENGTH_LONG).show();
                    ((DashBoardActivity) activity).reloadDevices();
                } catch (Exception e) {
                    AppLog.error(TAG, "Exp: " + e.toString(), new Object[0]);
                }
            }
        }
    }

    /**
     * Any session event ends a running pull-to-refresh and shows the list again, whatever its
     * type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionEvent(SessionEvent event) {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (event.getType() == SessionEventType.DEVICE_SETTINGS_CHANGE) {
            String mac = (String) event.getPayload();
            AppLog.debug(TAG, "device settings changed: " + mac);
            String rebootdeviceId = SharedPreferenceManager.getInstance().getString("reboot_device_id", null);

            if (mac != null && rebootdeviceId != null) {
                // The stored reboot id is cleared when it equals "070009" plus this mac, or when
                // its extracted device id equals the mac ignoring case. For example, mac "ABC" and
                // a stored "070009ABC" clear it.
                if (((rebootdeviceId.startsWith("070009")) && ("070009" + mac).equals(rebootdeviceId)) || mac.equalsIgnoreCase(CommonUtils.getInstance().extractDeviceId(rebootdeviceId))) {
                    SharedPreferenceManager.getInstance().putString("reboot_device_id", null);
                }
            }
            if (adapter != null) {
                if(mac != null) {
                    adapter.scrollToDevice(mac);

                    // A newly seen id is queued for polling and the 30 s timer restarts, so a
                    // burst of changes leads to one poll covering all of them.
                    if (!pendingMacs.contains(mac)) {

                        AppLog.debug(TAG, "Add mac device to list of check status periodically");
                        pendingMacs.add(mac);
                        handler.removeCallbacks(pollRunnable);
                        handler.postDelayed(pollRunnable, 30000);
                    }
                }
            }
        } else if (event.getType() == SessionEventType.MQTT_COMMAND_TIMEOUT) {
            if (adapter != null) {
                // The timed-out command carries the mac; the matching row is reset to its offline
                // state according to its type before the adapter scrolls to it.
                MqttSessionManager.CommandEntry entry = (MqttSessionManager.CommandEntry) event.getPayload();
                ProfileItem mDevice = MqttSessionManager.getInstance().getDevice(entry.getMacAddress());
                if (mDevice != null) {
                    AppLog.debug(TAG, "Set offline device: " + mDevice.getDevice().getRegistrationId());
                    if (mDevice instanceof ProjectorSettings) {
                        ((ProjectorSettings) mDevice).reset3();
                    } else if (mDevice instanceof AudioMonitoringDevice) {
                        ((AudioMonitoringDevice) mDevice).resetSettings();
                    } else if (mDevice instanceof HumidifierStatus) {
                        ((HumidifierStatus) mDevice).setOffline();
                    } else if (mDevice instanceof AirPurifierStatus) {
                        ((AirPurifierStatus) mDevice).reset4();
                    }
                }
                adapter.scrollToDevice(entry.getMacAddress());
            }
        } else if (event.getType() == SessionEventType.HUMIDIFIER_SETTINGS_CHANGE) {
            if (adapter != null) {
                String mac = (String) event.getPayload();
                AppLog.debug(TAG, "Humidifier settings changed: " + mac);
                String rebootdeviceId = SharedPreferenceManager.getInstance().getString("reboot_device_id", null);

                if (mac != null && rebootdeviceId != null) {
                    if (((rebootdeviceId.startsWith("070009")) && ("070009" + mac).equals(rebootdeviceId)) || mac.equalsIgnoreCase(CommonUtils.getInstance().extractDeviceId(rebootdeviceId))) {
                        SharedPreferenceManager.getInstance().putString("reboot_device_id", null);
                    }
                }

                adapter.scrollToDevice(mac);

                // Unlike the settings branch, this one also rejects an empty mac before queueing
                // it for polling.
                if (!TextUtils.isEmpty(mac) && !pendingMacs.contains(mac)) {

                    AppLog.debug(TAG, "Add mac device to list of check status periodically");
                    pendingMacs.add(mac);
                    handler.removeCallbacks(pollRunnable);
                    handler.postDelayed(pollRunnable, 30000);
                }
            }
        } else if (event.getType() == SessionEventType.DEVICE_UPDATE_STATUS) {
            refreshDevices();
        } else if (event.getType() == SessionEventType.DEVICE_LOADED_OK_FROM_SERVER) {
            recyclerView.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            boolean hasThermo = deviceService
                    .hasDeviceWithPrefix(loginEmail, "0600");
            if (hasThermo) {
                listener.onDevicesLoaded(true);
            } else {
                ConnectivityService.getInstance2().stopDiscoveryProcess2(ConnectionType.BLE);
            }
        } else if (event.getType() == SessionEventType.DEVICE_LOADED_ERROR_FROM_SERVER) {
            String msg = getString(R.string.connection_failed_try_again);
            // The message names a lost internet connection when the manager reports one, otherwise
            // it asks the user to try again.
            if (!MqttSessionManager.getInstance().isInternetConnected()) {
                msg = getString(R.string.internet_connection_down);
            }
            recyclerView.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(msg);
        }
    }

    /**
     * Must be called by the host; onCreateView and the removal handler read this field, not
     * getActivity().
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Registers lowWaterReceiver for "action_low_water_level"; called from each onResume.
     */
    private void registerLowWaterReceiver() {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("action_low_water_level");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(lowWaterReceiver,
                mIntentFilter);
    }

    /**
     * Converts using the system display density and truncates, e.g. 75 dp at density 2.0 gives 150
     * px and at 1.5 gives 112.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Rebuilds the adapter rows from the manager's cached devices, sorted by record time; it does
     * nothing until onCreateView has created the adapter.
     */
    private void refreshDevices() {
        if (adapter != null) {
            adapter.setDevices(sortDevices(deviceManager.getCachedDevices()));
            adapter.notifyDataSetChanged();
        }
    }
}
