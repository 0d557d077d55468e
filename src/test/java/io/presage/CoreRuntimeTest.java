/*
 * Covers the SDK core: ChangKoehan initialisation, PrecacheLog flushing, crash report sending, the
 * PresageProvider URIs, ActivityTracker callbacks and ContextHelper. The static helpers are shared
 * with the other SDK tests. reset nulls the singleton fields of ChangKoehan and PresageDatabase
 * and sets the secure ANDROID_ID. startSdk initialises the app process and points its URLs at the
 * server. adEvents waits for ad_event posts and returns their sorted types. Each test here resets
 * first and starts its own AdServer.
 */
package io.presage;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import io.presage.cache.ContextHelper;
import io.presage.cache.PrecacheLog;
import io.presage.cache.PrecacheLog.EventType;
import io.presage.cache.PrecacheLog.PrecacheEvent;
import io.presage.config.ChangKoehan;
import io.presage.config.ChoiBounge;
import io.presage.config.RequestHeaders;
import io.presage.lifecycle.ActivityListener;
import io.presage.lifecycle.ActivityTracker;
import io.presage.long_.crash.CrashReport;
import io.presage.long_.crash.CrashReportSender;
import io.presage.provider.PresageProvider;
import io.presage.provider.PresageProvider.UriType;
import io.presage.server.AdServer;
import io.presage.storage.PresageDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The ad SDK's core runtime, started as a host app starts it, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoreRuntimeTest {

  /**
   * Written as the secure ANDROID_ID; tests expect it back as the advertising id, the User header
   * and a crash report's aaid.
   */
  public static final String DEVICE_ID = "device-7";

  private final Application app = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = app.getContentResolver();
  private final List<String> calls = new CopyOnWriteArrayList<>();
  private AdServer server;

  /** Clears the SDK's cached singletons and gives the device an id. */
  public static void reset() throws Exception {
    // Nulling each static "instance" field makes the next getInstance build a fresh object, so
    // state from an earlier test cannot leak in.
    for (Class<?> type : new Class<?>[] {ChangKoehan.class, PresageDatabase.class}) {
      Field instance = type.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
  }

  /** Inits the SDK as a host does and points it at the stand-in; waits for onInitialized. */
  public static void startSdk(AdServer server) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    // The third argument runs once initialisation completes, releasing the latch that the await
    // below waits on for up to ten seconds.
    ChangKoehan.getInstance().init(RuntimeEnvironment.getApplication(), ChangKoehan.BenimaruNikaido.APP_PROCESS, done::countDown);
    ChangKoehan.getInstance().setUrls(Collections.singletonList(server.baseUrl()));
    assertTrue(done.await(10, SECONDS));
  }

  /** The types of the ad events the stand-in received, sorted; waits for count of them. */
  public static List<String> adEvents(AdServer server, int count) throws Exception {
    List<String> types = new ArrayList<>();
    // await returns once count ad_event requests arrive or the 10000 ms wait ends. The types are
    // sorted so the order of posting does not matter.
    for (AdServer.Request request : server.await("ad_event", count, 10000)) {
      types.add(request.json().getJSONObject("content").getString("type"));
    }
    Collections.sort(types);
    return types;
  }

  @Before
  public void setUp() throws Exception {
    reset();
    server = AdServer.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** Inits the SDK as a host does, points it at the stand-in and waits for onInitialized. */
  private void initSdk() throws Exception {
    ChangKoehan sdk = ChangKoehan.getInstance();
    CountDownLatch done = new CountDownLatch(1);
    // The ad-id service is missing under the test host, so the device id stands in for it.
    sdk.init(app, ChangKoehan.BenimaruNikaido.APP_PROCESS, () -> {
      // Records the init flag, the advertising id, and whether the callback ran on a thread with
      // no Looper; "true" there means it was not the main thread.
      calls.add(sdk.isInitialized() + " " + sdk.getAdvertisingId() + " " + (Looper.myLooper() == null));
      done.countDown();
    });
    sdk.setUrls(Collections.singletonList(server.baseUrl()));
    assertTrue(done.await(10, SECONDS));
  }

  @Test
  public void initUsesTheDeviceIdWithoutAdIdServiceAndRunsOnce() throws Exception {
    initSdk();
    assertEquals(Arrays.asList("true " + DEVICE_ID + " true"), calls);
    ChoiBounge bridge = ChangKoehan.getInstance().getProcessBridge();
    // A second init, even for another process kind, keeps the same bridge and never runs its
    // callback, so calls stays at one entry.
    ChangKoehan.getInstance().init(app, ChangKoehan.BenimaruNikaido.SERVICE_PROCESS, () -> calls.add("again"));
    assertSame(bridge, ChangKoehan.getInstance().getProcessBridge());
    // getUrl joins the base URL and the route name with a slash.
    assertEquals(server.baseUrl() + "/ad_sync", bridge.getUrl("ad_sync"));
    assertEquals(1, calls.size());
  }

  @Test
  public void precacheLogFlushesItsCollapsedEventsWithTheBaseRequestThenEmpties() throws Exception {
    initSdk();
    PrecacheLog log = new PrecacheLog();
    log.addEvent(new PrecacheEvent(EventType.SHOW));
    // An event added while debug is off is not kept.
    assertEquals(0, log.toJson().getJSONArray("content").length());
    ChangKoehan.getInstance().setDebugEnabled(true);
    // Seven events are reduced to five: the two LOADs become one and the two CAN_SHOW true events
    // become one, while CAN_SHOW false and both SHOWs are kept.
    for (PrecacheEvent event : Arrays.asList(new PrecacheEvent(EventType.LOAD), new PrecacheEvent(EventType.LOAD),
        new PrecacheEvent(true), new PrecacheEvent(true), new PrecacheEvent(false),
        new PrecacheEvent(EventType.SHOW), new PrecacheEvent(EventType.SHOW))) {
      log.addEvent(event);
    }
    log.flush();

    AdServer.Request sent = server.await("precache_log", 1, 10000).get(0);
    JSONObject body = sent.json();
    JSONArray content = body.getJSONArray("content");
    StringBuilder kept = new StringBuilder();
    for (int i = 0; i < content.length(); i++) {
      kept.append(content.getJSONObject(i).getString("type")).append(content.getJSONObject(i).optString("return_canshow")).append(' ');
    }
    assertEquals("LOAD CAN_SHOWtrue CAN_SHOWfalse SHOW SHOW ", kept.toString());
    // The flushed body carries the base request fields: build 113 and the publisher key 100001.
    assertEquals(113, body.getInt("build"));
    assertEquals("100001", body.getJSONArray("apps_publishers").getString(0));
    assertEquals("2.1.13-partner/100001/" + Build.VERSION.RELEASE, sent.header("User-Agent"));
    assertEquals(DEVICE_ID, sent.header("User"));
    // A flush empties the log.
    assertEquals(0, log.toJson().getJSONArray("content").length());

    for (int i = 0; i < 30; i++) {
      log.addEvent(new PrecacheEvent(EventType.SHOW));
    }
    // Thirty SHOW events leave 21 entries in the content.
    assertEquals(21, log.toJson().getJSONArray("content").length());
  }

  private static CrashReport crash(String message, String className) {
    return new CrashReport("1.0", "Pixel", "15", "java.lang.IllegalStateException", "detail", message,
        Collections.singletonList(new StackTraceElement(className, "run", "Code.java", 12)));
  }

  @Test
  public void crashReportsThatConcernTheSdkArePostedToTheStoredEndpoint() throws Exception {
    // The sender reads its endpoint from the "crash_report" shared preferences.
    app.getSharedPreferences("crash_report", Context.MODE_PRIVATE).edit()
        .putString("crash_report", server.url("crash_report")).commit();
    new CrashReportSender(app).sendReports(
        Arrays.asList(crash("sdk failed", "io.presage.config.ChoiBounge"), crash("app failed", "com.example.Main")),
        app.getPackageName(), app);

    JSONArray sent = new JSONArray(server.await("crash_report", 1, 10000).get(0).body);
    // Only the report whose stack frame belongs to an io.presage class is sent; the report from
    // com.example.Main is left out.
    assertEquals(1, sent.length());
    JSONObject report = sent.getJSONObject(0);
    assertEquals("sdk failed 100001 " + DEVICE_ID + " " + app.getPackageName(), report.getString("message") + " "
        + report.getString("api_key") + " " + report.getString("aaid") + " " + report.getString("package_name"));
    assertTrue(report.getString("stacktrace").contains("io.presage.config.ChoiBounge.run"));
  }

  private String read(UriType type, String column, String selection, String... args) {
    try (Cursor cursor = resolver.query(PresageProvider.buildUri(type, PresageProvider.getAuthority(app)), null,
        selection, args, null)) {
      // Gives the last row's column value, "/" and the row count, so "25/1" means one row holding
      // 25; an empty result gives "none".
      return cursor.moveToLast() ? cursor.getString(cursor.getColumnIndex(column)) + "/" + cursor.getCount() : "none";
    }
  }

  private static ContentValues values(String... pairs) {
    ContentValues values = new ContentValues();
    // Reads the strings as key and value pairs, so it needs an even number of them.
    for (int i = 0; i < pairs.length; i += 2) {
      values.put(pairs[i], pairs[i + 1]);
    }
    return values;
  }

  @Test
  public void providerAnswersBuildVersionProfigValuesAndTheApiKeyTable() {
    String authority = PresageProvider.getAuthority(app);
    assertEquals("com.valvatec.checker.presage", authority);
    assertEquals("113/1", read(UriType.SDK_BUILD, "sdkbuild", null));

    Uri timeout = PresageProvider.buildUri(UriType.ADS_TIMEOUT, authority);
    assertEquals(1, resolver.update(timeout, values("k", "ads_timeout", "v", "20"), null, null));
    // A second update for the same key replaces the row rather than adding one, leaving one row
    // with 25.
    resolver.update(timeout, values("k", "ads_timeout", "v", "25"), null, null);
    assertEquals("25/1", read(UriType.ADS_TIMEOUT, "v", null));

    Uri apiKeys = PresageProvider.buildUri(UriType.APIKEY, authority);
    resolver.update(apiKeys, values("package", "com.other", "apikey", "7", "update_time", "1"), null, null);
    // API key rows are keyed by package, so the later key 8 replaces 7 in the single com.other
    // row.
    resolver.update(apiKeys, values("package", "com.other", "apikey", "8", "update_time", "2"), null, null);
    assertEquals("8/1", read(UriType.APIKEY, "apikey", "package = ?", "com.other"));
    assertEquals(1, resolver.delete(apiKeys, "package = ?", new String[] {"com.other"}));
    // Every header build writes the app's own row.
    new RequestHeaders(app).getAuthHeaders();
    assertEquals("100001/1", read(UriType.APIKEY, "apikey", null));

    // Clearing the profig table also removes the ads_timeout value stored through its own URI.
    resolver.delete(PresageProvider.buildUri(UriType.PROFIG, authority), null, null);
    assertEquals("none", read(UriType.ADS_TIMEOUT, "v", null));
  }

  @Test
  public void providerUriNotMatchedGivesNoCursorAndChangesNoRow() {
    Uri unknown = Uri.parse("content://" + PresageProvider.getAuthority(app) + "/unknown");
    // An unmatched path gives a null cursor, and update and delete report zero rows.
    assertNull(resolver.query(unknown, null, null, null, null));
    assertEquals(0, resolver.update(unknown, values("k", "aaid", "v", "x"), null, null));
    assertEquals(0, resolver.delete(unknown, null, null));
    assertEquals("none", read(UriType.AAID, "v", null));
  }

  private void track() {
    // Each callback is recorded with the activity's class name; onActivityEntered may get a null
    // activity.
    new ActivityTracker(app, new ActivityListener() {
      @Override
      public void onLastActivityStopped(Activity activity) {
        calls.add("stopped " + activity.getLocalClassName());
      }

      @Override
      public void onActivityEntered(Activity activity) {
        calls.add("entered " + (activity == null ? null : activity.getLocalClassName()));
      }

      @Override
      public void onHomeKeyPressed(Activity activity) {
        calls.add("home " + activity.getLocalClassName());
      }
    }).start();
  }

  @Test
  public void activityTrackerReportsEntryTheHomeKeyAndTheLastStop() {
    track();
    // Starting the tracker first reports an entry with no activity, then the new activity's entry.
    ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
    // A close-system-dialogs broadcast whose reason is "homekey" is reported as a home key press
    // on the current activity.
    app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
    shadowOf(Looper.getMainLooper()).idle();
    // Stopping the only activity reports it as the last one stopped.
    screen.pause().stop();
    assertEquals(Arrays.asList("entered null", "entered android.app.Activity", "home android.app.Activity",
        "stopped android.app.Activity"), calls);
  }

  @Test
  public void storedLaunchOptOutSuppressesTheEntry() {
    ContentValues optOut = values("k", "launch_optin");
    // Stores false under launch_optin, so the tracker reports only its initial null entry and not
    // the real activity's entry.
    optOut.put("v", false);
    resolver.update(PresageProvider.buildUri(UriType.LAUNCH_OPTIN, PresageProvider.getAuthority(app)), optOut, null, null);
    track();
    Robolectric.buildActivity(Activity.class).setup();
    assertEquals(Arrays.asList("entered null"), calls);
  }

  private static Bundle tracker(String packageName, long timestamp, String type) {
    Bundle extras = new Bundle();
    extras.putString("package", packageName);
    extras.putLong("ipTrackerTimestamp", timestamp);
    extras.putString("ipTrackerType", type);
    return extras;
  }

  @Test
  public void ipTrackerBundlesOfThisPackageAreStored() {
    DataDBHelper db = new DataDBHelper(app);
    // The return value does not say whether a row was stored: the upper-cased name and the app's
    // own package both store rows, while com.other stores none.
    assertTrue(ContextHelper.handleIpTrackerBundle(app, db, tracker("COM.VALVATEC.CHECKER", 5, "Wifi")));
    assertFalse(ContextHelper.handleIpTrackerBundle(app, db, tracker(app.getPackageName(), 6, "No_Connection")));
    assertFalse(ContextHelper.handleIpTrackerBundle(app, db, tracker("com.other", 7, "Wifi")));
    List<String> stored = new ArrayList<>();
    // Rows are ordered by timestamp; column 0 holds the timestamp and column 1 the connection
    // type.
    try (Cursor rows = db.getReadableDatabase().query("iptracker", null, null, null, null, null, "timestamp")) {
      while (rows.moveToNext()) {
        stored.add(rows.getLong(0) + " " + rows.getString(1));
      }
    }
    assertEquals(Arrays.asList("5 Wifi", "6 No_Connection"), stored);

    // An Activity and the Application both resolve to the app, while a plain ContextWrapper
    // resolves to null.
    assertSame(app, ContextHelper.resolveApplication(Robolectric.buildActivity(Activity.class).get()));
    assertSame(app, ContextHelper.resolveApplication(app));
    assertNull(ContextHelper.resolveApplication(new ContextWrapper(app)));
  }
}
