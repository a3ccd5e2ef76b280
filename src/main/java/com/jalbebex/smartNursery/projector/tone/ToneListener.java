package com.jalbebex.smartNursery.projector.tone;

/**
 * @refer to ToneThread.java
 *
 */
public interface ToneListener {
	/**
	 * Called from the track's marker callback after the last sample has played.
	 */
	public void onToneFinished();
}
