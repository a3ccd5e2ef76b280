/*
 * Holds one local device row as plain String fields; apiKey is fixed at construction and the rest
 * are set one by one through setters, with no checks or conversions.
 */
package com.jalbebex.framework.service.model;

/**
 * One row of the local device_table. Callers keep device data in these generic fields (see
 * DeviceDatabase.insertDevice and MqttSessionManager for which field holds what).
 */
public class ProfileRecord {

    /**
     * Has no setter, so the key given to the constructor stays for the object's life.
     */
    private String apiKey;

    private String id;

    private String token;

    private String email;

    private String locale;

    private String phone;

    private String country;

    private String language;

    private String ipAddress;

    private String region;

    private String timezone;

    /**
     * Only apiKey is taken here; every other field starts null until its setter runs.
     */
    public ProfileRecord(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * timezone has a setter only; no getter in this class reads it back.
     */
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
