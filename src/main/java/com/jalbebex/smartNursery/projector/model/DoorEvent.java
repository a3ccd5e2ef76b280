package com.jalbebex.smartNursery.projector.model;

/**
 * A door sensor event; posted as a PlaybackInfo so the sensor-event subscribers receive it.
 */
public class DoorEvent extends PlaybackInfo {
}
