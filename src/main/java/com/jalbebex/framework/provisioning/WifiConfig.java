/*
 * Plain mutable holder with no validation; any field may be left null, and callers fill it through
 * setters or the public fields directly.
 */
package com.jalbebex.framework.provisioning;

import java.util.Locale;

/**
 * Network settings handed to a device during provisioning. ip and apiKey have no accessors and are
 * read and written through the public fields.
 */
public class WifiConfig {

    public String ssid;
    public String ip;
    public String apiKey;
    public String api;
    public String mqtt;
    public String password;
    public SecurityType security;

    public String getSsid() {
        return ssid;
    }

    public SecurityType getSecurityType() {
        return security;
    }

    public String getPassword() {
        return password;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setSecurity(SecurityType security) {
        this.security = security;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApiUrl() {
        return api;
    }

    /**
     * Stores into api, which getApiUrl reads back; the setter and getter names differ but share
     * the field.
     */
    public void setApiServer(String api) {
        this.api = api;
    }

    public String getMqttUrl() {
        return mqtt;
    }

    /**
     * Stores into mqtt, which getMqttUrl reads back.
     */
    public void setMqttServer(String mqtt) {
        this.mqtt = mqtt;
    }

    /**
     * Formats every field except security; the English locale keeps the output the same on any
     * device locale, and unset fields print as null.
     */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "Ssid: %s, IP: %s, pass: %s, token: %s, api: %s, mqtt: %s", ssid, ip, password,
                apiKey, api, mqtt);
    }

    public enum SecurityType {
        WPA,
        WEP,
        OPEN
    }
}
