// Stand-in for the hidden platform API com.android.internal.http.multipart (absent from android-all): one part of a multipart/form-data body.
package com.android.internal.http.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes itself as "--boundary", its headers (Content-Disposition, Content-Type with charset,
 * Content-Transfer-Encoding), a blank line, its data and CRLF.
 */
public abstract class Part {

    static final Charset ASCII = Charset.forName("US-ASCII");
    static final byte[] CRLF = "\r\n".getBytes(ASCII);
    static final byte[] EXTRA = "--".getBytes(ASCII);

    private final String name;
    private final String contentType;
    private final String charSet;
    private final String transferEncoding;

    protected Part(String name, String contentType, String charSet, String transferEncoding) {
        if (name == null) {
            throw new IllegalArgumentException("Name must not be null");
        }
        this.name = name;
        this.contentType = contentType;
        this.charSet = charSet;
        this.transferEncoding = transferEncoding;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCharSet() {
        return charSet;
    }

    public String getTransferEncoding() {
        return transferEncoding;
    }

    /** True if the data can be written more than once. */
    public boolean isRepeatable() {
        return true;
    }

    /** The Content-Disposition value, e.g. form-data; name="x". */
    protected String getDisposition() {
        return "form-data; name=\"" + name + "\"";
    }

    protected abstract void sendData(OutputStream out) throws IOException;

    protected abstract long lengthOfData() throws IOException;

    private byte[] header(byte[] boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(EXTRA);
        out.write(boundary);
        out.write(CRLF);
        out.write(("Content-Disposition: " + getDisposition()).getBytes(ASCII));
        out.write(CRLF);
        if (contentType != null) {
            out.write(("Content-Type: " + contentType
                    + (charSet != null ? "; charset=" + charSet : "")).getBytes(ASCII));
            out.write(CRLF);
        }
        if (transferEncoding != null) {
            out.write(("Content-Transfer-Encoding: " + transferEncoding).getBytes(ASCII));
            out.write(CRLF);
        }
        out.write(CRLF);
        return out.toByteArray();
    }

    public void send(OutputStream out, byte[] boundary) throws IOException {
        out.write(header(boundary));
        sendData(out);
        out.write(CRLF);
    }

    public long length(byte[] boundary) throws IOException {
        return header(boundary).length + lengthOfData() + CRLF.length;
    }

    /** Writes every part, then the closing "--boundary--" line. */
    public static void sendParts(OutputStream out, Part[] parts, byte[] boundary) throws IOException {
        // A null parts array fails here with NullPointerException, and an empty boundary is
        // written as is; the platform class throws IllegalArgumentException for either.
        for (Part part : parts) {
            part.send(out, boundary);
        }
        out.write(EXTRA);
        out.write(boundary);
        out.write(EXTRA);
        out.write(CRLF);
    }

    /** The byte count sendParts writes. */
    public static long getLengthOfParts(Part[] parts, byte[] boundary) throws IOException {
        long total = 0;
        // A null parts array fails here with NullPointerException, and an empty boundary is
        // counted as is; the platform class throws IllegalArgumentException for either.
        for (Part part : parts) {
            total += part.length(boundary);
        }
        return total + EXTRA.length + boundary.length + EXTRA.length + CRLF.length;
    }
}
