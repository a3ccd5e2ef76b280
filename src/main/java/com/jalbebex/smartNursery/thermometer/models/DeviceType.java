/*
 * Maps each thermometer model to the registration id prefix that ThermometerDevice matches to pick
 * its type.
 */
package com.jalbebex.smartNursery.thermometer.models;

import java.io.Serializable;

public enum DeviceType implements Serializable {

    IN_EAR("060010"),
    TOUCHLESS("060011");

    private String code;

    DeviceType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
