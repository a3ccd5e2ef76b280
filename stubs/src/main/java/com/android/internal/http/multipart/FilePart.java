// Stand-in for the hidden platform API com.android.internal.http.multipart: a file form field.
package com.android.internal.http.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePart extends Part {

    public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
    public static final String DEFAULT_CHARSET = "ISO-8859-1";
    public static final String DEFAULT_TRANSFER_ENCODING = "binary";

    private final File file;
    private final String fileName;

    /** Throws FileNotFoundException if the file is missing, not a file or unreadable. */
    public FilePart(String name, File file) throws FileNotFoundException {
        super(name, DEFAULT_CONTENT_TYPE, DEFAULT_CHARSET, DEFAULT_TRANSFER_ENCODING);
        // A null file throws IllegalArgumentException here, unlike the platform class, which
        // accepts null and sends an empty part with the file name "noname".
        if (file == null) {
            throw new IllegalArgumentException("File may not be null");
        }
        if (!file.isFile()) {
            throw new FileNotFoundException("File is not a normal file.");
        }
        if (!file.canRead()) {
            throw new FileNotFoundException("File is not readable.");
        }
        this.file = file;
        this.fileName = file.getName();
    }

    @Override
    protected String getDisposition() {
        return super.getDisposition() + "; filename=\"" + fileName + "\"";
    }

    @Override
    protected void sendData(OutputStream out) throws IOException {
        byte[] tmp = new byte[4096];
        InputStream in = new FileInputStream(file);
        try {
            int len;
            while ((len = in.read(tmp)) >= 0) {
                out.write(tmp, 0, len);
            }
        } finally {
            in.close();
        }
    }

    @Override
    protected long lengthOfData() {
        return file.length();
    }
}
