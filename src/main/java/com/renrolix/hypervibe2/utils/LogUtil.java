package com.renrolix.hypervibe2.utils;

public class LogUtil {

    // Debug logging is disabled.
    public static void logDebug(String tag, String message) {
    }
}
