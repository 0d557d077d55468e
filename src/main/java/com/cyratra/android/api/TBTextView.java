/*
 * A TextView counterpart of TBImageView that reports its item's impression once nearly all of the
 * view is visible. Its own VisibilityTracker starts on attach or when the view is shown, and stops
 * on detach. The item from setRecommendationItem is used on attach, so it must be set first.
 */
package com.cyratra.android.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cyratra.android.utils.TaboolaLogger;
import com.cyratra.android.utils.ViewUtils;

public class TBTextView extends TextView {
    private static final String LOG_TAG = TBTextView.class.getSimpleName();
    private VisibilityTracker visibilityTracker;
    private RecommendationItem recommendationItem;
    private int type;

    public TBTextView(Context context) {
        this(context, null);
    }

    public TBTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        visibilityTracker = new VisibilityTracker(this);
    }

    private boolean isEnoughVisible() {
        // Requires 99 percent, stricter than the 50 TBImageView uses, so the text counts only when
        // practically all of it is on screen.
        return (ViewUtils.getVisiblePercentage(this) >= 99);
    }

    void startTracking() {
        if (visibilityTracker != null) {
            visibilityTracker.startTracking();
        }
    }

    void stopTracking() {
        if (visibilityTracker != null) {
            visibilityTracker.stopTracking();
        }
    }

    void reportImpression() {
        if (isEnoughVisible()) {
            recommendationItem.notifyImpression(type);
            stopTracking();
            // Nulling the tracker makes later start and stop calls no-ops, so one successful
            // report ends tracking for this view.
            visibilityTracker = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Throws NullPointerException if setRecommendationItem has not been called yet.
        recommendationItem.notifyAttached();
        TaboolaLogger.debug(LOG_TAG, "onAttachedToWindow: isShown() " + isShown());
        if (isShown()) {
            startTracking();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTracking();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        TaboolaLogger.debug(LOG_TAG, "onVisibilityChanged: isShown() " + isShown());
        if (isShown()) {
            startTracking();
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Always throws, so no View click listener can be set on this view.
        throw new UnsupportedOperationException("To set custom onClick handling use TaboolaRestSDK.setOnClickListener()");
    }

    void setRecommendationItem(RecommendationItem recommendationItem) {
        this.recommendationItem = recommendationItem;
    }

    void setType(int type) {
        this.type = type;
    }
}
