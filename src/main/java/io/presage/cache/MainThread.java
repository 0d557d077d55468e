package io.presage.cache;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread, where the views live.
 */
public class MainThread {

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
