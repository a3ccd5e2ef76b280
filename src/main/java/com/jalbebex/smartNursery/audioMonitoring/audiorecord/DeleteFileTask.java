/*
 * Handles intents that ask for one recorded file of a device to be removed on the server. The
 * IntentService runs onHandleIntent on a worker thread, one intent at a time. It reads the device
 * id and the file name from the extras and looks for a cached device token. With a token it sends
 * the request at once. Without one it first fetches, decrypts and caches a token, then sends the
 * request from that callback. Outcomes are only logged.
 */
package com.jalbebex.smartNursery.audioMonitoring.audiorecord;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.AuthTokenRequest;
import com.jalbebex.framework.service.p2p.ParamParser;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;

public class DeleteFileTask extends IntentService {
    /**
     * Kept as fields because deleteFileFromS3 reads them. Each new intent overwrites them, so the
     * token callback uses its own copies.
     */
    private String registerId, fileName;

    public DeleteFileTask() {
        super("DeleteFileTask");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            AppLog.debug("DeleteFileTask", "Intent null");
            return;
        }
        registerId = intent.getStringExtra("register_id");
        fileName = intent.getStringExtra("filename");

        SharedPreferenceManager m = SharedPreferenceManager.getInstance();
        // Tokens are cached under the id extracted from registerId, the same key written in
        // requestDeviceToken, so one fetch serves later intents for that device.
        String deviceToken = m.getStringOrEmpty(ParamParser.extractId(registerId));
        if (TextUtils.isEmpty(deviceToken)) {
            requestDeviceToken(registerId);
        } else {
            deleteFileFromS3(deviceToken);
        }
    }

    /**
     * Fetches a token with the stored API key. A null or unsuccessful response ends without any
     * deletion, and errors are logged.
     */
    private void requestDeviceToken(String regId) {
        String apiKey = SharedPreferenceManager
                .getInstance()
                .getString("api_key", null);

        AppLog.debug("Get Device Token", regId);
        AuthTokenRequest request = new AuthTokenRequest(apiKey, regId);
        final String name = fileName;
        DeviceManager.getInstance(this)
                .getDeviceToken(
                        request,
                        response -> {
                            if (response == null) {
                                return;
                            }

                            if (response.isSuccess()) {
                                AppLog.debug("DeleteFileTask", "Get device token ok");
                                // The token is decrypted with the full regId and cached before it
                                // is used.
                                String authToken = response.decryptAuthToken(regId);
                                SharedPreferenceManager.getInstance().putString2(ParamParser.extractId(regId),
                                        authToken);
                                deleteFileFromS3(authToken, regId, name);
                            }
                        },
                        error -> {
                            AppLog.debug("DeleteFileTask", "Get device token failed");
                            handleFailure();
                        }
                );
    }

    private void deleteFileFromS3(String deviceToken) {
        deleteFileFromS3(deviceToken, registerId, fileName);
    }

    /**
     * Sends the request through DeviceManager.getAudioRecording with the given token, device and
     * file name, and logs the result either way.
     */
    private void deleteFileFromS3(String deviceToken, String regId, String name) {
        DeviceManager.getInstance(this).getAudioRecording(
                deviceToken,
                regId,
                name,
                response -> {
                    if (response != null) {
                        AppLog.debug("DeleteFileTask", "Delete file from S3: " + response.getMessage());
                    } else {
                        AppLog.debug("DeleteFileTask", "Delete file from S3 with response null");
                    }
                },
                error -> {
                    AppLog.debug("DeleteFileTask", "Delete file from S3 error: " + error.getMessage());
                    handleFailure();
                }
        );
    }

    private void handleFailure() {

    }
}
