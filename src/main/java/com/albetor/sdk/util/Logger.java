/*
 * Wraps android.util.Log and adds the prefix to each tag when it logs. After init("App"), the tag
 * "MaaAgent" logs as "App_MaaAgent"; before init the prefix is "SDK".
 */
package com.albetor.sdk.util;

import android.util.Log;

/**
 * Android Log with a tag prefix that init sets once for the process.
 */
public final class Logger {

    private static String prefix = "SDK";

    private Logger() {
    }

    public static void init(String tagPrefix) {
        prefix = tagPrefix;
    }

    /**
     * Returns the name unchanged; fullTag adds the prefix at each log call, so tags made before
     * init still get the new prefix.
     */
    public static String makeTag(String name) {
        return name;
    }

    private static String fullTag(String tag) {
        return prefix + "_" + tag;
    }

    /**
     * This overload logs under the bare prefix, with no underscore.
     */
    public static void debug(String message) {
        Log.d(prefix, message);
    }

    public static void debug(String tag, String message) {
        Log.d(fullTag(tag), message);
    }

    public static void debug(String tag, String message, Throwable e) {
        Log.d(fullTag(tag), message, e);
    }

    public static void info(String tag, String message) {
        Log.i(fullTag(tag), message);
    }

    public static void warn(String tag, String message) {
        Log.w(fullTag(tag), message);
    }

    public static void error(String tag, String message) {
        Log.e(fullTag(tag), message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(fullTag(tag), message, e);
    }
}
