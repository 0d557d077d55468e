package com.lemon.sweetcandy.notification.card;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 锁屏卡片：类型 1 通知卡片，2 其他卡片，3 引导卡片，4 广告卡片。
 * 卡片以 (getType(), getData()) 为键。
 */
public interface CardItem {

	int getType();

	Object getData();

	CharSequence getTitle();

	CharSequence getText();

	Drawable getIcon();

	void onClick();

	/**
	 * 卡片展示给用户时调用
	 */
	void onShow();

	void onHide();

	void onDestroy();

	void setPosition(int position);

	int getPosition();

	/**
	 * 卡片自带的视图（广告卡片），没有时列表用标题、内容和图标显示它
	 */
	View getView();
}
