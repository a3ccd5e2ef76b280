/*
 * Holds one consent entry as exchanged with the server: Gson maps each field by the JSON name in
 * its annotation, and describe renders all four fields as one line of text.
 */
package com.jalbebex.smartNursery.gdpr.model.consent;

import com.google.gson.annotations.SerializedName;

public class ConsentRecord {
    @SerializedName("feature")
    private String feature;
    @SerializedName("consent")
    private Boolean consent;
    @SerializedName("createdAt")
    private long createdAt;
    @SerializedName("updatedAt")
    private long updatedAt;

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public Boolean getConsent() {
        return consent;
    }

    public void setConsent(Boolean consent) {
        this.consent = consent;
    }

    public String describe() {
        StringBuilder s = new StringBuilder();
        s.append("feature: ").append(feature).append(", ")
                .append("consent: ").append(consent).append(", ")
                .append("createdAt: ").append(createdAt).append(", ")
                .append("updatedAt: ").append(updatedAt);
        return s.toString();
    }
}
