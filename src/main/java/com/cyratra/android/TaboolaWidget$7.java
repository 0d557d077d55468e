package com.cyratra.android;

class TaboolaWidget$7 implements MaxWidgetSizeHelper.MaxWidgetSizeCallback {
	final TaboolaWidget a;

	TaboolaWidget$7(TaboolaWidget widget) {
		this.a = widget;
	}

	/**
	 * Passes the received size unchanged to the static TaboolaWidget.a(int).
	 */
	public void onMaxWidgetSizeRetrieved(int size) {
		TaboolaWidget.a(size);
	}
}
