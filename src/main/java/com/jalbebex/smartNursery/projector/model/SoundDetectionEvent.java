package com.jalbebex.smartNursery.projector.model;

/**
 * A sound detection event; posted as a RecordingInfo so the noise-event subscribers receive it.
 */
public class SoundDetectionEvent extends RecordingInfo {
}
