package com.lemon.sweetcandy.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The panel's menu area; the host adds its menu to it through HealthMakeSlideView.getMenuView().
 */
public class SweetCandyMenuView extends FrameLayout {

	public SweetCandyMenuView(Context context) {
		super(context);
	}

	public SweetCandyMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
