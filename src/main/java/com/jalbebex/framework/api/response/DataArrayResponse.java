/*
 * Reads a status code, a message and an array of strings under data. It declares its own status
 * fields because it does not extend BaseResponse.
 */
package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;

public class DataArrayResponse {

    @SerializedName("status")
    public int statusCode;

    @SerializedName("message")
    public String message;

    @SerializedName("data")
    private String[] data;

    public String[] getData() {
        return data;
    }
}
