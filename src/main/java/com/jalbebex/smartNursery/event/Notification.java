/*
 * Holds a notification title, a read flag and a message, and the two-argument constructor leaves
 * the message unset.
 */
package com.jalbebex.smartNursery.event;

public class Notification {
    private String title;
    private boolean read;
    private String message;

    public Notification() {
    }

    public Notification(String title, boolean read) {
        this.title = title;
        this.read = read;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRead() {
        return read;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getMessage() {
        // A null message is replaced by an empty string and stored, so this getter never returns
        // null.
        if (message == null) {
            message = "";
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
