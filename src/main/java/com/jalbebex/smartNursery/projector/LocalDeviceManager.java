/*
 * Checks whether a device at a given IPv4 address answers on the local network by opening a TCP
 * connection to port 8081, sending get_mac_address and treating any non-empty reply line as
 * success. One shared instance keeps the application context for the Wi-Fi check and the last
 * result in isInLocal. The two Observable methods wrap probeDevice with different timeouts, and
 * probeDevice checks the address format and the Wi-Fi state before calling requestMacAddress.
 */
package com.jalbebex.smartNursery.projector;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.jalbebex.framework.logging.AppLog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

public class LocalDeviceManager {

	private static LocalDeviceManager instance;
	private Context context;
	/**
	 * Last probe result; it is left unchanged when a probe is skipped because the address is
	 * invalid or Wi-Fi is off.
	 */
	public boolean isInLocal = false;


	private LocalDeviceManager(Context context) {
		this.context = context;
	}

	/**
	 * The context from the first call is kept; contexts passed on later calls are ignored.
	 */
	public static LocalDeviceManager getInstance(Context context) {
		if (instance == null) {
			instance = new LocalDeviceManager(context);
		}
		return instance;
	}

	/**
	 * defer postpones the probe until subscription, so each subscriber runs a new blocking 1000 ms
	 * probe on the thread that subscribes.
	 */
	public Observable<Boolean> checkInLocal(final String ip) {
		return Observable.defer(new Callable<ObservableSource<? extends Boolean>>() {
			@Override
			public ObservableSource<? extends Boolean> call() {
				return Observable.just(probeDevice(ip, 1000));
				}
			});
	}

	public Observable<Boolean> checkInLocalLongTimeout(final String ip) {
		return Observable.defer(new Callable<ObservableSource<? extends Boolean>>() {
			@Override
			public ObservableSource<? extends Boolean> call() {
				return Observable.just(probeDevice(ip, 2000));
			}
		});
	}

	/**
	 * Returns the stored isInLocal, so a skipped probe yields the previous result, or false if no
	 * probe has run yet.
	 */
	public boolean probeDevice(String deviceIp, int timeout){
			if (isValidIp(deviceIp)) {
				if (isWifiEnabled2()){
					isInLocal = requestMacAddress(deviceIp, timeout);
					AppLog.warn("LocalDeviceManager", ">>>> isInLocal : " + isInLocal);
				}else{
					AppLog.warn("LocalDeviceManager", "WiFi is disable now");
				}
			} else {
				AppLog.warn("LocalDeviceManager", "Device ip " + deviceIp + " is not valid ip");
			}
		return isInLocal;
	}

	private boolean requestMacAddress(String deviceIp, int timeout){
		InetAddress localDeviceIP = null;
		try {
			localDeviceIP = InetAddress.getByName(deviceIp);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		String mResponse = "";
		InetSocketAddress sockaddr;
		sockaddr = new InetSocketAddress(localDeviceIP, 8081);
		AppLog.debug("LocalDeviceManager", "localDeviceIP : " + deviceIp);
		try {
		    Socket socket = new Socket();
			// The timeout in milliseconds covers only the connect; any exception here or while
			// reading lands in the catch and yields false.
			socket.connect(sockaddr, timeout);
			BufferedReader mSockReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			BufferedWriter mSockWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

			mSockWriter.write("get_mac_address");
			mSockWriter.flush();
			AppLog.debug("TcpClient", "sent: " + "get_mac_address");
			mResponse = mSockReader.readLine();
			AppLog.debug("TcpClient", "received: " + mResponse);
			socket.close();
		} catch (Exception e) {
			AppLog.error("LocalDeviceManager", "Exception: " + e.toString());
			return false;
		}
		// A null reply (stream closed) or an empty line counts as not local.
		return mResponse != null && !mResponse.isEmpty();
	}

	public boolean isWifiEnabled2(  ) {
        return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

	public static boolean isValidIp(final String myip) {
		try {
			if (myip == null || myip.isEmpty() ) {
				return false;
			}
			String[] parts = myip.split("\\.");
			if ( parts.length != 4 ) {
				return false;
			}
			for ( String s : parts ) {
				int i = Integer.parseInt( s );
				if ( (i < 0) || (i > 255) ) {
					return false;
				}
			}
			// split drops trailing empty strings, so "1.2.3.4." still yields four parts; this
			// check rejects it.
			if ( myip.endsWith(".") ) {
				return false;
			}
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}
}
