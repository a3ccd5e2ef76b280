package com.jalbebex.smartNursery.utils;

/**
 * Device endpoint as strings. The fields are mutable statics, so a change affects every caller.
 */
public class NetworkConstants
{
    public  static String port = "80";
    public  static String host = "192.168.193.1";
}
