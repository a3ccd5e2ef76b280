/*
 * Holds one locally stored consent row, with a field per Consent column, and is filled and read by
 * ConsentDaoImpl through its accessors.
 */
package com.jalbebex.smartNursery.gdpr.model.local;

public class ConsentEntity {
    /**
     * Primary key of the row; 0 means not yet inserted, since the insert maps 0 to NULL and lets
     * the database assign the key.
     */
    private int uid;

    private int id;

    private String feature;

    private boolean consent;

    private boolean dirty;

    private String apiKey;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public boolean isConsent() {
        return consent;
    }

    public void setConsent(boolean consent) {
        this.consent = consent;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Renders id, feature, consent and dirty as one line; uid and apiKey are left out.
     */
    public String describe() {
        StringBuilder s = new StringBuilder();
        s.append("id: ").append(id).append(", ")
        .append("feature: ").append(feature).append(", ")
        .append("consent: ").append(consent).append(", ")
        .append("dirty: ").append(dirty);
        return s.toString();
    }
}
