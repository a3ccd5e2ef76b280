package com.jalbebex.smartNursery.adapter;

import com.jalbebex.framework.data.remote.api.response.device.Device;

/**
 * Adds nothing to ProfileItem. The constructor only forwards its arguments.
 */
public class BasicProjectorSettings extends ProfileItem {
    public BasicProjectorSettings(Device deviceInfo, ProfileItem.Callback mProfileItemCallback) {
        super(deviceInfo, mProfileItemCallback);
    }
}
