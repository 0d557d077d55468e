package com.cyratra.android;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * The weak reference lets the widget be collected while messages wait. Once it is cleared, message
 * 211 does nothing.
 */
class b extends Handler {
	private final WeakReference<TaboolaWidget> a;

	b(TaboolaWidget widget) {
		this.a = new WeakReference(widget);
	}

	public void handleMessage(Message message) {
		TaboolaWidget widget = (TaboolaWidget)this.a.get();
		switch(message.what) {
			case 211:
				if(widget != null) {
					TaboolaWidget.c(widget, !TaboolaWidget.k(widget));
				}
			default:
		}
	}
}
