// Stand-in for com.cvision.stun.StunClient (a native STUN client, not served): a UDP socket with its local and STUN-mapped addresses.
package com.cvision.stun;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * init() opens a UDP socket on a free port and finds the local address it is reached at. Only
 * when a STUN server is given (constructor with host and port) does it also send an RFC 5389
 * Binding Request from that socket and take the public address and port from the server's
 * XOR-MAPPED-ADDRESS (or MAPPED-ADDRESS); without one, or with no answer, the public ones stay
 * empty/0. get_sock() gives a number above 0 that stands for the socket (Java has no portable
 * descriptor); {@link #socketFor(int)} turns it back into the socket.
 */
public class StunClient {

    public static final int DEFAULT_STUN_PORT = 3478;

    private static final int MAGIC_COOKIE = 0x2112A442;
    private static final int BINDING_REQUEST = 0x0001;
    private static final int BINDING_SUCCESS = 0x0101;
    private static final int BINDING_ERROR = 0x0111;
    private static final int ATTR_MAPPED_ADDRESS = 0x0001;
    private static final int ATTR_XOR_MAPPED_ADDRESS = 0x0020;
    /** Retransmission timeouts: RFC 5389's initial 500 ms RTO, doubled, three sends in all. */
    private static final int[] RTO_MS = {500, 1000, 2000};

    private static final Map<Integer, DatagramSocket> SOCKETS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_SOCK = new AtomicInteger(1);

    private final String stunServer;
    private final int stunPort;

    private DatagramSocket socket;
    private int sock = -1;
    private String local_ip = "";
    private int local_port = 0;
    private String public_ip = "";
    private int public_port = 0;

    public StunClient() {
        this(null, DEFAULT_STUN_PORT);
    }

    public StunClient(String stunServer, int stunPort) {
        this.stunServer = stunServer;
        this.stunPort = stunPort;
    }

    /** The socket that a get_sock() number stands for, or null once destroyed. */
    public static DatagramSocket socketFor(int sock) {
        return SOCKETS.get(sock);
    }

    /**
     * Opens the socket and fills in the addresses; any earlier socket of this client is closed
     * first. Returns 0, or -1 if no socket could be opened.
     */
    public synchronized int init() {
        destroy();
        try {
            socket = new DatagramSocket(0);
        } catch (SocketException e) {
            e.printStackTrace();
            return -1;
        }
        sock = NEXT_SOCK.getAndIncrement();
        SOCKETS.put(sock, socket);
        local_port = socket.getLocalPort();

        InetAddress server = null;
        if (stunServer != null && !stunServer.isEmpty()) {
            try {
                server = InetAddress.getByName(stunServer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        local_ip = findLocalAddress(server);
        if (server != null) {
            try {
                bindingRequest(server);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /** Closes the socket and clears the addresses. */
    public synchronized void destroy() {
        if (socket != null) {
            SOCKETS.remove(sock);
            socket.close();
            socket = null;
        }
        sock = -1;
        local_ip = "";
        local_port = 0;
        public_ip = "";
        public_port = 0;
    }

    public int get_sock() {
        return sock;
    }

    public String getLocal_ip() {
        return local_ip;
    }

    public int getLocal_port() {
        return local_port;
    }

    public String getPublic_ip() {
        return public_ip;
    }

    public int getPublic_port() {
        return public_port;
    }

    /**
     * The address the system would send from towards the server; without a server, the first
     * IPv4 address of an interface that is up and not loopback, else the loopback address.
     */
    private static String findLocalAddress(InetAddress server) {
        if (server != null) {
            DatagramSocket probe = null;
            try {
                probe = new DatagramSocket();
                probe.connect(server, DEFAULT_STUN_PORT);
                InetAddress address = probe.getLocalAddress();
                if (address != null && !address.isAnyLocalAddress()) {
                    return address.getHostAddress();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (probe != null) {
                    probe.close();
                }
            }
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    private void bindingRequest(InetAddress server) throws IOException {
        byte[] transactionId = new byte[12];
        new SecureRandom().nextBytes(transactionId);
        byte[] request = new byte[20];
        putShort(request, 0, BINDING_REQUEST);
        putShort(request, 2, 0);
        putInt(request, 4, MAGIC_COOKIE);
        System.arraycopy(transactionId, 0, request, 8, 12);
        DatagramPacket out = new DatagramPacket(request, request.length, server, stunPort);

        byte[] buffer = new byte[1500];
        try {
            for (int rto : RTO_MS) {
                socket.send(out);
                long deadline = System.currentTimeMillis() + rto;
                while (true) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    socket.setSoTimeout((int) left);
                    DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(in);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    int type = readResponse(in.getData(), in.getLength(), transactionId);
                    if (type == BINDING_SUCCESS || type == BINDING_ERROR) {
                        return;
                    }
                }
            }
        } finally {
            socket.setSoTimeout(0);
        }
    }

    /**
     * Reads a response to our transaction: its message type, with the mapped address taken on
     * success; -1 for anything else.
     */
    private int readResponse(byte[] msg, int length, byte[] transactionId) throws IOException {
        if (length < 20 || (msg[0] & 0xC0) != 0 || getInt(msg, 4) != MAGIC_COOKIE
                || !Arrays.equals(Arrays.copyOfRange(msg, 8, 20), transactionId)) {
            return -1;
        }
        int type = getShort(msg, 0);
        if (type != BINDING_SUCCESS) {
            return type == BINDING_ERROR ? type : -1;
        }
        int end = Math.min(length, 20 + getShort(msg, 2));
        InetAddress mapped = null;
        int mappedPort = 0;
        int pos = 20;
        while (pos + 4 <= end) {
            int attrType = getShort(msg, pos);
            int attrLength = getShort(msg, pos + 2);
            int value = pos + 4;
            if (value + attrLength > end) {
                break;
            }
            if ((attrType == ATTR_XOR_MAPPED_ADDRESS || attrType == ATTR_MAPPED_ADDRESS)
                    && attrLength >= 8) {
                boolean xor = attrType == ATTR_XOR_MAPPED_ADDRESS;
                int family = msg[value + 1];
                int port = getShort(msg, value + 2);
                int addressLength = family == 0x01 ? 4 : family == 0x02 ? 16 : 0;
                if (addressLength > 0 && attrLength >= 4 + addressLength) {
                    byte[] address = Arrays.copyOfRange(msg, value + 4, value + 4 + addressLength);
                    if (xor) {
                        port ^= MAGIC_COOKIE >>> 16;
                        // XOR with the magic cookie followed by the transaction id (RFC 5389 15.2)
                        for (int i = 0; i < addressLength; i++) {
                            address[i] ^= msg[4 + i];
                        }
                    }
                    // XOR-MAPPED-ADDRESS wins over MAPPED-ADDRESS
                    if (xor || mapped == null) {
                        mapped = InetAddress.getByAddress(address);
                        mappedPort = port;
                    }
                }
            }
            pos = value + ((attrLength + 3) & ~3);
        }
        if (mapped != null) {
            public_ip = mapped.getHostAddress();
            public_port = mappedPort;
        }
        return type;
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    private static void putInt(byte[] b, int off, int v) {
        putShort(b, off, v >>> 16);
        putShort(b, off + 2, v);
    }

    private static int getShort(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    private static int getInt(byte[] b, int off) {
        return (getShort(b, off) << 16) | getShort(b, off + 2);
    }
}
