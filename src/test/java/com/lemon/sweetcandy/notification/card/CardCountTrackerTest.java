/*
 * Robolectric tests of CardCountTracker, the singleton that gathers lock-screen cards and hands
 * them to one NotificationListener. setUp builds fresh singletons and creates MakingManager on a
 * plain activity. It then attaches the tracker to that activity with a listener that writes each
 * callback as a string into heard and keeps each delivered card in cards. Tests compare heard, the
 * Analytics log tag and the sweetcandy_settings preferences with expected values. The cases cover
 * notification cards fed through NotificationTakeOver, the notification-access guide card and the
 * stored conditions that decide whether it shows, refreshables run off the test thread on start,
 * ad card analytics, and which cards onStop removes or keeps for a later listener.
 */
package com.lemon.sweetcandy.notification.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.duapps.ad.entity.strategy.NativeAd;
import com.lemon.sweetcandy.MakingManager;
import com.lemon.sweetcandy.R;
import com.lemon.sweetcandy.ad.AdvertDataMgr;
import com.lemon.sweetcandy.ad.extra.BaseCardView;
import com.lemon.sweetcandy.notification.NotificationTakeOver;
import com.lemon.sweetcandy.notification.NotificationTakeOverTest;
import com.lemon.sweetcandy.notification.lockscreen.LockScreenTips;
import com.lemon.sweetcandy.notification.lockscreen.LockScreenTipsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CardCountTrackerTest {

    private static final String WHATSAPP = "com.whatsapp";
    private static final String TELEGRAM = "org.telegram.messenger";
    /**
     * One hour in milliseconds, for the time offsets written into the settings.
     */
    private static final long HOUR = 3600_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences the guide card's show conditions are read from; mode 0 is MODE_PRIVATE.
     */
    private final SharedPreferences settings = app.getSharedPreferences("sweetcandy_settings", 0);
    /**
     * Every listener callback in arrival order, as "card type data title: text position", "event
     * what data" or "removed type N".
     */
    private final List<String> heard = new ArrayList<>();
    private final List<CardItem> cards = new ArrayList<>();
    private final CardCountTracker.NotificationListener listener = new CardCountTracker.NotificationListener() {
        @Override
        public void onCardTypeRemoved(int type) {
            heard.add("removed type " + type);
        }

        @Override
        public void onCardNotification(CardItem card) {
            cards.add(card);
            heard.add("card " + card.getType() + " " + card.getData() + " " + card.getTitle() + ": "
                    + card.getText() + " " + card.getPosition());
        }

        @Override
        public void onCardEvent(int what, Object data) {
            heard.add("event " + what + " " + data);
        }
    };
    private Activity activity;
    private CardCountTracker tracker;

    @Before
    public void setUp() {
        NotificationTakeOverTest.resetSingletons();
        // A null static instance makes the next getInstance build a new object, so no cards or
        // state carry over from an earlier test.
        for (Class<?> c : new Class<?>[] {CardCountTracker.class, MakingManager.class, AdvertDataMgr.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // The host: MakingManager first, then the tracker attached to the activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Creates the MakingManager whose refreshables the tracker runs on start; later
        // getInstance calls return this same object.
        MakingManager.getInstance(activity);
        tracker = CardCountTracker.getInstance();
        tracker.setListener(listener);
        tracker.attachActivity(activity);
    }

    /**
     * The content intent's action is "open " plus the package, so a test can tell from the started
     * activity which notification was opened. The id is also the request code and is added to the
     * post time, so each id gets its own intent and time.
     */
    private StatusBarNotification sbn(String pkg, int id, String title, String text) {
        Notification n = new Notification.Builder(app, "c").setContentTitle(title).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(app, id, new Intent("open " + pkg), PendingIntent.FLAG_IMMUTABLE))
                .build();
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, n, UserHandle.CURRENT, null,
                System.currentTimeMillis() + id);
    }

    /**
     * Runs main-looper work that falls due within the next second; tests call it after each batch
     * of posts or removals.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Messages logged under the Analytics tag, oldest first.
     */
    private static List<String> analytics() {
        return ShadowLog.getLogsForTag("Analytics").stream().map(log -> log.msg).toList();
    }

    /**
     * The secure setting lists enabled notification listeners as flattened component names: an
     * entry under the app's own package counts as access granted, and an empty string as none.
     */
    private void setEnabledListeners(String flat) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", flat);
    }

    @Test
    public void notificationCardsFollowTheTakeOverListAndAClickOpensTheNotificationAndLeaves() {
        tracker.onStart();
        NotificationTakeOver takeOver = NotificationTakeOver.getInstance(app);
        takeOver.onNotificationPosted(sbn(WHATSAPP, 1, "Ann", "hi"));
        takeOver.onNotificationPosted(sbn(TELEGRAM, 2, "Bob", "yo"));
        idle();
        // Positions count notifications per package: the first post from each package arrives at
        // position 1, and this second post from the first package arrives at 2.
        takeOver.onNotificationPosted(sbn(WHATSAPP, 3, "Ann", "again"));
        idle();
        // Removing a notification reaches the listener as event 1 with its package, not as a
        // removed card type.
        takeOver.onNotificationRemoved(sbn(TELEGRAM, 2, "Bob", "yo"));
        idle();
        assertEquals(List.of("card 1 com.whatsapp Ann: hi 1", "card 1 org.telegram.messenger Bob: yo 1",
                "card 1 com.whatsapp Ann: again 2", "event 1 org.telegram.messenger"), heard);

        // The card for the second notification from the first package, at position 2.
        CardItem card = cards.get(2);
        card.onShow();
        // The click reports event 1 for its package, starts the notification's content intent,
        // logs a second Analytics entry after the show entry and finishes the activity.
        card.onClick();
        assertEquals("event 1 com.whatsapp", heard.get(4));
        assertEquals("open com.whatsapp", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(List.of("ls_nms com.whatsapp", "ls_nmc com.whatsapp"), analytics());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guideCardCountsItsShowAndItsClickTurnsTakeOverOn() {
        // A resolvable notification-listener settings screen is needed for the guide; without it
        // the guide stays hidden, as the first case of the next test checks.
        LockScreenTipsTest.addActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), "com.android.settings");
        // An open time at the epoch puts any protection period long past.
        settings.edit().putLong("open_time", 0).commit();
        tracker.onStart();
        // The guide arrives as type 3 with null data, at position 1.
        assertEquals(List.of("card 3 null See your messages here. Tap to turn on notification access: "
                + "Tap to turn on notification access 1"), heard);
        CardItem guide = cards.get(0);
        guide.onShow();
        // Each onShow adds one to noti_guide_show_count.
        assertEquals(1, settings.getInt("noti_guide_show_count", 0));

        // Access already granted: a toast, and the card goes.
        setEnabledListeners(app.getPackageName() + "/.Listener");
        guide.onClick();
        assertEquals(app.getString(R.string.lock_screen_notif_access_success_msg), ShadowToast.getTextOfLatestToast());
        // Event 3 with null data takes the guide card away.
        assertEquals("event 3 null", heard.get(1));
        assertFalse(activity.isFinishing());

        // No access: the system settings open and the lock screen is left.
        setEnabledListeners("");
        guide.onClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Opening the settings also stores take_over_recorded as true.
        assertTrue(settings.getBoolean("take_over_recorded", false));
        assertTrue(activity.isFinishing());
        LockScreenTips.dismiss();
    }

    /**
     * Starts from cleared settings holding only an open time two hours back plus at most one more
     * key, typed by the value (null adds none), then runs onStart and onStop. onStop's removal
     * events land in heard even when no card came, so get(0) has an entry either way; the key
     * doubles as the failure message.
     */
    private void assertGuide(boolean shows, String key, Object value) {
        // Opened two hours ago.
        SharedPreferences.Editor editor = settings.edit().clear().putLong("open_time", System.currentTimeMillis() - 2 * HOUR);
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value != null) {
            editor.putLong(key, (Long) value);
        }
        editor.commit();
        heard.clear();
        tracker.onStart();
        tracker.onStop();
        assertEquals(key, shows, heard.get(0).startsWith("card 3"));
    }

    @Test
    public void guideCardShowsOnlyWhenEveryConditionHolds() {
        long now = System.currentTimeMillis();
        // Each case sets one condition, and settings are cleared between cases; the resolver entry
        // and the listener setting stay until a later line changes them.
        assertGuide(false, "take-over unsupported", null);
        LockScreenTipsTest.addActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), "com.android.settings");
        assertGuide(true, "defaults", null);
        setEnabledListeners(app.getPackageName() + "/.Listener");
        // With access granted and take-over recorded, the guide stays hidden.
        assertGuide(false, "take_over_recorded", true);
        setEnabledListeners("");
        assertGuide(false, "noti_guide_closed", true);
        assertGuide(false, "noti_guide_switch_on", false);
        // Opened two hours ago: a 3-hour protect_time still hides the guide, while a 1-hour one
        // has run out.
        assertGuide(false, "protect_time", 3 * HOUR);
        assertGuide(true, "protect_time", HOUR);
        // Three shows so far hide it; two still allow another.
        assertGuide(false, "noti_guide_show_count", 3);
        assertGuide(true, "noti_guide_show_count", 2);
        // A last show 23 hours ago hides it; one 25 hours ago lets it show again.
        assertGuide(false, "last_noti_guide_show_time", now - 23 * HOUR);
        assertGuide(true, "last_noti_guide_show_time", now - 25 * HOUR);
    }

    @Test
    public void startRefreshesEveryRefreshableOnTheTaskExecutor() throws InterruptedException {
        // Copy-on-write, since the refreshables add to it from another thread.
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // The same refreshable is added twice, so reaching zero means each list entry ran, the
        // duplicate included.
        CountDownLatch refreshed = new CountDownLatch(2);
        Refreshable refreshable = () -> {
            threads.add(Thread.currentThread());
            refreshed.countDown();
        };
        MakingManager.getInstance(app).getRefreshables().addAll(List.of(refreshable, refreshable));
        tracker.onStart();
        assertTrue(refreshed.await(5, TimeUnit.SECONDS));
        // None of the runs happened on the test thread.
        assertFalse(threads.contains(Thread.currentThread()));
    }

    @Test
    public void adCardRecordsShowAndClicksWithPositionSourceAndOpenMethodUntilDestroyed() {
        BaseCardView view = new BaseCardView(activity, new NativeAd(7), "dl");
        AdCardItem ad = new AdCardItem(view);
        // With the count set to 3, each ad entry below logs 2.
        tracker.setCount(3);
        ad.onShow();
        assertEquals(View.VISIBLE, view.getVisibility());
        // Each show adds one to ad_show_count in the ad data preferences.
        assertEquals(1, app.getSharedPreferences("sweetcandy_ad_data", 0).getInt("ad_show_count", 0));
        // Without a tag the click is logged with the open method opcl; once tagged, it is logged
        // with the tag's value.
        view.performClick();
        view.setTag(R.id.tag_key_open_method, "btn");
        view.performClick();
        // A click on the ad card finishes the activity.
        assertTrue(activity.isFinishing());

        // A second ad card, built from NativeAd(1), logs its show with the "dl" name the first
        // card did not log.
        new AdCardItem(new BaseCardView(activity, new NativeAd(1), "dl")).onShow();
        ad.onDestroy();
        // After onDestroy, a click logs nothing more.
        view.performClick();
        assertEquals(List.of("ad_show 2 taboola", "ad_click opcl 2 taboola", "ad_click btn 2 taboola", "ad_show 2 dl"),
                analytics());
    }

    /**
     * A dynamic-proxy card where getData returns data, every int method returns type and
     * everything else returns null. So getPosition equals the type, which is why a type-2 card is
     * heard at position 2.
     */
    private static CardItem card(int type, String data) {
        return (CardItem) Proxy.newProxyInstance(CardItem.class.getClassLoader(), new Class<?>[] {CardItem.class},
                (proxy, method, args) -> method.getName().equals("getData") ? data
                        : method.getReturnType() == int.class ? type : null);
    }

    @Test
    public void stopRemovesAdGuideAndType2CardsAndOnlyTheLatestType2CardWaitsForAListener() {
        tracker.onStop();
        // Even with no cards, onStop reports event 4, event 3 and a removed type 2, in that order.
        assertEquals(List.of("event 4 null", "event 3 null", "removed type 2"), heard);

        heard.clear();
        // With no listener set, added cards wait to be delivered.
        tracker.setListener(null);
        tracker.addCard(card(2, "older"));
        tracker.addCard(card(2, "latest"));
        // Of these three cards, only "latest" is delivered; the older type-2 card and the type-1
        // card are not.
        tracker.addCard(card(1, "notification"));
        tracker.setListener(listener);
        tracker.onStart();
        // A second start delivers nothing more.
        tracker.onStart();
        assertEquals(List.of("card 2 latest null: null 2"), heard);
    }
}
