/*
 * Thin static wrappers over android.util.Log. Several names are aliases at the same level: debug
 * and log both write Log.d, warn and warning both write Log.w, and error and logError both write
 * Log.e.
 */
package io.presage.cache;

import android.util.Log;

/**
 * The SDK's log calls, all static, written through android.util.Log.
 */
public class Logger {

    /**
     * Tag and message pass straight through, with no level check here, so every call reaches Log.
     */
    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
