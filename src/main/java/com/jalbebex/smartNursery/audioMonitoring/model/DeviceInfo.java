/*
 * Contract that pairs a framework DeviceInfo record with id, count and regId accessors.
 */
package com.jalbebex.smartNursery.audioMonitoring.model;

public interface DeviceInfo {
    com.jalbebex.framework.api.response.DeviceInfo getDevice();

    int getId();

    int getCount();

    String getRegId();
}
