package com.cyratra.android;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

class TaboolaWidget$9 implements OnTouchListener {
	final TaboolaWidget a;

	TaboolaWidget$9(TaboolaWidget widget) {
		this.a = widget;
	}

	public boolean onTouch(View view, MotionEvent event) {
		// ACTION_MOVE events are consumed
		if(event.getAction() == 2) {
			// Down and up events still reach the view, so taps keep working.
			return true;
		}
		return false;
	}
}
