package com.cyratra.android;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

class TaboolaWidget$13 extends CustomTabsServiceConnection {
	final TaboolaWidget a;

	TaboolaWidget$13(TaboolaWidget widget) {
		this.a = widget;
	}

	/**
	 * On connect the widget receives the client; on disconnect it receives null, so no stale
	 * client remains.
	 */
	public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
		TaboolaWidget.a(this.a, client);
	}

	public void onServiceDisconnected(ComponentName name) {
		TaboolaWidget.a(this.a, (CustomTabsClient)null);
	}
}
