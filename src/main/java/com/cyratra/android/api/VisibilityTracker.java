/*
 * Decides when its TBImageView or TBTextView should check for an impression, using a Handler on
 * the main looper. Polling runs a check 400 ms after start and then every 400 ms until a scroll is
 * seen or the polling window closes. A view-tree scroll listener schedules a check 300 ms after
 * scrolling pauses. The view's reportImpression does the visibility test and calls stopTracking on
 * success, which cancels both paths.
 */
package com.cyratra.android.api;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

class VisibilityTracker {
    private final static String LOG_TAG = VisibilityTracker.class.getSimpleName();
    private View view;
    //polling stops once this much time has passed since it started
    private static final long NO_SCROLL_INTERVAL_FOR_POLLING_DISABLE = 5000;
    private final static long MIN_SCROLL_DETECTION_INTERVAL = 100;
    private final static long VISIBLE_PERCENTAGE_DETECTION_START_DELAY = 400;
    private final static long LAST_SCROLL_DETECTION_DELAY = 300;
    /**
     * Set on the first accepted scroll and never cleared in this class, so from then on polling
     * stops re-posting and only scroll events schedule checks.
     */
    private boolean scrolling;
    private long lastScrollTime;
    private long startTime;
    private Handler handler;
    private Runnable visibilityCheckTask;
    private Runnable scrollCheckTask;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    VisibilityTracker(View view) {
        this.view = view;
        this.handler = new Handler(Looper.getMainLooper());
    }

    private void reportViewIfVisible(View view) {
        if (this.view == null) {
            return;
        }
        if (view instanceof TBImageView) {
            ((TBImageView) this.view).reportImpression();
        } else if (view instanceof TBTextView) {
            ((TBTextView) this.view).reportImpression();
        }
    }

    private void startPolling() {
        // Cancelling first keeps repeated startTracking calls from running two polling loops at
        // once.
        stopPolling();
        startTime = System.currentTimeMillis();
        visibilityCheckTask = new Runnable() {
            @Override
            public void run() {
                // The task re-posts itself while no scroll has been seen and less than 5000 ms
                // have passed since startPolling.
                boolean pollingWindowOpen = startTime + NO_SCROLL_INTERVAL_FOR_POLLING_DISABLE > System.currentTimeMillis();
                // Re-posting before reporting lets a successful report's stopTracking remove this
                // pending run; posting afterwards would leave one more check queued. Example:
                // started at 0, it runs at 400, 800 and on up to 4800, each re-posting. The run
                // near 5200 still reports but no longer re-posts.
                if (!scrolling && pollingWindowOpen && handler != null) {
                    handler.postDelayed(visibilityCheckTask, VISIBLE_PERCENTAGE_DETECTION_START_DELAY);
                }
                reportViewIfVisible(view);
            }
        };
        handler.postDelayed(visibilityCheckTask, VISIBLE_PERCENTAGE_DETECTION_START_DELAY);
    }

    private void stopPolling() {
        handler.removeCallbacks(visibilityCheckTask);
    }

    private void startScrollListening() {
        // Removes the previous listener and pending check, so restarts do not stack listeners.
        stopScrollListening();
        scrollCheckTask = new Runnable() {
            @Override
            public void run() {
                reportViewIfVisible(view);
            }
        };
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                long timeNow = System.currentTimeMillis();
                // Throttles to one accepted event per 100 ms and debounces the check. An event at
                // 1000 schedules a check at 1300, one at 1050 is ignored, and one at 1101 cancels
                // that check and schedules 1401. lastScrollTime starts at 0, so the first event is
                // always accepted.
                if (lastScrollTime + MIN_SCROLL_DETECTION_INTERVAL < timeNow) {
                    scrolling = true;
                    lastScrollTime = timeNow;
                    handler.removeCallbacks(scrollCheckTask);
                    handler.postDelayed(scrollCheckTask, LAST_SCROLL_DETECTION_DELAY);
                }
            }
        };
        view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    private void stopScrollListening() {
        view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        handler.removeCallbacks(scrollCheckTask);
    }

    void startTracking() {
        startPolling();
        startScrollListening();
    }

    void stopTracking() {
        stopScrollListening();
        stopPolling();
    }
}
