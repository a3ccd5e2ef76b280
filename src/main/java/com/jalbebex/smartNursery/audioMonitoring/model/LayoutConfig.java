/*
 * Holds six layout values that are set one at a time through setters. Only title, offset, height
 * and description have getters here, so level and width are written but cannot be read back
 * through this class.
 */
package com.jalbebex.smartNursery.audioMonitoring.model;

public class LayoutConfig {

    private int level;
    private int offset;
    private int height;
    private int width;
    private String title;
    private String description;

    public void setLevel(int level) {
        this.level = level;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getTitle() {
        return title;
    }

    public int getOffset() {
        return offset;
    }

    public int getHeight() {
        return height;
    }

    public String getDescription() {
        return description;
    }
}
