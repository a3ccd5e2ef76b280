/*
 * The caller's thread and the recording thread share running, paused and audioRecord, which change
 * only under lock. The recording thread waits on lock while paused and leaves its loop once
 * running is false. After that it releases the AudioRecord and rewrites the 44-byte header with
 * the final data size. A start while running is ignored. A start after stop opens the source
 * again, and FileOutputStream truncates the same file.
 */
package com.jalbebex.smartNursery.audioMonitoring.audiorecord.recorder;

import android.media.AudioRecord;

import com.jalbebex.framework.logging.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Records from an AudioSourceConfig into a WAV file on its own thread. start begins a new file,
 * pause and resume suspend and continue capture into the same file, and stop ends the recording
 * and completes the WAV header. Each chunk written is also handed to the SampleListener.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    /**
     * Canonical PCM WAV header: the RIFF header, a 16-byte fmt chunk, and the data chunk header.
     */
    private static final int WAV_HEADER_SIZE = 44;

    private final AudioSourceConfig source;
    private final RecorderOptions.SampleListener listener;
    private final File file;
    /**
     * Also the monitor the recording thread waits on while paused.
     */
    private final Object lock = new Object();

    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;

    AudioRecorder(AudioSourceConfig source, RecorderOptions.SampleListener listener, File file) {
        this.source = source;
        this.listener = listener;
        this.file = file;
    }

    public void start() {
        synchronized (lock) {
            if (running) {
                return;
            }
            // After a failed open, running stays false, so pause, resume and stop do nothing.
            audioRecord = source.open();
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                AppLog.error(TAG, "Audio source could not be opened");
                audioRecord.release();
                audioRecord = null;
                return;
            }
            running = true;
            paused = false;
            audioRecord.startRecording();
        }
        thread = new Thread(this::record, TAG);
        thread.start();
    }

    public void pause() {
        synchronized (lock) {
            if (running && !paused) {
                paused = true;
                // With capture stopped, the recording thread blocks in wait on its next pass
                // through the loop.
                audioRecord.stop();
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            if (running && paused) {
                paused = false;
                audioRecord.startRecording();
                // Wakes the recording thread out of lock.wait.
                lock.notifyAll();
            }
        }
    }

    /**
     * Ends the recording and waits for the file to be complete.
     */
    public void stop() {
        Thread recordThread;
        synchronized (lock) {
            if (!running) {
                return;
            }
            running = false;
            // Wakes a paused recording thread so it sees running false and exits instead of
            // waiting forever.
            lock.notifyAll();
            recordThread = thread;
        }
        try {
            if (recordThread != null) {
                // join returns only after record has released the source and written the header,
                // so the file is complete when stop returns.
                recordThread.join();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; stop then returns without waiting for the file.
            Thread.currentThread().interrupt();
        }
    }

    private void record() {
        PcmFormat.Spec format = source.getFormat();
        // For a Pcm source, the buffer matches the AudioRecord's own buffer size. Otherwise it
        // holds a tenth of a second: 44100 Hz mono 16-bit is 88200 bytes per second, giving 8820
        // bytes.
        byte[] buffer = new byte[source instanceof AudioSourceConfig.Pcm
                ? ((AudioSourceConfig.Pcm) source).getBufferSize() : format.getBytesPerSecond() / 10];
        long dataSize = 0;
        try (OutputStream out = new FileOutputStream(file)) {
            // Placeholder header, completed once the data size is known.
            out.write(new byte[WAV_HEADER_SIZE]);
            while (true) {
                synchronized (lock) {
                    // Waiting in a loop covers spurious wakeups and exits once stop clears
                    // running.
                    while (running && paused) {
                        lock.wait();
                    }
                    if (!running) {
                        break;
                    }
                }
                // Reading outside the lock keeps pause and stop from blocking for the length of a
                // read.
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.write(buffer, 0, read);
                    dataSize += read;
                    if (listener != null) {
                        listener.onSample(new RecorderOptions.Sample(buffer, read, format.getBitsPerSample()));
                    }
                } else if (read < 0) {
                    AppLog.error(TAG, "Audio read failed: " + read);
                    break;
                }
            }
        } catch (IOException e) {
            AppLog.error(TAG, "Writing " + file + " failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (lock) {
                // Cleared here too, so that after a read or write error the recorder counts as
                // stopped and start can run again.
                running = false;
                if (audioRecord != null) {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                    audioRecord.release();
                    audioRecord = null;
                }
            }
        }
        // Runs after the output stream has closed, so the header is patched into a file holding
        // all the data.
        writeHeader(format, dataSize);
    }

    private void writeHeader(PcmFormat.Spec format, long dataSize) {
        int channels = format.getChannelCount();
        int bits = format.getBitsPerSample();
        int rate = format.getSampleRate();
        int byteRate = rate * channels * bits / 8;
        byte[] header = new byte[WAV_HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        // The RIFF size counts everything after its first 8 bytes: the remaining 36 header bytes
        // plus the data.
        putInt(header, 4, (int) (36 + dataSize));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);
        // Format code 1 means uncompressed PCM.
        putShort(header, 20, 1);
        putShort(header, 22, channels);
        putInt(header, 24, rate);
        putInt(header, 28, byteRate);
        // Block align is the bytes per frame; for example, stereo 16-bit gives 2 * 16 / 8 = 4.
        putShort(header, 32, channels * bits / 8);
        putShort(header, 34, bits);
        putAscii(header, 36, "data");
        putInt(header, 40, (int) dataSize);
        try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
            wav.seek(0);
            wav.write(header);
        } catch (IOException e) {
            AppLog.error(TAG, "Writing the header of " + file + " failed: " + e.getMessage());
        }
    }

    private static void putAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    /**
     * Little-endian, as WAV requires: 16 is written as the bytes 10 00 00 00 in hex.
     */
    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
        target[offset + 2] = (byte) (value >> 16);
        target[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
    }
}
