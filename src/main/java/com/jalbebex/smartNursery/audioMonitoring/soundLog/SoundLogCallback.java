package com.jalbebex.smartNursery.audioMonitoring.soundLog;

/**
 * Callback passed to the sound log adapter.
 */
public interface SoundLogCallback {
}
