package com.cyratra.android;

class TaboolaWidget$1 implements com.cyratra.android.utils.a_2.c {
	final TaboolaWidget a;

	TaboolaWidget$1(TaboolaWidget widget) {
		this.a = widget;
	}

	/**
	 * Treats a missing value as an empty string, then makes the same follow-up call.
	 */
	public void a() {
		TaboolaWidget.i("");
		TaboolaWidget.a(this.a);
	}

	public void a(String value) {
		TaboolaWidget.i(value);
		TaboolaWidget.a(this.a);
	}
}
