/*
 * Holds a device id and query settings that are read back through getters, since no field has a
 * JSON key. Several getters return fields under other names: getEventCode gives title,
 * getBeforeStartTime gives label, getAlerts gives subtitle, getProfileId gives description,
 * getPage gives offset and getSize gives limit.
 */
package com.jalbebex.framework.api.request;

import com.jalbebex.framework.api.base.ApiKeyBase;

public class DeviceSettingsRequest extends ApiKeyBase {

    private String deviceId;

    private String title;

    private String label;

    private String subtitle;

    private String description;

    private int pageIndex;

    /**
     * offset and limit hold -1 until setOffset or setLimit is called, while pageIndex starts at
     * Java's default of 0.
     */
    private int offset = -1;

    private int limit = -1;

    public DeviceSettingsRequest(String apiKey, String deviceId) {
        super(apiKey);
        this.deviceId = deviceId;
    }

    public String getEventCode() {
        return title;
    }

    public void setEventCode(String eventCode) {
        this.title = eventCode;
    }

    public String getBeforeStartTime() {
        return label;
    }

    public String getAlerts() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getProfileId() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPage() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getSize() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
