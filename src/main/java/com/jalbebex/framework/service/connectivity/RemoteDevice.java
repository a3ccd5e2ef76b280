/*
 * Describes one found device and lets it cross Android component or process boundaries as a
 * Parcelable. The Parcel constructor reads the fields in the exact order writeToParcel writes them
 * (name, address, type, id, rssi), so adding or reordering a field needs the same change in both
 * places, or values land in the wrong fields.
 */
package com.jalbebex.framework.service.connectivity;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteDevice implements Parcelable {

    private String deviceName;
    private String deviceAddress;
    /**
     * Has a setter but no getter; it is carried through the parcel along with the other fields.
     */
    private int deviceType;
    private String deviceId;
    private int rssi;

    /**
     * Leaves the strings null and the ints 0 until the setters fill them; null strings go through
     * the parcel and come back as null.
     */
    public RemoteDevice() {
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getDeviceAddress() {
        return this.deviceAddress;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Must mirror writeToParcel read for read, since a Parcel keeps no field names and only the
     * order links each value to its field.
     */
    protected RemoteDevice(Parcel in) {
        deviceName = in.readString();
        deviceAddress = in.readString();
        deviceType = in.readInt();
        deviceId = in.readString();
        rssi = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 means the parceled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeString(deviceAddress);
        dest.writeInt(deviceType);
        dest.writeString(deviceId);
        dest.writeInt(rssi);
    }

    /**
     * Android finds this object through the public static CREATOR field to rebuild instances;
     * createFromParcel and newArray delegate to createDevice and createDeviceArray.
     */
    public static final Parcelable.Creator<RemoteDevice> CREATOR = new Parcelable.Creator<RemoteDevice>() {

        public RemoteDevice createDevice(Parcel in) {
            return new RemoteDevice(in);
        }

        public RemoteDevice[] createDeviceArray(int size) {
            return new RemoteDevice[size];
        }

        @Override
        public RemoteDevice createFromParcel(Parcel in) {
            return createDevice(in);
        }

        @Override
        public RemoteDevice[] newArray(int size) {
            return createDeviceArray(size);
        }
    };

}
