/*
 * Plays one tone at a time through a ToneThread and schedules its stop once the tone's duration
 * has passed.
 */
package com.jalbebex.smartNursery.projector.tone;

import android.os.Handler;

public class TonePlayer {
	
	private ToneThread toneThread;
	private static final TonePlayer instance = new TonePlayer();
	private boolean playing = false;
	private final Handler handler;
	
	private TonePlayer(){
		// The no-argument Handler binds to the looper of the thread that first loads this class,
		// so that thread needs a looper.
		handler = new Handler(); 
	}
	
	public static TonePlayer getInstance(){
		return instance;
	}
	
	/**
	 * Calls made while a tone plays are ignored; the stop is posted after duration seconds, so 3
	 * becomes 3000 ms.
	 */
	public void play(int frequency, int duration, float volume, ToneListener listener){
		if(playing)
			return;
		
		stop();
		toneThread = new ToneThread(frequency, duration, volume, listener);
		toneThread.start();
		playing = true;
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stop();
			}
		}, (duration * 1000));
	}
	
	public void stop(){
		handler.removeCallbacksAndMessages(null);
		if(toneThread != null){
			toneThread.stopPlayback();
			toneThread.interrupt();
			toneThread = null;
			playing = false;
		}
	}

}
