/*
 * Keeps the phone's song database in line with the media lists on each device. syncDevice first
 * reloads the built-in lullaby and audio book lists when the device's version changed. It then
 * keeps one MediaHolder per MAC in a static map, compares the device timestamps for types 10, 12
 * and 20 with cached ones, and requests the first out-of-date list over MQTT. Replies reach
 * onResponseWithValue, where parseMediaList saves the names, asks for a second page if the list is
 * short, caches the timestamp and moves on from 10 to 12 to 20. The holder's busy flag stops
 * syncDevice from starting another run while one is pending; timeouts and errors clear it.
 */
package com.jalbebex.smartNursery.utils;

import android.content.res.TypedArray;
import android.text.TextUtils;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.notification.HubbleNotification;
import com.jalbebex.framework.service.p2p.ParamParser;
import com.jalbebex.smartNursery.audioMonitoring.audiorecord.RecordingInfo;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.audioMonitoring.model.LayoutConfig;
import com.jalbebex.smartNursery.audioMonitoring.model.SoundStatus;
import com.jalbebex.smartNursery.songs.RecordDatabase;
import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartnursery.R;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get all song on the device, and store to database
 */
public class MediaManager implements MqttSessionManager.CommandCallback {
    private MediaChangeListener listener;

    /**
     * Field initializers run in order, so preferences must stay above loginEmail, which reads from
     * it. loginEmail is read only once, when the singleton is built.
     */
    private SharedPreferenceManager preferences = SharedPreferenceManager.getInstance();

    private String loginEmail = preferences.getString("login_email", null);

    // key: mac
    // value: MediaHolder
    private static ConcurrentHashMap<String, MediaHolder> holders = new ConcurrentHashMap<>();
    private static MediaManager instance;
    private SongDatabase database = SongDatabase.getInstance();

    public static synchronized MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        return instance;
    }


    /**
     * Picks the icon and the built-in flag for a song. The default icon depends on type: 0 or 10
     * give the lullaby icon, 20 gives the recording icon, and anything else gives the audio book
     * icon. fromVersionAndType knows only types 0, 2 and 3. For example, type 10 yields null, so
     * the result is the default icon with the flag false. For type 0 with a name at index 3 of the
     * built-in list, the icon comes from index 3 of the image array, or the default if there is no
     * array, and the flag is true.
     */
    public static AudioMonitoringDevice.SongObject buildSongObject(String deviceVersion, String songName, int type, String mac, String email) {
        int defaultImg;
        int imgIndex = -1;
        int imgRes;

        MediaListType mediaListType = MediaListType.fromVersionAndType(deviceVersion, type);
        if (type == 0 || type == 10) {
            defaultImg = R.drawable.default_lullaby_icon;
        } else if (type == 20) {
            defaultImg = R.drawable.ic_record_default;
        } else {
            defaultImg = R.drawable.default_audio_book;
        }

        if (mediaListType != null) {
            // Linear search. The first exact match sets the index that is used in the parallel
            // image array.
            String[] songList = AppContext.getContext().getResources().getStringArray(mediaListType.getNameListRes());
            for (int i = 0; i < songList.length; i++) {
                if (songList[i].equals(songName)) {
                    imgIndex = i;
                    break;
                }
            }

            if (imgIndex != -1) {
                TypedArray imgArray = null;
                // Entries with imageListRes 0 (all lullaby and white noise lists) have no image
                // array, so the default icon is used.
                if (mediaListType.getImageListRes() > 0) {
                    imgArray = AppContext.getContext().getResources().obtainTypedArray(mediaListType.getImageListRes());
                }

                imgRes = imgArray != null ? imgArray.getResourceId(imgIndex, defaultImg) : defaultImg;

                if (imgArray != null) {
                    // The TypedArray is recycled once the single id has been read.
                    imgArray.recycle();
                }
            } else {
                imgRes = defaultImg;
            }
        } else {
            imgRes = defaultImg;
        }

        if (imgIndex != -1) {
            return new AudioMonitoringDevice.SongObject(songName, "", imgRes, type, mac, true);
        } else {
            return new AudioMonitoringDevice.SongObject(songName, "", imgRes, type, mac, false);
        }
    }


    public MediaManager setListener(MediaChangeListener l) {
        listener = l;
        return this;
    }

    /**
     * Returns null for a MAC that syncDevice has not seen yet.
     */
    public MediaHolder getHolder(String mac) {
        return holders.get(mac);
    }

    //===================================== Start preload music =========================================================
    private void refreshCachedMusic(AudioMonitoringDevice device) {
        // preload lullaby
        preloadMusic(device, 0);

        // preload audiobook
        preloadMusic(device, 2);
    }


    /**
     * Fills the song database with the built-in list for the given type when the device's music version changed.
     *
     * @param device
     * @param type   lullaby (0) or audio book (2)
     */
    private void preloadMusic(AudioMonitoringDevice device, int type) {
        // getMaxVolume is compared with, and later stored as, the music version for this type and
        // MAC.
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance();
        String maxVolume = device.getMaxVolume();
        String musicVersion = prefs.getMusicVersion(String.valueOf(type), device.getDevice().getMacAddress());
        // With an empty version nothing is stored, so the next sync tries again.
        if (TextUtils.isEmpty(maxVolume)) {
            AppLog.warn("MediaManager", "music version null, update version, type: " + type);
        } else if (!maxVolume.equals(musicVersion)) {
            AppLog.debug("MediaManager", "cache preloaded: device: " + device.getDevice().getMacAddress() + ", type: " + type + ", new version: " + maxVolume + ", current version: " + musicVersion);
            MediaListType versionInformation = MediaListType.fromVersionAndType(maxVolume, type);
            if (versionInformation != null) {
                // Existing songs of this type are deleted first so that the reload does not
                // duplicate entries.
                SongDatabase.getInstance().deleteSongsByType(type, device.getDevice().getMacAddress());
                int img;
                if (type == 0) {
                    img = R.drawable.default_lullaby_icon;
                } else {
                    img = R.drawable.default_audio_book;
                }

                String[] songs = AppContext.getContext().getResources().getStringArray(versionInformation.getNameListRes());
                TypedArray imgArrays = null;
                if (versionInformation.getImageListRes() > 0) {
                    imgArrays = AppContext.getContext().getResources().obtainTypedArray(versionInformation.getImageListRes());
                }
                for (int i = 0; i < songs.length; i++) {
                    // Each name takes the image at the same index, or the type's default icon when
                    // there is no array or that slot has no resource.
                    int resourceId = imgArrays != null ? imgArrays.getResourceId(i, img) : img;
                    AudioMonitoringDevice.SongObject songObject = new AudioMonitoringDevice.SongObject(songs[i], "", resourceId, type, device.getDevice().getMacAddress(), true);
                    SongDatabase.getInstance().saveSong(songObject);
                }
                // The version is written only after every song is saved, and the song count is
                // stored under the same type key.
                prefs.setMusicVersion(String.valueOf(type), device.getDevice().getMacAddress(), maxVolume);
                prefs.setScopedInt(String.valueOf(type), device.getDevice().getMacAddress(), songs.length);
                if (imgArrays != null) {
                    imgArrays.recycle();
                }
            } else {
                AppLog.warn("MediaManager", "Parse music failed: music version null");
            }
        } else {
            AppLog.debug("MediaManager", "Music version is updated: " + maxVolume + ", current ver: " + musicVersion + ", type: " + type);
        }
    }
    //===================================== End preload music ===========================================================

    public enum MediaListType {
        /**
         * Each constant pairs a string array of names with a parallel image array; 0 means there
         * are no images.
         */
        V1_LULLABY(R.array.lullaby_name_list_v1, 0),
        V1_AUDIO_BOOK(R.array.audio_book_name_list_v1, R.array.audio_book_image_list_v1),
        V1_WHITE_NOISE(R.array.white_noise_list_v1, 0),

        V11_LULLABY(R.array.lullaby_name_list_v11, 0),
        V11_AUDIO_BOOK(R.array.audio_book_name_list_v11, R.array.audio_book_image_list_v11),
        V11_WHITE_NOISE(R.array.white_noise_list_v11, 0),

        // version 2
        V2_LULLABY(R.array.lullaby_name_list_v2, 0),
        V2_AUDIO_BOOK(R.array.audio_book_name_list_v2, R.array.audio_book_image_list_v2),
        V2_WHITE_NOISE(R.array.white_noise_list_v2, 0);

        private int nameListRes;
        private int imageListRes;

        public int getNameListRes() {
            return nameListRes;
        }

        public int getImageListRes() {
            return imageListRes;
        }

        MediaListType(int nameListRes, int imageListRes) {
            this.nameListRes = nameListRes;
            this.imageListRes = imageListRes;
        }

        /**
         * Maps the version strings "10", "11" and "20" to the V1, V11 and V2 lists for type 0
         * (lullaby), 2 (audio book) or 3 (white noise). Any other version falls back to V1. An
         * empty or null version, or any other type, returns null. Examples: ("11", 2) gives
         * V11_AUDIO_BOOK, ("15", 0) gives V1_LULLABY, and ("20", 10) gives null.
         */
        public static MediaListType fromVersionAndType(String version, int type) {
            MediaListType mediaListType = null;
            if (!TextUtils.isEmpty(version)) {
                int index = -1;
                switch (type) {
                    case 0:
                        switch (version) {
                            case "10":
                                index = 0;
                                break;
                            case "11":
                                index = 1;
                                break;
                            case "20":
                                index = 2;
                                break;
                        }

                        switch (index) {
                            case 0:
                                mediaListType = MediaListType.V1_LULLABY;
                                break;
                            case 1:
                                mediaListType = MediaListType.V11_LULLABY;
                                break;
                            case 2:
                                mediaListType = MediaListType.V2_LULLABY;
                                break;
                            default:
                                mediaListType = MediaListType.V1_LULLABY;
                                break;
                        }
                        break;
                    case 2:
                        switch (version) {
                            case "10":
                                index = 0;
                                break;
                            case "11":
                                index = 1;
                                break;
                            case "20":
                                index = 2;
                                break;
                        }

                        switch (index) {
                            case 0:
                                mediaListType = MediaListType.V1_AUDIO_BOOK;
                                break;
                            case 1:
                                mediaListType = MediaListType.V11_AUDIO_BOOK;
                                break;
                            case 2:
                                mediaListType = MediaListType.V2_AUDIO_BOOK;
                                break;
                            default:
                                mediaListType = MediaListType.V1_AUDIO_BOOK;
                                break;
                        }
                        break;
                    case 3:
                        switch (version) {
                            case "10":
                                mediaListType = MediaListType.V1_WHITE_NOISE;
                                break;
                            case "11":
                                mediaListType = MediaListType.V11_WHITE_NOISE;
                                break;
                            case "20":
                                mediaListType = MediaListType.V2_WHITE_NOISE;
                                break;
                            default:
                                mediaListType = MediaListType.V1_WHITE_NOISE;
                                break;
                        }
                        break;
                }
            }
            return mediaListType;
        }
    }


    //========================= Sync ====================================================================
    public synchronized void syncDevice(AudioMonitoringDevice device) {
        // The method is synchronized on the singleton, so syncs from handleMediaChange and from
        // other callers run one at a time. The built-in lists are refreshed before the holder is
        // touched.
        refreshCachedMusic(device);

        // A new MAC gets a fresh holder. A known one is refreshed from the device while busy, page
        // and type stay as they are, so a run in progress carries on.
        MediaHolder holder = getHolder(device.getDevice().getMacAddress());
        if (holder == null) {
            holder = new MediaHolder(device);

            holders.put(holder.getMac(), holder);
        } else {
            holder.setName(device.getDevice().getName());
            holder.setRegId(device.getDevice().getRegistrationId());
            holder.setLullabyTime(device.getGainLeft());
            holder.setAudioBookTime(device.getGainCenter());
            holder.setRecordingTime(device.getGainCenterSurround());
            holder.setTimeOffset(device.getExtraValue());
            holder.musicVersion = device.getMaxVolume();
        }

        // A busy holder is skipped; its pending run continues through the MQTT replies.
        if (!holder.isBusy()) {
            // check lullaby version. If not match, perform download list
            // cache lullaby
            int cachedLullabyTime = preferences.getTimestamp(10, holder.getMac());
            // The cache keys 10, 12 and 20 are the same numbers that are sent as the mode of
            // get_media_list.
            int cachedAudioBookTime = preferences.getTimestamp(12, holder.getMac());
            int cachedRecordTime = preferences.getTimestamp(20, holder.getMac());
            AppLog.debug("MediaManager", "current LulTime: " + cachedLullabyTime + ", audioTime: " + cachedAudioBookTime + ", recording time: " + cachedRecordTime);
            // check cached lullaby
            if (holder.getLullabyTime() != cachedLullabyTime) {
                holder.setType(10);
                requestMediaList(holder);
            } else if (holder.getAudioBookTime() != cachedAudioBookTime) {
                holder.setType(12);
                requestMediaList(holder);
            } else if (holder.getRecordingTime() != cachedRecordTime) {
                holder.setType(20);
                requestMediaList(holder);
            } else {
                holder.setBusy(false);
            }
        }
    }


    private void requestMediaList(MediaHolder holder) {
        AppLog.debug("MediaManager", "holder: " + holder.toString());

        // busy is set before sending so that a second sync cannot start a parallel run. Resetting
        // page makes parseMediaList clear old songs when the first page arrives.
        holder.setBusy(true);
        holder.setPosition(0);
        holder.resetRetryCount();
        holder.resetPage();

        // position has just been set to 0, so this always sends, for example,
        // "get_media_list&setup=0&mode=12".
        String command = String.format(Locale.US, "get_media_list&setup=%d&mode=%d", holder.getPosition(), holder.getType());
        sendCommand(holder.getRegId(), command);
    }

    public void sendCommand(String regId, String command) {
        AppLog.debug("MediaManager", "send_cmd=" + command);
        // Passing this as the callback routes the reply to onResponseWithValue or onResponse.
        MqttSessionManager.getInstance().publishCommand(regId, command, this);
    }

    @Override
    public void onResponseWithValue(String mac, String command, String value, String timestamp, String topic) {
        AppLog.debug("MediaManager", "onCommandResponse: mac=" + mac + "-command=" + command
                + "-value=" + value + "-time=" + timestamp + "-rawCmd=" + topic);

        if (command == null || value == null) {
            AppLog.error("MediaManager", "Value null");
            return;
        }

        MediaHolder holder = holders.get(mac);
        if (command.contains("get_media_list")) {
            SoundStatus status = SoundStatus.parse(value);
            // A reply that cannot be parsed, or error -1, ends the run without caching a
            // timestamp, so the next sync asks again.
            if (status == null || status.getError() == -1) {
                holder.setBusy(false);
            } else {
                holder.resetRetryCount();

                // The size the device reports is stored under the reply's mode and the MAC.
                SharedPreferenceManager.getInstance().setScopedInt(String.valueOf(status.getMode()), mac, status.getSize());
                this.parseMediaList(mac, status, holder);
            }
        }


        if (holders != null) {
            holders.put(mac, holder);
        }
    }

    @Override
    public void onResponse(String mac, String command, String cmdRawTimestamp, String topic) {
        // The log treats this callback as a timeout. Clearing busy lets the next syncDevice start
        // over. Songs saved so far stay, but no timestamp is cached for the type.
        AppLog.debug("MediaManager", "onCommandTimeout: mac: " + mac + ", command: " + command + ", time: " + cmdRawTimestamp + ", rawCmd: " + topic);
        MediaHolder holder = holders.get(mac);
        holder.setBusy(false);
        holder.resetRetryCount();

        if (holders != null) {
            holders.put(mac, holder);
        }
    }


    public void handleMediaChange(String mac, String command, String value, String time) {
        if (mac == null || value == null) {
            return;
        }

        // value is expected to be a JSON object with name, type, act and timestamp. A missing key
        // throws JSONException, which is caught, so no sync happens.
        if (command.equals("media_change")) {
            try {
                JSONObject json = new JSONObject(value);
                String name = json.getString("name");
                int type = json.getInt("type");
                int action = json.getInt("act");
                int time_stamp = json.getInt("timestamp");
                AudioMonitoringDevice device = (AudioMonitoringDevice) MqttSessionManager.getInstance().getDevice(mac);
                if (device != null) {
                    // Type 0 updates the lullaby time (getGainLeft) and type 2 the audio book time
                    // (getGainCenter). Other types only trigger a resync. syncDevice then finds
                    // the changed timestamp and requests that list.
                    if (type == 0) {
                        device.setGainLeft(time_stamp);
                    } else if (type == 2) {
                        device.setGainCenter(time_stamp);
                    }
                    syncDevice(device);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Handles a media notification: removes the song (event 55) or resets the recording (event 54),
     * then refreshes the projector settings and posts the notification as an event.
     *
     * @param notification
     */
    public void onNotification(HubbleNotification notification) {
        if (notification == null) {
            return;
        }

        String description = notification.getDescription();
        if (notification.getEventType() == 55) {
            // The song is removed by media type, by the id that ParamParser.extractId takes from
            // the registration id, and by the description as its name.
            SongDatabase.getInstance().deleteSong(String.valueOf(notification.getMediaType()), ParamParser.extractId(notification.getRegistrationId()), description);
        }

        if (notification.getEventType() == 54) {
            // The recording is looked up by the login email and the description, then set to
            // status 0.
            RecordingInfo recordingInfo = RecordDatabase.getInstance().getRecord(SharedPreferenceManager.getInstance().getStringOrEmpty(
                    "login_email"), description);
            if (recordingInfo != null) {
                recordingInfo.setStatus(0);
                RecordDatabase.getInstance().updateRecord(recordingInfo);
            }
        }

        // The null callback means the reply to this command is not handled by MediaManager.
        MqttSessionManager.getInstance().publishCommand(notification.getRegistrationId(), "get_projector_setting", null);
        LayoutConfig layoutConfig = new LayoutConfig();
        layoutConfig.setTitle(notification.getTitle());
        layoutConfig.setTitle(notification.getDescription());
        // LayoutConfig serves as the event payload: width carries the extra, offset the media
        // type, height the event type, and description the registration id.
        layoutConfig.setWidth(notification.getExtra());
        layoutConfig.setOffset(notification.getMediaType());
        layoutConfig.setHeight(notification.getEventType());
        layoutConfig.setDescription(notification.getRegistrationId());
        EventBus.getDefault().post(layoutConfig);

    }


    private void parseMediaList(String mac, SoundStatus status, MediaHolder holder) {
        if (status == null) {
            holder.setBusy(false);
            AppLog.error("MediaManager", "-3 value null, set busy false");
            return;
        }

        int error = status.getError();
        // Only codes 0, -11 and -12 carry data. Any other code goes to the final else branch,
        // which ends the run.
        if (error == 0 || error == -11 || error == -12) {
            AppLog.debug("MediaManager", "parse media list on device: %s, size: %d, type: %d, device music ver: %s", mac, status.getSize(), holder.getType(), holder.getMusicVersion());
            if (status.getSize() == 0) {
                // Size 0 means the device has no items of this type, so the local list is cleared
                // too.
                database.deleteSongsByType(holder.getType(), holder.getMac());
                LayoutConfig layoutConfig = new LayoutConfig();
                layoutConfig.setDescription(holder.getRegId());
                // Height 56 sits in the slot where onNotification puts the event type. Offset
                // carries the media type that changed.
                layoutConfig.setHeight(56);
                layoutConfig.setOffset(holder.getType());
                EventBus.getDefault().post(layoutConfig);
            } else if (status.getSize() > 0) {
                // The reply's setup and mode become the holder's position and type.
                holder.setPosition(status.getSetup());
                holder.setType(status.getMode());
                if (holder.getPage() == 0) {
                    // Only the first page of a run clears the old songs; the second page appends
                    // to it.
                    database.deleteSongsByType(holder.getType(), holder.getMac());
                }

                holder.nextPage();

                // deviceVersion, String songName, int type, String mac, String email
                for (int i = 0; i < status.getNames().size(); i++) {
                    database.saveSong(buildSongObject(holder.getMusicVersion(), status.getNames().get(i), status.getMode(), mac, loginEmail));
                }

                LayoutConfig layoutConfig = new LayoutConfig();
                layoutConfig.setDescription(holder.getRegId());
                layoutConfig.setHeight(56);
                layoutConfig.setOffset(holder.getType());
                EventBus.getDefault().post(layoutConfig);
            }
            AppLog.debug("MediaManager", "database_size: " + database.getSongsByType(status.getMode(), mac).size() + ", device_size: " + status.getSize() + ", page: " + holder.getPage() + ", max_page: 2");

            // khong co loi, database size nho hon device size, tuong duong van con chan trong
            if (status.getError() == 0 && (database.getSongsByType(status.getMode(), mac).size() < status.getSize()) && holder.getPage() < 2) {
                // Paging: a reply with error 0 asks for more while the database holds fewer songs
                // than the device reports and fewer than 2 pages have arrived. Example: the device
                // reports 30 and page one stores 20, so page becomes 1 and setup=20 is sent. After
                // page two, page is 2 and the run moves on even if the list is still short.
                String command = String.format(Locale.US, "get_media_list&setup=%d&mode=%d",
                        getNextPosition(status.getMode(), mac), status.getMode());
                sendCommand(holder.getRegId(), command);
            } else if (holder.getType() == 10) {
                // cache
                preferences.setTimestamp(holder.getType(), mac, status.getTimestamp());

                // next type
                holder.setType(12);

                // After type 10's timestamp is cached, the audio book list is requested only if
                // its time differs from the cached one for 12.
                if (holder.getAudioBookTime() != preferences.getTimestamp(holder.getType(), mac)) {
                    requestMediaList(holder);
                } else {
                    // The run ends here without checking recordings. The type 20 check in the next
                    // syncDevice covers them.
                    holder.setBusy(false);
                }
            } else if (holder.getType() == 12) {
                // cache
                preferences.setTimestamp(holder.getType(), mac, status.getTimestamp());

                //next type
                holder.setType(20);
                if (holder.getRecordingTime() != preferences.getTimestamp(holder.getType(), mac)) {
                    requestMediaList(holder);
                } else {
                    holder.setBusy(false);
                }
            } else {
                // Only type 20 caches its timestamp here. Any other mode ends the run without
                // caching.
                if (holder.getType() == 20) {
                    // cache
                    preferences.setTimestamp(holder.getType(), mac, status.getTimestamp());
                }
                // finish
                holder.setBusy(false);
            }
        } else {
            // Error codes other than 0, -11 and -12 leave the cache untouched, so the next sync
            // requests the same type again.
            holder.setBusy(false);
            AppLog.error("MediaManager", "error: " + error + ", no need to parse data");
        }
    }

    private int getNextPosition(int type, String mac) {
        // The next page starts at the number of songs of this type already stored for the MAC, or
        // 0 when there is no database.
        int size = database != null ? database.getSongsByType(type, mac).size() : 0;
        AppLog.debug("MediaManager", "nextPosition: " + size);
        return size;
    }

//========================= Sync ====================================================================

    class MediaHolder {
        /**
         * Per-device sync state, keyed by this MAC in holders. type is the list being fetched,
         * page counts the replies received in the current run, and busy marks a run awaiting
         * replies.
         */
        private String mac;
        private String name;
        private String regId;
        private int type;
        private int action;
        private int lullabyTime;
        private int audioBookTime;
        private int recordingTime;
        private int page;
        private int position;
        private boolean busy; // true: busy, false: not busy
        private int size;
        private String musicVersion;
        private int timeOffset;
        private int retryCount = 0;

        public void setType(int type) {
            this.type = type;
        }

        public void setRegId(String regId) {
            this.regId = regId;
        }

        public void setBusy(boolean busy) {
            this.busy = busy;
        }

        public void setLullabyTime(int lullabyTime) {
            this.lullabyTime = lullabyTime;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setAudioBookTime(int audioBookTime) {
            this.audioBookTime = audioBookTime;
        }

        public void setRecordingTime(int recordingTime) {
            this.recordingTime = recordingTime;
        }

        public void setTimeOffset(int timeOffset) {
            this.timeOffset = timeOffset;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public String getMac() {
            return mac;
        }

        public String getRegId() {
            return regId;
        }

        public int getType() {
            return type;
        }

        public int getLullabyTime() {
            return lullabyTime;
        }

        public int getAudioBookTime() {
            return audioBookTime;
        }

        public int getRecordingTime() {
            return recordingTime;
        }

        public int getPage() {
            return page;
        }

        public int getPosition() {
            return position;
        }

        public boolean isBusy() {
            return busy;
        }

        public String getMusicVersion() {
            return musicVersion;
        }

        /**
         * Copies the times and music version from the device. type, page and position start at 0
         * and busy starts false, so syncDevice can start a run right away.
         */
        public MediaHolder(AudioMonitoringDevice holder) {
            this.mac = holder.getDevice().getMacAddress();
            this.regId = holder.getDevice().getRegistrationId();
            this.name = holder.getDevice().getName();
            this.lullabyTime = holder.getGainLeft();
            this.audioBookTime = holder.getGainCenter();
            this.recordingTime = holder.getGainCenterSurround();
            this.musicVersion = holder.getMaxVolume();
        }

        private void nextPage() {
            page++;
        }

        private void resetPage() {
            page = 0;
        }

        private void resetRetryCount() {
            retryCount = 0;
        }

        @Override
        public String toString() {
            return "name: " + name
                    + ", regId: " + regId
                    + ", type: " + type
                    + ", action: " + action
                    + ", lullabyTime: " + lullabyTime
                    + ", audioBookTime: " + audioBookTime
                    + ", recordingTime: " + recordingTime
                    + ", musicVersion: " + musicVersion
                    + ", page: " + page
                    + ", position: " + position
                    + ", busy: " + busy
                    + ", size: " + size
                    + ", retry: " + retryCount;
        }

    }

    public interface MediaChangeListener {

    }
}
