package com.lemon.sweetcandy.util;

import android.util.Log;

/**
 * 日志工具：调试日志只在 DEBUG 为 true 时由调用方输出
 */
public class Logger {

    public static boolean DEBUG = false;

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }
}
