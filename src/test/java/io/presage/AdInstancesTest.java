/*
 * Tests AdInstance objects built by AdFactory's "format" controller, and the PresageActivity pages
 * that host them, with a local AdServer and a started SDK set up before each test. A receiver
 * registered for the SHOW, HIDE and CLICK actions records each one as the action suffix plus the
 * ad id. Each test either renders a built ad or launches PresageActivity with a page class and ad
 * JSON, then idles the main looper. It compares the broadcasts, the ManagedLayout windows, the
 * started activities and the ad events the server received.
 */
package io.presage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.presage.activities.PresageActivity;
import io.presage.activities.handlers.IconShortcutActivity;
import io.presage.activities.handlers.LaunchActivity;
import io.presage.ads.Ad;
import io.presage.ads.AdFactory;
import io.presage.ads.AdInstance;
import io.presage.bridge.AdBridge;
import io.presage.config.ChangKoehan;
import io.presage.helper.AdSessionListener;
import io.presage.server.AdServer;
import io.presage.views.ManagedLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The ad SDK's ad instances, their formats, and the activity that hosts the ad pages. */
@RunWith(RobolectricTestRunner.class)
public class AdInstancesTest {

  /**
   * Names the multi_webviews helper, which a launch_activity ad needs before its page will show
   * zones.
   */
  private static final String HELPER = "{\"name\":\"helper\",\"value\":\"multi_webviews\"}";
  private static final String ZONES = "{\"name\":\"zones\",\"value\":[{\"name\":\"page\",\"url\":\"http://h/page.html\"}]}";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> broadcasts = new ArrayList<>();
  private AdServer server;

  /**
   * Every ad built here has id ad1, campaign c1 and advert a1, so each broadcast reads "<ACTION>
   * ad1".
   */
  private static String ad(String format, String params, String actions) {
    return "{\"id\":\"ad1\",\"name\":\"n\",\"format\":{\"id\":\"1\",\"name\":\"" + format + "\"},\"campaign_id\":\"c1\","
        + "\"advert_id\":\"a1\",\"actions\":" + actions + ",\"finish\":[\"cancel\"],\"params\":[" + params + "]}";
  }

  @Before
  public void setUp() throws Exception {
    CoreRuntimeTest.reset();
    server = AdServer.start();
    CoreRuntimeTest.startSdk(server);
    IntentFilter filter = new IntentFilter("io.presage.ad.SHOW");
    filter.addAction("io.presage.ad.HIDE");
    filter.addAction("io.presage.ad.CLICK");
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Cutting the first 14 characters, "io.presage.ad.", leaves the bare action, so
        // "io.presage.ad.SHOW" with id ad1 is recorded as "SHOW ad1".
        broadcasts.add(intent.getAction().substring(14) + " " + intent.getStringExtra("id"));
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** The ad as the presenter builds it: the "format" controller with its flags 1 and 16. */
  private AdInstance build(Ad ad) {
    AdSessionListener host = new AdSessionListener();
    host.init(app, app.getPackageName());
    // Flags 1 and 16 combine to 17, which is the flags extra the launch test finds on the started
    // intent.
    return AdFactory.getInstance().create("format").addFlags(1).addFlags(16)
        .build(app, ChangKoehan.getInstance().getProcessBridge(), host.getPermissions(), ad, ad.getParams());
  }

  private static Intent page(Class<?> page, String ad) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PresageActivity.class)
        .putExtra(PresageActivity.EXTRA_PAGE, page.getName());
    // A null ad leaves out the "ad" extra, for the cases where a page must finish without an ad.
    return ad == null ? intent : intent.putExtra("ad", ad);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The ad layouts in windows of their own. */
  private List<View> overlays() {
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    List<View> views = new ArrayList<>(windows.getViews());
    // Other views in the window manager are dropped, so only ads shown in their own windows count.
    views.removeIf(view -> !(view instanceof ManagedLayout));
    return views;
  }

  @Test
  public void launchPageShowsTheAdsZonesUntilItPauses() throws Exception {
    build(Ad.parse(ad("launch_activity", HELPER + "," + ZONES, "[]"))).render();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals("format 17", started.getStringExtra("controller") + " " + started.getIntExtra("flags", 0));
    ActivityController<PresageActivity> page = Robolectric.buildActivity(PresageActivity.class, started).setup();
    PresageActivity activity = page.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    WebView zone = (WebView) ((ManagedLayout) content.getChildAt(0)).getView("page");
    assertEquals("http://h/page.html", shadowOf(zone).getLastLoadedUrl());
    // The SHOW broadcast and the shown event go out only after the looper idles.
    idle();
    assertEquals(List.of("SHOW ad1"), broadcasts);
    assertEquals(List.of("shown"), CoreRuntimeTest.adEvents(server, 1));

    // Pausing the launch page finishes it and sends HIDE for its ad.
    page.pause();
    idle();
    assertTrue(activity.isFinishing());
    assertEquals(List.of("SHOW ad1", "HIDE ad1"), broadcasts);
  }

  @Test
  public void iconPageShowsItsAdOverTheScreenAndFinishesAtOnce() throws Exception {
    PresageActivity activity = Robolectric.buildActivity(PresageActivity.class,
        page(IconShortcutActivity.class, ad("multi_webviews", ZONES, "[]"))).setup().get();
    // The icon page finishes during setup, yet its ad stays on screen in a window of its own.
    assertTrue(activity.isFinishing());
    ManagedLayout overlay = (ManagedLayout) overlays().get(0);
    WebView zone = (WebView) overlay.getView("page");
    assertEquals("http://h/page.html", shadowOf(zone).getLastLoadedUrl());

    AdBridge ad = (AdBridge) shadowOf(zone).getJavascriptInterface("ad");
    ad.dispatch("click");
    ad.dispatch("cancel");
    idle();
    assertTrue(overlays().isEmpty());
    assertEquals(List.of("SHOW ad1", "CLICK ad1", "HIDE ad1"), broadcasts);
    // Sorted types: one event per dispatched action plus the shown event.
    assertEquals(List.of("cancel", "click", "shown"), CoreRuntimeTest.adEvents(server, 3));
  }

  @Test
  public void executeFormatRunsEachNamedActionAndKeepsItsError() {
    // Runs AsyncTask work inline, so each action has finished and stored its result by the time
    // render returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // With no permissions declared, the send_ad_event action fails on INTERNET and keeps that
    // message under "action:report", while the home intent leaves null under "action:home".
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
    Ad ad = Ad.parse(ad("execute", "{\"name\":\"actions\",\"value\":[\"home\",\"report\",\"missing\"]}",
        "[{\"name\":\"home\",\"type\":\"intent\"},{\"name\":\"report\",\"type\":\"send_ad_event\"}]"));
    build(ad).render();
    assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    assertNull(ad.getValue("action:home", String.class));
    assertEquals("android.permission.INTERNET is not declared", ad.getValue("action:report", String.class));
    idle();
    assertEquals(List.of("HIDE ad1"), broadcasts);
  }

  @Test
  public void adOfAFormatWithoutAClassHidesAtOnce() {
    // Under this controller the webviews format has no class, so rendering shows nothing, sends
    // HIDE and starts no activity.
    AdInstance instance = build(Ad.parse(ad("webviews", ZONES, "[]")));
    instance.render();
    idle();
    assertFalse(instance.isShowing());
    assertEquals(List.of("HIDE ad1"), broadcasts);
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void pageWithoutItsAdOrHelperFinishesShowingNothing() {
    // A launch page without an ad, an icon page without an ad, a launch page whose ad lacks the
    // helper param, and a page class that is not a page each finish during setup.
    for (Intent intent : new Intent[] {page(LaunchActivity.class, null), page(IconShortcutActivity.class, null),
        page(LaunchActivity.class, ad("launch_activity", ZONES, "[]")), page(Object.class, null)}) {
      assertTrue(Robolectric.buildActivity(PresageActivity.class, intent).setup().get().isFinishing());
    }
    idle();
    assertEquals(List.of(), broadcasts);
    assertTrue(overlays().isEmpty());
  }
}
