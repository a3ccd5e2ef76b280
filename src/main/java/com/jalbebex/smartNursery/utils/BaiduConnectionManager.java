package com.jalbebex.smartNursery.utils;

/**
 * Result of the internet probe to www.baidu.com that BaseActivity runs while an activity is
 * resumed (recorded in DeviceInfo).
 */
public class BaiduConnectionManager {

    private static BaiduConnectionManager instance;

    private BaiduConnectionManager() {
    }

    public static synchronized BaiduConnectionManager getInstance() {
        if (instance == null) {
            instance = new BaiduConnectionManager();
        }
        return instance;
    }

    public boolean isConnected() {
        return DeviceInfo.getInstance().isEnabled();
    }
}
