/*
 * Static logging front end. Each call writes to logcat only when its priority is at or above the
 * configured level, and separately copies every message, whatever its level, to an optional
 * monitor sink as a timestamped line. The level and the sink are process-wide static state set
 * through setLevel and setSink.
 */
package com.cyratra.android.utils;

import android.util.Log;

import com.cyratra.android.MonitorServiceClient;

public class TaboolaLogger
{
    /**
     * Compared with android.util.Log priorities; with the default ERROR (6), debug tests 6 <= 3,
     * which fails, so only error reaches logcat.
     */
    private static int level = Log.ERROR; // only errors by default
    private static MonitorServiceClient sink = null;

    public static void setLevel(int logLevel)
    {
        level = logLevel;
    }

    public static void setSink(MonitorServiceClient monitorClient)
    {
        sink = monitorClient;
    }

    public static void error(String tag, String msg)
    {
        if (level <= Log.ERROR)
        {
            Log.e(tag, msg);
        }
        if (sink != null)
        {
            writeEntry("E", tag, msg);
        }
    }

    private static void writeEntry(String level, String tag, String message)
    {
        long ts = System.currentTimeMillis();
        // Each line holds milliseconds, the level letter, the tag and the message, e.g. "12345
        // D/Tag: text", followed by a newline.
        sink.sendLog(ts + " " + level + "/" + tag + ": " + message + "\n");
    }

    public static void warn(String tag, String msg)
    {
        if (level <= Log.WARN)
        {
            Log.w(tag, msg);
        }
        if (sink != null)
        {
            writeEntry("W", tag, msg);
        }
    }

    public static void info(String tag, String msg)
    {
        if (level <= Log.INFO)
        {
            Log.i(tag, msg);
        }
        if (sink != null)
        {
            writeEntry("I", tag, msg);
        }
    }

    public static void debug(String tag, String msg)
    {
        if (level <= Log.DEBUG)
        {
            Log.d(tag, msg);
        }
        if (sink != null)
        {
            writeEntry("D", tag, msg);
        }
    }

    public static void verbose(String tag, String msg)
    {
        if (level <= Log.VERBOSE)
        {
            Log.v(tag, msg);
        }
        if (sink != null)
        {
            writeEntry("V", tag, msg);
        }
    }

}
