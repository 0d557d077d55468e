/*
 * Common base for card items: it stores the list position, takes the shared context from
 * MakingManager at construction, and gives no view and no cleanup unless a subclass overrides
 * them.
 */
package com.lemon.sweetcandy.notification.card;

import android.content.Context;
import android.view.View;

import com.lemon.sweetcandy.MakingManager;

public abstract class BasePage implements CardItem {

	protected Context context = MakingManager.getContext();

	protected int position;

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public int getPosition() {
		return position;
	}

	public View getView() {
		return null;
	}

	@Override
	public void onDestroy() {
	}
}
