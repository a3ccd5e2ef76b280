/*
 * Shows a paged, searchable list of downloadable audio files fetched from a server, lets the user
 * stream a preview of one item at a time and asks a nursery device over MQTT to download a chosen
 * file. The list is filled by loadPage through the swipe-to-refresh, the endless scroll listener
 * and debounced search queries, which all share the page counter. Play state lives in
 * playingPosition, the item flags and the single MediaPlayer, and is kept consistent across
 * instances through FileInfo events on EventBus. Device commands go through requestMediaList and
 * come back through the two MqttSessionManager callbacks on the UI thread.
 */
package com.jalbebex.smartNursery.audioMonitoring.detail;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.response.FileInfo;
import com.jalbebex.framework.service.p2p.ParamParser;
import com.jalbebex.smartNursery.adapter.DownloadableAudioAdapter;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.audioMonitoring.model.LayoutConfig;
import com.jalbebex.smartNursery.audioMonitoring.model.ResponseEntry;
import com.jalbebex.smartNursery.audioMonitoring.model.SoundStatus;
import com.jalbebex.smartNursery.audioMonitoring.rx.SearchQueries;
import com.jalbebex.smartNursery.audioMonitoring.soundLog.EndlessScrollListener;
import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.thermometer.views.ConfirmListener;
import com.jalbebex.smartNursery.thermometer.views.MessageDialog;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.MediaManager;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioStoreFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, MqttSessionManager.CommandCallback {
    private final String TAG = "AudioStoreFragment";
    /**
     * Replaced in onCreate by the "type" argument, which Bundle.getInt reads as 0 if the key is
     * absent; it is sent as the media type and the mode in every request.
     */
    private int mediaType = 10;
    /**
     * One-based page index, reset to 1 by onRefresh and incremented by onLoadMore; the response
     * handler compares against this field to decide whether to clear the list.
     */
    private int page = 1;
    private String regId;
    private AudioMonitoringDevice device;
    private DownloadableAudioAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;
    private View loadingView;
    /**
     * Instance of Media Player
     **/
    private MediaPlayer mediaPlayer;
    private RecyclerView recyclerView;
    EndlessScrollListener scrollListener;
    private SearchView searchView;
    /**
     * Adapter index of the item being previewed, or -1 when nothing is playing.
     */
    private int playingPosition = -1;

    /**
     * Arguments are stored in the bundle so they survive fragment re-creation and are read back in
     * onCreate.
     */
    public static AudioStoreFragment newInstance(int type, String regId) {
        AudioStoreFragment fragment = new AudioStoreFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("reg_id", regId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation(TAG, "onCreate");
        mediaType = getArguments().getInt("type");
        regId = getArguments().getString("reg_id");
        // The registry entry for regId is cast to the audio monitor type; its MAC address below
        // keys the adapter.
        device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDeviceById(regId);
        adapter = new DownloadableAudioAdapter(getContext(), device.getDevice().getMacAddress(), mediaType);
        // Registered here and again in onResume, because onStop unregisters; events posted while
        // the fragment is stopped are not delivered.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    private void setupViews(View view) {
        view.findViewById(R.id.music_list_root_view).setBackgroundColor(Color.parseColor("#006a91"));
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_lullaby);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);
        emptyView = view.findViewById(R.id.music_list_layout_empty);
        loadingView = view.findViewById(R.id.layout_loading);
        ((TextView) view.findViewById(R.id.music_list_tv_record)).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.music_list_tv_empty)).setVisibility(View.GONE);
        searchView = (SearchView) view.findViewById(R.id.sv_lullaby_search);
        // Makes the SearchView's inner plate transparent so the list background shows through.
        searchView.findViewById(R.id.search_plate).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        recyclerView.setAdapter(adapter);
        adapter.setListener(new DownloadableAudioAdapter.OnAudioActionListener() {
            @Override
            public void onDownload(FileInfo audio) {
                // Size text is rounded up, so "12.3" becomes 13; text that fails to parse leaves 0
                // and the download request still goes out with setup=0.
                int size = 0;
                try {
                    double value = Double.parseDouble(audio.getSize());
                    size = (int) Math.ceil(value);
                } catch (Exception e) {
                    AppLog.error(TAG, e.getMessage());
                }

                showDownloadConfirm(audio.getFile(), audio.getTitle(), audio.getMd5Checksum(), String.valueOf(size));
            }

            @Override
            public void onPlay(FileInfo audio, int position) {
                // Any current preview is released first, so only one player is ever active in this
                // fragment.
                releasePlayer();
                // Tapping the item that is already playing acts as stop: the player is already
                // released above, so only the flags and the row need resetting.
                if (playingPosition == position) {
                    playingPosition = -1;
                    audio.setSelected(false);
                    adapter.notifyItemChanged(position);
                } else {
                    // The previous row is cleared only if it still shows a playing or buffering
                    // state, avoiding a redundant redraw.
                    FileInfo lastAudio = adapter.getAudio(playingPosition);
                    if (lastAudio != null && (lastAudio.isSelected() || lastAudio.isDownloading())) {
                        lastAudio.setSelected(false);
                        adapter.notifyItemChanged(playingPosition);
                    }

                    try {
                        playingPosition = position;
                        // The downloading flag shows buffering until playAudio's buffering
                        // listener marks the item selected.
                        audio.setDownloading(true);
                        adapter.notifyItemChanged(position);
                        playAudio(audio);
                        // Other registered instances receive this and stop their own preview when
                        // the title differs; this instance also receives it, but since
                        // playingPosition now points at the same item the titles match and nothing
                        // is stopped.
                        EventBus.getDefault().post(audio);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        ToastUtils.showToast(getContext(), getString(R.string.error_msg));
                        audio.setSelected(false);
                        adapter.notifyItemChanged(position);
                    }
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any vertical scroll hides the soft keyboard opened by the search box.
                if (dy != 0 && getActivity() != null) {
                    CommonUtils.getInstance().hideKeyboard(getActivity(), getActivity().getCurrentFocus());
                }
            }

            @Override
            public void onLoadMore(int power, int totalItemsCount, RecyclerView recyclerView) {
                // The page is advanced before loading, so the first load-more after a refresh
                // requests page 2.
                page++;
                AppLog.debug(TAG, "offset=" + page + "-totalItemsCount=" + totalItemsCount + "-type=" + mediaType);
                loadPage(mediaType, page);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        setupSearch();
        // Must run after scrollListener is built, since onRefresh calls reset on it; it loads page
        // 1 with the current, usually empty, query.
        onRefresh();
    }

    @Subscribe
    public void onEvent(FileInfo audio) {
        if (adapter != null) {
            FileInfo lastAudio = adapter.getAudio(playingPosition);
            // Stops only when another item, identified by title, has started playing elsewhere.
            if (lastAudio != null && !audio.getTitle().equals(lastAudio.getTitle())) {
                AppLog.debug(TAG, "Stop media from event bus!");
                releasePlayer();
                lastAudio.setSelected(false);
                adapter.notifyItemChanged(playingPosition);
            }
        }
    }

    private void playAudio(FileInfo audio) throws IOException {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The file is streamed from its URL; prepareAsync at the end avoids blocking, and start
        // happens in the prepared listener.
        mediaPlayer.setDataSource(getActivity(), Uri.parse(audio.getFileUrl()));
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            Log.d(TAG, "Percent: " + percent);
            // The first buffering update with a positive percentage switches the row from
            // buffering to playing; later updates repeat it harmlessly.
            if (percent > 0) {
                audio.setSelected(true);
                adapter.notifyDataSetChanged();
            }
        });

        mediaPlayer.setOnCompletionListener(mp -> {
            releasePlayer();
            audio.setSelected(false);
            adapter.notifyDataSetChanged();
        });

        mediaPlayer.setOnPreparedListener(mp -> {
            Log.d(TAG, "Prepared audio!");
            mp.start();
        });

        // Returning false makes MediaPlayer also call the completion listener, which releases the
        // player.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            ToastUtils.showToast(getContext(), getString(R.string.error_msg));
            audio.setSelected(false);
            adapter.notifyDataSetChanged();
            return false;
        });
        mediaPlayer.prepareAsync();
    }

    /**
     * Stop playing the audio and release the media player
     */
    private void releasePlayer() {
        // The player field keeps its reference after release, so later calls release the same
        // instance again; exceptions from that are logged and ignored.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Load one page of the audio list from the server.
     */
    private void loadPage(int type, int page) {
        // Spaces are escaped by hand, so "baby song" is sent as "baby%20song"; other characters
        // pass unchanged.
        String keyword = searchView.getQuery().toString();
        keyword = keyword.replaceAll(" ", "%20");
        AppLog.debug(TAG, "Load type: " + type + " - page : " + page + ", query: " + keyword);

        setLoadingMore(true);
        DeviceManager.getInstance(getContext()).listMedia(SharedPreferenceManager.getInstance().getStringOrEmpty("api_key"),
                String.valueOf(mediaType), page, 100, keyword, response -> {
                    AppLog.debug(TAG, "Audio List Response");
                    // A response arriving after the fragment is detached is dropped to avoid
                    // touching views without a host.
                    if (!isAdded()) {
                        AppLog.error(TAG, "Fragment not added, no need update UI");
                        return;
                    }

                    setLoadingMore(false);

                    if (response != null && response.getFiles() != null) {
                        // Page 1 replaces the list, later pages append to it; a response whose
                        // file list is null leaves the list and empty view untouched.
                        if (this.page == 1) {
                            adapter.clearAudios();
                        }

                        adapter.addAudios(response.getFiles());
                        updateEmptyState();
                    } else {
                        AppLog.error(TAG, "response null, no need update UI");
                    }
                }, error -> {
                    AppLog.error(TAG, error.getMessage());
                    if (isAdded()) {
                        updateEmptyState();
                    }
                });
    }

    /**
     * The loading overlay shown here is hidden by whichever callback the session manager calls
     * back, the value response or the plain one; nothing is sent without a device id.
     */
    private void requestMediaList(String command) {
        if (regId != null) {
            showLoading(true);
            MqttSessionManager.getInstance().publishCommand(regId, command, this);
        }
    }

    private void showDownloadConfirm(String filename, String name, String md5, String size) {
        // Falls back to a fixed default name when the device or its name is empty.
        String deviceName = device != null && !TextUtils.isEmpty(device.getDevice().getName()) ? device.getDevice().getName() : "MBP163";
        MessageDialog dialog = new MessageDialog(getActivity())
                .setMessage(getString(R.string.download_audio_confirm, name, deviceName))
                .setCancelText(getString(R.string.cancel))
                .setOkText(getString(R.string.ok));
        dialog.setData(filename).setCallback(new ConfirmListener<String>() {
            @Override
            public void onConfirm(String data) {
                // Locale.US keeps numbers in ASCII digits; with file "a.mp3", size 13 and type 10
                // the command reads "device_download_audio&value=a.mp3&setup=13&mode=10&md5sum="
                // plus the checksum.
                requestMediaList(String.format(Locale.US, "device_download_audio&value=%s&setup=%s&mode=%d&md5sum=%s", data, size, mediaType, md5));
            }

            @Override
            public void onCancel(String data) {
                // Nothing to do when the download is cancelled
            }
        }).show();
    }

    /**
     * Runs on the UI thread because it is called from network callbacks; a count of one or less
     * shows the empty view.
     */
    private void updateEmptyState() {
        if (getActivity() == null) {
            AppLog.error(TAG, "-3 showListing: activity null, no need update UI");
            return;
        }

        getActivity().runOnUiThread(() -> {
            setLoadingMore(false);
            if (adapter.getItemCount() <= 1) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        });
    }

    private void showLoading(boolean loading) {
        if (getActivity() == null || loadingView == null) {
            AppLog.error(TAG, "-3 showLoading: activity null, no need update UI");
            return;
        }

        getActivity().runOnUiThread(() -> {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Besides toggling the adapter's loading state, this always stops the swipe-refresh spinner,
     * so every load end also ends a pull-to-refresh.
     */
    private void setLoadingMore(boolean loading) {
        if (getActivity() == null || adapter == null || swipeRefresh == null) {
            AppLog.error(TAG, "-3 showLoadMore: activity null, no need update UI");
            return;
        }

        getActivity().runOnUiThread(() -> {
            adapter.setLoading(loading);
            swipeRefresh.setRefreshing(false);
        });
    }

    private void showMessage(String msg) {
        MessageDialog dialog = new MessageDialog(getContext());
        dialog.setMessage(msg).setOkText(getString(R.string.ok)).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LayoutConfig audio) {
        // Events for another device or media type are ignored.
        if (!Util.isSameMediaList(regId, mediaType, audio)) {
            AppLog.warn(TAG, "Not in current media list, no need to update");
            return;
        }

        AppLog.debug(TAG, "Media event: action: , media type: " + audio.getOffset() + ", name: " + audio.getTitle());
        // The number of songs already stored for this type and device id is sent as setup, and the
        // reply is handled by the get_media_list branch of onResponseWithValue.
        int avalableSongs = SongDatabase.getInstance().getSongsByType(mediaType, ParamParser.extractId(regId)).size();
        requestMediaList(String.format(Locale.US, "get_media_list&setup=%d&mode=%d", avalableSongs, mediaType));
    }

    /**
     * Used by pull-to-refresh, by the first view setup and by each search change; resetting the
     * scroll listener lets load-more trigger again from the top.
     */
    @Override
    public void onRefresh() {
        page = 1;
        scrollListener.reset();
        loadPage(mediaType, page);
    }

    private void setupSearch() {
        // Typing is debounced by 300 ms and repeated identical queries are dropped; switchMap then
        // subscribes a source whose only effect is to call onRefresh, which reads the current
        // query from the SearchView.
        SearchQueries.observeQueries(searchView)
                .debounce(300, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .switchMap(new io.reactivex.functions.Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(final String query) {
                        return new ObservableSource<String>() {
                            @Override
                            public void subscribe(final Observer<? super String> observer) {
                                onRefresh();
                            }
                        };
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<String>() {
                    @Override
                    public void accept(final String result) {
                        AppLog.debug(TAG, "result: " + result);
                    }
                });
    }

    /**
     * The reported size is stored per mode and device, and each reported name is saved as a song
     * under the logged-in email; any parsing or storage error is logged and the rest skipped.
     */
    private void saveMediaList(SoundStatus status, String regId) {
        if (status != null) {
            try {
                AppLog.debug(TAG, "save downloadable media, no need update music version, list size: " + status.getSize());
                SharedPreferenceManager.getInstance().setScopedInt(String.valueOf(status.getMode()), regId, status.getSize());

                /** update list song **/
                if (status.getSize() > 0 && status.getNames() != null) {
                    String email = SharedPreferenceManager.getInstance().getStringOrEmpty("login_email");
                    for (int i = 0; i < status.getNames().size(); i++) {
                        SongDatabase.getInstance().saveSong(MediaManager.buildSongObject(null, status.getNames().get(i), status.getMode(), regId, email));
                    }
                }
            } catch (Exception e) {
                AppLog.error(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onResponseWithValue(String devId, String topic, String command, String payload, String action) {
        AppLog.debug(TAG, "command : " + action + "value : " + command);
        if (getActivity() == null) {
            AppLog.error(TAG, "-3 activity null");
            return;
        }

        // The overlay is hidden even when topic or command is null, so a malformed reply never
        // leaves the spinner up.
        getActivity().runOnUiThread(() -> {
            showLoading(false);
            if (topic == null || command == null) {
                return;
            }

            ResponseEntry response = ResponseEntry.parse(command);
            if (topic.startsWith("device_download_audio") && response != null) {
                // Each download error code maps to its own message; -6 and -13 share the busy
                // message, -16 names the device as out of storage and unknown codes fall to a
                // generic download error.
                if (response.getError() == 0) {
                    AppLog.debug(TAG, "Send command download Successful!");
                    ToastUtils.show(getString(R.string.waiting_for_download_audio));
                } else if (response.getError() == -2) {
                    AppLog.debug(TAG, "Send command download: filename_invalid!");
                    showMessage(getString(R.string.filename_invalid));
                } else if (response.getError() == -6) {
                    AppLog.debug(TAG, "Send command download: device_is_busy!");
                    showMessage(getString(R.string.device_is_busy));
                } else if (response.getError() == -13) {
                    AppLog.debug(TAG, "Send command download: full queue!");
                    showMessage(getString(R.string.device_is_busy));
                } else if (response.getError() == -14) {
                    AppLog.debug(TAG, "Send command download: file_in_queue!");
                    showMessage(getString(R.string.media_file_in_queue));
                } else if (response.getError() == -15) {
                    AppLog.debug(TAG, "Send command download: file_exist!");
                    showMessage(getString(R.string.media_file_exist));
                } else if (response.getError() == -16) {
                    AppLog.debug(TAG, "Send command download: full memory!");
                    String deviceName = device != null && !TextUtils.isEmpty(device.getDevice().getName()) ? device.getDevice().getName() : "MBP163";
                    showMessage(getString(R.string.sd_card_full_message, deviceName));
                } else {
                    showMessage(getString(R.string.download_error));
                }
            } else if (topic.startsWith("get_media_list")) {
                SoundStatus data = SoundStatus.parse(command);
                if (data != null && data.getError() == 0) {
                    saveMediaList(data, devId);
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void onResponse(String devId, String command, String value, String payload) {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                AppLog.debug(TAG, "Time out!");
                showLoading(false);
                if (command != null && command.startsWith("device_download_audio")) {
                    showMessage(getString(R.string.download_error));
                }
            });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded because registering twice with EventBus throws.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases any preview still streaming when the fragment goes away.
        releasePlayer();
        AppLog.logNavigation(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
    }
}
