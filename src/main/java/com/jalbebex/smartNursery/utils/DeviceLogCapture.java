/*
 * Receives a log stream from a single client connection and writes it to a timestamped file in the
 * app log directory. createDeviceLogFile builds the target File, and startLogCapture then starts
 * two threads. A listener thread accepts one client and copies its bytes into that file. A
 * watchdog thread closes the server socket when no client has connected after about ten seconds.
 * The static isRunning, clientConnected, startTime and serverSocket fields are shared by both
 * threads and by closeServerSocket, and the Callback receives either the file path or the error.
 */
package com.jalbebex.smartNursery.utils;

import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.framework.logging.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceLogCapture {
    /**
     * Set by the listener thread while a capture is in progress. A second startLogCapture call
     * during that time gets an "Already Run" error instead of opening another socket, and the
     * watchdog loop runs only while this is true.
     */
    public static volatile boolean isRunning = false;
    public static volatile boolean clientConnected = false;
    /**
     * Time the current capture started, read by the watchdog to measure the ten-second wait for a
     * client.
     */
    private static volatile long startTime = 0;
    /**
     * Shared between the listener, the watchdog and closeServerSocket, and any of them may close
     * it. Closing it while accept() is blocked makes accept() throw, which ends the listener.
     */
    private static ServerSocket serverSocket = null;


    /**
     * On success the exception is null. The watchdog's timeout and interruption reports pass a
     * null path, while the listener always passes the file path.
     */
    public interface Callback<T> {
        void onResult(Throwable exception, T result);
    }

    /**
     * Builds, but does not create, a file named device_logs_<date>_<name>_<id>.txt. With no
     * selected device the name parts are DeviceLog and device_id; when the item has no device, the
     * item's class name is used together with device_id.
     */
    public static File createDeviceLogFile(ProfileItem selectedDevice) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss", Locale.getDefault());
        String deviceName = "DeviceLog";
        String deviceId = "device_id";
        if (selectedDevice != null) {
            if (selectedDevice.getDevice() != null) {
                deviceName = selectedDevice.getDevice().getName();
                deviceId = selectedDevice.getDevice().getRegistrationId();
            } else {
                deviceName = selectedDevice.getClass().getSimpleName();

            }
        }
        final File deviceLog = new File(AppLog.getLogDirectory(),
                "device_logs_" + dateFormat.format(new Date()) + "_" + deviceName + "_" + deviceId + ".txt");
        AppLog.debug("DeviceLog", "device log file: " + deviceLog.getAbsolutePath());
        return deviceLog;
    }

    /**
     * Returns at once. All work happens on the two threads started here, so the callback is
     * invoked from those threads, not from the caller's thread.
     */
    public static void startLogCapture(final File logFile, final Callback<String> callback) {
        Thread listen = new Thread(new Runnable() {
            @Override
            public void run() {
                Exception exp = null;
                AppLog.debug("DeviceLog", "start get device, isRunning: " + DeviceLogCapture.isRunning + ", log file: " + logFile.getAbsolutePath());
                // Only one capture runs at a time; the flag is cleared again once the file and
                // sockets have been closed below.
                if (!DeviceLogCapture.isRunning) {
                    DeviceLogCapture.isRunning = true;
                    startTime = System.currentTimeMillis();

                    Socket clientSocket = null;
                    FileOutputStream fileWriter = null;
                    try {
                        AppLog.debug("DeviceLog", "Start server socket");
                        serverSocket = new ServerSocket(6024);
                        // accept() gives up with a SocketTimeoutException after ten seconds
                        // without a client, which lands in the catch and is reported through the
                        // callback.
                        serverSocket.setSoTimeout(10000);
                        clientSocket = serverSocket.accept();
                        AppLog.debug("DeviceLog", "Server socket accepted");
                        clientConnected = true;
                        // Each read also times out after ten seconds of silence. A client that
                        // stays connected but stops sending therefore ends the capture with an
                        // exception, and the bytes already written stay in the file.
                        clientSocket.setSoTimeout(10000);

                        fileWriter = new FileOutputStream(logFile);

                        InputStream in = clientSocket.getInputStream();
                        byte[] bytes = new byte[1024];
                        int count;

                        AppLog.debug("DeviceLog", "read data");
                        // Copies raw bytes until the client closes its side and read returns -1.
                        // The file is overwritten, not appended, because the stream was opened
                        // without append.
                        while ((count = in.read(bytes)) != -1) {
                            fileWriter.write(bytes, 0, count);
                        }
                    } catch (Exception ex) {
                        exp = ex;
                        AppLog.error("DeviceLog", "Exp: " + exp.toString());
                    } finally {
                        try {
                            if (fileWriter != null) {
                                fileWriter.close();
                            }

                            // The server socket is closed here only when a client was accepted;
                            // otherwise the closeServerSocket call after the callback closes it.
                            if (clientSocket != null) {
                                clientSocket.close();
                                serverSocket.close();
                            }
                        } catch (Exception ex) {
                            AppLog.error("DeviceLog", "Ex: " + ex.toString());
                        }
                    }

                    clientConnected = false;
                    DeviceLogCapture.isRunning = false;
                } else {
                    // A call made while a capture runs reports immediately with the path and
                    // leaves the shared socket untouched.
                    exp = new Exception("Already Run");
                    AppLog.warn("DeviceLog", "Get log server is running");
                    callback.onResult(exp, logFile.getAbsolutePath());
                    return;
                }

                // Reached on both success and failure; exp is null only when the read loop ended
                // normally.
                callback.onResult(exp, logFile.getAbsolutePath());
                AppLog.debug("DeviceLog", "Device is terminated, device log size: " + logFile.length() + " bytes");
                closeServerSocket();
            }
        });
        listen.start();


        Thread timeout = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRunning) {
                        Thread.sleep(3000);
                        AppLog.debug("DeviceLog", "time out thread: isRunning: " + isRunning + ", client connected: " + clientConnected);
                        // Fires only while still waiting for a client. For example, with a start
                        // at t=0, the checks at 3, 6 and 9 s pass, and the check at 12 s sees
                        // 12,000 ms elapsed with no client and closes the socket.
                        if (isRunning && System.currentTimeMillis() - startTime > 10000 && !clientConnected) {
                            AppLog.warn("DeviceLog", "get log thread timed out, close socket");
                            callback.onResult(new Exception("Timeout"), null);
                            if (serverSocket != null && serverSocket.isBound()) {
                                try {
                                    serverSocket.close();
                                    serverSocket = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            isRunning = false;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interruption is also reported with a null path, and the socket is shut
                    // down.
                    AppLog.error("DeviceLog", "InterruptedException: " + e.toString());
                    callback.onResult(e, null);
                    closeServerSocket();
                }
            }
        });
        timeout.start();
    }

    /**
     * Resets both flags and closes the shared server socket if one is open. A null socket is only
     * logged, so a second call just logs and returns.
     */
    public static void closeServerSocket() {
        isRunning = false;
        clientConnected = false;
        AppLog.debug("DeviceLog", "close server socket");
        if (serverSocket == null) {
            AppLog.error("DeviceLog", "server socket null");
            return;
        }

        try {
            serverSocket.close();
            serverSocket = null;
        } catch (Exception ex) {
            AppLog.error("DeviceLog", "Exp: " + ex.toString());
        }
    }
}
