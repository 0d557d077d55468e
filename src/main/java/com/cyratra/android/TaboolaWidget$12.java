package com.cyratra.android;

class TaboolaWidget$12 implements Runnable {
	final TaboolaWidget a;

	TaboolaWidget$12(TaboolaWidget widget) {
		this.a = widget;
	}

	/**
	 * Wraps e() so it can be posted and run later.
	 */
	public void run() {
		this.a.e();
	}
}
