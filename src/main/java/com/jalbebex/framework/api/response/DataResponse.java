/*
 * Wraps one DeviceInfo under data. toString wraps the device's text in braces, or gives an empty
 * string when the response had no data.
 */
package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

public class DataResponse extends BaseResponse {

    @SerializedName("data")
    private DeviceInfo data;

    public DeviceInfo getData() {
        return data;
    }

    @Override
    public String toString() {
        return (data != null) ? "{" + data.toString() + " }" : "";
    }
}
