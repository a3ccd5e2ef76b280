/*
 * Describes one medicine reminder in three roles: Gson maps it to and from the server's JSON keys,
 * ORMLite stores it as a row keyed by reminderId, and Java serialization lets it travel as an
 * Intent extra. Lombok supplies the accessors, and equality and hash code depend on reminderId
 * alone. Repeat settings live in a nested RepeatReminder that is reached through the frequency and
 * times helpers.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode(of = "reminderId")
public class Reminder implements Serializable {

    @Expose
    @SerializedName("reminder_id")
    @DatabaseField(id = true, unique = true)
    private String reminderId;

    @Expose
    @SerializedName("reminder_name")
    @DatabaseField
    private String reminderName;

    @Expose
    @SerializedName("medicines")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Medicine> medicines;

    /**
     * No setter is generated for repeat; writes go through setFrequency or setTimes, which create
     * the RepeatReminder on first use.
     */
    @Expose
    @SerializedName("repeat")
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    @Setter(AccessLevel.NONE)
    private RepeatReminder repeat;

    @Expose
    @SerializedName("reminder_start_time")
    @DatabaseField
    private String reminderStartTime;

    @Expose
    @SerializedName("profile_id")
    @DatabaseField
    private String profileId;

    /**
     * Returns 0 when no repeat is set, the frequency value the add screen labels as only once.
     */
    public int getFrequency() {
        if (repeat != null) {
            return repeat.getFrequency();
        }

        return 0;
    }

    public void setFrequency(int frequency) {
        if (repeat == null) {
            repeat = new RepeatReminder();
        }

        repeat.setFrequency(frequency);
    }

    public int getTimes() {
        if (repeat != null) {
            return repeat.getCycle();
        }

        return 0;
    }

    /**
     * The times value is stored as the repeat's cycle, and getTimes reads it back from there.
     */
    public void setTimes(int times) {
        if (repeat == null) {
            repeat = new RepeatReminder();
        }

        repeat.setCycle(times);
    }
}
