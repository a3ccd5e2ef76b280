/*
 * Response to the unregister call, whose "data" value is read as a single status string and shown
 * by toString.
 */
package com.jalbebex.framework.registration.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

public class StatusResponse extends BaseResponse {

    @SerializedName("data")
    private String status;

    @Override
    public String toString() {
        return "{ status: " +status+"}";
    }
}
