package com.jalbebex.smartNursery.gdpr.model.consent;

import com.google.b.a.c_2;

/**
 * Fields are serialized under the names given in the annotations. consent is a boxed Boolean, so
 * it may be null, and describe() then prints "null".
 */
public class ConsentRecord {
    @c_2(a = "feature")
    private String feature;
    @c_2(a = "consent")
    private Boolean consent;
    /**
     * createdAt and updatedAt have no accessors; describe() is their only reader here.
     */
    @c_2(a = "createdAt")
    private long createdAt;
    @c_2(a = "updatedAt")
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
