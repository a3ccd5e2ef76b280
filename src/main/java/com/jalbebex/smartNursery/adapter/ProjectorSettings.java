/*
 * Keeps the latest projector state, parsed from the "get_projector_setting" text in the inherited
 * properties map, and hands it out through getters. reset refreshes the parsed fields by running
 * one parser per key, each finding "key=value" through extractSetting. Most parsers leave their
 * field at its previous value when the key is missing or its value won't parse. reset3 instead
 * zeroes the numeric and on/off state and marks the device unavailable. As a TalkbackCallbacks and
 * NurseryDevice, the class supplies the "ipl" address, the device registration id and the "ver"
 * value.
 */
package com.jalbebex.smartNursery.adapter;

import com.jalbebex.framework.api.response.DeviceInfo;
import com.jalbebex.smartNursery.projector.talkback.TalkbackCallbacks;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProjectorSettings extends ProfileItem implements TalkbackCallbacks, NurseryDevice {

    /**
     * After a reset, temperature and humidity start at 0 and then hold their last non-zero
     * reading.
     */
    private int temperature = 0;
    private int humidity = 0;
    /**
     * Assigned only when the response contains "mel=", and hasMelody is derived from whether it is
     * non-null.
     */
    private String melody = null;
    private int mliLevel;
    private int ptmValue;
    private int ltmValue;
    private int mtmValue;
    private String melodyName;
    private int voxLevel;
    private int volume;
    private int atmValue;
    private boolean tdsHdsEnabled;
    private int lttValue;
    private int httValue;
    private int lhtValue;
    private int hhtValue;
    private int dtmValue;
    private int dstValue;
    private boolean asmEnabled;
    private boolean ameEnabled;
    private boolean hasMelody;
    private boolean projectorOn;
    private boolean lightOn;
    private String ipAddress;
    private int talkbackType;
    private String firmwareVersion;

    public int getTemperature() {
        return temperature;
    }

    public int getHumidity() {
        return humidity;
    }

    public String getMelody() {
        return melody;
    }

    public boolean isMelodyActive() {
        return hasMelody;
    }

    public boolean isProjectorOn() {
        return projectorOn;
    }

    public boolean isLightOn() {
        return lightOn;
    }

    public int getMliLevel() {
        return mliLevel;
    }

    public int getPtmValue() {
        return ptmValue;
    }

    /**
     * These setters return this so calls can be chained, and the next reset overwrites any value
     * set here whenever the response carries that key.
     */
    public ProjectorSettings setPtmValue(int ptmValue) {
        this.ptmValue = ptmValue;
        return this;
    }

    public int getLtmValue() {
        return ltmValue;
    }

    public ProjectorSettings setLtmValue(int ltmValue) {
        this.ltmValue = ltmValue;
        return this;
    }

    public int getMtmValue() {
        return mtmValue;
    }

    public ProjectorSettings setMtmValue(int mtmValue) {
        this.mtmValue = mtmValue;
        return this;
    }

    public int getVoxLevel() {
        return voxLevel;
    }

    public int getVolume() {
        return volume;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * The talkback server address is the "ipl" value, which is null until a response carrying that
     * key has been parsed.
     */
    @Override
    public String getServerAddress() {
        return ipAddress;
    }

    @Override
    public String getSessionKey() {
        return getDevice().getRegistrationId();
    }

    /**
     * Supplies the value parsed from the "ver" key, the same one held as firmwareVersion.
     */
    @Override
    public String getRandomNumber() {
        return firmwareVersion;
    }

    /**
     * The default timer is the parsed "atm" value.
     */
    public int getTimerDefault() {
        return atmValue;
    }

    public ProjectorSettings(DeviceInfo deviceInfo, Callback mProfileItemCallback) {
        super(deviceInfo, mProfileItemCallback);
    }

    @Override
    public void reset() {

        // A parsed 0 counts as no reading, so the previous value is kept; a real reading of 0, or
        // of 0.4 (which truncates to 0), cannot replace a non-zero one. Each parser runs twice
        // here and reads the text afresh both times.
        temperature = parseTemperature() == 0 ? temperature : parseTemperature();
        humidity = parseHumidity() == 0 ? humidity : parseHumidity();
        // hasSetting calls contains on the response directly, so reset needs the setting text to
        // be present in properties. When that text lacks "mel=", melody keeps its value.
        if (hasSetting("mel=")) {
            melody = parseMelody();
        }
        // Most of these parsers write their field themselves and return it, so an absent key or an
        // unparsable value leaves the field as it was.
        mliLevel = parseMliLevel();
        ptmValue = parsePtm();
        ltmValue = parseLtm();
        mtmValue = parseMtm();
        // melodyName keeps its old value when no melody value is found.
        melodyName = parseMelodyName() == null ? melodyName : parseMelodyName();
        voxLevel = parseVox();
        volume = parseVolume();
        atmValue = parseAtm();
        tdsHdsEnabled = parseTdsHds();
        lttValue = parseLtt();
        httValue = parseHtt();
        lhtValue = parseLht();
        hhtValue = parseHht();
        dtmValue = parseDtm();
        dstValue = parseDst();
        asmEnabled = parseAsm();
        ameEnabled = parseAme();
        // ipAddress, and firmwareVersion below, keep their value when the key text is absent, but
        // become null when the key text is present without a matching "key=value".
        ipAddress = parseIpAddress();
        talkbackType = parseTalkback();

        // This runs after melody is refreshed so that the flag reflects the melody just parsed.
        hasMelody = melody != null;
        // A missing "pro" or "mli" keeps the previous on/off state. Otherwise "pro=1" means on,
        // and any "mli" other than "0", such as "mli=40", means on.
        projectorOn = parseProjectorPower() == null ? projectorOn : parseProjectorPower().equalsIgnoreCase("on");
        lightOn = parseLightState() == null ? lightOn : parseLightState().equalsIgnoreCase("on");
        firmwareVersion = parseFirmwareVersion();
    }

    /**
     * This is a plain substring test on the raw response, and callers include the "=" in the path.
     */
    private boolean hasSetting(String path) {
        String response = properties.get("get_projector_setting");
        return response.contains(path);
    }

    /**
     * The value is read as a float and cast, which truncates toward zero, so "tmp=23.8" gives 23.
     * A value starting with a minus sign fails the [\w.] pattern, so the "0" default is returned.
     */
    public int parseTemperature() {
        String response = properties.get("get_projector_setting");

        if (response != null) {
            String temp = extractSetting(response, "tmp", "0");
            try {
                return (int) Float.parseFloat(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Works like parseTemperature on the "hud" key: "hud=55.9" gives 55, and a failed parse prints
     * the stack trace and returns 0.
     */
    public int parseHumidity() {
        String response = properties.get("get_projector_setting");

        if (response != null) {
            String humidity = extractSetting(response, "hud", "0");
            try {
                return (int) Float.parseFloat(humidity);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public String parseMelody() {
        String response = properties.get("get_projector_setting");

        if (response != null) {
            // Spaces and apostrophes are masked so the melody name matches the word-only pattern
            response = response.trim();
            response = response.replaceAll(" ", "_");
            response = response.replaceAll("'", "999");
            String melody = extractSetting(response, "mel", null);
            if (melody != null) {
                // Undoing the masking restores the name: "mel=Twinkle Star" is captured as
                // "Twinkle_Star" and returned as "Twinkle Star".
                melody = melody.replaceAll("_", " ");
                melody = melody.replaceAll("999", "'");
                return melody;
            }
        }
        return null;
    }

    /**
     * Maps "pro=1" (in any case) to "on" and every other captured value to "off". A null result
     * means the key was not found, which reset reads as keeping the old state.
     */
    private String parseProjectorPower() {
        String response = properties.get("get_projector_setting");

        if (response != null) {
            String pro = extractSetting(response, "pro", null);
            if (pro != null) {
                return pro.equalsIgnoreCase("1") ? "on" : "off";
            }
        }
        return null;
    }

    private String parseLightState() {
        String response = properties.get("get_projector_setting");

        if (response != null) {
            String pro = extractSetting(response, "mli", null);
            if (pro != null) {
                // Here the test runs the other way: only "0" is off, and any other light level
                // counts as on.
                return pro.equalsIgnoreCase("0") ? "off" : "on";
            }
        }
        return null;
    }

    // Returns the value following "<setting>=" in the response, or the default when absent
    private String extractSetting(String response, String setting, String defaultValue) {
        // The leading (.*) is greedy, so when a key appears more than once the last occurrence
        // wins. The value stops at the first character outside letters, digits, underscore and
        // dot, so "vol=7,mli=3" yields "7" for vol. matches() must cover the whole text and "."
        // does not cross line breaks, so a multi-line response yields the default.
        Pattern pattern = Pattern.compile("(.*)(" + setting + "=)([\\w.]+)(.*)");
        Matcher matcher = pattern.matcher(response);
        if (matcher.matches()) {
            defaultValue = matcher.group(3);
        }
        return defaultValue;
    }

    private int parseMliLevel() {
        String response = properties.get("get_projector_setting");

        // The contains check is a loose substring test, and the actual value comes from
        // extractSetting. A value such as "3.5" fails parseInt and leaves mliLevel unchanged.
        if (response != null && response.contains("mli")) {
            String mli = extractSetting(response, "mli", "0");
            try {
                this.mliLevel = Integer.parseInt(mli);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mliLevel;
    }

    /**
     * This has the same shape as parseMliLevel, here for "ltm". The parsers for ptm, mtm, vox,
     * vol, atm, htt, ltt, hht, dtm, lht, dst and tlk repeat it, each with its own key and field.
     */
    private int parseLtm() {

        String response = properties.get("get_projector_setting");

        if (response != null && response.contains("ltm")) {
            String ltm = extractSetting(response, "ltm", "0");
            try {
                this.ltmValue = Integer.parseInt(ltm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ltmValue;

    }

    private int parsePtm() {

        String response = properties.get("get_projector_setting");

        if (response != null && response.contains("ptm")) {
            String ptm = extractSetting(response, "ptm", "0");
            try {
                this.ptmValue = Integer.parseInt(ptm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ptmValue;

    }

    private int parseMtm() {

        String response = properties.get("get_projector_setting");

        if (response != null && response.contains("mtm")) {
            String mtm = extractSetting(response, "mtm", "0");
            try {
                this.mtmValue = Integer.parseInt(mtm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mtmValue;

    }

    /**
     * This repeats parseMelody's masking on the same "mel" key, so melodyName and melody receive
     * the same text whenever a value is found.
     */
    private String parseMelodyName() {

        String response = properties.get("get_projector_setting");

        if (response != null) {
            response = response.trim();
            response = response.replaceAll(" ", "_");
            response = response.replaceAll("'", "999");
            String melody = extractSetting(response, "mel", null);
            if (melody != null) {
                melody = melody.replaceAll("_", " ");
                melody = melody.replaceAll("999", "'");

                return melody;
            }
        }
        return null;

    }

    private int parseVox() {

        String response = properties.get("get_projector_setting");
        if (response != null && response.contains("vox")) {
            String vox = extractSetting(response, "vox", "0");
            try {
                this.voxLevel = Integer.parseInt(vox);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return voxLevel;

    }

    private int parseVolume() {

        String response = properties.get("get_projector_setting");
        if (response != null && response.contains("vol")) {
            String vol = extractSetting(response, "vol", "0");
            try {
                this.volume = Integer.parseInt(vol);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return volume;

    }

    private int parseAtm() {

        String response = properties.get("get_projector_setting");
        if (response != null && response.contains("atm")) {
            String vol = extractSetting(response, "atm", "0");
            try {
                this.atmValue = Integer.parseInt(vol);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return atmValue;

    }

    private boolean parseTdsHds() {

        String response = properties.get("get_projector_setting");

        // Both keys must be present; otherwise, or if either value is not an integer, the previous
        // flag stays. For example, "tds=1" alone leaves the flag unchanged, while "tds=1,hds=0"
        // clears it.
        if (response != null && response.contains("tds") && response.contains("hds")) {
            String tds = extractSetting(response, "tds", "0");
            String hds = extractSetting(response, "hds", "0");
            try {
                int tdsLevel = Integer.parseInt(tds);
                int hdsLevel = Integer.parseInt(hds);
                // Enabled only when both values are 1.
                tdsHdsEnabled = tdsLevel == 1 && hdsLevel == 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tdsHdsEnabled;

    }

    private int parseHtt() {

        String response = properties.get("get_projector_setting");
        if (response != null && response.contains("htt")) {
            String tds = extractSetting(response, "htt", "0");
            try {
                this.httValue = Integer.parseInt(tds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return httValue;

    }

    private int parseLtt() {
        String response = properties.get("get_projector_setting");

        if (response != null && response.contains("ltt")) {
            String tds = extractSetting(response, "ltt", "0");
            try {
                this.lttValue = Integer.parseInt(tds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lttValue;
    }
    private int parseHht() {
        String response = properties.get("get_projector_setting");

        if (response != null && response.contains("hht")) {
            String tds = extractSetting(response, "hht", "0");
            try {
                this.hhtValue = Integer.parseInt(tds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hhtValue;
    }
    private int parseDtm() {
        String response = properties.get("get_projector_setting");

        if (response != null && response.contains("dtm")) {
            String tds = extractSetting(response, "dtm", "0");
            try {
                this.dtmValue = Integer.parseInt(tds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dtmValue;
    }
    private int parseLht() {
        String response = properties.get("get_projector_setting");

        if (response != null && response.contains("lht")) {
            String tds = extractSetting(response, "lht", "0");
            try {
                this.lhtValue = Integer.parseInt(tds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lhtValue;
    }

    private int parseDst() {

        String response = properties.get("get_projector_setting");
        if (response != null && response.contains("dst")) {
            String tds = extractSetting(response, "dst", "0");
            try {
                this.dstValue = Integer.parseInt(tds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dstValue;
    }

    private boolean parseAsm() {

        String response = properties.get("get_projector_setting");

        if (response != null && response.contains("asm")) {
            String asm = extractSetting(response, "asm", "0");
            // Only 1 enables. This call has no catch, so a captured value such as "1.0" makes
            // Integer.parseInt throw NumberFormatException, which propagates out of reset.
            asmEnabled = Integer.parseInt(asm) == 1;
        }

        return asmEnabled;
    }

    private boolean parseAme() {

        String response = properties.get("get_projector_setting");

        if (response != null && response.contains("ame")) {
            String ame = extractSetting(response, "ame", "0");
            // The same rule applies to "ame", and this flag decides whether the view holder's
            // music toggle sends commands.
            ameEnabled = Integer.parseInt(ame) == 1;
        }

        return ameEnabled;
    }

    private String parseIpAddress() {

        String response = properties.get("get_projector_setting");

        if (response != null && response.contains("ipl")) {
            ipAddress = extractSetting(response, "ipl", null);
        }

        return ipAddress;
    }

    private int parseTalkback() {

        String response = properties.get("get_projector_setting");

        if (response != null && response.contains("tlk")) {
            String tlk = extractSetting(response, "tlk", "0");
            try {
                this.talkbackType = Integer.parseInt(tlk);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return talkbackType;
    }

    private String parseFirmwareVersion() {
        String response = properties.get("get_projector_setting");

        if (response != null && response.contains("ver")) {
            firmwareVersion = extractSetting(response, "ver", null);
        }

        return firmwareVersion;
    }

    public boolean isTdsHdsEnabled() {
        return tdsHdsEnabled;
    }

    public int getLttValue() {
        return lttValue;
    }

    public int getHttValue() {
        return httValue;
    }

    public int getLhtValue() {
        return lhtValue;
    }

    public int getHhtValue() {
        return hhtValue;
    }

    public int getDtmValue() {
        return dtmValue;
    }

    public int getDstValue() {
        return dstValue;
    }

    public boolean isAmeEnabled() {
        return ameEnabled;
    }

    /**
     * Only type 1 counts as enabled, while 0 (the default) and any other value do not.
     */
    public boolean isTalkbackEnabled() {
        return talkbackType == 1;
    }

    /**
     * Clears the parsed state and marks the device unavailable, but leaves melody, ipAddress,
     * firmwareVersion, asmEnabled and ameEnabled as they were. The next reset recomputes hasMelody
     * from the kept melody.
     */
    public void reset3() {

        temperature = 0;
        humidity = 0;
        mliLevel = 0;
        ptmValue = 0;
        ltmValue = 0;
        mtmValue = 0;
        melodyName = null;
        voxLevel = 0;
        volume = 0;
        atmValue = 0;
        tdsHdsEnabled = false;
        lttValue = 0;
        httValue = 0;
        lhtValue = 0;
        hhtValue = 0;
        dtmValue = 0;
        dstValue = 0;
        talkbackType = 0;

        hasMelody = false;
        projectorOn = false;
        lightOn = false;
        getDevice().setAvailable(false);

    }
}
