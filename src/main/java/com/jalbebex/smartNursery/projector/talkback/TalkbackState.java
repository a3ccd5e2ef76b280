/*
 * Possible talkback states, plain constants with no data or behaviour.
 */
package com.jalbebex.smartNursery.projector.talkback;

public enum TalkbackState {
    READY_TO_TALK,
    TWO_WAY_TALK_BACK,
    MONITORING_ONLY,
    SILENT
}
