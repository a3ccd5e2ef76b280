// Cloud stand-in: the profile routes (/v1/profile, /v1/profiles, profile pictures), kept in memory per account.
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The people profiles of each account (scale and thermometer profiles alike):
 * GET /v1/profile lists them; POST /v1/profile creates one (the server gives its id) and answers
 * it as data[0]; PUT /v1/profile/{id} changes the fields the body carries (profile_settings as a
 * whole); DELETE /v1/profile/{id} and DELETE /v1/profiles {profiles:[ids]} remove them;
 * POST /v1/profile/{id}/picture (multipart, part "file") stores a picture, which is then served
 * without a key at the profile's picture_path. Replies are {status, data} like the rest of the
 * cloud; refusals carry status, code and message (CloudServer sends them with that status).
 * Request bodies reach here as the UTF-8 text CloudServer read; a picture's multipart body as
 * Latin-1 text (one char a byte), so its bytes are kept exactly.
 */
final class ProfileRoutes {

    private static final Map<CloudServer, ProfileRoutes> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    private static final Pattern PROFILE = Pattern.compile("^/v1/profile/([^/]+)$");
    private static final Pattern PICTURE = Pattern.compile("^/v1/profile/([^/]+)/picture$");
    private static final DateTimeFormatter UTC_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    /** The fields a profile body may set (besides profile_settings). */
    private static final String[] FIELDS = {"name", "dob", "height", "gender", "blood_group", "relation"};

    /** account email → profile id → profile JSON as stored. */
    private final Map<String, Map<String, JsonObject>> profiles = new LinkedHashMap<>();
    /** profile id → picture bytes and their media type. */
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Map<String, String> pictureTypes = new HashMap<>();
    private int nextId = 1;

    static ProfileRoutes of(CloudServer server) {
        return ALL.computeIfAbsent(server, s -> new ProfileRoutes());
    }

    /**
     * The reply for one call, or null when the reply (a picture) has been sent here. account is
     * the email the api_key names; null only for the picture download, which takes no key.
     */
    synchronized JsonObject handle(HttpExchange ex, String method, String path, String body, String baseUrl,
                                   String account) throws IOException {
        Matcher m;
        if (method.equals("GET") && (m = PICTURE.matcher(path)).matches()) {
            return sendPicture(ex, m.group(1));
        }
        Map<String, JsonObject> own = profiles.computeIfAbsent(account, a -> new LinkedHashMap<>());
        if (method.equals("GET") && path.equals("/v1/profile")) {
            JsonArray list = new JsonArray();
            for (JsonObject p : own.values()) {
                list.add(p.deepCopy());
            }
            return CloudServer.ok(list, null);
        } else if (method.equals("POST") && path.equals("/v1/profile")) {
            JsonObject b = json(body);
            if (b == null) {
                return CloudServer.error(400, "invalid_json", "Body is not a JSON object");
            }
            String name = CloudServer.str(b, "name");
            if (name == null || name.trim().isEmpty()) {
                return CloudServer.error(422, "missing_fields", "name is required");
            }
            JsonObject p = new JsonObject();
            String id = String.valueOf(nextId++);
            p.addProperty("id", id);
            String now = UTC_FORMAT.format(Instant.now());
            p.addProperty("createdAt", now);
            apply(p, b, now);
            own.put(id, p);
            return CloudServer.ok(array(p), "Profile created");
        } else if (method.equals("PUT") && (m = PROFILE.matcher(path)).matches()) {
            JsonObject p = own.get(m.group(1));
            if (p == null) {
                return CloudServer.error(404, "not_found", "No profile " + m.group(1) + " in this account");
            }
            JsonObject b = json(body);
            if (b == null) {
                return CloudServer.error(400, "invalid_json", "Body is not a JSON object");
            }
            String name = CloudServer.str(b, "name");
            if (name != null && name.trim().isEmpty()) {
                return CloudServer.error(422, "invalid_name", "name can't be blank");
            }
            apply(p, b, UTC_FORMAT.format(Instant.now()));
            return CloudServer.ok(array(p), "Profile updated");
        } else if (method.equals("DELETE") && (m = PROFILE.matcher(path)).matches()) {
            if (own.remove(m.group(1)) == null) {
                return CloudServer.error(404, "not_found", "No profile " + m.group(1) + " in this account");
            }
            pictures.remove(m.group(1));
            return CloudServer.ok(null, "Profile " + m.group(1) + " deleted");
        } else if (method.equals("DELETE") && path.equals("/v1/profiles")) {
            JsonObject b = json(body);
            JsonElement ids = b == null ? null : b.get("profiles");
            if (ids == null || !ids.isJsonArray()) {
                return CloudServer.error(400, "missing_profiles", "profiles is required");
            }
            int deleted = 0;
            for (JsonElement id : ids.getAsJsonArray()) {
                if (!id.isJsonNull() && own.remove(id.getAsString()) != null) {
                    pictures.remove(id.getAsString());
                    deleted++;
                }
            }
            return CloudServer.ok(null, deleted + " profiles deleted");
        } else if (method.equals("POST") && (m = PICTURE.matcher(path)).matches()) {
            JsonObject p = own.get(m.group(1));
            if (p == null) {
                return CloudServer.error(404, "not_found", "No profile " + m.group(1) + " in this account");
            }
            String[] file = filePart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (file == null) {
                return CloudServer.error(400, "missing_file", "A multipart part named file is required");
            }
            pictures.put(m.group(1), file[1].getBytes(StandardCharsets.ISO_8859_1));
            pictureTypes.put(m.group(1), file[0]);
            p.addProperty("picture_path", baseUrl + "/v1/profile/" + m.group(1) + "/picture");
            p.addProperty("updatedAt", UTC_FORMAT.format(Instant.now()));
            return CloudServer.ok(array(p), "Picture uploaded");
        }
        return CloudServer.error(404, "not_found", "No route for " + method + " " + path);
    }

    /** Copies the fields the body carries; profile_settings (string values) replaces the stored map. */
    private static void apply(JsonObject p, JsonObject b, String now) {
        for (String f : FIELDS) {
            if (b.has(f) && !b.get(f).isJsonNull()) {
                p.addProperty(f, b.get(f).getAsString());
            }
        }
        JsonElement s = b.get("profile_settings");
        if (s != null && s.isJsonObject()) {
            JsonObject settings = new JsonObject();
            for (Map.Entry<String, JsonElement> e : s.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonNull()) {
                    settings.addProperty(e.getKey(), e.getValue().getAsString());
                }
            }
            p.add("profile_settings", settings);
        }
        p.addProperty("updatedAt", now);
    }

    /** [content type, content] of the part named "file", or null. */
    private static String[] filePart(String contentType, String body) {
        int bi = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (bi < 0 || body == null) {
            return null;
        }
        String boundary = "--" + contentType.substring(bi + 9).replace("\"", "").trim();
        for (String part : body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end);
            if (!head.matches("(?is).*content-disposition:[^\r\n]*name=\"file\".*")) continue;
            String type = "application/octet-stream";
            Matcher t = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
            if (t.find()) {
                type = t.group(1);
            }
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return new String[] {type, content};
        }
        return null;
    }

    private JsonObject sendPicture(HttpExchange ex, String id) throws IOException {
        byte[] bytes = pictures.get(id);
        if (bytes == null) {
            return CloudServer.error(404, "not_found", "No picture for profile " + id);
        }
        ex.getResponseHeaders().set("Content-Type", pictureTypes.get(id));
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return null;
    }

    private static JsonObject json(String body) {
        if (body == null || body.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement el = new JsonParser().parse(body);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonArray array(JsonObject p) {
        JsonArray a = new JsonArray();
        a.add(p.deepCopy());
        return a;
    }
}
