/*
 * Tests the ad controller ChinGentsai and AdPresenter against a local AdServer started before each
 * test, after CoreRuntimeTest.reset clears the SDK singletons. Most tests call init to start the
 * SDK and build a controller, register campaign c1 with catalogue, then load, show, serve an
 * interstitial or check the EULA. A dynamic proxy records each listener callback's name and
 * arguments in calls, and until pumps the main looper until enough are heard. Assertions compare
 * those callbacks, files under presage/cached, views in the window manager and the JSON bodies the
 * server received per route.
 */
package io.presage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import io.presage.activities.PresageActivity;
import io.presage.adcontrol.AdPresenter;
import io.presage.ads.AdLoader;
import io.presage.bridge.AdBridge;
import io.presage.callbacks.StatusListener;
import io.presage.config.ChangKoehan;
import io.presage.formats.WebViewFormat;
import io.presage.helper.AdSessionListener;
import io.presage.server.AdServer;
import io.presage.views.ManagedLayout;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The ad controller and the presenter, against the ad-server stand-in's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Written by the proxy on whatever thread calls the listener and read by the test thread while
   * it polls, hence a copy-on-write list.
   */
  private final List<String> calls = new CopyOnWriteArrayList<>();
  /** Hears every callback of AdListener, Listener and StatusListener. */
  private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {AdListener.class, Listener.class, StatusListener.class},
      (proxy, method, args) -> calls.add(method.getName() + (args == null ? "" : Arrays.toString(args))));
  private AdServer server;
  /**
   * Stays null until init, except in tests that build it themselves to check behaviour without a
   * started SDK.
   */
  private ChinGentsai ads;

  /**
   * Builds one ad's JSON with campaign c1, advert id "a" plus the given id (so "ad1" gives
   * "aad1"), finish list ["cancel"], and the raw actions and params text spliced in unquoted, so
   * both must already be valid JSON.
   */
  private static JSONObject ad(String id, String format, String params, String actions) throws Exception {
    return new JSONObject("{\"id\":\"" + id + "\",\"name\":\"n\",\"format\":{\"id\":\"1\",\"name\":\"" + format
        + "\"},\"campaign_id\":\"c1\",\"advert_id\":\"a" + id + "\",\"actions\":" + actions + ",\"finish\":[\"cancel\"],\"params\":[" + params + "]}");
  }

  /**
   * A zones param with a single zone named "page"; ManagedLayout.getView("page") later finds the
   * WebView built for it.
   */
  private static String zone(String url) {
    return "{\"name\":\"zones\",\"value\":[{\"name\":\"page\",\"url\":\"" + url + "\"}]}";
  }

  @Before
  public void setUp() throws Exception {
    // Runs before the server starts so that every test gets fresh ChangKoehan and PresageDatabase
    // instances and the fixed device id.
    CoreRuntimeTest.reset();
    server = AdServer.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private void init() throws Exception {
    // Blocks until the SDK reports itself initialised, so the controller built next sees a started
    // SDK with its URLs set to this server.
    CoreRuntimeTest.startSdk(server);
    ads = new ChinGentsai(app, new AdSessionListener());
  }

  /** Campaign c1: a multi-webview overlay whose zone shows its asset; its other asset's path leaves the cache. */
  private void catalogue() throws Exception {
    // putFile returns the URL the server serves the file at; that URL is both the zone's page and
    // an asset to precache.
    String page = server.putFile("c1/page.html", "<p>ad</p>".getBytes());
    server.addCampaign("c1", "a1", ad("ad1", "multi_webviews", zone(page), "[]"), page, server.url("../../../../x.png"));
  }

  /** Runs the main looper until the listener heard count calls. */
  private List<String> until(int count) throws Exception {
    // Up to 500 rounds of 20 ms, about ten seconds, so work finished on background threads has
    // time to post onto the main looper. With count 0 the loop never runs and only the final idle
    // happens.
    for (int i = 0; i < 500 && calls.size() < count; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // One more idle runs anything posted during the last sleep. The live list is returned, so
    // callbacks heard later still appear in it.
    shadowOf(Looper.getMainLooper()).idle();
    return calls;
  }

  private List<View> overlays() {
    // The shadow lists every view the SDK added through WindowManager, which is where the overlays
    // live. The copy keeps the returned list from changing as views are removed.
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    return new ArrayList<>(windows.getViews());
  }

  @Test
  public void loadAdsPrecachesTheServersCampaignsAndFlushesTheDebugLogAfterEachSync() throws Exception {
    init();
    catalogue();
    File cached = new File(app.getFilesDir(), "presage/cached");
    // A leftover campaign folder makes the first sync report "old" as cached, and the sync then
    // removes it.
    new File(cached, "old/a0").mkdirs();
    // Debug mode makes the precache log collect events and send them, which the precache_log check
    // at the end waits for.
    ChangKoehan.getInstance().setDebugEnabled(true);
    // With a zero interval, each load syncs again instead of reusing the last sync, so a second
    // ad_sync request exists.
    ChangKoehan.getInstance().setAdSyncIntervalSeconds(0);
    ads.loadAds(8, (AdListener) listener);
    assertEquals(List.of("onAdLoaded"), until(1));
    // Cached files sit under cached/<campaign>/<advert>/files/ followed by the file's path on the
    // server.
    assertTrue(new File(cached, "c1/a1/files/c1/page.html").exists());
    // The sync drops the old campaign after it starts the preload, so it may still be there.
    for (int i = 0; i < 100 && new File(cached, "old").exists(); i++) {
      Thread.sleep(20);
    }
    assertEquals(List.of("c1"), Arrays.asList(cached.list()));
    JSONObject sync = server.requests("ad_sync").get(0).json().getJSONObject("content");
    // 8 is clamped to the maximum, 1.
    assertEquals("load [\"old\"] 1", sync.get("ad_sync_type") + " " + sync.get("cached") + " " + sync.get("ads_to_precache"));
    // adEvents waits for one ad_event post, and its type records that the campaign finished
    // loading.
    assertEquals(List.of("loaded"), CoreRuntimeTest.adEvents(server, 1));

    ads.loadAdsWithDefaults((AdListener) listener);
    until(2);
    // The second sync lists c1, the campaign that the first load left in the cache.
    assertEquals("[\"c1\"]", server.requests("ad_sync").get(1).json().getJSONObject("content").get("cached").toString());
    assertEquals("LOAD", server.await("precache_log", 1, 10000).get(0).json().getJSONArray("content")
        .getJSONObject(0).getString("type"));
  }

  @Test
  public void loadAdsReportsNoCampaignsAndAFullLoadWindow() throws Exception {
    init();
    // With at most one load allowed, three load calls produce two callbacks and a single ad_sync
    // request.
    ChangKoehan.getInstance().setMaxLoads(1);
    ads.loadAds(0, (AdListener) listener);
    ads.loadAds(1, (AdListener) listener);
    ads.loadAds(1, (AdListener) listener);
    List<String> heard = new ArrayList<>(until(2));
    // Sorted so the assertion does not depend on the order in which the two callbacks arrive.
    Collections.sort(heard);
    assertEquals(List.of("onAdError[3]", "onAdNotAvailable[1, Other reasons]"), heard);
    assertEquals(1, server.requests("ad_sync").size());
  }

  @Test
  public void showAdPresentsTheFirstCachedAdFromItsFilesAndRelaysItsCallbacks() throws Exception {
    init();
    catalogue();
    ads.loadAds(1, (AdListener) listener);
    until(1);
    ads.showAd((AdListener) listener);
    // Waits for three callbacks: the load's onAdLoaded, then onAdAvailable and onAdDisplayed from
    // the show.
    until(3);
    ManagedLayout overlay = (ManagedLayout) overlays().get(0);
    WebView zone = (WebView) overlay.getView("page");
    // The zone loads the precached copy from the app's files directory, not the server URL it was
    // listed with.
    assertEquals("file://" + app.getFilesDir() + "/presage/cached/c1/a1/files/c1/page.html",
        shadowOf(zone).getLastLoadedUrl());
    ((AdBridge) shadowOf(zone).getJavascriptInterface("ad")).dispatch("cancel");
    assertEquals(List.of("onAdLoaded", "onAdAvailable", "onAdDisplayed", "onAdClosed"), until(4));
    assertTrue(overlays().isEmpty());
  }

  @Test
  public void showAdOfACachedCampaignWhoseSyncListsNoFilesShowsItWithoutANotAvailable() throws Exception {
    init();
    catalogue();
    ads.loadAds(1, (AdListener) listener);
    until(1);
    ChangKoehan.getInstance().setAdSyncIntervalSeconds(0);
    String answer = new JSONObject().put("ad", new JSONArray().put(ad("ad1", "multi_webviews", zone("http://h/p.html"), "[]"))).toString();
    // The show-time sync, forced by the zero interval, now lists the same ad with an http zone and
    // no files. The show must still succeed with no onAdNotAvailable.
    server.route("ad_sync", request -> new AdServer.Answer(200, answer));
    ads.showAd((AdListener) listener);
    assertEquals(List.of("onAdLoaded", "onAdAvailable", "onAdDisplayed"), until(3));
  }

  @Test
  public void callbacksPostedBeforeClearListenersAreDropped() throws Exception {
    ads = new ChinGentsai(app, new AdSessionListener());
    ads.showAd((AdListener) listener);
    ads.onClicked();
    // Callbacks queued by showAd and onClicked have not run yet, because the looper is paused
    // until idle. Clearing listeners first means the single idle in until(0) delivers none of
    // them.
    ads.clearListeners();
    assertEquals(List.of(), until(0));
  }

  @Test
  public void canShowAdOnlyOnceTheAdsFilesAreCachedAndWithinTheShowQuota() throws Exception {
    init();
    catalogue();
    ChangKoehan.getInstance().setAdSyncIntervalSeconds(0);
    // False while the campaign's files are still being cached; the call also sets off a sync.
    assertFalse(ads.canShowAd());
    assertEquals(List.of("loaded"), CoreRuntimeTest.adEvents(server, 1));
    assertTrue(ads.canShowAd());
    // The second sync is the one made by canShowAd once files are cached, tagged with type
    // can_show.
    assertEquals("can_show", server.requests("ad_sync").get(1).json().getJSONObject("content").get("ad_sync_type"));

    // A one-show quota means the second showAd is refused with error 3, and canShowAd turns false
    // once the quota is used.
    ChangKoehan.getInstance().setMaxShows(1);
    ads.showAd((AdListener) listener);
    ads.showAd((AdListener) listener);
    assertFalse(ads.canShowAd());
    assertEquals("onAdError[3]", until(1).get(0));
  }

  @Test
  public void interstitialShowsTheServedAdOrTellsTheNoadReason() throws Exception {
    init();
    ads.serveInterstitial((AdListener) listener);
    // Before any campaign exists, the served answer gives code 4 with its text.
    assertEquals(List.of("onAdNotAvailable[4, No campaign available]"), until(1));
    catalogue();
    ads.serveInterstitial((AdListener) listener);
    assertEquals(List.of("onAdAvailable", "onAdDisplayed"), until(3).subList(1, 3));
    // The second ad_to_serve request is the one that served the ad, and it carries the type
    // "interstitial".
    assertEquals("interstitial", server.requests("ad_to_serve").get(1).json().getJSONObject("content").get("type"));
    // A noad value is passed through as the code (9 gives [9, Other reasons]), while an answer
    // with neither ad nor noad gives code 1.
    for (String answer : new String[] {"{\"noad\":9}", "{}"}) {
      server.route("ad_to_serve", request -> new AdServer.Answer(200, answer));
      ads.serveInterstitial((AdListener) listener);
      // Waits for exactly one more callback than has been heard so far, one for each rerouted
      // answer.
      until(calls.size() + 1);
    }
    assertEquals(List.of("onAdNotAvailable[9, Other reasons]", "onAdNotAvailable[1, Other reasons]"),
        calls.subList(3, 5));
  }

  @Test
  public void eulaShowsUntilTheUserAcceptsItWhereTheAppMayAcceptIt() throws Exception {
    init();
    // An ad_type param of "eula" turns this campaign into the EULA that checkEula launches, with
    // no files to cache.
    server.addCampaign("e1", "ae1", ad("eula1", "multi_webviews", zone("http://h/eula.html")
        + ",{\"name\":\"ad_type\",\"value\":\"eula\"}", "[]"));
    ads.checkEula((Listener) listener);
    assertEquals(List.of("onReady"), until(1));
    assertEquals("eula", server.requests("launch").get(0).json().getJSONObject("content").get("type"));

    // The broadcast is sent from the network thread: a receiver hears it on the main looper.
    List<String> updates = new CopyOnWriteArrayList<>();
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        updates.add(intent.getAction());
      }
    }, new IntentFilter("io.presage.receiver.action.UPDATE_PROFIG"));
    // This first accept sends nothing, since sendEulaAccepted is not yet among the allowed
    // methods; only the second accept posts, which the single presage request at the end confirms.
    ads.acceptEula();
    ChangKoehan.getInstance().setAllowedMethods(Set.of("sendEulaAccepted"));
    ads.acceptEula();
    // The accepted EULA is posted to the presage route with data_active "yes".
    assertEquals("yes", server.await("presage", 1, 10000).get(0).json().getJSONObject("content").get("data_active"));
    for (int i = 0; i < 100 && updates.isEmpty(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(List.of("io.presage.receiver.action.UPDATE_PROFIG"), updates);
    ads.checkEula((Listener) listener);
    // Once accepted, a new check reports onFinished instead of showing the EULA again.
    assertEquals(List.of("onReady", "onFinished"), until(2));
    assertEquals(1, server.requests("presage").size());
  }

  @Test
  public void launchEventPostsAnEmptyContent() throws Exception {
    init();
    ads.sendLaunchEvent();
    assertEquals("{}", server.await("launch", 1, 10000).get(0).json().getJSONObject("content").toString());
  }

  @Test
  public void nothingIsRequestedBeforeInit() throws Exception {
    ads = new ChinGentsai(app, new AdSessionListener());
    ads.loadAds(1, (AdListener) listener);
    // Checked before any idle: without init, loadAds reports code 1 on the calling thread at once.
    assertEquals(List.of("onAdNotAvailable[1, Other reasons]"), calls);
    assertFalse(ads.canShowAd());
    ads.showAd((AdListener) listener);
    ads.serveInterstitial((AdListener) listener);
    ads.checkEula((Listener) listener);
    ads.acceptEula();
    ads.sendLaunchEvent();
    // showAd and serveInterstitial each add one more code-1 callback and checkEula adds
    // onFinished. acceptEula and sendLaunchEvent add no callback, so four are heard in total.
    assertEquals(List.of("onAdNotAvailable[1, Other reasons]", "onAdNotAvailable[1, Other reasons]",
        "onAdNotAvailable[1, Other reasons]", "onFinished"), until(4));
  }

  private AdPresenter presenter() {
    // The host is initialised for the app's own package before the presenter reads its
    // permissions.
    AdSessionListener host = new AdSessionListener();
    host.init(app, app.getPackageName());
    return new AdPresenter(app, ChangKoehan.getInstance().getProcessBridge(), host, "ad", (StatusListener) listener,
        AdLoader.getInstance(app));
  }

  @Test
  public void presenterShowsEachAdInTurnAndCallsBackForTheLast() throws Exception {
    init();
    String notify = "[{\"name\":\"notify\",\"type\":\"send_ad_event\",\"params\":[{\"name\":\"type\",\"value\":\"noted\"}]}]";
    // Three ads, shown in turn: a hidden ad whose notify action posts an ad event of type "noted",
    // then a multi-webview overlay, then a plain webviews page.
    JSONObject answer = new JSONObject().put("ad", new JSONArray(Arrays.asList(
        ad("h1", "hidden", "{\"name\":\"actions\",\"value\":[\"notify\"]}", notify),
        ad("m1", "multi_webviews", zone("http://h/m.html"), "[]"),
        ad("w1", "webviews", "{\"name\":\"url\",\"value\":\"http://h/w.html\"}", "[]"))));
    presenter().parseAds(answer);
    // A single idle lets the presenter add the first visible overlay, the multi-webview zone.
    until(0);
    WebView zone = (WebView) ((ManagedLayout) overlays().get(0)).getView("page");
    ((AdBridge) shadowOf(zone).getJavascriptInterface("ad")).dispatch("cancel");
    until(2);
    // After the cancel, the webviews ad is itself the window's view, a bare WebView with no
    // ManagedLayout around it.
    WebView page = (WebView) overlays().get(0);
    assertEquals("http://h/w.html", shadowOf(page).getLastLoadedUrl());
    ((WebViewFormat) shadowOf(page).getJavascriptInterface("ad")).runAction("close");
    // The status listener hears one start, one display and one close for the whole run, not one
    // set per ad.
    assertEquals(List.of("onLoadStarted", "onDisplayed", "onClosed"), until(3));
    assertTrue(overlays().isEmpty());
    // Sorted types: the cancel, the hidden ad's noted event, one served, and one shown for each
    // visible ad.
    assertEquals(List.of("cancel", "noted", "served", "shown", "shown"), CoreRuntimeTest.adEvents(server, 5));

    // An ad with nothing but an id, and an empty ad list, each make the presenter report
    // onLoadFailed.
    presenter().parseAds(new JSONObject("{\"ad\":[{\"id\":\"x\"}]}"));
    assertEquals("onLoadFailed", calls.get(3));
    presenter().parseAds(new JSONObject("{\"ad\":[]}"));
    assertEquals("onLoadFailed", calls.get(4));
  }

  @Test
  public void advertPageShowsTheAdsPageAndClosesAfterAClickThrough() throws Exception {
    init();
    presenter().parseAds(new JSONObject().put("ad", new JSONArray(Arrays.asList(
        ad("l1", "launch_activity", "{\"name\":\"url\",\"value\":\"http://h/offer.html\"}", "[]")))));
    until(2);
    // The launch_activity format starts PresageActivity; building that intent's activity brings up
    // the ad page.
    Intent started = shadowOf(app).getNextStartedActivity();
    ActivityController<PresageActivity> page = Robolectric.buildActivity(PresageActivity.class, started).setup();
    WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0))
        .getChildAt(0);
    assertEquals("http://h/offer.html", shadowOf(web).getLastLoadedUrl());
    // hasGesture answers true, marking the load as a user click, and every other method returns
    // the parsed shop URI, so getUrl yields it.
    WebResourceRequest click = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
            method.getName().equals("hasGesture") ? (Object) true : Uri.parse("http://h/shop"));
    // A gesture-driven load is taken over by the page and opened as its own activity with the
    // clicked URI as data.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, click));
    assertEquals("http://h/shop", shadowOf(app).getNextStartedActivity().getDataString());
    // Leaving the page and coming back finishes it, which reports onClosed.
    page.pause().stop().restart().resume();
    assertTrue(page.get().isFinishing());
    assertEquals(List.of("onLoadStarted", "onDisplayed", "onClosed"), until(3));
  }
}
