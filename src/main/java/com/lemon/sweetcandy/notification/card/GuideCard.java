/*
 * A subclass must be created after MakingManager.getInstance has run, because the context field is
 * copied at construction and stays null otherwise. onResume and onPause are extras beyond
 * CardLifecycle, not overrides.
 */
package com.lemon.sweetcandy.notification.card;

import android.content.Context;

import com.lemon.sweetcandy.MakingManager;

/**
 * 卡片来源的基类：各生命周期回调默认什么都不做
 */
public abstract class GuideCard implements CardLifecycle {

	/**
	 * Taken from MakingManager when the object is created.
	 */
	protected Context context = MakingManager.getContext();

	@Override
	public void onAttach() {
	}

	@Override
	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDetach() {
	}
}
