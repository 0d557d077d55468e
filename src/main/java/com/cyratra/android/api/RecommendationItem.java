package com.cyratra.android.api;

/**
 * One recommendation of a server response. Its views tell it when they are attached and when they
 * are seen; it tells PlacementNotifier at most once each, however many views it has.
 */
public class RecommendationItem {
    private final String responseId;
    private boolean attachedNotified = false;
    private boolean impressionNotified = false;

    public RecommendationItem(String responseId) {
        this.responseId = responseId;
    }

    /** Binds a view that the host lays out to this item; call it before the view is attached. */
    public void bind(TBImageView view) {
        view.setRecommendationItem(this);
    }

    /** Binds a view that the host lays out to this item; call it before the view is attached. */
    public void bind(TBTextView view) {
        view.setRecommendationItem(this);
    }

    void notifyAttached() {
        if (!attachedNotified) {
            attachedNotified = true;
            PlacementNotifier.getInstance().notifyPlacementAvailable(responseId);
        }
    }

    void notifyImpression(int type) {
        if (!impressionNotified) {
            impressionNotified = true;
            PlacementNotifier.getInstance().notifyPlacementVisible(responseId);
        }
    }
}
