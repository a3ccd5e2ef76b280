/*
 * Reads only a status code, which getCode returns, or 0 when it is absent.
 */
package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;

public class StatusResponse {

    @SerializedName("status")
    private int status;

    public int getCode() {
        return status;
    }
}
