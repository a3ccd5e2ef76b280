package com.jalbebex.smartNursery.adapter;

import com.jalbebex.framework.api.response.DeviceInfo;

/**
 * A device row item that can play melodies (the projector, ProjectorSettings).
 */
public interface NurseryDevice {

    DeviceInfo getDevice();

    boolean isMelodyActive();
}
