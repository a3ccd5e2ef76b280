// Stands in for a Wi-Fi device in set-up mode (projector, door sensor, humidifier, air purifier): its open access point, which the phone joins, and its HTTP command port.
package standin.device;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.host.Radio;

/**
 * A radio of the host (./start --radios standin.device.WifiDeviceAp): every access point in range
 * (host action {@code wifi SSID open}) named DreamMachine*, CARE* (projector, 070005),
 * OpenSensor-* (door sensor, 070004), Humidifier* (070008; "Humidifier 2*" or over 20 characters:
 * 070013) or AirPurifier* (070014) is a device in set-up mode. When the phone enables such a
 * network, the phone is joined to it: its Wi-Fi info names the AP and its DHCP server is this
 * stand-in's address, which also answers the device's HTTP commands (GET
 * /?action=command&command=..., Basic camera:000000) on its own port; the system properties
 * device.host and device.port name them. Commands: get_udid, get_version, request_fw_upgrade
 * (pulls the firmware from the phone's port 8082: 12-byte little-endian header checksum/0/size,
 * then the file), set_server_auth, set_api_url, set_mqtt_url, get_rt_list (the other networks in
 * range), setup_wireless_save (the set-up string), get_wifi_connection_state, restart_system.
 * After the restart the device joins the home network when the password is the router's (host
 * action {@code router SSID PASSWORD}; an open network takes none; it keeps trying for 3 minutes,
 * so a router changed meanwhile is joined) and registers with the cloud
 * (POST /v1/devices/register.json?api_key=&lt;the token of set_server_auth&gt;, at the api URL it was
 * given, else the phone's url_server of host.url).
 */
public class WifiDeviceAp implements Radio {

    /** The state of one device, kept by its AP name. */
    static final class Unit {
        String ssid;
        String regId;
        String version;
        String token;
        String apiUrl;
        String setupSsid;
        String setupPassword;
        int setupSecurity;
        String state = "SCANNING";
    }

    private static HttpServer server;
    private static final Map<String, Unit> units = new ConcurrentHashMap<>();
    private static final Map<String, String> routers = new ConcurrentHashMap<>();
    private static volatile Unit joined;

    private Application app;
    private Pair<Integer, Boolean> lastEnabled;
    private String lastSsid;

    @Override
    public void started(Application app) {
        this.app = app;
        startServer();
    }

    /** Starts the device's HTTP port once per sandbox (the host does at phone-up, before the app reads device.port). */
    public static synchronized void startServer() {
        // the set-up address is not this machine's home-network one (127.0.0.N, the phone's and the devices' ipl)
        String host = System.getProperty("standin.broker.host", "127.0.0.1").replaceFirst("^127\\.0\\.0\\.", "127.0.1.");
        try {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 0), 0);
                server.createContext("/", WifiDeviceAp::handle);
                server.start();
            }
            System.setProperty("device.host", host);
            System.setProperty("device.port", String.valueOf(server.getAddress().getPort()));
        } catch (IOException e) {
            throw new IllegalStateException("device HTTP stand-in: " + e, e);
        }
    }

    @Override
    public boolean act(String verb, String[] args) {
        if (verb.equals("router") && args.length >= 1) {
            routers.put(args[0], args.length > 1 ? args[1] : "");
            System.out.println("(device) router " + args[0] + " takes " + (args.length > 1 ? "a password" : "no password"));
            return true;
        }
        return false;
    }

    @Override
    public void step() {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager swm = Shadow.extract(wm);
        if (lastEnabled != null && lastSsid != null && !lastSsid.equals(configuredSsid(wm, lastEnabled.first))) {
            // the phone forgot the device's network it was on, and so left it
            System.out.println("(device) phone left " + lastSsid);
            lastSsid = null;
            joined = null;
            swm.setConnectionInfo(ShadowWifiInfo.newInstance());
        }
        Pair<Integer, Boolean> enabled = swm.getLastEnabledNetwork();
        if (enabled == null) {
            return;
        }
        String ssid = configuredSsid(wm, enabled.first);
        if ((enabled.equals(lastEnabled) && (ssid == null || ssid.equals(lastSsid))) || ssid == null) {
            return;
        }
        lastEnabled = enabled;
        lastSsid = null;
        if (!inRange(wm, ssid) || model(ssid) == null) {
            return;
        }
        lastSsid = ssid;
        Unit u = units.computeIfAbsent(ssid, WifiDeviceAp::newUnit);
        joined = u;
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo si = Shadow.extract(info);
        si.setSSID(ssid); // getSSID() quotes it, as the platform does
        swm.setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] a = addressBytes();
        dhcp.serverAddress = (a[0] & 0xff) | (a[1] & 0xff) << 8 | (a[2] & 0xff) << 16 | (a[3] & 0xff) << 24;
        dhcp.gateway = dhcp.serverAddress;
        swm.setDhcpInfo(dhcp);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1 /* TYPE_WIFI */, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ni)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        System.out.println("(device) phone joined " + ssid + " (" + u.regId + ")");
    }

    /** The unquoted SSID of the phone's configured network with this id, or null. */
    private static String configuredSsid(WifiManager wm, int networkId) {
        for (WifiConfiguration c : wm.getConfiguredNetworks()) {
            if (c.networkId == networkId && c.SSID != null) {
                return c.SSID.replace("\"", "");
            }
        }
        return null;
    }

    private static boolean inRange(WifiManager wm, String ssid) {
        for (ScanResult r : wm.getScanResults()) {
            if (ssid.equals(r.SSID)) {
                return true;
            }
        }
        return false;
    }

    private static String model(String ssid) {
        if (ssid.startsWith("DreamMachine") || ssid.startsWith("CARE")) {
            return "070005";
        }
        if (ssid.startsWith("Humidifier")) {
            // the second model's AP is "Humidifier 2..." or a long name (over 20 characters)
            return ssid.startsWith("Humidifier 2") || ssid.length() > 20 ? "070013" : "070008";
        }
        if (ssid.startsWith("AirPurifier")) {
            return "070014";
        }
        return ssid.startsWith("OpenSensor-") ? "070004" : null;
    }

    private static Unit newUnit(String ssid) {
        Unit u = new Unit();
        u.ssid = ssid;
        int h = ssid.hashCode();
        u.regId = model(ssid) + String.format("02%02X%08X", units.size() & 0xff, h) + String.format("%08X", h * 31 + 7);
        // a projector out of the box has firmware older than the app's 01.06.12; the humidifiers
        // come with the versions the app requires (01.06.18, 02.02.18)
        String m = model(ssid);
        u.version = m.equals("070005") ? "01.06.00" : m.equals("070008") ? "01.06.18" : m.equals("070013") ? "02.02.18" : "01.00.00";
        return u;
    }

    private static byte[] addressBytes() {
        try {
            return InetAddress.getByName(System.getProperty("device.host")).getAddress();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static void handle(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        Map<String, String> q = new HashMap<>();
        String command = null;
        if (raw != null) {
            for (String part : raw.split("&")) {
                int i = part.indexOf('=');
                String k = i < 0 ? part : part.substring(0, i);
                String v = i < 0 ? "" : part.substring(i + 1);
                if (k.equals("command") && command == null) {
                    command = v;
                } else {
                    q.put(k, v);
                }
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString("camera:000000".getBytes(StandardCharsets.UTF_8));
        Unit u = joined;
        if (!expected.equals(auth)) {
            send(ex, 401, "");
            return;
        }
        if (u == null || command == null) {
            send(ex, 404, "");
            return;
        }
        String reply;
        switch (command) {
            case "get_udid":
                reply = u.regId;
                break;
            case "get_version":
                reply = u.version;
                break;
            case "request_fw_upgrade":
                reply = "0";
                String ip = q.get("value");
                new Thread(() -> pullFirmware(u, ip), "device-fw").start();
                break;
            case "set_server_auth":
                u.token = decode(q.get("value"));
                reply = "0";
                break;
            case "set_api_url":
                u.apiUrl = decode(q.get("value"));
                reply = "0";
                break;
            case "set_mqtt_url":
                reply = "0";
                break;
            case "get_rt_list":
                send(ex, 200, routerList());
                return;
            case "setup_wireless_save":
                reply = setup(u, decode(q.get("setup"))) ? "0" : "-1";
                break;
            case "get_wifi_connection_state":
                reply = u.state;
                break;
            case "restart_system":
                reply = "0";
                Thread restart = new Thread(() -> restart(u), "device-restart");
                restart.setDaemon(true);
                restart.start();
                break;
            default:
                reply = "-1";
        }
        send(ex, 200, command + ": " + reply);
    }

    private static String decode(String v) {
        try {
            return v == null ? null : URLDecoder.decode(v, "UTF-8");
        } catch (IOException e) {
            return v;
        }
    }

    /** The networks in range other than devices' APs, in the device's list format. */
    private static String routerList() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><wl>");
        WifiManager wm = (WifiManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        for (ScanResult r : wm.getScanResults()) {
            if (model(r.SSID) != null) {
                continue;
            }
            String sec = r.capabilities.contains("WPA") ? "WPA2" : r.capabilities.contains("WEP") ? "WEP" : "OPEN";
            // the device gives each SSID in double quotes
            sb.append("<w><s>&quot;").append(r.SSID.replace("&", "&amp;").replace("<", "&lt;"))
                    .append("&quot;</s><a>").append(sec).append("</a></w>");
        }
        return sb.append("</wl>").toString();
    }

    /**
     * "100" + security digit + "00" + password bytes (3 digits) + SSID length (2) + "0000000" + "06"
     * + "06", then password, SSID, "camera", "000000".
     */
    private static boolean setup(Unit u, String s) {
        if (s == null || s.length() < 22 || !s.startsWith("100")) {
            return false;
        }
        try {
            int security = s.charAt(3) - '0';
            int pwdBytes = Integer.parseInt(s.substring(6, 9));
            int ssidLen = Integer.parseInt(s.substring(9, 11));
            byte[] rest = s.substring(22).getBytes(StandardCharsets.UTF_8);
            String password = new String(rest, 0, pwdBytes, StandardCharsets.UTF_8);
            String after = new String(rest, pwdBytes, rest.length - pwdBytes, StandardCharsets.UTF_8);
            u.setupSecurity = security;
            u.setupPassword = password;
            u.setupSsid = after.substring(0, ssidLen);
            return after.substring(ssidLen).equals("camera000000");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The device leaves set-up mode, joins the home network if it can, then registers with the cloud. */
    private static void restart(Unit u) {
        // like a real device it keeps trying the saved network (every 2 s, here for 3 minutes)
        for (int attempt = 0; ; attempt++) {
            try {
                Thread.sleep(attempt == 0 ? 1000 : 2000);
            } catch (InterruptedException e) {
                return;
            }
            String password = u.setupSsid == null ? null : routers.get(u.setupSsid);
            if (password != null && password.equals(u.setupSecurity == 0 ? "" : u.setupPassword)) {
                break;
            }
            u.state = "SCANNING";
            if (attempt == 0) {
                System.out.println("(device) " + u.regId + " cannot join " + u.setupSsid + ": wrong password or no such router");
            }
            if (attempt >= 90) {
                return;
            }
        }
        u.state = "CONNECTED";
        String api = u.apiUrl != null ? u.apiUrl : System.getProperty("host.url");
        if (!api.startsWith("http")) {
            api = "https://" + api;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(api.replaceAll("/+$", "")
                    + "/v1/devices/register.json?api_key=" + u.token).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStreamWriter w = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8)) {
                w.write("{\"name\":\"" + u.regId.substring(6, 18) + "\",\"registration_id\":\"" + u.regId
                        + "\",\"firmware_version\":\"" + u.version + "\",\"time_zone\":\"0.0\"}");
            }
            System.out.println("(device) " + u.regId + " on " + u.setupSsid + ", registered with the cloud: HTTP " + c.getResponseCode());
            units.remove(u.ssid);
        } catch (IOException e) {
            System.out.println("(device) " + u.regId + " could not reach the cloud: " + e);
        }
    }

    /** Pulls the firmware from the phone's port 8082 and takes its version when the checksum holds. */
    private static void pullFirmware(Unit u, String ip) {
        try (Socket s = new Socket()) {
            Thread.sleep(500);
            s.connect(new InetSocketAddress(ip, 8082), 10000);
            s.setSoTimeout(20000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] header = new byte[12];
            in.readFully(header);
            int checksum = le(header, 0);
            int size = le(header, 8);
            byte[] file = new byte[size];
            in.readFully(file);
            int sum = 0;
            for (byte b : file) {
                sum += b & 0xff;
            }
            if (sum != checksum) {
                System.out.println("(device) " + u.regId + " firmware checksum wrong: " + checksum + " sent, " + sum + " read");
                return;
            }
            String head = new String(file, 0, Math.min(64, size), StandardCharsets.US_ASCII);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{2}\\.\\d{2}\\.\\d{2})").matcher(head);
            if (m.find()) {
                u.version = m.group(1);
            }
            System.out.println("(device) " + u.regId + " firmware " + size + " bytes, now " + u.version);
        } catch (Exception e) {
            System.out.println("(device) " + u.regId + " firmware pull failed: " + e);
        }
    }

    private static int le(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            ex.close();
        }
    }
}
