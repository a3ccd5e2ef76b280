package com.jalbebex.smartNursery.event;

/**
 * Posted when an audio session to a device fails; carries the device's registration id and the
 * error code.
 */
public class AudioSessionErrorEvent {
    private String regId;
    private int errorCode;

    public AudioSessionErrorEvent(String regId, int errorCode) {
        this.regId = regId;
        this.errorCode = errorCode;
    }

    public String getRegId() {
        return regId;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
