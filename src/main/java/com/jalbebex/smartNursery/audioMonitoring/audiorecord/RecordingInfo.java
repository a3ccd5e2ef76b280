package com.jalbebex.smartNursery.audioMonitoring.audiorecord;

import java.io.File;

/**
 * One saved recording: a row of the records table and an entry of the records.txt backup.
 * status is 1 while the recording is being transferred to the device, else 0.
 */
public class RecordingInfo {
    /**
     * Pattern of createdAt and updatedAt.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private int id;
    private String name;
    private String filePath;
    private String email;
    private String createdAt;
    private String updatedAt;
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The file name without its extension, e.g. "Song_1" for ".../Recorder/Song_1.mp3"; null
     * without a path.
     */
    public String getFileStem() {
        if (filePath == null) {
            return null;
        }
        String fileName = new File(filePath).getName();
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
