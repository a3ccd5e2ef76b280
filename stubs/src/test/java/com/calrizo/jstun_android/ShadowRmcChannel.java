// Stand-in, under Robolectric, for the native libraries p2p/rmc/rmc_client behind RmcChannel (no .so here): the channel over a UDP socket.
package com.calrizo.jstun_android;

import com.cvision.stun.StunClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Skips the library loads and runs the channel over UDP on this machine. init() takes the socket
 * that the channel's sock fd stands for (see {@link StunClient#socketFor(int)}), or opens one, and
 * the peer: the relay server for RMC_CHANNEL_TYPE_RELAY, else the camera's dest ip/port. Each
 * datagram is one message, a kind byte then its payload:
 * <pre>
 * to the peer:   'H' random number (start)   'C' command   'M' mode   'B' (stop)
 *                'G' G.722 talkback   'P' PCM talkback   'L' PCM talkback (legacy)
 * from the peer: 'H' connected   'B' disconnected   'R' reply to the last command
 *                'D' timestamp (int) data type (byte) key frame (byte, 1 = yes) data
 *                'J' JPEG image   'T' talkback data
 * </pre>
 * Incoming messages reach the channel's own callbacks (notifyRmcChannelStatus, updateRmcData,
 * updateJpegImg, updateTalkbackData) on the receiving thread. sendCommand waits up to
 * {@value #COMMAND_TIMEOUT_MS} ms for the reply and gives null without one. Frame filtering is
 * only recorded. The raw bandwidth is the bytes received per second since start.
 */
@Implements(RmcChannel.class)
public class ShadowRmcChannel {

    private static final int COMMAND_TIMEOUT_MS = 10000;
    private static final int MAX_DATAGRAM = 65507;

    @RealObject
    private RmcChannel realObject;

    private volatile DatagramSocket socket;
    private boolean ownSocket;
    private volatile InetSocketAddress peer;
    private volatile boolean running;
    private volatile boolean connected;
    private Thread receiver;
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final Object commandLock = new Object();
    private volatile boolean frameFiltering;
    private volatile int channelType = -1;
    private volatile long bytesReceived;
    private volatile long startedAt;

    /**
     * Robolectric runs this empty body in place of RmcChannel's static initializer, so none of
     * that class's static setup runs under test, including the native library loads.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean init() {
        destroy();
        boolean relay = realObject.getRmcChannelType() == RmcChannel.RMC_CHANNEL_TYPE_RELAY;
        if (relay ? !realObject.hasP2pRelayInfo() : !realObject.hasP2pDirectInfo()) {
            return false;
        }
        InetSocketAddress address = relay
                ? new InetSocketAddress(realObject.getServerIp(), realObject.getServerPort())
                : new InetSocketAddress(realObject.getDestIp(), realObject.getDestPort());
        if (address.isUnresolved()) {
            return false;
        }
        DatagramSocket s = StunClient.socketFor(realObject.getSockFd());
        ownSocket = s == null;
        if (s == null) {
            try {
                s = new DatagramSocket(0);
            } catch (SocketException e) {
                e.printStackTrace();
                return false;
            }
        }
        socket = s;
        peer = address;
        return true;
    }

    @Implementation
    protected boolean start() {
        if (socket == null || running) {
            return running;
        }
        replies.clear();
        bytesReceived = 0;
        startedAt = System.currentTimeMillis();
        running = true;
        receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "RmcChannel-receiver");
        receiver.setDaemon(true);
        receiver.start();
        String randomNumber = realObject.getRandomNumber();
        return send('H', (randomNumber == null ? "" : randomNumber).getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected boolean stop() {
        if (running) {
            running = false;
            send('B', new byte[0]);
            if (receiver != null) {
                try {
                    receiver.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                receiver = null;
            }
        }
        setConnected(false);
        return true;
    }

    @Implementation
    protected void destroy() {
        stop();
        if (socket != null && ownSocket) {
            socket.close();
        }
        socket = null;
        peer = null;
    }

    @Implementation
    protected boolean isValid() {
        DatagramSocket s = socket;
        return s != null && !s.isClosed() && peer != null;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected String sendCommand(String cmd) {
        if (!isValid()) {
            return null;
        }
        synchronized (commandLock) {
            replies.clear();
            if (!send('C', cmd.getBytes(StandardCharsets.UTF_8))) {
                return null;
            }
            try {
                return replies.poll(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    @Implementation
    protected void sendChangeModeCmd(String mode) {
        send('M', mode.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected void setFrameFilteringEnabled(boolean b) {
        if (socket == null) {
            throw new IllegalStateException("RMC channel is not initialised");
        }
        frameFiltering = b;
    }

    @Implementation
    protected void native_updateRmcChannelType(int type) {
        channelType = type;
    }

    @Implementation
    protected long native_getRawBandwidth() {
        long elapsed = System.currentTimeMillis() - startedAt;
        return startedAt == 0 ? 0 : bytesReceived * 1000 / Math.max(1, elapsed);
    }

    @Implementation
    protected int native_sendTalkbackData(byte[] data, int offset, int len) {
        return sendTalkback('G', data, offset, len);
    }

    @Implementation
    protected int native_sendPcmTalkbackData(byte[] data, int offset, int len) {
        return sendTalkback('P', data, offset, len);
    }

    @Implementation
    protected int native_sendPcmTalkbackDataLegacy(byte[] data, int offset, int len) {
        return sendTalkback('L', data, offset, len);
    }

    private int sendTalkback(char kind, byte[] data, int offset, int len) {
        return send(kind, Arrays.copyOfRange(data, offset, offset + len)) ? len : -1;
    }

    private boolean send(char kind, byte[] payload) {
        DatagramSocket s = socket;
        InetSocketAddress to = peer;
        if (s == null || to == null || payload.length + 1 > MAX_DATAGRAM) {
            return false;
        }
        byte[] message = new byte[payload.length + 1];
        message[0] = (byte) kind;
        System.arraycopy(payload, 0, message, 1, payload.length);
        try {
            s.send(new DatagramPacket(message, message.length, to));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void receive() {
        byte[] buffer = new byte[MAX_DATAGRAM];
        DatagramSocket s = socket;
        try {
            s.setSoTimeout(200);
        } catch (SocketException e) {
            return;
        }
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                break;
            }
            int length = packet.getLength();
            if (length < 1) {
                continue;
            }
            bytesReceived += length;
            byte[] payload = Arrays.copyOfRange(buffer, 1, length);
            switch (buffer[0]) {
                case 'H':
                    setConnected(true);
                    break;
                case 'B':
                    setConnected(false);
                    break;
                case 'R':
                    replies.offer(new String(payload, StandardCharsets.UTF_8));
                    break;
                case 'D':
                    if (payload.length >= 6) {
                        ByteBuffer header = ByteBuffer.wrap(payload, 0, 6);
                        int timeStamp = header.getInt();
                        int dataType = header.get();
                        int isKeyFrame = header.get();
                        byte[] data = Arrays.copyOfRange(payload, 6, payload.length);
                        callback("updateRmcData", ClassParameter.from(byte[].class, data),
                                ClassParameter.from(int.class, data.length),
                                ClassParameter.from(int.class, timeStamp),
                                ClassParameter.from(int.class, dataType),
                                ClassParameter.from(int.class, isKeyFrame));
                    }
                    break;
                case 'J':
                    callback("updateJpegImg", ClassParameter.from(byte[].class, payload),
                            ClassParameter.from(int.class, payload.length));
                    break;
                case 'T':
                    callback("updateTalkbackData", ClassParameter.from(byte[].class, payload),
                            ClassParameter.from(int.class, payload.length));
                    break;
                default:
                    break;
            }
        }
        try {
            s.setSoTimeout(0);
        } catch (SocketException ignored) {
        }
    }

    private synchronized void setConnected(boolean isConnected) {
        if (connected == isConnected) {
            return;
        }
        connected = isConnected;
        callback("notifyRmcChannelStatus", ClassParameter.from(int.class, isConnected ? 1 : 0));
    }

    private void callback(String method, ClassParameter<?>... parameters) {
        ReflectionHelpers.callInstanceMethod(RmcChannel.class, realObject, method, parameters);
    }
}
