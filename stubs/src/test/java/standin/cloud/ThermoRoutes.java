// Cloud stand-in: the thermometer app's calendar routes (/v6/reminders, /v6/appointments), kept in memory per account.
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Medication reminders and appointments of each account. The server gives each new one its id
 * (reminder_id / appointment_id) and answers {status, message, data}; lists are of the caller's
 * account only. The repeat choices a reminder may take are the server's (types).
 * CloudServer hands every /v6/ call here with the account its api_key names.
 */
final class ThermoRoutes {

    private static final Map<CloudServer, ThermoRoutes> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    /** Hours between doses (0 = once) and how many more doses follow the first. */
    private static final int[] FREQUENCIES = {0, 4, 6, 8, 12, 24};
    private static final int[] CYCLES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    private static final Pattern REMINDER = Pattern.compile("^/v6/reminders/([^/]+)$");
    private static final Pattern PROFILE_REMINDERS = Pattern.compile("^/v6/reminders/profile/([^/]+)$");
    private static final Pattern APPOINTMENT = Pattern.compile("^/v6/appointments/([^/]+)$");

    /** account email → id → reminder / appointment JSON as stored. */
    private final Map<String, Map<String, JsonObject>> reminders = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> appointments = new LinkedHashMap<>();
    private long lastId;

    static ThermoRoutes of(CloudServer server) {
        return ALL.computeIfAbsent(server, s -> new ThermoRoutes());
    }

    /** The reply for one call; a refusal carries status, code and message (CloudServer sends it with that status). */
    synchronized JsonObject handle(String method, String path, String account, JsonObject body) {
        Matcher m;
        if (method.equals("GET") && path.equals("/v6/reminders/types")) {
            JsonObject types = new JsonObject();
            types.add("cycle", ints(CYCLES));
            types.add("frequency", ints(FREQUENCIES));
            return CloudServer.ok(types, null);
        } else if (method.equals("GET") && path.equals("/v6/reminders/user")) {
            return CloudServer.ok(list(of(reminders, account), null), null);
        } else if (method.equals("GET") && (m = PROFILE_REMINDERS.matcher(path)).matches()) {
            return CloudServer.ok(list(of(reminders, account), m.group(1)), null);
        } else if (method.equals("POST") && path.equals("/v6/reminders")) {
            return save(of(reminders, account), null, body, "reminder_id", "reminder_name", "Reminder saved");
        } else if (method.equals("PUT") && (m = REMINDER.matcher(path)).matches()) {
            return save(of(reminders, account), m.group(1), body, "reminder_id", "reminder_name", "Reminder updated");
        } else if (method.equals("DELETE") && (m = REMINDER.matcher(path)).matches()) {
            return delete(of(reminders, account), m.group(1), "Reminder deleted");
        } else if (method.equals("GET") && path.equals("/v6/appointments/user")) {
            return CloudServer.ok(list(of(appointments, account), null), "Success");
        } else if (method.equals("POST") && path.equals("/v6/appointments")) {
            return save(of(appointments, account), null, body, "appointment_id", "title", "Appointment saved");
        } else if (method.equals("PUT") && (m = APPOINTMENT.matcher(path)).matches()) {
            return save(of(appointments, account), m.group(1), body, "appointment_id", "title", "Appointment updated");
        } else if (method.equals("DELETE") && (m = APPOINTMENT.matcher(path)).matches()) {
            return delete(of(appointments, account), m.group(1), "Appointment deleted");
        }
        return CloudServer.error(404, "not_found", "No route for " + method + " " + path);
    }

    private static Map<String, JsonObject> of(Map<String, Map<String, JsonObject>> all, String account) {
        return all.computeIfAbsent(account, a -> new LinkedHashMap<>());
    }

    private static JsonArray list(Map<String, JsonObject> items, String profileId) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items.values()) {
            if (profileId == null || profileId.equals(CloudServer.str(o, "profile_id"))) {
                a.add(o.deepCopy());
            }
        }
        return a;
    }

    /** A new item (id null) gets the server's id; an update replaces the stored item of that id. */
    private JsonObject save(Map<String, JsonObject> items, String id, JsonObject body, String idKey, String nameKey, String message) {
        String name = CloudServer.str(body, nameKey);
        if (name == null || name.trim().isEmpty()) {
            return CloudServer.error(422, "missing_fields", nameKey + " is required");
        }
        if (id == null) {
            id = String.valueOf(lastId = Math.max(lastId + 1, System.currentTimeMillis()));
        } else if (!items.containsKey(id)) {
            return CloudServer.error(404, "not_found", "No " + idKey.replace("_id", "") + " " + id);
        }
        JsonObject stored = body.deepCopy();
        stored.remove("api_key");
        stored.addProperty(idKey, id);
        items.put(id, stored);
        return CloudServer.ok(stored.deepCopy(), message);
    }

    private static JsonObject delete(Map<String, JsonObject> items, String id, String message) {
        JsonObject gone = items.remove(id);
        if (gone == null) {
            return CloudServer.error(404, "not_found", "No item " + id);
        }
        return CloudServer.ok(gone, message);
    }

    private static JsonArray ints(int[] values) {
        JsonArray a = new JsonArray();
        for (int v : values) {
            a.add(v);
        }
        return a;
    }
}
