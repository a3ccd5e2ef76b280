/*
 * Checks the connected camera's firmware version against a required minimum and, if it is too old,
 * asks the user whether to upgrade. After the user confirms, it starts a local upload server and
 * asks the camera to fetch the firmware from this device's LAN address. Device calls run on the
 * RxJava io scheduler, and their results come back on the Android main thread. Dialogs show
 * progress and results. Subclasses say whether the host activity is still alive and react when the
 * result message is confirmed.
 */
package com.jalbebex.smartNursery.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.jalbebex.framework.core.connectivityManager.camera.CameraRegistrar;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.views.ConfirmListener;
import com.jalbebex.smartNursery.thermometer.views.MessageDialog;
import com.jalbebex.smartNursery.widgets.LoadingDialog;
import com.jalbebex.smartnursery.R;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.observers.DisposableObserver;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Subclasses supply isActivityAlive, which guards UI work done after the upload callbacks and the
 * delayed message, and onMessageDismissed, which runs when the user confirms the result dialog.
 */
public abstract class FirmwareUpgradeHelper {
    private static final String TAG = "FWUpgradeHelper";

    private Context context;
    private String firmwareName;
    /**
     * Compared against the device version string with its dots removed. Zero makes checkFirmware
     * skip the whole check.
     */
    private int minVersion;

    /**
     * Not cancelable. It stays up from the version fetch or upload start until an Rx terminal
     * callback or showMessage dismisses it.
     */
    private LoadingDialog progressDialog;
    /**
     * Created lazily in showMessage and then reused for every later message.
     */
    private MessageDialog<String> messageDialog;

    /**
     * Null until the user confirms an upgrade. It is reset to null when the server fails to start
     * or when the upgrade request fails.
     */
    private FirmwareUploadServer uploader;

    public FirmwareUpgradeHelper(Context context, String firmwareName, int minVersion) {
        this.context = context;
        this.firmwareName = firmwareName;
        this.minVersion = minVersion;
        progressDialog = new LoadingDialog(context);
        progressDialog.setCancelable(false);
    }


    /**
     * Returns the first site-local, non-loopback address found, walking interfaces and their
     * addresses in enumeration order. If none is found, or a SocketException occurs, it returns
     * the empty string, and that value is still passed to the upgrade request.
     */
    private String getLocalIp() {
        String ipAddr = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isSiteLocalAddress()
                            && !inetAddress.isLoopbackAddress()) {
                        ipAddr = inetAddress.getHostAddress();
                        AppLog.debug(TAG, "Ip: " + ipAddr);
                        return ipAddr;
                    }
                }
            }
        } catch (SocketException e) {
            AppLog.error(TAG, "Get ip: " + e.getMessage());
        }
        AppLog.debug(TAG, "Ip: " + ipAddr);
        return ipAddr;
    }

    /**
     * Wraps a blocking device call. Subscribing runs it on the io scheduler, and the observer
     * receives it on the main thread, so its callbacks may touch dialogs.
     */
    private Observable<String> requestUpgradeObservable() {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            try {
                String result = CameraRegistrar.requestFirmwareUpgrade(NetworkConstants.host, NetworkConstants.port,
                        "camera", "000000", getLocalIp());
                emitter.onNext(result);
            } catch (ConnectException e) {
                emitter.onError(e);
            }
            // On success this ends the stream after its single value. After onError the create
            // emitter is already terminated, so this call has no effect.
            emitter.onComplete();
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private Observable<String> getDeviceFwVersion() {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            try {
                String deviceFwVersion = CameraRegistrar.getFirmwareVersion(NetworkConstants.host, NetworkConstants.port,
                        "camera", "000000");
                AppLog.debug(TAG, "Device fw version: " + deviceFwVersion);
                emitter.onNext(deviceFwVersion);

            } catch (ConnectException e) {
                emitter.onError(e);
            }
            emitter.onComplete();
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Public entry point. It does nothing unless a firmware name is set, minVersion is non-zero
     * and a context exists.
     */
    public void checkFirmware() {
        AppLog.debug(TAG, "Firmware: " + firmwareName + " - min version: " + minVersion);

        if(!TextUtils.isEmpty(firmwareName) && minVersion != 0 && context != null) {
            fetchFwVersion();
        }
    }

    private void fetchFwVersion() {
        // Shown before subscribing, and dismissed by whichever terminal callback (onError or
        // onComplete) ends the stream.
        progressDialog.show();
        getDeviceFwVersion().subscribe(new DisposableObserver<String>() {
            @Override
            public void onNext(String s) {
                // success
                if ("-1".equals(s) || TextUtils.isEmpty(s)) {

                } else {
                    AppLog.debug(TAG, "FW version: " + s);
                    // "1.2.3" is compared as 123
                    int version = Integer.parseInt(s.replace(".", ""));
                    // Called before checkVersion, so the subclass sees the version even when no
                    // upgrade is needed.
                    onVersionParsed(version);
                    checkVersion(version);
                }
            }

            @Override
            public void onError(Throwable e) {
                // error
                AppLog.error(TAG, ""+e.getMessage());
                progressDialog.dismiss();
            }

            @Override
            public void onComplete() {
                // on complete
                AppLog.debug(TAG, "Check FW done");
                progressDialog.dismiss();
            }
        });
    }

    private void checkVersion(int version) {
        // For example, minVersion 124 and a device reply of "1.2.3" give 123 < 124, so the user is
        // prompted. A reply of "1.2.4" gives 124, which passes.
        if (version < minVersion) {
            AppLog.debug(TAG, "Invalid firmware! Should upgrade!");
            new MessageDialog<Boolean>(context)
                    .setMessage(context.getString(R.string.upgrade_message))
                    .setOkText(context.getString(R.string.upgrade))
                    .setCallback(new ConfirmListener<Boolean>() {
                        @Override
                        public void onConfirm(Boolean aBoolean) {
                            // The upload server must be running before the camera is told to
                            // upgrade. requestUpgrade is skipped when uploadFirmware left uploader
                            // null because start threw.
                            uploadFirmware();
                            if (uploader != null) {
                                requestUpgrade();
                            }
                        }

                        @Override
                        public void onCancel(Boolean aBoolean) {

                        }
                    })
                    .setDismissable(false)
                    .show();
        } else {
            AppLog.debug(TAG, "Valid firmware!");
        }
    }

    private void requestUpgrade() {
        requestUpgradeObservable().subscribe(new DisposableObserver<String>() {
            @Override
            public void onNext(String s) {
                AppLog.debug(TAG, "FW request upgrade result: " + s);
                // "0" is the only accepted reply. Any other value is routed through onError, which
                // stops the server, clears it and shows the error message.
                if (!"0".equals(s)) {
                    onError(new Exception("Not allow upgrade"));
                    if (uploader != null) {
                        uploader.stop();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                AppLog.debug(TAG, "FW request upgrade result: " + e.getMessage());
                if (uploader != null) {
                    uploader.stop();
                    uploader = null;
                }
                showMessage(context.getString(R.string.error_msg));
            }

            @Override
            public void onComplete() {
                AppLog.debug(TAG, "FW request upgrade done");
            }
        });
    }

    private void uploadFirmware() {
        // The progress dialog stays up until showMessage dismisses it after upload success, upload
        // failure or a start error.
        progressDialog.show();
        // A new server is created on each confirm. The field holds the latest one that started so
        // that requestUpgrade can stop it.
        uploader = new FirmwareUploadServer(context);
        uploader.setListener(new FirmwareUploadServer.Listener() {
            @Override
            public void onFinished() {
                AppLog.debug(TAG, "FW Upload: Finish process");
            }

            @Override
            public void onSuccess() {
                // These callbacks skip logging and the message when the host activity is gone.
                if (!isActivityAlive()) {
                    return;
                }
                AppLog.debug(TAG, "FW Upload: Success");
                showMessage(context.getString(R.string.upload_fw_to_device_success));
            }

            @Override
            public void onFailure() {
                if (!isActivityAlive()) {
                    return;
                }
                AppLog.error(TAG, "FW Upload: Error");
                showMessage(context.getString(R.string.error_msg));
            }
        });
        try {
            uploader.start(firmwareName);
        } catch (CodedException ex) {
            AppLog.error(TAG, ex.getMessage());
            uploader = null;
            showMessage(context.getString(R.string.error_msg));
        }
    }

    private void showMessage(String message) {
        // A Handler built without a Looper binds to the calling thread's Looper, so this must run
        // on a thread that has one. The message appears after 1000 ms, and liveness is checked
        // again at that moment.
        new Handler().postDelayed(() -> {
            if (!isActivityAlive()) {
                return;
            }
            progressDialog.dismiss();
            // Because the instance is reused, each call overwrites the text and callback of the
            // previous message.
            if (messageDialog == null) {
                messageDialog = new MessageDialog<>(context);
            }

            ((MessageDialog<String>) messageDialog.setDismissable(false))
                    .setMessage(message)
                    .setOkText(context.getString(R.string.ok))
                    .setCallback(new ConfirmListener<String>() {
                        @Override
                        public void onConfirm(String s) {
                            onMessageDismissed();
                        }

                        @Override
                        public void onCancel(String s) {

                        }
                    }
            );

            // If the dialog is already visible, only its message and callback change. It is not
            // shown a second time.
            if (!messageDialog.isShowing()) {
                messageDialog.show();
            }
        }, 1000);
    }

    /**
     * Optional hook that does nothing by default. It receives the dot-stripped integer version.
     */
    public void onVersionParsed(int version) {

    }

    public abstract void onMessageDismissed();

    public abstract boolean isActivityAlive();
}
