/*
 * Reads a device status and a registration id nested under data. Whenever data was present,
 * getStatus reports that device status in place of the base status.
 */
package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

public class DeviceStatusResponse extends BaseResponse {

    @SerializedName("data")
    private StatusData data;

    @Override
    public int getStatus() {
        return (data != null) ? data.deviceStatus : super.getStatus();
    }

    @Override
    public String toString() {
        // Returns null, not an empty string, when data is missing.
        return (data != null) ?
                "{ status:- " + data.deviceStatus +
                        ", regid:- " + data.registrationId + " }" : null;
    }

    class StatusData {

        @SerializedName("device_status")
        private int deviceStatus;

        @SerializedName("registration_id")
        private String registrationId;
    }
}
