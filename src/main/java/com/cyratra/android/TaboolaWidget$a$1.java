package com.cyratra.android;

import android.os.Build.VERSION;

class TaboolaWidget$a$1 implements Runnable {
	final TaboolaWidget.a a;

	TaboolaWidget$a$1(TaboolaWidget.a owner) {
		this.a = owner;
	}

	public void run() {
		// removeJavascriptInterface exists only from API 11; older versions keep htmlout attached
		// and only log.
		if(VERSION.SDK_INT >= 11) {
			TaboolaWidget.f(this.a.a).removeJavascriptInterface("htmlout");
		} else {
			com.cyratra.android.utils.TaboolaLogger.error("TaboolaSDK", "JS interface is not removed. Can removeJavascriptInterface only on HONEYCOMB+ os version");
		}

	}
}
