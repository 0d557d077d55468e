package com.cyratra.android;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class TaboolaWidget$11 extends WebChromeClient {
	final TaboolaWidget a;

	TaboolaWidget$11(TaboolaWidget widget) {
		this.a = widget;
	}

	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		com.cyratra.android.utils.TaboolaLogger.debug("TaboolaSDK", "onJsAlert :: " + message);
		// Logs the alert, then keeps the platform's default alert handling.
		return super.onJsAlert(view, url, message, result);
	}
}
