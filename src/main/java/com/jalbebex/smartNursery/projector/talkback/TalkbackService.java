/*
 * Runs a bound Android service that opens a two-way audio stream to a device described by a
 * TalkbackCallbacks object, plays what arrives and sends microphone audio back. startSession
 * checks whether the device is reachable locally and picks stream and codec modes from the
 * firmware version. It then opens a local or relay P2P session, or asks for session parameters
 * over MQTT, and the connected client is handed to onP2pSessionOpened. That method builds the
 * AudioTrack, AudioRecord and ring buffers and starts a scheduler whose tasks share those buffers,
 * the traffic counters and the volatile mode field. Incoming data lands in audioBuffer through
 * onData and is played by monitorTask; stopMonitoring and onDestroy tear all of it down.
 */
package com.jalbebex.smartNursery.projector.talkback;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.p2p.P2pConnectTask;
import com.jalbebex.framework.service.p2p.P2pEventListener;
import com.jalbebex.framework.service.p2p.P2pResponseListener;
import com.jalbebex.framework.service.p2p.P2pService;
import com.jalbebex.framework.service.p2p.P2pSessionHelper;
import com.jalbebex.framework.service.p2p.P2pSessionManager;
import com.jalbebex.framework.service.p2p.ResultCallback;
import com.jalbebex.framework.service.p2p.StreamFormats.SampleRate;
import com.jalbebex.framework.service.p2p.StreamFormats.StreamCodec;
import com.jalbebex.smartNursery.audioMonitoring.phoneCall.PhoneCallListener;
import com.jalbebex.smartNursery.audioMonitoring.phoneCall.PhoneCallManager;
import com.jalbebex.smartNursery.bytes.RingBuffer;
import com.jalbebex.smartNursery.callbacks.VideoControl;
import com.jalbebex.smartNursery.event.AudioSessionErrorEvent;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.projector.LocalDeviceManager;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;
import com.calrizo.jstun_android.P2pClient;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own callback for P2P connect results, P2P events, connect-task command requests and
 * MQTT command replies, so all of these interfaces' methods feed the same session state.
 */
public class TalkbackService extends Service implements Handler.Callback, ResultCallback<P2pClient>, P2pEventListener,
        P2pResponseListener, MqttSessionManager.CommandCallback {
    private static final String TAG = "TalkbackService";
    /**
     * Static, so it is shared by every instance; the phone call listener clears it while a call is
     * active, and monitorTask drops buffered audio instead of playing it while it is false.
     */
    private static boolean allowPlay = true;

    private AudioManager audioManager;
    private TelephonyManager telephonyManager;
    private PhoneCallManager phoneCallMonitor;

    private VideoControl  streamListener;// Notify status or data changed callbacks;
    private TalkbackCallbacks device; // Data structure to hold camera details.
    private AudioTrack audioTrack;
    private AudioRecord audioRecord;
    private LoudnessEnhancer loudnessEnhancer;

    /**
     * audioBuffer receives the incoming stream from onData; prevAudioBuffer keeps a copy of what
     * was last played from it, and monitorTask plays from it when audioBuffer holds less than
     * smoothBuffer bytes. Both are rebuilt by configureAudio.
     */
    private RingBuffer audioBuffer;
    private RingBuffer prevAudioBuffer;
    private AudioMonitorThread talkbackThread;
    private ScheduledThreadPoolExecutor scheduler;

    private LocalDeviceManager projectorManager;

    private P2pClient p2pClient;
    private P2pConnectTask p2pSession;

    /**
     * Defaults used until parseFirmwareVersion picks modes; in createSession, audioMode also
     * decides whether a remote session is requested over MQTT (PCM_8KHZ_TCP) or opened directly as
     * a relay.
     */
    private SampleRate audioMode = SampleRate.PCM_8KHZ_TCP;
    private StreamCodec talkbackMode = StreamCodec.PCM_61;
    /**
     * Set from the raw MQTT command in handleCommandResult, otherwise RELAY; passed to
     * onP2pSessionOpened and reported by statsTask.
     */
    private P2pConnectTask.StreamMode p2pMode = P2pConnectTask.StreamMode.RELAY;
    /**
     * Set by onResponse(String, ResultCallback) and answered from handleCommandResult when the
     * session parameters call for a non-TCP scheme or return an unhandled code.
     */
    private ResultCallback<String> responseCallback;

    /**
     * Threshold in bytes, recomputed by configureAudio as one eighth of a second of 16-bit mono
     * audio rounded by toBufferSize (2048 at 8 kHz).
     */
    private int smoothBuffer = 4096;
    /**
     * Staging buffer for microphone samples in talkBackTask2, read out in fixed recordSize chunks.
     */
    private AudioBuffers.PcmBuffer pcmBuffer = new AudioBuffers.PcmBuffer();
    private int recordSize = 512;

    private int sampleRate = 8000;
    /**
     * Decides in onP2pSessionOpened which talkback task runs (10504 and above use the buffered
     * one); parseFirmwareVersion sets it to 10622 before parsing, so a failed parse leaves 10622
     * rather than this initial value.
     */
    private int firmwareVersion = 10504;
    private boolean pendingStart;

    /**
     * Factor applied to outgoing microphone samples in talkBackTask2.
     */
    private float gain = 1.5f;
    private MqttSessionManager commandClient = MqttSessionManager.getInstance();

    /**
     * Created while the service object is constructed, so it posts to that thread's Looper;
     * onMessage uses it to show the timeout toast.
     */
    private Handler handler = new Handler();
    /**
     * Set first in onDestroy and checked by the session and stream callbacks so that late results
     * are ignored.
     */
    private boolean destroyed = false;
    /**
     * True when the LoudnessEnhancer could not be set up; writeAudioBuffers then scales the
     * samples itself.
     */
    private boolean manualGain = false;

    /**
     * Traffic counters for the current stats window: bytes and 512-byte units played (dl) and sent
     * (ul). statsTask reports and zeroes them each second, and isStreamAvailable reads them.
     */
    private long dlBytes = 0;
    private long dlPackets = 0;
    private long ulBytes = 0;
    private long ulPackets = 0;
    private long lastStatTime = Calendar.getInstance().getTimeInMillis();

    public class LocalBinder extends Binder {
        public TalkbackService getService() {
            return TalkbackService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Volatile because callers of setMode write it while scheduler threads read it;
     * TWO_WAY_TALK_BACK enables sending microphone audio and MONITORING_ONLY enables playback.
     */
    private volatile TalkbackState mode = TalkbackState.SILENT;
    /**
     * Holds the local check subscription made in startSession.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Chooses how handleStreamFailure reports a failure: an event bus post when true, otherwise a
     * release of streamListener.
     */
    private boolean sendEvents = true;

    /**
     * Only this overload replaces streamListener; the other one keeps the current listener.
     */
    public TalkbackService setMode(TalkbackState mode, VideoControl listener) {
        this.mode = mode;
        this.streamListener = listener;
        return this;
    }

    public TalkbackService setMode(TalkbackState mode) {
        this.mode = mode;
        return this;
    }

    public TalkbackState getMode() {
        return this.mode;
    }

    public void setSendEvents(boolean sendEvents) {
        this.sendEvents = sendEvents;
    }

    int retryCount = 0;

    /**
     * Same focus request as onCreate; does nothing until onCreate has set audioManager.
     */
    public void requestAudioFocus() {
        if (audioManager != null) {
            // Request audio focus for playback
            audioManager.requestAudioFocus(audioFocusListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    @Override
    public IBinder onBind(Intent i) {
        return binder;
    }

    /**
     * Gets the shared local device manager, takes permanent music focus, registers for call state
     * changes so allowPlay follows phone calls, and starts P2pService before any session is
     * requested.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.info(TAG, "Talkback service is created");
        projectorManager = LocalDeviceManager.getInstance(getApplicationContext());

        // Acquire a reference to the system audio manager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Request audio focus for playback
        audioManager.requestAudioFocus(audioFocusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // Listen to incoming and outgoing phone calls
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneCallMonitor = new PhoneCallManager(this, phoneCallListener);
        // Unregistered in onDestroy with LISTEN_NONE.
        telephonyManager.listen(phoneCallMonitor, PhoneStateListener.LISTEN_CALL_STATE);

        // Start P2P service
        Intent p2pIntent = new Intent(this, P2pService.class);
        startService(p2pIntent);
    }

    /**
     * Entry point for a session. device is stored before the firmware string is parsed because
     * parseFirmwareVersion reads its session key and returns -1 without it. The local check runs
     * on an I/O thread and its result arrives on the main thread; only onNext continues, while
     * onError only logs and no session is attempted.
     */
    public void startSession(final TalkbackCallbacks device) {
        AppLog.debug(TAG, "Talkback service to device: " + device.getSessionKey());
        this.device = device;

        // Parse firmware version
        final int parseResult = parseFirmwareVersion(device.getRandomNumber());

        disposables.add(projectorManager
                .checkInLocal(device.getServerAddress())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableObserver() {

                    @Override
                    public void onNext(Object o) {
                        onLocalCheckResult((Boolean) o);
                    }

                    @Override
                    public void onComplete() {
                        AppLog.debug(TAG, "onComplete()");
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.error(TAG, "onError()", e);
                    }

                    public void onLocalCheckResult(Boolean isLocal) {
                        AppLog.debug(TAG, "onNext >> isLocal: " + isLocal + ", parse fw version: " + (parseResult == 0 ? "succeeded" : "failed"));

                        if (parseResult == 0) {
                            createSession(isLocal);
                        } else {
                            queryVersion(isLocal);
                        }
                    }
                }));
    }

    /**
     * Publishes get_version over MQTT. On a reply the value is parsed and the session is created
     * whatever the parse returns, so an unusable value falls back to the defaults set in
     * parseFirmwareVersion; a timeout is reported as a stream failure.
     */
    private void queryVersion(final boolean isLocal) {
        commandClient.publishCommand(this.device.getSessionKey(), "get_version", new MqttSessionManager.CommandCallback() {
            @Override
            public void onResponseWithValue(String mac, String cmd, String value, String qos, String rawCmd) {
                AppLog.debug(TAG, "get version response: " + value);

                // Parse firmware version
                parseFirmwareVersion(value);

                // Create audio stream session
                createSession(isLocal);
            }

            @Override
            public void onResponse(String mac, String cmd, String qos, String rawCmd) {
                AppLog.error(TAG, "Time out: " + mac + ", cmd: " + cmd + ", time: " + qos);
                handleStreamFailure();
            }
        });
    }

    /**
     * Resets firmwareVersion, audioMode and talkbackMode to defaults, then strips the dots and
     * parses the rest as an integer. Modes are picked only when device is set, and only then is 0
     * returned; an empty string, a non-numeric value or a null device returns -1 with the default
     * modes in place (with a null device, firmwareVersion still keeps the parsed number).
     */
    private int parseFirmwareVersion(String firmwareVersion) {
        // Set default firmware version, audio mode and talkback mode
        this.firmwareVersion = 10622;
        audioMode = SampleRate.PCM_8KHZ_TCP;
        talkbackMode = StreamCodec.PCM_61;

        int ret = -1;

        if (!TextUtils.isEmpty(firmwareVersion)) {
            // For example "1.06.20" becomes 10620; with a session key starting 070162, that
            // selects PCM_16KHZ_LOCAL_8KHZ_RELAY below and, being at least 10618, PCM_61 for
            // talkback.
            firmwareVersion = firmwareVersion.replace(".", "");
            try {
                this.firmwareVersion = Integer.parseInt(firmwareVersion);

                if (device != null) {
                    // Branches are tested from the top, so the first match wins: a key starting
                    // 070163 takes PCM_8KHZ_TCP before its own G722 branch is reached. A key with
                    // none of the listed prefixes gets PCM_8KHZ from version 10300 and PCM_16KHZ
                    // below it, e.g. "1.02.00" gives 10200 and PCM_16KHZ.
                    String regId = device.getSessionKey();

                    // Set stream mode according to firmware version
                    if (regId.startsWith("070164") || regId.startsWith("070163") || (regId.startsWith("070162") && this.firmwareVersion >= 10622)) {
                        audioMode = SampleRate.PCM_8KHZ_TCP;
                    } else if (regId.startsWith("070162") && this.firmwareVersion >= 10620) {
                        audioMode = SampleRate.PCM_16KHZ_LOCAL_8KHZ_RELAY;
                    } else if (regId.startsWith("070162") && this.firmwareVersion >= 10609) {
                        audioMode = SampleRate.G722_8KHZ;
                    } else if (regId.startsWith("070163") && this.firmwareVersion >= 10601) {
                        audioMode = SampleRate.G722_8KHZ;
                    } else if (this.firmwareVersion >= 10300) {
                        audioMode = SampleRate.PCM_8KHZ;
                    } else {
                        audioMode = SampleRate.PCM_16KHZ;
                    }

                    // Set talkback codec according to firmware version
                    if (regId.startsWith("070164") || regId.startsWith("070163") || (regId.startsWith("070162") && this.firmwareVersion >= 10618)) {
                        talkbackMode = StreamCodec.PCM_61;
                    }
                    else {
                        // Reached only when the prefix test above fails; e.g. a 070162 key at
                        // 10609 to 10617 got G722_8KHZ above and therefore gets G722_60 here.
                        if (audioMode == SampleRate.G722_8KHZ) {
                            talkbackMode = StreamCodec.G722_60;
                        }
                        else {
                            talkbackMode = StreamCodec.PCM_60;
                        }
                    }

                    ret = 0;
                }
            } catch (Exception e) {
                AppLog.error(TAG, "Parse fw version error: " + e.toString());
            }
        }

        AppLog.debug(TAG, "Mode >> audio stream mode: " + audioMode + ", talk back mode: " + talkbackMode + ", FW ver: " + firmwareVersion + ", ret: " + ret);

        return ret;
    }

    /**
     * Local sessions go straight to the device address; remote ones either ask for session
     * parameters over MQTT (PCM_8KHZ_TCP) or let P2pConnectTask open a relay.
     */
    private void createSession(boolean local) {
        AppLog.debug(TAG, "create session >> isLocal: " + local);

        if (local) {
            // Create session on local server
            startLocalSession();
        } else {
            // Try to open session on remote server
            if (audioMode == SampleRate.PCM_8KHZ_TCP) {
                startRelaySessionByKey();
            } else {
                startRelaySession();
            }
        }
    }

    /**
     * The MQTT reply arrives in this service's onResponseWithValue, or in onResponse on timeout.
     * The recorder is released first so that configureAudio creates a new one for the new session.
     * With a key starting 070163 the command reads get_session_key&mode=relay&version=2.
     */
    private void startRelaySessionByKey() {
        releaseRecorder();

        String cmd = String.format(Locale.ENGLISH, "get_session_key&mode=relay&version=%d", getCommandVersion(device));

        commandClient.publishCommand(device.getSessionKey(), cmd, this);
    }

    /**
     * Returns 1 unless the session key starts with 070163, which gets 2; a null device or an empty
     * key also gives 1.
     */
    private int getCommandVersion(TalkbackCallbacks device) {
        int commandVer = 1;

        if (device == null || TextUtils.isEmpty(device.getSessionKey())) {
            AppLog.warn(TAG, (null == device ? "device null" : "regId null, set command ver: ") + commandVer);
            return commandVer;
        }

        if (device.getSessionKey().startsWith("070163")) {
            // Devices with this prefix use command version 2
            commandVer = 2;
        }

        AppLog.debug(TAG, "device: " + device.getSessionKey() + ", command ver: " + commandVer);

        return commandVer;
    }

    /**
     * Registers this service for both of the connect task's callbacks, so the outcome comes back
     * through onResult. The recorder is not released on this path, so configureAudio may reuse one
     * that is already initialized.
     */
    private void startLocalSession() {
        AppLog.info(TAG, "Create local session >> id: %s, ip: %s", device.getSessionKey(), device.getServerAddress());

        p2pSession = new P2pConnectTask();
        p2pSession.setCameraId(device.getServerAddress())
                .setUid(device.getSessionKey())
                .setClientCallback(this)
                .setCallback(this)
                .startLocal();
    }

    /**
     * Also the fallback from onResult for session errors outside mode 2, and the retry target in
     * onMessage.
     */
    private void startRelaySession() {
        AppLog.info(TAG, "Start create relay session");
        releaseRecorder();

        p2pSession = new P2pConnectTask();
        p2pSession.setCameraId(device.getServerAddress())
                .setUid(device.getSessionKey())
                .setCallback(this)
                .setClientCallback(this)
                .startRelay();
    }

    /**
     * Publishes a command on behalf of the connect task and keeps its callback; the reply comes
     * back through onResponseWithValue and handleCommandResult, which may answer that callback.
     */
    @Override
    public void onResponse(String command, ResultCallback<String> cb) {
        responseCallback = cb;

        commandClient.publishCommand(device.getSessionKey(), command, this);
    }

    /**
     * With an error, a SessionException of mode 2 is posted as an AudioSessionErrorEvent with code
     * -5, any other mode retries as a relay session, and other errors become a stream failure.
     * Without an error, the client is kept and opened with the current p2pMode and audioMode.
     */
    @Override
    public void onResult(Throwable e, P2pClient client) {
        if (e != null) {
            AppLog.error(TAG, "Error: " + e.toString());

            if (e instanceof P2pSessionManager.SessionException) {
                P2pSessionManager.SessionException sessionException = (P2pSessionManager.SessionException) e;
                AppLog.error(TAG, "error code: " + sessionException.getErrorCode() + ", sessionType: " + sessionException.getMode());

                if (sessionException.getMode() == 2) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new AudioSessionErrorEvent(device.getSessionKey(), -5));
                } else {
                    startRelaySession();
                }
                return;
            }

            handleStreamFailure();
        } else {
            p2pClient = client;

            onP2pSessionOpened(client, this.p2pMode, this.audioMode);
        }
    }

    /**
     * Does nothing once destroyed. Otherwise it either posts TALKBACK_OPEN_STREAM_FAILED or, when
     * events are off, releases the listener, logging if there is none.
     */
    public void handleStreamFailure() {
        if (destroyed) {
            AppLog.debug(TAG, "-3 Talk back service is destroyed: " + destroyed);
            return;
        }

        if (sendEvents) {
            TalkbackEvent talkbackEvent = new TalkbackEvent(TalkbackEventType.TALKBACK_OPEN_STREAM_FAILED, null);
            org.greenrobot.eventbus.EventBus.getDefault().post(talkbackEvent);
        } else if (streamListener == null) {
            AppLog.error(TAG, "-3 audio stream listener null");
        } else {
            streamListener.release();
        }
    }

    /**
     * Incoming audio from the P2P client. Data that arrives before configureAudio has created
     * audioBuffer, or after destroy, is dropped.
     */
    @Override
    public void onData(final byte[] data, final int length) {
        if (destroyed) {
            return;
        }

        if (audioBuffer == null) {
            return;
        }

        // Write data to a ring buffer
        audioBuffer.write(data, 0, length);
    }

    /**
     * Called with the session name when the stream times out. The toast is posted after 50 ms
     * through the service handler. The client is destroyed and the service asks to stop; then,
     * unless the block_retry preference is set, a new session is requested the same way
     * createSession does for a remote device.
     */
    @Override
    public void onMessage(String msg) {
        AppLog.error(TAG, "p2p session on %s is TIMEOUT", msg);

        if (destroyed) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TalkbackService.this, R.string.audio_stream_timeout, Toast.LENGTH_LONG).show();
            }
        }, 50);

        try {
            if (p2pClient != null) {
                p2pClient.destroy();
            }

            stopSelf();

            boolean block = SharedPreferenceManager.getInstance().getBoolean("block_retry", false);
            AppLog.error(TAG, "Should retry audio stream:" + !block);

            // Retry 1 time
            if (!block) {
                if (audioMode == SampleRate.PCM_8KHZ_TCP) {
                    startRelaySessionByKey();
                } else {
                    startRelaySession();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MQTT reply to get_session_key or to a command published by onResponse. An empty value or raw
     * command is turned into a plain error, which onResult reports as a stream failure.
     */
    @Override
    public void onResponseWithValue(String mac, String cmd, String value, String qos, String rawCmd) {
        AppLog.debug(TAG, "Response mac: " + mac + ", command: " + cmd + ", value: " + value + ", rawCmd: " + rawCmd);

        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(rawCmd)) {
            /* Error case: response null */
            AppLog.error(TAG, "send command response null");
            onResult(new Throwable("send command response null"), null);
            return;
        }

        handleCommandResult(cmd, value, rawCmd);
    }

    /**
     * MQTT timeout for a published command; handled like an empty reply.
     */
    @Override
    public void onResponse(String mac, String cmd, String qos, String rawCmd) {
        AppLog.warn(TAG, "Cmd timeout mac: " + mac + ", command: " + cmd + ", rawCmd: " + rawCmd);

        // Send timeout return error
        onResult(new Throwable("get session key timeout"), null);
    }

    /**
     * Fills a new P2pClient from the reply value and switches on the returned code. Codes -10 to
     * -12 request a session key again. Code 200 adopts the client and reads the mode from the raw
     * command text: mode=local gives LOCAL, and text with neither local nor remote gives RELAY.
     * Scheme 1 then opens the TCP stream at once, while other schemes answer the stored callback.
     * Any other code also answers the callback, or fails through onResult when there is none.
     */
    private void handleCommandResult(String cmd, String value, String rawCmd) {
        P2pClient p2pClient = new P2pClient();

        int ret = P2pSessionHelper.applySessionParamsLenient(p2pClient, value);

        switch (ret) {
            case -12:
            case -11:
            case -10:
                startRelaySessionByKey();
                break;

            case 200:
                this.p2pClient = p2pClient;

                if (rawCmd.contains("mode=local")) {
                    this.p2pMode = P2pConnectTask.StreamMode.LOCAL;
                } else if (rawCmd.contains("mode=remote")) {
                    this.p2pMode = P2pConnectTask.StreamMode.REMOTE;
                } else {
                    this.p2pMode = P2pConnectTask.StreamMode.RELAY;
                }

                if (p2pClient.getScheme() == 1) {
                    // Create new TCP audio stream thread
                    onP2pSessionOpened(p2pClient, this.p2pMode, this.audioMode);
                } else {
                    // Create new UDP p2p audio stream session
                    if (responseCallback != null) {
                        responseCallback.onResult(null, cmd + ": " + value);
                    } else {
                        onResult(new Throwable("Callback  null"), null);
                    }
                }

                AppLog.debug(TAG, "P2P mode: " + this.p2pMode + ", audio mode: " + this.audioMode + ", scheme: " + (p2pClient.getScheme() == 1 ? "tcp" : "udp"));
                break;

            default:
                // Response to client
                if (responseCallback != null) {
                    responseCallback.onResult(null, cmd + ": " + value);
                } else {
                    onResult(new Throwable("callback null"), null);
                }
                break;
        }
    }

    /**
     * Sets up audio for the session and starts the transport. Scheme 1 uses an AudioMonitorThread
     * over TCP; other schemes register this service as the client's talkback handler and post
     * TALKBACK_OPEN_STREAM_OK. It then replaces any running scheduler with a new one that drives
     * playback, recording, sending and statistics.
     */
    private void onP2pSessionOpened(P2pClient client, P2pConnectTask.StreamMode connMode, SampleRate mode) {
        AppLog.debug(TAG, "onP2pSessionOpenSucceeded >> destroyed: " + destroyed + ", P2P mode: " + " " + connMode + ", audio mode: " + mode);

        if (destroyed) {
            return;
        }

        configureAudio(connMode, mode);

        if (client.getScheme() == 1) {
            startAudioThread(connMode, client);
        } else {
            // UDP Stream
            client.setP2pTalkbackHandler(this);

            // Always send start audio stream
            TalkbackEvent audioStreamOpenEvent = new TalkbackEvent(TalkbackEventType.TALKBACK_OPEN_STREAM_OK, null);
            org.greenrobot.eventbus.EventBus.getDefault().post(audioStreamOpenEvent);
        }

        retryCount = 0;
        Runnable talkBackTask;
        // Buffered sender used from firmware 10504. Each run reads up to 4096 microphone bytes. In
        // two-way mode, if the track is playing it is paused and that read is discarded; otherwise
        // the bytes go into pcmBuffer and are sent in recordSize chunks with gain applied. Outside
        // two-way mode the read is discarded and pcmBuffer cleared, so old samples are not sent
        // when two-way mode starts.
        Runnable talkBackTask2 = new Runnable() {
            @Override
            public void run() {
                byte[] recorderBuffer = new byte[4096];
                // read audio to dummy or send talkback
                if (TalkbackService.this.mode == TalkbackState.TWO_WAY_TALK_BACK) {
                    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        AppLog.debug(TAG, "record>> audio play state: " + audioTrack.getPlayState());
                        audioTrack.pause();
                        audioRecord.read(recorderBuffer, 0, recorderBuffer.length);
                    } else {
                        // Read from microphone
                        int sizeRead = audioRecord.read(recorderBuffer, 0, recorderBuffer.length);

                        // Write data to buffer
                        if (sizeRead > 0) {
                            pcmBuffer.write(recorderBuffer, 0, sizeRead);
                        }

                        // Decide buffer size according to connection scheme
                        recordSize = (client.getScheme() == 1 ? 1024 : 512);

                        byte[] sendBuf = new byte[recordSize];
                        while (pcmBuffer.hasAvailable(recordSize)) {
                            // Send to server
                            int sendSize = pcmBuffer.read(sendBuf);

                            if (sendSize % 16 == 0) {
                                // Counted in 512-byte units, so one 1024-byte TCP send adds 2.
                                ulPackets += sendSize / 512;
                                ulBytes += sendSize;

                                if (client.getScheme() == 1) {
                                    // The TCP path needs the monitor thread connected; chunks
                                    // taken from pcmBuffer while it is not connected are logged
                                    // and not sent.
                                    if (talkbackThread != null && talkbackThread.isConnected()) {
                                        talkbackThread.sendTalkBack(CommonUtils.scaleAudioSamples(sendBuf, sendSize, gain), 0, sendSize, talkbackMode);
                                    } else {
                                        AppLog.error(TAG, "audio thread is NULL or disconnected");
                                    }
                                } else {
                                    client.sendTalkBackData(CommonUtils.scaleAudioSamples(sendBuf, sendSize, gain), 0, sendSize, talkbackMode);
                                }
                            } else {
                                AppLog.error(TAG, "Talk back buffer not return size % 16 = 0, size: " + sendSize);
                            }
                        }
                    }
                } else {
                    // Read from microphone
                    audioRecord.read(recorderBuffer, 0, recorderBuffer.length);

                    // clear buffer
                    pcmBuffer.clear();
                }
            }
        };

        // Sender for firmware below 10504. In two-way mode each read is sent straight through the
        // client, without pcmBuffer or gain, and reads whose length is not a multiple of 16 are
        // logged and not sent. In other modes the microphone is not read.
        talkBackTask = new Runnable() {
            @Override
            public void run() {
                byte[] recorderBuffer = new byte[4096];

                // read audio to dummy or send talkback
                if (TalkbackService.this.mode == TalkbackState.TWO_WAY_TALK_BACK) {
                    // Read from microphone
                    int sizeRead = audioRecord.read(recorderBuffer, 0, recorderBuffer.length);

                    if (sizeRead % 16 == 0) {
                        ulPackets += sizeRead / 512;
                        ulBytes += sizeRead;

                        // Send to server
                        client.sendTalkBackData(recorderBuffer, 0, sizeRead, talkbackMode);
                    } else {
                        AppLog.error(TAG, "Talk back data is not size % 16 = 0, size: " + sizeRead);
                    }
                }
            }
        };

        // Starts recording once the AudioRecord reports STATE_INITIALIZED, rescheduling itself
        // every 20 ms until it does.
        Runnable recorderTask = new Runnable() {
            @Override
            public void run() {
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.startRecording();
                    }

                    AppLog.debug(TAG, "Audio recorder start");
                } else {
                    AppLog.debug(TAG, "Audio recorder startTalkbackServiceOnDevice not finished yet");
                    scheduler.schedule(this, 20, TimeUnit.MILLISECONDS);
                }
            }
        };

        // By default, shutdown on a ScheduledThreadPoolExecutor cancels its periodic tasks, so the
        // tasks of an earlier session stop before the new set starts.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }

        scheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(5);
        // Ticks are 125 ms apart. At 8 kHz, 16-bit mono, the stream brings about 2000 bytes per
        // tick, within the 4096 bytes writeAudioBuffers may play from audioBuffer at once.
        scheduler.scheduleAtFixedRate(monitorTask, 500, 1000 / 8, TimeUnit.MILLISECONDS);
        scheduler.schedule(recorderTask, 20, TimeUnit.MILLISECONDS);
        if (firmwareVersion >= 10504) {
            scheduler.scheduleAtFixedRate(talkBackTask2, 500, 1000 / 8, TimeUnit.MILLISECONDS);
        } else {
            scheduler.scheduleAtFixedRate(talkBackTask, 500, 1000 / 8, TimeUnit.MILLISECONDS);
        }
        // Runs once a second, so each set of counters it reports covers roughly one second.
        scheduler.scheduleAtFixedRate(statsTask, 100, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Derives buffer sizes from the sample rate and rebuilds the playback side. At 8000 Hz: 16000
     * bytes per second, smoothBuffer toBufferSize(2000) = 2048, and audioBuffer
     * toBufferSize(32000) = 32768, about two seconds of audio; at 16000 Hz these become 4096 and
     * 65536.
     */
    private void configureAudio(P2pConnectTask.StreamMode connMode, SampleRate mode) {
        int rate = sampleRateFor(connMode, mode);
        int bitrate = rate * 2; // frame_size_bytes = (sampling_rate) * (bit_depth / 8) * numChannels
        smoothBuffer = toBufferSize(bitrate / 8); // one eighth of a second

        int audioBufferLength = toBufferSize(rate * 4);
        audioBuffer = new RingBuffer(audioBufferLength);
        prevAudioBuffer = new RingBuffer(smoothBuffer);

        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }
        // The old track is released before a new one replaces it; the new track's buffer is rate
        // bytes, half a second of 16-bit mono audio.
        if (audioTrack != null) {
            audioTrack.release();
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                rate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                rate,
                AudioTrack.MODE_STREAM);

        // An initialized recorder is kept as is, so it keeps the rate it was made with; the relay
        // paths call releaseRecorder beforehand, so a fresh one is built here for them.
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord = new AudioRecord(AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, rate);
        }

        try {
            final float maxgain = 1.0f;
            audioTrack.setAuxEffectSendLevel(maxgain);
            int sessionID = audioTrack.getAudioSessionId();

            // Applies 2000 millibels (20 dB) of loudness gain on the track's session; if the
            // effect cannot be created, manualGain makes writeAudioBuffers scale the samples
            // instead.
            loudnessEnhancer = new LoudnessEnhancer(sessionID);
            loudnessEnhancer.setTargetGain(2000);
            loudnessEnhancer.setEnabled(true);
            manualGain = false;

        } catch (Exception e) {
            manualGain = true;
            AppLog.error(TAG, "Gain Volume Exception: " + e.toString());
        }

        AppLog.debug(TAG, "Audio sample rate: " + audioTrack.getSampleRate()
                + ", record sample rate: " + audioRecord.getSampleRate()
                + ", audio max size: " + audioBuffer.getCapacity()
                + ", prev max size: " + prevAudioBuffer.getCapacity()
                + ", smoothBuffer: " + smoothBuffer
                + ", gain Volume manually: " + manualGain);

        // Use speaker to play audio
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Example: G722_8KHZ and PCM_16KHZ_LOCAL_8KHZ_RELAY both give 8000.
     */
    private int sampleRateFor(P2pConnectTask.StreamMode connMode, SampleRate mode) {
        // Only PCM 16 kHz mode uses 16 kHz, every other mode uses 8 kHz
        return mode == SampleRate.PCM_16KHZ ? 16000 : 8000;
    }

    /**
     * Maps known sizes to a power-of-two buffer size; other values are returned unchanged.
     */
    private int toBufferSize(int sampleRate) {
        // Values such as 24000 fall through the switch unchanged, so the buffer is then exactly
        // that many bytes.
        int bufferSize = sampleRate;

        switch (sampleRate) {
            case 2000:
                bufferSize = 2048;
                break;

            case 4000:
                bufferSize = 4096;
                break;

            case 8000:
                bufferSize = 8192;
                break;

            case 16000:
                bufferSize = 16384;
                break;

            case 32000:
                bufferSize = 32768;
                break;

            case 64000:
                bufferSize = 65536;
                break;
        }

        AppLog.debug(TAG, "convert sample rate: %d, to buffer size: %d",
                sampleRate, bufferSize);
        return bufferSize;
    }

    /**
     * Reuses a connected monitor thread, posting TALKBACK_OPEN_STREAM_OK because no new stream
     * will report it; otherwise it closes the old thread and starts a new one. In LOCAL mode it
     * connects to the device's own address, in other modes to the server the client was given. The
     * thread's Handler uses this service as its callback, i.e. handleMessage.
     */
    private void startAudioThread(P2pConnectTask.StreamMode connMode, P2pClient client) {
        // Use local device ip address in local mode
        String targetServerIp = connMode == P2pConnectTask.StreamMode.LOCAL ? device.getServerAddress() : client.getServerIp();

        if (talkbackThread != null) {
            AppLog.debug(TAG, "audio thread connected: " + talkbackThread.isConnected());

            if (talkbackThread.isConnected()) {
                // no new stream opens, so the waiting screen is told the stream is there
                org.greenrobot.eventbus.EventBus.getDefault().post(new TalkbackEvent(TalkbackEventType.TALKBACK_OPEN_STREAM_OK, null));
                return;
            } else {
                talkbackThread.close();
            }
        }

        // Create audio monitor thread
        talkbackThread = new AudioMonitorThread(connMode,
                device.getSessionKey(),
                targetServerIp,
                client,
                this,
                new Handler(this));

        talkbackThread.start();
    }

    /**
     * True only when the transport is connected (the monitor thread for scheme 1, the client
     * otherwise) and some bytes were played or sent since statsTask last zeroed the counters. A
     * connected stream with no traffic in the current one-second window therefore counts as
     * unavailable.
     */
    public boolean isStreamAvailable() {
        boolean available = true;
        if (p2pClient == null) {
            AppLog.debug(TAG, "-3 p2pClient Null");
            available = false;
        }

        else {
            if (p2pClient.getScheme() == 1) {
                available = (talkbackThread != null && talkbackThread.isConnected());
                if (! available) {
                    AppLog.warn(TAG, "-3 audio stream thread: " + ((talkbackThread == null) ? "null" : "disconnected"));
                }
            } else {
                available = p2pClient.isConnected();
                if (! available) {
                    AppLog.warn(TAG, "-3 p2pClient disconnected");
                }
            }

            if (available) {
                available = this.dlBytes > 0 || this.ulBytes > 0;

                AppLog.debug(TAG, "stream available: " + available + ", audio size: " + this.dlBytes + ", talk back size: " + this.ulBytes);
            }
        }

        return available;
    }

    /**
     * Checks only the transport, without the traffic test of isStreamAvailable.
     */
    public boolean isStreamConnected() {
        AppLog.debug(TAG, "check stream connection");
        boolean connected = false;

        if (p2pClient == null) {
            AppLog.debug(TAG, "-3 p2pClient Null");
        } else {
            if (p2pClient.getScheme() == 1) {
                if (talkbackThread == null) {
                    AppLog.warn(TAG, "-3 audio stream thread null");
                    return false;
                }

                connected = talkbackThread.isConnected();
            } else {
                connected = p2pClient.isConnected();
            }

            AppLog.debug(TAG, "audio stream connected: " + connected);
        }

        return connected;
    }

    /**
     * Discards everything queued for playback; used while playback is not allowed and when
     * monitoring stops.
     */
    private void drainAudioBuffer() {
        if (audioBuffer != null && !audioBuffer.isEmpty()) {
            audioBuffer.clear();
        }
    }

    /**
     * Plays one block from audioBuffer (isCurrentAudio) or from prevAudioBuffer. Blocks are whole
     * multiples of 512 bytes: up to 4096 from the current buffer, up to 2048 from the previous
     * one, and nothing below 512. Blocks from the current buffer are copied into prevAudioBuffer
     * and counted as downloaded traffic.
     */
    public void writeAudioBuffers(boolean isCurrentAudio) {
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.play();
        }

        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            AppLog.error(TAG, "BUGBUG -7 impossible Play Audio not playing");
            return;
        }

        int applicableBuffer = isCurrentAudio ? audioBuffer.getSize() : prevAudioBuffer.getSize();
        int maxBytesAllowed = isCurrentAudio ? 4096 : 2048;

        // The buffer stores a multiple of 16 bits, so we need to write audio data for an even number
        if (applicableBuffer < 512)
            return;

        // Examples: 3000 current bytes play 2560, and 10000 play 4096; 1500 previous bytes play
        // 1024, and 5000 play 2048.
        int bytesToPlay = applicableBuffer < maxBytesAllowed ? applicableBuffer / 512 * 512 : maxBytesAllowed;

        byte[] data = new byte[bytesToPlay];
        int size = true == isCurrentAudio ? audioBuffer.read(data) : prevAudioBuffer.read(data);

        if (size <= 0) {
            return;
        }

        if (size % 512 != 0) {
            AppLog.error(TAG, "-7 Audio buffer underrun size=" + size + "  isCurrentAudio=" + isCurrentAudio);
            return;
        }

        if (true == isCurrentAudio) {
            // Keeps the played block so monitorTask can replay from prevAudioBuffer when
            // audioBuffer runs short.
            prevAudioBuffer.write(data, size);

            dlPackets += (size / 512);
            this.dlBytes += size;
        }

        // Used when LoudnessEnhancer setup failed in configureAudio.
        if (manualGain) {
            final float GAIN_VOLUME = 3.0f;
            data = CommonUtils.scalePcm16(data, data.length, GAIN_VOLUME);
        }

        // Write audio to audio track
        audioTrack.write(data, 0, size);
    }


    /**
     * Runs every 125 ms. Plays only while calls allow it and the mode is MONITORING_ONLY, first
     * reporting the queued size to the listener. Below smoothBuffer it plays from prevAudioBuffer;
     * e.g. 1500 queued bytes at 8 kHz is under 2048. In every other case the queued stream is
     * dropped.
     */
    Runnable monitorTask = () -> {
        if (allowPlay && mode == TalkbackState.MONITORING_ONLY) {// Just write out the audio buffers
            if (streamListener != null) {
                // update buffer status to listener
                streamListener.seekTo(audioBuffer.getSize());
            }

            if (audioBuffer.getSize() < smoothBuffer) {
                writeAudioBuffers(false);
            } else {
                writeAudioBuffers(true);
            }
        } else {
            // Playback not allowed: drop buffered audio
            drainAudioBuffer();
        }
    };

    /**
     * Publishes the counters gathered since the last run to the listener and zeroes them, so each
     * report covers one interval of about a second. Negative values are clamped to 0 before
     * reporting.
     */
    Runnable statsTask = () -> {
        if (dlBytes < 0) dlBytes = 0;
        if (dlPackets < 0) dlPackets = 0;
        if (ulBytes < 0) ulBytes = 0;
        if (ulPackets < 0) ulPackets = 0;

        long currentTime = Calendar.getInstance().getTimeInMillis();
        String curDate = Util.formatDate(new Date(currentTime), "yyyy-MM-dd-hh:mm:ss.SSS");
        String prevDate = Util.formatDate(new Date(lastStatTime), "yyyy-MM-dd-hh:mm:ss.SSS");
        float fDLBytes = (float) dlBytes;
        float fDLPacket = (float) dlPackets;
        float fULBytes = (float) ulBytes;
        float fULPacket = (float) ulPackets;
        String statsString = "P2P mode: " + p2pMode + ", " +
                "PrevTime: " + prevDate + ", " +
                "CurTime: " + curDate + ", " +
                "Interval: " + (currentTime - lastStatTime) / 1000 + "s, " +
                "DL rate: " + String.format("%.0f", fDLBytes) + "bps, " +
                "DL package: " + String.format("%.2f", fDLPacket) + ", " +
                "UL rate: " + String.format("%.0f", fULBytes) + "bps, " +
                "UL package: " + String.format("%.2f", fULPacket);

        if (streamListener != null) {
            streamListener.setRegion(p2pMode, fDLBytes, fDLPacket, fULBytes, fULPacket);
        }

        // Resetting also restarts the window that isStreamAvailable tests.
        dlBytes = dlPackets = ulBytes = ulPackets = 0;
        lastStatTime = currentTime;
    };

    /**
     * Audio Focus Listener
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Only logs focus changes; playback does not react to them.
        public void onAudioFocusChange(int status) {
            Log.i(TAG, "Audio focus >> status: " + status);
        }
    };


    /**
     * Callback of the Handler given to AudioMonitorThread. Returning false leaves each message to
     * the Handler's own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean bIsNsHandled = false;

        return bIsNsHandled;
    }
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Stops the transport by destroying the client, or by marking a connect still in progress as
     * stopped. It then releases the track and recorder, shuts the scheduler down and closes the
     * TCP thread. The finally block nulls the track and recorder and clears queued audio even if a
     * step throws, so configureAudio builds fresh ones next time.
     */
    public void stopMonitoring() {
        AppLog.info(TAG, "Stop audio monitoring");

        try {
            // Close UDP session
            if (p2pClient != null) {
                p2pClient.destroy();
                AppLog.error(TAG, "destroy p2pClient");
            } else if (p2pSession != null) {
                p2pSession.setStopped(true);
            }

            if (audioTrack != null) {
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.release();

            }

            if (audioRecord != null) {
                audioRecord.release();

            }

            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.shutdown();
            }

            // Close TCP audio thread if any
            if (talkbackThread != null) {
                talkbackThread.close();
                talkbackThread = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            audioTrack = null;
            audioRecord = null;

            drainAudioBuffer();
        }
    }

    /**
     * Called before each relay session so that configureAudio creates a new recorder.
     */
    private void releaseRecorder() {
        // Release audio record resource
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Drives the static allowPlay: an incoming or outgoing call that starts clears it, and an
     * ended or missed call sets it again.
     */
    private PhoneCallListener phoneCallListener = new PhoneCallListener() {
        @Override
        public void onIncomingCallReceived(Context context, String number, Date start) {
            TalkbackService.allowPlay = false;
            AppLog.error(TAG, "Incoming call started >> set allow play: " + allowPlay);
        }

        @Override
        public void onOutgoingCallStarted(Context context, String phoneNumber, Date start) {
            TalkbackService.allowPlay = false;
            AppLog.error(TAG, "Outgoing call started >> set allow play: " + allowPlay);
        }

        @Override
        public void onIncomingCallEnded(Context context, String number, Date start, Date end) {
            TalkbackService.allowPlay = true;
            AppLog.error(TAG, "Incoming call ended >> set allow play: " + allowPlay);
        }

        @Override
        public void onOutgoingCallEnded(Context context, String phoneNumber, Date start, Date end) {
            TalkbackService.allowPlay = true;
            AppLog.error(TAG, "Outgoing call ended >> set allow play: " + allowPlay);
        }

        @Override
        public void onMissedCall(Context context,
                      String phoneNumber, Date start) {
            TalkbackService.allowPlay = true;
            AppLog.error(TAG, "Missed call >> set allow play: " + allowPlay);
        }
    };

    @Override
    public void onDestroy() {
        AppLog.info(TAG, "Talkback service is destroyed");

        // Set before stopMonitoring: closing the channel reports a disconnect (onMessage), whose
        // retry would otherwise open a new session for a service that is gone.
        destroyed = true;
        stopMonitoring();

        // Stops the call state updates registered in onCreate and returns the audio focus taken
        // there.
        telephonyManager.listen(phoneCallMonitor, PhoneStateListener.LISTEN_NONE);
        audioManager.abandonAudioFocus(audioFocusListener);

        super.onDestroy();
    }
}
