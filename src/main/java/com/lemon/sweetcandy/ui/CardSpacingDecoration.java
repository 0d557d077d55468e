/*
 * Gives the card list a fixed gap in pixels below each item, the last one included.
 */
package com.lemon.sweetcandy.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the given space under each card.
 */
public class CardSpacingDecoration extends RecyclerView.ItemDecoration {

	private final int spacing;

	public CardSpacingDecoration(int spacingPx) {
		this.spacing = spacingPx;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Only the bottom offset is set, so the first card sits flush at the top.
		outRect.set(0, 0, 0, spacing);
	}
}
