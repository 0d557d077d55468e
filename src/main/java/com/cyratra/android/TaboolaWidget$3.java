package com.cyratra.android;

class TaboolaWidget$3 implements Runnable {
	final TaboolaWidget a;

	TaboolaWidget$3(TaboolaWidget widget) {
		this.a = widget;
	}

	/**
	 * Same body as TaboolaWidget$12, but without the b(widget, false) call made in
	 * TaboolaWidget$2.
	 */
	public void run() {
		this.a.e();
	}
}
