package com.lemon.sweetcandy.ui;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;

/**
 * The card list's item animator: cards fade in when added and out when removed, as in
 * DefaultItemAnimator. The panel hands it its context and adapter; these animations need neither.
 */
public class LockItemAnimator extends DefaultItemAnimator {

	public LockItemAnimator(Context context, LockScreenCardAdapter adapter) {
	}
}
