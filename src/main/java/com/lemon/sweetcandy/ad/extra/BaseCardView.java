package com.lemon.sweetcandy.ad.extra;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.duapps.ad.entity.strategy.NativeAd;

/**
 * 锁屏广告卡片视图：承载一条 NativeAd，展示前隐藏，点击时回调 CardClickListener
 */
public class BaseCardView extends FrameLayout {

	private NativeAd nativeAd;
	private String sourceType;
	private CardClickListener clickListener;

	public BaseCardView(Context context, NativeAd nativeAd, String sourceType) {
		super(context);
		this.nativeAd = nativeAd;
		this.sourceType = sourceType;
		setVisibility(View.GONE);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onAdClick();
				}
			}
		});
	}

	public NativeAd getNativeAd() {
		return nativeAd;
	}

	/**
	 * The ad source this view reports when the ad's channel has no name of its own.
	 */
	public String getSourceType() {
		return sourceType;
	}

	public void setDXClickListener(CardClickListener listener) {
		this.clickListener = listener;
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	/**
	 * Releases the ad and the listener; the view no longer reacts to clicks.
	 */
	public void destroy() {
		clickListener = null;
		nativeAd = null;
	}
}
