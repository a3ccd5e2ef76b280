/*
 * Holds one string, which is set at construction and read through getValue.
 */
package com.jalbebex.smartNursery.thermometer.calendar;

public class ValueHolder {
    private String value;

    public String getValue() {
        return value;
    }

    public ValueHolder(String value) {
        this.value = value;
    }
}
