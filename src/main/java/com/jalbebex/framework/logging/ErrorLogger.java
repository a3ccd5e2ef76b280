/*
 * Routes messages to AppLog under one shared tag: log replaces that static tag for every later
 * call from any caller, and each method picks a level (debug, info or error).
 */
package com.jalbebex.framework.logging;

public class ErrorLogger {

    private static String tag = "ErrorLogger";

    public static void log(String logTag) {
        tag = logTag;
    }

    public static void debug(String message) {
        AppLog.debug(tag, message);
    }

    public static void debug(String message, long value) {
        AppLog.debug(tag, message + value);
    }

    public static void logFormat(String message) {
        AppLog.info(tag, message);
    }

    public static void error(String message) {
        AppLog.error(tag, message);
    }

    public static void logError(String message) {
        AppLog.error(tag, message);
    }
}
