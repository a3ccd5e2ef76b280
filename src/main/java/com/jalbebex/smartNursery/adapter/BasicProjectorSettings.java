/*
 * A ProfileItem that adds nothing of its own and passes the device and callback straight to
 * ProfileItem.
 */
package com.jalbebex.smartNursery.adapter;

import com.jalbebex.framework.api.response.DeviceInfo;

public class BasicProjectorSettings extends ProfileItem {
    public BasicProjectorSettings(DeviceInfo deviceInfo, ProfileItem.Callback mProfileItemCallback) {
        super(deviceInfo, mProfileItemCallback);
    }
}
