/*
 * Reads the file list under the contents key. getFiles returns that list itself, or null when the
 * key is absent.
 */
package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FileListResponse {

    @SerializedName("contents")
    private List<FileInfo> contents;

    public List<FileInfo> getFiles() {
        return contents;
    }
}
