package com.cyratra.android;

import android.view.ViewTreeObserver.OnScrollChangedListener;

class TaboolaWidget$4 implements OnScrollChangedListener {
	final Runnable a;
	final Runnable b;
	final TaboolaWidget c;

	TaboolaWidget$4(TaboolaWidget widget, Runnable runnable, Runnable delayedRunnable) {
		this.c = widget;
		this.a = runnable;
		this.b = delayedRunnable;
	}

	/**
	 * While g(widget) is false, a scroll calls b(widget, true) and posts both runnables, at 500 ms
	 * and 5 s. Nothing is posted if the handler is null.
	 */
	public void onScrollChanged() {
		if(!TaboolaWidget.g(this.c)) {
			TaboolaWidget.b(this.c, true);
			if(TaboolaWidget.h(this.c) != null) {
				TaboolaWidget.h(this.c).postDelayed(this.a, 500L);
				TaboolaWidget.h(this.c).postDelayed(this.b, 5000L);
			}
		}

	}
}
