/*
 * Base for trackers: stores the ActivityListener that subclasses notify once start runs.
 */
package io.presage.lifecycle;

public abstract class TrackerBase {

    protected ActivityListener listener;
    public TrackerBase(ActivityListener listener) {
        this.listener = listener;
    }

    public abstract void start();
}
