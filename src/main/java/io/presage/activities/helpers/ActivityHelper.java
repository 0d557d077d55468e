/*
 * Renders an ad in an activity and exposes its view, lifecycle hooks and state.
 */
package io.presage.activities.helpers;

import android.widget.FrameLayout;

public interface ActivityHelper {
	void start();

	void onActivityFinishing(boolean isFinishing);

	FrameLayout getView();

	FrameLayout.LayoutParams getLayoutParams();

	void stop();

	void pause();

	void resume();

	HelperLifecycle.ActivityState getState();
}
