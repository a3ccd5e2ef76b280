// Cloud stand-in: an in-memory HTTP server on localhost that answers the cloud REST calls the app makes.
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cloud stand-in. All state (accounts, devices, events, push apps) is held in memory; every reply
 * is built from it. Replies carry the app's envelope {"status":<http code>, ...} because the app's
 * BaseResponse.isSuccess() reads the body's "status". Errors are {"status","code","message"} with
 * the same HTTP status.
 */
public class CloudServer {

    /** Registration-id prefixes (model numbers) the app knows. */
    static final String[] MODEL_PREFIXES = {"070005", "070004", "070008", "070013", "070014", "070009",
            "070162", "070163", "070164", "060010", "060011"};
    private static final String[] MODEL_NAMES = {"Projector", "Door Sensor", "Humidifier", "Humidifier 2",
            "Air Purifier", "Scale", "Monitor 162", "Monitor 163", "Monitor 164", "Thermo Ear", "Thermo Touch"};

    /** Names the server gives alert codes (alert_name); codes not listed get "Alert <code>". */
    private static final Map<Integer, String> ALERT_NAMES = new HashMap<>();

    static {
        ALERT_NAMES.put(29, "Door opened");
        ALERT_NAMES.put(30, "Door closed");
        ALERT_NAMES.put(31, "Battery low");
        ALERT_NAMES.put(53, "Weight");
        ALERT_NAMES.put(60, "Sound detected");
        ALERT_NAMES.put(78, "Temperature");
        ALERT_NAMES.put(90, "Air quality");
    }

    /** Device events the cloud pushes to the account's phones when a device posts them (door, sound, air quality). */
    public static final Set<Integer> PUSHED_ALERTS = Set.of(29, 30, 31, 60, 90);

    /** Device status codes of check_status (see the report: 3 and 1 are what the app matches). */
    static final int STATUS_REGISTERED_TO_YOU = 3;
    static final int STATUS_REGISTERED_TO_OTHER = 2;
    static final int STATUS_WAITING = 6;
    static final int STATUS_UNKNOWN_ID = 1;

    private static final int DEFAULT_PAGE_SIZE = 10;
    private static final DateTimeFormatter UTC_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    static class Account {
        int id;
        String uuid;
        String name;
        String email;
        String password;
        String apiKey;
        boolean blocked;
        int resetRequests;
    }

    static class Event {
        int id;
        int alert;
        String value;
        String alertName;
        long time;
        String profileId;
    }

    static class App {
        int id;
        Account owner;
        String name;
        String deviceCode;
        String softwareVersion;
        String notificationType;
        String registrationId;
        String appUniqueId;
    }

    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, CloudDevice> devices = new LinkedHashMap<>();
    private final Map<Integer, App> apps = new LinkedHashMap<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private int nextAccountId = 1;
    private int nextDeviceId = 1;
    private int nextEventId = 1;
    private int nextAppId = 1;
    private volatile String countryCode = "DE";
    private volatile String storeVersion = System.getProperty("standin.store.version", "2.2.6");
    private volatile String mqttHost;
    private final Map<String, File> mqttFiles = new HashMap<>();
    private volatile boolean verbose;

    private HttpServer server;
    private ExecutorService executor;

    // ---------------------------------------------------------------- life cycle

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static CloudServer start(int port) throws IOException {
        CloudServer cloud = new CloudServer();
        cloud.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        cloud.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        });
        cloud.server.setExecutor(cloud.executor);
        cloud.server.createContext("/", cloud::handle);
        cloud.server.start();
        return cloud;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** "METHOD /path" of every request so far (query left out). */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    // ---------------------------------------------------------------- seeding API

    /** Registers an account as POST /v1/users/register.json would; returns its api key. */
    public synchronized String registerAccount(String name, String email, String password) {
        if (findAccount(name) != null || findAccount(email) != null) {
            throw new IllegalStateException("account name or email taken: " + name + " / " + email);
        }
        return newAccount(name, email, password).apiKey;
    }

    public synchronized void blockAccount(String emailOrName) {
        Account a = findAccount(emailOrName);
        if (a == null) {
            throw new IllegalArgumentException("no account " + emailOrName);
        }
        a.blocked = true;
    }

    /** The api key of an account (what login hands out). */
    public synchronized String apiKey(String emailOrName) {
        Account a = findAccount(emailOrName);
        return a == null ? null : a.apiKey;
    }

    /**
     * Adds (or re-registers) a device to the account of ownerEmail. registration_at is now. The
     * registration id is the 26-character id the app uses (MAC = characters 6..18).
     */
    public synchronized CloudDevice addDevice(String ownerEmail, String registrationId, String name, String firmwareVersion) {
        Account owner = findAccount(ownerEmail);
        if (owner == null) {
            throw new IllegalArgumentException("no account " + ownerEmail);
        }
        return registerDevice(owner, registrationId, name, firmwareVersion, defaultTimeZone());
    }

    /** Adds one device of every model the app knows to the account; returns them. */
    public synchronized List<CloudDevice> seedDevices(String ownerEmail) {
        List<CloudDevice> added = new ArrayList<>();
        for (int i = 0; i < MODEL_PREFIXES.length; i++) {
            // the same ids every run, so that a run's action lines can name them
            String regId = MODEL_PREFIXES[i] + String.format("02%02X%08X", i, nextDeviceId)
                    + String.format("%08X", 0x5EED0000 + i);
            added.add(addDevice(ownerEmail, regId, MODEL_NAMES[i], "01.00.00"));
        }
        return added;
    }

    /** All devices of all accounts. */
    public synchronized List<CloudDevice> devices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized CloudDevice device(String registrationId) {
        return devices.get(registrationId);
    }

    /** The plain device token (the one POST /v2/devices/events?device_token= takes). */
    public synchronized String deviceToken(String registrationId) {
        CloudDevice d = devices.get(registrationId);
        return d == null ? null : d.token;
    }

    /** Stores an event for a device as if it had posted it; returns the event id. */
    public synchronized int addEvent(String registrationId, int alert, String value, long timeMillis) {
        CloudDevice d = devices.get(registrationId);
        if (d == null) {
            throw new IllegalArgumentException("no device " + registrationId);
        }
        return newEvent(d, alert, value, timeMillis, null).id;
    }

    public synchronized int eventCount(String registrationId) {
        CloudDevice d = devices.get(registrationId);
        return d == null ? 0 : d.events.size();
    }

    /**
     * MQTT broker data handed out by /v1/users/certificates.json: the host and the three files,
     * which this server serves under /files/mqtt/.
     */
    public synchronized void setMqtt(String host, File caCrt, File clientCrt, File clientKey) {
        mqttHost = host;
        mqttFiles.put("ca.crt", caCrt);
        mqttFiles.put("client.crt", clientCrt);
        mqttFiles.put("client.key", clientKey);
    }

    /** Country code answered by GET /currency/me (default "DE"). */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /** The app's newest version, listed by the store page GET /store/apps/details (default "2.2.6"). */
    public void setStoreVersion(String storeVersion) {
        this.storeVersion = storeVersion;
    }

    // ---------------------------------------------------------------- HTTP

    private static class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final Pattern DEVICE_BASIC = Pattern.compile("^/v1/devices/([^/]+)/basic\\.json$");
    private static final Pattern DEVICE_STATUS = Pattern.compile("^/v1/devices/([^/]+)/check_status\\.json$");
    private static final Pattern DEVICE_EVENTS = Pattern.compile("^/v[12]/devices/([^/]+)/events\\.json$");
    private static final Pattern DEVICE = Pattern.compile("^/v1/devices/([^/]+)\\.json$");
    private static final Pattern DEVICE_EVENTS_SUMMARY = Pattern.compile("^/v2/devices/([^/]+)/events_summary\\.json$");
    private static final Pattern APP_NOTIFICATIONS = Pattern.compile("^/v1/apps/(\\d+)/register_notifications\\.json$");
    private static final Pattern APP_UNREGISTER = Pattern.compile("^/v1/apps/(\\d+)/unregister\\.json$");
    private static final Pattern MQTT_FILE = Pattern.compile("^/files/mqtt/(ca\\.crt|client\\.crt|client\\.key)$");

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.US);
            // The raw text, not URI.getPath(): a base URL with a trailing slash sends "//v1/...",
            // which URI reads as an authority.
            String raw = ex.getRequestURI().toString();
            int qi = raw.indexOf('?');
            String path = URLDecoder.decode(qi < 0 ? raw : raw.substring(0, qi), "UTF-8").replaceAll("/+", "/");
            Map<String, String> q = query(qi < 0 ? null : raw.substring(qi + 1));
            byte[] bytes = readBody(ex);
            String body = new String(bytes, StandardCharsets.UTF_8);
            requestLog.add(method + " " + path);
            if (verbose) {
                System.err.println("[cloud] " + method + " " + path);
            }
            Matcher m;
            JsonObject reply;
            if (method.equals("GET") && (m = MQTT_FILE.matcher(path)).matches()) {
                sendFile(ex, m.group(1));
                return;
            }
            if (method.equals("GET") && path.equals("/store/apps/details")) {
                // the app store's page of the app (id=package), with its newest version
                byte[] page = ("<html><body><h1>" + q.get("id") + "</h1><div>Current Version</div><span>"
                        + storeVersion + "</span></body></html>").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, page.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(page);
                }
                return;
            }
            synchronized (this) {
                if (method.equals("POST") && path.equals("/v1/users/register.json")) {
                    reply = userRegister(json(body));
                } else if (method.equals("POST") && path.equals("/v1/users/authentication_token.json")) {
                    reply = userLogin(json(body));
                } else if (method.equals("GET") && path.equals("/v1/users/me.json")) {
                    reply = userJson(auth(q, null));
                } else if (method.equals("POST") && path.equals("/v1/users/forgot_password.json")) {
                    reply = forgotPassword(json(body));
                } else if (method.equals("POST") && path.equals("/v1/users/me/change_password.json")) {
                    JsonObject b = json(body);
                    reply = changePassword(auth(q, b), b);
                } else if (method.equals("GET") && path.equals("/v1/users/certificates.json")) {
                    reply = certificates(auth(q, null));
                } else if (method.equals("GET") && path.equals("/v1/devices/own.json")) {
                    reply = ownDevices(auth(q, null));
                } else if (method.equals("POST") && path.equals("/v1/devices/register.json")) {
                    JsonObject b = json(body);
                    reply = deviceRegister(auth(q, b), b);
                } else if (method.equals("GET") && (path.equals("/v1/devices/get_device_token")
                        || path.equals("/v1/devices/get_device_token.json"))) {
                    reply = deviceToken(auth(q, null), q.get("registration_id"));
                } else if (method.equals("POST") && (m = DEVICE_BASIC.matcher(path)).matches()) {
                    JsonObject b = json(body);
                    reply = deviceBasic(auth(q, b), m.group(1), b);
                } else if (method.equals("GET") && (m = DEVICE_STATUS.matcher(path)).matches()) {
                    reply = checkStatus(auth(q, null), m.group(1));
                } else if (method.equals("GET") && path.startsWith("/v2/") && (m = DEVICE_EVENTS.matcher(path)).matches()) {
                    reply = getEvents(auth(q, null), m.group(1), q);
                } else if (method.equals("GET") && (m = DEVICE_EVENTS_SUMMARY.matcher(path)).matches()) {
                    reply = getEventsSummary(auth(q, null), m.group(1), q);
                } else if (method.equals("DELETE") && (m = DEVICE_EVENTS.matcher(path)).matches()) {
                    reply = deleteEvents(auth(q, null), m.group(1), q);
                } else if (method.equals("POST") && path.equals("/v2/devices/events")) {
                    reply = postEvents(q.get("device_token"), json(body));
                } else if (method.equals("DELETE") && (m = DEVICE.matcher(path)).matches()) {
                    reply = deleteDevice(auth(q, null), m.group(1));
                } else if (method.equals("GET") && path.equals("/currency/me")) {
                    reply = new JsonObject();
                    reply.addProperty("countryCode", countryCode);
                } else if (method.equals("POST") && path.equals("/v1/apps/register.json")) {
                    JsonObject b = json(body);
                    reply = appRegister(auth(q, b), b);
                } else if (method.equals("POST") && (m = APP_NOTIFICATIONS.matcher(path)).matches()) {
                    JsonObject b = json(body);
                    reply = appNotifications(auth(q, b), Integer.parseInt(m.group(1)), b);
                } else if (method.equals("DELETE") && (m = APP_UNREGISTER.matcher(path)).matches()) {
                    reply = appUnregister(auth(q, null), Integer.parseInt(m.group(1)));
                } else if (path.startsWith("/v6/")) {
                    reply = ThermoRoutes.of(this).handle(method, path, auth(q, null).email, json(body));
                    if (reply.has("code")) {
                        throw new HttpError(reply.get("status").getAsInt(), reply.get("code").getAsString(), reply.get("message").getAsString());
                    }
                } else if (path.startsWith("/v1/profile")) {
                    // a picture download takes no key; null: the picture has been sent
                    // a picture (multipart) as Latin-1 text: one char a byte, so its bytes come back exactly
                    reply = ProfileRoutes.of(this).handle(ex, method, path,
                            path.endsWith("/picture") ? new String(bytes, StandardCharsets.ISO_8859_1) : body, baseUrl(),
                            method.equals("GET") && path.endsWith("/picture") ? null : auth(q, null).email);
                    if (reply == null) {
                        return;
                    } else if (reply.has("code")) {
                        throw new HttpError(reply.get("status").getAsInt(), reply.get("code").getAsString(), reply.get("message").getAsString());
                    }
                } else if (MediaRoutes.takes(path)) {
                    // the store's media, covers and the recordings' storage; null: the bytes have been sent
                    reply = MediaRoutes.of(this).handle(ex, method, path, q, body, bytes,
                            baseUrl(), q.containsKey("api_key") ? auth(q, null).email : null);
                    if (reply == null) {
                        return;
                    } else if (reply.has("code")) {
                        throw new HttpError(reply.get("status").getAsInt(), reply.get("code").getAsString(), reply.get("message").getAsString());
                    }
                } else {
                    throw new HttpError(404, "not_found", "No route for " + method + " " + path);
                }
            }
            send(ex, 200, reply);
        } catch (HttpError e) {
            send(ex, e.status, error(e.status, e.code, e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, error(500, "internal_error", String.valueOf(e)));
        }
    }

    // ---------------------------------------------------------------- users

    private JsonObject userRegister(JsonObject b) throws HttpError {
        String name = str(b, "name");
        String email = str(b, "email");
        String password = str(b, "password");
        String confirmation = str(b, "password_confirmation");
        if (isEmpty(name) || isEmpty(email) || isEmpty(password)) {
            throw new HttpError(400, "missing_fields", "name, email and password are required");
        }
        if (confirmation != null && !confirmation.equals(password)) {
            throw new HttpError(400, "password_mismatch", "Password confirmation doesn't match password");
        }
        if (findAccount(name) != null) {
            throw new HttpError(422, "name_taken", "Name has already been taken");
        }
        if (findAccount(email) != null) {
            throw new HttpError(409, "email_taken", "Email has already been taken");
        }
        return userJson(newAccount(name, email, password));
    }

    private JsonObject userLogin(JsonObject b) throws HttpError {
        String login = str(b, "login");
        String password = str(b, "password");
        Account a = isEmpty(login) ? null : findAccount(login);
        if (a == null) {
            throw new HttpError(404, "not_found", "No account for " + login);
        }
        if (!a.password.equals(password)) {
            throw new HttpError(401, "invalid_credentials", "Invalid login or password");
        }
        if (a.blocked) {
            throw new HttpError(403, "account_blocked", "Account is blocked");
        }
        JsonObject data = new JsonObject();
        data.addProperty("authentication_token", a.apiKey);
        return ok(data);
    }

    private JsonObject userJson(Account a) {
        JsonObject data = new JsonObject();
        data.addProperty("id", a.id);
        data.addProperty("name", a.name);
        data.addProperty("email", a.email);
        data.addProperty("uuid", a.uuid);
        data.addProperty("authentication_token", a.apiKey);
        return ok(data);
    }

    private JsonObject forgotPassword(JsonObject b) throws HttpError {
        String login = str(b, "login");
        Account a = isEmpty(login) ? null : findAccount(login);
        if (a == null) {
            throw new HttpError(404, "not_found", "No account for " + login);
        }
        // No mail is sent, unlike the reset of the real service: the request is only counted in
        // resetRequests, and the reply text alone says instructions went out.
        a.resetRequests++;
        JsonObject reply = ok(null);
        reply.addProperty("data", "Reset password instructions sent to " + a.email);
        return reply;
    }

    private JsonObject changePassword(Account a, JsonObject b) throws HttpError {
        String current = str(b, "current_password");
        String password = str(b, "password");
        String confirmation = str(b, "password_confirmation");
        if (current == null || !current.equals(a.password)) {
            throw new HttpError(401, "invalid_password", "Current password is wrong");
        }
        if (isEmpty(password) || (confirmation != null && !confirmation.equals(password))) {
            throw new HttpError(400, "password_mismatch", "Password confirmation doesn't match password");
        }
        a.password = password;
        JsonObject data = new JsonObject();
        data.addProperty("email", a.email);
        data.addProperty("name", a.name);
        return ok(data);
    }

    private JsonObject certificates(Account a) throws HttpError {
        if (mqttHost == null) {
            throw new HttpError(404, "not_configured", "No MQTT broker configured");
        }
        JsonObject certs = new JsonObject();
        certs.addProperty("ca_crt", baseUrl() + "/files/mqtt/ca.crt");
        certs.addProperty("client_crt", baseUrl() + "/files/mqtt/client.crt");
        certs.addProperty("client_key", baseUrl() + "/files/mqtt/client.key");
        JsonObject data = new JsonObject();
        data.add("mqtt_certificates", certs);
        data.addProperty("mqtt_server_host", mqttHost);
        return ok(data);
    }

    // ---------------------------------------------------------------- devices

    private JsonObject ownDevices(Account a) {
        JsonArray list = new JsonArray();
        for (CloudDevice d : devices.values()) {
            if (d.ownerEmail.equalsIgnoreCase(a.email)) {
                list.add(deviceJson(d));
            }
        }
        return ok(list);
    }

    private JsonObject deviceRegister(Account a, JsonObject b) throws HttpError {
        String regId = str(b, "registration_id");
        if (regId != null && regId.matches("070009[0-9A-Fa-f]{12}")) {
            // a BLE scale registers through the phone by model and MAC; the cloud completes its id
            // (the one it already has for that MAC, else a new one)
            final String known = regId.toUpperCase(Locale.US);
            regId = devices.keySet().stream().filter(k -> k.startsWith(known)).findFirst()
                    .orElse(known + randomHex(4).toUpperCase(Locale.US));
        }
        if (!validRegistrationId(regId)) {
            throw new HttpError(422, "invalid_registration_id", "Unknown registration id " + regId);
        }
        String name = str(b, "name");
        String fw = str(b, "firmware_version");
        float tz = defaultTimeZone();
        String tzText = str(b, "time_zone");
        if (tzText != null) {
            try {
                tz = Float.parseFloat(tzText.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        CloudDevice d = registerDevice(a, regId, isEmpty(name) ? regId.substring(6, 18) : name, fw, tz);
        JsonObject data = new JsonObject();
        data.addProperty("id", d.id);
        data.addProperty("registration_id", d.registrationId);
        data.addProperty("auth_token", d.token);
        return ok(data);
    }

    private JsonObject deviceBasic(Account a, String id, JsonObject b) throws HttpError {
        CloudDevice d = ownedDevice(a, id);
        String name = str(b, "name");
        if (name != null) {
            if (name.trim().isEmpty()) {
                throw new HttpError(400, "invalid_name", "Name can't be blank");
            }
            d.name = name;
        }
        return ok(deviceJson(d));
    }

    private JsonObject deleteDevice(Account a, String id) throws HttpError {
        CloudDevice d = ownedDevice(a, id);
        devices.remove(d.registrationId);
        JsonObject reply = ok(null);
        reply.addProperty("message", "Device " + d.registrationId + " removed");
        return reply;
    }

    private JsonObject checkStatus(Account a, String regId) {
        CloudDevice d = devices.get(regId);
        int status;
        if (d != null) {
            status = d.ownerEmail.equalsIgnoreCase(a.email) ? STATUS_REGISTERED_TO_YOU : STATUS_REGISTERED_TO_OTHER;
        } else {
            status = validRegistrationId(regId) ? STATUS_WAITING : STATUS_UNKNOWN_ID;
        }
        JsonObject data = new JsonObject();
        data.addProperty("device_status", status);
        data.addProperty("registration_id", regId);
        return ok(data);
    }

    private JsonObject deviceToken(Account a, String regId) throws HttpError {
        if (isEmpty(regId)) {
            throw new HttpError(400, "missing_registration_id", "registration_id is required");
        }
        CloudDevice d = devices.get(regId);
        if (d == null || !d.ownerEmail.equalsIgnoreCase(a.email)) {
            throw new HttpError(404, "not_found", "No device " + regId + " in this account");
        }
        JsonObject data = new JsonObject();
        data.addProperty("encryptedAuthToken", encryptToken(d.token, d.registrationId));
        return ok(data);
    }

    /**
     * The app decrypts with AES/CBC/NoPadding, key = bytes of registrationId[2..18), IV = the first
     * 16 bytes of the URL-safe Base64 text (fw/api/response/AuthTokenResponse). The token is 32
     * ASCII characters, so no padding is needed and the app gets it back exactly.
     */
    static String encryptToken(String token, String registrationId) {
        try {
            byte[] key = registrationId.substring(2, 18).getBytes(StandardCharsets.US_ASCII);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] plain = token.getBytes(StandardCharsets.US_ASCII);
            byte[] enc = cipher.doFinal(plain);
            byte[] out = new byte[16 + enc.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(enc, 0, out, 16, enc.length);
            return Base64.getUrlEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- events

    private JsonObject getEvents(Account a, String id, Map<String, String> q) throws HttpError {
        CloudDevice d = ownedDevice(a, id);
        Set<Integer> alerts = intSet(q.get("alerts"));
        Set<Integer> codes = intSet(q.get("event_code"));
        String profileId = q.get("profile_id");
        long after = q.containsKey("after_start_time") ? parseTime(q.get("after_start_time")) : Long.MIN_VALUE;
        long before = q.containsKey("before_start_time") ? parseTime(q.get("before_start_time")) : Long.MAX_VALUE;
        int size = intParam(q, "size", DEFAULT_PAGE_SIZE);
        int page = intParam(q, "page", 0);
        if (size <= 0) {
            size = DEFAULT_PAGE_SIZE;
        }
        if (page < 0) {
            page = 0;
        }
        List<Event> matched = new ArrayList<>();
        for (Event e : d.events) {
            if (alerts != null && !alerts.contains(e.alert)) continue;
            if (codes != null && !codes.contains(e.alert)) continue;
            if (profileId != null && !profileId.equals(e.profileId)) continue;
            if (e.time < after || e.time >= before) continue;
            matched.add(e);
        }
        // newest first
        matched.sort((x, y) -> x.time != y.time ? Long.compare(y.time, x.time) : Integer.compare(y.id, x.id));
        JsonArray list = new JsonArray();
        for (int i = page * size; i < Math.min(matched.size(), (page + 1) * size); i++) {
            Event e = matched.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id);
            o.addProperty("alert", e.alert);
            o.addProperty("value", e.value);
            o.addProperty("alert_name", e.alertName);
            o.addProperty("time_stamp", UTC_FORMAT.format(Instant.ofEpochMilli(e.time)));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total_events", matched.size());
        data.addProperty("total_pages", (matched.size() + size - 1) / size);
        data.add("events", list);
        return ok(data);
    }

    /**
     * The daily air-quality summary of one month (page = month 1-12 of this year, UTC days; 0 or
     * none: this month): per day with events, the count of its air-quality events (alert 90) by
     * value, 0 "Very Good", 1 "Good", 2 "Bad", as {dataDaily: {Summary: [{day, values: [{dayOfYear,
     * data: "{Total: {...}}"}]}]}} (data is JSON text).
     */
    private JsonObject getEventsSummary(Account a, String id, Map<String, String> q) throws HttpError {
        CloudDevice d = ownedDevice(a, id);
        if (q.containsKey("time_window") && !"daily".equals(q.get("time_window"))) {
            throw new HttpError(400, "bad_time_window", "time_window must be daily");
        }
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneOffset.UTC);
        int month = intParam(q, "page", 0);
        if (month < 0 || month > 12) {
            throw new HttpError(400, "bad_page", "page is a month, 1 to 12");
        }
        java.time.YearMonth ym = java.time.YearMonth.of(today.getYear(), month == 0 ? today.getMonthValue() : month);
        java.util.TreeMap<String, int[]> days = new java.util.TreeMap<>();
        for (Event e : d.events) {
            java.time.LocalDate day = Instant.ofEpochMilli(e.time).atZone(java.time.ZoneOffset.UTC).toLocalDate();
            if (e.alert != 90 || !java.time.YearMonth.from(day).equals(ym) || e.value == null
                    || !e.value.trim().matches("[012]")) {
                continue;
            }
            days.computeIfAbsent(day.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE), k -> new int[3])
                    [Integer.parseInt(e.value.trim())]++;
        }
        JsonArray summary = new JsonArray();
        for (Map.Entry<String, int[]> day : days.entrySet()) {
            JsonObject total = new JsonObject();
            total.addProperty("Very Good", day.getValue()[0]);
            total.addProperty("Good", day.getValue()[1]);
            total.addProperty("Bad", day.getValue()[2]);
            JsonObject data = new JsonObject();
            data.add("Total", total);
            JsonObject value = new JsonObject();
            value.addProperty("dayOfYear", day.getKey());
            value.addProperty("data", data.toString());
            JsonArray values = new JsonArray();
            values.add(value);
            JsonObject item = new JsonObject();
            item.addProperty("day", day.getKey());
            item.add("values", values);
            summary.add(item);
        }
        JsonObject holder = new JsonObject();
        holder.add("Summary", summary);
        JsonObject reply = ok(null);
        reply.add("dataDaily", holder);
        return reply;
    }

    private JsonObject deleteEvents(Account a, String id, Map<String, String> q) throws HttpError {
        CloudDevice d = ownedDevice(a, id);
        Set<Integer> ids = intSet(q.get("event_ids"));
        if (ids == null) {
            throw new HttpError(400, "missing_event_ids", "event_ids is required");
        }
        int before = d.events.size();
        d.events.removeIf(e -> ids.contains(e.id));
        JsonObject reply = ok(null);
        reply.addProperty("message", (before - d.events.size()) + " events deleted");
        return reply;
    }

    private JsonObject postEvents(String token, JsonObject b) throws HttpError {
        CloudDevice d = null;
        for (CloudDevice c : devices.values()) {
            if (c.token.equals(token)) {
                d = c;
            }
        }
        if (d == null) {
            throw new HttpError(401, "invalid_device_token", "Invalid device token");
        }
        JsonArray events = b.has("events") && b.get("events").isJsonArray() ? b.getAsJsonArray("events") : null;
        if (events == null) {
            throw new HttpError(400, "missing_events", "events is required");
        }
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement el : events) {
            if (!el.isJsonObject() || str(el.getAsJsonObject(), "alert") == null) {
                throw new HttpError(400, "invalid_event", "Each event needs an alert");
            }
            try {
                Integer.parseInt(str(el.getAsJsonObject(), "alert").trim());
            } catch (NumberFormatException e) {
                throw new HttpError(400, "invalid_event", "alert must be a number");
            }
            entries.add(el.getAsJsonObject());
        }
        JsonArray ids = new JsonArray();
        long now = System.currentTimeMillis();
        for (JsonObject o : entries) {
            String value = str(o, "val") != null ? str(o, "val") : str(o, "value");
            String captured = str(o, "captured_at");
            long time = captured == null ? now : parseTime(captured);
            if (time == Long.MIN_VALUE) {
                time = now;
            }
            Event e = newEvent(d, Integer.parseInt(str(o, "alert").trim()), value, time, str(o, "profile_id"));
            ids.add(String.valueOf(e.id));
            if (PUSHED_ALERTS.contains(e.alert)) {
                push(d, e);
            }
        }
        return ok(ids);
    }

    /**
     * Pushes a device's event to each app of its owner registered with a push token, through the
     * push service the phone hands in (system property standin.push: token and message data).
     */
    @SuppressWarnings("unchecked")
    private void push(CloudDevice d, Event e) {
        // Unlike the real cloud, which sends the push itself, a push here goes out only if a
        // BiConsumer is stored under the system property standin.push; without one the event is
        // stored and nothing is sent.
        Object service = System.getProperties().get("standin.push");
        if (!(service instanceof BiConsumer)) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("alert", String.valueOf(e.alert));
        data.put("registration_id", d.registrationId);
        data.put("device_name", d.name);
        data.put("value", e.value);
        data.put("count", e.alert == 90 ? e.value : null); // an air-quality event's level, which the app reads as its count
        data.put("time", String.valueOf(e.time));
        for (App app : apps.values()) {
            if (app.owner.email.equalsIgnoreCase(d.ownerEmail) && !isEmpty(app.registrationId)) {
                ((BiConsumer<String, Map<String, String>>) service).accept(app.registrationId, data);
            }
        }
    }

    // ---------------------------------------------------------------- push apps

    private JsonObject appRegister(Account a, JsonObject b) {
        App app = new App();
        app.id = nextAppId++;
        app.owner = a;
        app.name = str(b, "name");
        app.deviceCode = str(b, "device_code");
        app.softwareVersion = str(b, "software_version");
        apps.put(app.id, app);
        return ok(appJson(app));
    }

    private JsonObject appNotifications(Account a, int appId, JsonObject b) throws HttpError {
        App app = ownedApp(a, appId);
        app.notificationType = str(b, "notification_type");
        app.registrationId = str(b, "registration_id");
        app.appUniqueId = str(b, "app_unique_id");
        return ok(appJson(app));
    }

    private JsonObject appUnregister(Account a, int appId) throws HttpError {
        App app = ownedApp(a, appId);
        apps.remove(app.id);
        JsonObject reply = ok(null);
        reply.addProperty("data", "App " + app.id + " unregistered");
        return reply;
    }

    private App ownedApp(Account a, int appId) throws HttpError {
        App app = apps.get(appId);
        if (app == null || app.owner != a) {
            throw new HttpError(404, "not_found", "No app " + appId + " in this account");
        }
        return app;
    }

    private JsonObject appJson(App app) {
        JsonObject data = new JsonObject();
        data.addProperty("id", app.id);
        data.addProperty("name", app.name);
        data.addProperty("software_version", app.softwareVersion);
        data.addProperty("notification_type", app.notificationType);
        data.addProperty("registration_id", app.registrationId);
        if (app.registrationId != null) {
            data.addProperty("sns_endpoint", "standin:push/" + app.id + "/" + app.registrationId);
        }
        data.addProperty("device_code", app.deviceCode);
        return data;
    }

    // ---------------------------------------------------------------- state helpers

    private Account newAccount(String name, String email, String password) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.uuid = UUID.randomUUID().toString();
        a.name = name;
        a.email = email;
        a.password = password;
        a.apiKey = randomHex(20);
        accounts.add(a);
        return a;
    }

    private Account findAccount(String emailOrName) {
        for (Account a : accounts) {
            if (a.email.equalsIgnoreCase(emailOrName) || a.name.equalsIgnoreCase(emailOrName)) {
                return a;
            }
        }
        return null;
    }

    private CloudDevice registerDevice(Account owner, String regId, String name, String fw, float tz) {
        if (regId == null || regId.length() < 18) {
            throw new IllegalArgumentException("registration id too short: " + regId);
        }
        CloudDevice d = devices.get(regId);
        if (d == null) {
            d = new CloudDevice(nextDeviceId++, regId, randomHex(16));
            devices.put(regId, d);
        }
        d.ownerEmail = owner.email;
        d.name = name;
        d.firmwareVersion = fw;
        d.timeZone = tz;
        d.registrationAt = UTC_FORMAT.format(Instant.now());
        return d;
    }

    /** A device of the account, named by registration id, numeric id or MAC (callers use all three). */
    private CloudDevice ownedDevice(Account a, String id) throws HttpError {
        for (CloudDevice d : devices.values()) {
            if (!d.ownerEmail.equalsIgnoreCase(a.email)) continue;
            if (d.registrationId.equals(id) || String.valueOf(d.id).equals(id) || d.getMacAddress().equalsIgnoreCase(id)) {
                return d;
            }
        }
        throw new HttpError(404, "not_found", "No device " + id + " in this account");
    }

    private Event newEvent(CloudDevice d, int alert, String value, long time, String profileId) {
        Event e = new Event();
        e.id = nextEventId++;
        e.alert = alert;
        e.value = value;
        e.alertName = ALERT_NAMES.containsKey(alert) ? ALERT_NAMES.get(alert) : "Alert " + alert;
        e.time = time;
        e.profileId = profileId;
        d.events.add(e);
        return e;
    }

    private JsonObject deviceJson(CloudDevice d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("name", d.name);
        o.addProperty("registration_id", d.registrationId);
        o.addProperty("mac_address", d.getMacAddress());
        o.addProperty("time_zone", d.timeZone);
        o.addProperty("is_available", d.available);
        o.addProperty("device_model_id", d.getModelId());
        o.addProperty("firmware_version", d.firmwareVersion);
        o.addProperty("registration_at", d.registrationAt);
        if (d.localIp != null) {
            JsonObject loc = new JsonObject();
            loc.addProperty("local_ip", d.localIp);
            o.add("device_location", loc);
        }
        return o;
    }

    static boolean validRegistrationId(String regId) {
        if (regId == null || regId.length() != 26) {
            return false;
        }
        for (String p : MODEL_PREFIXES) {
            if (regId.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /** The api key from the query (or, as basic.json sends it, from the JSON body). */
    private Account auth(Map<String, String> q, JsonObject body) throws HttpError {
        String key = q.get("api_key");
        if (isEmpty(key) && body != null) {
            key = str(body, "api_key");
        }
        Account found = null;
        for (Account a : accounts) {
            if (a.apiKey.equals(key)) {
                found = a;
            }
        }
        if (found == null) {
            throw new HttpError(401, "unauthorized", "Invalid api key");
        }
        if (found.blocked) {
            throw new HttpError(403, "account_blocked", "Account is blocked");
        }
        return found;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static float defaultTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f;
    }

    // ---------------------------------------------------------------- JSON / HTTP helpers

    static JsonObject ok(JsonElement data) {
        return ok(data, null);
    }

    /** A success reply; its message and data only where given. */
    static JsonObject ok(JsonElement data, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 200);
        if (message != null) {
            o.addProperty("message", message);
        }
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    static JsonObject error(int status, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject json(String body) throws HttpError {
        if (body == null || body.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement el = new JsonParser().parse(body);
            if (!el.isJsonObject()) {
                throw new HttpError(400, "invalid_json", "Body must be a JSON object");
            }
            return el.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "invalid_json", "Body is not JSON");
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return (el == null || el.isJsonNull()) ? null : el.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Set<Integer> intSet(String csv) throws HttpError {
        if (isEmpty(csv)) {
            return null;
        }
        Set<Integer> set = new HashSet<>();
        for (String part : csv.split(",")) {
            if (part.trim().isEmpty()) continue;
            try {
                set.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                throw new HttpError(400, "invalid_parameter", "Not a number list: " + csv);
            }
        }
        return set;
    }

    private static int intParam(Map<String, String> q, String key, int def) throws HttpError {
        String v = q.get(key);
        if (isEmpty(v)) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "invalid_parameter", key + " is not a number");
        }
    }

    /** UTC "yyyy-MM-dd'T'HH:mm:ss" with or without 'Z', fractions or an offset; MIN_VALUE if unreadable. */
    static long parseTime(String s) {
        if (s == null) {
            return Long.MIN_VALUE;
        }
        String t = s.trim();
        try {
            return OffsetDateTime.parse(t).toInstant().toEpochMilli();
        } catch (RuntimeException ignored) {
        }
        try {
            if (t.endsWith("Z")) {
                t = t.substring(0, t.length() - 1);
            }
            return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            return Long.MIN_VALUE;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                q.put(k, v);
            }
        }
        return q;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        File f;
        synchronized (this) {
            f = mqttFiles.get(name);
        }
        if (f == null || !f.isFile()) {
            send(ex, 404, error(404, "not_found", "No file " + name));
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- command line

    /**
     * Usage: CloudServer [port] [seed-file | seed-line]...
     * Seed lines (also the lines of a seed file; '#' starts a comment):
     *   account NAME EMAIL PASSWORD
     *   block EMAIL_OR_NAME
     *   device OWNER_EMAIL REGISTRATION_ID FIRMWARE NAME...
     *   devices OWNER_EMAIL            (one device of every known model)
     *   mqtt HOST CA_FILE CLIENT_CRT_FILE CLIENT_KEY_FILE
     *   country CODE
     * Prints the base URL on stdout, seeding results on stderr, and runs until killed.
     */
    public static void main(String[] args) throws Exception {
        int port = 0;
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        if (!rest.isEmpty() && rest.get(0).matches("\\d+")) {
            port = Integer.parseInt(rest.remove(0));
        }
        CloudServer cloud = start(port);
        cloud.setVerbose(true);
        for (String arg : rest) {
            File f = new File(arg);
            List<String> lines = f.isFile() ? Files.readAllLines(f.toPath()) : Collections.singletonList(arg);
            for (String line : lines) {
                cloud.seedLine(line);
            }
        }
        System.out.println(cloud.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    void seedLine(String line) {
        String l = line.trim();
        if (l.isEmpty() || l.startsWith("#")) {
            return;
        }
        String[] w = l.split("\\s+");
        switch (w[0]) {
            case "account":
                String key = registerAccount(w[1], w[2], w[3]);
                System.err.println("[cloud] account " + w[2] + " api_key " + key);
                break;
            case "block":
                blockAccount(w[1]);
                break;
            case "device":
                String name = String.join(" ", Arrays.copyOfRange(w, 4, w.length));
                System.err.println("[cloud] device " + addDevice(w[1], w[2], name, w[3]));
                break;
            case "devices":
                for (CloudDevice d : seedDevices(w[1])) {
                    System.err.println("[cloud] device " + d);
                }
                break;
            case "mqtt":
                setMqtt(w[1], new File(w[2]), new File(w[3]), new File(w[4]));
                break;
            case "country":
                setCountryCode(w[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown seed line: " + line);
        }
    }
}
