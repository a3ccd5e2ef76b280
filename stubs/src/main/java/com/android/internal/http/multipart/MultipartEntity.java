// Stand-in for the hidden platform API com.android.internal.http.multipart: a multipart/form-data request body.
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * The body of the given parts, separated by a random boundary. The platform class extends Apache
 * HttpCore's AbstractHttpEntity, which the app's main class path lacks; this one keeps the same
 * member names with plain types: getContentType() gives the header value as a String.
 */
public class MultipartEntity {

    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    protected Part[] parts;
    private final byte[] multipartBoundary;
    private String contentType = "multipart/form-data";

    public MultipartEntity(Part[] parts) {
        if (parts == null) {
            throw new IllegalArgumentException("parts cannot be null");
        }
        this.parts = parts;
        this.multipartBoundary = generateMultipartBoundary();
    }

    private static byte[] generateMultipartBoundary() {
        SecureRandom rand = new SecureRandom();
        byte[] bytes = new byte[rand.nextInt(11) + 30];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)];
        }
        return bytes;
    }

    protected byte[] getMultipartBoundary() {
        return multipartBoundary;
    }

    /** The media type; the boundary parameter is added by getContentType(). */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** e.g. "multipart/form-data; boundary=..." */
    public String getContentType() {
        return contentType + "; boundary=" + new String(multipartBoundary, Part.ASCII);
    }

    /** The exact byte count writeTo writes, or -1 if a part's length cannot be read. */
    public long getContentLength() {
        try {
            return Part.getLengthOfParts(parts, multipartBoundary);
        } catch (IOException e) {
            return -1;
        }
    }

    public boolean isRepeatable() {
        for (Part part : parts) {
            if (!part.isRepeatable()) {
                return false;
            }
        }
        return true;
    }

    public void writeTo(OutputStream out) throws IOException {
        Part.sendParts(out, parts, multipartBoundary);
    }
}
