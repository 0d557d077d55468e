/*
 * Robolectric tests that drive the widget the way a host app does. This class is registered as
 * both its ad listener and the global notification listener, so each callback lands as a line in
 * events, and the failing widget lands in notified. setUp resets static state that earlier tests
 * leave behind and puts a server URL in the host app's meta-data. Helpers read the last loaded
 * URL, measure the widget against a tall page and probe whether the web view consumes move events.
 */
package com.cyratra.android;

import static com.cyratra.android.ResourceIds.Styleable.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.cyratra.android.globalNotifications.GlobalNotificationReceiver;
import com.cyratra.android.listeners.TaboolaAdListener;
import com.cyratra.android.utils.TaboolaLogger;
import com.cyratra.android.utils.WebDialogHelper;
import com.cyratra.android.utils.WidgetHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/** The widget as a host app uses it: this class is its ad listener and global notification listener. */
@RunWith(RobolectricTestRunner.class)
public class TaboolaWidgetTest implements TaboolaAdListener, GlobalNotificationReceiver.NotificationListener {

  /**
   * Every page URL the tests expect starts with this meta-data value.
   */
  private static final String SERVER = "http://127.0.0.1:8080/widget";
  private static final String ITEM = "https://news.example/item";
  /**
   * Preferences file the widget reads cached values from; cacheAdId and the max-size test write to
   * it directly.
   */
  private static final String PREFS = "com.cyratra.android.SHARED_PREFERENCES_KEY";
  private Activity host;
  private final List<String> events = new ArrayList<>();
  private TaboolaWidget notified;

  @Before
  public void setUp() throws Exception {
    // Static fields survive between tests in one JVM, so each is reset by reflection before the
    // host activity is built.
    setStatic(TaboolaWidget.class, "advertisingId", "");
    setStatic(TaboolaWidget.class, "maxWidgetSize", 0);
    TaboolaLogger.setLevel(Log.ERROR);
    TaboolaLogger.setSink(null);
    // Dropping both singletons makes each test bind and broadcast afresh.
    setStatic(MonitorServiceClient.class, "instance", null);
    setStatic(LocalBroadcastManager.class, "mInstance", null);
    host = Robolectric.buildActivity(Activity.class).setup().get();
    Bundle settings = new Bundle();
    settings.putString(TaboolaWidget.SERVER_URL_KEY, SERVER);
    // The widgets built later read this meta-data, so it has to be set before they are
    // constructed.
    shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = settings;
    // The receiver sends the global notifications, the upper-case lines in events, to this class.
    GlobalNotificationReceiver receiver = new GlobalNotificationReceiver();
    receiver.setListener(this);
    receiver.register(host);
  }

  @Test
  public void inflatedWidgetLoadsPageWithItsSettingsInEitherSpelling() {
    cacheAdId();
    TaboolaWidget.setMaxWidgetSize(300);
    // Each row holds the snake_case or the camelCase indices for page type, target type, URL,
    // auto-resize and scroll, and both rows must give the same result.
    int[][] spellings = {
        {TaboolaView_page_type, TaboolaView_target_type, TaboolaView_url, TaboolaView_auto_resize_height, TaboolaView_scroll_enabled},
        {TaboolaView_pageType, TaboolaView_targetType, TaboolaView_pageUrl, TaboolaView_autoResizeHeight, TaboolaView_scrollEnabled}};
    for (int[] index : spellings) {
      TaboolaWidget widget = new TaboolaWidget(host, Robolectric.buildAttributeSet()
          .addAttribute(TaboolaView[TaboolaView_publisher], "pub").addAttribute(TaboolaView[TaboolaView_mode], "thumbs")
          .addAttribute(TaboolaView[TaboolaView_placement], "below").addAttribute(TaboolaView[index[0]], "article")
          .addAttribute(TaboolaView[index[1]], "mix").addAttribute(TaboolaView[index[2]], "https://site.example/a")
          .addAttribute(TaboolaView[index[3]], "false").addAttribute(TaboolaView[index[4]], "true").build());
      widget.setMediationName("dfp").setExtraParameters(Map.of("user.session", "s1")).fetchContent();
      // The expected order is publisher, mode, placement, page type, target type, the encoded page
      // URL, extra parameters, mediation, then the cached advertising id "ad-1".
      assertEquals(SERVER + "?publisher=pub&mode=thumbs&placement=below&page_type=article&target_type=mix"
          + "&url=https%3A%2F%2Fsite.example%2Fa&user.session=s1&mediation=dfp&advertising_id=ad-1", url(widget));
      // auto_resize_height false leaves the 5000-pixel page uncapped, even though the max size is
      // 300.
      assertTrue(measure(widget) >= 5000);
      // scroll_enabled true lets move events reach the page rather than being consumed.
      assertFalse(movesAreEaten(widget));
    }
  }

  @Test
  public void loadFailureIsReportedOnceAndNoSuccessFollowsIt() {
    TaboolaWidget widget = loadedWidget();
    WebViewClient client = shadowOf(TaboolaWidget.getWebView(widget)).getWebViewClient();
    client.onReceivedError(TaboolaWidget.getWebView(widget), -2, "unreachable", url(widget));
    // A repeated error for the same load must not give a second failure report.
    client.onReceivedError(TaboolaWidget.getWebView(widget), -2, "unreachable", url(widget));
    // A finish after a failure must not report a load either.
    client.onPageFinished(TaboolaWidget.getWebView(widget), url(widget));
    // Runs the callbacks the widget posted to the main thread.
    shadowOf(host.getMainLooper()).idle();
    assertEquals(List.of("onAdFailedToLoad unreachable", "TABOOLA_DID_FAIL_AD unreachable"), events);
    assertSame(widget, notified);

    events.clear();
    // A new fetch clears the failure, so the next finish reports a load again.
    widget.fetchContent();
    client.onPageFinished(TaboolaWidget.getWebView(widget), url(widget));
    assertEquals(List.of("onAdLoaded"), events);
  }

  @Test
  public void finishedPageReportsLoadThenHeightAfterRender() {
    TaboolaWidget widget = loadedWidget();
    host.setContentView(widget);
    shadowOf(TaboolaWidget.getWebView(widget)).getWebViewClient().onPageFinished(TaboolaWidget.getWebView(widget), url(widget));
    widget.requestLayout();
    // 600 ms covers the delayed resize report; the reported height must match the laid-out widget.
    shadowOf(host.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertEquals(List.of("onAdLoaded", "TABOOLA_DID_RECEIVE_AD", "TABOOLA_VIEW_RESIZED " + widget.getHeight()), events);
    assertEquals("afterRender();", shadowOf(TaboolaWidget.getWebView(widget)).getLastEvaluatedJavascript());
  }

  @Test
  public void heightIsCappedAtMeasuredMaxWhenAutoResizeIsOn() {
    TaboolaWidget widget = new TaboolaWidget(host);
    // Without a cached max size the widget has two children and no cap on its height.
    assertEquals(2, widget.getChildCount());
    assertTrue(measure(widget) >= 5000);
    new TaboolaWidget.MaxWidgetSizeUpdater(widget).onMaxWidgetSizeRetrieved(300);
    // A retrieved max size of 300 caps the measured height of a 5000-pixel page at 300.
    assertEquals(300, measure(widget));
    widget.setAutoResizeHeight(false);
    assertTrue(measure(widget) >= 5000);

    // A widget built after 250 is cached reads it at once, has one child and consumes move events
    // by default.
    host.getSharedPreferences(PREFS, 0).edit().putInt("com.cyratra.android.MAX_WIDGET_SIZE_SHARED_PREFS_KEY", 250).commit();
    TaboolaWidget next = new TaboolaWidget(host);
    assertEquals(1, next.getChildCount());
    assertEquals(250, measure(next));
    assertTrue(movesAreEaten(next));
  }

  @Test
  public void scrollRedrawsPageAfterHalfASecondAndAgainAfterFiveSeconds() throws Exception {
    // VERBOSE lets the redraw log lines through to ShadowLog, where redraws() counts them.
    TaboolaLogger.setLevel(Log.VERBOSE);
    TaboolaWidget widget = new TaboolaWidget(host);
    host.setContentView(widget);
    shadowOf(host.getMainLooper()).idle();
    // What a frame does after a scroll; Robolectric draws no frames.
    Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
    scrolled.setAccessible(true);
    scrolled.invoke(widget.getViewTreeObserver());
    // Two scrolls at the same moment give one redraw at 500 ms, then a second one 4.5 s later,
    // five seconds after the scroll.
    scrolled.invoke(widget.getViewTreeObserver());
    shadowOf(host.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(1, redraws());
    shadowOf(host.getMainLooper()).idleFor(Duration.ofMillis(4500));
    assertEquals(2, redraws());
  }

  @Test
  public void failedAdIdLookupLoadsPageWithEmptyId() throws Exception {
    // No id is cached, so the widget must look it up, and in Robolectric the lookup fails.
    TaboolaWidget widget = new TaboolaWidget(host).setPublisher("pub");
    widget.fetchContent();
    // The lookup finishes off the main thread, so the loop polls for up to 250 × 20 ms = 5 s and
    // idles the looper each time for the posted load.
    for (int i = 0; i < 250 && shadowOf(TaboolaWidget.getWebView(widget)).getLastLoadedUrl() == null; i++) {
      Thread.sleep(20);
      shadowOf(host.getMainLooper()).idle();
    }
    // A failed lookup gives an empty advertising_id rather than leaving the parameter out.
    assertEquals(SERVER + "?publisher=pub&advertising_id=", url(widget));
  }

  @Test
  public void loggerPrintsAtItsLevelAndSendsEveryMessageToItsSink() throws Exception {
    MonitorServiceClient sink = MonitorServiceClient.getInstance("app");
    TaboolaLogger.setSink(sink);
    TaboolaLogger.setLevel(Log.WARN);
    // debug is below WARN, so only "loud" is printed, but both messages go to the sink.
    TaboolaLogger.debug("T", "quiet");
    TaboolaLogger.warn("T", "loud");
    assertEquals("loud", ShadowLog.getLogsForTag("T").get(0).msg);
    Field pending = MonitorServiceClient.class.getDeclaredField("pendingMessages");
    pending.setAccessible(true);
    Queue<Message> sent = (Queue<Message>) pending.get(sink);
    // No monitor is bound, so the sink queues both messages, the debug one first, formatted with
    // its level letter and tag.
    assertEquals(2, sent.size());
    assertTrue(sent.peek().getData().getString("LOG_MESSAGE_BUNDLE_KEY").endsWith(" D/T: quiet\n"));
  }

  @Test
  public void applyConfigSetsKnownKeysAndLeavesTheRestAsExtraParameters() {
    HashMap<String, String> params = new HashMap<>(Map.of("publisher", "pub", "scroll_enabled", "true", "user.id", "7"));
    // Parsed keys overwrite existing ones, so publisher becomes "other". Text that isn't JSON
    // leaves the map unchanged.
    WidgetHelper.parseParamsJson("{\"mode\":\"thumbs\",\"publisher\":\"other\"}", params);
    WidgetHelper.parseParamsJson("not json", params);
    cacheAdId();
    TaboolaWidget widget = new TaboolaWidget(host);
    WidgetHelper.applyConfig(widget, params);
    // applyConfig removes each key it applies, so only the unknown user.id stays as an extra
    // parameter.
    assertEquals(Map.of("user.id", "7"), params);
    widget.setExtraParameters(params).fetchContent();
    assertEquals(SERVER + "?publisher=other&mode=thumbs&user.id=7&advertising_id=ad-1", url(widget));
    // The applied scroll_enabled true lets moves through.
    assertFalse(movesAreEaten(widget));
  }

  @Test
  public void webDialogLoadsUrlHidesProgressWhenLoadedAndDismisses() {
    assertTrue(WebDialogHelper.showWebDialog(host, SERVER));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    WebView web = dialog.findViewById(ResourceIds.Ids.web_dialog_web_view);
    View progress = dialog.findViewById(ResourceIds.Ids.web_dialog_progress_bar);
    assertEquals(SERVER, shadowOf(web).getLastLoadedUrl());
    assertEquals(View.VISIBLE, progress.getVisibility());
    // Progress hides once the page finishes.
    shadowOf(web).getWebViewClient().onPageFinished(web, SERVER);
    assertEquals(View.GONE, progress.getVisibility());
    dialog.findViewById(ResourceIds.Ids.web_dialog_dismiss_button).performClick();
    assertFalse(dialog.isShowing());
    // A context that isn't an activity gets no dialog and false.
    assertFalse(WebDialogHelper.showWebDialog(host.getApplicationContext(), SERVER));
  }

  @Test
  public void itemClickOpensBrowserOnlyWhenEnabledAndNoMonitorIsBoundWithoutCompanion() {
    TaboolaWidget widget = loadedWidget().setItemClickEnabled(false);
    WebView web = TaboolaWidget.getWebView(widget);
    // An item URL is always overridden; with clicks disabled nothing opens and no listener hears
    // of it.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ITEM));
    shadowOf(host.getMainLooper()).idle();
    assertNull(shadowOf(host).getNextStartedActivity());
    assertEquals(List.of(), events);

    widget.setItemClickEnabled(true);
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ITEM));
    shadowOf(host.getMainLooper()).idle();
    // Enabled, the click opens a plain ACTION_VIEW with no custom-tab session, because no
    // custom-tabs service is registered in this test.
    Intent browser = shadowOf(host).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(ITEM, browser.getDataString());
    assertFalse(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    assertEquals(List.of("onAdClicked", "onAdLeftApplication", "TABOOLA_ITEM_DID_CLICK"), events);
    // No monitor companion is installed, so the htmlout interface is never added and no service is
    // bound.
    assertNull(shadowOf(web).getJavascriptInterface("htmlout"));
    assertEquals(List.of(), shadowOf(host.getApplication()).getBoundServiceConnections());
  }

  @Test
  public void attachedWidgetOpensItemInCustomTabOfDefaultBrowser() throws Exception {
    ComponentName browser = new ComponentName("org.browser", "org.browser.Tabs");
    IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
    view.addDataScheme("http");
    // A custom-tabs service plus an activity that views http links lets the attached widget bind
    // and open the item in a tab with a session.
    registerService(browser, "android.support.customtabs.action.CustomTabsService", new Binder());
    shadowOf(host.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(host.getPackageManager()).addIntentFilterForActivity(browser, view);
    TaboolaWidget widget = loadedWidget();
    host.setContentView(widget);
    shadowOf(host.getMainLooper()).idle();
    WebView web = TaboolaWidget.getWebView(widget);
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ITEM);
    Intent tab = shadowOf(host).getNextStartedActivity();
    assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    assertEquals(ITEM, tab.getDataString());
    host.setContentView(new View(host));
    // Detaching the widget unbinds that service connection.
    assertEquals(1, shadowOf(host.getApplication()).getUnboundServiceConnections().size());
  }

  @Test
  public void monitorCompanionGetsWidgetLifeLogsAndHtmlAndItsReplyFlipsWidgetFlag() throws Exception {
    List<String> got = new ArrayList<>();
    List<String> logs = new ArrayList<>();
    StringBuilder html = new StringBuilder();
    // The handler sorts messages by what: 100 carries a log line, whose leading digits and space
    // are stripped; 111 carries the page HTML; any other is recorded with its code and placement.
    Messenger companion = new Messenger(new Handler(host.getMainLooper(), message -> {
      Bundle data = message.getData();
      if (message.what == 100) {
        logs.add(data.getString("LOG_MESSAGE_BUNDLE_KEY").replaceFirst("^\\d+ ", ""));
      } else if (message.what == 111) {
        html.append(data.getString("HTML_CONTENT_BUNDLE_KEY"));
      } else {
        got.add(message.what + " " + data.getString("PLACEMENT_NAME_BUNDLE_KEY"));
      }
      try {
        // Each message with a replyTo is answered with 211, which the last assertion expects to
        // have set the widget's monitor flag.
        if (message.replyTo != null) message.replyTo.send(Message.obtain(null, 211));
      } catch (RemoteException e) {
        throw new AssertionError(e);
      }
      return true;
    }));
    // The widget finds the companion by its package and bind action.
    registerService(new ComponentName("com.cyratra.taboolasdkmonitor", "Monitor"), "com.cyratra.taboolasdkmonitor.ACTION_BIND", companion.getBinder());
    cacheAdId();
    TaboolaWidget widget = new TaboolaWidget(host).setPlacement("below");
    widget.fetchContent();
    host.setContentView(widget);
    shadowOf(host.getMainLooper()).idle();
    WebView web = TaboolaWidget.getWebView(widget);
    shadowOf(web).getWebViewClient().onPageFinished(web, url(widget));
    // With a companion bound, a finished page is followed by a javascript: URL that hands the
    // page's HTML to htmlout.
    assertEquals("javascript:htmlout.processHTML(document.documentElement.outerHTML);", url(widget));
    ((TaboolaWidget.HtmlOutInterface) shadowOf(web).getJavascriptInterface("htmlout")).processHTML("<html>three items</html>");
    host.setContentView(new View(host));
    shadowOf(host.getMainLooper()).idle();
    // Detaching removes the htmlout interface.
    assertNull(shadowOf(web).getJavascriptInterface("htmlout"));
    assertEquals("<html>three items</html>", html.toString());
    // Lifecycle codes in the order sent; only 112 carries the placement.
    assertEquals(List.of("118 null", "112 below", "113 null", "114 null"), got);
    assertTrue(logs.contains("D/TaboolaSDK: onPageFinished\n"));
    assertTrue(TaboolaWidget.getMonitorFlag(widget));
  }

  /**
   * Makes bindService for an intent with this action and package resolve to the component and
   * return the binder.
   */
  private void registerService(ComponentName name, String action, android.os.IBinder binder) throws Exception {
    ShadowPackageManager packages = shadowOf(host.getPackageManager());
    packages.addServiceIfNotPresent(name);
    packages.addIntentFilterForService(name, new IntentFilter(action));
    shadowOf(host.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(action).setPackage(name.getPackageName()), name, binder);
  }

  /**
   * A cached id lets the widget load at once without a lookup.
   */
  private void cacheAdId() {
    host.getSharedPreferences(PREFS, 0).edit().putString("com.cyratra.android.ADVERTISING_ID_SHARED_PREFERENCES_KEY", "ad-1").commit();
  }

  private TaboolaWidget loadedWidget() {
    cacheAdId();
    TaboolaWidget widget = new TaboolaWidget(host).setAdListener(this);
    widget.fetchContent();
    return widget;
  }

  private static String url(TaboolaWidget widget) {
    return shadowOf(TaboolaWidget.getWebView(widget)).getLastLoadedUrl();
  }

  /**
   * Gives the page a fixed 5000-pixel height and measures the widget 400 wide with unlimited
   * height, so any smaller result is the widget's own cap.
   */
  private static int measure(TaboolaWidget widget) {
    TaboolaWidget.getWebView(widget).setLayoutParams(new LinearLayout.LayoutParams(-1, 5000));
    widget.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    return widget.getMeasuredHeight();
  }

  /**
   * True when the web view's touch listener consumes a move event.
   */
  private static boolean movesAreEaten(TaboolaWidget widget) {
    WebView web = TaboolaWidget.getWebView(widget);
    return shadowOf(web).getOnTouchListener().onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
  }

  private static long redraws() {
    return ShadowLog.getLogsForTag("TaboolaSDK").stream().filter(log -> log.msg.equals("invalidateWebView executed")).count();
  }

  /**
   * Works only on static fields, because it passes null as the target.
   */
  private static void setStatic(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /**
   * Each callback the tests check appends one line; opened and closed are never checked.
   */
  public void onAdClicked() { events.add("onAdClicked"); }
  public void onAdClosed() { }
  public void onAdFailedToLoad(String reason) { events.add("onAdFailedToLoad " + reason); }
  public void onAdLeftApplication() { events.add("onAdLeftApplication"); }
  public void onAdLoaded() { events.add("onAdLoaded"); }
  public void onAdOpened() { }
  public void onViewResized(TaboolaWidget widget, int height) { events.add("TABOOLA_VIEW_RESIZED " + height); }
  public void onDidReceiveAd(TaboolaWidget widget) { events.add("TABOOLA_DID_RECEIVE_AD"); }
  public void onDidFailAd(TaboolaWidget widget, String reason) { notified = widget; events.add("TABOOLA_DID_FAIL_AD " + reason); }
  public void onItemDidClick(TaboolaWidget widget) { events.add("TABOOLA_ITEM_DID_CLICK"); }
}
