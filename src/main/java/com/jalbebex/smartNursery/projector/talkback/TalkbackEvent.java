/*
 * Pairs an event type with an optional payload for posting on the event bus; runSession posts one
 * with a null payload.
 */
package com.jalbebex.smartNursery.projector.talkback;

public class TalkbackEvent {
    private final TalkbackEventType type;
    private final Object payload;

    public TalkbackEvent(TalkbackEventType type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public TalkbackEventType getType() {
        return type;
    }
}
