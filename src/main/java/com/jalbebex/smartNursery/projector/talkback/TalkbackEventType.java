/*
 * Kinds of talkback event; the monitoring thread posts only TALKBACK_OPEN_STREAM_OK, once its
 * first connection succeeds.
 */
package com.jalbebex.smartNursery.projector.talkback;

public enum TalkbackEventType {
    TALKBACK_CREATE_SESSION_OK,
    TALKBACK_CREATE_SESSION_FAILED,
    TALKBACK_STATUS_CHANGE,
    TALKBACK_INITILIZING,
    TALKBACK_READY_TO_TALK,
    TALKBACK_OPEN_STREAM_OK,
    TALKBACK_OPEN_STREAM_FAILED,
    TALKBACK_STREAM_CLOSED,
    OPEN_TWO_WAY_TALKBACK,
    CANCEL_TWO_WAY_TALKBACK

    }
