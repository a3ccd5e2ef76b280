// Stand-in, under Robolectric, for the native library tlspsk behind TLSPSK (no .so here): plain TCP, no TLS.
package com.jalbebex.tls;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Skips the library load. send/sendDef open a plain TCP connection to host:port (no TLS, so the
 * identity and pre-shared key are not used), write the data, and read the answer until the peer
 * closes or stays silent for {@value #QUIET_MS} ms after its first bytes. The result is a
 * {@link TLSResponse} with code 0 and the answer, or with the TLSPSK error code of the step that
 * failed and no answer.
 */
@Implements(TLSPSK.class)
public class ShadowTLSPSK {

    private static final String TAG = "ShadowTLSPSK";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final int QUIET_MS = 500;

    private static volatile boolean debug;

    /**
     * Robolectric runs this empty body in place of TLSPSK's static initializer, so none of that
     * class's static setup runs under test, including the library load.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void enableDebug() {
        debug = true;
    }

    @Implementation
    protected static void disableDebug() {
        debug = false;
    }

    @Implementation
    protected static Object send(String host, String port, String hexIdentity, String hexPsk, String data) {
        return exchange(host, port, data);
    }

    @Implementation
    protected static Object sendDef(String host, String port, String data) {
        return exchange(host, port, data);
    }

    private static TLSResponse exchange(String host, String port, String data) {
        int portNumber;
        try {
            portNumber = Integer.parseInt(port.trim());
        } catch (RuntimeException e) {
            return new TLSResponse(TLSPSK.MBEDTLS_ERR_NET_UNKNOWN_HOST, null);
        }
        InetSocketAddress address = new InetSocketAddress(host, portNumber);
        if (address.isUnresolved()) {
            return new TLSResponse(TLSPSK.MBEDTLS_ERR_NET_UNKNOWN_HOST, null);
        }
        Socket socket = new Socket();
        try {
            try {
                socket.connect(address, CONNECT_TIMEOUT_MS);
            } catch (UnknownHostException e) {
                return new TLSResponse(TLSPSK.MBEDTLS_ERR_NET_UNKNOWN_HOST, null);
            } catch (IOException e) {
                return new TLSResponse(TLSPSK.MBEDTLS_ERR_NET_CONNECT_FAILED, null);
            }
            try {
                OutputStream out = socket.getOutputStream();
                out.write(data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                return new TLSResponse(TLSPSK.MBEDTLS_ERR_NET_SEND_FAILED, null);
            }
            if (debug) {
                Log.d(TAG, "sent to " + host + ":" + port + ": " + data);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try {
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                socket.setSoTimeout(READ_TIMEOUT_MS);
                while (true) {
                    int n;
                    try {
                        n = in.read(buffer);
                    } catch (SocketTimeoutException e) {
                        if (answer.size() == 0) {
                            return new TLSResponse(TLSPSK.MBEDTLS_ERR_NET_RECV_FAILED, null);
                        }
                        break;
                    }
                    if (n < 0) {
                        break;
                    }
                    answer.write(buffer, 0, n);
                    socket.setSoTimeout(QUIET_MS);
                }
            } catch (SocketException e) {
                return new TLSResponse(answer.size() == 0 && "Connection reset".equals(e.getMessage())
                        ? TLSPSK.MBEDTLS_ERR_NET_CONN_RESET : TLSPSK.MBEDTLS_ERR_NET_RECV_FAILED, null);
            } catch (IOException e) {
                return new TLSResponse(TLSPSK.MBEDTLS_ERR_NET_RECV_FAILED, null);
            }
            String response = new String(answer.toByteArray(), StandardCharsets.UTF_8);
            if (debug) {
                Log.d(TAG, "received from " + host + ":" + port + ": " + response);
            }
            return new TLSResponse(0, response);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
