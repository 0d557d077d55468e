package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyratra.android.TaboolaWidget;
import com.cyratra.android.mediation.DfpCustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mopub.nativeads.MoPubNativeEx;
import com.mopub.nativeads.RequestParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** An ad SDK requests a banner through the widget's adapter; a host builds a native ad request URL. */
@RunWith(RobolectricTestRunner.class)
public class MediationExample implements CustomEventBannerListener {

  @Test
  public void run() throws Exception {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    // The host's manifest meta-data names the recommendation server: here an address on this machine.
    Bundle settings = new Bundle();
    settings.putString(TaboolaWidget.SERVER_URL_KEY, "http://127.0.0.1:8080/widget");
    shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = settings;

    // What the SDK hands the adapter: the custom event's extras and its server parameter (JSON).
    Bundle extras = new Bundle();
    extras.putString("publisher", "news-site");
    extras.putString("user.segment", "sports");
    String serverParameter = "{\"mode\":\"thumbnails-a\",\"placement\":\"Banner\",\"scroll_enabled\":\"false\"}";
    System.out.println("SDK: requestBannerAd " + serverParameter + " " + extras);
    DfpCustomEventBanner adapter = new DfpCustomEventBanner();
    adapter.requestBannerAd(host, this, serverParameter, null, null, extras);

    // No advertising id service here: the lookup fails on its thread and the page gets an empty id.
    // The widget's WebView, in the banner view the adapter keeps until it loads.
    Field adView = DfpCustomEventBanner.class.getDeclaredField("adView");
    adView.setAccessible(true);
    WebView web = (WebView) ((ViewGroup) ((ViewGroup) adView.get(adapter)).getChildAt(0)).getChildAt(0);
    for (int i = 0; i < 250 && shadowOf(web).getLastLoadedUrl() == null; i++) {
      Thread.sleep(20);
      shadowOf(host.getMainLooper()).idle();
    }
    System.out.println("page loaded: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("the page finishes");
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());

    MoPubNativeEx nativeAd = new MoPubNativeEx(host, "native-unit-1", error -> { });
    System.out.println("native request URL: " + nativeAd.getRequestURL(new RequestParameters("sports")));
  }

  public void onAdLoaded(View view) {
    heard("onAdLoaded(" + view.getClass().getSimpleName() + " holding " + ((ViewGroup) view).getChildAt(0).getClass().getSimpleName() + ")");
  }
  public void onAdFailedToLoad(int errorCode) { heard("onAdFailedToLoad(" + errorCode + ")"); }
  public void onAdClicked() { heard("onAdClicked"); }
  public void onAdClosed() { heard("onAdClosed"); }
  public void onAdLeftApplication() { heard("onAdLeftApplication"); }
  public void onAdOpened() { heard("onAdOpened"); }

  private static void heard(String call) { System.out.println("SDK listener: " + call); }
}
