package com.jalbebex.smartNursery.event;

/**
 * The air filter event: the name holds the device's registration id.
 */
public class DeviceAction extends DeviceInfo implements AirFilterEvent {

    @Override
    public String getRegId() {
        return getName();
    }
}
