/*
 * Card that wraps an ad view for the card list, fixed at position 1 with type 4. onShow hooks
 * itself in as the view's click listener, records an impression with the current card count and
 * source, shows the view and notifies the ad data manager. A click records the open method, card
 * slot and source and then opens the card page. onDestroy captures these values and releases the
 * view. An ad with channel type 7 reports its source as taboola, and other ads report the view's
 * own source type.
 */
package com.lemon.sweetcandy.notification.card;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.duapps.ad.entity.strategy.NativeAd;
import com.lemon.sweetcandy.CardRouter;
import com.lemon.sweetcandy.R;
import com.lemon.sweetcandy.ad.AdvertDataMgr;
import com.lemon.sweetcandy.ad.extra.BaseCardView;
import com.lemon.sweetcandy.ad.extra.CardClickListener;
import com.lemon.sweetcandy.util.Analytics;
import com.lemon.sweetcandy.util.Logger;

/**
 * 通知中心广告数据实体封装
 *
 */
public class AdCardItem extends BasePage implements CardClickListener {

	private BaseCardView cardView;
	private String openMethod;
	private String source;
	private int cardPosition;

	public AdCardItem(BaseCardView cardView) {
		this.cardView = cardView;
		this.position = 1;
	}

	private void refreshInfo() {
		Object openMethodObj = cardView.getTag(R.id.tag_key_open_method);
		// Falls back to opcl when the view carries no String under the open-method tag.
		openMethod = (openMethodObj == null || !(openMethodObj instanceof String)) ? "opcl" : (String) openMethodObj;

		// The slot is zero-based, so a card count of 3 gives 2.
		cardPosition = CardCountTracker.getInstance().getCount() - 1;

		source = getSource();
	}

	public void onAdClick() {
		onClick();
	}

	@Override
	public View getView() {
		return cardView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cardView != null) {
			if (Logger.DEBUG) {
				Logger.d("AdNotiCard", "ad destroy when get a ad success");
			}
			// The values are captured before the view is destroyed and cleared. A later onClick
			// skips refreshInfo on a null view but still reports them.
			refreshInfo();

			cardView.destroy();
			cardView = null;
		}else {
			if (Logger.DEBUG) {
				Logger.e("AdNotiCard", " ad destroy, error occurs because adView is null");
			}
		}
	}

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public Object getData() {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public CharSequence getText() {
		return null;
	}

	@Override
	public Drawable getIcon() {
		return null;
	}

	@Override
	public void onClick() {
		if (cardView != null) {
			refreshInfo();
		}

		// Runs even when the view is gone, using the last captured values, or nulls if none were
		// ever captured.
		Analytics.recordAdClick(context, openMethod, cardPosition, source);

		CardRouter.openCardPage(context);
	}

	@Override
	public void onShow() {
		if (cardView != null) {
			// Set on every show, so view clicks reach onClick through onAdClick or the listener
			// interface.
			cardView.setDXClickListener(this);

			int count = CardCountTracker.getInstance().getCount();

			Analytics.recordAdShow(context, count - 1, getSource());

			cardView.show();


			AdvertDataMgr.getInstance(context).onAdShown();

		}else {
			if (Logger.DEBUG) {
				Logger.e("AdNotiCard", " ad onShow, error occurs because adView is null");
			}
		}
	}

	@Override
	public void onHide() {

	}

	/**
	 * Returns null once the view has been destroyed.
	 */
	public String getSource() {
		if (cardView != null) {
			NativeAd nativeAd = cardView.getNativeAd();
			if (nativeAd != null && nativeAd.getAdChannelType() == 7) {
				return "taboola";
			}

			return cardView.getSourceType();

		}else {
			if (Logger.DEBUG) {
				Logger.e("AdNotiCard", "ad get Source, error occurs because adView is null");
			}
		}

		return null;
	}
}
