// Stand-in for the hidden platform API com.android.internal.http.multipart: a text form field.
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StringPart extends Part {

    public static final String DEFAULT_CONTENT_TYPE = "text/plain";
    public static final String DEFAULT_CHARSET = "US-ASCII";
    public static final String DEFAULT_TRANSFER_ENCODING = "8bit";

    private final byte[] content;

    public StringPart(String name, String value, String charset) {
        super(name, DEFAULT_CONTENT_TYPE, charset == null ? DEFAULT_CHARSET : charset,
                DEFAULT_TRANSFER_ENCODING);
        // Only null is rejected; the platform class also throws IllegalArgumentException when the
        // value contains a NUL character.
        if (value == null) {
            throw new IllegalArgumentException("Value may not be null");
        }
        content = value.getBytes(Charset.forName(getCharSet()));
    }

    public StringPart(String name, String value) {
        this(name, value, null);
    }

    @Override
    protected void sendData(OutputStream out) throws IOException {
        out.write(content);
    }

    @Override
    protected long lengthOfData() {
        return content.length;
    }
}
