package com.cyratra.android;

class TaboolaWidget$1 implements com.cyratra.android.utils.AdvertisingIdHelper.AdvertisingIdCallback {
	final TaboolaWidget a;

	TaboolaWidget$1(TaboolaWidget widget) {
		this.a = widget;
	}

	/**
	 * Treats a missing value as an empty string, then makes the same follow-up call.
	 */
	public void onFailure() {
		TaboolaWidget.i("");
		TaboolaWidget.a(this.a);
	}

	public void onSuccess(String value) {
		TaboolaWidget.i(value);
		TaboolaWidget.a(this.a);
	}
}
