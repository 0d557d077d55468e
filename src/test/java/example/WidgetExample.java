package example;

import static com.cyratra.android.ResourceIds.Styleable.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.cyratra.android.TaboolaWidget;
import com.cyratra.android.listeners.TaboolaAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A widget inflated from layout attributes loads its page; the page finishes and the load is reported. */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample implements TaboolaAdListener {

  @Test
  public void run() throws Exception {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    // The host's manifest meta-data names the recommendation server: here an address on this machine.
    Bundle settings = new Bundle();
    settings.putString(TaboolaWidget.SERVER_URL_KEY, "http://127.0.0.1:8080/widget");
    shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = settings;

    // <com.cyratra.android.TaboolaWidget app:publisher="news-site" app:mode="thumbnails-a"
    //     app:placement="Below Article" app:page_type="article" app:targetType="mix" app:url="https://news.example/story"/>
    TaboolaWidget widget = new TaboolaWidget(host, Robolectric.buildAttributeSet()
        .addAttribute(TaboolaView[TaboolaView_publisher], "news-site")
        .addAttribute(TaboolaView[TaboolaView_mode], "thumbnails-a")
        .addAttribute(TaboolaView[TaboolaView_placement], "Below Article")
        .addAttribute(TaboolaView[TaboolaView_page_type], "article")
        .addAttribute(TaboolaView[TaboolaView_targetType], "mix")
        .addAttribute(TaboolaView[TaboolaView_url], "https://news.example/story").build());
    widget.setAdListener(this);
    host.setContentView(widget);
    widget.fetchContent();

    // No advertising id service here: the lookup fails on its thread and the page gets an empty id.
    WebView web = (WebView) widget.getChildAt(0);
    for (int i = 0; i < 250 && shadowOf(web).getLastLoadedUrl() == null; i++) {
      Thread.sleep(20);
      shadowOf(host.getMainLooper()).idle();
    }
    System.out.println("page loaded: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("the page finishes");
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
  }

  public void onAdLoaded() { System.out.println("load report: onAdLoaded"); }
  public void onAdFailedToLoad(String reason) { System.out.println("load report: onAdFailedToLoad " + reason); }
  public void onAdClicked() { }
  public void onAdClosed() { }
  public void onAdLeftApplication() { }
  public void onAdOpened() { }
}
