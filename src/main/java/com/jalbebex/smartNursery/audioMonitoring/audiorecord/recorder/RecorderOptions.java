package com.jalbebex.smartNursery.audioMonitoring.audiorecord.recorder;

/**
 * What a recorder is built from.
 */
public class RecorderOptions {

    /**
     * One chunk of captured audio, as handed to a SampleListener.
     */
    public static class Sample {
        private final byte[] data;
        private final int length;
        private final int bitsPerSample;

        Sample(byte[] data, int length, int bitsPerSample) {
            this.data = data;
            this.length = length;
            this.bitsPerSample = bitsPerSample;
        }

        /**
         * Peak level of the chunk in dB relative to full scale: 0 for a full-scale peak, lower
         * for quieter audio, negative infinity for silence.
         */
        public double getAmplitude() {
            int peak = 0;
            if (bitsPerSample == 8) {
                // 8-bit PCM is unsigned, centered on 128.
                for (int i = 0; i < length; i++) {
                    peak = Math.max(peak, Math.abs((data[i] & 0xff) - 128));
                }
                return 20 * Math.log10(peak / 128.0);
            }
            // 16-bit PCM is signed little-endian.
            for (int i = 0; i + 1 < length; i += 2) {
                int value = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
                peak = Math.max(peak, Math.abs(value));
            }
            return 20 * Math.log10(peak / 32768.0);
        }
    }

    public interface SampleListener {
        /**
         * Called on the recording thread for each chunk written.
         */
        void onSample(Sample sample);
    }

    /**
     * A source together with a listener that hears every chunk recorded from it.
     */
    public static class SampleCallback {
        private final AudioSourceConfig source;
        private final SampleListener listener;

        public SampleCallback(AudioSourceConfig source, SampleListener listener) {
            this.source = source;
            this.listener = listener;
        }

        public AudioSourceConfig getSource() {
            return source;
        }

        public SampleListener getListener() {
            return listener;
        }
    }
}
