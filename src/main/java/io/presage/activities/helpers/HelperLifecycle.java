package io.presage.activities.helpers;

/**
 * The states of an ActivityHelper's page: started, then canceled when it was left without a click,
 * or closed when it was left through one.
 */
public interface HelperLifecycle {

    enum ActivityState {
        STATE_STARTED, STATE_CANCELED, STATE_CLOSED
    }
}
