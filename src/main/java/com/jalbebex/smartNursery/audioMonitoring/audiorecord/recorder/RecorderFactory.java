package com.jalbebex.smartNursery.audioMonitoring.audiorecord.recorder;

import java.io.File;

/**
 * Builds recorders.
 */
public class RecorderFactory {

    /**
     * A recorder writing the options' source as a WAV file to file.
     */
    public static AudioRecorder create(RecorderOptions.SampleCallback options, File file) {
        return new AudioRecorder(options.getSource(), options.getListener(), file);
    }
}
