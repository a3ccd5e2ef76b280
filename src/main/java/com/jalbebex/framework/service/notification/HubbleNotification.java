/*
 * Builds a push notification from its string data map, turning numeric keys into ints and the time
 * into milliseconds, and can be flattened into a Parcel and back. The map constructor reads each
 * key once, and parseInt and parseTime supply defaults for missing or unreadable values. The
 * Parcel constructor and writeToParcel must list the twelve fields in the same order. The getters
 * only read the stored values.
 */
package com.jalbebex.framework.service.notification;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.joda.time.DateTime;

import java.util.Map;

/**
 * One push message, read from the message's data map. The event code ("alert") tells what
 * happened; the other fields depend on it (device name, media file, result code, ...).
 */
public class HubbleNotification implements Parcelable {

    private int eventCode;

    private String registrationId;

    private String deviceName;

    /**
     * Kept as epoch milliseconds so it fits writeLong; getEventTime wraps it in a DateTime.
     */
    private long eventTime;

    private String value;

    private String title;

    private String description;

    private String fileName;

    private int resultCode;

    private int mediaType;

    private int extra;

    private int count;

    public HubbleNotification(Map<String, String> data) {
        // A missing key gives null and then 0, so an absent alert cannot be told apart from an
        // alert of "0".
        eventCode = parseInt(data.get("alert"));
        registrationId = data.get("registration_id");
        deviceName = data.get("device_name");
        eventTime = parseTime(data.get("time"));
        value = data.get("value");
        title = data.get("title");
        description = data.get("description");
        fileName = data.get("file_name");
        resultCode = parseInt(data.get("result_code"));
        mediaType = parseInt(data.get("media_type"));
        extra = parseInt(data.get("extra"));
        count = parseInt(data.get("count"));
    }

    protected HubbleNotification(Parcel in) {
        // Reads in the exact order writeToParcel writes; reordering either side scrambles every
        // later field.
        eventCode = in.readInt();
        registrationId = in.readString();
        deviceName = in.readString();
        eventTime = in.readLong();
        value = in.readString();
        title = in.readString();
        description = in.readString();
        fileName = in.readString();
        resultCode = in.readInt();
        mediaType = in.readInt();
        extra = in.readInt();
        count = in.readInt();
    }

    /**
     * Android finds this CREATOR by name to rebuild notifications from a Parcel.
     */
    public static final Creator<HubbleNotification> CREATOR = new Creator<HubbleNotification>() {
        @Override
        public HubbleNotification createFromParcel(Parcel in) {
            return new HubbleNotification(in);
        }

        @Override
        public HubbleNotification[] newArray(int size) {
            return new HubbleNotification[size];
        }
    };

    private static int parseInt(String text) {
        // TextUtils.isEmpty is true for both null and "", so both give 0.
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            // e.g. " 42 " trims to 42, while "4.2" or "abc" throw and give 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The time is sent in milliseconds or as an ISO-8601 text. Without a readable time the moment
     * of receipt is used.
     */
    private static long parseTime(String text) {
        if (!TextUtils.isEmpty(text)) {
            try {
                // Digits are taken as milliseconds directly, e.g. "1500" is 1500 ms past the
                // epoch.
                return Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                try {
                    // Only text that is not a long reaches this ISO-8601 parse; if it also fails,
                    // control falls through to the current time below.
                    return DateTime.parse(text.trim()).getMillis();
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return System.currentTimeMillis();
    }

    public int getEventCode() {
        return eventCode;
    }

    /**
     * The event code, as getEventCode.
     */
    public int getEventType() {
        return eventCode;
    }

    /**
     * The event code, as getEventCode.
     */
    public int getType() {
        return eventCode;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public DateTime getEventTime() {
        // A new DateTime in the default time zone is built from the stored milliseconds on each
        // call.
        return new DateTime(eventTime);
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getFileName() {
        return fileName;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getExtra() {
        return extra;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int describeContents() {
        // 0: no file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventCode);
        dest.writeString(registrationId);
        dest.writeString(deviceName);
        dest.writeLong(eventTime);
        dest.writeString(value);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(fileName);
        dest.writeInt(resultCode);
        dest.writeInt(mediaType);
        dest.writeInt(extra);
        dest.writeInt(count);
    }
}
