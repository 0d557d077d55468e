package io.presage.formats;

import io.presage.activities.helpers.ActivityListener;

/**
 * A format that hands its ad to a page: the page makes itself the format's listener.
 */
public interface AdListener {

    void setListener(ActivityListener listener);
}
