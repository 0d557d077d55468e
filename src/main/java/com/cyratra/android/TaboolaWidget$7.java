package com.cyratra.android;

class TaboolaWidget$7 implements MaxWidgetSizeHelper.b {
	final TaboolaWidget a;

	TaboolaWidget$7(TaboolaWidget widget) {
		this.a = widget;
	}

	/**
	 * Passes the received size unchanged to the static TaboolaWidget.a(int).
	 */
	public void a(int size) {
		TaboolaWidget.a(size);
	}
}
