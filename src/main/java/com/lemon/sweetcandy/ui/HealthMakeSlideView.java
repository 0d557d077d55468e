/*
 * Hosts the lock screen content: a clock, a date line, the charge status, an info area that slides
 * with a card list, and an animated plane trigger. onFinishInflate binds the child views and
 * builds the card RecyclerView. startShowing then registers for battery updates and starts the
 * one-second clock tick, the slide hint and the trigger animation; stopShowing undoes those steps.
 * Card notifications and events arrive through the CardCountTracker listener and are moved onto
 * the main thread before they reach the adapter. When the adapter's content height crosses
 * limitHeight, the info area animates up toward minMarginTop or back down.
 */
package com.lemon.sweetcandy.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lemon.sweetcandy.AppSettings;
import com.lemon.sweetcandy.CardRouter;
import com.lemon.sweetcandy.ColorRes;
import com.lemon.sweetcandy.DimenIds;
import com.lemon.sweetcandy.IdRes;
import com.lemon.sweetcandy.LayoutIds;
import com.lemon.sweetcandy.StringRes;
import com.lemon.sweetcandy.notification.card.CardCountTracker;
import com.lemon.sweetcandy.notification.card.CardItem;
import com.lemon.sweetcandy.notification.card.CardCountTracker.NotificationListener;
import com.lemon.sweetcandy.util.Analytics;
import com.lemon.sweetcandy.util.BatteryInfo;
import com.lemon.sweetcandy.util.BatteryListener;
import com.lemon.sweetcandy.util.BatteryMonitor;
import com.lemon.sweetcandy.util.ChargingChecker;
import com.lemon.sweetcandy.util.Logger;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.Calendar;

public class HealthMakeSlideView extends LinearLayout implements BatteryListener {

	/**
	 * Raw screen X of the last ACTION_DOWN; onTouchEvent measures the horizontal drag from it.
	 */
	private float touchStartX;
	/**
	 * When false, onTouchEvent defers to LinearLayout and the view no longer follows the finger;
	 * changed through setUseTouchInside.
	 */
	private boolean useTouchInside = true;

	public HealthMakeSlideView(Context context) {
		super(context);
		inflateLayout(context);
		// initViews, run from onFinishInflate, reads this field for fonts and settings.
		this.context = context;
	}

	public HealthMakeSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
		this.context = context;
	}

	private Context context;
	private TextView currentTimeView;
	private TextView weekDayView;
	private TextView chargeStatusView;
	private DxDigitalTimeDisplay chargeTimeView;
	private ImageView chargingImageView;
	private InfoAreaView infoAreaView;
	private SlideUnSweetHintView slideHintView;

	/**
	 * Animator currently moving infoAreaView; replaced by each animateSlide and cleared by
	 * cancelSlideAnimator.
	 */
	private ValueAnimator slideAnimator;
	/**
	 * Slide position, from 0 (resting) to 1 (raised to minMarginTop); each new animation starts
	 * from it, so reversing mid-way continues from where the area is.
	 */
	private float progress;

	/**
	 * Top position in pixels that the info area reaches when fully raised.
	 */
	private int minMarginTop;
	/**
	 * Last state passed to animateToState; only a change of state starts an animation.
	 */
	private boolean aboveThreshold;
	/**
	 * Card list height at or above which the info area is raised.
	 */
	private int limitHeight;
	private RecyclerView recyclerView;
	// Refreshes the clock once a second while the view is showing
	private Runnable clockTicker = new Runnable() {
		@Override
		public void run() {
			updateClock();
			// Re-posting itself keeps the tick going until removeCallbacks runs in stopShowing or
			// release.
			postDelayed(this, 1000);
		}
	};

	/**
	 * Animates progress between the two values and shifts the info area by progress times the
	 * distance from its top to minMarginTop; for example, top 400 and minMarginTop 100 give
	 * translationY -300 at progress 1 and 0 at progress 0.
	 */
	private void animateSlide(float from, float to) {
		cancelSlideAnimator();
		// Read once per animation; translation does not change getTop, so the base stays at the
		// layout position.
		final int top = infoAreaView.getTop();
		slideAnimator = ValueAnimator.ofFloat(from, to);
		slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				ViewHelper.setTranslationY(infoAreaView, progress * (minMarginTop - top));
			}
		});
		// Lowering back to 0 takes 500 ms, while raising takes 200 ms.
		slideAnimator.setDuration(to < 0.0001F ? 500 : 200);
		slideAnimator.start();
	}

	/**
	 * With limitHeight 600, a height of 650 raises the area and a later 550 lowers it; further
	 * heights on the same side do nothing.
	 */
	private void updateThresholdState(int height) {
		boolean newState = height >= limitHeight;
		if (newState != aboveThreshold) {
			aboveThreshold = newState;
			animateToState(newState);
		}
	}

	/**
	 * Asks the adapter to remove the card matched by eventType and data; ignored once release has
	 * dropped the adapter.
	 */
	private void dispatchEvent(int eventType, Object data) {
		if (adapter != null)
			adapter.removeCardByKey(eventType, data);
	}

	private void inflateLayout(Context context) {
		inflate(context, LayoutIds.lock_screen_layout, this);
	}

	/**
	 * Cards of type 4 go to the front through prependCard and all others through addCard; onShow
	 * runs only when the adapter reports that it took the card.
	 */
	private void handleNotification(CardItem card) {
		if (card == null || adapter == null)
			return;

		if (card.getType() == 4) {
			if (adapter.prependCard(card))
				card.onShow();
		} else if (adapter.addCard(card))
			card.onShow();
	}

	private void animateToState(boolean above) {
		if (above) {
			animateSlide(progress, 1);
		} else
			animateSlide(progress, 0f);
	}

	/**
	 * Bobbing and spinning animations of the trigger plane; startTriggerAnimation rebuilds both
	 * each time.
	 */
	private ObjectAnimator planeAnimator;
	private ObjectAnimator propellerAnimator;

	private ImageView propellerView;

	private FrameLayout planeView;

	SweetCandyMenuView menuView;

	/**
	 * Container of the plane; hidden whenever the trigger must not show.
	 */
	private FrameLayout adClickRegion;

	/**
	 * Amplitude in pixels of the plane's vertical bob.
	 */
	private int planeUpDistance;

	/**
	 * Binds every child view, reads the slide dimensions, builds the card list and the trigger
	 * views, then fills in battery and clock state once so the screen has content before
	 * startShowing.
	 */
	private void initViews() {
		currentTimeView = (TextView) findViewById(IdRes.lock_screen_current_time);
		currentTimeView.setTypeface(FontLoader.getTypeface(context, 2));

		weekDayView = (TextView) findViewById(IdRes.lock_screen_week_day);
		weekDayView.setTypeface(FontLoader.getTypeface(context, 1));
		weekDayView.setText(getWeekDayMonth());

		chargingImageView = (ImageView) findViewById(IdRes.Lock_screen_charging_image);

		chargeStatusView = (TextView) findViewById(IdRes.lock_screen_charge_status);
		chargeStatusView.setTextColor(Color.WHITE);
		chargeStatusView.setTypeface(FontLoader.getTypeface(context, 1));

		slideHintView = (SlideUnSweetHintView) findViewById(IdRes.lock_screen_bottom_slide);

		labelView = (TextView) findViewById(IdRes.lock_screen_label);
		labelView.setTypeface(FontLoader.getTypeface(context, 1));
		labelView.setVisibility(AppSettings.getInstance(context).isLockScreenLabelEnabled() ? VISIBLE : GONE);

		chargeTimeView = (DxDigitalTimeDisplay) findViewById(IdRes.lock_screen_charge_time_left);
		int digitalTextColor = getResources().getColor(ColorRes.lock_screen_digital_time_text_color);
		chargeTimeView.setTextColor(digitalTextColor);

		infoAreaView = (InfoAreaView) findViewById(IdRes.lock_screen_info_area_view);
		minMarginTop = getResources().getDimensionPixelSize(DimenIds.lock_scrent_info_view_min_margin_top);
		limitHeight = getResources().getDimensionPixelOffset(DimenIds.lock_screen_recycler_view_limit_height);

		initRecyclerView();
		initTriggerViews();

		// When the monitor returns null, the charge views keep their laid-out state.
		BatteryInfo info = BatteryMonitor.getInstance(getContext()).getBatteryInfo();
		if (info != null) {
			updateBattery(info);
		}

		menuView = (SweetCandyMenuView) findViewById(IdRes.lock_screen_menu_view);

		updateClock();
	}

	private void updateClock() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// Two-digit 24-hour time; for example, 9:05 is shown as 09:05.
		currentTimeView.setText((String.format("%02d:%02d", hour, minute)));
	}

	/**
	 * Weekday, a comma, then the abbreviated-month date, each formatted by DateUtils for the
	 * current locale; built once in initViews, so clockTicker does not refresh it.
	 */
	private String getWeekDayMonth() {
		long now = System.currentTimeMillis();
		String dateString = DateUtils.formatDateTime(context, now, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
		String dayOfWeek = DateUtils.formatDateTime(context, now, DateUtils.FORMAT_SHOW_WEEKDAY);
		dateString = dayOfWeek + ", " + dateString;
		Logger.debug("View", dateString);
		return dateString;
	}

	private TextView labelView;

	private void initTriggerViews() {
		adClickRegion = (FrameLayout) findViewById(IdRes.lock_screen_trigger_ad_enter_click_region);
		planeView = ((FrameLayout) findViewById(IdRes.lock_screen_trigger_plane));
		propellerView = (ImageView) findViewById(IdRes.lock_screen_trigger_plane_propeller);
		planeUpDistance = getResources().getDimensionPixelSize(DimenIds.lock_screen_trigger_plane_up_distance);
	}

	private LockScreenCardAdapter adapter;

	/**
	 * Each height change reported by the adapter drives the slide state and publishes the item
	 * count to CardCountTracker.
	 */
	private void initRecyclerView() {
		recyclerView = (RecyclerView) findViewById(IdRes.lock_screen_recycler_view);

		adapter = new LockScreenCardAdapter(context);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		// Cards are laid out from the bottom edge of the list upward.
		layoutManager.setStackFromEnd(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(
				new CardSpacingDecoration(
						getResources()
								.getDimensionPixelOffset(DimenIds.lock_screen_recycler_view_item_decoration_height)));
		recyclerView.setAdapter(adapter);
		adapter.setHeightListener(new LockScreenCardAdapter.HeightListener() {
			@Override
			public void onHeightChanged(int height) {
				updateThresholdState(height);
				CardCountTracker.getInstance().setCount(adapter.getItemCount());
			}
		});

		initItemAnimator();
		// Tracker callbacks may come from any thread; each one is posted to this view when it is
		// not on the main looper, so the adapter is only touched on the main thread.
		CardCountTracker.getInstance().setListener(new NotificationListener() {

			@Override
			public void onCardTypeRemoved(int type) {
				if (adapter != null) {
					adapter.removeCardsOfType(type);
				}
			}

			@Override
			public void onCardEvent(final int eventType, final Object data) {
				if (Looper.myLooper() != Looper.getMainLooper()) {
					post(new Runnable() {
						@Override
						public void run() {
							dispatchEvent(eventType, data);
						}
					});
					return;
				}

				dispatchEvent(eventType, data);
			}

			@Override
			public void onCardNotification(final CardItem card) {
				if (Looper.myLooper() != Looper.getMainLooper()) {
					post(new Runnable() {
						@Override
						public void run() {
							handleNotification(card);
						}
					});
					return;
				}

				handleNotification(card);
			}

		});
	}

	private void initItemAnimator() {
		recyclerView.setItemAnimator(new LockItemAnimator(context, adapter));
	}

	/**
	 * Stops a running slide and detaches its listeners so a cancelled animation cannot write
	 * progress; the field is cleared in every case.
	 */
	private void cancelSlideAnimator() {
		if (slideAnimator != null && slideAnimator.isRunning()) {
			slideAnimator.cancel();
			slideAnimator.removeAllUpdateListeners();
			slideAnimator.removeAllListeners();
		}

		slideAnimator = null;
	}

	/**
	 * Called before new plane animators are built, so earlier infinite animations do not keep
	 * running alongside them.
	 */
	private void cancelPlaneAnimators() {
		if (planeAnimator != null && planeAnimator.isRunning()) {
			planeAnimator.cancel();
			planeAnimator.removeAllUpdateListeners();
			planeAnimator.removeAllListeners();
		}

		if (propellerAnimator != null && propellerAnimator.isRunning()) {
			propellerAnimator.cancel();
			propellerAnimator.removeAllUpdateListeners();
			propellerAnimator.removeAllListeners();
		}

		planeAnimator = null;
		propellerAnimator = null;
	}

	/**
	 * Undoes what initViews and startShowing set up. Afterwards adapter and recyclerView are null,
	 * so handleNotification and dispatchEvent do nothing.
	 */
	public void release() {
		slideHintView.release();
		infoAreaView.unregisterListeners();
		removeCallbacks(clockTicker);
		CardCountTracker.getInstance().setListener(null);
		cancelSlideAnimator();

		if (adapter != null) {
			adapter.setHeightListener(null);
			adapter.release();
			adapter = null;
		}

		if (recyclerView != null) {
			recyclerView.removeAllViews();
			recyclerView = null;
		}

		menuView = null;
	}

	private boolean triggerInOneDuration;

	/**
	 * Shows the trigger only while charging, when it is not disabled and when today's count is
	 * below a positive daily limit. Otherwise it reports reason 1 (not charging), 2 (disabled) or
	 * 3 (limit zero or reached) and returns false.
	 */
	private boolean shouldShowTrigger() {
		// Reason code reported when the trigger is not shown
		int reason = 1;
		if (ChargingChecker.isCharging(context)) {
			AppSettings appSettings = AppSettings.getInstance(context);
			if (!appSettings.isTriggerDisabled()) {
				long dailyLimit = appSettings.getTriggerDailyLimit();
				if (dailyLimit > 0) {
					long lastShowTime = appSettings.getTriggerLastShowTime();
					long now = System.currentTimeMillis();
					// Days are whole UTC days since the epoch, so the count resets at UTC
					// midnight. With a limit of 3 and a count of 3 on the same day, the result is
					// false; the first check on the next day stores now, zeroes the count and
					// returns true.
					long lastShownDay = lastShowTime / DateUtils.DAY_IN_MILLIS;
					long currentDay = now / DateUtils.DAY_IN_MILLIS;
					// A new day resets the show count
					if (currentDay != lastShownDay) {
						appSettings.setTriggerLastShowTime(now);
						appSettings.setTriggerShowCount(0);
						return true;
					}

					if (appSettings.getTriggerShowCount() < dailyLimit) {
						return true;
					}
				}
				reason = 3;
			} else {
				reason = 2;
			}
		}

		Analytics.reportEvent(context, "ls_tesfk", String.valueOf(reason));
		return false;
	}

	/**
	 * Also the BatteryListener callback, which may run off the main thread; the view changes are
	 * therefore wrapped in a task that is posted when needed.
	 */
	public void updateBattery(BatteryInfo info) {
		if (info == null) {
			return;
		}

		final int level = info.level;
		final int plugged = info.plugged;

		Runnable task = new Runnable() {
			@Override
			public void run() {
				// A non-zero value means the device is charging
				if (plugged != 0) {
					// A level of 100 or more shows the completion text and hides the time; a lower
					// level shows the estimate.
					if (level >= 100) {
						chargeStatusView.setText(StringRes.charging_screen_charging_complete);
						chargeTimeView.setVisibility(GONE);

					} else {
						chargeTimeView.setVisibility(VISIBLE);
						long remainingTime = CardRouter.getRemainingChargingTime(context);
						// A result of -1 is shown as 0:00 instead of an estimate.
						if (remainingTime == -1) {
							chargeTimeView.setHoursAndMinutes(0, 0);
						} else {
							// The estimate is passed as seconds, narrowed to int.
							chargeTimeView.setTotalSeconds((int) remainingTime);
						}

						chargeStatusView.setText(StringRes.battery_info_remaining_charging_time);
					}

					chargeStatusView.setVisibility(VISIBLE);
					chargingImageView.setVisibility(VISIBLE);
				} else {
					chargeStatusView.setVisibility(INVISIBLE);
					chargeTimeView.setVisibility(INVISIBLE);
					chargingImageView.setVisibility(INVISIBLE);
				}
			}
		};

		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(task);
		} else {
			task.run();
		}
	}

	/**
	 * Call each time the screen becomes visible; clearing triggerInOneDuration makes this showing
	 * go through the daily check and count against the limit.
	 */
	public void startShowing() {
		BatteryMonitor.getInstance(context).addListener(this);
		if (adapter != null)
			adapter.onShow();

		post(clockTicker);
		slideHintView.startHint();
		triggerInOneDuration = false;
		startTriggerAnimation();
	}

	/**
	 * When triggerInOneDuration is true, the daily check is skipped and nothing is counted or
	 * reported, so the plane can restart within one showing without using up the limit.
	 */
	public void startTriggerAnimation() {
		cancelPlaneAnimators();
		boolean show = triggerInOneDuration || shouldShowTrigger();
		if (!show) {
			if (adClickRegion.getVisibility() != GONE)
				adClickRegion.setVisibility(GONE);
			return;
		}

		if (adClickRegion.getVisibility() != VISIBLE)
			adClickRegion.setVisibility(VISIBLE);

		// The propeller turns once about its X axis every 400 ms until it is cancelled or ended.
		propellerAnimator = ObjectAnimator.ofFloat(propellerView, "rotationX", 0.f, 360.f);
		propellerAnimator.setDuration(400);
		propellerAnimator.setInterpolator(new LinearInterpolator());
		propellerAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		propellerAnimator.start();

		// The plane moves up, back, down and back once per 1100 ms cycle, at constant speed, 275
		// ms per leg.
		planeAnimator = ObjectAnimator.ofFloat(planeView, "translationY", 0f, -planeUpDistance, 0f, planeUpDistance,
				0f);
		planeAnimator.setDuration(1100);
		planeAnimator.setInterpolator(new LinearInterpolator());
		planeAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		planeAnimator.start();

		if (!triggerInOneDuration) {
			AppSettings.getInstance(context).increaseTriggerShowCount();
			Analytics.reportEvent(context, "ls_tesk", String.valueOf(0));
		}
	}

	/**
	 * end() jumps each running animator to its final value, which leaves the plane back at its
	 * resting offset.
	 */
	public void stopTriggerAnimation() {
		if ((planeAnimator != null) && planeAnimator.isRunning()) {
			planeAnimator.end();
			planeAnimator = null;
		}

		if ((propellerAnimator != null) && propellerAnimator.isRunning()) {
			propellerAnimator.end();
			propellerAnimator = null;
		}
	}

	/**
	 * Ends rather than cancels a running slide, so the info area lands on its target; the
	 * remaining steps mirror startShowing.
	 */
	public void stopShowing() {
		if (slideAnimator != null && slideAnimator.isRunning()) {
			slideAnimator.end();
		}

		stopTriggerAnimation();
		removeCallbacks(clockTicker);
		slideHintView.stopHint();
		BatteryMonitor.getInstance(context).removeListener(this);
	}

	public SweetCandyMenuView getMenuView() {
		return menuView;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * While useTouchInside is set, every event is consumed, so later events of the gesture keep
	 * arriving here; a rightward drag translates the whole view by the distance from touchStartX.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!useTouchInside) {
			return super.onTouchEvent(event);
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = event.getRawX();
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaX = event.getRawX() - touchStartX;
				if (deltaX < 0) {
					ViewHelper.setTranslationX(this, -ViewHelper.getTranslationX(this));
				} else
					ViewHelper.setTranslationX(this, deltaX);

				if (ViewHelper.getTranslationX(this) < 0) {
					ViewHelper.setX(this, 0f);
				}

				break;
		}
		return true;
	}

	public void setLockScreenLabel(String label) {
		labelView.setText(label);
	}

	/**
	 * When true, the next startTriggerAnimation shows the plane without the daily check;
	 * startShowing sets it back to false.
	 */
	public void setTriggerAnimationInOneDuration(boolean show) {
		triggerInOneDuration = show;
	}

	public void setUseTouchInside(boolean useTouchInside) {
		this.useTouchInside = useTouchInside;
	}
}
