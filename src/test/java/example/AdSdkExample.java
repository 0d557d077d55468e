/*
 * Runs the ad SDK against an in-process AdServer and prints each step, with no assertions. It
 * initializes ChangKoehan with a latch-backed ready callback, points it at the server, and sends a
 * precache log that the server must receive. It then parses an ad with two web zones, renders it
 * so that it starts PresageActivity, builds that activity and prints each zone's URL and
 * placement. Finally it adds a campaign to the server, loads and shows it through ChinGentsai with
 * a proxy listener that records every callback, and dispatches cancel through the zone's
 * JavaScript bridge.
 */
package example;

import static java.util.concurrent.TimeUnit.SECONDS;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import io.presage.AdListener;
import io.presage.ChinGentsai;
import io.presage.activities.PresageActivity;
import io.presage.ads.Ad;
import io.presage.ads.AdFactory;
import io.presage.bridge.AdBridge;
import io.presage.helper.AdSessionListener;
import io.presage.views.ManagedLayout;

import io.presage.cache.PrecacheLog;
import io.presage.config.ChangKoehan;
import io.presage.provider.PresageProvider;
import io.presage.server.AdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The ad SDK as a host app starts it: init against the ad-server stand-in, its precache log, then an ad on the
 * launch page; then the host's ad controller loads a campaign of the stand-in's catalogue and shows its ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample {

  @Test
  public void run() throws Exception {
    // The server is stopped at the end of run(); an exception before that point leaves it running.
    AdServer server = AdServer.start();
    Context app = RuntimeEnvironment.getApplication();
    // A fixed ANDROID_ID keeps the printed user id stable from run to run.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

    ChangKoehan sdk = ChangKoehan.getInstance();
    CountDownLatch ready = new CountDownLatch(1);
    // The ready callback releases the latch; setUrls follows right after init, before the wait.
    sdk.init(app, ChangKoehan.BenimaruNikaido.APP_PROCESS, ready::countDown);
    sdk.setUrls(Collections.singletonList(server.baseUrl()));
    // await returns false on a 10 s timeout, and that result is ignored, so the run carries on
    // either way.
    ready.await(10, SECONDS);
    System.out.println("initialized: " + sdk.isInitialized() + ", server at " + sdk.getProcessBridge().getUrl(""));
    System.out.println("user id (the device id: no ad-id service here): " + sdk.getAdvertisingId());
    System.out.println("api key from the manifest: " + PresageProvider.getApiKey(app));

    sdk.setDebugEnabled(true);
    PrecacheLog log = new PrecacheLog();
    log.addEvent(new PrecacheLog.PrecacheEvent(PrecacheLog.EventType.LOAD));
    log.addEvent(new PrecacheLog.PrecacheEvent(true));
    log.addEvent(new PrecacheLog.PrecacheEvent(PrecacheLog.EventType.SHOW));
    // flush() sends the three events; the server call below waits up to 10000 ms for a
    // precache_log request, and get(0) needs at least one to have arrived.
    log.flush();
    AdServer.Request sent = server.await("precache_log", 1, 10000).get(0);
    System.out.println("server got: " + sent);
    System.out.println("  User-Agent: " + sent.header("User-Agent") + ", User: " + sent.header("User"));

    // An ad shown on the launch page, built as the SDK's presenter builds it.
    Ad ad = Ad.parse("{\"id\":\"ad-1\",\"name\":\"welcome\",\"format\":{\"id\":\"1\",\"name\":\"launch_activity\"},"
        + "\"campaign_id\":\"campaign-1\",\"advert_id\":\"advert-1\",\"actions\":[],\"finish\":[\"cancel\"],\"params\":["
        + "{\"name\":\"helper\",\"value\":\"multi_webviews\"},{\"name\":\"zones\",\"value\":["
        + "{\"name\":\"banner\",\"url\":\"" + server.url("files") + "/banner.html\",\"height\":80},"
        + "{\"name\":\"offer\",\"url\":\"" + server.url("files") + "/offer.html\",\"y\":80}]}]}");
    AdSessionListener host = new AdSessionListener();
    host.init(app, app.getPackageName());
    AdFactory.getInstance().create("format").addFlags(1).addFlags(16)
        .build(app, sdk.getProcessBridge(), host.getPermissions(), ad, ad.getParams()).render();
    // render() starts an activity; Robolectric records it on the application, where this picks it
    // up.
    Intent launch = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    System.out.println("started " + launch.getComponent().getShortClassName() + " with page "
        + launch.getStringExtra(PresageActivity.EXTRA_PAGE) + ", controller " + launch.getStringExtra("controller"));
    PresageActivity page = Robolectric.buildActivity(PresageActivity.class, launch).setup().get();
    // The activity's content view holds the ManagedLayout as its first child.
    ManagedLayout layout = (ManagedLayout) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    for (int i = 0; i < layout.getChildCount(); i++) {
      View zone = layout.getChildAt(i);
      FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) zone.getLayoutParams();
      System.out.println("  shows " + zone.getClass().getSimpleName() + (zone instanceof WebView
          ? " " + ((WebView) zone).getUrl() + " at top " + at.topMargin + "px, height " + at.height + "px (-1 fills)" : ""));
    }
    // Rendering also reports an ad_event to the server, whose content is printed here.
    System.out.println("server got ad event: " + server.await("ad_event", 1, 10000).get(0).json().getJSONObject("content"));

    // The host's ad controller: loads the stand-in's one campaign, then shows its ad.
    String offer = server.putFile("campaign-2/offer.html", "<p>offer</p>".getBytes());
    server.addCampaign("campaign-2", "advert-2", new JSONObject("{\"id\":\"ad-2\",\"name\":\"offer\",\"format\":{\"id\":\"2\","
        + "\"name\":\"multi_webviews\"},\"actions\":[],\"finish\":[\"cancel\"],\"params\":[{\"name\":\"zones\",\"value\":["
        + "{\"name\":\"offer\",\"url\":\"" + offer + "\"}]}]}"), offer);
    // A copy-on-write list, because callbacks can be added from other threads while until() reads
    // its size.
    List<String> calls = new CopyOnWriteArrayList<>();
    // A dynamic proxy implements every AdListener method, recording the method name and its
    // arguments; returning null suits methods that return nothing.
    AdListener listener = (AdListener) Proxy.newProxyInstance(AdListener.class.getClassLoader(),
        new Class<?>[] {AdListener.class}, (proxy, method, args) -> {
          calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
          return null;
        });
    ChinGentsai ads = new ChinGentsai(app, host);
    ads.loadAds(1, listener);
    // Java evaluates the concatenation left to right, so until(calls, 1) finishes waiting before
    // the ad_sync request is read.
    System.out.println("loadAds(1): listener heard " + until(calls, 1) + "; server got ad_sync "
        + server.requests("ad_sync").get(0).json().getJSONObject("content"));
    ads.showAd(listener);
    // Waits for three callbacks in all before looking for the overlay.
    until(calls, 3);
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    List<View> views = windows.getViews();
    // The most recently added window view is taken as the ad's overlay, and its zone is looked up
    // by the name offer.
    WebView zone = (WebView) ((ManagedLayout) views.get(views.size() - 1)).getView("offer");
    System.out.println("showAd: listener heard " + calls + "; the overlay's zone shows "
        + Shadows.shadowOf(zone).getLastLoadedUrl());
    ((AdBridge) Shadows.shadowOf(zone).getJavascriptInterface("ad")).dispatch("cancel");
    System.out.println("the ad's page dispatches cancel: listener heard " + until(calls, 4));

    server.stop();
  }

  /** Runs the main looper, where the listener is called, until it heard count calls. */
  private static List<String> until(List<String> calls, int count) throws InterruptedException {
    for (int i = 0; i < 500 && calls.size() < count; i++) {
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    return calls;
  }
}

