package com.cyratra.android;

class TaboolaWidget$2 implements Runnable {
	final TaboolaWidget a;

	TaboolaWidget$2(TaboolaWidget widget) {
		this.a = widget;
	}

	/**
	 * Calls b(widget, false) before e(). This is the opposite value of the b call in the scroll
	 * listener.
	 */
	public void run() {
		TaboolaWidget.b(this.a, false);
		this.a.e();
	}
}
