package com.cyratra.android;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

class TaboolaWidget$8 implements OnTouchListener {
	final TaboolaWidget a;

	TaboolaWidget$8(TaboolaWidget widget) {
		this.a = widget;
	}

	public boolean onTouch(View view, MotionEvent event) {
		// Returning false leaves every touch to the view's normal handling.
		return false;
	}
}
