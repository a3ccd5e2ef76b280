package com.jalbebex.smartNursery.projector.talkback;

import com.jalbebex.smartNursery.bytes.RingBuffer;

/**
 * Byte buffers for the talkback audio path.
 */
public class AudioBuffers {

    /**
     * Holds microphone PCM until a whole chunk can be sent. Holds two seconds of 16 kHz 16-bit
     * mono; when full, the oldest bytes are dropped.
     */
    public static class PcmBuffer extends RingBuffer {

        public PcmBuffer() {
            super(65536);
        }

        /**
         * True when at least count bytes can be read.
         */
        public boolean hasAvailable(int count) {
            return getSize() >= count;
        }
    }
}
