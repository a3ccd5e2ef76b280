/*
 * Describes one downloadable file: title, name, size, length, URLs and MD5 checksum from the JSON,
 * plus selected and downloading flags held on the client. Two FileInfo objects match by their file
 * name alone.
 */
package com.jalbebex.framework.api.response;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class FileInfo {

    @SerializedName("title")
    private String title;

    @SerializedName("file")
    private String file;

    @SerializedName("size")
    private String size;

    @SerializedName("length")
    private String length;

    @SerializedName("file_url")
    private String fileUrl;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("md5_checksum")
    private String md5Checksum;

    private boolean selected = false;

    private boolean downloading = false;

    public String getTitle() {
        return title;
    }

    public String getFile() {
        return file;
    }

    public String getSize() {
        return size;
    }

    public String getLength() {
        return length;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getMd5Checksum() {
        return md5Checksum;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Selecting or deselecting always clears downloading, so set downloading after selection, not
     * before, or the value is lost.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        downloading = false;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    @Override
    public boolean equals(Object o) {
        // Only a FileInfo or null may be passed, since the argument is cast without a type check.
        // Both file names must be non-empty to match, so an entry with an empty name equals
        // nothing, itself included.
        return !TextUtils.isEmpty(file) && o != null && !TextUtils.isEmpty(((FileInfo)o).file) ? file.equals(((FileInfo)o).file) : false;
    }
}
