package io.presage.lifecycle;

import android.app.Activity;

/**
 * App-level transitions: entry may pass null, and exit passes the activity whose stop emptied the
 * started list.
 */
public interface ActivityListener {

    /**
     * The last activity was stopped (leaving the application).
     */
    void onLastActivityStopped(Activity activity);

    /**
     * Called when the first activity of the application is started, or with null
     * when the application is already in the foreground at start.
     *
     * @param activity started activity
     */
    void onActivityEntered(Activity activity);

    /**
     * Home button key was pressed from one of our activities
     *
     * @param activity the resumed activity
     */
    void onHomeKeyPressed(Activity activity);
}
