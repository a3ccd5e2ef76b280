/*
 * Carries what WeekView needs to draw one block: the start and end place it in the day columns,
 * the title and subtitle become its text, and the colour fills it, while data rides along unread
 * for the click listener. Every field starts null or 0 and is set only through setters. equals is
 * not overridden, so WeekView's merge counts only the same instance as a duplicate.
 */
package com.jalbebex.smartNursery.thermometer.views.weekview;

import java.util.Calendar;

/**
 * One block in a WeekView: a time span with a title, an optional subtitle, a fill colour and the
 * object it stands for.
 */
public class WeekViewEvent<T> {
    private Calendar startTime;
    private Calendar endTime;
    private String title;
    private String subtitle;
    /**
     * 0, the default, makes WeekView draw the block grey.
     */
    private int color;
    private T data;

    public WeekViewEvent() {
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
