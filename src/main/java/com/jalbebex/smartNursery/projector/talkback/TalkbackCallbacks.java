/*
 * Supplies a server address, session key and random number as strings when asked.
 */
package com.jalbebex.smartNursery.projector.talkback;

public interface TalkbackCallbacks {
    public String getServerAddress();

    public String getSessionKey();

    public String getRandomNumber();
}
