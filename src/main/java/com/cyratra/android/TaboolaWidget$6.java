package com.cyratra.android;

import android.os.Build.VERSION;
import android.webkit.ValueCallback;

class TaboolaWidget$6 implements Runnable {
	final String a;
	final TaboolaWidget b;

	TaboolaWidget$6(TaboolaWidget widget, String script) {
		this.b = widget;
		this.a = script;
	}

	public void run() {
		// evaluateJavascript exists only from API 19; older versions run the script through a
		// javascript: URL.
		if(VERSION.SDK_INT >= 19) {
			TaboolaWidget.f(this.b).evaluateJavascript(this.a, (ValueCallback)null);
		} else {
			TaboolaWidget.f(this.b).loadUrl("javascript:" + this.a);
		}

	}
}
