package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;

public class DataArrayResponse {

    @SerializedName("data")
    private String[] data;

    public String[] getData() {
        return data;
    }
}
