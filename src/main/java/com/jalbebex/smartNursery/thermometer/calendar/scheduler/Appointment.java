/*
 * Holds one calendar appointment that is stored as a database row through ORMLite annotations and
 * exchanged as JSON through Gson annotations. Priority is stored as a name from PRIORITIES but
 * read and written as an index. Repeat settings live in a separate RepeatAppointment row, which
 * the repeat setters create on first write. The profile is kept twice, as a JSON list and as a
 * single stored id, and getProfileId copies the list's first entry into the stored field each time
 * it is read. Equality and hash code depend only on the appointment id.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Appointment implements Serializable {

    public static final String[] PRIORITIES = new String[]{"LOW", "MEDIUM", "HIGH"};
    public static final String[] REPEAT_TYPES = new String[]{"DO_NO_REPEAT", "DAILY", "WEEKLY", "MONTHLY"};

    /**
     * Primary key of the row; equals and hashCode compare only this value.
     */
    @Expose
    @SerializedName("appointment_id")
    @DatabaseField(id = true, unique = true)
    private String appointmentId;

    @Expose
    @DatabaseField
    @SerializedName("title")
    private String title;

    @Expose
    @DatabaseField
    @SerializedName("priority")
    private String priority;

    @Expose
    @DatabaseField
    @SerializedName("location")
    private String location;

    @Expose
    @DatabaseField
    @SerializedName("from_time")
    private String fromTime;

    @Expose
    @DatabaseField
    @SerializedName("to_time")
    private String toTime;

    /**
     * Stored as a reference to a separate table; ORMLite inserts the referenced row when this one
     * is created and loads it when this one is queried.
     */
    @Expose
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    @SerializedName("repeat")
    private RepeatAppointment repeat;

    /**
     * Exists only in JSON; it has no database column, so after a database round trip only
     * profileId carries the value.
     */
    @Expose
    @SerializedName("profile_ids")
    private List<String> profileIds;

    /**
     * Persisted, but left out of Gson reading and writing whenever exposure annotations are
     * honoured.
     */
    @Expose(serialize = false, deserialize = false)
    @DatabaseField
    private String profileId;

    /**
     * Not annotated for JSON or the database, so it lives only in memory.
     */
    private String originFromTime;

    // Falls back to HIGH when the stored priority is empty or unknown
    public int getPriorityIndex() {
        // Matches ignoring case, so "medium" returns 1; a null or empty priority skips every
        // comparison and reaches the fallback.
        int i = 0;

        while (true) {
            if (i < PRIORITIES.length) {
                if (!TextUtils.isEmpty(priority) && priority.equalsIgnoreCase(PRIORITIES[i])) {
                    return i;
                }
                i++;
            } else
                break;
        }
        return 2;
    }

    public void setPriorityIndex(int index) {
        // Out-of-range indices are ignored and leave the current priority unchanged.
        if (index >= 0 && index < PRIORITIES.length) {
            priority = PRIORITIES[index];
        }
    }

    public int getRepeatType() {
        // Returns 0 when no repeat object exists yet.
        return repeat != null ? repeat.getType() : 0;
    }

    public void setRepeatType(int type) {
        // Creates the repeat object lazily so the setter works on a fresh appointment.
        if (repeat == null) {
            repeat = new RepeatAppointment();
        }
        repeat.setType(type);
    }

    public String getRepeatUntil() {
        return repeat != null ? repeat.getUntilTime() : null;
    }

    public void setRepeatUntil(String until) {
        if (repeat == null) {
            repeat = new RepeatAppointment();
        }
        repeat.setUntilTime(until);
    }

    // The first entry of the profile id list takes precedence over the stored profile id
    public String getProfileId() {
        // Reading also overwrites the stored field, so a later database write keeps the list's
        // first id; toString triggers this too.
        if (profileIds != null && profileIds.size() > 0) {
            profileId = profileIds.get(0);
        }

        return profileId;
    }

    public void setProfileId(String profileId) {
        // Replaces any earlier list with a new one; a null or empty id leaves that list empty
        // while the field still takes the value.
        this.profileIds = new ArrayList<>();
        if (!TextUtils.isEmpty(profileId)) {
            this.profileIds.add(profileId);
        }
        this.profileId = profileId;
    }

    public void setRepeat(RepeatAppointment repeat) {
        this.repeat = repeat;
    }

    public void setProfileIds(List<String> profileIds) {
        this.profileIds = profileIds;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setFromTime(String fromTime) {
        this.fromTime = fromTime;
    }

    public void setToTime(String toTime) {
        this.toTime = toTime;
    }

    public void setOriginFromTime(String originFromTime) {
        this.originFromTime = originFromTime;
    }

    protected boolean canEqual(Object other) {
        return other instanceof Appointment;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Appointment)) return false;
        Appointment other = (Appointment) o;
        // Lets a subclass that overrides canEqual refuse equality with a plain Appointment, which
        // keeps equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        Object this$appointmentId = this.getAppointmentId();
        Object other$appointmentId = other.getAppointmentId();
        if (this$appointmentId == null ? other$appointmentId != null : !this$appointmentId.equals(other$appointmentId))
            return false;
        return true;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $appointmentId = this.getAppointmentId();
        // A null id hashes to 1 * 59 + 43 = 102.
        result = result * PRIME + ($appointmentId == null ? 43 : $appointmentId.hashCode());
        return result;
    }

    public String getAppointmentId() {
        return this.appointmentId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getLocation() {
        return this.location;
    }

    public String getFromTime() {
        return this.fromTime;
    }

    public String getToTime() {
        return this.toTime;
    }

    public RepeatAppointment getRepeat() {
        return this.repeat;
    }

    public List<String> getProfileIds() {
        return this.profileIds;
    }

    public String getOriginFromTime() {
        return this.originFromTime;
    }

    public String toString() {
        return "Appointment(appointmentId=" + this.getAppointmentId() + ", title=" + this.getTitle() +
                ", priority=" + this.getPriorityIndex() + ", location=" + this.getLocation() +
                ", fromTime=" + this.getFromTime() + ", toTime=" + this.getToTime() +
                ", repeat=" + this.getRepeat() + ", profileIds=" + this.getProfileIds() +
                ", profileId=" + this.getProfileId() + ", originFromTime=" + this.getOriginFromTime() + ")";
    }

    public Appointment copy() {
        Appointment newAppoint = new Appointment();
        newAppoint.setToTime(getToTime());
        newAppoint.setFromTime(getFromTime());
        // The copy receives the same RepeatAppointment and profile id list objects as the
        // original, so changes made through either one show in both; originFromTime is not carried
        // over.
        newAppoint.setRepeat(getRepeat());
        newAppoint.setTitle(getTitle());
        newAppoint.setLocation(getLocation());
        newAppoint.setAppointmentId(getAppointmentId());
        newAppoint.setProfileIds(getProfileIds());
        newAppoint.profileId = profileId;

        // Goes through the index, so an empty or unknown priority becomes "HIGH" in the copy.
        newAppoint.setPriorityIndex(getPriorityIndex());
        return newAppoint;
    }

    @Override
    public Object clone() {
        return copy();
    }
}
