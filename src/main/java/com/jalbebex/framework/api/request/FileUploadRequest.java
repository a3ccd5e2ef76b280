/*
 * Describes a batch of files with a file type code and a content type code, and stands apart from
 * ApiKeyBase. Both codes are primitives, so an unset one is written as 0.
 */
package com.jalbebex.framework.api.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FileUploadRequest {

    @SerializedName("files")
    private List<String> files;

    @SerializedName("file_type")
    private int fileType;

    @SerializedName("content_type")
    private int contentType;

    public void setFiles(List<String> files) {
        this.files = files;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }
}
