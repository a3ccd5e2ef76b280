/*
 * Carries a session event whose type and payload are fixed at construction. The device uuid, name
 * and value are set afterwards and stay null until set. The payload is an untyped Object, so
 * readers must cast it according to the event type.
 */
package com.jalbebex.smartNursery.mqtt;

public class SessionEvent {
    private final SessionEventType type;
    private final Object payload;
    private String uuid;
    private String name;
    private String value;

    public SessionEvent (SessionEventType type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public SessionEventType getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid(){
        return this.uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
