package com.cyratra.android;

import android.view.ViewTreeObserver.OnPreDrawListener;

class TaboolaWidget$5 implements OnPreDrawListener {
	final TaboolaWidget a;

	TaboolaWidget$5(TaboolaWidget widget) {
		this.a = widget;
	}

	/**
	 * Runs once, because it removes itself. Returning false cancels the current draw pass.
	 */
	public boolean onPreDraw() {
		TaboolaWidget.a(this.a, "afterRender();", 500L);
		if(TaboolaWidget.i(this.a) != null) {
			TaboolaWidget.i(this.a).a(this.a, this.a.getHeight());
		}

		TaboolaWidget.a(this.a, "TABOOLA_VIEW_RESIZED", this.a, Integer.valueOf(this.a.getHeight()));
		TaboolaWidget.f(this.a).getViewTreeObserver().removeOnPreDrawListener(this);
		return false;
	}
}
