/*
 * Runs one audio monitoring session over TCP on its own thread: run connects with bounded retries,
 * sends a mode-specific handshake and checks the reply. It then reads fixed-size blocks and passes
 * audio to the P2pEventListener, reassembling and decrypting framed blocks when the client's
 * encrypt mode is 1. sendTalkBack writes outgoing audio to the same socket through the output
 * stream the read loop opens, so it does nothing before a connection exists. A 30-second timer
 * shares the audioReceived flag with both paths and ends the session when a full interval passes
 * with no traffic. close sets the volatile closed flag and closes the socket, which stops the read
 * loop without reconnecting; any other drop triggers a reconnect or an AudioSessionErrorEvent.
 */
package com.jalbebex.smartNursery.projector.talkback;

import android.os.Handler;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.p2p.P2pConnectTask;
import com.jalbebex.framework.service.p2p.P2pEventListener;
import com.jalbebex.framework.service.p2p.ParamParser;
import com.jalbebex.framework.service.p2p.StreamFormats;
import com.jalbebex.smartNursery.bytes.RingBuffer;
import com.jalbebex.smartNursery.encryption.AesCipher;
import com.jalbebex.smartNursery.event.AudioSessionErrorEvent;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.calrizo.jstun_android.P2pClient;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class AudioMonitorThread extends Thread {
    private final static String TAG = "AudioMonitoringThread";
    /**
     * Volatile because close() and the timer thread set it while run() reads it; once true, the
     * read loop does not reconnect after its socket fails.
     */
    private volatile boolean closed = false;
    private P2pClient p2pClient;
    private Socket socket;
    private P2pConnectTask.StreamMode mode;
    private String host;
    private String encodedId;
    private String deviceId;
    private BufferedOutputStream outputStream;
    private P2pEventListener audioCallback;
    /**
     * Activity flag for onAudioTimeout: set whenever audio is delivered or talkback is sent, and
     * cleared at each timer tick that finds it set.
     */
    private boolean audioReceived = false;
    private int audioBytesSent = 0;
    private int talkBackBytesSent = 0;
    private Handler handler;
    private Disposable timeoutSubscription;
    /**
     * Sequence number given to Util.buildPacket for each encrypted talkback packet; reset to 0 on
     * every connection the read loop opens.
     */
    private int packetCount = 0;
    /**
     * 2088 bytes is room for two 1044-byte encrypted reads, so a frame split across reads can be
     * completed by the next one.
     */
    private RingBuffer buffer = new RingBuffer(2088);
    private Random random = new Random();


    /**
     * p2pClient must be non-null because it is dereferenced here for logging; a null callback is
     * only logged here, and later makes every received block be dropped.
     */
    public AudioMonitorThread(P2pConnectTask.StreamMode mode, String deviceId, String host, P2pClient p2pClient, P2pEventListener callback, Handler handler) {
        this.mode = mode;
        this.deviceId = deviceId;
        this.encodedId = ParamParser.extractId(deviceId);
        this.host = host;
        this.host = host;
        this.p2pClient = p2pClient;
        this.audioCallback = callback;
        this.handler = handler;
        if (this.audioCallback == null) {
            AppLog.error(TAG, "handler is null");
        }
        AppLog.debug(TAG, "Session created, rn: " + p2pClient.getRandomNumber());
    }

    private int connect() {
        return connectWithRetry();
    }

    @Override
    public void run() {
        runSession();
    }

    private int connectWithRetry() {
        int MAX_RETRIES = 3;
        int ret = -1;
        // Up to three attempts; each opens a new socket with a 6000 ms connect timeout, sends the
        // handshake and sets ret from the reply.
        for (int count = 0; count < MAX_RETRIES; count++) {
            try {
                InetAddress inet = InetAddress.getByName(host);
                AppLog.debug(TAG, "Connect to: %s, count: %s", host, count + "");
                InetSocketAddress address = new InetSocketAddress(inet, 7701);
                socket = new Socket();
                socket.connect(address, 6000);
                BufferedOutputStream outStream = new BufferedOutputStream(socket.getOutputStream());
                String message = mode == P2pConnectTask.StreamMode.LOCAL ? "start_audio_local" : String.format(Locale.ENGLISH, "id 1 %s\n", encodedId);
                outStream.write(message.getBytes());
                outStream.flush();
                AppLog.debug(TAG, "sent TCP message: " + message);
                BufferedReader inFromServer = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Blocks until a line arrives; if the peer closes first this is null, and the
                // LOCAL comparison below then throws and ends as -5.
                String responseMessage = inFromServer.readLine();
                AppLog.debug(TAG, "Response message: " + responseMessage + ", mode: " + mode);
                switch (mode) {
                    case LOCAL:
                        // Any reply other than exactly "local" gives -36, which ends the loop
                        // because LOCAL mode never retries.
                        ret = responseMessage.equals("local") ? 0 : -36;
                        break;
                    case RELAY:
                        ret = CommonUtils.extractNumberAfter(responseMessage, "relay");
                        break;
                }
            } catch (SocketTimeoutException | ConnectException e) {
                // A refused or timed-out connection gives -12, which the finally block treats as
                // final, so it is not retried.
                ret = -12;
                AppLog.error(TAG, "SocketTimeoutException: " + e.toString());
            } catch (UnknownHostException e) {
                ret = -11;
                AppLog.error(TAG, "UnknownHostException: " + e.toString());
                break;
            } catch (Exception e) {
                // -5 is the only exception code that permits another attempt, and only outside
                // LOCAL mode; a negative RELAY reply other than -11, -12 or -13 also retries.
                ret = -5;
                AppLog.error(TAG, "Exception: " + e.toString());
                if (mode == P2pConnectTask.StreamMode.LOCAL) break;
            } finally {
                // Only non-local connections with a retryable error back off and try again
                if (mode == P2pConnectTask.StreamMode.LOCAL || ret >= 0 || ret == -11 || ret == -12 || ret == -13) {
                    break;
                }
                try {
                    // Exponential backoff with jitter: 100–199 ms after the first attempt, 200–299
                    // ms after the second, 400–499 ms after the third.
                    int delay = (int) ((Math.round(Math.pow(2, count))) * 100) + random.nextInt(100);
                    AppLog.debug(TAG, "sleep: %s milliseconds", "" + delay);
                    TimeUnit.MILLISECONDS.sleep(delay);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                AppLog.debug(TAG, "finally ret: %s, isClosed: %s", "" + ret, "" + closed);
            }
        }
        AppLog.debug(TAG, "TCP connection status: %s", "" + ret);
        return ret;
    }


    private void runSession() {
        closed = false;
        // A non-negative result is a usable connection: 0 in LOCAL mode, or the number parsed from
        // a RELAY reply.
        int ret = connectWithRetry();
        AppLog.debug(TAG, "init socket>> error: %s, isClosed: %s, mode: %s", "" + ret, "" + closed, "" + mode);
        if (ret >= 0) {
            TalkbackEvent event = new TalkbackEvent(TalkbackEventType.TALKBACK_OPEN_STREAM_OK, null);
            EventBus.getDefault().post(event);
            // Fires every 30 s on an RxJava scheduler thread, first 30 s after connecting; close()
            // disposes it.
            timeoutSubscription = Observable.interval(30000L, 30000L, TimeUnit.MILLISECONDS)
                    .subscribe((Consumer<Long>) tick -> {
                        onAudioTimeout();
                    });
            while (!closed) {
                try {
                    // Streams are rebuilt on every pass because a reconnect in the finally block
                    // replaces socket.
                    outputStream = new BufferedOutputStream(socket.getOutputStream());
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // Encrypted mode reads 1044-byte blocks into the ring buffer; plain mode hands
                    // each 1024-byte block straight to the callback.
                    byte[] buf = new byte[p2pClient.getEncryptMode() == 1 ? 1044 : 1024];
                    audioBytesSent = 0;
                    talkBackBytesSent = 0;
                    packetCount = 0;
                    buffer.clear();
                    // Exits only by exception: readFully throws EOFException at end of stream, and
                    // a socket closed by close() makes the blocked read fail.
                    while (true) {
                        in.readFully(buf);
                        if (p2pClient.getEncryptMode() == 1) {
                            buffer.write(buf);
                            processEncryptedAudio(buffer);
                        } else {
                            processPlainAudio(buf);
                        }

                    }
                } catch (Exception e) {
                    AppLog.error(TAG, "Exception: " + e.toString());
                } finally {
                    AppLog.error(TAG, "Finally close socket >> closed: " + closed);
                    try {
                        Socket s = socket;
                        if (s != null) {
                            s.close();
                            socket = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // closed is false only when the read failed on its own; one connect() with its
                    // retries is tried, and a negative result posts AudioSessionErrorEvent and
                    // ends the thread.
                    if (!closed) {
                        ret = connect();
                        AppLog.debug(TAG, "retry>> error: %s", "" + ret);
                        if (ret < 0) {
                            EventBus.getDefault().post(new AudioSessionErrorEvent(deviceId, ret));
                            break;
                        }
                    }
                }
            }
        } else {
            // If the first connection fails, LOCAL mode with a callback reports through onMessage
            // instead of the event bus; either way close() marks the session finished.
            if (!closed) {
                if (mode == P2pConnectTask.StreamMode.LOCAL && audioCallback != null) {
                    audioCallback.onMessage(deviceId);
                } else {
                    EventBus.getDefault().post(new AudioSessionErrorEvent(deviceId, ret));
                }
                close();
            }
        }
    }

    /**
     * Takes at most one frame per call; whenever bytes are too few or a header is missing it
     * returns and leaves the data for the next 1044-byte read to complete.
     */
    private void processEncryptedAudio(RingBuffer buffer) {
        byte[] encryptedData;
        byte[] decryptedData;

        if (p2pClient == null || audioCallback == null) {
            AppLog.error(TAG, (p2pClient == null ? "p2pClient null" : "audioCallback null"));
            return;
        }


        if (buffer == null || buffer.isEmpty()) {
            AppLog.warn(TAG, "buffer null");
            return;
        }
        if (buffer.getSize() < 1044) {
            AppLog.debug(TAG, "Buffer size not enough, size: " + buffer.getSize());
            return;
        }
        int syncIndex = Util.findHeader(buffer);
        if (syncIndex == -1) {
            AppLog.warn(TAG, "No found sync word: VLVL");
            return;
        }
        if (syncIndex != 0 && syncIndex > 0) {
            // Drops the bytes ahead of the first header so the frame starts at the front of the
            // buffer.
            buffer.read(new byte[syncIndex]);
        }
        if (buffer.getSize() < 1044) {
            AppLog.debug(TAG, "Buffer size not enough, continue waiting next session, size: " + buffer.getSize());
            return;
        }
        // endIndex locates the next header, searched from offset 20; the frame read below is
        // exactly the first endIndex bytes.
        int endIndex = Util.findHeader(buffer, 20);
        if (endIndex == -1) {
            AppLog.warn(TAG, "Not found endIndex VLVL, wait for next session");
            return;
        }
        int size = endIndex - 20;
        // The payload must be whole 512-byte units: endIndex 1044 gives size 1024 (two units) and
        // a 1044-byte read. On a mismatch nothing is consumed.
        if (size % 512 != 0) {
            AppLog.warn(TAG, "Encrypted data size not div 512, size: " + size + ", endIndex: " + endIndex);
            return;
        }
        byte[] temp = new byte[size + 20];
        buffer.read(temp);
        encryptedData = Util.stripHeader(temp);
        if (encryptedData == null) {
            AppLog.warn(TAG, "Encrypted data null");
            return;
        }
        try {
            // Uses the client's current key; if decryption fails, the error is logged and the
            // frame, already removed from the buffer, is lost.
            decryptedData = AesCipher.decrypt(encryptedData, p2pClient.getEncKey());
            audioCallback.onData(decryptedData, decryptedData.length);
            audioBytesSent += decryptedData.length;
            audioReceived = true;
        } catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }
    }

    private void processPlainAudio(byte[] buf) {
        if (p2pClient == null || audioCallback == null) {
            AppLog.error(TAG, (p2pClient == null ? "p2pClient null" : "audioCallback null"));
            return;
        }
        if (buf == null || buf.length == 0) {
            AppLog.warn(TAG, "buffer null");
            return;
        }
        audioCallback.onData(buf, buf.length);
        audioBytesSent += buf.length;
        audioReceived = true;
    }


    /**
     * Has no effect until runSession has opened outputStream, and always writes the entire data
     * array.
     */
    public void sendTalkBack(byte[] data, int dataLength, int sampleRate, StreamFormats.StreamCodec streamCodec) {
        if (outputStream == null) {
            AppLog.error(TAG, "-3 buffer out is NULL");
            return;
        }
        if (p2pClient == null) {
            AppLog.error(TAG, "-7 impossible p2pClient is NULL");
            return;
        }
        final byte[] sendData;
        try {
            if (p2pClient.getEncryptMode() == 1) {
                // Encrypted mode wraps the AES output with Util.buildPacket tagged by packetCount,
                // which advances only after a successful write.
                sendData = Util.buildPacket(AesCipher.encrypt(data, p2pClient.getEncKey()), packetCount);
            } else {
                sendData = data;
            }
            outputStream.write(sendData, 0, sendData.length);
            outputStream.flush();
            // Talkback also counts as activity, so onAudioTimeout does not end a session where
            // only talkback is flowing.
            audioReceived = true;
            talkBackBytesSent += sendData.length;
            packetCount++;
        } catch (Exception e) {
            AppLog.debug(TAG, "Exception: " + e.toString());
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public void close() {
        AppLog.debug(TAG, "Close socket and set socket is NULL");
        // Set before the socket is closed so the read loop's finally block sees it and skips
        // reconnecting; repeated calls only redo the null and dispose checks.
        closed = true;
        if(timeoutSubscription != null && !timeoutSubscription.isDisposed())
            timeoutSubscription.dispose();
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on each timer tick: logs and zeroes the byte counters, then closes the session and
     * notifies the callback if nothing was sent or received since the previous tick.
     */
    private void onAudioTimeout() {
        AppLog.debug(TAG, "audio size: " + audioBytesSent + ", talk back size: " + talkBackBytesSent + ", socket closed: " + closed);
        audioBytesSent = 0;
        talkBackBytesSent = 0;
        if (!audioReceived) {
            AppLog.debug(TAG, "Audio timed out >> close: " + closed);
            if (!closed && audioCallback != null) {
                close();
                audioCallback.onMessage(deviceId);
            } else {
                AppLog.debug(TAG, "Handler is NULL");
            }
        } else {
            audioReceived = false;
        }
    }

}
