/*
 * Java side of a natively implemented channel that carries commands, talkback audio and media
 * between the app and a camera. Callers fill in the socket, direct and relay endpoints, keys,
 * camera id and mode through plain setters, then drive the native lifecycle: init, start, stop and
 * destroy. Incoming events arrive in the private callback methods, which forward connection
 * status, JPEG frames, talkback audio and media data to the one IRmcChannelListener given at
 * construction. Static helpers turn the mode and channel type into readable names for logs.
 */
package com.calrizo.jstun_android;

import android.text.TextUtils;
import android.util.Log;

public class RmcChannel {
  private static final String TAG = "RmcChannel-java";

  public static final int RMC_1_0 = 10;
  public static final int RMC_2_0 = 20;

  public static final int RMC_SESSION_TYPE_LIVE_STREAMING = 0;
  public static final int RMC_SESSION_TYPE_FILE_TRANSFER = 1;

  /**
   * getRmcConnectionTypeAnalytic matches these values by number: 0, 1 and 2.
   */
  public static final int RMC_CHANNEL_TYPE_LOCAL = 0;
  public static final int RMC_CHANNEL_TYPE_REMOTE = 1;
  public static final int RMC_CHANNEL_TYPE_RELAY = 2;

  /**
   * getRmcChannelModeName maps these to names; UNKNOWN is the starting value until setChannelMode
   * is called.
   */
  public static final int RMC_CHANNEL_MODE_UNKNOWN = -1;
  public static final int RMC_CHANNEL_MODE_PREVIEW = 0;
  public static final int RMC_CHANNEL_MODE_AUDIO_ONLY = 1;
  public static final int RMC_CHANNEL_MODE_IFRAME_ONLY = 2;
  public static final int RMC_CHANNEL_MODE_FULL = 3;
  public static final int RMC_CHANNEL_MODE_KEEP_ALIVE = 4;
  public static final int RMC_CHANNEL_MODE_EXTRA = 5;


  private int mRmcVersion = RMC_1_0;
  private int mRmcChannelType = RMC_CHANNEL_TYPE_REMOTE;
  private int mRmcSessionType = RMC_SESSION_TYPE_LIVE_STREAMING;

  // client info
  private int mSockFd = -1;

  // server info
  private String mDestIp = "";
  /**
   * A port of -1 means unset; hasP2pDirectInfo and hasP2pRelayInfo treat any port below 1 as
   * missing.
   */
  private int mDestPort = -1;
  private String mServerIp = "";
  private int mServerPort = -1;

  private String mAesKey = "";
  private String mCameraMac = "";
  private String mRandomNumber = "";

  private int mChannelMode = RMC_CHANNEL_MODE_UNKNOWN;

  private boolean mAlwaysSendAccessStream;
  private boolean mForceRelayMode;

  /**
   * No Java method in this class writes it; getRmcChannelInfoPtr returns it as is.
   */
  private long mRmcChannelInfoPtr = 0;

  /**
   * The single listener, set in the constructor; when it is null, every callback does nothing.
   */
  private IRmcChannelListener mRmcListener;

  static {
    // Loads the three native libraries in order when the class loads. If one fails, the error is
    // printed and logged, and the libraries after it are not loaded; native calls needing them
    // then throw UnsatisfiedLinkError.
    try {
      System.loadLibrary("p2p");
      System.loadLibrary("rmc");
      System.loadLibrary("rmc_client");
    } catch (UnsatisfiedLinkError ex) {
      ex.printStackTrace();

      Log.d(TAG, "Couldn't load rmc channel libs");
    }
  }

  public RmcChannel(IRmcChannelListener listener) {
    this.mRmcListener = listener;
  }

  public int getRmcVersion() {
    return mRmcVersion;
  }

  public void setRmcVersion(int mRmcVersion) {
    this.mRmcVersion = mRmcVersion;
  }

  public int getRmcSessionType() {
    return mRmcSessionType;
  }

  public void setRmcSessionType(int type) {
    this.mRmcSessionType = type;
  }

  public int getRmcChannelType() {
    return mRmcChannelType;
  }

  public void setRmcChannelType(int type) {
    this.mRmcChannelType = type;
  }

  public int getSockFd() {
    return mSockFd;
  }

  public void setSockFd(int sockFd) {
    this.mSockFd = sockFd;
  }

  public String getDestIp() {
    return mDestIp;
  }

  public void setDestIp(String mDestIp) {
    this.mDestIp = mDestIp;
  }

  public int getDestPort() {
    return mDestPort;
  }

  public void setDestPort(int mDestPort) {
    this.mDestPort = mDestPort;
  }

  public String getServerIp() {
    return mServerIp;
  }

  public void setServerIp(String mServerIp) {
    this.mServerIp = mServerIp;
  }

  public int getServerPort() {
    return mServerPort;
  }

  public void setServerPort(int mServerPort) {
    this.mServerPort = mServerPort;
  }

  public String getAesKey() {
    return mAesKey;
  }

  public void setAesKey(String mAesKey) {
    this.mAesKey = mAesKey;
  }

  public String getCameraMac() {
    return mCameraMac;
  }

  public void setCameraMac(String mCameraMac) {
    this.mCameraMac = mCameraMac;
  }

  public String getRandomNumber() {
    return mRandomNumber;
  }

  public void setRandomNumber(String randomNumber) {
    this.mRandomNumber = randomNumber;
  }

  public int getChannelMode() {
    return mChannelMode;
  }

  public void setChannelMode(int channelMode) {
    this.mChannelMode = channelMode;
  }

  public boolean isAlwaysSendAccessStream() {
    return mAlwaysSendAccessStream;
  }

  public void setAlwaysSendAccessStream(boolean alwaysSendAccessStream) {
    this.mAlwaysSendAccessStream = alwaysSendAccessStream;
  }

  public boolean isForceRelayMode() {
    return mForceRelayMode;
  }

  public void setForceRelayMode(boolean forceRelayMode) {
    this.mForceRelayMode = forceRelayMode;
  }

  /**
   * Requires a non-empty dest ip and a port strictly between 0 and 65535, so both 65535 and the -1
   * default fail.
   */
  public boolean hasP2pDirectInfo() {
    return !TextUtils.isEmpty(mDestIp) && mDestPort > 0 && mDestPort < 65535;
  }

  /**
   * Applies the same rule as hasP2pDirectInfo to the relay server endpoint.
   */
  public boolean hasP2pRelayInfo() {
    return !TextUtils.isEmpty(mServerIp) && mServerPort > 0 && mServerPort < 65535;
  }

  public long getRmcChannelInfoPtr() {
    return mRmcChannelInfoPtr;
  }

  ///////////////////////////////////////////////////////////////
  // INTERFACE METHODS

  public synchronized native boolean init();

  /**
   * Like init above, start, stop and destroy are synchronized on this instance, so no two of them
   * overlap; the other native methods are not synchronized.
   */
  public synchronized native boolean start();

  public synchronized native boolean stop();

  public synchronized native void destroy();

  public native boolean isValid();

  public native boolean isConnected();

  public native String sendCommand(String cmd);

  public native void sendChangeModeCmd(String mode);

  public native void setFrameFilteringEnabled(boolean b);

  ///////////////////////////////////////////////////////////////
  // NATIVE METHODS

  private native void native_updateRmcChannelType(int type);

  ///////////////////////////////////////////////////////////////
  // CALLBACK METHODS

  private void updateTalkbackData(final byte[] data, final int offset) {
    // The second argument is passed on as the listener's length; nothing happens without a
    // listener.
    if (mRmcListener != null) {
      mRmcListener.onRmcTalkbackDataReceived(data, offset);
    }
  }

  public long getRawBandwidth() {
    return native_getRawBandwidth();
  }

  private native long native_getRawBandwidth();

  private native int native_sendTalkbackData(byte[] data, int offset, int len);

  /**
   * G.722 talkback uses the generic native send routine; each send wrapper returns the native
   * result unchanged.
   */
  public int sendG722TalkbackData(byte[] data, int offset, int len) {
    return native_sendTalkbackData(data, offset, len);
  }

  private native int native_sendPcmTalkbackData(byte[] data, int offset, int len);

  public int sendPcmTalkbackData(byte[] data, int offset, int len) {
    return native_sendPcmTalkbackData(data, offset, len);
  }

  private native int native_sendPcmTalkbackDataLegacy(byte[] data, int offset, int len);

  public int sendPcmTalkbackDataLegacy(byte[] data, int offset, int len) {
    return native_sendPcmTalkbackDataLegacy(data, offset, len);
  }

  ///////////////////////////////////////////////////////////////
  // callbacks
  private void notifyRmcChannelStatus(final int isConnected) {

    Log.i(TAG, "Received notifyRmcChannelStatus, isConnected: " + isConnected);

    // Only the value 1 means connected; 0 or any other value is reported as a disconnect.
    if (isConnected == 1) {
      if (mRmcListener != null) {
        mRmcListener.onRmcChannelConnected();
      }
    } else {
      if (mRmcListener != null) {
        mRmcListener.onRmcChannelDisconnected();
      }
    }
  }

  private void updateJpegImg(byte[] data, int dataLen) {
    if (mRmcListener != null) {
      mRmcListener.onRmcJpegUpdated(data, dataLen);
    }
  }

  /**
   * The int timestamp is widened to long for the listener, and isKeyFrame becomes true only when
   * it equals 1.
   */
  private void updateRmcData(byte[] data, int dataLen, int timeStamp, int dataType, int isKeyFrame) {
    if (mRmcListener != null) {
      mRmcListener.onRmcDataReceived(data, dataLen, timeStamp, dataType, isKeyFrame == 1);
    }
  }

  ///////////////////////////////////////////////////////////////
  // Static methods

  public static String getRmcChannelModeName(int mode) {
    // Maps each mode constant to a label; -1 and any value outside 0..5 yield "Unknown".
    String modeName;

    switch (mode) {
      case RMC_CHANNEL_MODE_PREVIEW: {
        modeName = "Preview";
        break;
      }
      case RMC_CHANNEL_MODE_AUDIO_ONLY: {
        modeName = "Audio only";
        break;
      }
      case RMC_CHANNEL_MODE_IFRAME_ONLY: {
        modeName = "IFrame only";
        break;
      }
      case RMC_CHANNEL_MODE_FULL: {
        modeName = "Full";
        break;
      }
      case RMC_CHANNEL_MODE_KEEP_ALIVE: {
        modeName = "Keep Alive";
        break;
      }
      case RMC_CHANNEL_MODE_EXTRA: {
        modeName = "Extra";
        break;
      }
      default:
        modeName = "Unknown";
        break;
    }

    return modeName;
  }

  public String getRmcConnectionTypeAnalytic() {
    String connType = "Unknown";
    // Cases 0, 1 and 2 are the LOCAL, REMOTE and RELAY channel types; any other stored type stays
    // "Unknown".
    switch (mRmcChannelType) {
      case 0:
        connType = "P2P-PL";
        break;
      case 1:
        connType = "P2P-PR";
        break;
      case 2:
        connType = "P2P-PS";
        break;
      default:
    }

    return connType;
  }

  public String toString() {
    // Besides the fields, this calls the native isValid and isConnected, so logging it touches
    // native channel state.
    String info = String.format("RMC channel: type %s, mode %s, sock fd %d, dest ip %s, dest port %d, server ip %s, server port %d, camera mac %s, isValid %s, isConnected %s",
        getRmcConnectionTypeAnalytic(),
        getRmcChannelModeName(mChannelMode),
        mSockFd,
        mDestIp, mDestPort,
        mServerIp, mServerPort,
        mCameraMac,
        isValid() ? "true" : "false",
        isConnected() == true ? "true" : "false");

    return info;
  }
}
