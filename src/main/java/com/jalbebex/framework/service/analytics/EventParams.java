/*
 * Three nullable strings that AnalyticsTracker.logEvent writes to the same VALUE parameter in the
 * order endTime, value, startTime, so the last non-null one wins; for example, value "5" with
 * startTime "10" is logged as VALUE "10".
 */
package com.jalbebex.framework.service.analytics;

/**
 * Optional values attached to a custom analytics event.
 */
public class EventParams {

    String startTime;
    String value;
    String endTime;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
