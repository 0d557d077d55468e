package com.cyratra.android;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class TaboolaWidget$10 extends WebViewClient {
	final TaboolaWidget a;

	TaboolaWidget$10(TaboolaWidget widget) {
		this.a = widget;
	}

	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		com.cyratra.android.utils.TaboolaLogger.debug("TaboolaSDK", "onPageFinished");
		TaboolaWidget.e(this.a).b();
		// When TaboolaWidget.h() holds, the page's full HTML is passed to the JavaScript interface
		// named htmlout.
		if(TaboolaWidget.h()) {
			TaboolaWidget.f(this.a).loadUrl("javascript:htmlout.processHTML(document.documentElement.outerHTML);");
		}

	}

	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Listeners run only while TaboolaWidget.b returns false, and null listeners are skipped.
		if(!TaboolaWidget.b(this.a)) {
			TaboolaWidget.a(this.a, true);
			if(TaboolaWidget.c(this.a) != null) {
				TaboolaWidget.c(this.a).a(description);
			}

			if(TaboolaWidget.d(this.a) != null) {
				TaboolaWidget.d(this.a).onAdFailedToLoad(description);
			}

			TaboolaWidget.a(this.a, "TABOOLA_DID_FAIL_AD", this.a, description);
		}

	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		TaboolaWidget.a(this.a, url);
		// Returning true stops the WebView from loading any URL itself; every URL goes to the
		// widget instead.
		return true;
	}
}
