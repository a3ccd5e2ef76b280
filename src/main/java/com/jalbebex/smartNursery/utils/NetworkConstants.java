package com.jalbebex.smartNursery.utils;

/**
 * Device endpoint as strings. The fields are mutable statics, so a change affects every caller.
 */
public class NetworkConstants
{
    // The system properties device.host and device.port point them at another device address.
    public  static String port = System.getProperty("device.port", "80");
    public  static String host = System.getProperty("device.host", "192.168.193.1");
}
