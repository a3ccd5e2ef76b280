package com.jalbebex.tls;

import android.support.annotation.Keep;

@Keep
public class TLSPSK {

    /**
     * Negative error codes that follow the mbed TLS net module's names and values.
     */
    public static final int MBEDTLS_ERR_NET_SOCKET_FAILED = -0x0042;    /**< Failed to open a socket. */
    public static final int MBEDTLS_ERR_NET_CONNECT_FAILED = -0x0044;   /**< The connection to the given server / port failed. */
    public static final int MBEDTLS_ERR_NET_BIND_FAILED = -0x0046;      /**< Binding of the socket failed. */
    public static final int MBEDTLS_ERR_NET_LISTEN_FAILED = -0x0048;    /**< Could not listen on the socket. */
    public static final int MBEDTLS_ERR_NET_ACCEPT_FAILED = -0x004A;    /**< Could not accept the incoming connection. */
    public static final int MBEDTLS_ERR_NET_RECV_FAILED = -0x004C;      /**< Reading information from the socket failed. */
    public static final int MBEDTLS_ERR_NET_SEND_FAILED = -0x004E;      /**< Sending information through the socket failed. */
    public static final int MBEDTLS_ERR_NET_CONN_RESET = -0x0050;       /**< Connection was reset by peer. */
    public static final int MBEDTLS_ERR_NET_UNKNOWN_HOST = -0x0052;     /**< Failed to get an IP address for the given hostname. */
    public static final int MBEDTLS_ERR_NET_BUFFER_TOO_SMALL = -0x0043; /**< Buffer is too small to hold the data. */
    public static final int MBEDTLS_ERR_NET_INVALID_CONTEXT = -0x0045;  /**< The context is invalid, eg because it was free()ed. */

    static {
        // Runs on first use of the class; if the library cannot be loaded, an UnsatisfiedLinkError
        // is thrown and none of the natives can be called.
        System.loadLibrary("tlspsk");
    }

    @Keep
    public static native void enableDebug();

    @Keep
    public static native void disableDebug();

    /**
     * Sends data to the host over a TLS-PSK connection with the given identity and pre-shared key.
     *
     * @param host        host address
     * @param port        host port number
     * @param hexIdentity hex encoded TLS identity
     * @param hexPsk      hex encoded TLS pre shared key
     * @param data        data to send
     * @return result object produced by the native library
     */
    @Keep
    public static native Object send(String host, String port, String hexIdentity, String hexPsk, String data);

    /**
     * Sends data to the host over a TLS-PSK connection with the native library's default identity and key.
     *
     * @param host      host address
     * @param port      host port number
     * @param data      data to send
     * @return result object produced by the native library
     */
    @Keep
    public static native Object sendDef(String host, String port, String data);
}
