/*
 * Drives the DFP and MoPub banner adapters and the MoPub native request helper the way each ad SDK
 * would, with the test instance acting as every SDK listener and recording each callback in heard
 * as a short string. setUp gives the app a widget server URL in its manifest metadata and a stored
 * advertising id, and both show up in each widget URL checked. Banner tests reach the WebView
 * inside the adapter's TaboolaWidget by reflection and read the URL it loaded. They then fire the
 * page-finished or error callbacks that Robolectric does not send on its own, and compare the
 * callback sequence.
 */
package com.cyratra.android.mediation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyratra.android.TaboolaWidget;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.nativeads.MoPubNativeEx;
import com.mopub.nativeads.RequestParameters;
import com.mopub.network.AdRequest;
import com.mopub.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The adapters as each ad SDK starts them; this class is the SDKs' listener. */
@RunWith(RobolectricTestRunner.class)
public class MediationTest implements CustomEventBannerListener, CustomEventBanner.CustomEventBannerListener, AdRequest.Listener {

  /**
   * The widget reads this from the application metadata set in setUp, so every loaded banner URL
   * starts with it.
   */
  private static final String SERVER = "http://127.0.0.1:8080/widget";
  private final List<String> heard = new ArrayList<>();
  private Activity host;

  @Before
  public void setUp() {
    host = Robolectric.buildActivity(Activity.class).setup().get();
    Bundle settings = new Bundle();
    settings.putString(TaboolaWidget.SERVER_URL_KEY, SERVER);
    // Robolectric's package info is mutable, so the metadata holding the server URL is set on it
    // directly.
    shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = settings;
    // The stored advertising id that each banner URL carries as advertising_id=ad-1.
    host.getSharedPreferences("com.cyratra.android.SHARED_PREFERENCES_KEY", 0).edit()
        .putString("com.cyratra.android.ADVERTISING_ID_SHARED_PREFERENCES_KEY", "ad-1").commit();
  }

  @Test
  public void dfpBannerLoadsWidgetFromExtrasAndServerJsonAndForwardsItsEvents() throws Exception {
    Bundle extras = new Bundle();
    extras.putString("publisher", "pub");
    extras.putString("user.id", "7");
    // An int extra, which does not appear in the DFP URL below, unlike count in the MoPub test.
    extras.putInt("count", 3);
    DfpCustomEventBanner banner = new DfpCustomEventBanner();
    // The JSON string is the adapter's server parameter; its publisher srv wins over the extras'
    // pub.
    banner.requestBannerAd(host, this, "{\"publisher\":\"srv\",\"mode\":\"thumbs\"}", null, null, extras);
    // Expected order: the JSON keys, then the string extra not already set, then mediation and
    // advertising id; the int count is absent.
    assertEquals(SERVER + "?publisher=srv&mode=thumbs&user.id=7&mediation=dfp&advertising_id=ad-1", url(banner));
    // Only a finished page load makes the adapter report loaded to the listener.
    finish(banner);
    banner.onAdClicked();
    banner.onAdOpened();
    banner.onAdClosed();
    banner.onAdLeftApplication();
    // The lifecycle calls forward nothing, which is why the expected list ends with left.
    banner.onPause();
    banner.onResume();
    banner.onDestroy();
    assertEquals(List.of("loaded", "clicked", "opened", "closed", "left"), heard);
  }

  @Test
  public void mopubBannerDropsIgnoredKeysAndForwardsItsEvents() throws Exception {
    // A HashMap is needed because Map.of rejects null values and the null entry must be passed.
    Map<String, Object> local = new HashMap<>(Map.of("publisher", "pub", "count", 3, "com_mopub_ad_width", 320));
    local.put("none", null);
    MoPubCustomEventBanner banner = new MoPubCustomEventBanner();
    // srv again beats the local pub. broadcastIdentifier, com_mopub_ad_width and the null entry
    // are all left out of the URL.
    banner.loadBanner(host, this, local, Map.of("placement", "below", "publisher", "srv", "broadcastIdentifier", "b1"));
    // Here count appears with its int value 3, unlike the DFP int extra.
    assertEquals(SERVER + "?publisher=srv&placement=below&count=3&mediation=mopub&advertising_id=ad-1", url(banner));
    finish(banner);
    // MoPub's callbacks have other names: opened arrives as expanded and closed as collapsed,
    // while onInvalidate adds nothing.
    banner.onAdOpened();
    banner.onAdClosed();
    banner.onAdClicked();
    banner.onAdLeftApplication();
    banner.onInvalidate();
    assertEquals(List.of("loaded", "expanded", "collapsed", "clicked", "left"), heard);
  }

  @Test
  public void widgetLoadFailureReachesEachSdkAsItsFailureCode() throws Exception {
    DfpCustomEventBanner dfp = new DfpCustomEventBanner();
    // Unparsable JSON and null extras still give a widget with a WebView, as webView below finds
    // one.
    dfp.requestBannerAd(host, this, "not json", null, null, null);
    MoPubCustomEventBanner mopub = new MoPubCustomEventBanner();
    mopub.loadBanner(host, this, Map.of(), Map.of());
    for (Object banner : List.of(dfp, mopub)) {
      WebView web = webView(banner);
      // The error callback comes before page finished; the adapter must then report failure, not
      // loaded.
      shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", url(banner));
      finish(banner);
    }
    // DFP gets an int code and MoPub an enum, and neither adapter sends loaded after the error.
    assertEquals(List.of("failed -1", "failed UNSPECIFIED"), heard);
  }

  @Test
  public void nativeRequestUrlCarriesAdUnitAndKeywordsAndNeedsNetwork() throws Exception {
    // The test is also the Volley error listener for this native ad.
    MoPubNativeEx ad = new MoPubNativeEx(host, "unit-1", this);
    assertEquals("https://ads.mopub.com/native?id=unit-1", ad.getRequestURL());
    assertEquals("https://ads.mopub.com/native?id=unit-1&q=sports", ad.getRequestURL(new RequestParameters("sports")));
    // With no active network, building the URL throws instead of returning one.
    shadowOf(host.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    assertEquals("Network is unavailable.", assertThrows(VolleyError.class, ad::getRequestURL).getMessage());
  }

  @Test
  public void queuedNativeRequestReportsItsErrorUntilDestroyed() throws Exception {
    // Two 500s: one for the first request and one for the request made just before destroy.
    MockWebServer server = new MockWebServer();
    server.enqueue(new MockResponse().setResponseCode(500));
    server.enqueue(new MockResponse().setResponseCode(500));
    MoPubNativeEx ad = new MoPubNativeEx(host, "unit-1", this);
    ad.requestNativeAd(server.url("/native?id=unit-1").toString());
    // Waits up to 250 rounds of 20 ms, about 5 s, idling the main looper each round so a callback
    // posted there can run.
    for (int i = 0; i < 250 && heard.isEmpty(); i++) {
      Thread.sleep(20);
      shadowOf(host.getMainLooper()).idle();
    }
    // The first request reached the server at the given URL unchanged.
    assertEquals("/native?id=unit-1", server.takeRequest().getPath());

    ad.requestNativeAd(server.url("/native").toString());
    // takeRequest blocks with no timeout until the second request arrives, so destroy comes after
    // it was sent.
    server.takeRequest();
    ad.destroy();
    // Gives the second response time to return, then runs whatever it posted to the main looper.
    Thread.sleep(200);
    shadowOf(host.getMainLooper()).idle();
    ad.requestNativeAd(server.url("/native").toString());
    // After destroy the URL builder fails on the missing context.
    assertEquals("Context is unavailable.", assertThrows(VolleyError.class, ad::getRequestURL).getMessage());
    // The second and third requests together add only one entry, the Context is Null. message.
    assertEquals(List.of("error HTTP 500", "error Context is Null."), heard);
    server.shutdown();
  }

  /**
   * Follows the private adView field to its first child, the TaboolaWidget, and that widget's
   * first child, the WebView. Any change to this nesting breaks every banner test.
   */
  private static WebView webView(Object banner) throws Exception {
    Field adView = banner.getClass().getDeclaredField("adView");
    adView.setAccessible(true);
    return (WebView) ((TaboolaWidget) ((ViewGroup) adView.get(banner)).getChildAt(0)).getChildAt(0);
  }

  private static String url(Object banner) throws Exception {
    // Robolectric records WebView loads instead of performing them, so this is the URL the adapter
    // asked for.
    return shadowOf(webView(banner)).getLastLoadedUrl();
  }

  private static void finish(Object banner) throws Exception {
    WebView web = webView(banner);
    // Fires onPageFinished through the WebViewClient the widget installed, as a finished load
    // would.
    shadowOf(web).getWebViewClient().onPageFinished(web, url(banner));
  }

  private void loaded(View view) {
    // Both SDKs must be handed a container whose first child is the widget.
    assertTrue(((ViewGroup) view).getChildAt(0) instanceof TaboolaWidget);
    heard.add("loaded");
  }

  public void onAdLoaded(View view) { loaded(view); }
  public void onAdFailedToLoad(int errorCode) { heard.add("failed " + errorCode); }
  public void onAdClicked() { heard.add("clicked"); }
  public void onAdOpened() { heard.add("opened"); }
  public void onAdClosed() { heard.add("closed"); }
  public void onAdLeftApplication() { heard.add("left"); }
  public void onBannerLoaded(View view) { loaded(view); }
  public void onBannerFailed(MoPubErrorCode errorCode) { heard.add("failed " + errorCode); }
  public void onBannerExpanded() { heard.add("expanded"); }
  public void onBannerCollapsed() { heard.add("collapsed"); }
  public void onBannerClicked() { heard.add("clicked"); }
  public void onLeaveApplication() { heard.add("left"); }
  public void onErrorResponse(VolleyError error) { heard.add("error " + error.getMessage()); }
}
