/*
 * Couples a STUN client with an RmcChannel for one camera and exposes both through one object.
 * initStunClient hands the STUN socket to the channel, initRmcClient then initializes and starts
 * the channel, and destroy stops and tears both down. Addressing, keys and camera id live on the
 * channel, and most setters here just forward to it. The client is the channel's listener: it
 * turns connect and disconnect events into Handler messages keyed by registration id and routes
 * received audio to an optional P2pEventListener.
 */
package com.calrizo.jstun_android;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.cvision.stun.StunClient;
import com.jalbebex.framework.service.p2p.StreamFormats;
import com.jalbebex.framework.service.p2p.P2pEventListener;
import com.jalbebex.framework.service.p2p.P2pSessionHelper;
import com.jalbebex.framework.service.p2p.P2pConnectTask;
import com.jalbebex.framework.service.p2p.ParamParser;

public class P2pClient implements IRmcChannelListener {
  private static final String TAG = "P2pClient";
  private static final boolean DEBUG = false;

  public static final int DEVICE_STATUS_OFFLINE = 0;
  public static final int DEVICE_STATUS_ONLINE = 1;

  /**
   * setP2pMode maps LOCAL, REMOTE and RELAY to the matching channel types, and COMBINE or any
   * other value to the remote channel type.
   */
  public static final int P2P_MODE_LOCAL = 0;
  public static final int P2P_MODE_REMOTE = 1;
  public static final int P2P_MODE_RELAY = 2;
  public static final int P2P_MODE_COMBINE = 3;

  /**
   * Used as Message.what in the messages sent to mHandler, with the registration id as obj.
   */
  public static final int P2P_CLIENT_RMC_STATUS_DISCONNECTED = 0;
  public static final int P2P_CLIENT_RMC_STATUS_CONNECTED = 1;
  public static final int P2P_CLIENT_TYPE_LIVE_STREAMING = 1;
  public static final int P2P_CLIENT_TYPE_SDCARD_STREAMING = 2;

  /**
   * Compared with the received data type divided by ten, so type 20 counts as audio and type 10 as
   * video.
   */
  public static final int P2P_DATA_TYPE_VIDEO = 1;
  public static final int P2P_DATA_TYPE_AUDIO = 2;

  private int mP2pVer = 2;
  private int mDeviceStatus = DEVICE_STATUS_OFFLINE;

  private int mP2pMode = P2P_MODE_REMOTE;

  private StunClient stunClient = new StunClient();
  /**
   * Created with this client as its listener, so channel events come back to the onRmc* methods
   * below.
   */
  private RmcChannel rmcChannel = new RmcChannel(this);
  private int mUpnp = 0;
  private int mMobileNatType = -1;
  private String mRegistrationId = "";
  private String mCameraLocalIp = "";
  private boolean mShouldStop = false;
  /**
   * Counts initRmcClient calls since the last successful connection; onRmcChannelConnected resets
   * it to zero.
   */
  private int mP2pTries = 0;

  private boolean mIsPreviewSuccess = false;

  private ImageView mJpegOut = null;
  /**
   * May be null, in which case no connection status messages are sent.
   */
  private Handler mHandler = null;

  private int mClientType = P2P_CLIENT_TYPE_LIVE_STREAMING;
  private String mStreamName = null;
  /**
   * Receives talkback and audio data and is told the registration id on disconnect; when null,
   * both are dropped.
   */
  private P2pEventListener mP2pTalkbackHandler = null;

  private int cmdVersion;
  private int scheme;
  private int encryptMode;
  private P2pConnectTask.StreamMode streamMode;


  public P2pClient(Handler mHandler) {
    this.mHandler = mHandler;
  }

  public P2pClient() {
  }

  public void setP2pTalkbackHandler(P2pEventListener mP2pTalkbackHandler) {
    this.mP2pTalkbackHandler = mP2pTalkbackHandler;
  }

  /**
   * Initializes the STUN client and copies its socket descriptor into the channel; within this
   * class, this is the only place the channel's socket is set.
   */
  public void initStunClient() {
    stunClient.init();
    rmcChannel.setSockFd(stunClient.get_sock());
  }

  /**
   * Returns true only if both the channel's init and its start succeed; start is skipped when init
   * fails. Each call counts as one more P2P attempt and clears the preview flag.
   */
  public boolean initRmcClient() {
    Log.i(TAG, "Initializing rmc client...");
    boolean isSuccess = false;

    mIsPreviewSuccess = false;
    mP2pTries++;

    isSuccess = rmcChannel.init();
    if (isSuccess) {
      // Disables frame filtering before starting; an IllegalStateException here is printed and
      // does not stop the start attempt.
      try {
        rmcChannel.setFrameFilteringEnabled(false);
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }

      isSuccess = rmcChannel.start();
    }

    Log.i(TAG, "Initializing rmc client...DONE, isSuccess? " + isSuccess);
    return isSuccess;
  }

  /**
   * Releases the STUN side first, then stops and destroys the channel.
   */
  public void destroy() {
    destroyStunClient();
    destroyRmcClient();

    mIsPreviewSuccess = false;
  }

  public void destroyStunClient() {
    if (stunClient != null)
      stunClient.destroy();
  }

  public void destroyRmcClient() {
    // The channel is stopped before it is destroyed; both calls are skipped when no channel is
    // set.
    if (rmcChannel != null) {
      rmcChannel.stop();
    }

    if (rmcChannel != null) {
      rmcChannel.destroy();
    }
  }

  public int getP2pMode() {
    return mP2pMode;
  }

  /**
   * Stores the mode as given but sets the channel type from it. For example, mode 3 (COMBINE)
   * leaves mP2pMode at 3 while the channel type becomes REMOTE.
   */
  public void setP2pMode(int mode) {
    this.mP2pMode = mode;
    switch (mP2pMode) {
      case P2P_MODE_LOCAL:
        setRmcChannelType(RmcChannel.RMC_CHANNEL_TYPE_LOCAL);
        break;
      case P2P_MODE_REMOTE:
        setRmcChannelType(RmcChannel.RMC_CHANNEL_TYPE_REMOTE);
        break;
      case P2P_MODE_RELAY:
        setRmcChannelType(RmcChannel.RMC_CHANNEL_TYPE_RELAY);
        break;
      default:
        setRmcChannelType(RmcChannel.RMC_CHANNEL_TYPE_REMOTE);
        break;
    }
  }

  public boolean isPreviewSuccess() {
    return mIsPreviewSuccess;
  }

  public void setPreviewSuccess(boolean isSuccess) {
    mIsPreviewSuccess = isSuccess;
  }

  public int getP2pVer() {
    return mP2pVer;
  }

  public void setP2pVer(int p2pVer) {
    this.mP2pVer = p2pVer;
  }

  public int getDeviceStatus() {
    return mDeviceStatus;
  }

  public void setDeviceStatus(int status) {
    this.mDeviceStatus = status;
  }

  public StunClient getStunClient() {
    return stunClient;
  }

  /**
   * The channel keeps the previous socket descriptor until initStunClient runs again.
   */
  public void setStunClient(StunClient stunClient) {
    this.stunClient = stunClient;
  }

  public RmcChannel getRmcChannel() {
    return rmcChannel;
  }

  /**
   * The replacement keeps whatever listener it was constructed with; endpoints, keys and mode are
   * not copied from the old channel.
   */
  public void setRmcChannel(RmcChannel rmcChannel) {
    this.rmcChannel = rmcChannel;
  }

  public String getDestIp() {
    return rmcChannel.getDestIp();
  }

  public void setDestIp(String ip) {
    rmcChannel.setDestIp(ip);
  }

  public int getDestPort() {
    return rmcChannel.getDestPort();
  }

  public void setServerIp(String serverIp) {
    rmcChannel.setServerIp(serverIp);
  }

  public String getServerIp() {
    return rmcChannel.getServerIp();
  }

  public void setServerPort(int port) {
    rmcChannel.setServerPort(port);
  }

  public int getServerPort() {
    return rmcChannel.getServerPort();
  }

  public void setDestPort(int port) {
    rmcChannel.setDestPort(port);
  }

  public String getRandomNumber() {
    return rmcChannel.getRandomNumber();
  }

  public void setRandomNumber(String randomNumber) {
    rmcChannel.setRandomNumber(randomNumber);
  }

  public String getEncKey() {
    return rmcChannel.getAesKey();
  }

  public void setEncKey(String encKey) {
    rmcChannel.setAesKey(encKey);
  }

  public String getMac() {
    return rmcChannel.getCameraMac();
  }

  public void setCameraMac(String mac) {
    rmcChannel.setCameraMac(mac);
  }

  public int getUpnp() {
    return mUpnp;
  }

  public void setUpnp(int mUpnp) {
    this.mUpnp = mUpnp;
  }

  public void setRmcChannelType(int type) {
    rmcChannel.setRmcChannelType(type);
  }

  public int getSockFd() {
    return stunClient.get_sock();
  }

  public int getMobileNatType() {
    return this.mMobileNatType;
  }

  public void setMobileNatType(int natType) {
    this.mMobileNatType = natType;
  }

  public String getRegistrationId() {
    return this.mRegistrationId;
  }

  public ImageView getJpegOut() {
    return mJpegOut;
  }

  public void setJpegOut(ImageView jpegOut) {
    this.mJpegOut = jpegOut;
  }

  /**
   * Also sets the channel's camera id from the registration id through ParamParser.extractId.
   */
  public void setRegistrationId(String mRegistrationId) {
    this.mRegistrationId = mRegistrationId;
    setCameraMac(ParamParser.extractId(mRegistrationId));
  }

  public String getCameraLocalIp() {
    return mCameraLocalIp;
  }

  public void setCameraLocalIp(String mCameraLocalIp) {
    this.mCameraLocalIp = mCameraLocalIp;
  }

  public long getRmcChannelPtr() {
    return rmcChannel != null ? rmcChannel.getRmcChannelInfoPtr() : 0;
  }

  public boolean isShouldStop() {
    return mShouldStop;
  }

  public void setShouldStop(boolean mShouldStop) {
    this.mShouldStop = mShouldStop;
  }

  public int getP2pTries() {
    return mP2pTries;
  }

  public void setP2pTries(int mP2pTries) {
    this.mP2pTries = mP2pTries;
  }

  /**
   * Only the stop flag and the device status decide the result; the attempt counter is not
   * consulted.
   */
  public boolean shouldTryP2p() {
    long currentTime = System.currentTimeMillis();

    return !mShouldStop && mDeviceStatus == DEVICE_STATUS_ONLINE;
  }

  public String getStreamName() {
    return mStreamName;
  }

  public void setStreamName(String mStreamName) {
    this.mStreamName = mStreamName;
  }

  public int getCmdVersion() {
    return cmdVersion;
  }

  public void setCmdVersion(int cmdVersion) {
    this.cmdVersion = cmdVersion;
  }

  public int getScheme() {
    return scheme;
  }

  public void setScheme(int scheme) {
    this.scheme = scheme;
  }

  public int getEncryptMode() {
    return encryptMode;
  }

  public void setEncryptMode(int encryptMode) {
    this.encryptMode = encryptMode;
  }

  public P2pConnectTask.StreamMode getStreamMode() {
    return streamMode;
  }

  public void setStreamMode(P2pConnectTask.StreamMode streamMode) {
    this.streamMode = streamMode;
  }

  ///==================================================
  // Native interface
  ///==================================================

  public boolean isConnected() {
    boolean isConnected = false;

    // && binds tighter than ||, so either a direct endpoint (non-empty dest ip and positive port)
    // or a relay endpoint (non-empty server ip and positive port) is enough. With both missing,
    // the native check is skipped: an empty dest ip and a server port of -1 return false.
    if (!TextUtils.isEmpty(getDestIp()) && getDestPort() > 0 || !TextUtils.isEmpty(getServerIp()) && getServerPort() > 0) {
      isConnected = true;
    }

    if (isConnected) {
      // Once an endpoint is configured, the channel's native state decides the result.
      isConnected = rmcChannel.isConnected();
    }

    return isConnected;
  }

  public boolean isValid() {
    return rmcChannel != null ? rmcChannel.isValid() : false;
  }

  public String sendCommand(String cmd) {
    return rmcChannel.sendCommand(cmd);
  }

  /**
   * Picks the channel send routine by codec: PCM_60 uses the legacy PCM path, G722_60 uses the
   * G.722 path, and any other codec uses the current PCM path. Returns the channel's result, or 0
   * when there is no channel.
   */
  public int sendTalkBackData(byte[] data, int offset, int length, StreamFormats.StreamCodec codec) {
    int nSent = 0;
    if (rmcChannel != null) {
      if (codec == StreamFormats.StreamCodec.PCM_60) {
        nSent = rmcChannel.sendPcmTalkbackDataLegacy(data, offset, length);
      } else if (codec == StreamFormats.StreamCodec.G722_60) {
        nSent = rmcChannel.sendG722TalkbackData(data, offset, length);
      } else {
        nSent = rmcChannel.sendPcmTalkbackData(data, offset, length);
      }
    }
    return nSent;
  }

  public void setRmcChannelMode(int mode) {
    rmcChannel.setChannelMode(mode);
  }

  ///==================================================
  // Debug info
  ///==================================================

  public String toString() {
    // Reads addresses from both the channel and the STUN client and calls isValid and isConnected,
    // so building this string queries native channel state rather than only formatting fields.
    String info = String.format("P2pClient: registrationId %s, camera_ip %s, camera_port %d, public_ip %s, public_port %d, local_ip %s, local_port %d, upnp %d, nat_type %d, isValid %s, isConnected %s",
        mRegistrationId,
        rmcChannel.getDestIp(), rmcChannel.getDestPort(),
        stunClient.getPublic_ip(), stunClient.getPublic_port(),
        stunClient.getLocal_ip(), stunClient.getLocal_port(),
        mUpnp, mMobileNatType, isValid() ? "true" : "false", isConnected() ? "true" : "false");

    return info;
  }

  /**
   * Relay mode only needs an open STUN socket (descriptor above 0). Other modes accept either a
   * local port in 1..65534 or a non-empty public ip with a public port in 1..65534; for example,
   * local port 0 with a public ip and port 5000 is valid.
   */
  public boolean isStunClientValid() {
    boolean isValid = false;

    if (stunClient != null) {
      if (mP2pMode == P2P_MODE_RELAY) {
        isValid = stunClient.get_sock() > 0;
      } else {
        boolean infoLocal = stunClient.getLocal_port() > 0 && stunClient.getLocal_port() < 65535;
        boolean infoPublic = !TextUtils.isEmpty(stunClient.getPublic_ip()) &&
            stunClient.getPublic_port() > 0 &&
            stunClient.getPublic_port() < 65535;

        if (infoLocal || infoPublic) {
          isValid = true;
        }
      }
    }

    return isValid;
  }

  ///==================================================
  // Callbacks from rmc client
  ///==================================================

  @Override
  public void onRmcChannelConnected() {
    // Resets the attempt counter and reports CONNECTED with the registration id. It then requests
    // an asynchronous switch of this client's channel to full mode through P2pSessionHelper.
    Log.d(TAG, "onRmcChannelConnected, regId: " + mRegistrationId);
    mP2pTries = 0;

    if (mHandler != null) {
      mHandler.sendMessage(Message.obtain(mHandler, P2P_CLIENT_RMC_STATUS_CONNECTED, mRegistrationId));
    }

    P2pSessionHelper.switchModeAsync(this, RmcChannel.RMC_CHANNEL_MODE_FULL, false);
  }

  @Override
  public void onRmcChannelDisconnected() {
    // Reports DISCONNECTED to the Handler and passes the registration id to the talkback
    // listener's onMessage.
    Log.d(TAG, "onRmcChannelDisconnected, regId: " + mRegistrationId);

    if (mHandler != null) {
      mHandler.sendMessage(Message.obtain(mHandler, P2P_CLIENT_RMC_STATUS_DISCONNECTED, mRegistrationId));
    }

    if (mP2pTalkbackHandler != null) {
      mP2pTalkbackHandler.onMessage(mRegistrationId);
    }
  }

  /**
   * JPEG frames from the channel are ignored by this client.
   */
  @Override
  public void onRmcJpegUpdated(byte[] data, int dataLen) {

  }

  /**
   * Talkback audio goes straight to the talkback listener with its length, and is dropped when
   * none is set.
   */
  @Override
  public void onRmcTalkbackDataReceived(byte[] data, int dataLen) {
    if (mP2pTalkbackHandler != null) {
      mP2pTalkbackHandler.onData(data, dataLen);
    }
  }

  /**
   * Integer division maps each subtype to a family. Type 20 or 25 gives 2 (audio) and reaches the
   * talkback listener, while type 10 gives 1 (video) and is dropped, as are the timestamp and
   * key-frame flag.
   */
  @Override
  public void onRmcDataReceived(byte[] data, int dataLen, long timestamp, int type, boolean isKeyFrame) {
    if ((type / 10) == P2pClient.P2P_DATA_TYPE_AUDIO && mP2pTalkbackHandler != null) {
      mP2pTalkbackHandler.onData(data, dataLen);
    }
  }
}
