/*
 * Lifecycle hook that, on each start of the card screen, adds a notification-access guide card
 * when the rules in shouldShow pass, and sends event 3 through the tracker on stop.
 */
package com.lemon.sweetcandy.notification.card;

import android.text.format.DateUtils;

import com.lemon.sweetcandy.AppSettings;
import com.lemon.sweetcandy.notification.NotificationTakeOver;
import com.lemon.sweetcandy.util.Logger;

public class GuideTrigger extends GuideCard {

	/**
	 * 判断是否展示
	 */
	private boolean shouldShow() {
		if (Logger.DEBUG) {
			Logger.d("NotiGuideCard", "noti guide card isSupport :" + NotificationTakeOver.isTakeOverSupported(context));
		}
		// No guide is shown where take-over cannot work or is already active.
		if (!NotificationTakeOver.isTakeOverSupported(context) ||
				NotificationTakeOver.isTakeOverActive(context)) {
			return false;
		}

		AppSettings settings = AppSettings.getInstance(context);

		if (settings.isNotiGuideClosed()) {
			return false;
		}

		long currentTime = System.currentTimeMillis();
		if (Logger.DEBUG) {
			Logger.d("NotiGuideCard", "noti guide swtich is :" + settings.isNotiGuideSwitchOn());
			Logger.d("NotiGuideCard", "noti guide card openTime :" + (currentTime - settings.getOpenTime())
					+ "; new protect time:" + settings.getProtectTime() / DateUtils.HOUR_IN_MILLIS);
			Logger.d("NotiGuideCard", "noti guide card showed times:" + settings.getNotiGuideShowCount()
					+ "; limit:" + settings.getNotiGuideShowLimit());
			Logger.d("NotiGuideCard", "noti guide card last show time span:" + (currentTime - settings.getLastNotiGuideShowTime())
					+ "; interval time :" + settings.getNotiGuideIntervalTime());

		}

		// All four must hold: the switch is on, the protect time has passed since the open time,
		// the show count is below the limit, and the interval has passed since the last show. For
		// example, with a limit of 3 and 3 shows counted, the card stays hidden.
		// TextCardItem.onShow updates the count and the last show time.
		return settings.isNotiGuideSwitchOn() &&
				(currentTime - settings.getOpenTime() > settings.getProtectTime()) &&
				(settings.getNotiGuideShowCount() < settings.getNotiGuideShowLimit()) &&
				(currentTime - settings.getLastNotiGuideShowTime() > settings.getNotiGuideIntervalTime());
	}


	@Override
	public void onAttach() {

	}

	@Override
	public void onStart() {
		if (shouldShow()) {
			if (Logger.DEBUG) {
				Logger.d("NotiGuideCard", "show noti guide card");
			}
			CardCountTracker.getInstance().addCard(new TextCardItem());
		}
	}

	@Override
	public void onStop() {
		CardCountTracker.getInstance().notifyEvent(3, null);
	}

	@Override
	public void onDetach() {

	}

}
