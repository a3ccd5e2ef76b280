/*
 * Records lullabies from the microphone into a WAV file in the Recorder directory, draws the live
 * amplitudes, converts a finished take to MP3 under a name the user picks, and lists the saved
 * takes for playback, renaming, deletion and transfer to a device. A transfer goes through three
 * steps: request an upload URL, upload the file, then publish a device_download_audio command over
 * MQTT, whose reply arrives in onResponseWithValue or onResponse. State shared across these steps
 * lives in fields: tempFile marks an unsaved take, the record button's tag holds the recorder
 * state, and selectedRecord is the take being transferred. Saved takes are rows in RecordDatabase
 * keyed by login email, mirrored into a base64 JSON records.txt on destroy and read back only when
 * the database has no rows for that email.
 */
package com.jalbebex.smartNursery.audioMonitoring.audiorecord;

import media.audio.converter.AudioConverter;
import media.audio.converter.callback.ConverterCallback;
import media.audio.converter.model.AudioFormat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.FileRegistrationRequest;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.p2p.ParamParser;
import com.jalbebex.smartNursery.audioMonitoring.audiorecord.recorder.AudioRecorder;
import com.jalbebex.smartNursery.audioMonitoring.audiorecord.recorder.AudioSourceConfig;
import com.jalbebex.smartNursery.audioMonitoring.audiorecord.recorder.PcmFormat;
import com.jalbebex.smartNursery.audioMonitoring.audiorecord.recorder.RecorderFactory;
import com.jalbebex.smartNursery.audioMonitoring.audiorecord.recorder.RecorderOptions;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.audioMonitoring.model.LayoutConfig;
import com.jalbebex.smartNursery.audioMonitoring.model.ResponseEntry;
import com.jalbebex.smartNursery.audioMonitoring.model.SoundStatus;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.smartNurseryMain.BaseActivity;
import com.jalbebex.smartNursery.songs.RecordDatabase;
import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartNursery.thermometer.views.MessageDialog;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.MediaManager;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.NonNull;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class AudioRecordActivity extends BaseActivity implements View.OnClickListener, MqttSessionManager.CommandCallback {
    private final String logTag = AudioRecordActivity.class.getSimpleName();

    /**
     * Creates the SmartNursery folder at the external storage root when it is absent; mkdir
     * creates one level only, which is enough here because the parent is the storage root itself.
     */
    private static File getSmartNurseryDir() {
        File baseDir = new File(Environment.getExternalStorageDirectory(), "SmartNursery");
        if (!baseDir.exists()) {
            baseDir.mkdir();
        }
        return baseDir;
    }

    /**
     * Every take, the in-progress WAV and records.txt live in this folder; getSmartNurseryDir runs
     * first so the parent exists before mkdir makes this one.
     */
    public static File getRecorderDir() {
        File dir = new File(getSmartNurseryDir(), "Recorder");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Its tag carries the recorder state: 0 idle, 1 recording, 2 paused, read by onRecordClicked
     * and by the sample callback in prepareRecorder.
     */
    private ImageView recordButton;
    private ImageView playButton;
    private AudioRecordView timeView;
    private RecyclerView recordingList;
    private View listLayout;
    private View infoLayout;
    private TextView timeText;
    private TextView nameText;
    private TextView dateText;
    private ImageView doneButton;
    private RecordingAdapter adapter;
    private RecordDatabase recordingDb;
    /**
     * Built fresh for each session in prepareRecorder; null until the first session, which is why
     * the pause, resume and stop paths check it.
     */
    private AudioRecorder recorder;
    /**
     * WAV file of the current session; non-null means an unsaved take exists, which the play
     * button and onBackPressed test, and deleteTempFile clears it.
     */
    private File tempFile;
    private String email;
    private String regId;
    private MediaPlayer mediaPlayer;
    /**
     * Name chosen in the rename dialog, kept here because converterCallback runs later and has no
     * other way to receive it.
     */
    private String fileName;
    /**
     * One amplitude per sample callback while recording; null before the first session, and the
     * view listener treats null as an empty list.
     */
    private List<Double> amplitudes;
    /**
     * Y of the last ACTION_DOWN on the list, the origin of the drag delta in onRecordListTouch.
     */
    private float touchStartY;
    private View loadingView;
    private ImageView loadingImage;
    /**
     * Set when the list is reloaded or the unsaved take is played; the next item tap then resets
     * lastPosition, so it always loads a new player instead of toggling one that no longer plays
     * that item.
     */
    private boolean suppressPlayback;
    /**
     * The take being transferred; the MQTT callbacks update its status or delete its uploaded
     * copy, so it must stay set until the device replies.
     */
    private RecordingInfo selectedRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        AppLog.logNavigation(logTag, "onCreate");
        setContentView(R.layout.activity_audio_record);
        // Database and email are read before initViews because initViews ends with loadAudioList,
        // which needs both.
        recordingDb = RecordDatabase.getInstance();
        email = SharedPreferenceManager.getInstance().getStringOrEmpty("login_email");
        // May be null; sendDeviceCommand then does nothing, so no device command is ever sent from
        // this screen.
        regId = getIntent().getStringExtra("reg_id_extra");
        initViews();
        // Registered only after the views exist, since a LayoutConfig event reloads the list;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    /**
     * Requested with code 200 in onClick; onRequestPermissionsResult checks grants only for that
     * same code.
     */
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};

    private void initViews() {

        View toolbar = findViewById(R.id.toolbar_header);
        TextView lullabyTitle = (TextView) findViewById(R.id.tv_audio_lullaby_header_title);
        toolbar.setBackgroundResource(R.color.main_blue_pressed);
        toolbar.findViewById(R.id.tv_audio_lullaby_header_download).setVisibility(View.GONE);
        lullabyTitle.setText(R.string.record_lullaby);

        doneButton = (ImageView) findViewById(R.id.record_imv_done);
        playButton = (ImageView) findViewById(R.id.record_imv_play);
        infoLayout = findViewById(R.id.audio_recording_layout_info);
        listLayout = findViewById(R.id.audio_recording_layout_list);
        listLayout.setOnClickListener(this);
        // The dim overlay stays unclickable until the list is dragged up; onRecordListTouch then
        // makes it clickable so a tap on it collapses the list through onClick.
        listLayout.setClickable(false);
        loadingView = findViewById(R.id.rl_loading);
        loadingImage = (ImageView) findViewById(R.id.iv_loading_animation);

        timeView = (AudioRecordView) findViewById(R.id.audio_time_view);
        timeView.setOnViewDataListener(viewDataListener);
        timeText = (TextView) findViewById(R.id.record_tv_time);
        nameText = (TextView) findViewById(R.id.record_tv_name);
        dateText = (TextView) findViewById(R.id.record_tv_date);
        recordButton = (ImageView) findViewById(R.id.record_imv_record);
        recordingList = (RecyclerView) findViewById(R.id.record_rcv_recording);
        recordingList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecordingAdapter(this, regId);
        recordingList.setAdapter(adapter);
        // Returning the helper's result lets the list drag itself up and down; when the helper
        // returns false the RecyclerView handles the event as usual.
        recordingList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return onRecordListTouch(motionEvent);
            }
        });
        adapter.setListener(new OnItemActionListener() {
            // Position whose file the current player holds; -1 means none, so the next tap always
            // loads a fresh player.
            private int lastPosition = -1;

            @Override
            public void onItemClick(View itemView, int position) {
                RecordingInfo recordingInfo = adapter.getItem(position);
                try {
                    // After a reload or a play of the unsaved take, even a tap on the same
                    // position counts as new and reloads the file.
                    if (suppressPlayback) {
                        lastPosition = -1;
                        suppressPlayback = false;
                    }

                    // A different item: the old player is released before a new one is made, and
                    // prepare runs synchronously before start. Tapping item 2 and then item 3
                    // releases item 2's player and starts item 3.
                    if (position != lastPosition) {
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        mediaPlayer = createPlayer();
                        lastPosition = position;
                        mediaPlayer.setDataSource(recordingInfo.getFilePath());
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } else if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            position = -1;
                        } else {
                            mediaPlayer.start();
                        }
                    } else {
                        // Same position but the player was released in onPause, so only the
                        // highlight is cleared.
                        position = -1;
                    }
                    // The highlight follows position: the tapped item while it plays, -1
                    // otherwise.
                    adapter.setSelected(position);
                } catch (IOException ex) {
                    // A file that cannot be opened or prepared is only logged, and the selection
                    // is left as it was.
                    AppLog.error(logTag, ex.getMessage());
                }
            }

            @Override
            public void onItemLongClick(View itemView, int position) {
                RecordingInfo recordingInfo = adapter.getItem(position);
                confirmTransfer(recordingInfo);
            }

            @Override
            public void onPositionChanged(int position, int action) {
                // Any action value besides the two handled ones is ignored.
                switch (action) {
                    case 0: // delete
                        RecordingInfo recordingInfo = adapter.getItem(position);
                        confirmDelete(recordingInfo);
                        break;
                    case 1: // rename
                        // false means rename an existing file in place rather than save a new
                        // take.
                        promptRename(adapter.getItem(position), false);
                        break;
                }
            }
        });
        recordButton.setOnClickListener(this);
        findViewById(R.id.fr_audio_lullaby_header_back).setOnClickListener(this);
        doneButton.setOnClickListener(this);
        playButton.setOnClickListener(this);

        // resetUi sets the record button's tag to 0, which onRecordClicked casts and needs to be
        // non-null, so it must run before any tap.
        resetUi();
        loadAudioList();
    }

    /**
     * Drags the list by rewriting its top margin, between an upper limit of 30% of the screen
     * height and a collapsed position 450dp from the top.
     */
    private boolean onRecordListTouch(MotionEvent mEvent) {
        boolean result = false;
        switch (mEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = mEvent.getY();
                result = true;
                break;
            case MotionEvent.ACTION_MOVE:

                float delta = mEvent.getY() - touchStartY;

                // Upward drags stop once the list top is at or above 30% of the screen height: on
                // a 2000px screen the limit is 600, so with the list at y=550 a delta of -20 is
                // ignored.
                if ((CommonUtils.getInstance().getScreenHeight(this) * 0.3f >= recordingList.getY()) && delta <= 0) {
                    //do not move up
                } else if (Util.dpToPx(450f, this) <= recordingList.getY() && (Math.abs(delta) <= 10 || delta >= 0)) {
                    listLayout.performClick();
                } else {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) recordingList.getLayoutParams();
                    // The new top margin is the list's current Y plus the delta since the press:
                    // with Y=900 and delta=-50 the margin becomes 850.
                    lp.topMargin = (int) (delta + recordingList.getY());
                    recordingList.setLayoutParams(lp);
                    listLayout.setBackgroundColor(Color.parseColor("#45000000"));
                    listLayout.setClickable(true);
                    result = true;
                }
                break;
        }

        // true only for ACTION_DOWN and the drag branch; every other event reaches the
        // RecyclerView, so taps and scrolling still work.
        return result;
    }

    /**
     * Shows the current user's database rows whose file path matches a file in the Recorder
     * folder. When the database has no rows for that user, entries from records.txt are restored
     * first, but only those with the same email and a file still on disk.
     */
    private void loadAudioList() {
        if (recordingDb == null || adapter == null) {
            return;
        }
        // The rebuilt list can shift positions, so the next item tap must load a new player rather
        // than toggle the old one.
        suppressPlayback = true;
        AppLog.debug(logTag, "LoadAudio email: " + email);
        File[] audioFiles = getRecorderDir().listFiles();
        // listFiles returns null when the folder cannot be read, and the adapter then keeps its
        // old items.
        if (audioFiles != null) {
            List<RecordingInfo> list = new ArrayList<>();
            List<RecordingInfo> listDb = recordingDb.getRecordsByEmail(email);
            AppLog.debug(logTag, "recording DB size: " + listDb.size());

            // records.txt is read only when the database has nothing for this email, so it acts as
            // a backup rather than a second source.
            if (listDb.size() == 0) {
                List<RecordingInfo> listRecorded = loadRecordsFromFile();
                AppLog.debug(logTag, "Audio files: " + listRecorded.size());

                if (listRecorded.size() > 0) {

                    for (RecordingInfo info : listRecorded) {
                        boolean flag = false;
                        AppLog.debug(logTag, "recorded email: " + info.getEmail());

                        if (info.getEmail() != null && email != null && info.getEmail().equals(email)) {

                            for (File audio : audioFiles) {
                                if (audio.getAbsolutePath().equals(info.getFilePath())) {
                                    flag = true;
                                    break;
                                }
                            }
                            if (flag) {
                                // Restored takes start with status 0, the untransferred state also
                                // used by resetRecordsState.
                                info.setStatus(0);
                                recordingDb.insertRecord(info);
                                listDb.add(info);
                            }
                        } else {
                            AppLog.warn(logTag, "get email null from recorded");
                        }
                    }
                }
            }

            // Rows whose files are gone stay in the database but are not shown: with rows A and B
            // and only A's file on disk, the list shows A alone.
            for (RecordingInfo info : listDb) {
                for (File audio : audioFiles) {
                    if (audio.getAbsolutePath().equals(info.getFilePath())) {
                        list.add(info);
                        break;
                    }
                }
            }
            adapter.setItems(list);
            updateListBackground();
        }
    }

    private void updateListBackground() {
        // The list background turns transparent when it is empty.
        if (adapter.getCount() == 0) {
            recordingList.setBackgroundResource(R.color.transparent);
        } else {
            recordingList.setBackgroundResource(R.color.record_bg);
        }
    }

    /**
     * On confirm the database row is deleted first, then the file if it exists, then the list
     * item; a failed file delete is only logged and the row is already gone.
     */
    private void confirmDelete(RecordingInfo record) {
        new YesNoDialog(this)
                .setMessage(getString(R.string.delete_audio_confirm, record.getName()))
                .setCancelText(getString(R.string.cancel))
                .setOkText(getString(R.string.delete))
                .setCallback(new ConfirmCallback<RecordingInfo>(record) {
                    @Override
                    public void onConfirm() {
                        RecordingInfo record = getRecord();
                        recordingDb.deleteRecord(record);
                        File file = new File(record.getFilePath());
                        if (file.exists()) {
                            boolean result = file.delete();
                            AppLog.debug(logTag, "Delete file: " + file.getAbsolutePath() + " - result: " + result);
                        }
                        adapter.removeItem(record);
                        updateListBackground();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
    }

    /**
     * selectedRecord is set before the upload starts so the later MQTT replies know which take to
     * mark or clean up; the upload is keyed by the file's name including its extension.
     */
    private void confirmTransfer(RecordingInfo record) {
        new YesNoDialog(this)
                .setMessage(getString(R.string.transfer_audio_confirm, record.getName()))
                .setCancelText(getString(R.string.cancel))
                .setOkText(getString(R.string.yes))
                .setCallback(new ConfirmCallback<RecordingInfo>(record) {
                    @Override
                    public void onConfirm() {
                        selectedRecord = getRecord();
                        File file = new File(selectedRecord.getFilePath());
                        requestUploadUrl(file.getName(), regId, file);
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
    }

    private void showError(String message) {
        new MessageDialog<>(this).setMessage(message).setOkText(getString(R.string.ok)).show();
    }

    /**
     * Shared by both flows: saveAsNew true names a freshly recorded take and converts it to MP3,
     * false renames a saved take's file and row. Dismissing the dialog always deletes the
     * temporary WAV and, for a new take, returns the UI to idle.
     */
    private void promptRename(RecordingInfo recordingInfo, boolean saveAsNew) {
        // 20 is the same value sent as mode in this screen's device commands and used as the song
        // type in onEvent.
        RenameDialog renameDialog = new RenameDialog(this, ParamParser.extractId(regId), 20);
        renameDialog.setDefaultName(recordingInfo.getName())
                .setSaveAsNew(saveAsNew)
                .setCallback(new RenameCallback<RecordingInfo>(recordingInfo) {
                    @Override
                    public void onRename(String name) {
                        if (saveAsNew) {
                            convertToMp3(name);
                        } else {
                            RecordingInfo rec = getRecord();
                            File file = new File(rec.getFilePath());
                            // The new file sits in the same folder with the name plus .mp3:
                            // renaming to "Night" gives <Recorder>/Night.mp3.
                            File newFile = new File(file.getParent() + File.separator + name + ".mp3");
                            file.renameTo(newFile);
                            rec.setName(name);
                            rec.setFilePath(newFile.getAbsolutePath());
                            // Only updatedAt changes; createdAt keeps its original value.
                            rec.setUpdatedAt(Util.formatDate(new Date(), RecordingInfo.DATE_FORMAT));
                            recordingDb.updateRecord(rec);
                            adapter.refresh();
                        }
                    }

                    @Override
                    public void onDismiss() {
                        deleteTempFile();
                        if (saveAsNew) {
                            resetUi();
                        }
                    }
                });
        renameDialog.show();
    }


    /**
     * The temporary file takes the next free default name plus .wav, so with two items the first
     * attempt is "<new_recording text> 2.wav".
     */
    private void prepareRecorder() {
        String fileName = getRecorderDir() + File.separator + nextRecordingName(adapter.getCount()) + ".wav";
        tempFile = new File(fileName);
        recorder = RecorderFactory.create(new RecorderOptions.SampleCallback(buildRecorderConfig(), sample -> {
            if (amplitudes == null) {
                return;
            }
            // Amplitudes are stored only while the tag is 1, so samples delivered while paused are
            // not drawn; the tag can be null only before resetUi.
            if (recordButton.getTag() != null && ((int) recordButton.getTag()) == 1) {
                amplitudes.add(sample.getAmplitude());
                timeView.refreshIfRunning();
            }
        }), tempFile);
    }

    private AudioSourceConfig buildRecorderConfig() {
        // Every session uses this one fixed PCM spec; the MP3 conversion later reads the resulting
        // WAV.
        return new AudioSourceConfig.Pcm(new PcmFormat.Spec(1, 2, 16, 16000));
    }

    /**
     * Picks a default name not yet in the list, ignoring case; index 0 becomes 1. With items
     * "<text> 2" and "<text> 3" and a count of 2, the recursion tries 2, then 3, and returns
     * "<text> 4".
     */
    private String nextRecordingName(int index) {
        index = index == 0 ? 1 : index;
        String result = getString(R.string.new_recording) + " " + index;
        List<RecordingInfo> list = adapter.getItems();
        for (RecordingInfo recordingInfo : list) {
            if (result.equalsIgnoreCase(recordingInfo.getName())) {
                result = nextRecordingName(index + 1);
                break;
            }
        }
        return result;
    }

    private void deleteTempFile() {
        if (tempFile != null && tempFile.exists()) {
            boolean result = tempFile.delete();
            AppLog.debug(logTag, "Delete success? " + result + ", temp file: " + tempFile.getAbsolutePath());
        }
        // Cleared even when the delete fails, because null tempFile is what the play button and
        // onBackPressed read as no unsaved take.
        tempFile = null;
    }

    private void resetUi() {
        // Tag 0 is the idle state, so the next tap on the record button starts a new session.
        recordButton.setTag(0);
        recordButton.setImageResource(R.drawable.record);
        doneButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        timeText.setAlpha(0.36f);
        dateText.setText(Util.formatDate(new Date(), "dd/MM/yyyy"));
        timeText.setText("00:00");
        timeView.reset();
        setInfoVisible(true);
    }

    /**
     * The flag works in reverse: true hides the name/date block, false fills in the next default
     * name and shows it.
     */
    private void setInfoVisible(boolean visible) {
        if (visible) {
            infoLayout.setVisibility(View.INVISIBLE);
        } else {
            nameText.setText(nextRecordingName(adapter.getCount()));
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LayoutConfig event) {
        // Handles only events for this device and mode 20; the list is reloaded and the device is
        // asked for its media list, with setup set to the number of mode-20 songs already stored
        // for this device, so 3 stored songs send get_media_list&setup=3&mode=20.
        if (Util.isSameMediaList(regId, 20, event)) {
            AppLog.debug(logTag, "Media event: action: " + ", media type: " + event.getOffset() + ", name: " + event.getTitle());
            loadAudioList();
            int currentRevision = SongDatabase.getInstance().getSongsByType(20, ParamParser.extractId(regId)).size();
            sendDeviceCommand(String.format(Locale.US, "get_media_list&setup=%d&mode=%d", currentRevision, 20));
        } else {
            AppLog.warn(logTag, "Not current media list, no need to update");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_imv_record:
                // Without the microphone permission the tap only requests it, with code 200; the
                // grant handler then carries out the tap.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, permissions, 200);
                } else {
                    onRecordClicked();
                }

                break;
            // Plays the unsaved WAV through its file descriptor; the list highlight is cleared and
            // suppressPlayback is set so the next item tap loads its own player. The button is
            // shown only while paused.
            case R.id.record_imv_play:
                if (tempFile != null) {
                    adapter.setSelected(-1);
                    String fileName = tempFile.getAbsolutePath();
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    mediaPlayer = createPlayer();

                    try {
                        FileInputStream fis = new FileInputStream(fileName);
                        mediaPlayer.setDataSource(fis.getFD());
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        suppressPlayback = true;
                    } catch (IOException ex) {
                        AppLog.error(logTag, ex.getMessage());
                    }
                }
                break;
            case R.id.record_imv_done:
                // The default name has its spaces replaced by underscores, so "My song 2" becomes
                // "My_song_2", and it only pre-fills the dialog. tempFile must be set here, which
                // holds because Done is shown only after a session has started.
                String name = nameText.getText().toString().replace(" ", "_");
                // The recorder is stopped before the dialog so the WAV is complete when it is
                // converted.
                stopRecording();
                RecordingInfo recordingInfo = new RecordingInfo();
                recordingInfo.setName(name);
                recordingInfo.setFilePath(tempFile.getAbsolutePath());
                recordingInfo.setCreatedAt(Util.formatDate(new Date(), RecordingInfo.DATE_FORMAT));
                promptRename(recordingInfo, true);
                break;
            case R.id.fr_audio_lullaby_header_back:
                onBackPressed();
                break;
            case R.id.audio_recording_layout_list:
                // A tap on the dim overlay puts the list back to 450dp from the top and clears the
                // overlay so it stops taking taps.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) recordingList.getLayoutParams();
                lp.topMargin = (int) Util.dpToPx(450f, this);
                recordingList.setLayoutParams(lp);
                listLayout.setBackgroundResource(R.color.transparent);
                listLayout.setClickable(false);
                break;

        }
    }

    /**
     * Moves the tag through idle 0 to recording 1, recording 1 to paused 2, and paused 2 back to
     * 1. Play is hidden on every tap and shown again only when pausing, so the unsaved take can be
     * played back only while paused.
     */
    private void onRecordClicked() {
        doneButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        timeText.setAlpha(1f);
        // The cast needs a non-null tag, which resetUi guarantees.
        int tag = (int) recordButton.getTag();
        if (tag == 2) {
            recordButton.setTag(1);
            recordButton.setImageResource(R.drawable.recording_pause);
            resumeRecording();
        } else if (tag == 1) {
            recordButton.setTag(2);
            recordButton.setImageResource(R.drawable.recording_paused);
            playButton.setVisibility(View.VISIBLE);
            pauseRecording();
        } else {
            recordButton.setTag(1);
            recordButton.setImageResource(R.drawable.recording_pause);
            startRecordingSession();
        }
    }


    private MediaPlayer createPlayer() {
        MediaPlayer result = new MediaPlayer();
        result.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // When playback ends, the list highlight is cleared.
        result.setOnCompletionListener(mediaPlayer1 -> {
            adapter.setSelected(-1);
        });
        return result;
    }

    /**
     * Called before capture starts or resumes, so any playing audio stops first.
     */
    private void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Bridge for AudioRecordView: the view pulls the sample count and amplitudes from the
     * amplitudes list and pushes elapsed time back; the view reporting completion finishes the
     * take like the Done button.
     */
    private AudioRecordView.ViewDataListener viewDataListener = new AudioRecordView.ViewDataListener() {

        // Bound to the main looper so the timer text is always set on the UI thread, whichever
        // thread calls setCurrentTime.
        private Handler handler = new Handler(Looper.getMainLooper());
        // Latest elapsed time in milliseconds reported by the view.
        private long currentTime = 0;
        private Runnable updateTimeRunnable = new Runnable() {
            @Override
            public void run() {
                // Whole seconds after a fixed "00:" prefix: 42500 ms shows as "00:42".
                long secs = currentTime / 1000;
                timeText.setText(String.format(Locale.getDefault(), "00:%02d", secs));
            }
        };

        @Override
        public int getCount() {
            return amplitudes != null ? amplitudes.size() : 0;
        }

        @Override
        public void onPlaybackComplete() {
            // Reaching the end is handled exactly like a tap on Done: stop, then the naming
            // dialog.
            doneButton.performClick();
        }

        @Override
        public double getAmplitude(int position) {
            // Positions outside the list, or any position before the first session, read as 0.
            return (amplitudes != null && position < amplitudes.size() && position >= 0) ? amplitudes.get(position) : 0;
        }

        @Override
        public void setCurrentTime(long time) {
            currentTime = time;
            handler.post(updateTimeRunnable);
        }
    };

    /**
     * A new amplitude list comes first so the sample callback never adds to the previous take.
     * prepareRecorder then sets tempFile and recorder, which the log and start use. Any playback
     * is paused before capture begins.
     */
    private void startRecordingSession() {
        amplitudes = new ArrayList<>();
        prepareRecorder();
        AppLog.debug(logTag, "file name: " + tempFile.getAbsolutePath());
        pausePlayback();
        recorder.start();
        timeView.restart();
        // false shows the name block with the next default name.
        setInfoVisible(false);
    }

    private void stopRecording() {
        try {
            // The view is paused before the recorder stops; any exception from stopping is logged
            // so Done still opens the naming dialog.
            timeView.pause();
            if (recorder != null) {
                recorder.stop();
            }
        } catch (Exception e) {
            AppLog.error(logTag, e.getMessage());
        }
    }

    /**
     * Pauses capture and freezes the view's timeline.
     */
    private void pauseRecording() {
        if (recorder != null) {
            recorder.pause();
        }
        timeView.pause();
    }

    /**
     * Any playback is stopped before capture resumes, as in startRecordingSession.
     */
    private void resumeRecording() {
        pausePlayback();
        if (recorder != null) {
            recorder.resume();
        }
        timeView.start();
    }


    /**
     * The name is stored in a field because converterCallback runs later and reads it; the loading
     * spinner stays up until that callback hides it.
     */
    private void convertToMp3(String name) {
        this.fileName = name;
        AppLog.debug(logTag, "path: " + tempFile.getAbsolutePath());
        AppLog.debug(logTag, "name: " + this.fileName);
        setLoadingVisible(true);

        AudioConverter.with(this).from(tempFile).to(AudioFormat.MP3).listener(converterCallback).start();
    }

    /**
     * On success the converted file is renamed to <name>.mp3 in its own folder and inserted with
     * this user's email; loadAudioList shows it only if that path matches a file in the Recorder
     * folder. The temporary WAV is then deleted and the UI is reset. On failure only the spinner
     * is hidden and an error is shown.
     */
    private ConverterCallback converterCallback = new ConverterCallback() {
        @Override
        public void onSuccess(File convertedFile) {
            AppLog.debug(logTag, "onSuccess: path: " + convertedFile.getParent() + ", name: " + convertedFile.getName() + ", regId: " + regId);

            File newFile = new File(convertedFile.getParent() + File.separator + fileName + ".mp3");
            convertedFile.renameTo(newFile);
            RecordingInfo recordingInfo = new RecordingInfo();
            recordingInfo.setName(fileName);
            recordingInfo.setEmail(email);
            recordingInfo.setFilePath(newFile.getAbsolutePath());
            recordingInfo.setCreatedAt(Util.formatDate(new Date(), RecordingInfo.DATE_FORMAT));
            recordingInfo.setUpdatedAt(Util.formatDate(new Date(), RecordingInfo.DATE_FORMAT));
            recordingDb.insertRecord(recordingInfo);
            loadAudioList();
            deleteTempFile();
            resetUi();
            setLoadingVisible(false);
        }

        @Override
        public void onFailure(Exception error) {
            AppLog.debug(logTag, "onFailure: convert media file failed - " + error.getMessage());
            setLoadingVisible(false);
            showError(getString(R.string.error_msg));
        }
    };

    /**
     * First transfer step: without a stored api_key it fails at once; otherwise the returned URL
     * goes to uploadFile. The spinner stays up until a device reply or an error hides it.
     */
    private void requestUploadUrl(String fileName, String regId, File file) {
        setLoadingVisible(true);
        AppLog.debug(logTag, "Get S3 link for " + fileName);
        String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
        FileRegistrationRequest requestURL = new FileRegistrationRequest(fileName, regId);
        if (apiKey != null) {
            DeviceManager.getInstance(this).uploadAudioRecording(apiKey, requestURL,
                    (response) -> {
                        Log.d(logTag, "response URL: " + response.getUrl());
                        uploadFile(file, response.getUrl());
                    },
                    (error) -> {
                        setLoadingVisible(false);
                        showError(getString(R.string.transfer_error));
                        AppLog.debug(logTag, "get URL error: " + error.getMessage());
                    });
        } else {
            setLoadingVisible(false);
            showError(getString(R.string.transfer_error));
            AppLog.debug(logTag, "API null");
        }
    }

    /**
     * Hands the delete to the DeleteFileTask service through the filename and register_id extras;
     * called when the device rejects the download or the command times out.
     */
    private void deleteFileFromS3(String fileName, String regId) {
        AppLog.debug(logTag, "Delete file from S3: " + fileName);
        Intent deleteIntent = new Intent(this, DeleteFileTask.class);
        deleteIntent.putExtra("filename", fileName);
        deleteIntent.putExtra("register_id", regId);
        startService(deleteIntent);
    }

    /**
     * Second transfer step: only HTTP 200 continues, publishing device_download_audio with the
     * file name, the size in kilobytes rounded up, mode 20 and the file's MD5. A 2500-byte file
     * gives ceil(2.44) = 3, so setup=3.
     */
    private void uploadFile(File file, String url) {
        Log.d(logTag, "Start upload filePath: " + file + ", url: " + url);
        DeviceManager.getInstance(this).uploadToS3(url, file,
                (response) -> {
                    AppLog.debug(logTag, "upload response: " + response.getCode());
                    if (response.getCode() == 200) {
                        AppLog.debug(logTag, "Send command to request device download file");
                        String md5sum = CommonUtils.md5Of(file);
                        int size = (int) Math.ceil(file.length() / 1024d);
                        sendDeviceCommand(String.format(Locale.US, "device_download_audio&value=%s&setup=%s&mode=%d&md5sum=%s", file.getName(), String.valueOf(size),
                                20, md5sum));
                    } else {
                        setLoadingVisible(false);
                        showError(getString(R.string.transfer_error));
                        AppLog.debug(logTag, "upload response: response != 200");
                    }
                },
                (error) -> {
                    setLoadingVisible(false);
                    AppLog.debug(logTag, "upload response: file error: " + error.getMessage());
                    showError(getString(R.string.transfer_error));
                });

    }

    /**
     * With a null regId nothing is sent and no spinner is shown; otherwise this activity receives
     * the reply through its CommandCallback methods, which hide the spinner.
     */
    private void sendDeviceCommand(String command) {
        if (regId != null) {
            setLoadingVisible(true);
            MqttSessionManager.getInstance().publishCommand(regId, command, this);
        }
    }

    /**
     * The animation starts only when the overlay is not already visible, so repeated calls during
     * one transfer do not restart it.
     */
    public void setLoadingVisible(boolean enable) {
        AppLog.debug(logTag, "animation: enable=" + enable);
        if (loadingView != null && loadingImage != null) {
            if (enable) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.image_rotate);
                if (anim != null && loadingView.getVisibility() != View.VISIBLE) {
                    loadingView.setVisibility(View.VISIBLE);
                    loadingImage.startAnimation(anim);
                }

            } else {
                loadingImage.clearAnimation();
                loadingView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Stores the reported list size under a key scoped by mode and regId, then saves each reported
     * name as a song; any exception is logged and the rest of the list is dropped.
     */
    private void saveMediaList(SoundStatus status, String regId) {
        if (status != null) {
            try {
                AppLog.debug(logTag, "Save recordings, no need add music version");
                SharedPreferenceManager.getInstance().setScopedInt(String.valueOf(status.getMode()), regId, status.getSize());
                if (status.getSize() > 0 && status.getNames() != null) {
                    for (int index = 0; index < status.getNames().size(); index++) {
                        SongDatabase.getInstance().saveSong(MediaManager.buildSongObject(null, status.getNames().get(index), status.getMode(), regId, email));
                    }
                }
            } catch (Exception e) {
                AppLog.error(logTag, e.getMessage());
            }
        }
    }

    /**
     * Replies may arrive off the UI thread, so handling moves to it, and none happens once the
     * screen is finishing. Any reply hides the spinner. A download error of 0 marks the take with
     * status 1 and refreshes the list; any other value shows the message matched below and deletes
     * the uploaded copy.
     */
    @Override
    public void onResponseWithValue(String regId, String cmd, String value, String mode, String responseCmd) {
        AppLog.debug(logTag, "command : " + responseCmd + "value : " + value);
        if (!isFinishing()) {
            try {
                runOnUiThread(() -> {
                    setLoadingVisible(false);
                    if (cmd != null && value != null) {
                        if (cmd.startsWith("device_download_audio")) {
                            ResponseEntry responseObject = ResponseEntry.parse(value);
                            if (responseObject == null) {
                                AppLog.error(logTag, "media download: command value null");
                            } else {
                                if (responseObject.getError() == 0) {
                                    AppLog.debug(logTag, "Send command download Successful!");
                                    if (selectedRecord != null) {
                                        selectedRecord.setStatus(1);
                                        RecordDatabase.getInstance().updateRecord(selectedRecord);
                                        if (adapter != null) {
                                            adapter.refresh();
                                        }
                                    }
                                    ToastUtils.showToast(getString(R.string.waiting_for_transferred_audio));

                                } else {
                                    if (responseObject.getError() == -2) {
                                        AppLog.debug(logTag, "Send command download: filename_invalid!");
                                        showError(getString(R.string.filename_invalid));
                                    } else if (responseObject.getError() == -6) {
                                        AppLog.debug(logTag, "Send command download: device_is_busy!");
                                        showError(getString(R.string.device_is_busy));
                                    } else if (responseObject.getError() == -13) {
                                        AppLog.debug(logTag, "Send command download: full queue!");
                                        showError(getString(R.string.device_is_busy));
                                    } else if (responseObject.getError() == -14) {
                                        AppLog.debug(logTag, "Send command download: file_in_queue!");
                                        showError(getString(R.string.file_in_queue));
                                    } else if (responseObject.getError() == -15) {
                                        AppLog.debug(logTag, "Send command download: file_exist!");
                                        showError(getString(R.string.file_exist));
                                    } else if (responseObject.getError() == -16) {
                                        AppLog.debug(logTag, "Send command download: full memory!");
                                        AudioMonitoringDevice device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDeviceById(this.regId);
                                        // Falls back to a fixed default device name when no device
                                        // or no name is found for this regId.
                                        showError(getString(R.string.sd_card_full_message, device != null && !TextUtils.isEmpty(device.getDevice().getName()) ? device.getDevice().getName() : "MBP163"));
                                    } else {
                                        showError(getString(R.string.transfer_error));
                                    }

                                    if (selectedRecord != null) {
                                        // The uploaded copy is addressed by the take's stem plus
                                        // .mp3, the same name the upload used for files saved by
                                        // this screen.
                                        deleteFileFromS3(selectedRecord.getFileStem() + ".mp3", this.regId);
                                    }
                                }
                            }
                        } else if (cmd.startsWith("get_media_list")) {
                            // Only an error-free media list is saved.
                            SoundStatus status = SoundStatus.parse(value);
                            if (status != null && status.getError() == 0) {
                                saveMediaList(status, regId);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A reply without a value is logged as a timeout; only a download command gets an error
     * message and has its uploaded copy deleted, while other commands just hide the spinner.
     */
    @Override
    public void onResponse(String regId, String cmd, String submode, String mode) {
        if (!isFinishing()) {
            runOnUiThread(() -> {
                AppLog.debug(logTag, "Time out!");
                setLoadingVisible(false);
                if (cmd != null && cmd.startsWith("device_download_audio")) {
                    showError(getString(R.string.transfer_error));
                    if (selectedRecord != null) {
                        deleteFileFromS3(selectedRecord.getFileStem() + ".mp3", this.regId);
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code other than 200 leaves this false and ends in the denial toast.
        boolean granted  = false;
        switch(requestCode) {
            case 200:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }

        if (granted) {
            // through onRecordClicked, as a tap with the permission held: it sets the button's
            // state (tag, icon, Done) that starting the session directly skipped
            onRecordClicked();
        } else {
            ToastUtils.showToast(this, R.string.permission_denied);
        }
    }

    /**
     * While an unsaved take exists, back acts as Done and opens the naming dialog instead of
     * leaving; otherwise every take's transfer status returns to 0 before leaving with the reverse
     * slide.
     */
    @Override
    public void onBackPressed() {
        if (tempFile != null) {
            doneButton.performClick();
            AppLog.debug(logTag, "record file ");
        } else {
            resetRecordsState();
            super.onBackPressed();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
    }

    @Override
    protected void onPause() {
        // Releasing the player stops playback when the screen leaves the foreground; the next tap
        // on the same item then only clears the highlight.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation(logTag, "onDestroy");
        // An unsaved WAV is discarded here, then the database rows are written to records.txt.
        deleteTempFile();
        EventBus.getDefault().unregister(this);
        saveRecordsToFile();
        super.onDestroy();
    }

    /**
     * Status 1, set after a successful transfer command, therefore lasts only until the user
     * leaves this screen.
     */
    private void resetRecordsState() {
        List<RecordingInfo> listDb = RecordDatabase.getInstance().getRecordsByEmail(email);
        for (RecordingInfo info : listDb) {
            info.setStatus(0);
            RecordDatabase.getInstance().updateRecord(info);
        }
    }

    /**
     * Each row becomes a Gson JSON string stored as a string element of a JSONArray, and the array
     * text is written base64 with NO_WRAP. Status is set to 0 on these copies only, so the backup
     * always restores untransferred takes.
     */
    private void saveRecordsToFile() {
        AppLog.debug(logTag, "Save record to file");
        List<RecordingInfo> listDb = RecordDatabase.getInstance().getRecordsByEmail(email);

        JSONArray jsonArray = new JSONArray();
        Gson gson = new Gson();
        for (RecordingInfo info : listDb) {
            info.setStatus(0);
            jsonArray.put(gson.toJson(info));
        }

        File recordedFile = new File(getRecorderDir() + File.separator + "records.txt");
        // A failed create is only logged; the FileOutputStream below then tries to open the file
        // anyway.
        if (!recordedFile.exists()) {
            try {
                recordedFile.createNewFile();
            } catch (IOException e) {
                AppLog.error(logTag, e.getMessage());
            }
        }
        try {
            Base64OutputStream bs = new Base64OutputStream(new FileOutputStream(recordedFile), Base64.NO_WRAP);
            bs.write(jsonArray.toString().getBytes());
            bs.flush();
            bs.close();
        } catch (FileNotFoundException e) {
            AppLog.error(logTag, e.getMessage());
        } catch (IOException e) {
            AppLog.error(logTag, e.getMessage());
        }
    }

    /**
     * Reverses saveRecordsToFile: decode base64, parse the array, then parse each string element
     * with Gson. A missing file gives an empty list, and a read or JSON error returns the rows
     * parsed so far.
     */
    private List<RecordingInfo> loadRecordsFromFile() {
        AppLog.debug(logTag, "Read record from file");
        File recordedFile = new File(getRecorderDir() + File.separator + "records.txt");
        boolean isExist = recordedFile.exists();
        List<RecordingInfo> listResult = new ArrayList<>();
        if (isExist) {
            try {
                Base64InputStream bs = new Base64InputStream(new FileInputStream(recordedFile), Base64.NO_WRAP);
                // The file length is enough room because base64 decodes to fewer bytes than it
                // encodes: a 400-byte file yields at most 300.
                byte[] data = new byte[(int) recordedFile.length()];
                int total = 0;
                int count;
                // Reads until the stream ends or the buffer is full, since one read call may
                // return fewer bytes than asked for.
                while (total < data.length && (count = bs.read(data, total, data.length - total)) > 0) {
                    total += count;
                }
                bs.close();
                JSONArray jsonArray = new JSONArray(new String(data, 0, total));
                Gson gson = new Gson();
                for (int i = 0; i < jsonArray.length(); i++) {
                    listResult.add(gson.fromJson(jsonArray.getString(i), RecordingInfo.class));
                }
            } catch (FileNotFoundException e) {
                AppLog.error(logTag, e.getMessage());
            } catch (IOException e) {
                AppLog.error(logTag, e.getMessage());
            } catch (JSONException e) {
                AppLog.error(logTag, e.getMessage());
            }
        }
        return listResult;
    }
}
