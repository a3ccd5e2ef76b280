package com.jalbebex.framework.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes into a file of bounded size from a given start position. When a write would pass the
 * maximum size, writing wraps to the start of the file and overwrites the oldest bytes.
 */
public class CircularFileWriter {

    private final File file;
    private long position;
    private long maxSizeBytes = Long.MAX_VALUE;
    private RandomAccessFile output;

    public CircularFileWriter(File file, long position) {
        this.file = file;
        this.position = position;
    }

    /**
     * @param maxSizeKb the largest file size, in kilobytes
     */
    public void setMaxSize(long maxSizeKb) {
        this.maxSizeBytes = maxSizeKb * 1024L;
    }

    public void open() throws FileNotFoundException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        output = new RandomAccessFile(file, "rw");
        if (position > maxSizeBytes) {
            position = 0;
        }
    }

    public boolean isOpen() {
        return output != null;
    }

    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
        if (output == null) {
            throw new IOException("File not open: " + file);
        }
        while (length > 0) {
            if (position >= maxSizeBytes) {
                position = 0;
            }
            int chunk = (int) Math.min(length, maxSizeBytes - position);
            output.seek(position);
            output.write(buffer, offset, chunk);
            position += chunk;
            offset += chunk;
            length -= chunk;
        }
    }

    @Override
    public String toString() {
        return file.getName() + "@" + position;
    }
}
