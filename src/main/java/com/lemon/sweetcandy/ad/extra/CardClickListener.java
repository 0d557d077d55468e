/*
 * Callback a BaseCardView runs when its ad card is tapped.
 */
package com.lemon.sweetcandy.ad.extra;

/**
 * 广告卡片的点击回调
 */
public interface CardClickListener {

	void onAdClick();
}
