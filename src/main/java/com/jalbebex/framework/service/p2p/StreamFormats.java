/*
 * Groups two enums naming audio stream codecs and sample-rate variants; no behaviour is attached
 * to them here.
 */
package com.jalbebex.framework.service.p2p;

public class StreamFormats {
    public enum StreamCodec {
        PCM_60,
        G722_60,
        PCM_61,
        PCM_TCP
    }
    public enum SampleRate {
        PCM_16KHZ,
        PCM_8KHZ,
        G722_8KHZ,
        PCM_16KHZ_LOCAL_8KHZ_RELAY,
        PCM_8KHZ_TCP
    }
}
