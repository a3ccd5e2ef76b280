/*
 * Turns the device's "get_projector_setting" string, taken from the properties field, into typed
 * fields for an audio-monitoring device. reset() is the entry point: it calls one parser per key,
 * and most parsers assign their own field and return it, so in most cases a key whose text is
 * absent leaves the previous value in place. Values are cut out by regex through extractValue,
 * extractValueWithSpaces and extractListItem. reset ends by recomputing the enabled flag from the
 * parsed song name and device type. resetSettings() clears much of that state and marks the device
 * unavailable, and the nested SongObject carries one track and can be passed through a Parcel.
 */
package com.jalbebex.smartNursery.audioMonitoring.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.projector.talkback.TalkbackCallbacks;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Implements DeviceInfo and TalkbackCallbacks by mapping their accessors onto parsed settings
 * fields; the constructor hands the device and callback straight to ProfileItem, so the fields
 * hold Java defaults until reset() runs.
 */
public class AudioMonitoringDevice extends ProfileItem implements DeviceInfo, TalkbackCallbacks {

    private int mliValue;
    private int pulseTime;
    private int loopTime;
    private int motionTime;
    private String melody;
    private int voxLevel;
    private int volume;
    private int voiceThreshold;
    private int noiseFloor;
    private int voxDelay;
    private int muteLevel;
    /**
     * Here 0 doubles as "no reading": reset() only replaces temperature and humidity when the
     * parsed value is non-zero.
     */
    private int temperature = 0;
    private int humidity = 0;
    private int autoTriggerMode;
    private boolean tdsHdsEnabled;
    private int lowTalkThreshold;
    private int highTalkThreshold;
    private int lowHoldTime;
    private int highHoldTime;
    private int delayTime;
    private int displayStatus;
    private boolean autoSleepMode;
    private boolean autoMonitorEnabled;
    private String playlistName;
    private String maxVolume;
    private int talkbackMode;
    private int position;
    /**
     * Drives the song-name split in reset (0 gives local, 2 gives remote), and the values 3 and 13
     * decide between isEnabled and isRecordingType.
     */
    private int deviceType;
    /**
     * Not parsed from settings; only setSessionId changes it.
     */
    private int sessionId;
    /**
     * The four gain fields are filled from entries 0, 1, 2 and 4 of the tsp list by
     * parseTimeSlots.
     */
    private int gainLeft;
    private int gainRight;
    private int gainCenter;
    private int gainSurround;
    private int tdsValue;
    private String version;
    private String melodyName = null;
    private String localSongName = null;
    private String remoteSongName = null;
    private String songName = null;
    private int extraValue;
    private int whiteNoiseLevel;
    private String whenTime = null;
    /**
     * Recomputed at the end of every reset by updateListenFlag, so a value from setEnabled lasts
     * only until the next reset.
     */
    private boolean enabled;
    private boolean projectorOn;
    private boolean lightOn;

    public void setWhenTime(String whenTime) {
        this.whenTime = whenTime;
    }

    public void setWhiteNoiseLevel(int whiteNoiseLevel) {
        this.whiteNoiseLevel = whiteNoiseLevel;
    }

    public AudioMonitoringDevice(com.jalbebex.framework.api.response.DeviceInfo device, ProfileItem.Callback callback) {
        super(device, callback);
    }

    public String getWhenTime() {
        return whenTime;
    }

    public int getWhiteNoiseLevel() {
        return whiteNoiseLevel;
    }

    /**
     * Returns gainSurround, which is index 4 of the tsp list; gainCenter has its own getter.
     */
    public int getGainCenterSurround() {
        return gainSurround;
    }

    public int getExtraValue() {
        return extraValue;
    }

    public int getTemperature() {
        return temperature;
    }

    public String getSongName() {
        return songName;
    }

    /**
     * Passes deviceType as well as songName, so call it after reset has parsed both.
     */
    public String getCleanName() {
        return com.jalbebex.smartNursery.projector.Util.formatTrackName(deviceType, songName);
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public AudioMonitoringDevice setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isProjectorOn() {
        return projectorOn;
    }

    public boolean isLightOn() {
        return lightOn;
    }

    public void setLightOn(boolean lightOn) {
        this.lightOn = lightOn;
    }

    public int getMliValue() {
        return mliValue;
    }

    public int getPulseTime() {
        return pulseTime;
    }

    public AudioMonitoringDevice setMelody(String melody) {
        this.melody = melody;
        return this;
    }

    public String getMaxVolume() {
        return maxVolume;
    }

    public int getVoxLevel() {
        return voxLevel;
    }

    public int getVolume() {
        return volume;
    }

    public AudioMonitoringDevice setVolume(int volume) {
        this.volume = volume;
        return this;
    }

    public int getVoiceThreshold() {
        return voiceThreshold;
    }

    public void setVoiceThreshold(int voiceThreshold) {
        this.voiceThreshold = voiceThreshold;
    }

    public int getNoiseFloor() {
        return noiseFloor;
    }

    public void setNoiseFloor(int noiseFloor) {
        this.noiseFloor = noiseFloor;
    }

    public int getVoxDelay() {
        return voxDelay;
    }

    public void setVoxDelay(int voxDelay) {
        this.voxDelay = voxDelay;
    }

    public int getMuteLevel() {
        return muteLevel;
    }

    /**
     * The DeviceInfo accessors are served from parsed settings: count is the dst display status,
     * id is fixed at 0, reg id and server address both return the ipl playlist name, and the
     * random number is the ver token.
     */
    @Override
    public int getCount() {
        return displayStatus;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public String getRegId() {
        return playlistName;
    }

    @Override
    public String getServerAddress() {
        return playlistName;
    }

    /**
     * Reads through to the wrapped device's registration id instead of any parsed setting.
     */
    @Override
    public String getSessionKey() {
        return getDevice().getRegistrationId();
    }

    @Override
    public String getRandomNumber() {
        return version;
    }

    /**
     * Re-reads every field from the current settings string, so call it after properties has been
     * updated. The order of steps matters: songName and deviceType must both be parsed before the
     * local/remote split and before updateListenFlag, which use them.
     */
    @Override
    public void reset() {

        // When the value is non-zero, each parser is called a second time. A reading of exactly 0
        // is treated as absent: with tmp=0 the old temperature stays, so a reported 0 cannot
        // replace an earlier non-zero value.
        temperature = parseTemperature() == 0 ? temperature : parseTemperature();
        humidity = parseHumidity() == 0 ? humidity : parseHumidity();
        // Guarded by the literal "mel=", so a missing key keeps the previous names. The two
        // parsers can disagree: for "mel=Baby's Song,vol=3" melodyName becomes "Baby's Song" but
        // songName becomes "Baby", because the space-tolerant parser stops at the apostrophe.
        if (hasSetting("mel=")) {
            melodyName = parseMelodyName();
        }
        if (hasSetting("mel=")) {
            songName = parseMelody();
        }
        if (hasSetting("whn=")) {
            whenTime = parseWhenTime();
        }
        // From here on, most parsers assign their field themselves and return it. Assigning the
        // return value again changes nothing, and a token that fails to parse leaves the old
        // value.
        mliValue = parseMliLevel();
        pulseTime = parsePulseTime();
        loopTime = parseLoopTime();
        motionTime = parseMotionTime();
        // parseMelodyDecoded returns null when there is no mel= token, and in that case melody
        // keeps its previous value.
        melody = parseMelodyDecoded() == null ? melody : parseMelodyDecoded();
        voxLevel = parseVoxLevel();
        volume = parseVolume();
        voiceThreshold = parseVoiceThreshold();
        noiseFloor = parseNoiseFloor();
        voxDelay = parseVoxDelay();
        muteLevel = parseMuteLevel();
        autoTriggerMode = parseAutoTrigger();
        tdsHdsEnabled = parseTdsHdsEnabled();
        tdsValue = parseTds();
        lowTalkThreshold = parseLowTalkThreshold();
        highTalkThreshold = parseHighTalkThreshold();
        lowHoldTime = parseLowHoldTime();
        highHoldTime = parseHighHoldTime();
        delayTime = parseDelayTime();
        displayStatus = parseDisplayStatus();
        autoSleepMode = parseAutoSleep();
        autoMonitorEnabled = parseAutoMonitor();
        playlistName = parsePlaylistName();
        maxVolume = parseMaxVolume();
        talkbackMode = parseTalkbackMode();
        deviceType = parseDeviceType();
        position = parsePosition();
        whiteNoiseLevel = parseWhiteNoise();
        // Returns nothing because it writes the four gain fields directly.
        parseTimeSlots();

        // Only types 0 and 2 route the song name; any other type leaves both localSongName and
        // remoteSongName as they were.
        if (deviceType == 0) {
            localSongName = getSongName();
            remoteSongName = null;
        } else if (deviceType == 2) {
            remoteSongName = getSongName();
            localSongName = null;
        }

        // A null result means the pro (or mli) token is absent, so the previous flag is kept;
        // otherwise the string is compared with "on".
        projectorOn = parseProMode() == null ? projectorOn : parseProMode().equalsIgnoreCase("on");
        lightOn = parseMotionLightState() == null ? lightOn : parseMotionLightState().equalsIgnoreCase("on");
        version = parseVersion();
        // Must run last, once songName and deviceType are final for this pass.
        updateListenFlag();
    }

    /**
     * Enabled needs a non-empty song name and a device type other than 3 or 13. For example,
     * songName "Lullaby" with type 2 gives true, and with type 13 gives false.
     */
    public void updateListenFlag(){
        enabled = !TextUtils.isEmpty(songName) && deviceType != 3 && deviceType != 13;
    }

    /**
     * For a non-empty name this is the complement of the flag updateListenFlag computes: with a
     * song set, exactly one of the two is true, and with no song both are false.
     */
    public boolean isRecordingType() {
        return !TextUtils.isEmpty(songName) && (deviceType == 3 || deviceType == 13);
    }

    /**
     * Plain substring test on the raw settings; it is false when settings are missing or the query
     * is empty. With "mel=" the "=" is part of the test, so "mel" without a following "=" does not
     * count.
     */
    private boolean hasSetting(String setting) {
        String settings = properties.get("get_projector_setting");
        if (settings != null && !TextUtils.isEmpty(setting) && settings.contains(setting)) {
            return true;
        }
        return false;
    }

    /**
     * Reads tmp as a float and truncates toward zero, so "tmp=23.7" gives 23. A minus sign is not
     * in the value class [\w.], so "tmp=-3" does not match and the default "0" is used. A
     * non-numeric token is printed and also yields 0.
     */
    public int parseTemperature() {
        String settings = properties.get("get_projector_setting");
        int temperature = 0;
        if (settings != null) {
            String stemp = extractValue(settings, "tmp", "0");
            try {
                float value = Float.parseFloat(stemp);
                temperature = (int) value;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return temperature;
    }

    /**
     * Same float-then-truncate handling as parseTemperature for the hud key: "hud=55.9" gives 55,
     * and any failure returns 0, which reset treats as no reading.
     */
    public int parseHumidity() {
        String settings = properties.get("get_projector_setting");
        int humidity = 0;
        if (settings != null) {
            String stemp = extractValue(settings, "hud", "0");
            try {
                float value = Float.parseFloat(stemp);
                humidity = (int) value;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return humidity;
    }

    /**
     * Returns null when settings are missing or no mel= token follows. The masking is reversed
     * afterwards: "mel=Baby's Song,vol=3" gives the token "Baby999s_Song" and then "Baby's Song".
     * Underscores or the digits 999 that were in the original name also come back as spaces or
     * apostrophes.
     */
    public String parseMelodyName() {
        String settings = properties.get("get_projector_setting");
        String melModified = null;
        if (settings != null) {
            // Spaces and apostrophes are masked so the name matches as a single token
            settings = settings.trim();
            settings = settings.replaceAll(" ", "_");
            settings = settings.replaceAll("'", "999");

            String mel = extractValue(settings, "mel", null);

            if (mel != null) {
                melModified = mel.replaceAll("_", " ");
                melModified = melModified.replaceAll("999", "'");
            }
        }
        return melModified;
    }

    /**
     * Unlike parseMelodyName, this leaves spaces and hyphens unmasked. The value runs until the
     * first character outside word characters, whitespace, "-" or ".", so an apostrophe or comma
     * ends it: "mel=Baby's Song" yields "Baby".
     */
    public String parseMelody() {
        String settings = properties.get("get_projector_setting");
        String mel = null;
        if (settings != null) {
            mel = extractValueWithSpaces(settings, "mel", null);
        }

        return mel;
    }

    /**
     * Same space-tolerant extraction for the whn key. It returns null when the key or the settings
     * are absent, a case reset avoids by checking "whn=" first.
     */
    public String parseWhenTime() {
        String settings = properties.get("get_projector_setting");
        String mel = null;
        if (settings != null) {
            mel = extractValueWithSpaces(settings, "whn", null);
        }

        return mel;
    }

    /**
     * Maps the pro token to "on" only for "1"; any other token gives "off". It returns null when
     * no pro= token matches, which lets reset keep the earlier flag.
     */
    private String parseProMode() {
        String settings = properties.get("get_projector_setting");
        String proMode = null;
        if (settings != null) {
            String temp = extractValue(settings, "pro", null);
            if (temp != null) {
                proMode = temp.equalsIgnoreCase("1") ? "on" : "off";
            }
        }

        return proMode;
    }

    /**
     * Any mli token other than "0" counts as on, so "mli=2" gives "on"; the same token is also
     * parsed as a number into mliValue.
     */
    private String parseMotionLightState() {
        String settings = properties.get("get_projector_setting");
        String motionLightEnabled = null;
        if (settings != null) {
            String mli = extractValue(settings, "mli", null);
            if (mli != null) {
                motionLightEnabled = !mli.equalsIgnoreCase("0") ? "on" : "off";
            }
        }

        return motionLightEnabled;
    }

    // Returns the value following "key=" in the settings string, or defaultValue
    private String extractValue(String data, String key, String defaultValue) {
        // matches() must cover the whole string. The greedy leading (.*) makes the last "key="
        // win, and the value stops at the first character outside [\w.]. For "vol=5,snf=2" and key
        // "snf" the result is "2". The key is not anchored, so "xvol=" also satisfies key "vol".
        // Because "." excludes line terminators, a string containing a newline never matches and
        // the default is returned.
        Pattern pattern = Pattern.compile("(.*)(" + key + "=)([\\w.]+)(.*)");
        Matcher matcher = pattern.matcher(data);
        if (matcher.matches()) {
            return matcher.group(3);
        }

        return defaultValue;
    }

    private String extractValueWithSpaces(String data, String key, String defaultValue) {
        // Same whole-string match as extractValue, but the value class also allows whitespace and
        // "-". The value can therefore run past a space into the following text, stopping only at
        // a character such as ",", an apostrophe or "=".
        Pattern pattern = Pattern.compile("(.*)(" + key + "=)([\\w\\s\\-.]+)(.*)");
        Matcher matcher = pattern.matcher(data);
        if (matcher.matches()) {
            return matcher.group(3);
        }

        return defaultValue;
    }

    /**
     * A trailing comma is added first so that the final item also ends in one. Items are a
     * three-character key, "=", then word characters, spaces, dots, commas, hyphens or brackets
     * ending in a comma. Because commas are allowed, a match stretches to the last comma before
     * the next "=": "abc=1,tsp=[1, 2],vol=3," yields "abc=1,", then "tsp=[1, 2],", then "vol=3,".
     * The first item starting with key is returned without its trailing comma, or else
     * defaultValue.
     */
    private String extractListItem(String data, String key, String defaultValue) {
        String item = null;
        if (!data.endsWith(",")) {
            data = data + ",";
        }
        Pattern pattern = Pattern.compile("(\\w{3}=[\\w\\s.,\\-\\[\\]]*,)");
        Matcher matcher = pattern.matcher(data);

        while (matcher.find()) {
            item = matcher.group();
            if (item.startsWith(key)) {
                defaultValue = item;
                break;
            }
        }

        return defaultValue.endsWith(",") ? defaultValue.substring(0, defaultValue.length() - 1) : defaultValue;
    }

    /**
     * The integer parsers below share one pattern: a raw substring test on the key name, then
     * extractValue with a default. If the key text appears but no "key=token" matches, the default
     * is parsed and stored (here 0). If the token is not an integer, as in "mli=1.5", the error is
     * logged and mliValue keeps its old value.
     */
    private int parseMliLevel() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("mli")) {
            String temp = extractValue(settings, "mli", "0");
            try {
                mliValue = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return mliValue;
    }

    private int parseLoopTime() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("ltm")) {
            String temp = extractValue(settings, "ltm", "0");
            try {
                loopTime = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return loopTime;
    }

    private int parsePulseTime() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("ptm")) {
            String temp = extractValue(settings, "ptm", "0");
            try {
                pulseTime = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return pulseTime;
    }

    private int parseMotionTime() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("mtm")) {
            String temp = extractValue(settings, "mtm", "0");
            try {
                motionTime = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return motionTime;
    }

    /**
     * Repeats parseMelodyName's masking and unmasking exactly; reset stores its result in melody.
     */
    private String parseMelodyDecoded() {
        String settings = properties.get("get_projector_setting");
        String melModified = null;
        if (settings != null) {
            settings = settings.trim();
            settings = settings.replaceAll(" ", "_");
            settings = settings.replaceAll("'", "999");

            String mel = extractValue(settings, "mel", null);
            if (mel != null) {
                melModified = mel.replaceAll("_", " ");
                melModified = melModified.replaceAll("999", "'");
            }
        }

        return melModified;
    }

    private int parseVoxLevel() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("vox")) {
            String temp = extractValue(settings, "vox", "0");
            try {
                voxLevel = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return voxLevel;
    }

    private int parseVolume() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("vol")) {
            String temp = extractValue(settings, "vol", "0");
            try {
                volume = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return volume;
    }

    /**
     * Any value set through setWhiteNoiseLevel is overwritten on the next reset only when "wht"
     * appears in the settings.
     */
    private int parseWhiteNoise() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("wht")) {
            String temp = extractValue(settings, "wht", "0");
            try {
                whiteNoiseLevel = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return whiteNoiseLevel;
    }


    private int parseVoiceThreshold() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("vth")) {
            String temp = extractValue(settings, "vth", "0");
            try {
                voiceThreshold = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return voiceThreshold;
    }

    /**
     * This is the only integer parser whose fallback is 1: settings that contain "snf" without a
     * matching "snf=token" set noiseFloor to 1, not 0.
     */
    private int parseNoiseFloor() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("snf")) {
            String temp = extractValue(settings, "snf", "1");
            try {
                noiseFloor = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return noiseFloor;
    }

    private int parseVoxDelay() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("vox")) {
            String temp = extractValue(settings, "vox", "0");
            try {
                voxDelay = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return voxDelay;
    }

    private int parseMuteLevel() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("mut")) {
            String temp = extractValue(settings, "mut", "0");
            try {
                muteLevel = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return muteLevel;
    }

    private int parseAutoTrigger() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("atm")) {
            String temp = extractValue(settings, "atm", "0");
            try {
                autoTriggerMode = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return autoTriggerMode;
    }

    private boolean parseTdsHdsEnabled() {
        String settings = properties.get("get_projector_setting");
        // Both keys must be present; the flag is on only when both equal 1.
        if (settings != null && settings.contains("tds") && settings.contains("hds")) {
            // If either token fails to parse, the error is logged and the previous flag stays. For
            // example, tds=1,hds=0 gives false.
            String tds = extractValue(settings, "tds", "0");
            String hds = extractValue(settings, "hds", "0");
            try {
                tdsHdsEnabled = Integer.parseInt(tds) == 1 && Integer.parseInt(hds) == 1;
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return tdsHdsEnabled;
    }

    /**
     * Reads the same tds token as the combined flag but keeps its numeric value, so "tds=1" gives
     * tdsValue 1.
     */
    private int parseTds() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("tds")) {
            String temp = extractValue(settings, "tds", "0");
            try {
                tdsValue = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return tdsValue;
    }

    private int parseHighTalkThreshold() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("htt")) {
            String temp = extractValue(settings, "htt", "0");
            try {
                highTalkThreshold = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return highTalkThreshold;
    }

    private int parseLowTalkThreshold() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("ltt")) {
            String temp = extractValue(settings, "ltt", "0");
            try {
                lowTalkThreshold = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return lowTalkThreshold;
    }

    private int parseHighHoldTime() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("hht")) {
            String temp = extractValue(settings, "hht", "0");
            try {
                highHoldTime = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return highHoldTime;
    }

    private int parseDelayTime() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("dtm")) {
            String temp = extractValue(settings, "dtm", "0");
            try {
                delayTime = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return delayTime;
    }

    private int parseLowHoldTime() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("lht")) {
            String temp = extractValue(settings, "lht", "0");
            try {
                lowHoldTime = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return lowHoldTime;
    }

    /**
     * getCount reports this value.
     */
    private int parseDisplayStatus() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("dst")) {
            String temp = extractValue(settings, "dst", "0");
            try {
                displayStatus = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return displayStatus;
    }

    /**
     * Only "1" counts as on. There is no catch here, so a token such as "asm=1.5" makes parseInt
     * throw NumberFormatException out of reset, and the fields parsed after it in that pass are
     * not updated.
     */
    private boolean parseAutoSleep() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("asm")) {
            String temp = extractValue(settings, "asm", "0");
            autoSleepMode = Integer.parseInt(temp) == 1;
        }

        return autoSleepMode;
    }

    /**
     * Same uncaught parse as parseAutoSleep, for the ame key: "ame=1" enables, and any other
     * integer disables.
     */
    private boolean parseAutoMonitor() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("ame")) {
            String temp = extractValue(settings, "ame", "0");
            autoMonitorEnabled = Integer.parseInt(temp) == 1;
        }

        return autoMonitorEnabled;
    }

    /**
     * An absent or empty ipl token keeps the previous name instead of clearing it; the result also
     * serves getRegId and getServerAddress.
     */
    private String parsePlaylistName() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("ipl")) {
            String temp = extractValue(settings, "ipl", null);
            playlistName = TextUtils.isEmpty(temp) ? playlistName : temp;
        }

        return playlistName;
    }

    /**
     * When "mlv" appears but no mlv=token matches, the string "10" is stored. The token is kept as
     * text and is not checked to be numeric.
     */
    private String parseMaxVolume() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("mlv")) {
            String temp = extractValue(settings, "mlv", "10");
            maxVolume = temp;
        }

        return maxVolume;
    }

    /**
     * isTalkbackOn treats only mode 1 as on.
     */
    private int parseTalkbackMode() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("tlk")) {
            String temp = extractValue(settings, "tlk", "0");
            try {
                talkbackMode = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return talkbackMode;
    }

    /**
     * Parsed before reset uses deviceType for the song-name split and for updateListenFlag; a bad
     * token keeps the previous type.
     */
    private int parseDeviceType() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("typ")) {
            String temp = extractValue(settings, "typ", "0");
            try {
                deviceType = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return deviceType;
    }

    /**
     * The tsp value is a bracketed list, so it is cut out with extractListItem, which allows
     * commas, and then parsed with org.json after "tsp=" is removed. For "tsp=[10, 20, 30, 40,
     * 50]" the gains become left 10, right 20, center 30 and surround 50, and index 3 is not read.
     * If no tsp item is found, the default list sets the four gains to 0.
     */
    private void parseTimeSlots() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("tsp")) {
            String temp = extractListItem(settings, "tsp", "[0, 0, 0, 0, 0]");
            try {
                temp = temp.replace("tsp=", "");
                JSONArray tspArray = new JSONArray(temp);
                // five items are read (indexes 0..4), so five are needed
                if (tspArray.length() >= 5) {
                    gainLeft = tspArray.getInt(0);
                    gainRight = tspArray.getInt(1);
                    gainCenter = tspArray.getInt(2);
                    gainSurround = tspArray.getInt(4);
                }
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }
    }

    private int parsePosition() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("pos")) {
            String temp = extractValue(settings, "pos", "0");
            try {
                position = Integer.parseInt(temp);
            } catch (Exception e) {
                AppLog.error("AudioMonitoringDevice", e.getMessage());
            }
        }

        return position;
    }

    /**
     * Stores "" when "ver" appears without a matching ver=token. The substring test also passes
     * for any word that contains "ver".
     */
    private String parseVersion() {
        String settings = properties.get("get_projector_setting");
        if (settings != null && settings.contains("ver")) {
            version = extractValue(settings, "ver", "");
        }

        return version;
    }

    public int getLowTalkThreshold() {
        return lowTalkThreshold;
    }

    public void setLowTalkThreshold(int lowTalkThreshold) {
        this.lowTalkThreshold = lowTalkThreshold;
    }

    public int getHighTalkThreshold() {
        return highTalkThreshold;
    }

    public void setHighTalkThreshold(int highTalkThreshold) {
        this.highTalkThreshold = highTalkThreshold;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public int getDisplayStatus() {
        return displayStatus;
    }

    public boolean isAutoMonitor() {
        return autoMonitorEnabled;
    }

    public boolean isTalkbackOn() {
        return talkbackMode == 1;
    }

    public void setTalkbackMode(int mode) {
        this.talkbackMode = mode;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getGainLeft() {
        return gainLeft;
    }

    public void setGainLeft(int gainLeft) {
        this.gainLeft = gainLeft;
    }

    public int getGainCenter() {
        return gainCenter;
    }

    public void setGainCenter(int gainCenter) {
        this.gainCenter = gainCenter;
    }

    public int getTdsValue() {
        return tdsValue;
    }

    public void setTdsValue(int tdsValue) {
        this.tdsValue = tdsValue;
    }

    /**
     * Holds one track with its name, path, url, resolution, type, status, mac and email. Equality
     * is by name, and copies are made by a Parcel round trip.
     */
    public static class SongObject implements Parcelable {

        private int id;
        private String name;
        private String cleanName;
        private String url;
        private int resolution;
        private int type;
        private int status;
        private String mac;
        private boolean reloaded;
        private String path;
        private String email;

        /**
         * Delegates to copy(), so it never calls Object.clone.
         */
        @Override
        public Object clone() {
            return copy();
        }

        /**
         * Derives cleanName from type and name here; id, status and email stay 0 or null, and url
         * stays null until setUrl.
         */
        public SongObject(String name, String path, int res, int type, String mac, boolean isReloaded) {
            this.name = name;
            this.path = path;
            this.cleanName = com.jalbebex.smartNursery.projector.Util.formatTrackName(type, name);
            this.resolution = res;
            this.type = type;
            this.mac = mac;
            this.reloaded = isReloaded;
        }

        /**
         * Takes cleanName as given instead of recomputing it, so it can differ from
         * getFormattedName.
         */
        public SongObject(int id, String name, String cleanName, String path, String url, int resolution, int type, int status, String mac, String email , boolean isReloaded) {
            this.id = id;
            this.name = name;
            this.cleanName = cleanName;
            this.path = path;
            this.url = url;
            this.resolution = resolution;
            this.type = type;
            this.status = status;
            this.mac = mac;
            this.email = email;
            this.reloaded = isReloaded;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a
         * field means changing both, or unparceling and copy() will shift values into the wrong
         * fields.
         */
        protected SongObject(Parcel in) {
            id = in.readInt();
            name = in.readString();
            cleanName = in.readString();
            path = in.readString();
            url = in.readString();
            resolution = in.readInt();
            type = in.readInt();
            status = in.readInt();
            mac = in.readString();
            email = in.readString();
            reloaded = in.readByte() != 0;
        }

        /**
         * Parcelable needs this to rebuild instances, and copy() also uses it.
         */
        public static final Creator<SongObject> CREATOR = new Creator<SongObject>() {
            @Override
            public SongObject createFromParcel(Parcel in) {
                return new SongObject(in);
            }

            @Override
            public SongObject[] newArray(int size) {
                return new SongObject[size];
            }
        };

        public boolean isReloaded() {
            return reloaded;
        }

        public String getEmail() {
            return email;
        }

        public String getMac() {
            return mac;
        }

        public String getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public int getResolution() {
            return resolution;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Recomputed on each call from type and name, independent of the stored cleanName.
         */
        public String getFormattedName() {
            return com.jalbebex.smartNursery.projector.Util.formatTrackName(type, name);
        }

        /**
         * Drops the last four characters and appends ".png", so "lullaby.mp3" gives "lullaby.png".
         * A null name or one shorter than four characters gives null, and a name of exactly four
         * characters gives ".png".
         */
        public String getFileName() {
            if (name == null || name.length() < 4) {
                return null;
            }

            return name.substring(0, name.length() - 4) + ".png";
        }

        public int getType() {
            return type;
        }

        public int getStatus() {
            return status;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares names only, so two songs with the same name but different paths or types
            // are equal. It returns false whenever either name is null or empty, even when an
            // object is compared with itself. obj is cast without a type check, so it must be a
            // SongObject or null.
            if (TextUtils.isEmpty(name) || obj == null || TextUtils.isEmpty(((SongObject) obj).name)) {
                return false;
            }

            return name.equals(((SongObject) obj).name);
        }

        @Override
        public String toString() {
            return "id: " + id + ", name: " + name + ", clean name: " + cleanName + ", url: " + url + ", res: " + resolution
                    + ", type: " + type + ", mac: " + mac + ", is_reloaded: " + reloaded + ", email: " + email;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeString(cleanName);
            dest.writeString(path);
            dest.writeString(url);
            dest.writeInt(resolution);
            dest.writeInt(type);
            dest.writeInt(status);
            dest.writeString(mac);
            dest.writeString(email);
            // reloaded is written as one byte, 1 or 0, which matches the readByte() != 0 test in
            // the Parcel constructor.
            dest.writeByte((byte) (reloaded ? 1 : 0));
        }

        public void setResolution(int resolution) {
            this.resolution = resolution;
        }

        public SongObject copy() {
            // Serialises into a fresh Parcel, rewinds it with setDataPosition(0) so that reading
            // starts at the first field, rebuilds a new object through CREATOR, and then recycles
            // the Parcel.
            Parcel parcel = Parcel.obtain();
            writeToParcel(parcel, 0);

            parcel.setDataPosition(0);
            SongObject copy = CREATOR.createFromParcel(parcel);

            parcel.recycle();
            return copy;
        }

    }

    /**
     * Clears the main parsed fields to 0, null or false and marks the wrapped device unavailable.
     * songName, voiceThreshold, noiseFloor, voxDelay, muteLevel, the gains, playlistName,
     * maxVolume, version, whiteNoiseLevel and whenTime are left as they were, so a later reset
     * without mel= rebuilds enabled from the old songName.
     */
    public void resetSettings() {
        temperature = 0;
        humidity = 0;
        mliValue = 0;
        pulseTime = 0;
        loopTime = 0;
        motionTime = 0;
        melody = null;
        voxLevel = 0;
        volume = 0;
        autoTriggerMode = 0;
        tdsHdsEnabled = false;
        lowTalkThreshold = 0;
        highTalkThreshold = 0;
        lowHoldTime = 0;
        highHoldTime = 0;
        delayTime = 0;
        displayStatus = 0;
        enabled = false;
        projectorOn = false;
        lightOn = false;
        talkbackMode = 0;
        position = 0;
        deviceType = 0;
        getDevice().setAvailable(false);
    }

}
