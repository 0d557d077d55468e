/*
 * Card of type 1 for one pending notification, showing its title, its text and the posting app's
 * icon. A click sends event 1 with the package name, replays the notification through open,
 * records the click and opens the card page. Showing the card records an impression.
 */
package com.lemon.sweetcandy.notification.card;

import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;

import com.lemon.sweetcandy.CardRouter;
import com.lemon.sweetcandy.MakingManager;
import com.lemon.sweetcandy.notification.LocalNotification;
import com.lemon.sweetcandy.util.Analytics;

/**
 * 关联事件数据实体封装
 *
 */
public class CardEvent extends BasePage {

	private LocalNotification notification;
	private PackageManager packageManager;

	public CardEvent(LocalNotification notification, int position) {
		this.notification = notification;
		this.position = position;
		this.packageManager = MakingManager.getContext().getPackageManager();
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public Object getData() {
		return notification.packageName;
	}

	@Override
	public CharSequence getTitle() {
		return notification.title;
	}

	@Override
	public CharSequence getText() {
		return notification.text;
	}

	@Override
	public Drawable getIcon() {
		try {
			return packageManager.getApplicationIcon(notification.packageName);
		} catch (NameNotFoundException e) {
			return context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
		}
	}

	@Override
	public void onClick() {
		// The event is sent before open, so the listener learns of the click before the
		// notification is launched.
		CardCountTracker.getInstance().notifyEvent(1, notification.packageName);
		notification.open(context);
		Analytics.recordNotificationEvent(context, "ls_nmc", notification.packageName);

		CardRouter.openCardPage(context);
	}

	@Override
	public void onShow() {
		Analytics.recordNotificationEvent(context, "ls_nms", notification.packageName);
	}

	@Override
	public void onHide() {

	}
}
