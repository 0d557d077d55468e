package com.cyratra.android;

class TaboolaWidget$14 implements Runnable {
	final TaboolaWidget a;

	TaboolaWidget$14(TaboolaWidget widget) {
		this.a = widget;
	}

	public void run() {
		// Does nothing when TaboolaWidget.f returns null.
		if(TaboolaWidget.f(this.a) != null) {
			TaboolaWidget.f(this.a).invalidate();
			com.cyratra.android.utils.TaboolaLogger.verbose("TaboolaSDK", "invalidateWebView executed");
		}

	}
}
