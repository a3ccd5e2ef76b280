/*
 * Performs one SNTP exchange over UDP and keeps the resulting network time together with the
 * elapsedRealtime tick at which it was computed. requestTime fills a 48-byte packet, stamps its
 * send time at offset 40, and after the reply reads the originate, receive and transmit timestamps
 * to estimate the clock offset. readTimestamp and writeTimestamp convert between milliseconds
 * since 1970 and the NTP form of seconds since 1900 plus a 32-bit fraction. The stored time and
 * reference tick let a caller advance the time by ticks elapsed since.
 */
package com.jalbebex.smartNursery.utils;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client class for retrieving network time.
 */
public class SntpClient
{

    private long mNtpTime;
    private long mNtpTimeReference;
    private long mRoundTripTime;

    /**
     * Sends an SNTP request to the given host and processes the response.
     *
     * @param ntpHost host name of the server.
     * @param timeout network timeout in milliseconds.
     * @return true if the transaction was successful.
     */
    public boolean requestTime(String ntpHost, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(ntpHost);
            byte[] buffer = new byte[48];
            // Port 123 is the standard NTP port; the same buffer is reused to receive the reply.
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);
            // Sets the header byte for a client request.
            buffer[0] = 27;
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTime);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // The response time is the local send time plus elapsed monotonic ticks, so a
            // wall-clock change during the exchange does not affect it.
            long responseTime = requestTime + (responseTicks - requestTicks);

            long originateTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            // The offset is the average of (receive - originate) and (transmit - response).
            // Example: originate 1000, receive 1600, transmit 1610, response 1020 gives (600 +
            // 590) / 2 = 595, so the time is 1615.
            this.mNtpTime = responseTime + ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            this.mNtpTimeReference = responseTicks;
            // Round trip is the local elapsed ticks minus the time the server held the request.
            this.mRoundTripTime = responseTicks - requestTicks - (transmitTime - receiveTime);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if(socket != null)
            {
                socket.close();
            }
        }
    }
    public long getNtpTime()
    {
        return mNtpTime;
    }
    public long getNtpTimeReference() {
        return mNtpTimeReference;
    }
    /**
     * Reads four bytes big-endian as an unsigned value, so four 0xFF bytes yield 4294967295 rather
     * than a negative number.
     */
    private long readUnsigned32(byte[] buffer, int offset) {
        byte b0 = buffer[offset];
        byte b1 = buffer[offset+1];
        byte b2 = buffer[offset+2];
        byte b3 = buffer[offset+3];

        // convert signed bytes to unsigned values
        int i0 = ((b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0);
        int i1 = ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1);
        int i2 = ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2);
        int i3 = ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);

        long seconds = (long)(i3) + ((long)(i2) << 8) + ((long)(i1) << 16) + ((long)(i0) << 24);
        return seconds;
    }
    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset+4);
        // 2208988800 is the number of seconds from 1900 to 1970. Example: seconds 2208988801 with
        // fraction 0x80000000 give 1000 + 500 = 1500 ms.
        return ((seconds - 2208988800L) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += 2208988800L;

        // write seconds in big endian format
        buffer[offset++] = (byte)(seconds >> 24);
        buffer[offset++] = (byte)(seconds >> 16);
        buffer[offset++] = (byte)(seconds >> 8);
        buffer[offset++] = (byte)(seconds >> 0);

        // Example: 1500 ms gives seconds 1 + 2208988800 and fraction 500 * 2^32 / 1000 =
        // 0x80000000.
        long fraction = milliseconds * 0x100000000L / 1000L;
        // write fraction in big endian format
        buffer[offset++] = (byte)(fraction >> 24);
        buffer[offset++] = (byte)(fraction >> 16);
        buffer[offset++] = (byte)(fraction >> 8);
        // low order bits should be random data
        buffer[offset++] = (byte)(Math.random() * 255.0);
    }
}
