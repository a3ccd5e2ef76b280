/*
 * Represents a paired thermometer as an ORMLite row keyed by its registration id, with a unique
 * MAC address and owner and auth token fields. The device type and product image are not stored.
 * They are derived from the registration id prefix in the full constructor and again on every
 * getType or getImageResId call. Readings come from the ORM foreign collection of
 * MeasurementResult rows and are copied into a plain list on first access. Connection state and
 * battery level are held only in memory.
 */
package com.jalbebex.smartNursery.thermometer.models;

import com.jalbebex.framework.api.response.DeviceInfo;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartnursery.R;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ThermometerDevice extends ProfileItem implements Serializable {

    // registration id serves as the unique id of each device
    @DatabaseField(id = true)
    private String registrationId;
    @DatabaseField
    private String name;
    /**
     * Declared unique, so two device rows may not share a MAC address.
     */
    @DatabaseField(unique = true)
    private String macAddress;
    /**
     * Not persisted; loadDeviceType fills it in.
     */
    private DeviceType type;
    @ForeignCollectionField
    private ForeignCollection<MeasurementResult> results;
    private List<MeasurementResult> measurementResultList = new ArrayList<>();

    @DatabaseField
    private String ownerUserId;
    @DatabaseField
    private String deviceAuthToken;

    @DatabaseField
    private String deviceId;

    /**
     * imageResId, isConnected and battery are not persisted and start at their defaults on every
     * load.
     */
    private int imageResId;

    private boolean isConnected = false;

    private int battery;

    /**
     * Used by ORMLite to build rows; type stays unset until getType or getImageResId runs.
     */
    public ThermometerDevice() {
        super(null, null);
    }

    public ThermometerDevice(String deviceName, String registrationId, String macAddress, String ownerUserId,
                             String deviceAuthToken) {
        super(null, null);
        this.name = deviceName;
        this.registrationId = registrationId;
        this.macAddress = macAddress;
        this.ownerUserId = ownerUserId;
        this.deviceAuthToken = deviceAuthToken;

        loadDeviceType();
    }

    /**
     * Recomputed on each call, so devices created by the no-argument constructor still get their
     * type.
     */
    public DeviceType getType() {
        loadDeviceType();
        return type;
    }

    public int getImageResId() {
        loadDeviceType();
        return imageResId;
    }

    @Override
    public void setDeviceName(String deviceName) {
        this.name = deviceName;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.device = deviceInfo;
    }

    /**
     * Copied once from the foreign collection, so later changes to results are not seen. An empty
     * collection is copied again on every call. results is null outside an ORM-loaded object,
     * which leaves the list empty.
     */
    public List<MeasurementResult> getMeasurementResults() {
        if (measurementResultList.isEmpty() && results != null) {
            measurementResultList = new ArrayList<>(results);
        }
        return measurementResultList;
    }

    // derives the device type and image from the registration id prefix
    private void loadDeviceType() {
        // A registration id that matches neither prefix leaves type and imageResId unchanged,
        // which is null and 0 on a fresh object. A null registration id throws
        // NullPointerException.
        String regId = registrationId;
        if (regId.startsWith(DeviceType.IN_EAR.getCode() + "")) {
            type = DeviceType.IN_EAR;
            imageResId = R.drawable.img_mbp_69_sn;
        } else if (regId.startsWith(DeviceType.TOUCHLESS.getCode() + "")) {
            type = DeviceType.TOUCHLESS;
            imageResId = R.drawable.img_mbp_70_sn;
        }
    }

    // inserts colons when the address has no separators
    public String getFormattedMacAddress() {
        // If the third character is a colon, the address is returned unchanged. Otherwise twelve
        // hex digits become six colon-separated pairs, and everything after the tenth character
        // forms the last group. An empty address returns null, and one without a colon that is
        // shorter than ten characters throws StringIndexOutOfBoundsException.
        String formattedMacAddress = null;
        for (int i = 0; i < macAddress.length(); i++) {
            if (macAddress.charAt(2) == ':') {
                formattedMacAddress =  macAddress;
                break;
            }
            formattedMacAddress = new StringBuilder(macAddress.substring(0, 2))
                    .append(":")
                    .append(macAddress.substring(2, 4))
                    .append(":")
                    .append(macAddress.substring(4, 6))
                    .append(":")
                    .append(macAddress.substring(6, 8))
                    .append(":")
                    .append(macAddress.substring(8, 10))
                    .append(":")
                    .append(macAddress.substring(10))
                    .toString();
        }
        return formattedMacAddress;
    }
}
