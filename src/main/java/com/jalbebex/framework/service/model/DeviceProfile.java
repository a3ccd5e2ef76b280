/*
 * Carries one profile as serializable fields with getters and setters, and its identity rests on
 * id alone: equals and hashCode compare only id. getProfileId and getImagePath read id and owner
 * under second names. No field is checked or converted.
 */
package com.jalbebex.framework.service.model;

/**
 * A user profile kept for a device. Callers store profile data in these generic fields (see
 * ScaleProfileDatabase and ProfileSyncManager for which field holds what).
 */
public class DeviceProfile implements java.io.Serializable {

    private String id;

    private String title;

    private String description;

    private String category;

    private String startTime;

    private String endTime;

    private String location;

    private String imageUrl;

    private String owner;

    private String note;

    private String status;

    /**
     * tag is public, so it can be read or changed without setTag.
     */
    public String tag;

    /**
     * Defaults to 0, unlike the String fields, which start null.
     */
    private int count;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The profile id, the same as getId.
     */
    public String getProfileId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * The picture path, which callers keep in owner.
     */
    public String getImagePath() {
        return owner;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** The same profile: equal ids (ProfileSyncManager matches stored and server profiles so). */
    @Override
    public boolean equals(Object o) {
        // Two profiles with null ids are equal, and instanceof lets subclass instances match too;
        // e.g. two profiles with id "7" but different titles are equal.
        return o instanceof DeviceProfile && java.util.Objects.equals(id, ((DeviceProfile) o).id);
    }

    @Override
    public int hashCode() {
        // Hashed on id only, to agree with equals; changing id with setId while the profile sits
        // in a HashSet or is a HashMap key leaves it under the old hash, so lookups then miss it.
        return java.util.Objects.hashCode(id);
    }
}
