// Cloud stand-in: the media store (/v1/media...), audio-book covers and the recordings' upload storage, kept in memory.
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The store's catalogue (lullabies content_type 10, audio books 12), each item with its file, its
 * bytes (so size and md5 follow from them) and a cover picture. Routes:
 * GET /v1/media?content_type&page_no (1-based)&page_size&keyword: a page of the items of that type
 * whose title or file holds the keyword, as {status, total, contents[]};
 * POST /v1/media/{regId}/download {files[], file_type, content_type}: the covers of the named
 * pictures the catalogue has, as {content:[{url, filename}]};
 * GET /v1/media/files/{name}: an item's or cover's bytes (file_url, thumbnail_url, cover url);
 * POST /v1/uploads/audio_recording {fileName, registration_id}: an upload URL for a recording of a
 * device of the caller's; PUT /storage/recordings/{regId}/{fileName}: the storage takes the file's
 * bytes as sent;
 * DELETE /v1/devices/{regId}/audio_recording/{fileName}/?auth_token=device token: removes it.
 */
public final class MediaRoutes {

    private static final Map<CloudServer, MediaRoutes> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    private static final Pattern COVERS = Pattern.compile("^/v1/media/([^/]+)/download$");
    private static final Pattern FILE = Pattern.compile("^/v1/media/files/([^/]+)$");
    private static final Pattern STORAGE = Pattern.compile("^/storage/recordings/([^/]+)/([^/]+)$");
    private static final Pattern RECORDING = Pattern.compile("^/v1/devices/([^/]+)/audio_recording/([^/]+)/?$");

    /** One item of the catalogue. */
    static final class Item {
        final int type;
        final String title;
        final String file;
        final byte[] bytes;

        Item(int type, String title, String file) {
            this.type = type;
            this.title = title;
            this.file = file;
            StringBuilder text = new StringBuilder();
            // Each item's bytes are 200 UTF-8 text lines, each holding the title and a counter,
            // rather than audio, yet the file route serves them as audio/mpeg; the listing's size,
            // length and md5_checksum are all computed from this text.
            for (int i = 0; i < 200; i++) {
                text.append(title).append(' ').append(i).append('\n');
            }
            this.bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        }

        String cover() {
            return file.substring(0, file.length() - 4) + ".png";
        }
    }

    private final CloudServer cloud;
    private final List<Item> catalogue = new ArrayList<>();
    /** regId → file name → the bytes the storage took. */
    private final Map<String, Map<String, byte[]>> uploads = new LinkedHashMap<>();

    private MediaRoutes(CloudServer cloud) {
        this.cloud = cloud;
        String[] lullabies = {"Brahms Lullaby", "Twinkle Twinkle", "Rock a Bye Baby", "Hush Little Baby",
                "Baa Baa Black Sheep", "Lullaby1", "Sleep Baby Sleep"};
        for (String title : lullabies) {
            catalogue.add(new Item(10, title, title.replace(' ', '_') + ".mp3"));
        }
        String[] books = {"Story1", "Story2", "The Three Bears", "Goldilocks", "The Little Prince"};
        for (String title : books) {
            catalogue.add(new Item(12, title, title.replace(' ', '_') + "_ab.mp3"));
        }
    }

    public static MediaRoutes of(CloudServer cloud) {
        return ALL.computeIfAbsent(cloud, MediaRoutes::new);
    }

    /** The routes this class answers. */
    static boolean takes(String path) {
        return path.equals("/v1/media") || path.startsWith("/v1/media/") || path.startsWith("/storage/recordings/")
                || path.equals("/v1/uploads/audio_recording") || RECORDING.matcher(path).matches();
    }

    /** The recordings the storage holds for a device (file name → bytes), for tests and the device. */
    public synchronized Map<String, byte[]> uploads(String regId) {
        return new LinkedHashMap<>(uploads.getOrDefault(regId, Collections.emptyMap()));
    }

    /** The catalogue's md5 of an item's file, or null. */
    public synchronized String md5(String file) {
        for (Item item : catalogue) {
            if (item.file.equals(file)) {
                return md5(item.bytes);
            }
        }
        return null;
    }

    /**
     * The reply of one call: null when the bytes were sent here; a refusal carries status, code and
     * message. account: the api_key's account email, or null when the call gave no key.
     */
    synchronized JsonObject handle(HttpExchange ex, String method, String path, Map<String, String> q, String body,
                                   byte[] raw, String baseUrl, String account) throws IOException {
        Matcher m;
        if (method.equals("GET") && (m = FILE.matcher(path)).matches()) {
            byte[] bytes = bytes(m.group(1));
            if (bytes == null) {
                return CloudServer.error(404, "not_found", "No media file " + m.group(1));
            }
            sendBytes(ex, m.group(1).endsWith(".png") ? "image/png" : "audio/mpeg", bytes);
            return null;
        } else if (method.equals("PUT") && (m = STORAGE.matcher(path)).matches()) {
            Map<String, byte[]> files = uploads.get(m.group(1));
            if (files == null || !files.containsKey(m.group(2))) {
                return CloudServer.error(403, "forbidden", "No upload URL was given for " + path);
            }
            files.put(m.group(2), raw);
            return new JsonObject();
        } else if (method.equals("DELETE") && (m = RECORDING.matcher(path)).matches()) {
            String token = cloud.deviceToken(m.group(1));
            if (token == null || !token.equals(q.get("auth_token"))) {
                return CloudServer.error(401, "unauthorized", "Invalid device token");
            }
            Map<String, byte[]> files = uploads.get(m.group(1));
            if (files == null || files.remove(m.group(2)) == null) {
                return CloudServer.error(404, "not_found", "No recording " + m.group(2));
            }
            return CloudServer.ok(null);
        }
        if (account == null) {
            return CloudServer.error(401, "unauthorized", "Invalid api key");
        }
        if (method.equals("GET") && path.equals("/v1/media")) {
            return list(q, baseUrl);
        } else if (method.equals("POST") && (m = COVERS.matcher(path)).matches()) {
            return covers(body, baseUrl);
        } else if (method.equals("POST") && path.equals("/v1/uploads/audio_recording")) {
            JsonObject b = body == null || body.trim().isEmpty() ? new JsonObject()
                    : new JsonParser().parse(body).getAsJsonObject();
            String file = b.has("fileName") ? b.get("fileName").getAsString() : null;
            String regId = b.has("registration_id") ? b.get("registration_id").getAsString() : null;
            CloudDevice device = regId == null ? null : cloud.device(regId);
            if (file == null || file.isEmpty() || file.contains("/")) {
                return CloudServer.error(400, "invalid_file_name", "fileName is required");
            }
            if (device == null || !device.ownerEmail.equalsIgnoreCase(account)) {
                return CloudServer.error(404, "not_found", "No device " + regId + " in this account");
            }
            uploads.computeIfAbsent(regId, k -> new LinkedHashMap<>()).putIfAbsent(file, null);
            JsonObject data = new JsonObject();
            // percent-encoded as a storage service gives it (a name may hold spaces)
            data.addProperty("url", baseUrl + "/storage/recordings/" + regId + "/"
                    + URLEncoder.encode(file, "UTF-8").replace("+", "%20"));
            JsonObject reply = CloudServer.ok(null);
            reply.add("data", data);
            return reply;
        }
        return CloudServer.error(404, "not_found", "No route for " + method + " " + path);
    }

    private JsonObject list(Map<String, String> q, String baseUrl) {
        int type = number(q.get("content_type"), -1);
        int page = Math.max(1, number(q.get("page_no"), 1));
        int size = Math.max(1, number(q.get("page_size"), 20));
        String keyword = q.getOrDefault("keyword", "").trim().toLowerCase(Locale.US);
        List<Item> found = new ArrayList<>();
        for (Item item : catalogue) {
            if (item.type == type && (keyword.isEmpty() || item.title.toLowerCase(Locale.US).contains(keyword)
                    || item.file.toLowerCase(Locale.US).contains(keyword))) {
                found.add(item);
            }
        }
        JsonArray contents = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            Item item = found.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("title", item.title);
            o.addProperty("file", item.file);
            o.addProperty("size", String.format(Locale.US, "%.2f", item.bytes.length / 1024d));
            o.addProperty("length", String.valueOf(item.bytes.length / 100));
            o.addProperty("file_url", baseUrl + "/v1/media/files/" + item.file);
            o.addProperty("thumbnail_url", baseUrl + "/v1/media/files/" + item.cover());
            o.addProperty("md5_checksum", md5(item.bytes));
            contents.add(o);
        }
        JsonObject reply = CloudServer.ok(null);
        reply.addProperty("total", found.size());
        reply.add("contents", contents);
        return reply;
    }

    private JsonObject covers(String body, String baseUrl) {
        JsonObject b = body == null || body.trim().isEmpty() ? new JsonObject()
                : new JsonParser().parse(body).getAsJsonObject();
        int type = b.has("content_type") ? b.get("content_type").getAsInt() : -1;
        JsonArray content = new JsonArray();
        if (b.has("files") && b.get("files").isJsonArray()) {
            for (JsonElement name : b.getAsJsonArray("files")) {
                for (Item item : catalogue) {
                    if (item.type == type && item.cover().equals(name.getAsString())) {
                        JsonObject o = new JsonObject();
                        o.addProperty("url", baseUrl + "/v1/media/files/" + item.cover());
                        o.addProperty("filename", item.cover());
                        content.add(o);
                    }
                }
            }
        }
        JsonObject reply = CloudServer.ok(null);
        reply.add("content", content);
        return reply;
    }

    private byte[] bytes(String name) {
        for (Item item : catalogue) {
            if (item.file.equals(name)) {
                return item.bytes;
            }
            if (item.cover().equals(name)) {
                // a 1x1 PNG
                return java.util.Base64.getDecoder().decode(
                        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
            }
        }
        return null;
    }

    private static void sendBytes(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
