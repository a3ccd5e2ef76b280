// Stands in for one nursery device's firmware on MQTT: keeps its state and answers the app's commands from it.
package standin.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One device, by model (registration id chars 0-5). Its state is a plain map of the keys the app
 * reads, set to plain defaults; every reply is rendered from it, and each set_* command changes it,
 * so the next get_* reports the change. Replies follow what the app's readers parse:
 * get_projector_setting a comma list of key=value (ProjectorSettings, AudioMonitoringDevice),
 * get_sys_info a JSON object (HumidifierStatus, AirPurifierStatus), get_noise_trigger key=value
 * (TriggerActivity), media commands JSON (SoundStatus, ResponseEntry), get_schedule Base64 of
 * 25-byte records (ScheduleActivity), set_* "0" on success and "-1" when refused.
 */
final class Device {

    /** Keys of get_projector_setting, in the order rendered; tsp is rendered from media_ts.*. */
    private static final String[] SETTING_KEYS = {"tmp", "hud", "mel", "pro", "mli", "ptm", "ltm", "mtm", "dtm",
            "vox", "vol", "atm", "tds", "hds", "htt", "ltt", "hht", "lht", "dst", "asm", "ame", "tlk", "vth", "snf",
            "mut", "mlv", "typ", "pos", "wht", "whn"};
    private static final String[] HUMIDIFIER_KEYS = {"power", "mist_level", "timer", "filter_timer", "hum_measure",
            "low_water", "hot_mist", "air_purification", "baby_mode", "hum_set", "controlling_hum", "nlight_level",
            "buzzer", "timer_left_hour", "timer_left_minute"};
    private static final String[] AIR_PURIFIER_KEYS = {"power", "fan_speed", "timer_left_hour", "timer_left_minute",
            "filter_timer", "ota_status", "air_quality", "uv_bulb", "uv_bulb_timer", "nlight_level", "buzzer",
            "child_lock", "operate_time"};
    /** Commands whose value= goes straight into one state key. */
    private static final Map<String, String> VALUE_KEYS = Map.ofEntries(
            Map.entry("set_mist_level", "mist_level"), Map.entry("set_hotmist", "hot_mist"),
            Map.entry("set_baby_mode", "baby_mode"), Map.entry("set_air_purification", "air_purification"),
            Map.entry("set_night_light_level", "nlight_level"), Map.entry("set_night_light", "nlight_level"),
            Map.entry("set_uv_bulb", "uv_bulb"), Map.entry("set_child_lock", "child_lock"),
            Map.entry("set_fan_speed", "fan_speed"), Map.entry("set_buzzer", "buzzer"),
            Map.entry("active_lullaby", "ame"), Map.entry("set_talkback_status", "tlk"));
    /** Commands whose setup= goes into one state key. */
    private static final Map<String, String> SETUP_KEYS = Map.of("set_spk_volume", "vol", "set_keytone", "mut");

    final String regId;
    final String model;
    final String mac;
    final Map<String, String> state = Collections.synchronizedMap(new LinkedHashMap<>());
    private final String firmware;

    Device(String regId, String firmware) {
        this.regId = regId;
        this.model = model(regId);
        this.mac = regId.substring(6, 18);
        this.firmware = firmware == null || firmware.isEmpty() ? "1.0.0" : firmware;
        reset();
    }

    /** The model a registration id plays, or null for those that have nothing on MQTT. */
    static String model(String regId) {
        if (regId == null || regId.length() < 26) {
            return null;
        }
        switch (regId.substring(0, 6)) {
            case "070005":
            case "070162":
            case "070163":
            case "070164":
                return "projector";
            case "070008":
            case "070013":
                return "humidifier";
            case "070014":
                return "air_purifier";
            case "070004":
                return "door_sensor";
            default:
                // 070009 scales and 0600xx thermometers are BLE
                return null;
        }
    }

    private void reset() {
        state.clear();
        state.put("version", firmware);
        state.put("buzzer", "1");
        if (model.equals("projector")) {
            String[] defaults = {"24", "45", "", "0", "0", "0", "0", "0", "0", "0", "2", "0", "0", "0", "30", "18",
                    "60", "30", "1", "0", "0", "0", "2", "5", "1", "10", "0", "0", "0", ""};
            for (int i = 0; i < SETTING_KEYS.length; i++) {
                state.put(SETTING_KEYS[i], defaults[i]);
            }
            state.put("noise.mel", "0");
            state.put("noise.pro", "0");
            state.put("noise.mli", "0");
            state.put("lullabies", "Lullaby1.wav,Lullaby2.wav,Lullaby3.wav");
            // built-in media (types 0 and 2) as the app's version-1 lists (mlv=10) name them
            state.put("media.0", "Lullaby1.wav,Lullaby2.wav,Lullaby3.wav");
            state.put("media.2", "AudioBook1.mp3,AudioBook2.mp3");
            state.put("media.10", "Lullaby1.mp3,Lullaby2.mp3,Lullaby3.mp3");
            state.put("media.3", "Rain.mp3,Ocean.mp3,Heartbeat.mp3");
            state.put("media.12", "Story1_ab.mp3,Story2_ab.mp3");
            state.put("media.20", "");
            state.put("media_ts.10", "1");
            state.put("media_ts.12", "1");
            state.put("media_ts.20", "1");
        } else if (model.equals("humidifier")) {
            String[] defaults = {"1", "2", "0", "0", "45", "0", "0", "0", "0", "50", "0", "0", "1", "0", "0"};
            for (int i = 0; i < HUMIDIFIER_KEYS.length; i++) {
                state.put(HUMIDIFIER_KEYS[i], defaults[i]);
            }
            state.put("schedule", "");
        } else if (model.equals("air_purifier")) {
            String[] defaults = {"1", "1", "0", "0", "0", "0", "1", "0", "0", "0", "1", "0", "0"};
            for (int i = 0; i < AIR_PURIFIER_KEYS.length; i++) {
                state.put(AIR_PURIFIER_KEYS[i], defaults[i]);
            }
        }
    }

    /** The port the app's log capture listens on; local_request_log names only the phone's address. */
    static final int LOG_PORT = 6024;

    /** The device's own log, one line per command it answered: what local_request_log sends. */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    /** The reply value to a command (the part after command= in the app's payload). */
    String answer(String command) {
        String value = reply(command);
        log.add(String.format("%tF %<tT %s %s -> %s", new java.util.Date(), regId, command, value));
        return value;
    }

    /**
     * local_request_log&value=PHONE_IP: the device connects to the phone on the log port and sends
     * its log (state, then the commands it answered), then closes; "-1" without an address.
     */
    private String sendLog(String phoneIp) {
        if (phoneIp == null || !phoneIp.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            return "-1";
        }
        List<String> lines = new ArrayList<>();
        lines.add("device " + regId + " mac " + mac + " version " + state.get("version"));
        synchronized (state) {
            state.forEach((k, v) -> lines.add("state " + k + "=" + v));
        }
        synchronized (log) {
            lines.addAll(log);
        }
        Thread sender = new Thread(() -> {
            for (int attempt = 0; attempt < 10; attempt++) {
                try (java.net.Socket socket = new java.net.Socket()) {
                    socket.connect(new java.net.InetSocketAddress(phoneIp, LOG_PORT), 2000);
                    java.io.OutputStream out = socket.getOutputStream();
                    for (String line : lines) {
                        out.write((line + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                    out.flush();
                    System.out.println("(device) " + regId + " sent its log (" + lines.size() + " lines) to " + phoneIp + ":" + LOG_PORT);
                    return;
                } catch (java.io.IOException e) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
            System.out.println("(device) " + regId + " could not reach " + phoneIp + ":" + LOG_PORT + " for its log");
        }, "device-log-" + regId);
        sender.setDaemon(true);
        sender.start();
        return "0";
    }

    private String reply(String command) {
        String[] parts = command.split("&");
        String name = parts[0];
        Map<String, String> p = new LinkedHashMap<>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                p.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
        }
        String value = p.get("value");
        if (name.equals("device_download_audio")) {
            // the file the device is told to fetch, with the md5 it is to check: download.<file> = md5
            state.put("download." + value, String.valueOf(p.get("md5sum")));
        }
        if (VALUE_KEYS.containsKey(name)) {
            String result = set(VALUE_KEYS.get(name), value);
            // the talkback status answers with the status itself
            return name.equals("set_talkback_status") && result.equals("0") ? value : result;
        }
        if (SETUP_KEYS.containsKey(name)) {
            return set(SETUP_KEYS.get(name), p.get("setup"));
        }
        boolean projector = model.equals("projector");
        switch (name) {
            case "get_version":
                return state.get("version");
            case "check_fw_upgrade":
                // a newer firmware the device has found (state fw.new) is named, else 0: none
                return state.getOrDefault("fw.new", "").isEmpty() ? "0" : state.get("fw.new");
            case "request_fw_upgrade":
                // the device takes the newer firmware it has found; 0 either way
                if (!state.getOrDefault("fw.new", "").isEmpty()) {
                    state.put("version", state.remove("fw.new"));
                }
                return "0";
            case "local_request_log":
                return sendLog(value);
            case "reset_factory":
                reset();
                return "0";
            case "power_on":
            case "power_off":
                // a projector's power is its dst (3: powered off), the other models' their power key
                return projector ? set("dst", name.equals("power_on") ? "1" : "3")
                        : set("power", name.equals("power_on") ? "1" : "0");
            case "get_projector_setting":
                return projector ? settings() : "-1";
            case "get_sys_info":
                return sysInfo();
            case "get_noise_trigger":
                return projector ? "mel=" + state.get("noise.mel") + ",pro=" + state.get("noise.pro")
                        + ",mli=" + state.get("noise.mli") + ",atm=" + state.get("atm") : "-1";
            case "get_session_key":
                return projector ? Talkback.sessionKey(this, p) : "-1";
            case "get_talkback_status":
                return projector ? state.get("tlk") : "-1";
            case "set_timer_setting":
            case "set_detection_setting":
            case "set_noise_trigger":
                return setList(name.equals("set_noise_trigger"), value);
            case "led_set":
                String mode = p.get("mode");
                return set("mli", "on".equals(mode) ? "1" : "off".equals(mode) ? "0" : mode);
            case "projector_set":
                return set("pro", "on".equals(value) ? "1" : "off".equals(value) ? "0" : null);
            case "get_lullaby_list":
                return projector ? state.get("lullabies") : "-1";
            case "lullaby_play":
                if (!projector || !names("lullabies").contains(value)) {
                    return "-1";
                }
                state.put("mel", value);
                return "0";
            case "lullaby_stop":
                return set("mel", "");
            case "media_play":
            case "media_stop":
            case "get_media_list":
            case "device_download_audio":
            case "del_media":
            case "white_noise_setting":
                return projector ? media(name, value, p.get("mode"), p.get("setup")) : "-1";
            case "set_timer":
                if (set("timer_left_hour", value).equals("-1")) {
                    return "-1";
                }
                state.put("timer_left_minute", "0");
                if (state.containsKey("timer")) {
                    // the first humidifier's timer is the time left in seconds (HumidifierControlFragment)
                    state.put("timer", String.valueOf(Long.parseLong(value) * 3600));
                }
                return "0";
            case "set_humidity_value":
                if (!state.containsKey("hum_set") || value == null || !value.matches("\\d+")) {
                    return "-1";
                }
                // 0 hands the humidity back to the device (automatic), a level sets it by hand
                if (!value.equals("0")) {
                    state.put("hum_set", value);
                }
                state.put("controlling_hum", value.equals("0") ? "0" : "1");
                return "0";
            case "clear_filter_life_timer":
                return set("filter_timer", "0");
            case "get_schedule":
                return state.containsKey("schedule") ? state.get("schedule") : "-1";
            case "schedule":
                return state.containsKey("schedule") ? schedule(p) : "-1";
            default:
                return "-1";
        }
    }

    private String set(String key, String value) {
        if (!state.containsKey(key) || value == null || !(value.isEmpty() ? key.equals("mel") : value.matches("-?\\d+"))) {
            return "-1";
        }
        state.put(key, value);
        return "0";
    }

    /** value=k=v[,k=v...]; the noise trigger keeps its own mel/pro/mli, its atm is the settings' atm. */
    private String setList(boolean trigger, String value) {
        if (value == null || value.isEmpty()) {
            return "-1";
        }
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : value.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                return "-1";
            }
            String key = pair.substring(0, eq);
            pairs.put(trigger && !key.equals("atm") ? "noise." + key : key, pair.substring(eq + 1));
        }
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            if (pair.getKey().equals("mel") || !state.containsKey(pair.getKey())
                    || !pair.getValue().matches("-?\\d+")) {
                return "-1";
            }
        }
        state.putAll(pairs);
        return "0";
    }

    /**
     * What the device publishes of itself after a change, as "name: value" in the form the app
     * reads for its model: its settings (projectors and audio monitors) or its system info
     * (humidifiers, air purifier); null for a door sensor, which reports events only.
     */
    String report() {
        return model.equals("projector") ? "get_projector_setting: " + settings()
                : model.equals("door_sensor") ? null : "get_sys_info: " + sysInfo();
    }

    private String settings() {
        StringBuilder out = new StringBuilder();
        for (String key : SETTING_KEYS) {
            out.append(key).append('=').append(state.get(key)).append(',');
        }
        out.append("tsp=[").append(state.get("media_ts.10")).append(", 0, ").append(state.get("media_ts.12"))
                .append(", 0, ").append(state.get("media_ts.20")).append("],");
        out.append("ipl=").append(Talkback.address(this)).append(',');
        return out.append("ver=").append(state.get("version")).toString();
    }

    private String sysInfo() {
        String[] keys = model.equals("humidifier") ? HUMIDIFIER_KEYS
                : model.equals("air_purifier") ? AIR_PURIFIER_KEYS : null;
        if (keys == null) {
            return "-1";
        }
        JsonObject json = new JsonObject();
        for (String key : keys) {
            // a key a test took away is one the device lacks: left out here, its set_* refused
            if (!state.containsKey(key)) {
                continue;
            }
            json.addProperty(key, Long.parseLong(state.get(key)));
        }
        return json.toString();
    }

    private List<String> names(String key) {
        String list = state.get(key);
        return list == null || list.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list.split(",")));
    }

    private String media(String name, String value, String mode, String setup) {
        JsonObject json = new JsonObject();
        String key = "media." + mode;
        List<String> names = names(key);
        if (name.equals("media_stop")) {
            state.put("mel", "");
            json.addProperty("error", 0);
            return json.toString();
        }
        if (mode == null || !mode.matches("\\d+")) {
            json.addProperty("error", -1);
            return json.toString();
        }
        if (name.equals("get_media_list")) {
            int from = setup != null && setup.matches("\\d+") ? Math.min(Integer.parseInt(setup), names.size()) : 0;
            JsonArray page = new JsonArray();
            names.subList(from, names.size()).forEach(page::add);
            json.addProperty("error", 0);
            json.add("name", page);
            json.addProperty("setup", from);
            json.addProperty("size", names.size());
            json.addProperty("mode", Integer.parseInt(mode));
            json.addProperty("timestamp", Long.parseLong(state.getOrDefault("media_ts." + mode, "0")));
            return json.toString();
        }
        int error = 0;
        if (value == null || value.isEmpty() || value.contains(",")) {
            error = -2;
        } else if (name.equals("media_play")) {
            error = names.contains(value) ? 0 : -4;
            if (error == 0) {
                state.put("mel", value);
                state.put("typ", mode);
                state.put("pos", String.valueOf(names.indexOf(value)));
                json.addProperty("pos", names.indexOf(value));
            }
        } else if (name.equals("white_noise_setting")) {
            error = names.contains(value) ? 0 : -4;
            if (error == 0) {
                state.put("whn", value);
            }
        } else if (name.equals("device_download_audio")) {
            error = names.contains(value) ? -15 : 0;
            if (error == 0) {
                names.add(value);
                changed(key, names, mode);
            }
        } else if (name.equals("del_media")) {
            error = names.remove(value) ? 0 : -4;
            if (error == 0) {
                changed(key, names, mode);
            }
        }
        json.addProperty("error", error);
        json.addProperty("name", value);
        json.addProperty("type", mode);
        return json.toString();
    }

    private void changed(String key, List<String> names, String mode) {
        state.put(key, String.join(",", names));
        if (state.containsKey("media_ts." + mode)) {
            state.put("media_ts." + mode, String.valueOf(System.currentTimeMillis() / 1000));
        }
    }

    /**
     * schedule&value=seconds&level=&setup=repeat&date=weekday&start_time=seconds&start_date=day
     * &end_date=day&sch_id=id: a duration of 0 deletes the entry, id 0 adds a new one.
     */
    private String schedule(Map<String, String> p) {
        for (String key : new String[]{"value", "level", "setup", "date", "start_time", "start_date", "end_date",
                "sch_id"}) {
            if (p.get(key) == null || !p.get(key).matches("-?\\d+")) {
                return "-1";
            }
        }
        int duration = Integer.parseInt(p.get("value"));
        int id = Integer.parseInt(p.get("sch_id"));
        byte[] old = Base64.getDecoder().decode(state.get("schedule"));
        ByteBuffer records = ByteBuffer.allocate(old.length + 25);
        boolean found = false;
        int maxId = 0;
        for (int at = 0; at + 25 <= old.length; at += 25) {
            int recordId = ByteBuffer.wrap(old, at, 4).getInt();
            maxId = Math.max(maxId, recordId);
            if (recordId == id) {
                found = true;
            } else {
                records.put(old, at, 25);
            }
        }
        if (duration <= 0 && !found) {
            return "-1";
        }
        if (duration > 0) {
            int start = Integer.parseInt(p.get("start_time"));
            records.putInt(id != 0 ? id : maxId + 1)
                    .put((byte) 1)
                    .put((byte) 0)
                    .put((byte) Integer.parseInt(p.get("setup")))
                    .putInt(duration)
                    .putInt(Integer.parseInt(p.get("start_date")))
                    .putInt(Integer.parseInt(p.get("end_date")))
                    .put((byte) 0)
                    .put((byte) (start % 3600 / 60))
                    .put((byte) (start / 3600))
                    .put((byte) Integer.parseInt(p.get("date")))
                    .put((byte) 0)
                    .put((byte) Integer.parseInt(p.get("level")));
        }
        state.put("schedule", Base64.getEncoder().encodeToString(Arrays.copyOf(records.array(), records.position())));
        return "0";
    }
}
