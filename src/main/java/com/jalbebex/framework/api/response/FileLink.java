/*
 * Reads a download URL and its file name from the url and filename JSON keys.
 */
package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;

public class FileLink {

    @SerializedName("url")
    private String url;

    @SerializedName("filename")
    private String filename;

    public String getUrl() {
        return url;
    }

    public String getFilename() {
        return filename;
    }
}
