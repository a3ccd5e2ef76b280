/*
 * Builds a mono 16-bit sine tone at 44,100 samples per second with a short fade in and out. It
 * plays the tone on the alarm stream through a streaming AudioTrack, tells the listener when the
 * last sample is reached, then stops and releases the track. TonePlayer may call stopPlayback from
 * another thread to end it early.
 */
package com.jalbebex.smartNursery.projector.tone;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

class ToneThread extends Thread{

	private final int frequency;
	private final int durationSeconds;
	private final ToneListener listener;
	private boolean playing = false;
	private AudioTrack audioTrack = null;
	private float volume = 0;
	
	public ToneThread(int frequency, int duration, float volume, ToneListener toneListener) {
		this.frequency = frequency;
		this.durationSeconds = duration;
		this.listener =  toneListener;
		this.volume = volume;
	}
	
	@Override
	public void run() {
		super.run();
		generateAndPlay();
	}
	
	private void generateAndPlay(){
		if(playing){
			return;
		}
		
		playing = true;
		double samplingRate = 44100.0;
		// Example: 2 seconds gives 88,200 samples and a 176,400-byte buffer.
		int numberSamples = (int) Math.ceil(durationSeconds * samplingRate);
		double[] samples = new double[numberSamples];
		byte[] buffer = new byte[2 * numberSamples];	//2 bytes/ sample for 16 bit sound

		int i=0;
		for(i=0; i<numberSamples ; ++i){
			// A 440 Hz tone repeats every 44100 / 440, about 100 samples.
			samples[i] = Math.sin(frequency * 2 * Math.PI * i / samplingRate);
		}
		
		//convert to 16-bit pcm array
		i=0;
		// The fade is one twentieth of the samples, 4,410 for 2 seconds; the first loop scales
		// from 0 up to full level and the last scales back down.
		int ramp = numberSamples / 20;
		int idx=0;
		for(i=0; i< ramp; ++i){
			double dVal = samples[i];
			final short val = (short) ((dVal * 32767 * i/ramp));
			
			// Each sample is stored low byte first (little-endian), as 16-bit PCM expects.
			buffer[idx++] = (byte) (val & 0x00ff);
			buffer[idx++] = (byte) ((val& 0xff00) >>> 8);
		}
		
		for(i=ramp; i< numberSamples - ramp; ++i){
			double dVal = samples[i];
			
			// Scaling by 32767 maps the sine range -1..1 onto the signed 16-bit range.
			final short val = (short) ((dVal * 32767));
			
			buffer[idx++] = (byte) (val & 0x00ff);
			buffer[idx++] = (byte) ((val& 0xff00) >>> 8);
		}
		
		for(i=numberSamples - ramp; i< numberSamples ; ++i){
			double dVal = samples[i];
			
			final short val = (short) ((dVal * 32767 * (numberSamples -i)/ramp));
			
			buffer[idx++] = (byte) (val & 0x00ff);
			buffer[idx++] = (byte) ((val& 0xff00) >>> 8);
		}
		
		try {
			final int minSize = AudioTrack.getMinBufferSize((int) samplingRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_ALARM, (int) samplingRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
			// For mono, frames equal samples, so the marker fires when the final sample plays.
			audioTrack.setNotificationMarkerPosition(numberSamples);
			audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
				@Override
				public void onPeriodicNotification(AudioTrack track) {
				}
				@Override
				public void onMarkerReached(AudioTrack track) {
					listener.onToneFinished();
				}
			});
			
			float max = AudioTrack.getMaxVolume();
			
			// Volume is clamped into 0..getMaxVolume; API 21 and later use setVolume, while older
			// versions set both stereo channels alike.
			if(volume > max)
				volume = max;
			if(volume < 0f)
				volume = 0f;
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				audioTrack.setVolume(volume);
			} else {
				audioTrack.setStereoVolume(volume, volume);
			}
			
			// In stream mode this write blocks until the whole buffer is queued. The loop then waits
			// for the playback head to reach the last sample, so stopPlayback below runs only after that.
			audioTrack.play();
			audioTrack.write(buffer, 0, buffer.length);
			while(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
					&& audioTrack.getPlaybackHeadPosition() < numberSamples){
				Thread.sleep(10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		stopPlayback();
	}
	
	/**
	 * Does nothing unless the track is playing; otherwise it stops and releases the track and
	 * clears the playing flag.
	 */
	void stopPlayback() {
		if(audioTrack != null){
			// a play state, so getPlayState (getState only tells whether the track was initialised)
			if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
		        audioTrack.stop();
		        audioTrack.release();
		        playing  =false;
		    }
		}
    }
}
