package com.jalbebex.framework.provisioning;

import java.util.Locale;

/**
 * Network settings handed to a device during provisioning. ip and token have no accessors and are
 * read and written through the public fields.
 */
public class WifiConfig {

    public String ssid;
    public String ip;
    public String token;
    public String api;
    public String mqtt;
    public String password;
    public SecurityType security;

    public String getSsid() {
        return ssid;
    }

    public SecurityType getSecurity() {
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

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getMqtt() {
        return mqtt;
    }

    public void setMqtt(String mqtt) {
        this.mqtt = mqtt;
    }

    @Override
    public String toString() {
        // Lists every field except security. Locale.ENGLISH keeps the output the same on every
        // device locale.
        return String.format(Locale.ENGLISH, "Ssid: %s, IP: %s, pass: %s, token: %s, api: %s, mqtt: %s", ssid, ip, password,
                token, api, mqtt);
    }

    public enum SecurityType {
        WPA,
        WEP,
        OPEN
    }
}
