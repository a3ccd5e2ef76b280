/*
 * Holds an operation's outcome: a success flag fixed at construction, a message that can be
 * changed later, and a payload set only by the three-argument constructor.
 */
package com.jalbebex.smartNursery.event;

public class Response {
    private final boolean success;
    private String message;
    private String payload;

    public Response(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPayload() {
        return payload;
    }

    public Response(boolean success, String message, String payload) {
        this.success = success;
        this.message = message;
        this.payload = payload;
    }
}
