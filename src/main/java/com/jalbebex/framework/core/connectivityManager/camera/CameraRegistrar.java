package com.jalbebex.framework.core.connectivityManager.camera;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends commands to a device over its local HTTP interface, the way WiFITransportMgr does during
 * setup: GET /?action=command&command=... with Basic authentication. The device answers
 * "command: value".
 */
public class CameraRegistrar {

    private static final String TAG = "CameraRegistrar";

    private static final int TIMEOUT_MS = 10000;

    /**
     * Returns the registration id (udid) of the device, or null when it gives none.
     */
    public static String register(String host, String port, String user, String password)
            throws ConnectException {
        String regId = sendRequest(host, port, "get_udid", "get_udid", user, password);
        if (TextUtils.isEmpty(regId) || "-1".equals(regId)) {
            return null;
        }
        return regId;
    }

    /**
     * Returns the version text, e.g. "1.2.3", or "-1" when the device gives none.
     */
    public static String getFirmwareVersion(String host, String port, String user, String password)
            throws ConnectException {
        String version = sendRequest(host, port, "get_version", "get_version", user, password);
        return TextUtils.isEmpty(version) ? "-1" : version;
    }

    /**
     * Asks the device to fetch its firmware from localIp, where the app serves it. "0" means the
     * device accepts.
     */
    public static String requestFirmwareUpgrade(String host, String port, String user, String password,
                                                String localIp) throws ConnectException {
        return sendRequest(host, port, "request_fw_upgrade", "request_fw_upgrade&value=" + localIp,
                user, password);
    }

    /**
     * command is the bare command name, commandWithParams what is sent, e.g. "local_request_log"
     * and "local_request_log&value=10.0.0.2". Returns the value after "command: ", the whole reply
     * when it has no such prefix, or "" when the device answers with an HTTP error. A device that
     * cannot be reached or does not answer in time gives a ConnectException.
     */
    public static String sendRequest(String host, String port, String command, String commandWithParams,
                                     String user, String password) throws ConnectException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + host + ":" + port + "/?action=command&command=" + commandWithParams);
            Log.d(TAG, "Send command: " + command + " to " + host);
            connection = (HttpURLConnection) url.openConnection();
            String credentials = user + ":" + password;
            connection.addRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, command + ": HTTP " + connection.getResponseCode());
                return "";
            }

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(line);
                }
            } finally {
                reader.close();
            }

            String response = sb.toString();
            String prefix = command + ": ";
            if (response.startsWith(prefix)) {
                return response.substring(prefix.length()).trim();
            }
            return response;
        } catch (ConnectException e) {
            throw e;
        } catch (IOException e) {
            ConnectException connectException = new ConnectException(command + ": " + e.toString());
            connectException.initCause(e);
            throw connectException;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
