/*
 * Callbacks an RMC channel raises for connection changes, JPEG frames, talkback audio and
 * timestamped media data.
 */
package com.calrizo.jstun_android;

public interface IRmcChannelListener {
	public void onRmcChannelConnected();
	public void onRmcChannelDisconnected();
	public void onRmcJpegUpdated(byte[] data, int dataLen);
	public void onRmcTalkbackDataReceived(byte[] data, int dataLen);
	public void onRmcDataReceived(byte[] buf, int len, long timeStamp, int data_type, boolean isKeyFrame);
}
