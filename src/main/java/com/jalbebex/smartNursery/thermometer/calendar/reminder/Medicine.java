/*
 * Holds one medicine entry of a reminder: name, dose and unit are read from or written to JSON,
 * and the numeric id is the only field that decides equality and the hash. Setters and getters are
 * plain field access with no checks, so any of the strings may be null.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model for medicine type of reminder
 */
public class Medicine implements Serializable {
    private long id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("dose")
    @Expose
    private String dose;
    @SerializedName("unit")
    @Expose
    private String unit;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDose(String dose) {
        this.dose = dose;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    protected boolean canEqual(
            Object other) {
        return other instanceof Medicine;
    }

    @java.lang.Override
    public boolean equals(
            Object o) {
        if (o == this) return true;
        if (!(o instanceof Medicine)) return false;
        final Medicine other = (Medicine) o;
        // Asking the other object's canEqual keeps equals symmetric: a subclass that overrides
        // canEqual to reject plain Medicine objects makes the comparison fail in both directions.
        if (!other.canEqual((Object) this)) return false;
        // Only the id is compared, so two entries with the same id but different names or doses
        // count as equal.
        if (this.getId() != other.getId()) return false;
        return true;
    }

    @java.lang.Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $id = this.getId();
        // XOR of the high and low 32 bits folds the long id into an int; for id 5 the result is 1
        // * 59 + 5 = 64.
        result = result * PRIME + (int) ($id >>> 32 ^ $id);
        return result;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDose() {
        return this.dose;
    }

    public String getUnit() {
        return this.unit;
    }
}
