// Stands in for the devices' live-audio side on this machine: the LAN probe, the TCP audio port (device and relay) and the UDP P2P peer.
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every played device's address ({@code ipl} of its settings) is this machine's (the host the
 * devices were started on), where this plays what the device and its relay answer:
 * <ul>
 * <li>TCP 8081, the LAN probe: {@code get_mac_address} (no line end) gets the MAC of the device
 * asked last for a local session (any device at this address otherwise), one line.</li>
 * <li>MQTT {@code get_session_key&mode=local|remote|relay...}: a new session with a random AES key
 * and random number, answered {@code error=200&mode=..&key=<hex>&rn=<hex>&sip=<host>&sp=<udp port>
 * &streamproto=<state streamproto>&encrypt=<state encrypt>&version=..&ip=<host>&port1=<udp port>}
 * (ip last: the app's key=value reader takes the last match, and sip= ends in ip=); streamproto is
 * 1 (TCP) for the 07016x audio monitors and 0 (UDP P2P) for the others unless the state says, encrypt
 * 1 unless the state says. A device with no free slot ({@code audio.slots} 0 in its state) answers
 * {@code error=-2}, the relay-full code. A new key ends the device's earlier P2P session (its peer
 * is replaced); a TCP stream keeps its own key until it closes.</li>
 * <li>TCP 7701, the audio port: {@code start_audio_local} (device, answered {@code local}, for the
 * last local session) or {@code id 1 <MAC>\n} (relay, answered {@code relay 0}, for that MAC's
 * last session; {@code relay -2} without a free slot). Then 1024-byte PCM16 frames of a 440 Hz tone
 * at 8 kHz, each, when the session encrypts, as a 20-byte header (VLVL\0, 0x3D, zeros, sequence
 * little endian) and AES/ECB/NoPadding of the frame with the session key; the app's talk-back on
 * the same socket is read in the same format.</li>
 * <li>UDP (one port, relay and direct peer at once), the RMC channel's messages of
 * ShadowRmcChannel: 'H' with the session's random number opens it (answered 'H'), 'C' commands are
 * answered 'R' ({@code p2p_ses_mode_set: 0}), 'B' closes it, 'P'/'L'/'G' are talk-back; audio goes
 * out as 'D' (timestamp, type 20 = audio, not a key frame, PCM) from a socket of the session's own,
 * connected to the phone, so that the stream ends when the phone's port is gone.</li>
 * </ul>
 * The device's state shows it: {@code audio.streams} the streams open now, {@code audio.mode} the
 * last one's session mode and transport (e.g. local/udp), {@code talkback.bytes} the talk-back PCM
 * bytes taken in; a stream takes one of {@code audio.slots} (default 2).
 */
public final class Talkback {

    static final int PROBE_PORT = 8081;
    static final int AUDIO_PORT = 7701;
    private static final int FRAME = 1024;
    private static final int RATE = 8000;

    private static volatile Talkback current;

    private final String host;
    private final ServerSocket probe;
    private final ServerSocket audio;
    private final DatagramSocket udp;
    private final Map<String, Session> byMac = new ConcurrentHashMap<>();
    private final Map<String, Session> byRandom = new ConcurrentHashMap<>();
    private final Map<SocketAddress, Session> byPeer = new ConcurrentHashMap<>();
    private final List<Session> streaming = new CopyOnWriteArrayList<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile Session lastLocal;
    private volatile boolean running = true;

    private Talkback(String host) throws IOException {
        this.host = host;
        InetAddress address = InetAddress.getByName(host);
        probe = server(address, PROBE_PORT);
        audio = server(address, AUDIO_PORT);
        udp = new DatagramSocket(new InetSocketAddress(address, 0));
    }

    private static ServerSocket server(InetAddress address, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(address, port));
        return s;
    }

    /** Starts the audio side on host (this machine's address for the devices); a second start replaces the first. */
    static synchronized void start(String host) {
        stop();
        try {
            Talkback t = new Talkback(host);
            t.thread("talkback-probe", t::probeLoop);
            t.thread("talkback-audio", t::audioLoop);
            t.thread("talkback-udp", t::udpLoop);
            t.thread("talkback-send", t::sendLoop);
            current = t;
        } catch (IOException e) {
            System.err.println("standin talkback: not started on " + host + ": " + e);
        }
    }

    static synchronized void stop() {
        Talkback t = current;
        current = null;
        if (t != null) {
            t.running = false;
            close(t.probe);
            close(t.audio);
            t.udp.close();
            for (Session s : t.streaming) {
                t.end(s);
            }
        }
    }

    /** The device's LAN address: its state's ipl, else this machine's. */
    static String address(Device device) {
        Talkback t = current;
        if (t != null) {
            t.devices.put(device.mac, device);
        }
        String ipl = device.state.get("ipl");
        return ipl != null ? ipl : t != null ? t.host : "";
    }

    /** The answer to get_session_key (p: the command's parameters). */
    static String sessionKey(Device device, Map<String, String> p) {
        Talkback t = current;
        if (t == null) {
            return "error=-1";
        }
        t.devices.put(device.mac, device);
        if (slots(device) <= 0) {
            return "error=-2";
        }
        String mode = p.getOrDefault("mode", "relay");
        Session s = new Session(device, t.hex(16), t.hex(8), mode);
        Session old = t.byMac.put(device.mac, s);
        if (old != null) {
            t.byRandom.remove(old.random);
            // a P2P peer is replaced by the new one; a TCP stream keeps its own key until closed
            if (old.tcp == null) {
                t.end(old);
            }
        }
        t.byRandom.put(s.random, s);
        if (mode.equals("local")) {
            t.lastLocal = s;
        }
        int port = t.udp.getLocalPort();
        return "error=200&mode=" + mode + "&key=" + toHex(s.key) + "&rn=" + toHex(s.random) + "&sip=" + t.host
                + "&sp=" + port + "&streamproto=" + device.state.getOrDefault("streamproto", streamProto(device))
                + "&encrypt=" + device.state.getOrDefault("encrypt", "1") + "&version="
                + p.getOrDefault("version", "1") + "&upnp=0&port1=" + port + "&ip=" + t.host;
    }

    /** TCP (1) for the audio monitors, whose firmware streams over TCP; UDP P2P (0) for the others. */
    private static String streamProto(Device device) {
        return device.regId.startsWith("07016") ? "1" : "0";
    }

    private static int slots(Device device) {
        String free = device.state.getOrDefault("audio.slots", "2");
        return free.matches("-?\\d+") ? Integer.parseInt(free) : 0;
    }

    private String hex(int chars) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < chars; i++) {
            out.append(letters.charAt(random.nextInt(letters.length())));
        }
        return out.toString();
    }

    private static String toHex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- the LAN probe

    private void probeLoop() {
        while (running) {
            try (Socket socket = probe.accept()) {
                socket.setSoTimeout(2000);
                InputStream in = socket.getInputStream();
                byte[] ask = new byte["get_mac_address".length()];
                new DataInputStream(in).readFully(ask);
                if (new String(ask, StandardCharsets.US_ASCII).equals("get_mac_address")) {
                    Session local = lastLocal;
                    String mac = local != null ? local.device.mac
                            : devices.isEmpty() ? "000000000000" : devices.keySet().iterator().next();
                    socket.getOutputStream().write((mac + "\n").getBytes(StandardCharsets.US_ASCII));
                    socket.getOutputStream().flush();
                }
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    // ---- TCP audio: the device's own port and the relay

    private void audioLoop() {
        while (running) {
            try {
                Socket socket = audio.accept();
                thread("talkback-tcp", () -> tcpSession(socket));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void tcpSession(Socket socket) {
        Session s = null;
        try {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream hello = new ByteArrayOutputStream();
            String line;
            while (true) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                if (b == '\n') {
                    line = hello.toString("US-ASCII");
                    break;
                }
                hello.write(b);
                if (hello.toString("US-ASCII").equals("start_audio_local")) {
                    line = "start_audio_local";
                    break;
                }
            }
            if (line.equals("start_audio_local")) {
                s = lastLocal;
                if (s == null) {
                    out.write("busy\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                out.write("local\n".getBytes(StandardCharsets.US_ASCII));
            } else if (line.startsWith("id 1 ")) {
                s = byMac.get(line.substring(5).trim());
                if (s == null) {
                    out.write("relay -1\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                if (slots(s.device) <= 0) {
                    s = null;
                    out.write("relay -2\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                out.write("relay 0\n".getBytes(StandardCharsets.US_ASCII));
            } else {
                return;
            }
            out.flush();
            socket.setSoTimeout(0);
            s.tcp = socket;
            s.encrypt = "1".equals(s.device.state.getOrDefault("encrypt", "1"));
            begin(s);
            DataInputStream data = new DataInputStream(in);
            byte[] packet = new byte[s.encrypt ? FRAME + 20 : FRAME];
            while (running) {
                data.readFully(packet);
                if (s.encrypt) {
                    if (packet[0] != 0x56 || packet[1] != 0x4C || packet[2] != 0x56 || packet[3] != 0x4C) {
                        continue;
                    }
                    byte[] pcm = aes(Cipher.DECRYPT_MODE, s.key, Arrays.copyOfRange(packet, 20, packet.length));
                    heard(s, pcm.length);
                } else {
                    heard(s, packet.length);
                }
            }
        } catch (Exception e) {
            // the app closed the stream
        } finally {
            close(socket);
            if (s != null) {
                end(s);
            }
        }
    }

    // ---- UDP P2P peer

    private void udpLoop() {
        byte[] buffer = new byte[65507];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                if (!running) {
                    return;
                }
                continue;
            }
            if (packet.getLength() < 1) {
                continue;
            }
            SocketAddress from = packet.getSocketAddress();
            byte[] payload = Arrays.copyOfRange(buffer, 1, packet.getLength());
            char kind = (char) buffer[0];
            Session s = byPeer.get(from);
            if (kind == 'H') {
                s = byRandom.get(new String(payload, StandardCharsets.UTF_8));
                if (s == null || slots(s.device) <= 0) {
                    send(from, 'B', new byte[0]);
                    continue;
                }
                s.peer = from;
                try {
                    // its own socket, connected: a phone gone makes its sends fail (port unreachable)
                    s.udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), 0));
                    s.udp.connect(from);
                } catch (IOException e) {
                    continue;
                }
                byPeer.put(from, s);
                try {
                    send(s, 'H', new byte[0]);
                } catch (IOException e) {
                    continue;
                }
                begin(s);
                continue;
            }
            if (s == null) {
                continue;
            }
            switch (kind) {
                case 'C':
                    String cmd = new String(payload, StandardCharsets.UTF_8);
                    int at = cmd.indexOf("command=");
                    String name = (at < 0 ? cmd : cmd.substring(at + "command=".length())).split("&")[0];
                    String answer = name.equals("p2p_ses_mode_set") ? "0" : "-1";
                    try {
                        send(s, 'R', (name + ": " + answer).getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        end(s);
                    }
                    break;
                case 'B':
                    byPeer.remove(from);
                    end(s);
                    break;
                case 'P':
                case 'L':
                case 'G':
                    heard(s, payload.length);
                    break;
                default:
                    break;
            }
        }
    }

    private void send(SocketAddress to, char kind, byte[] payload) {
        try {
            udp.send(message(kind, payload, to));
        } catch (IOException e) {
            // the phone's channel is gone
        }
    }

    private void send(Session s, char kind, byte[] payload) throws IOException {
        s.udp.send(message(kind, payload, s.peer));
    }

    private static DatagramPacket message(char kind, byte[] payload, SocketAddress to) {
        byte[] message = new byte[payload.length + 1];
        message[0] = (byte) kind;
        System.arraycopy(payload, 0, message, 1, payload.length);
        return new DatagramPacket(message, message.length, to);
    }

    // ---- the stream

    private void begin(Session s) {
        if (s.open) {
            return;
        }
        s.open = true;
        streaming.add(s);
        synchronized (s.device.state) {
            s.device.state.put("audio.slots", String.valueOf(slots(s.device) - 1));
            s.device.state.merge("audio.streams", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
            s.device.state.put("audio.mode", s.mode + (s.tcp != null ? "/tcp" : "/udp"));
        }
    }

    private void end(Session s) {
        if (!s.open) {
            return;
        }
        s.open = false;
        streaming.remove(s);
        if (s.tcp != null) {
            close(s.tcp);
        }
        if (s.udp != null) {
            byPeer.remove(s.peer);
            s.udp.close();
        }
        synchronized (s.device.state) {
            s.device.state.put("audio.slots", String.valueOf(slots(s.device) + 1));
            s.device.state.merge("audio.streams", "-1", (a, b) -> String.valueOf(Integer.parseInt(a) - 1));
        }
    }

    private void heard(Session s, int bytes) {
        synchronized (s.device.state) {
            s.device.state.merge("talkback.bytes", String.valueOf(bytes),
                    (a, b) -> String.valueOf(Long.parseLong(a) + Long.parseLong(b)));
        }
    }

    /** Every open stream gets one frame per frame time (1024 bytes = 64 ms at 8 kHz, 16 bits). */
    private void sendLoop() {
        long period = FRAME / 2 * 1000L / RATE;
        while (running) {
            long started = System.currentTimeMillis();
            for (Session s : streaming) {
                byte[] pcm = s.tone();
                try {
                    if (s.tcp != null) {
                        byte[] frame = s.encrypt ? packet(aes(Cipher.ENCRYPT_MODE, s.key, pcm), s.sequence) : pcm;
                        s.tcp.getOutputStream().write(frame);
                        s.tcp.getOutputStream().flush();
                    } else if (s.udp != null) {
                        ByteBuffer message = ByteBuffer.allocate(6 + pcm.length);
                        message.putInt((int) (s.sequence * period)).put((byte) 20).put((byte) 0).put(pcm);
                        send(s, 'D', message.array());
                    }
                    s.sequence++;
                } catch (Exception e) {
                    end(s);
                }
            }
            try {
                Thread.sleep(Math.max(1, period - (System.currentTimeMillis() - started)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static byte[] packet(byte[] data, int sequence) {
        ByteBuffer out = ByteBuffer.allocate(20 + data.length);
        out.put(new byte[]{0x56, 0x4C, 0x56, 0x4C, 0x00, 0x3D}).put(new byte[10]);
        out.put((byte) sequence).put((byte) (sequence >>> 8)).put((byte) (sequence >>> 16)).put((byte) (sequence >>> 24));
        return out.put(data).array();
    }

    private static byte[] aes(int mode, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"));
        return cipher.doFinal(data);
    }

    private static final class Session {
        final Device device;
        final String key;
        final String random;
        final String mode;
        volatile Socket tcp;
        volatile SocketAddress peer;
        volatile DatagramSocket udp;
        volatile boolean open;
        volatile boolean encrypt;
        int sequence;
        private long sample;

        Session(Device device, String key, String random, String mode) {
            this.device = device;
            this.key = key;
            this.random = random;
            this.mode = mode;
        }

        /** The next frame of a 440 Hz tone, 16-bit little endian. */
        byte[] tone() {
            byte[] pcm = new byte[FRAME];
            for (int i = 0; i < FRAME; i += 2, sample++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / RATE));
                pcm[i] = (byte) v;
                pcm[i + 1] = (byte) (v >> 8);
            }
            return pcm;
        }
    }
}
