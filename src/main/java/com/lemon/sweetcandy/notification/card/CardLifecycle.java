package com.lemon.sweetcandy.notification.card;

/**
 * CardCountTracker 按宿主 Activity 的生命周期依次回调
 */
public interface CardLifecycle {

	void onAttach();

	void onStart();

	void onStop();

	void onDetach();
}
