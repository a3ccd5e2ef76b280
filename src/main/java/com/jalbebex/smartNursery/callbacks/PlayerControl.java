package com.jalbebex.smartNursery.callbacks;

/**
 * Playback contract a media view exposes, so callers can query and toggle it.
 */
public interface PlayerControl {

    /**
     * Gets URI for the player to play
     *
     * @return URI of the source
     */
    String getSource();

    /**
     * Start playing/resume
     */
    void play();

    /**
     * Pause the player
     */
    void pause();

    /**
     * Is the player playing now?
     */
    boolean isPlaying();

    /**
     * Is the player config loop playing video?
     */
    boolean isLooping();
}
