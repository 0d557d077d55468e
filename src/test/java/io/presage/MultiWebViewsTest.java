/*
 * Runs the multi-webview ad format against a local AdServer. setUp resets the runtime and takes
 * Permissions from an AdSessionListener. show() starts the SDK, parses AD into an Ad, starts a
 * MultiViewLayoutControl on a ManagedLayout and adds one ManagedWebView per zone. Events the SDK
 * dispatches into a zone are read back from that zone's last loaded URL. Posted work runs only
 * when the main looper is idled, so the tests idle or run single tasks between acting and
 * asserting. Downloads, the video player and its surface are driven through Robolectric shadows.
 */
package io.presage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import io.presage.adapter.GsonFactory;
import io.presage.ads.Ad;
import io.presage.bridge.AdBridge;
import io.presage.bridge.LayoutBridge;
import io.presage.bridge.SdkBridge;
import io.presage.formats.multiwebviews.MultiViewLayoutControl;
import io.presage.geometry.AdConfig;
import io.presage.helper.AdSessionListener;
import io.presage.helper.Permissions;
import io.presage.server.AdServer;
import io.presage.views.ManagedLayout;
import io.presage.views.ManagedVideoView;
import io.presage.views.ManagedWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The ad SDK's multi-webview runtime: the layout control and its zones, downloads, the video zone. */
@RunWith(RobolectricTestRunner.class)
public class MultiWebViewsTest {

  /**
   * Has two zones: "page", with a URL, a width of 100 and an x of 10, and "blank", with only a
   * name. The campaign and ad ids c1 and ad1 appear in every reported ad event, and the finish
   * list holds "cancel".
   */
  private static final String AD = "{\"id\":\"ad1\",\"name\":\"n\",\"format\":{\"id\":\"1\",\"name\":\"multi_webviews\"},"
      + "\"campaign_id\":\"c1\",\"advert_id\":\"a1\",\"actions\":[],\"finish\":[\"cancel\"],\"params\":[{\"name\":\"zones\","
      + "\"value\":[{\"name\":\"page\",\"url\":\"http://h/page.html\",\"width\":100,\"x\":10},{\"name\":\"blank\"}]}]}";
  private static final String CLIP = "http://h/clip.mp4";

  private final Application app = RuntimeEnvironment.getApplication();
  private AdServer server;
  private Permissions permissions;
  private Ad ad;
  private ManagedLayout layout;

  @Before
  public void setUp() throws Exception {
    // Each test starts from the runtime's reset state and a new server, and tearDown stops that
    // server.
    CoreRuntimeTest.reset();
    server = AdServer.start();
    AdSessionListener host = new AdSessionListener();
    host.init(app, app.getPackageName());
    permissions = host.getPermissions();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** Starts the SDK, then lays the ad's zones out under a started layout control, as its format does. */
  private void show() throws Exception {
    CoreRuntimeTest.startSdk(server);
    ad = GsonFactory.createGson(app, permissions).fromJson(AD, Ad.class);
    layout = new ManagedLayout(app);
    // The control starts before any zone exists. The assertions below show that zones added
    // afterwards still get their bridges, layout and events.
    new MultiViewLayoutControl(ad, layout, permissions).start();
    for (Object zone : ad.getArray("zones").getItems()) {
      // Each item of the "zones" parameter is used as an AdConfig, so the Gson setup must parse
      // zone entries into that type.
      layout.addManagedView(ManagedWebView.create(app, permissions, (AdConfig) zone));
    }
  }

  private ManagedWebView zone(String name) {
    return (ManagedWebView) layout.getView(name);
  }

  /** The last event dispatched into the zone: its name and detail. */
  private static String event(ManagedWebView zone) {
    // A dispatch is a loaded script that ends with a call "...)(name,detail)". The text after the
    // last ")(" is kept, for example "'page_finished',{'detail':\"page\"})". Taking the last match
    // means earlier ")(" sequences in the script do not matter.
    String script = shadowOf(zone).getLastLoadedUrl();
    return script.substring(script.lastIndexOf(")(") + 2);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> adEvents(int count) throws Exception {
    List<String> types = new ArrayList<>();
    // Waits up to 10000 ms for count requests on "ad_event". The types are sorted so the
    // comparison does not depend on arrival order.
    for (AdServer.Request request : server.await("ad_event", count, 10000)) {
      JSONObject content = request.json().getJSONObject("content");
      types.add(content.getString("type") + " " + content.getString("campaign_id") + " " + content.getString("ad_id"));
    }
    Collections.sort(types);
    return types;
  }

  @Test
  public void layoutControlGivesEachZoneTheBridgesAndSendsItsEventsToEveryZone() throws Exception {
    show();
    // The first child is a ProgressBar, so the zones are layered above it.
    assertTrue(layout.getChildAt(0) instanceof ProgressBar);
    assertEquals("http://h/page.html", shadowOf(zone("page")).getLastLoadedUrl());
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) zone("page").getLayoutParams();
    // The zone's width of 100 and x of 10 become the layout width and left margin.
    assertEquals("100 10", params.width + " " + params.leftMargin);
    // A zone without a URL loads nothing, fills the layout, and is still one of the ad's zones.
    assertNull(shadowOf(zone("blank")).getLastLoadedUrl());
    assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, zone("blank").getLayoutParams().width);
    for (String name : new String[] {"page", "blank"}) {
      assertTrue(shadowOf(zone(name)).getJavascriptInterface("layout") instanceof LayoutBridge);
      assertTrue(shadowOf(zone(name)).getJavascriptInterface("ad") instanceof AdBridge);
      // The sdk bridge answers permission checks from the app's declared permissions, and INTERNET
      // is declared in this test app.
      assertTrue(((SdkBridge) shadowOf(zone(name)).getJavascriptInterface("sdk")).hasPermission("android.permission.INTERNET"));
    }

    // When one zone finishes loading, the other zone receives "page_finished" with the finishing
    // zone's name, and the ad records that URL as its current page.
    shadowOf(zone("page")).getWebViewClient().onPageFinished(zone("page"), "http://h/page.html");
    idle();
    assertEquals("'page_finished',{'detail':\"page\"})", event(zone("blank")));
    assertEquals("http://h/page.html", ((Map<?, ?>) ad.getCurrentPage()).get("url"));

    // Closing system dialogs reaches the zones as an "android" event and sends one
    // close_system_dialog ad event, but it does not close the ad.
    app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    idle();
    assertEquals("'android',{'detail':\"close_system_dialog\"})", event(zone("page")));
    assertEquals(Collections.singletonList("close_system_dialog c1 ad1"), adEvents(1));
    assertFalse(ad.isClosed());
  }

  @Test
  public void popupWindowLoadsItsFirstPageInTheZoneThatOpenedIt() throws Exception {
    show();
    ManagedWebView page = zone("page");
    // WebViewTransport is an inner class of WebView, so it is created on the opener. The message
    // targets a main-looper handler so the created window can be delivered through it.
    WebView.WebViewTransport transport = page.new WebViewTransport();
    Message message = Message.obtain(new Handler(Looper.getMainLooper()));
    message.obj = transport;
    assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message));
    WebView popup = transport.getWebView();
    WebViewClient popupClient = shadowOf(popup).getWebViewClient();
    // An about:blank start leaves the opener's URL at page.html. A real URL starting in the popup
    // is loaded in the opener instead, and the other zone then receives page_load.
    popupClient.onPageStarted(popup, "about:blank", null);
    assertEquals("http://h/page.html", shadowOf(page).getLastLoadedUrl());
    popupClient.onPageStarted(popup, "http://h/offer.html", null);
    assertEquals("http://h/offer.html", shadowOf(page).getLastLoadedUrl());
    idle();
    assertEquals("'page_load',{'detail':\"page\"})", event(zone("blank")));
  }

  @Test
  public void downloadStartsOnlyWhileWriteExternalStorageIsDeclared() {
    ManagedWebView view = new ManagedWebView(app, permissions, "page");
    DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    // The arguments are the URL, the user agent, an empty content disposition, the MIME type and a
    // length of 9. The first download makes one request and shows a toast naming the file.
    shadowOf(view).getDownloadListener().onDownloadStart("http://h/files/report.pdf", "agent", "", "application/pdf", 9);
    assertEquals(1, shadowOf(downloads).getRequestCount());
    assertEquals("Start downloading report.pdf", ShadowToast.getTextOfLatestToast());

    // Clearing the requested permissions removes WRITE_EXTERNAL_STORAGE. The second download makes
    // no request and shows no new toast, so the check sees a change made after the view and its
    // Permissions were created.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
    shadowOf(view).getDownloadListener().onDownloadStart("http://h/files/other.pdf", "agent", "", "application/pdf", 9);
    assertEquals(1, shadowOf(downloads).getRequestCount());
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test
  public void downloadIsSavedUnderTheLastNameOfItsPath() {
    ManagedWebView view = new ManagedWebView(app, permissions, "page");
    ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    List<String> names = new ArrayList<>();
    for (String url : new String[] {"http://h/files/report.pdf", "http://h/"}) {
      shadowOf(view).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 9);
      names.add(shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getDestination().getLastPathSegment());
    }
    assertEquals(List.of("report.pdf", "download"), names);
  }

  /** Adds a video zone through the pages' layout object, as a page does; gives its player. */
  private ShadowMediaPlayer addVideo(String config) {
    // Registers a 30000 ms clip with no preparation delay. The shadow player can only prepare a
    // data source it knows.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(CLIP)), new ShadowMediaPlayer.MediaInfo(30000, 0));
    List<ShadowMediaPlayer> players = new ArrayList<>();
    // Captures each player as it is created, so the one built by addVideoView can be returned.
    // get(0) assumes it is the first player made after this point.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    ((LayoutBridge) shadowOf(zone("page")).getJavascriptInterface("layout")).addVideoView(config);
    idle();
    return players.get(0);
  }

  /** The video zone's surface is created, so its player prepares; gives the zone. */
  private ManagedVideoView prepare() {
    ManagedVideoView video = (ManagedVideoView) layout.getView("video");
    // The SurfaceView is the first child of the video zone's first child.
    SurfaceView surface = (SurfaceView) ((ViewGroup) video.getChildAt(0)).getChildAt(0);
    FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      // The fake holder never creates a surface by itself, so every callback is told directly that
      // the surface exists.
      callback.surfaceCreated(holder);
    }
    idle();
    return video;
  }

  @Test
  public void videoZoneStartsMutedPreparesWithoutACanvasAndReportsToTheZones() throws Exception {
    show();
    ShadowMediaPlayer player = addVideo("{\"name\":\"video\",\"url\":\"" + CLIP + "\",\"video_loop\":true}");
    // This config sets video_loop and the player starts at volume 0. The next test's config has no
    // flag and starts at volume 1.
    assertEquals(0f, player.getLeftVolume(), 0f);
    ManagedVideoView video = prepare();
    assertEquals(ShadowMediaPlayer.State.PREPARED, player.getState());
    assertEquals(CLIP, ((AdBridge) shadowOf(zone("page")).getJavascriptInterface("ad")).getVideoUrl());

    player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
    idle();
    // The event text is passed as the failure message, so a mismatch shows what was dispatched.
    assertTrue(event(zone("blank")), event(zone("blank")).matches("'video_buffer',.*\"detail\":\"start\".*"));
    video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    idle();
    assertEquals("'click',{'detail':\"video\"})", event(zone("blank")));
  }

  @Test
  public void videoEndSendsTheLastProgressThenCancelsTheAdOnce() throws Exception {
    show();
    ShadowMediaPlayer player = addVideo("{\"name\":\"video\",\"url\":\"" + CLIP + "\"}");
    assertEquals(1f, player.getLeftVolume(), 0f);
    // Completion posts its work, and the tasks are run one at a time to pin the order: progression
    // with a duration of "0", then video_completed. The cancel runs only after a further 3 ms, and
    // that cancel closes the ad.
    player.invokeCompletionListener();
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertTrue(event(zone("page")).matches("'video_progression',.*\"duration\":\"0\".*"));
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertTrue(event(zone("page")).startsWith("'video_completed'"));
    assertFalse(ad.isClosed());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3));
    assertTrue(ad.isClosed());

    // The video ends again: the ad is closed, so no second cancel.
    player.invokeCompletionListener();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3));
    app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    idle();
    assertEquals(List.of("cancel c1 ad1", "close_system_dialog c1 ad1"), adEvents(2));
  }

  @Test
  public void pagesPlaybackToggleTurnsAPlayingVideoToPausedAndBack() throws Exception {
    show();
    ShadowMediaPlayer player = addVideo("{\"name\":\"video\",\"url\":\"" + CLIP + "\"}");
    prepare();
    LayoutBridge bridge = (LayoutBridge) shadowOf(zone("page")).getJavascriptInterface("layout");
    // Resuming first leaves the player STARTED, so the first toggle pauses it and the second
    // starts it again.
    bridge.resumeVideo("video");
    bridge.togglePlayback("video");
    assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
    bridge.togglePlayback("video");
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
  }
}
