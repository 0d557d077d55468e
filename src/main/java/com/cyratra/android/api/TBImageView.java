/*
 * An ImageView that reports one impression for its recommendation item once at least half of it is
 * on screen. It owns a VisibilityTracker, starts it when attached while shown or when its
 * visibility turns shown, and stops it on detach. The tracker calls back into reportImpression.
 * setRecommendationItem must be called before the view is attached, since attaching and reporting
 * both use the item.
 */
package com.cyratra.android.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cyratra.android.utils.TaboolaLogger;
import com.cyratra.android.utils.ViewUtils;

public class TBImageView extends ImageView {
    private static final String LOG_TAG = TBImageView.class.getSimpleName();
    private VisibilityTracker visibilityTracker;
    private RecommendationItem recommendationItem;
    private int type;
    private float touchY;

    public TBImageView(Context context) {
        this(context, null);
    }

    public TBImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        visibilityTracker = new VisibilityTracker(this);
    }

    private boolean isEnoughVisible() {
        // getVisiblePercentage must return at least 50 here, while TBTextView asks for 99.
        return (ViewUtils.getVisiblePercentage(this) >= 50);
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
            // Dropping the tracker turns later startTracking and stopTracking calls into no-ops.
            // Re-attaching or showing the view again therefore never restarts tracking.
            visibilityTracker = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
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
    public boolean onTouchEvent(MotionEvent event) {
        // Only records the Y of the last ACTION_UP. The event is still handled by ImageView, and
        // its result is returned.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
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
        // Always throws, so no listener can be attached through the standard View API.
        throw new UnsupportedOperationException("To set custom onClick handling use TaboolaSDK.setOnClickListener()");
    }

    void setRecommendationItem(RecommendationItem recommendationItem) {
        this.recommendationItem = recommendationItem;
    }

    void setType(int type) {
        this.type = type;
    }
}
