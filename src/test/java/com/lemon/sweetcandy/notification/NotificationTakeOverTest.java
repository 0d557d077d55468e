/*
 * Exercises the notification take-over. The monitor service passes posted and removed
 * notifications from whitelisted messaging apps to NotificationTakeOver, which delivers a
 * debounced list of at most two entries to its listeners. Static helpers turn the take-over on and
 * off through the notification-listener settings. Each test first clears the four singletons so
 * none keeps an earlier test's context or state, and startTakeOver then starts the service, marks
 * the take-over recorded and collects each delivered list as its string. Time passes only through
 * the paused main looper, so list delivery is checked by advancing it in exact steps.
 */
package com.lemon.sweetcandy.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.lemon.sweetcandy.AppSettings;
import com.lemon.sweetcandy.MakingManager;
import com.lemon.sweetcandy.notification.lockscreen.LockScreenTips;
import com.lemon.sweetcandy.notification.lockscreen.LockScreenTipsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTakeOverTest {

    private static final String WHATSAPP = "com.whatsapp";
    private static final String TELEGRAM = "org.telegram.messenger";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each delivered list as its toString, in delivery order.
     */
    private final List<String> lists = new ArrayList<>();
    private SweetCandyNotificationMonitorService service;

    /** Clears the singletons that keep an earlier test's context. */
    public static void resetSingletons() {
        for (Class<?> c : new Class<?>[] {NotificationTakeOver.class, AppSettings.class, LockScreenTips.class, MakingManager.class}) {
            // Each of these classes holds its singleton in a static field named instance; nulling
            // it makes the next getInstance build a fresh one.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    @Before
    public void setUp() {
        resetSingletons();
    }

    private void startTakeOver() {
        service = Robolectric.setupService(SweetCandyNotificationMonitorService.class);
        // Posts are dropped while the take-over is not recorded, as the second test shows.
        AppSettings.getInstance(app).setTakeOverRecorded(true);
        NotificationTakeOver.getInstance(app).addListener(list -> lists.add(list.toString()));
    }

    private StatusBarNotification sbn(String pkg, int id, String title, String text, int flags) {
        // Channel c; title and text may be null so the filter can be tested.
        Notification n = new Notification.Builder(app, "c").setContentTitle(title).setContentText(text).build();
        n.flags |= flags;
        // The package also serves as op package; tag and override group key are null and uid and
        // pid are 0. The post time equals id, so a higher id is a later post.
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, n, UserHandle.CURRENT, null, id);
    }

    private void post(String pkg, int id, String title, String text) {
        service.onNotificationPosted(sbn(pkg, id, title, text, 0));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void setEnabledListeners(String flat) {
        // Writes the colon-separated component list that Android keeps for granted
        // notification-listener access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", flat);
    }

    @Test
    public void serviceHandsPostedAndRemovedNotificationsOnAfterDebounce() {
        startTakeOver();
        post(WHATSAPP, 1, "Ann", "hi");
        post(TELEGRAM, 2, "Bob", "yo");
        // After 999 ms nothing is delivered, and 1 ms more delivers both posts in one list: a 1000
        // ms debounce.
        idle(999);
        assertEquals(List.of(), lists);
        idle(1);
        assertEquals(List.of("[notification:com.whatsapp, hi, notification:org.telegram.messenger, yo]"), lists);
        // The stats preferences count the two accepted posts under this key.
        assertEquals(2, app.getSharedPreferences("sweetcandy_notification_stats", 0).getInt("count_4", 0));

        // Removal matches package and id together: TELEGRAM with id 1 removes nothing, though
        // WHATSAPP has an id 1.
        service.onNotificationRemoved(sbn(TELEGRAM, 1, "Bob", "other app, same id", 0));
        service.onNotificationRemoved(sbn(TELEGRAM, 2, "Bob", "yo", 0));
        idle(1000);
        // The second delivered list keeps only the WHATSAPP entry.
        assertEquals("[notification:com.whatsapp, hi]", lists.get(1));
    }

    @Test
    public void keepsOnlyRecordedClearableTitledWhitelistedOnesOnePerAppAtMostTwo() {
        startTakeOver();
        // Each of the five posts below fails one rule: not recorded, off the whitelist, no title,
        // no text, or ongoing.
        AppSettings.getInstance(app).setTakeOverRecorded(false);
        post(WHATSAPP, 1, "Ann", "take-over not recorded");
        AppSettings.getInstance(app).setTakeOverRecorded(true);
        post("com.example.other", 2, "Ann", "off the whitelist");
        post(WHATSAPP, 2, null, "no title");
        post(WHATSAPP, 3, "no text", null);
        service.onNotificationPosted(sbn(WHATSAPP, 4, "Ann", "ongoing", Notification.FLAG_ONGOING_EVENT));
        idle(1000);
        // When every post was rejected, no list is delivered at all.
        assertEquals(List.of(), lists);

        post(TELEGRAM, 5, "Bob", "yo");
        post(WHATSAPP, 6, "Ann", "first");
        // The later WHATSAPP post replaces the earlier one, so each app keeps one entry.
        post(WHATSAPP, 7, "Ann", "second");
        idle(1000);
        // A third app pushes out TELEGRAM, the oldest by post time, leaving two entries, oldest
        // first.
        post("jp.naver.line.android", 8, "Cy", "hey");
        idle(1000);
        assertEquals(List.of("[notification:org.telegram.messenger, yo, notification:com.whatsapp, second]",
                "[notification:com.whatsapp, second, notification:jp.naver.line.android, hey]"), lists);
    }

    @Test
    public void removedAppLosesItsEntryButAnUpdateKeepsIt() {
        List<BroadcastReceiver> onCaller = new ArrayList<>();
        // The first getInstance fixes the singleton's context; the wrapper records any receiver
        // registered directly on it.
        NotificationTakeOver.getInstance(new ContextWrapper(app) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                onCaller.add(receiver);
                return super.registerReceiver(receiver, filter);
            }
        });
        // No receiver is registered on the wrapper, yet the package-removed broadcast sent through
        // app below still reaches the take-over.
        assertEquals(List.of(), onCaller);
        // getInstance(app) inside returns the instance made above, since nothing reset it in
        // between.
        startTakeOver();
        post(WHATSAPP, 1, "Ann", "hi");
        post(TELEGRAM, 2, "Bob", "yo");
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + WHATSAPP));
        // A removal with EXTRA_REPLACING is an update, so WHATSAPP keeps its entry and the first
        // list still has both.
        app.sendBroadcast(new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
        idle(1000);
        // A plain removal drops the WHATSAPP entry.
        app.sendBroadcast(removed);
        idle(1000);
        assertEquals(List.of("[notification:com.whatsapp, hi, notification:org.telegram.messenger, yo]",
                "[notification:org.telegram.messenger, yo]"), lists);
    }

    @Test
    public void openSendsTheContentIntentOrLaunchesTheApp() {
        StatusBarNotification withIntent = sbn(WHATSAPP, 1, "Ann", "hi", 0);
        // With a content intent set, open sends it, which starts the chat.OPEN activity.
        withIntent.getNotification().contentIntent = PendingIntent.getActivity(app, 0,
                new Intent("chat.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        new LocalNotification(app, withIntent).open(app);
        assertEquals("chat.OPEN", shadowOf(app).getNextStartedActivity().getAction());

        // Without one, open falls back to the package's launcher activity, started with
        // FLAG_ACTIVITY_NEW_TASK, which a non-activity context needs.
        LockScreenTipsTest.addActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(WHATSAPP), WHATSAPP);
        new LocalNotification(app, sbn(WHATSAPP, 2, "Ann", "hi", 0)).open(app);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(WHATSAPP + ".Main", launched.getComponent().getClassName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void enablingWithoutAccessOpensListenerSettingsAndTheTip() {
        // With no activity resolving the listener-settings action, enabling returns false, records
        // nothing and starts nothing.
        assertFalse(NotificationTakeOver.setTakeOverEnabled(app, true));
        assertFalse(AppSettings.getInstance(app).isTakeOverRecorded());
        assertNull(shadowOf(app).getNextStartedActivity());

        LockScreenTipsTest.addActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), "com.android.settings");

        // Once settings can be resolved, enabling returns true, opens them as a new task and
        // records the take-over.
        assertTrue(NotificationTakeOver.setTakeOverEnabled(app, true));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(AppSettings.getInstance(app).isTakeOverRecorded());
        // Recording alone does not make the take-over active without listener access.
        assertFalse(NotificationTakeOver.isTakeOverActive(app));
        // One guide tip window is shown, counted after 500 ms of looper time.
        assertEquals(1, LockScreenTipsTest.windowsAfter(500).size());
        // Dismissing the static tip keeps its window out of later tests.
        LockScreenTips.dismiss();
    }

    @Test
    public void enablingWithoutAccessShowsTheGuideThroughTheHostsDisplayer() {
        LockScreenTipsTest.addActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), "com.android.settings");
        List<Context> shown = new ArrayList<>();
        // With a host displayer set, the guide goes to it with the app context, and neither
        // settings nor the tip window are opened.
        MakingManager.getInstance(app).setAdDisplayer(shown::add);
        assertTrue(NotificationTakeOver.setTakeOverEnabled(app, true));
        assertEquals(List.of(app), shown);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, LockScreenTipsTest.windowsAfter(500).size());
    }

    @Test
    public void enablingWithAccessReturnsFalseAndDisablingAnActiveTakeOverIsRecorded() {
        LockScreenTipsTest.addActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), "com.android.settings");
        // Granting listener access to this package makes the take-over active as soon as it is
        // recorded.
        setEnabledListeners(app.getPackageName() + "/.Listener");

        // With access already granted, enabling returns false and opens no settings, yet the
        // take-over becomes active.
        assertFalse(NotificationTakeOver.setTakeOverEnabled(app, true));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(NotificationTakeOver.isTakeOverActive(app));

        // Disabling returns false whether or not the take-over was active, and stores the
        // last-disabled flag.
        assertFalse(NotificationTakeOver.setTakeOverEnabled(app, false));
        assertFalse(NotificationTakeOver.isTakeOverActive(app));
        assertFalse(NotificationTakeOver.setTakeOverEnabled(app, false));
        assertTrue(app.getSharedPreferences("sweetcandy_settings", 0).getBoolean("take_over_last_disabled", false));
        // The three calls leave exactly two Analytics log lines, in this order.
        assertEquals(List.of("ls_gc ls_gnfo", "ls_gc ls_gnfc"),
                ShadowLog.getLogsForTag("Analytics").stream().map(log -> log.msg).toList());
    }

    @Test
    public void accessCountsAnyListenerOfThisPackageIgnoringCase() {
        // Entries are colon-separated; one without a slash is skipped, and another package's
        // listener does not count.
        setEnabledListeners("com.other/.Listener:not a component");
        assertFalse(NotificationAccessChecker.isListenerEnabled(app));
        // The upper-case entry counts because the package comparison ignores case.
        setEnabledListeners("com.other/.Listener:COM.VALVATEC.CHECKER/x.Y");
        assertTrue(NotificationAccessChecker.isListenerEnabled(app));
    }
}
