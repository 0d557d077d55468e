package com.lemon.sweetcandy.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The "slide to unlock" hint: its text fades out and in again while the panel shows.
 */
public class SlideUnSweetHintView extends TextView {

	private ObjectAnimator hintAnimator;

	public SlideUnSweetHintView(Context context) {
		super(context);
	}

	public SlideUnSweetHintView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startHint() {
		stopHint();
		hintAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.2f);
		hintAnimator.setDuration(1200);
		hintAnimator.setRepeatMode(ValueAnimator.REVERSE);
		hintAnimator.setRepeatCount(ValueAnimator.INFINITE);
		hintAnimator.start();
	}

	/**
	 * Leaves the text fully shown.
	 */
	public void stopHint() {
		if (hintAnimator != null) {
			hintAnimator.cancel();
			hintAnimator = null;
		}
		setAlpha(1f);
	}

	public void release() {
		stopHint();
	}
}
