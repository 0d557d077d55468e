/*
 * Guide card of type 3 at position 1 that asks the user to grant notification access. Showing it
 * raises the stored show count and last show time that GuideTrigger reads. A click enables
 * take-over. If access was already granted and no guide opened, a toast confirms and the card's
 * type is sent as an event; otherwise the card page opens.
 */
package com.lemon.sweetcandy.notification.card;

import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.lemon.sweetcandy.AppSettings;
import com.lemon.sweetcandy.CardRouter;
import com.lemon.sweetcandy.R;
import com.lemon.sweetcandy.notification.NotificationAccessChecker;
import com.lemon.sweetcandy.notification.NotificationTakeOver;
import com.lemon.sweetcandy.util.Analytics;
import com.lemon.sweetcandy.util.Logger;

import java.util.Locale;

/**
 * 纯文案卡片item
 *
 */
public class TextCardItem extends BasePage {

	public TextCardItem() {
		this.position = 1;
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public Object getData() {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		Locale current = Locale.getDefault();
        String space;
        // Chinese text is joined without a space, and other languages with one.
        if(current != null && "zh".equals(current.getLanguage())){
            space = "";
        }else {
            space = " ";
        }
		return context.getString(R.string.lock_screen_noti_guide_title)
                + space + context.getString(R.string.lock_screen_noti_guide_content);
	}

	@Override
	public CharSequence getText() {
		return context.getString(R.string.lock_screen_noti_guide_content);
	}

	@Override
	public Drawable getIcon() {
		return context.getResources().getDrawable(R.drawable.lockscreen_noti_gudie_icon);
	}

	@Override
	public void onClick() {

		if (Logger.DEBUG) {
			Logger.d("NotiGuideCard", "noti guide card onClick");
		}

		Analytics.recordEvent(context, "ls_nfk", "ls_ngoc");

		//打开通知设置
		boolean result = NotificationTakeOver.setTakeOverEnabled(CardCountTracker.getInstance().getActivity(), true);

		// result is true only when the access guide was started, so access being granted here with
		// result false means it was granted before the click.
		if (NotificationAccessChecker.isListenerEnabled(context)) {

			Analytics.recordEvent(context, "ls_nfk", "ls_ngost");

			if (!result) {
				// 已开启通知权限，不弹到了通知中心,直接提示
				Toast.makeText(context, R.string.lock_screen_notif_access_success_msg, Toast.LENGTH_SHORT).show();

				// Sends type 3 with null data as the event.
				CardCountTracker.getInstance().notifyEvent(getType(), getData());
				return;
			}
		}

		// Reached when the guide opened or access is still missing.
		CardRouter.openCardPage(context);
	}

	@Override
	public void onShow() {

		if (Logger.DEBUG) {
			Logger.d("NotiGuideCard", "noti guide card onShow");
		}

		AppSettings settings = AppSettings.getInstance(context);

		int count = settings.getNotiGuideShowCount();

		count++;

		// The count and timestamp persist in AppSettings and feed GuideTrigger's limit and
		// interval checks on later starts.
		settings.setNotiGuideShowCount(count);
		settings.setLastNotiGuideShowTime(System.currentTimeMillis());

		Analytics.recordEvent(context, "ls_nfk", "ls_ngs");

		if (Logger.DEBUG) {
			Logger.i("NotiGuideCard", "noti guide card show count:" + count);
		}
	}

	@Override
	public void onHide() {

	}

}
