/*
 * Shows three InfoCycleView rings, each bound to the InfoItem at the same index of InfoManager's
 * list. onFinishInflate looks up the rings and binds them. Each bind registers this view on its
 * item, and onInfoItemChanged rebinds the ring that holds the changed item. refreshAll rebinds all
 * three from the list captured at inflation, and unregisterListeners removes this view from those
 * items.
 */
package com.lemon.sweetcandy.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;

import com.lemon.sweetcandy.CardRouter;
import com.lemon.sweetcandy.IdRes;
import com.lemon.sweetcandy.LayoutIds;
import com.lemon.sweetcandy.info.InfoItem;
import com.lemon.sweetcandy.info.InfoListener;
import com.lemon.sweetcandy.info.InfoManager;
import com.lemon.sweetcandy.util.Analytics;

import java.util.List;

public class InfoAreaView extends FrameLayout implements InfoListener {

	/**
	 * Fixed at three, so the item list must hold at least three entries or List.get throws.
	 */
	private InfoCycleView[] cycleViews = new InfoCycleView[3];
	private InfoManager infoManager;
	private List<InfoItem> infoItems;

	private Context context;

	public InfoAreaView(Context context) {
		this(context, null);
	}

	public InfoAreaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		infoManager = InfoManager.getInstance(context);
		inflate(getContext(), LayoutIds.lock_screen_info_view_area_layout, this);

	}

	/**
	 * An item with an icon shows the image over an empty ring. Otherwise the ring shows the item's
	 * text, or its progress as a percentage when the text is empty (42 gives "42%"), and fills to
	 * that progress. Clickable items get a handler that runs the item's action, reports its source
	 * page with a default when that is empty, and opens the main page.
	 */
	private void bindCycleView(InfoCycleView cycleView, final InfoItem item) {
		cycleView.setInfoTitle(item.getTitle());
		Drawable icon = item.getIcon();
		int progress = item.getProgress();
		String text = item.getText();
		int textColor = item.getTextColor();
		if (icon != null) {
			cycleView.setInnerImg(icon);
			cycleView.resetProgress();
		} else {
			if (TextUtils.isEmpty(text)) {
				cycleView.setInnerText(String.valueOf(progress) + "%");
			} else
				cycleView.setInnerText(text);
			cycleView.setInnerTextColor(textColor);
			cycleView.setProgress(progress);
		}

		if (item.isClickable()) {
			cycleView.setOnInfoCycleClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					item.onClick();
					String fromPageName = item.getFromPageName();
					if (TextUtils.isEmpty(fromPageName)) {
						fromPageName = "lsiau";
					}
					Analytics.reportEvent(context, "lsiacvk", fromPageName);
					CardRouter.openMainPage(context);
				}
			});
		} else {
			cycleView.setOnInfoCycleClickListener(null);
		}

		// Links the bound item to onInfoItemChanged; unregisterListeners removes the link.
		item.addListener(this);
	}

	private void findCycleViews() {
		cycleViews[0] = (InfoCycleView) findViewById(IdRes.lock_screen_info_first_cycle_view);
		cycleViews[1] = (InfoCycleView) findViewById(IdRes.lock_screen_info_second_cycle_view);
		cycleViews[2] = (InfoCycleView) findViewById(IdRes.lock_screen_info_third_cycle_view);

		infoItems = infoManager.getInfoItems();

		for (int i = 0; i < cycleViews.length; i++) {
			bindCycleView(cycleViews[i], infoItems.get(i));
		}
	}

	public void refreshAll() {
		for (int i = 0; i < cycleViews.length; i++) {
			bindCycleView(cycleViews[i], infoItems.get(i));
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findCycleViews();
	}

	@Override
	public void onInfoItemChanged(InfoItem item) {
		// Compares by identity, so only the ring whose index holds this exact instance is rebound.
		for (int i = 0; i < cycleViews.length; i++) {
			if (item == infoItems.get(i)) {
				bindCycleView(cycleViews[i], item);
			}
		}
	}

	public void unregisterListeners() {
		for (int i = 0; i < cycleViews.length; i++) {
			InfoItem item = infoItems.get(i);
			item.removeListener(this);
		}
	}
}
