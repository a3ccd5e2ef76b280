package com.jalbebex.smartNursery.audioMonitoring.audiorecord.recorder;

import android.media.AudioFormat;

/**
 * Formats of raw PCM capture.
 */
public class PcmFormat {

    /**
     * Capture settings in android.media terms: the audio source (MediaRecorder.AudioSource), the
     * encoding (AudioFormat.ENCODING_PCM_8BIT or ENCODING_PCM_16BIT), the input channel mask
     * (AudioFormat.CHANNEL_IN_MONO or CHANNEL_IN_STEREO) and the sample rate in Hz.
     */
    public static class Spec {
        private final int audioSource;
        private final int encoding;
        private final int channelMask;
        private final int sampleRate;

        public Spec(int audioSource, int encoding, int channelMask, int sampleRate) {
            this.audioSource = audioSource;
            this.encoding = encoding;
            this.channelMask = channelMask;
            this.sampleRate = sampleRate;
        }

        public int getAudioSource() {
            return audioSource;
        }

        public int getEncoding() {
            return encoding;
        }

        public int getChannelMask() {
            return channelMask;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getBitsPerSample() {
            return encoding == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
        }

        public int getChannelCount() {
            return channelMask == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        }

        public int getBytesPerSecond() {
            return sampleRate * getChannelCount() * getBitsPerSample() / 8;
        }
    }
}
