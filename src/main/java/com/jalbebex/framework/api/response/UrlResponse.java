/*
 * Reads a single URL nested under data. getUrl needs the data object to be present or it fails on
 * null.
 */
package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

public class UrlResponse extends BaseResponse {

    @SerializedName("data")
    private UrlData data;

    public String getUrl() {
        return data.url;
    }

    class UrlData {

        @SerializedName("url")
        String url;
    }
}
