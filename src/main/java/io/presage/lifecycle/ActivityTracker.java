/*
 * Turns activity lifecycle events and the system-dialog-close broadcast into ActivityListener
 * calls. start first checks whether the app process is already in the foreground and, if so,
 * reports onActivityEntered(null). It then installs an ActivityMonitor whose listeners forward
 * first-start and last-stop events. Last, it registers a receiver that reports a home-key press
 * only while one of the app's activities is resumed.
 */
package io.presage.lifecycle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.presage.cache.Logger;

import java.util.List;

/**
 * Tracks activity state in the application.
 */
public class ActivityTracker extends TrackerBase {
    public static final String TAG = ActivityTracker.class.getSimpleName();

    private ActivityMonitor lifecycleMonitor;
    private Application application;

    private BroadcastReceiver receiver;

    public ActivityTracker(Application app, ActivityListener listener) {
        super(listener);
        this.application = app;
    }

    /**
     * A process matches if its name contains the package name, so ":suffix" processes of the app
     * count too. The result is true if any matching process is IMPORTANCE_FOREGROUND, and false
     * when the process list is null.
     */
    private boolean isAppInForeground() {

        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (RunningAppProcessInfo process : processes) {
            if (process.processName.contains(application.getPackageName())) {

                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets up activity lifecycle callbacks and registers system dialog listener to get notified
     * at application life began.
     */
    @Override
    public void start() {
        lifecycleMonitor = new ActivityMonitor();

        // This check runs before the monitor is registered, so the monitor's list starts empty.
        // Activities already started are not counted, and the next started activity reports
        // onActivityEntered again.
        if (isAppInForeground() && listener != null) {
            listener.onActivityEntered(null);
        }

        lifecycleMonitor.setFirstStartListener(new ActivityMonitor.FirstStartListener() {
            @Override
            public void onFirstActivityStarted(Activity activity) {
                Logger.debug(TAG, String.format("onEnter %s", activity.getClass().getName()));
                if (listener != null) {
                    listener.onActivityEntered(activity);
                }
            }
        });

        lifecycleMonitor.setStopListener(new ActivityMonitor.StackEmptyListener() {
            @Override
            public void onLastActivityStopped(Activity activity) {
                listener.onLastActivityStopped(activity);
            }
        });

        // The receiver reacts only to ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey". It needs
        // a non-null resumed activity, so presses made while no app activity is resumed are
        // ignored.
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                    String reason = intent.getStringExtra("reason");
                    if ("homekey".equals(reason)) {
                        if (lifecycleMonitor.getResumedActivity() != null) {
                            Logger.debug(TAG, "Home key pressed from one of our activities");
                            listener.onHomeKeyPressed(lifecycleMonitor.getResumedActivity());
                        }
                    }
                }
            }
        };

        // Callbacks are registered only after both monitor listeners are set, so no lifecycle
        // event reaches the monitor without them.
        application.registerActivityLifecycleCallbacks(lifecycleMonitor);

        // If registering the receiver fails, the error is logged and lifecycle tracking stays
        // active without home-key detection.
        try {
            application.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception e) {
            Logger.error(TAG, "register ACTION_CLOSE_SYSTEM_DIALOGS error", e);
        }

    }
}
