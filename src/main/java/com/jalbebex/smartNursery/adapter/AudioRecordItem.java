/*
 * Extends ProfileItem with a position and a timestamp held in plain fields; DeviceViewHolder
 * treats a nonzero position as an alert code to show together with this timestamp.
 */
package com.jalbebex.smartNursery.adapter;

import com.jalbebex.framework.api.response.DeviceInfo;

public class AudioRecordItem extends ProfileItem {
    private int position;
    private long timestamp;

    public AudioRecordItem(DeviceInfo device, Callback callback) {
        super(device, callback);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getPosition() {
        return position;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
