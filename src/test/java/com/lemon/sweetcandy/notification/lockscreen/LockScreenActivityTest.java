/*
 * Robolectric tests of LockScreenActivity and the views it drives. While running, the activity
 * attaches itself to CardCountTracker and BatteryMonitor, and it lets go of them when stopped and
 * destroyed. It shows notification and ad cards in its recycler view and the clock, date and
 * charge state on its panel, decides on each start whether to show the trigger area, and slides
 * the info area up once the list grows past a limit. setUp nulls the shared singletons and
 * FontLoader's cache and sends a sticky battery broadcast at 50% on AC power, so every test starts
 * charging. Tests move time with the main looper and read results from views, the
 * sweetcandy_settings preferences and the Analytics log tag.
 */
package com.lemon.sweetcandy.notification.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duapps.ad.entity.strategy.NativeAd;
import com.lemon.sweetcandy.AppSettings;
import com.lemon.sweetcandy.R;
import com.lemon.sweetcandy.ad.extra.BaseCardView;
import com.lemon.sweetcandy.info.InfoManager;
import com.lemon.sweetcandy.notification.NotificationTakeOverTest;
import com.lemon.sweetcandy.notification.SweetCandyNotificationMonitorService;
import com.lemon.sweetcandy.notification.card.AdCardItem;
import com.lemon.sweetcandy.notification.card.CardCountTracker;
import com.lemon.sweetcandy.notification.card.CardItem;
import com.lemon.sweetcandy.ui.FontLoader;
import com.lemon.sweetcandy.ui.HealthMakeSlideView;
import com.lemon.sweetcandy.util.BatteryInfo;
import com.lemon.sweetcandy.util.BatteryMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("sweetcandy_settings", 0);
    /**
     * Set by start(); later steps stop, start and destroy through it and look up views on its
     * activity.
     */
    private ActivityController<LockScreenActivity> controller;

    @Before
    public void setUp() {
        NotificationTakeOverTest.resetSingletons();
        // A null static instance makes each singleton rebuild on its next getInstance, so cards,
        // listeners and battery state start over.
        for (Class<?> c : new Class<?>[] {CardCountTracker.class, InfoManager.class, BatteryMonitor.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Empties FontLoader's cached typefaces so this test loads its own.
        ReflectionHelpers.<SparseArray<?>>getStaticField(FontLoader.class, "typefaces").clear();
        // Charging at 50% is the state every test sees unless it sends another broadcast.
        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
    }

    /** The sticky battery broadcast at this level, plugged (a BatteryManager.BATTERY_PLUGGED_ value) or not (0). */
    public static void battery(int level, int plugged) {
        // Scale 100 makes the level a percentage; the broadcast is sticky, so a receiver
        // registered later still gets this state when it registers.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        // Lets receivers already registered handle the broadcast before the caller checks views.
        idle(100);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private LockScreenActivity start() {
        // setup runs create, start and resume and makes the activity visible.
        controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
        // Lets work the activity posts while starting run before the test reads views.
        idle(100);
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return controller.get().findViewById(id).getVisibility();
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.lock_screen_recycler_view);
    }

    @Test
    public void notificationPostedToTheServiceShowsAsACardWhileTheActivityDrivesTrackerAndPanel() {
        // With take-over recorded the guide card stays away, leaving the posted notification as
        // the only card.
        AppSettings.getInstance(app).setTakeOverRecorded(true);
        LockScreenActivity activity = start();
        CardCountTracker tracker = CardCountTracker.getInstance();
        // Starting the activity attached it to the tracker.
        assertSame(activity, tracker.getActivity());

        Notification n = new Notification.Builder(app, "chat").setContentTitle("Ann").setContentText("Lunch?").build();
        // A notification posted to the monitor service reaches the tracker, as
        // NotificationTakeOver's posts do in CardCountTrackerTest.
        Robolectric.setupService(SweetCandyNotificationMonitorService.class).onNotificationPosted(new StatusBarNotification(
                "com.whatsapp", "com.whatsapp", 1, null, 0, 0, n, UserHandle.CURRENT, null, System.currentTimeMillis()));
        // Idles just over a second so the post has reached the list before it is read.
        idle(1100);
        View card = list().getChildAt(0);
        assertEquals("Ann Lunch?", ((TextView) card.findViewById(R.id.lock_screen_card_title)).getText() + " "
                + ((TextView) card.findViewById(R.id.lock_screen_card_text)).getText());
        // Binding the card logged its show entry.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("ls_nms com.whatsapp")));
        assertEquals(1, tracker.getCount());

        controller.stop();
        // Stopping removed the activity's battery listener.
        assertEquals(List.of(), ReflectionHelpers.getField(BatteryMonitor.getInstance(app), "listeners"));
        controller.destroy();
        // Destroying detached the activity and cleared the tracker's listener.
        assertNull(tracker.getActivity());
        assertNull(ReflectionHelpers.getField(tracker, "listener"));
    }

    /**
     * Formats a time as HH:mm, the form the clock text is compared in.
     */
    private static String format(Calendar time) {
        return String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    /**
     * Builds a synthetic event at x, with y fixed at 5, and hands it straight to onTouchEvent
     * rather than dispatching it.
     */
    private static boolean touch(View view, int action, float x) {
        return view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 5, 0));
    }

    @Test
    public void panelShowsTickingClockDateChargeStateAndFollowsADragToTheRight() {
        // 3,725,000 ms is 1 h 2 min 5 s, which the display shows as hours 1 and minutes 2.
        shadowOf((BatteryManager) app.getSystemService(BatteryManager.class)).setChargeTimeRemaining(3725_000);
        start();
        // The clock shows the wall clock, which the looper's idling does not move: blanked, it is set again within a second.
        ((TextView) controller.get().findViewById(R.id.lock_screen_current_time)).setText("");
        // The minute may roll over during the idle, so either reading is accepted.
        String before = format(Calendar.getInstance());
        idle(1000);
        assertTrue(List.of(before, format(Calendar.getInstance())).contains(text(R.id.lock_screen_current_time)));
        // Day name, month name, day of month and an optional year.
        assertTrue(text(R.id.lock_screen_week_day).matches("\\w+day, \\w+ \\d+(, \\d+)?"));

        // Charging at 50% from setUp shows "Full in", a time left and the charging image.
        assertEquals("Full in", text(R.id.lock_screen_charge_status));
        assertEquals("1 2", text(R.id.digital_time_text_hours) + " " + text(R.id.digital_time_text_minutes));
        assertEquals(View.VISIBLE, visibility(R.id.Lock_screen_charging_image));
        // At 100% on USB the status reads "Fully charged" and the time left is gone.
        battery(100, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals("Fully charged", text(R.id.lock_screen_charge_status));
        assertEquals(View.GONE, visibility(R.id.lock_screen_charge_time_left));
        // Unplugged, the status and image are hidden but keep their space (INVISIBLE, not GONE).
        battery(100, 0);
        assertEquals(View.INVISIBLE, visibility(R.id.lock_screen_charge_status));
        assertEquals(View.INVISIBLE, visibility(R.id.Lock_screen_charging_image));

        HealthMakeSlideView panel = controller.get().findViewById(R.id.lock_screen_panel);
        BatteryInfo charging = new BatteryInfo();
        charging.level = 100;
        charging.plugged = BatteryManager.BATTERY_PLUGGED_AC;
        // Calls the panel directly, without a broadcast, from the test's main thread.
        panel.updateBattery(charging);
        // On the main thread the update shows at once.
        assertEquals(View.VISIBLE, visibility(R.id.lock_screen_charge_status));

        // A drag from x 10 to x 60 moves the panel 50 px right; dragging back to x 0, left of the
        // start, leaves it at 0 rather than -10.
        touch(panel, MotionEvent.ACTION_DOWN, 10);
        touch(panel, MotionEvent.ACTION_MOVE, 60);
        assertEquals(50f, panel.getTranslationX(), 0f);
        touch(panel, MotionEvent.ACTION_MOVE, 0);
        assertEquals(0f, panel.getTranslationX(), 0f);
    }

    /**
     * Stops and starts the activity so it decides again about the trigger area. Returns "shown"
     * when the area is visible, and otherwise the latest Analytics message.
     */
    private String trigger() {
        controller.stop().start();
        return visibility(R.id.lock_screen_trigger_ad_enter_click_region) == View.VISIBLE ? "shown"
                : ShadowLog.getLogsForTag("Analytics").get(ShadowLog.getLogsForTag("Analytics").size() - 1).msg;
    }

    @Test
    public void triggerShowsWhileChargingAndEnabledUpToItsDailyLimit() {
        // This first start while charging counts as one show.
        start();
        assertEquals(View.VISIBLE, visibility(R.id.lock_screen_trigger_ad_enter_click_region));
        // Shows two and three pass; the fourth start that day is refused with an entry ending in
        // 3.
        assertEquals(List.of("shown", "shown", "ls_tesfk 3"), List.of(trigger(), trigger(), trigger()));
        // A last show one day back resets the count, so this show counts as the first again.
        settings.edit().putLong("trigger_last_show_time", System.currentTimeMillis() - 86_400_000L).commit();
        assertEquals("shown", trigger());
        assertEquals(1, settings.getInt("trigger_show_count", 0));
        // Once disabled, the trigger is refused with an entry ending in 2.
        settings.edit().putBoolean("trigger_disabled", true).commit();
        assertEquals("ls_tesfk 2", trigger());
        // Still disabled and now unplugged, the latest entry ends in 1.
        battery(50, 0);
        assertEquals("ls_tesfk 1", trigger());
    }

    /**
     * A proxy card where equals compares identity, getData and getTitle both return data, int
     * methods return type, and everything else returns null.
     */
    private static CardItem card(int type, String data) {
        return (CardItem) Proxy.newProxyInstance(CardItem.class.getClassLoader(), new Class<?>[] {CardItem.class},
                (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("getData") || method.getName().equals("getTitle") ? data
                        : method.getReturnType() == int.class ? type : null);
    }

    @Test
    public void infoAreaSlidesUpWhileTheListIsTallerThanItsLimitAndAdCardsGoFirst() {
        LockScreenActivity activity = start();
        CardCountTracker tracker = CardCountTracker.getInstance();
        View infoArea = activity.findViewById(R.id.lock_screen_info_area_view);
        // Adding "b" twice leaves the count at 2, although no two proxies are equal.
        tracker.addCard(card(2, "a"));
        tracker.addCard(card(2, "b"));
        tracker.addCard(card(2, "b"));
        idle(1000);
        assertEquals(2, tracker.getCount());
        // Two cards fit, so the info area has not moved.
        assertEquals(0f, infoArea.getTranslationY(), 0f);

        tracker.addCard(card(2, "c"));
        idle(1000);
        int minMarginTop = activity.getResources().getDimensionPixelSize(R.dimen.lock_scrent_info_view_min_margin_top);
        // A third card makes the list too tall, so the info area is shifted up until its top sits
        // at the minimum top margin: translation = margin − top.
        assertEquals(minMarginTop - infoArea.getTop(), infoArea.getTranslationY(), 0f);

        BaseCardView adView = new BaseCardView(activity, new NativeAd(1), "dl");
        tracker.addCard(new AdCardItem(adView));
        idle(1000);
        // The ad card goes first in the list, with its view wrapped in the row's container.
        assertSame(adView, ((ViewGroup) list().getChildAt(0)).getChildAt(0));
        // Showing the card made the ad view visible.
        assertEquals(View.VISIBLE, adView.getVisibility());
        // Removing type 2 leaves only the ad card, and the info area moves back to 0.
        tracker.notifyCardTypeRemoved(2);
        idle(1000);
        assertEquals(1, tracker.getCount());
        assertEquals(0f, infoArea.getTranslationY(), 0f);
    }

    /** Top and bottom on screen, in dp. */
    private float[] span(int id) {
        View view = controller.get().findViewById(id);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Dividing pixels by the display density gives dp.
        float density = view.getResources().getDisplayMetrics().density;
        return new float[] {location[1] / density, (location[1] + view.getHeight()) / density};
    }

    /**
     * A 360 × 640 dp xhdpi screen with native graphics, so layout and text measure as on a phone.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onAPhoneThePanelsPartsStayApartWhileTheListGrowsAndTheInfoAreaSlides() {
        // The label is enabled so it is laid out and takes its place in the order below.
        settings.edit().putBoolean("lock_screen_label_enabled", true).commit();
        start();
        // The panel's views in the order they are expected from top to bottom.
        int[] topToBottom = {R.id.lock_screen_current_time, R.id.lock_screen_week_day, R.id.lock_screen_label,
                R.id.lock_screen_charge_time_left, R.id.lock_screen_info_area_view, R.id.lock_screen_recycler_view,
                R.id.lock_screen_bottom_slide};
        int added = 0;
        // Checks after 0, 2 and 6 cards; added carries over between rounds, so each round adds
        // only the difference.
        for (int cards : new int[] {0, 2, 6}) {
            while (added < cards) {
                CardCountTracker.getInstance().addCard(card(2, "card " + added++));
            }
            idle(1000);
            for (int i = 1; i < topToBottom.length; i++) {
                // Each view's bottom must be at or above the next view's top, so none overlap.
                assertTrue(cards + " cards, view " + i, span(topToBottom[i - 1])[1] <= span(topToBottom[i])[0]);
            }
        }
        // Six cards made the info area slide up.
        assertTrue(controller.get().findViewById(R.id.lock_screen_info_area_view).getTranslationY() < 0);
        // The list holds more than it shows, so it can scroll one way or the other.
        assertTrue(list().canScrollVertically(1) || list().canScrollVertically(-1));
    }
}
