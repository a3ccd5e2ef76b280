/*
 * Static helpers that turn a session parameter string into settings on a P2pClient and switch its
 * RMC channel mode with the camera. ParamParser.getParam extracts each key, decodeHex converts the
 * hex-encoded key and random number, and the "mode" value selects a P2pConnectTask.StreamMode.
 * createClient builds and initialises a client for one P2P mode, and applySessionParams or its
 * lenient variant then configures it. For mode switching, buildModeCommand composes a command
 * whose stream name comes from getMacAddress and the channel's port. switchMode sends that command
 * and checks the camera's reply, and switchModeAsync runs it on BackgroundRunner.
 */
package com.jalbebex.framework.service.p2p;

import android.text.TextUtils;
import android.util.Log;

import com.jalbebex.framework.logging.AppLog;
import com.calrizo.jstun_android.P2pClient;
import com.calrizo.jstun_android.RmcChannel;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class P2pSessionHelper {

    private static final String TAG = P2pSessionHelper.class.getSimpleName();

    /**
     * Reads the input two hex digits at a time, each pair becoming one char code. For example,
     * "4142" gives chars 65 and 66, i.e. "AB". An odd trailing digit is dropped, so "414" gives a
     * single char. A null input returns "".
     */
    public static String decodeHex(String hex) {
        String decoded = "";
        if (hex != null) {
            decoded = "";
            // Starts at '0', so if the very first pair is not hex, '0' is what gets appended.
            char current = '0';

            for (int i = 0; i < hex.length() / 2; i++) {
                String pair = hex.substring(i * 2, i * 2 + 2);

                try {
                    current = (char) Integer.parseInt(pair, 16);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // on a bad pair the previous character is appended again
                decoded = decoded + current;
            }
        }

        return decoded;
    }

    /**
     * Returns the hardware address of the interface named wlan0, matched without regard to case,
     * as uppercase hex without separators. If there are no interfaces, no wlan0, no address or any
     * exception, it returns the twelve-zero fallback.
     */
    public static String getMacAddress() {
        try {
            List interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            if (interfaces == null || interfaces.size() <= 0)
                return "000000000000";

            Iterator iterator = interfaces.iterator();
            while (iterator.hasNext()) {
                NetworkInterface nif = (NetworkInterface) iterator.next();
                if ("wlan0".equalsIgnoreCase(nif.getName())) {
                    byte[] macBytes = nif.getHardwareAddress();

                    if (macBytes == null) return "000000000000";

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes)
                        res1.append(String.format("%02X", b));

                    return res1.toString();
                }
            }
        } catch (Exception ex) {
            AppLog.error(TAG, "ex: " + ex.toString());
        }

        return "000000000000";
    }

    /**
     * Sets the P2P mode before initStunClient, so the client is already in that mode when its STUN
     * client is initialised. Modes 0, 1 and 2 are the ones the parameter helpers log by name.
     */
    public static P2pClient createClient(int mode) {
        P2pClient client = new P2pClient(null);
        client.setP2pMode(mode);
        client.initStunClient();
        return client;
    }

    /**
     * Parses the session parameters and applies them to the client.
     *
     * @param client
     * @param sessionParams
     * @return the parsed error code, -1 if it could not be parsed
     */
    public static int applySessionParams(P2pClient client, String sessionParams) {

        getMacAddress();

        String key = ParamParser.getParam(sessionParams, "key", null);
        String sip = ParamParser.getParam(sessionParams, "sip", null);
        String sp = ParamParser.getParam(sessionParams, "sp", "0");
        String rn = ParamParser.getParam(sessionParams, "rn", null);
        String ip = ParamParser.getParam(sessionParams, "ip", null);
        String port1 = ParamParser.getParam(sessionParams, "port1", "0");
        String upnp = ParamParser.getParam(sessionParams, "upnp", "0");
        // The error code defaults to -1 when the key is absent. That is also the result when its
        // value is not an integer.
        String error = ParamParser.getParam(sessionParams, "error", "-1");
        String version = ParamParser.getParam(sessionParams, "version", "0");
        String encryptMode = ParamParser.getParam(sessionParams, "encrypt", "0");
        String streamProtocol = ParamParser.getParam(sessionParams, "streamproto", "0");

        String mode = ParamParser.getParam(sessionParams, "mode", "relay");

        int parsedErrorCode = -1;

        try {
            parsedErrorCode = Integer.parseInt(error);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int port = 0;
        int upnpValue = 0;

        try {

            // Port and upnp share one try block. If port1 fails to parse, upnp is never parsed and
            // stays 0. If only upnp fails, the parsed port is kept.
            port = Integer.valueOf(port1);
            upnpValue = Integer.valueOf(upnp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (client.getP2pMode() == 0) {

            Log.i(TAG, "Local p2p session, camera ip: " + ip + ", port: " + port + ", rn: " + rn);
        } else if (client.getP2pMode() == 1) {
            Log.i(TAG, "server ip: " + sip + ", server port: " + sp + ", rn: " + rn);
        } else if (client.getP2pMode() == 2) {
            Log.i(TAG, "server ip: " + sip + ", server port: " + sp + ", rn: " + rn);
        } else {
            Log.e(TAG, "P2p session mode is unknown " + client.getP2pMode());
        }

        client.setDestIp(ip);
        client.setDestPort(port);
        client.setUpnp(upnpValue);

        // A missing key or rn gives decodeHex(null), so the client gets an empty string rather
        // than null.
        client.setEncKey(decodeHex(key));
        client.setServerIp(sip != null ? sip : "");

        try {
            // On an unparsable sp the client keeps whatever server port it had before.
            client.setServerPort(Integer.parseInt(sp));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        client.setRandomNumber(decodeHex(rn));

        if (!TextUtils.isEmpty(client.getDestIp()) || !TextUtils.isEmpty(client.getServerIp())) {
            Log.w(TAG, "Try to open p2p session");
        } else {
            Log.w(TAG, "Failed to get camera info");
        }

        // These three parses are not guarded. A value such as "1.5" throws NumberFormatException
        // out of this method, after all the settings above have already been applied.
        int cmdVersion = Integer.parseInt(version);
        int scheme = Integer.parseInt(streamProtocol);
        int encrypt = Integer.parseInt(encryptMode);
        P2pConnectTask.StreamMode streamMode = P2pConnectTask.StreamMode.RELAY;

        // Only "local" and "remote" (case-sensitive) change the mode. Any other value, or a
        // missing key, leaves RELAY.
        if (mode.equals("local")) {
            streamMode = P2pConnectTask.StreamMode.LOCAL;
        } else if (mode.equals("remote")) {
            streamMode = P2pConnectTask.StreamMode.REMOTE;
        }

        client.setCmdVersion(cmdVersion);
        client.setScheme(scheme);
        client.setEncryptMode(encrypt);
        client.setStreamMode(streamMode);

        return parsedErrorCode;
    }

    /*
     * Lenient variant of applySessionParams: leaves the destination ip, port and upnp
     * untouched and only sets the key and random number when they are present.
     */
    public static int applySessionParamsLenient(P2pClient client, String sessionParams) {

        getMacAddress();

        String key = ParamParser.getParam(sessionParams, "key", null);
        String sip = ParamParser.getParam(sessionParams, "sip", null);
        String sp = ParamParser.getParam(sessionParams, "sp", "0");
        String rn = ParamParser.getParam(sessionParams, "rn", null);
        String ip = ParamParser.getParam(sessionParams, "ip", null);
        String port1 = ParamParser.getParam(sessionParams, "port1", "0");
        String upnp = ParamParser.getParam(sessionParams, "upnp", "0");
        String error = ParamParser.getParam(sessionParams, "error", "-1");
        String version = ParamParser.getParam(sessionParams, "version", "0");
        // Unlike applySessionParams, encryption defaults to "1" here when the key is absent.
        String encryptMode = ParamParser.getParam(sessionParams, "encrypt", "1");
        String streamProtocol = ParamParser.getParam(sessionParams, "streamproto", "0");

        String mode = ParamParser.getParam(sessionParams, "mode", "relay");

        int parsedErrorCode = -1;

        try {
            // A parse failure here is swallowed without a trace, and the result stays -1.
            parsedErrorCode = Integer.parseInt(error);
        } catch (Exception e) {
        }

        int port = 0;

        try {
            port = Integer.valueOf(port1);
            // The upnp value is parsed only as a check. A failure just prints the stack trace,
            // because upnp is never applied to the client.
            Integer.valueOf(upnp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (client.getP2pMode() == 0) {

            Log.i(TAG, "Local p2p session, camera ip: " + ip + ", port: " + port + ", rn: " + rn);
        } else if (client.getP2pMode() == 1) {
            Log.i(TAG, "server ip: " + sip + ", server port: " + sp + ", rn: " + rn);
        } else if (client.getP2pMode() == 2) {
            Log.i(TAG, "server ip: " + sip + ", server port: " + sp + ", rn: " + rn);
        } else {
            Log.e(TAG, "P2p session mode is unknown " + client.getP2pMode());
        }

        if (key != null) {
            client.setEncKey(decodeHex(key));
        }
        client.setServerIp(sip != null ? sip : "");

        try {
            client.setServerPort(Integer.parseInt(sp));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (rn != null) {
            client.setRandomNumber(decodeHex(rn));
        }

        if (!TextUtils.isEmpty(client.getDestIp()) || !TextUtils.isEmpty(client.getServerIp())) {
            Log.w(TAG, "Try to open p2p session");
        } else {
            Log.w(TAG, "Failed to get camera info");
        }

        int cmdVersion = Integer.parseInt(version);
        int scheme = Integer.parseInt(streamProtocol);
        int encrypt = Integer.parseInt(encryptMode);
        P2pConnectTask.StreamMode streamMode = P2pConnectTask.StreamMode.RELAY;

        if (mode.equals("local")) {
            streamMode = P2pConnectTask.StreamMode.LOCAL;
        } else if (mode.equals("remote")) {
            streamMode = P2pConnectTask.StreamMode.REMOTE;
        }

        client.setCmdVersion(cmdVersion);
        client.setScheme(scheme);
        client.setEncryptMode(encrypt);
        client.setStreamMode(streamMode);

        return parsedErrorCode;
    }

    /**
     * Build a string command to switch between modes
     *
     * @param rmcType RMC channel mode to switch to
     * @param client  {@link P2pClient}
     * @return a stringCommand
     */
    public static String buildModeCommand(int rmcType, P2pClient client) {
        String streamName = getMacAddress();

        // Channel type 0 appends the STUN local port and type 1 the public port. Any other type
        // leaves the MAC alone as the stream name.
        if (client.getRmcChannel().getRmcChannelType() == 0) {

            streamName += "_" + client.getStunClient().getLocal_port();

        } else if (client.getRmcChannel().getRmcChannelType() == 1) {

            streamName += "_" + client.getStunClient().getPublic_port();
        }

        // For example, rmcType 2 on a type-0 channel with local port 5000 yields
        // "p2p_ses_mode_set&value=2&streamname=" followed by the MAC, "_" and 5000.
        String cmd = String.format("p2p_ses_mode_set&value=%d&streamname=%s", rmcType, streamName);
        return cmd;
    }

    /**
     * Switches the camera mode on a background thread.
     *
     * @param client  {@link P2pClient}
     * @param rmcType RMC channel mode to switch to
     * @param sync    passed on to {@link #switchMode(P2pClient, int, boolean)}
     */
    public static void switchModeAsync(final P2pClient client, final int rmcType, final boolean sync) {
        // The boolean returned by switchMode is discarded, so callers of this method get no
        // success signal.
        BackgroundRunner.runInBackground(new Runnable() {
            @Override
            public void run() {
                switchMode(client, rmcType, sync);
            }
        });

    }

    /**
     * Sends the mode switch command to the camera and checks its reply.
     *
     * @param client  {@link P2pClient}
     * @param rmcType RMC channel mode to switch to
     * @param sync    not used
     * @return true if the camera confirmed the new mode
     */
    public static boolean switchMode(final P2pClient client, final int rmcType, final boolean sync) {
        Log.i(TAG, "Switching to mode: " + RmcChannel.getRmcChannelModeName(rmcType));

        boolean success = false;

        if (client == null) {
            Log.i(TAG, "Switching to mode " + RmcChannel.getRmcChannelModeName(rmcType) + " failed, p2p client is null");
            return success;
        }

        String registrationId;
        // The local channel mode is set before the validity check and the camera's reply. It
        // therefore stays changed even when this method returns false.
        client.getRmcChannel().setChannelMode(rmcType);

        registrationId = client.getRegistrationId();

        if (client.isValid()) {

            String cmd = buildModeCommand(rmcType, client);

            Log.i(TAG, "Switching to mode: " + RmcChannel.getRmcChannelModeName(rmcType) + ", cmd: " + cmd);

            String res = client.getRmcChannel().sendCommand("action=command&command=" + cmd);

            Log.i(TAG, "Switching to mode: " + RmcChannel.getRmcChannelModeName(rmcType) + " DONE, res: " + res);

            if (!TextUtils.isEmpty(res) && res.startsWith("p2p_ses_mode_set")) {
                // Skips the 16-character command name plus two more characters. For example, the
                // reply "p2p_ses_mode_set: 0" leaves "0", which counts as success, while
                // "p2p_ses_mode_set: -1" leaves "-1" and fails.
                res = res.substring("p2p_ses_mode_set".length() + 2);

                if (!TextUtils.isEmpty(res) && res.equalsIgnoreCase("0")) {
                    Log.i(TAG, "Update RMC channel mode: " + RmcChannel.getRmcChannelModeName(rmcType) + " for p2p client: " + registrationId);
                    success = true;
                }
            }
        } else {
            Log.i(TAG, "Switching to mode " + RmcChannel.getRmcChannelModeName(rmcType) + " failed, p2p client is not valid");
        }

        return success;
    }

}
