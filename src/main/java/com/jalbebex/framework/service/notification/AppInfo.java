/*
 * Carries the app's name, type, OS type and version and device id, and flattens them into a Parcel
 * so they can travel between components. writeToParcel writes the five strings in a fixed order,
 * and the Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.jalbebex.framework.service.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app's identity sent when registering for push; passed to the registration service as an
 * Intent extra.
 */
public class AppInfo implements Parcelable {

    private String appName;

    private String appType;

    private String osType;

    private String osVersion;

    private String deviceId;

    public AppInfo() {
    }

    protected AppInfo(Parcel in) {
        // The read order must match writeToParcel exactly; a field added to one side only shifts
        // every later value.
        appName = in.readString();
        appType = in.readString();
        osType = in.readString();
        osVersion = in.readString();
        deviceId = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild AppInfo objects and arrays
     * from a Parcel.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are among the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeString(appType);
        dest.writeString(osType);
        dest.writeString(osVersion);
        dest.writeString(deviceId);
    }
}
