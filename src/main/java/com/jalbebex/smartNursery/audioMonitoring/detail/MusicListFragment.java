/*
 * Shows the songs stored for one monitoring device and one media type, and keeps that list in step
 * with the device over MQTT. Rows are read from the local SongDatabase. When the stored count
 * doesn't match the count the device last reported, a get_media_list command is published, and its
 * reply is saved to the database before the list is redrawn. Play, stop and delete actions also go
 * out as commands through sendCommand, and replies and timeouts are handled on the UI thread.
 * Between onResume and onStop, EventBus events for device settings and media changes update the
 * device state or reload the list.
 */
package com.jalbebex.smartNursery.audioMonitoring.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.adapter.SongListAdapter;
import com.jalbebex.smartNursery.audioMonitoring.audiorecord.AudioRecordActivity;
import com.jalbebex.smartNursery.audioMonitoring.audiorecord.ConfirmCallback;
import com.jalbebex.smartNursery.audioMonitoring.audiorecord.YesNoDialog;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.audioMonitoring.model.LayoutConfig;
import com.jalbebex.smartNursery.audioMonitoring.model.ResponseEntry;
import com.jalbebex.smartNursery.audioMonitoring.model.SoundStatus;
import com.jalbebex.smartNursery.audioMonitoring.soundLog.EndlessScrollListener;
import com.jalbebex.smartNursery.callbacks.SongListener;
import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartNursery.mqtt.SessionEventType;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.thermometer.views.ConfirmListener;
import com.jalbebex.smartNursery.thermometer.views.MessageDialog;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.MediaManager;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own listener for pull-to-refresh, search text, the record button and MQTT command
 * replies, so each is wired by passing this.
 */
public class MusicListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, View.OnClickListener, MqttSessionManager.CommandCallback, MediaManager.MediaChangeListener {
    private static final String TAG = "MusicListFragment";
    /**
     * Media type from the arguments; refreshList picks its query by it, while paging, counts and
     * commands use lastType, which holds the same value.
     */
    private int type = 0;
    private RecyclerView recyclerView;
    private String deviceRegId;
    private LinearLayoutManager layoutManager;
    private EndlessScrollListener scrollListener;
    private SongListAdapter songAdapter;
    private AudioMonitoringDevice device;
    private SearchView searchView;
    private View emptyLayout, loadingLayout;
    private TextView emptyText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String email;
    /**
     * Song last played or chosen for deletion; the error -4 branches of the play and delete
     * replies read it.
     */
    private AudioMonitoringDevice.SongObject selectedSong;
    /**
     * Created in setupList; onRefresh posts the spinner stop on it.
     */
    private Handler handler;

    private int lastType;


    /**
     * Allows one automatic fetch from the device when the list first comes up empty after the view
     * is created; see refreshList.
     */
    private boolean firstLoad = true;

    /**
     * Builds the fragment with its media type and device registration id in the arguments bundle;
     * onCreate reads them back under the same "type" and "reg_id" keys, so both places must change
     * together.
     */
    public static MusicListFragment newInstance(int type, String deviceRegId) {
        MusicListFragment musicListFragment = new MusicListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("reg_id", deviceRegId);
        musicListFragment.setArguments(bundle);
        return musicListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is assumed non-null, which holds when the fragment comes from
        // newInstance.
        this.type = getArguments().getInt("type");
        this.deviceRegId = getArguments().getString("reg_id");
        this.email = SharedPreferenceManager.getInstance().getString("login_email", null);
        if (deviceRegId != null) {
            // device stays null when no registration id was passed; setupList, refreshList and
            // onRefresh then do nothing, and sendCommand returns early because deviceRegId is
            // null.
            this.device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDeviceById(deviceRegId);
        }
        // On a fresh instance lastType is still its default 0 when this logs; it is then set to
        // type, and neither field is assigned anywhere else.
        AppLog.debug(TAG, "Music current type: " + lastType + ", change to type: " + type + ", regId: " + deviceRegId);
        lastType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_list, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset for every new view so that the first empty list after the view is rebuilt starts
        // one fetch in refreshList.
        this.firstLoad = true;
        initViews(view);

    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.rv_lullaby);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        emptyText = view.findViewById(R.id.music_list_tv_empty);
        emptyLayout = view.findViewById(R.id.music_list_layout_empty);
        loadingLayout = view.findViewById(R.id.layout_loading);
        TextView recordTextView = view.findViewById(R.id.music_list_tv_record);
        recordTextView.setOnClickListener(this);
        // Only media type 20 offers the record button that opens AudioRecordActivity.
        if (lastType == 20) {
            recordTextView.setVisibility(View.VISIBLE);
        } else {
            recordTextView.setVisibility(View.GONE);
        }
        searchView = view.findViewById(R.id.sv_lullaby_search);
        searchView.setOnQueryTextListener(this);
        View plate = searchView.findViewById(R.id.search_plate);
        plate.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        plate.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Paging is driven by scroll position: each time the listener asks for more rows, a page
        // load for lastType is requested, unless a search query is active.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // posted: onScrolled also comes while the list lays out, where changing the
                // adapter's data throws IllegalStateException and the rows are never shown
                view.post(() -> onPageScrolled(page, totalItemsCount));
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }


    /**
     * The mode comes from the parameter, while the setup offset comes from getSongCount, which
     * counts stored songs of lastType; with 20 songs of type 5 stored and type 5 passed, the
     * command is get_media_list&setup=20&mode=5. device must be non-null here, since its MAC
     * address is read without a check.
     */
    private void loadMediaPage(int type) {
        AppLog.debug(TAG, "Load more type: " + type);
        //device songs saved locally
        List<AudioMonitoringDevice.SongObject> songs = SongDatabase.getInstance().getSongsByType(type, device.getDevice().getMacAddress());
        //if songs count match device count, no needs to get from device
        if (songs.size() == device.getSessionId() && device.getSessionId() > 0) {
            refreshList();
        } else { //result from local not match, download from remote
            // Shows the adapter's load-more indicator rather than the full-screen loading layout;
            // handleMediaList, saveMediaList or onResponse clears it when the reply or timeout
            // comes.
            setLoading(true, true);
            String cmdValue = String.format(Locale.US, "get_media_list&setup=%d&mode=%d", getSongCount(), type);
            sendCommand(cmdValue, true);
        }
    }

    /**
     * Returns the number of songs of lastType already stored for this device's MAC address, used
     * as the offset of the next page; 0 when there is no device.
     */
    private int getSongCount() {
        int count = 0;
        if (device == null) {
            return count;
        }
        //device songs saved locally
        List<AudioMonitoringDevice.SongObject> songs = SongDatabase.getInstance().getSongsByType(lastType, device.getDevice().getMacAddress());
        count = songs.size();
        return count;
    }


    /**
     * Runs on every onResume, so each resume creates a new Handler and a new adapter, reloads the
     * rows from the database and, except for type 20, asks the device for its current setting.
     */
    private void setupList() {
        this.handler = new Handler();

        if (device != null) {
            // Play and stop use the full-screen loading layout (fromAdapter false); play and
            // select record the song in selectedSong for the later reply handlers.
            songAdapter = new SongListAdapter(getContext(), new SongListener() {
                @Override
                public void playSong(AudioMonitoringDevice.SongObject song) {
                    selectedSong = song;
                    // The command carries the song's name and its numeric type as mode;
                    // onResponseWithValue matches the reply by its command prefix.
                    String cmdValue = String.format(Locale.US, "media_play&value=%s&mode=%d", song.getName(), song.getType());
                    sendCommand(cmdValue, false);
                }

                @Override
                public void stopSong(AudioMonitoringDevice.SongObject song) {
                    sendCommand("media_stop", false);
                }

                @Override
                public void selectSong(AudioMonitoringDevice.SongObject song) {
                    selectedSong = song;
                    showDeleteDialog(song);
                }
            });
            recyclerView.setAdapter(songAdapter);
            refreshList();
            if (lastType != 20) {
                sendCommand("get_projector_setting", true);
            }
        }
    }

    /**
     * The dialog only sends del_media; the database row is removed later in handleDeleteResult
     * when the device replies.
     */
    private void showDeleteDialog(AudioMonitoringDevice.SongObject song) {
        YesNoDialog dialog = new YesNoDialog(this.getContext());
        dialog.setMessage(getContext().getString(R.string.delete_audio_confirm, song.getFormattedName()))
                .setCancelText(getContext().getString(R.string.cancel))
                .setOkText(getContext().getString(R.string.delete));

        // The song given to ConfirmCallback is read back through getRecord and cast to SongObject
        // when the user confirms.
        dialog.setCallback(new ConfirmCallback(song) {
            @Override
            public void onConfirm() {
                AudioMonitoringDevice.SongObject song =
                        (AudioMonitoringDevice.SongObject) getRecord();
                String cmdValue = String.format(Locale.US, "del_media&value=%s&mode=%d", song.getName(), song.getType());
                sendCommand(cmdValue, false);
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // EventBus refuses a second registration of the same subscriber, and onResume can run
        // again after onPause without an onStop in between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        setupList();

    }

    @Override
    public void onStop() {
        // Events are only received between onResume and onStop; changes made while stopped are
        // picked up by the database reload in the next onResume.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("MusicListFragment", "onDestroy");
        super.onDestroy();
    }

    /**
     * Pull-to-refresh replaces the scroll listener with a new instance so paging keeps no state
     * from before the refresh, clears the adapter's end-of-list flag and asks the device for its
     * setting again. The spinner is stopped after 100 ms instead of on the reply; the loading
     * indicator is cleared when the reply arrives.
     */
    @Override
    public void onRefresh() {
        if (this.device != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            scrollListener = new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    view.post(() -> onPageScrolled(page, totalItemsCount));
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
            songAdapter.setEndReached(false);
            sendCommand("get_projector_setting", true);
            handler.postDelayed(() -> {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 100);
        }
    }

    private void onPageScrolled(int page, int totalItemsCount) {
        // While a query is shown, rows come from the adapter's filter, so scrolling to the end of
        // a filtered list must not fetch another page.
        if (TextUtils.isEmpty(searchView.getQuery())) { //not in searching mode
            AppLog.debug(TAG, "offset: " + page + ", total: " + totalItemsCount + ", type: " + lastType);
            loadMediaPage(lastType);
        }
    }


    /**
     * Accepts only DEVICE_SETTINGS_CHANGE events whose payload equals the id extracted from this
     * fragment's registration id; every other event returns early.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSession(SessionEvent event) {
        Object deviceId = event.getPayload();
        if (deviceId == null) {
            return;
        }
        if (deviceRegId == null) {
            return;
        }
        if (!deviceId.toString().equals(CommonUtils.getInstance().extractDeviceId(deviceRegId))) {
            return;
        }
        if (event.getType() != SessionEventType.DEVICE_SETTINGS_CHANGE) {
            return;
        }
        AppLog.debug(TAG, "sessionEvent: " + event.getType() + ", cmd: " + event.getName() + ", value: " + event.getUuid() + ", extraData: " + event.getPayload());
        if (device != null && event.getUuid() != null) {
            // The event's uuid is stored under the same get_projector_setting key the command
            // reply uses, and device.reset() is called before getSongName is read, as in that
            // reply; the rows are then redrawn.
            device.getProperties().put("get_projector_setting", event.getUuid());
            device.reset();
            DeviceInfo.getInstance().setFirmwareVersion(device.getSongName());
            AppLog.debug(TAG, "melody: " + device.getSongName());
            if (songAdapter != null) {
                songAdapter.notifyDataSetChanged();
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(LayoutConfig layoutConfig) {
        // Util.isSameMediaList decides whether the event concerns this device and lastType; events
        // for other lists are dropped.
        if (!Util.isSameMediaList(deviceRegId, lastType, layoutConfig)) {
            AppLog.warn(TAG, "Not in current media list, no need to update");
            return;
        }
        AppLog.debug(TAG, "Media Event: type=" + layoutConfig.getHeight() + "-id=" + layoutConfig.getDescription() + "-name=" + layoutConfig.getTitle());
        // For height 55 or 56 the list is only redrawn from the database; any other value goes to
        // loadMediaPage, which fetches from the device unless the stored count already matches.
        if (layoutConfig.getHeight() == 55
                || layoutConfig.getHeight() == 56) {
            refreshList();
        } else {
            loadMediaPage(lastType);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.music_list_tv_record:
                Intent intent = new Intent(getActivity(), AudioRecordActivity.class);
                intent.putExtra("reg_id_extra", deviceRegId);
                getActivity().startActivity(intent);
                break;
            default:
                break;
        }
    }


    /**
     * Each command is published with this fragment as the callback, so replies land in
     * onResponseWithValue and timeouts in onResponse. fromAdapter picks which loading indicator is
     * shown, and the reply handlers clear the matching one. With no registration id nothing is
     * shown or sent.
     */
    public void sendCommand(String cmd, boolean fromAdapter) {
        AppLog.debug(TAG, "send_cmd=" + cmd);
        if (deviceRegId == null) {
            //no device id, no need to send command, return back
            return;
        }
        setLoading(true, fromAdapter);
        MqttSessionManager.getInstance().publishCommand(deviceRegId, cmd, this);
    }

    /**
     * Does nothing until setupList has created the adapter and the view exists. Turning loading
     * off always hides the full-screen layout, but only clears the adapter's load-more indicator
     * when isFromAdapter is true, so setLoading(false, false) leaves that indicator as it was;
     * onResponse therefore calls both forms.
     */
    public void setLoading(boolean loading, boolean isFromAdapter) {
        if (songAdapter == null) {
            return;
        }
        if (loadingLayout == null) {
            return;
        }
        if (isFromAdapter) {
            songAdapter.setLoadingMore(loading);
        } else {
            loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (!loading) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResponseWithValue(String regId, String cmd, String value, String uuid, String raw) {
        AppLog.debug(TAG, "res_mac=" + regId + "-command=" + cmd + "-value=" + value + "-time=" + uuid
                + "-rawCmd=" + raw);
        // A reply can arrive after the fragment has left its activity; getString and the view
        // updates below need an attached fragment.
        if (getActivity() == null) {
            AppLog.warn(TAG, "-3 activity null");
            return;
        }
        if (!isAdded() || isDetached()) {
            AppLog.warn(TAG, "Fragment is " + (isDetached()?"detached":"not added"));
            return;
        }

        // Replies are handled on the UI thread because they touch views and the adapter.
        getActivity().runOnUiThread(() -> {

            // This branch tests raw while the others test cmd. The value is stored as the device's
            // projector setting, and the derived song name is saved as latest_melody and in
            // DeviceInfo. MediaManager is then asked to sync the device, with this fragment as its
            // change listener.
            if (raw.startsWith("get_projector_setting")) {
                if (device != null) {
                    device.getProperties().put("get_projector_setting", value);
                    device.reset();
                    AppLog.debug(TAG, "melody=" + device.getSongName());
                    SharedPreferenceManager.getInstance().putString2("latest_melody", device.getSongName());
                    DeviceInfo.getInstance().setFirmwareVersion(device.getSongName());
                    MediaManager.getInstance().setListener(this).syncDevice(device);
                    setLoading(false, true);
                }
            } else if (cmd.startsWith("get_media_list")) {

                SoundStatus soundStatus = SoundStatus.parse(value);
                // An unparsable reply or error -1 ends here with a toast; the early return also
                // skips the notifyDataSetChanged at the end.
                if (soundStatus == null) {
                    ToastUtils.showToast(R.string.load_media_failed);
                    setLoading(false, true);
                    AppLog.error(TAG, "-3 media list response null");
                    return;
                } else if (soundStatus.getError() == -1) {
                    ToastUtils.showToast(R.string.load_media_failed);
                    setLoading(false, true);
                    AppLog.error(TAG, "Error code: " + soundStatus.getError() + ", load media failed");
                    return;
                }
                // handleMediaList writes the page to the database first, so refreshList then reads
                // the new rows.
                handleMediaList(soundStatus);
                refreshList();
            } else if (cmd.startsWith("media_play")) { //play media

                handlePlayResult(ResponseEntry.parse(value));

            } else if (cmd.startsWith("media_stop")) {  // stop media

                ResponseEntry entry = ResponseEntry.parse(value);
                // Only error 0 counts as stopped; on success the value that play set in DeviceInfo
                // is cleared to null.
                String msg = getString(entry != null && entry.getError() == 0 ?
                        R.string.stopped : R.string.stop_lullaby_failed);
                if (entry != null && entry.getError() == 0) {
                    DeviceInfo.getInstance().setFirmwareVersion(null);
                }
                ToastUtils.showToast(msg);
                setLoading(false, false);

            } else if (cmd.startsWith("del_media")) {
                handleDeleteResult(value);
            }
            if (songAdapter != null) {
                songAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Failure path for a command with no usable reply, as the Timeout log says. Both loading
     * indicators are cleared, and a failure toast matching the command in topic is shown. The list
     * is redrawn from the database, and get_media_list gets no toast.
     */
    @Override
    public void onResponse(String requestID, String command, String value, String topic) {
        AppLog.debug(TAG, "Timeout: rawCmd=" + topic + "-cmd=" + command + "-mac=" + requestID);
        if (isAdded() && !isDetached()) {
            if (getActivity() == null) {
                AppLog.warn(TAG, "Activity null");
                return;
            }
            getActivity().runOnUiThread(() -> {
                setLoading(false, true);

                setLoading(false, false);
                if (topic.startsWith("get_projector_setting")) {
                    DeviceInfo.getInstance().setFirmwareVersion(null);
                } else if (topic.startsWith("media_play")) {
                    ToastUtils.showToast(AppContext.getContext(),R.string.play_lullaby_failed);
                } else if (topic.startsWith("media_stop")) {
                    ToastUtils.showToast(AppContext.getContext(),R.string.stop_lullaby_failed);
                } else if (topic.startsWith("del_media")) {
                    ToastUtils.showToast(AppContext.getContext(),R.string.delete_lullaby_failed);
                }
                refreshList();
            });
        } else {
            AppLog.warn(TAG, "Fragment is "+(isDetached()?"detached":"not added"));
        }

    }


    /**
     * Error 0 deletes the row named in the reply. Error -4 means the device had no such file, as
     * the log says; the row is still dropped, using selectedSong's own type, MAC and name, and the
     * user sees success. Any other error leaves the database unchanged.
     */
    private void handleDeleteResult(String value) {
        ResponseEntry entry = ResponseEntry.parse(value);
        if (entry == null) {
            AppLog.error(TAG, "command value null");
            ToastUtils.showToast(R.string.delete_lullaby_failed);
            setLoading(false, false);
            return;
        }
        String msg;
        if (entry != null && entry.getError() == 0) {
            msg = getString(R.string.delete_lullaby_successfully);
            SongDatabase.getInstance().deleteSong(entry.getType(),
                    device.getDevice().getMacAddress(), entry.getName());
            refreshList();
        } else {
            if (entry.getError() == -4) {
                AppLog.info(TAG, "Song not found from device, delete on app database: " + selectedSong.getName());
                msg = getString(R.string.delete_lullaby_successfully);
                SongDatabase.getInstance().deleteSong(String.valueOf(selectedSong.getType()),
                        selectedSong.getMac(), selectedSong.getName());
                refreshList();
            } else {
                msg = getString(R.string.delete_lullaby_failed);
            }
        }
        setLoading(false, false);
        ToastUtils.showToast(msg);
    }

    /**
     * Error 0 records the playing song on the device, in latest_melody and in DeviceInfo. Error -4
     * offers to reload: confirming wipes every stored song of selectedSong's type and requests
     * that list from offset 0, while cancelling only redraws. Error -6 reports the device as busy.
     * A null reply only logs an error.
     */
    private void handlePlayResult(ResponseEntry response) {
        if (response == null) {
            AppLog.error(TAG, "-3 command value null");
            return;
        }
        if (response.getError() == 0) {//play success
            device.setSongName(response.getName());
            SharedPreferenceManager.getInstance().putString2("latest_melody", device.getSongName());
            DeviceInfo.getInstance().setFirmwareVersion(device.getSongName());
            ToastUtils.showToast(R.string.playing);
        } else if (response.getError() == -4) {
            Activity activity = getActivity();
            if (activity == null) {
                AppLog.error(TAG, "-3 activity null");
                return;
            }
            MessageDialog<String> dialog = new MessageDialog<>(activity);
            dialog.setOkText(activity.getString(R.string.ok))
                    .setCancelText(activity.getString(R.string.cancel))
                    .setMessage(activity.getString(R.string.play_file_not_found))
                    .setCallback(new ConfirmListener<String>() {
                        @Override
                        public void onConfirm(String message) {
                            reloadSong(message);
                        }

                        @Override
                        public void onCancel(String message) {
                            refreshAfterCancel(message);
                        }

                        public void refreshAfterCancel(String message) {
                            refreshList();
                        }

                        public void reloadSong(String message) {
                            AppLog.debug(TAG, "Music not found, reload song type: " + selectedSong.getType());
                            SongDatabase.getInstance().deleteSongsByType(selectedSong.getType(), device.getDevice().getMacAddress());
                            // setup=0 asks for the first page, so the first-page size check in
                            // saveMediaList runs on the reply.
                            sendCommand(String.format(Locale.US, "get_media_list&setup=%d&mode=%d", 0, selectedSong.getType()), true);
                        }
                    }).show();

        } else if (response.getError() == -6) {
            ToastUtils.showToast(R.string.device_is_busy);
        } else {
            ToastUtils.showToast(R.string.play_lullaby_failed);
        }
        setLoading(false, false);

    }

    /**
     * Clears the load-more indicator first, whatever the outcome, and returns early only when
     * device and email are both null. The size the device reports is stored per mode and device in
     * shared preferences. When positive, it is also set as device.getSessionId(), which
     * loadMediaPage compares with the stored count to skip a fetch.
     */
    private void saveMediaList(SoundStatus soundStatus, String deviceId) {
        setLoading(false, true);
        if (device == null && email == null) {
            AppLog.error(TAG, "-3 " + (device == null ? "device null" : "email null"));
            return;
        }
        if (soundStatus == null) {
            AppLog.error(TAG, "-3 response null");
            return;
        }

        // Any exception while saving is logged and ends the save; songs already written before it
        // stay in the database.
        try {
            AppLog.debug(TAG, "save List: type: " + soundStatus.getMode()
                    + ", size: " + soundStatus.getSize() + ", on device: " + deviceId
                    + ", device music ver: " + device.getMaxVolume());

            SharedPreferenceManager.getInstance().setScopedInt(String.valueOf(soundStatus.getMode()), deviceId, soundStatus.getSize());

            if (soundStatus.getSize() > 0 && soundStatus.getNames() != null) {
                //songs on device exists
                device.setSessionId(soundStatus.getSize());
                //save loaded songs to database
                for (int i = 0; i < soundStatus.getNames().size(); i++) {
                    // Each name becomes a SongObject tagged with device.getMaxVolume(), the mode,
                    // the MAC address and the login email.
                    SongDatabase.getInstance().saveSong(MediaManager.buildSongObject(
                            device.getMaxVolume(), soundStatus.getNames().get(i),
                            soundStatus.getMode(), device.getDevice().getMacAddress(), email));
                }
                // setup 0 is the first page. If the database then holds more songs than the
                // device reports, every stored song of that mode is dropped and the list is
                // fetched again. Stale entries cannot build up this way.
                if (soundStatus.getSetup() == 0) {
                    //check list size
                    List<AudioMonitoringDevice.SongObject> songs = SongDatabase.getInstance().getSongsByType(soundStatus.getMode(), device.getDevice().getMacAddress());
                    if (songs.size() > soundStatus.getSize()) {
                        SongDatabase.getInstance().deleteSongsByType(soundStatus.getMode(), device.getDevice().getMacAddress());
                        loadMediaPage(soundStatus.getMode());
                    }
                }
            } else {
                //no more songs on device
                songAdapter.setEndReached(true);
            }

        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage());
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        AppLog.debug(TAG, "newText: " + newText);
        if (songAdapter != null) {
            // Filtering runs in the adapter on the rows it holds and sends no command;
            // onPageScrolled stops paging while the query is non-empty.
            songAdapter.getFilter().filter(newText);
        }
        return false;
    }

    /**
     * Reads rows from the database, never from the device, except for the one first-load fetch:
     * types 10 and 12 use getSongsForDevice, all others getSongsByType. The current query is
     * passed along so the filter survives the reload.
     */
    private void refreshList() {
        if (device == null || songAdapter == null) {
            AppLog.error(TAG, device == null ? "device null" : "song adapter null");
            return;
        }
        List<AudioMonitoringDevice.SongObject> songs;
        if (type == 10 || type == 12) {
            songs = SongDatabase.getInstance().getSongsForDevice(device.getDevice().getMacAddress(), type);
        } else {
            //device songs saved locally
            songs = SongDatabase.getInstance().getSongsByType(type, device.getDevice().getMacAddress());
        }
        AppLog.debug(TAG, "songs size: " + songs.size() + ", type: " + type + ", current type: " + lastType);
        songAdapter.setSongs(songs, searchView.getQuery().toString());
        // An item count of 1 or less counts as empty. The first time that happens after the view
        // is created, a fetch starts instead of showing the empty layout; firstLoad is then false,
        // so the reply's own refreshList shows the empty layout rather than fetching again.
        if (songAdapter.getItemCount() > 1) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            if (firstLoad) {
                firstLoad = false;
                loadMediaPage(lastType);
                return;
            }
            // Only type 20 shows the empty-state text; for others the empty layout appears without
            // it.
            if (lastType == 20) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
            emptyLayout.setVisibility(View.VISIBLE);
        }
        firstLoad = false;
    }

    /**
     * Error 0 saves the page; -11 and -12 are passed over without a toast; -1 on the first page
     * (setup 0) shows a failure toast. The load-more indicator is cleared in every case except a
     * null status.
     */
    private void handleMediaList(SoundStatus soundStatus) {
        if (soundStatus == null) {
            AppLog.error(TAG, "-3 media list response: value null");
            return;
        }
        int error = soundStatus.getError();

        if (error == 0) {
            saveMediaList(soundStatus, device.getDevice().getMacAddress());
        } else if (error == -11
                || error == -12) {
            // these errors are not reported here
        } else if (error == -1 && soundStatus.getSetup() == 0) {
            ToastUtils.showToast(R.string.load_media_failed);
        }
        setLoading(false, true);
    }



}
