/*
 * Holds one local profile row as plain fields with getters and setters and no checks or
 * conversions, so any value a caller sets is stored as is.
 */
package com.jalbebex.framework.service.model;

/**
 * One row of the local profileTable (see DeviceDatabase.insertProfile for which field goes to
 * which column).
 */
public class AccountInfo {

    private String name;

    private String type;

    private String status;

    private String code;

    /**
     * No setter or constructor in this class assigns label, so getLabel returns null on a new
     * instance.
     */
    private String label;

    private String description;

    private String url;

    private String footer;

    /**
     * An int, so it reads 0 until setPriority is called, while the String fields start as null.
     */
    private int priority;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
