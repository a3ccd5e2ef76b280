/*
 * Reads a device's local IP address from the local_ip JSON key.
 */
package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;

public class DeviceLocation {

    @SerializedName("local_ip")
    private String localIp;

    public String getLocalIp() {
        return localIp;
    }
}
