/*
 * Keeps a list of started activities and a reference to the one currently resumed, and calls two
 * optional listeners. The first-start listener fires when the list grows from empty to one entry,
 * unless DeviceIdProvider says the application should be ignored. The stop listener fires when the
 * list becomes empty again. getResumedActivity exposes the resumed activity to the tracker in this
 * package.
 */
package io.presage.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.presage.cache.DeviceIdProvider;
import io.presage.cache.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors activity lifecycle callbacks and applies onEntered/onLastStopped listeners
 */
public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = ActivityMonitor.class.getSimpleName();

    /**
     * This is a list, not a set: a start adds one entry and a stop removes one matching entry.
     * Example: A starts (size 1, first-start fires), B starts (2), A stops (1), then B stops (0,
     * stop listener fires with B).
     */
    private List<Activity> startedActivities = new ArrayList<>();

    /**
     * Keeps a reference for the currently resumed activity
     */
    private Activity resumedActivity = null;

    Activity getResumedActivity() {
        return resumedActivity;
    }

    private StackEmptyListener stopListener;
    private FirstStartListener firstStartListener;

    public interface FirstStartListener {
        void onFirstActivityStarted(Activity activity);
    }

    public interface StackEmptyListener {
        void onLastActivityStopped(Activity activity);
    }

    public void setStopListener(StackEmptyListener stopListener) {
        this.stopListener = stopListener;
    }

    public void setFirstStartListener(FirstStartListener firstStartListener) {
        this.firstStartListener = firstStartListener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug(TAG, String.format("%s paused", activity.getClass().getName()));
        // The reference is cleared only if the paused activity is the recorded one. A late pause
        // of an older activity therefore does not erase a newer resumed activity.
        if (activity.equals(resumedActivity)) {
            resumedActivity = null;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.debug(TAG, String.format("%s resumed", activity.getClass().getName()));
        resumedActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug(TAG, String.format("%s started.", activity.getClass().getName()));
        startedActivities.add(activity);
        if (startedActivities.size() == 1) {
            // The ignore check applies only to the first-start notification; the stop notification
            // has no such check.
            if (!DeviceIdProvider.shouldIgnore(activity.getApplicationContext()) && firstStartListener != null) {
                firstStartListener.onFirstActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.debug(TAG, String.format("%s stopped", activity.getClass().getName()));
        startedActivities.remove(activity);
        if (startedActivities.isEmpty() && stopListener != null) {
            stopListener.onLastActivityStopped(activity);
        }
    }
}
