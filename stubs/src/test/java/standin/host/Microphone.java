// The phone's microphone for the host: every AudioRecord hears a plain tone, delivered at the pace of the recorder's own rate.
package standin.host;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A 440 Hz tone at a quarter of full scale, in the AudioRecord's sample rate, channel count and
 * encoding (8- or 16-bit PCM). Reads deliver what the microphone has taken in: a blocking read
 * waits until its samples are due, a non-blocking one returns what is due. What is not read in
 * time (the app stopped the recorder, or lags) is kept only up to one read's worth, as the
 * recorder's own buffer would. Robolectric's ShadowAudioRecord asks {@link #install()}'s provider
 * for the source at each read; each AudioRecord keeps its own.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSource {

    private static final double TONE_HZ = 440;
    private static final Map<AudioRecord, Microphone> OPEN = Collections.synchronizedMap(new WeakHashMap<>());

    private final int rate;
    private final int channels;
    private final int bytesPerSample;
    private long frames;
    private long startNanos = -1;

    private Microphone(AudioRecord record) {
        rate = Math.max(1, record.getSampleRate());
        channels = Math.max(1, record.getChannelCount());
        bytesPerSample = record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
    }

    /** Every AudioRecord made from now on (until Robolectric resets its shadows) hears the tone. */
    static void install() {
        ShadowAudioRecord.setSourceProvider(record -> OPEN.computeIfAbsent(record, Microphone::new));
    }

    @Override
    public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        int frameBytes = channels * bytesPerSample;
        int n = due(size / frameBytes, blocking);
        for (int f = 0, p = offset; f < n; f++) {
            int s = sample();
            for (int c = 0; c < channels; c++) {
                if (bytesPerSample == 1) {
                    data[p++] = (byte) ((s >> 8) + 128);
                } else {
                    data[p++] = (byte) s;
                    data[p++] = (byte) (s >> 8);
                }
            }
        }
        return n * frameBytes;
    }

    @Override
    public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        int n = due(size / channels, blocking);
        for (int f = 0, p = offset; f < n; f++) {
            short s = (short) sample();
            for (int c = 0; c < channels; c++) {
                data[p++] = s;
            }
        }
        return n * channels;
    }

    /** The next sample of the tone (16-bit scale); advances the frame count. */
    private int sample() {
        return (int) (8192 * Math.sin(2 * Math.PI * TONE_HZ * frames++ / rate));
    }

    /** How many of the wanted frames to deliver: a blocking read sleeps until they are all due. */
    private int due(int wanted, boolean blocking) {
        long now = System.nanoTime();
        if (startNanos < 0) {
            startNanos = now;
        }
        long dueFrames = (now - startNanos) * rate / 1_000_000_000L - frames;
        if (dueFrames > wanted) {
            // what was not read in time is lost but one read's worth
            startNanos += (dueFrames - wanted) * 1_000_000_000L / rate;
            dueFrames = wanted;
        }
        if (!blocking) {
            return (int) Math.max(0, Math.min(wanted, dueFrames));
        }
        long waitNanos = (wanted - dueFrames) * 1_000_000_000L / rate;
        if (waitNanos > 0) {
            try {
                Thread.sleep(waitNanos / 1_000_000L, (int) (waitNanos % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return wanted;
    }
}
