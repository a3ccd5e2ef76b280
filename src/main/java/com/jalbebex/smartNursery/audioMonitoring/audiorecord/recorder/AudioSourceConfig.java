package com.jalbebex.smartNursery.audioMonitoring.audiorecord.recorder;

import android.media.AudioRecord;

/**
 * Where a recorder takes its audio from.
 */
public interface AudioSourceConfig {

    PcmFormat.Spec getFormat();

    /**
     * Opens the source; the caller starts, stops and releases it.
     */
    AudioRecord open();

    /**
     * Raw PCM from android.media.AudioRecord in the given format.
     */
    class Pcm implements AudioSourceConfig {
        private final PcmFormat.Spec format;

        public Pcm(PcmFormat.Spec format) {
            this.format = format;
        }

        @Override
        public PcmFormat.Spec getFormat() {
            return format;
        }

        /**
         * Size in bytes of one read: the platform minimum, or a tenth of a second when that is
         * larger.
         */
        public int getBufferSize() {
            int minSize = AudioRecord.getMinBufferSize(format.getSampleRate(), format.getChannelMask(), format.getEncoding());
            return Math.max(minSize, format.getBytesPerSecond() / 10);
        }

        @Override
        public AudioRecord open() {
            return new AudioRecord(format.getAudioSource(), format.getSampleRate(), format.getChannelMask(),
                    format.getEncoding(), getBufferSize());
        }
    }
}
