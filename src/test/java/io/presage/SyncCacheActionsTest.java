/*
 * Covers campaign asset caching, list syncing, the settings exposed through the content provider,
 * the config handlers and the actions, all against a local AdServer that serves files and records
 * requests. setUp resets the runtime and starts the server, and tearDown stops it. Tests that
 * expect ad events start the SDK first. Listener callbacks append to calls, which is a thread-safe
 * list, so appends from any thread are kept.
 */
package io.presage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import io.presage.ListSyncManager.ListType;
import io.presage.actions.ActionException;
import io.presage.actions.SendAdEventAction;
import io.presage.adcontrol.AdCache;
import io.presage.adcontrol.DnsHandler;
import io.presage.adcontrol.ErrorHandler;
import io.presage.adcontrol.HandlerFactory;
import io.presage.adcontrol.dns.DnsRequest;
import io.presage.cache.CampaignFileCache;
import io.presage.cache.PresageSyncHelper;
import io.presage.config.ChangKoehan;
import io.presage.config.BatchDownloader.DownloadRequest;
import io.presage.helper.AdSessionListener;
import io.presage.helper.ConfigHelper;
import io.presage.helper.Permissions;
import io.presage.jsonutil.ActionLoader;
import io.presage.jsonutil.JsonList;
import io.presage.provider.PresageProvider;
import io.presage.provider.PresageProvider.UriType;
import io.presage.server.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/** The ad SDK's campaign cache, list sync, cross-app settings, config handlers and actions. */
@RunWith(RobolectricTestRunner.class)
public class SyncCacheActionsTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> calls = new CopyOnWriteArrayList<>();
  private AdServer server;

  @Before
  public void setUp() throws Exception {
    CoreRuntimeTest.reset();
    server = AdServer.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Builds one cache entry. For example, entry("a1", "c1", "u") gives
   * {"assets":["u"],"advert_id":"a1","campaign_id":"c1"}. With no assets it yields [""], one empty
   * URL, not an empty list.
   */
  private static String entry(String advert, String campaign, String... assets) {
    return "{\"assets\":[\"" + String.join("\",\"", assets) + "\"],\"advert_id\":\"" + advert + "\",\"campaign_id\":\""
        + campaign + "\"}";
  }

  private void preload(String... entries) {
    new AdCache("{\"cache\":[" + String.join(",", entries) + "]}").preload(app, new AdCache.CacheListener() {
      @Override
      public void onCacheReady() {
        calls.add("ready");
      }

      @Override
      public void onCacheIncomplete() {
        calls.add("incomplete");
      }
    });
  }

  @Test
  public void precacheUnlocksDownloadedCampaignsSendsLoadedAndDeletesFailedOnes() throws Exception {
    CoreRuntimeTest.startSdk(server);
    // putFile stores the bytes on the server and returns the URL they are served at.
    String logo = server.putFile("c1/img/logo.png", new byte[] {1, 2, 3});
    String missing = server.url("files/c2/clip.mp4");
    // c2's first file comes, its second is missing: its locked folder goes.
    preload(entry("a1", "c1", logo), entry("a2", "c2", server.putFile("c2/poster.png", new byte[] {4}), missing));

    File cached = new File(app.getFilesDir(), "presage/cached");
    // A file lands under cached/<campaign>/<advert>/ followed by its URL path, so the server's
    // "files/" prefix becomes part of the stored path.
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(cached, "c1/a1/files/c1/img/logo.png").toPath()));
    assertEquals(Arrays.asList("c1"), Arrays.asList(cached.list()));
    // The loaded event names the campaign as its route and the advert as its target.
    JSONObject loaded = server.await("ad_event", 1, 10000).get(0).json().getJSONObject("content");
    assertEquals("loaded c1 a1", loaded.getString("type") + " " + loaded.getString("route") + " " + loaded.getString("target"));

    preload(entry("a2", "c2", missing));
    // The first preload, in which one campaign completed, reported "ready". The second, with only
    // the missing asset, reported "incomplete".
    assertEquals(Arrays.asList("ready", "incomplete"), calls);
    assertEquals(Arrays.asList("c1"), Arrays.asList(cached.list()));
    // Without a listener there is no one to tell.
    new AdCache("{\"cache\":[" + entry("a2", "c2", missing) + "]}").preload(app, null);
  }

  @Test
  public void campaignCacheSkipsLockedFoldersAndRefusesPathsOutsideIt() throws Exception {
    File cached = new File(app.getFilesDir(), "presage/cached");
    // Folders ending in "_locked" hold campaigns that are still downloading.
    for (String file : new String[] {"keep/a/x.png", "old/a/y.png", "new_locked/a/z.png"}) {
      new File(cached, file).getParentFile().mkdirs();
      new File(cached, file).createNewFile();
    }
    CampaignFileCache cache = new CampaignFileCache(app);
    // listCampaignNames leaves out the locked folder.
    assertEquals(new TreeSet<>(Arrays.asList("keep", "old")), new TreeSet<>(cache.listCampaignNames()));
    cache.deleteCampaignsExcept(new ArrayList<>(Arrays.asList("keep")));
    // Deletion spares the kept campaign and the locked folder, and removes only "old".
    assertEquals(new TreeSet<>(Arrays.asList("keep", "new_locked")), new TreeSet<>(Arrays.asList(cached.list())));

    JsonArray urls = JsonParser.parseString("[\"http://h/img/a.png\",\"http://h/../../../b.png\"]").getAsJsonArray();
    // With these arguments, the directory is cached/c_locked/7 plus the URL's parent path. A path
    // that climbs out with ".." gets a null entry instead of a location outside the cache.
    DownloadRequest[] requests = cache.createFileEntries(urls, "c", "7", true);
    assertEquals(new File(cached, "c_locked/7/img").getPath() + " a.png", requests[0].getDirectory() + " " + requests[0].getFileName());
    assertNull(requests[1]);
    // A URL without a path names no file: it is skipped, and its parent path is the root's, "".
    JsonArray hostOnly = JsonParser.parseString("[\"http://h\",\"http://h/img/a.png\"]").getAsJsonArray();
    assertEquals("a.png", cache.createFileEntries(hostOnly, "c", "7", true)[0].getFileName());
    // getParentPaths keeps one entry per URL: "" for the host-only URL and "/img" for the other.
    assertArrayEquals(new String[] {"", "/img"}, cache.getParentPaths(hostOnly));

    assertTrue(cache.hasAllFiles("keep", new String[] {"/a"}));
    assertFalse(cache.hasAllFiles("keep", new String[] {"/b"}));
    // The "keep" folder with its file is not enough for campaignExists to report it.
    assertFalse(cache.campaignExists("keep"));
  }

  private static String sorted(Set<String> values) {
    // The set is copied into a TreeSet so its string form is sorted and stable.
    return new TreeSet<>(values).toString();
  }

  @Test
  public void listSyncStoresEachStaleListAndSkipsOneAlreadyFresh() throws Exception {
    ListSyncManager sync = new ListSyncManager(app);
    // The binary IP list holds one IPv4 and one IPv6 address. The apps list is newline-separated
    // text.
    sync.setBlacklistIpsUrl(server.putIpList("lists/ips_v1.bin", "10.0.0.1", "2001:db8::1"));
    sync.setWhitelistAppsUrl(server.putFile("lists/apps_v3.txt", "com.a\ncom.b\n".getBytes()));
    sync.setListener(new ListSyncManager.SyncListener() {
      @Override
      public void onIpsLoaded(Set<String> ips) {
        calls.add("ips " + sorted(ips));
      }

      @Override
      public void onAppsForUsageLoaded(Set<String> apps) {
        calls.add("usage " + sorted(apps));
      }

      @Override
      public void onAppsForIpsLoaded(Set<String> apps) {
        calls.add("apps " + sorted(apps));
      }
    });
    // The second sync makes no new requests and fires no listeners, so lists that are already
    // fresh are skipped. The usage listener never runs because no usage URL is set.
    sync.syncAll();
    sync.syncAll();

    // The IPv6 address comes back in full, zero-padded form.
    assertEquals(Arrays.asList("ips [10.0.0.1, 2001:0db8:0000:0000:0000:0000:0000:0001]", "apps [com.a, com.b]"), calls);
    assertEquals(2, server.requests("files").size());
    Set<String> ips = ListSyncManager.readList(app, ListType.BLACKLIST_IPS);
    // Lookups normalise their input, so "2001:DB8::1" matches the stored full form.
    assertTrue(ListSyncManager.containsAddress(ips, "2001:DB8::1") && ListSyncManager.containsAddress(ips, "10.0.0.1"));
    assertFalse(ListSyncManager.containsAddress(ips, "10.0.0.2"));
  }

  private String read(UriType type, String column) {
    // Returns the column from the provider's last row for that type, or "none" when no row exists.
    try (Cursor cursor = app.getContentResolver().query(PresageProvider.buildUri(type, PresageProvider.getAuthority(app)),
        null, null, null, null)) {
      return cursor.moveToLast() ? cursor.getString(cursor.getColumnIndex(column)) : "none";
    }
  }

  @Test
  public void syncHelperFindsThisAppsSdkAndProfigReachesItsProvider() throws Exception {
    // Registering makes this app's own service the best one found, with api key 100001 and its SDK
    // version.
    new AdSessionListener().register(app, app.getPackageName());
    assertEquals(PresageService.class.getName(), PresageSyncHelper.findBestPresageService(app).name);
    assertArrayEquals(new String[] {"100001"}, PresageSyncHelper.getApiKeys(app));
    assertArrayEquals(new String[] {"2.1.13-partner"}, PresageSyncHelper.getSdkVersions(app));

    HandlerFactory factory = new HandlerFactory();
    factory.setHelper(new ConfigHelper(app));
    // Only the entry whose api_key is 100001 applies. It yields data optin 1, an ads timeout of
    // 20, a launch optin of 0 (its optins list only "ads"), an ads optin of 1, and the whole
    // config stored as JSON.
    JSONObject config = new JSONObject("{\"profig\":[{\"api_key\":\"9\"},{\"api_key\":\"100001\",\"data_optin\":true,"
        + "\"timeout_config\":{\"ads_timeout\":20},\"optins\":[\"ads\"]}]}");
    factory.create("profig").handle(config);
    assertEquals("1 20 0 1 " + config, read(UriType.DATA_OPTIN_ABOVE_V_2_1, "v") + " " + read(UriType.ADS_TIMEOUT, "v")
        + " " + read(UriType.LAUNCH_OPTIN, "v") + " " + read(UriType.ADS_OPTIN, "v") + " " + read(UriType.PROFIG_JSON, "v"));
    PresageSyncHelper.saveAaid(app, "aaid-1");
    assertEquals("aaid-1", read(UriType.AAID, "v"));

    // commit writes synchronously, so clearCache sees all three keys. It removes CS1 and timing,
    // keeps "keep", and clears the stored ads timeout.
    app.getSharedPreferences("presage", 0).edit().putString("CS1", "a").putString("timing", "b").putString("keep", "c").commit();
    PresageSyncHelper.clearCache(app);
    assertEquals("[keep]", app.getSharedPreferences("presage", 0).getAll().keySet().toString());
    assertEquals("none", read(UriType.ADS_TIMEOUT, "v"));
  }

  @Test
  public void handlerFactoryPicksByKeyAndDnsHandlerTakesOnlyResolutions() throws Exception {
    HandlerFactory factory = new HandlerFactory();
    assertTrue(factory.create("error") instanceof ErrorHandler);
    // The factory has no handler for "dns", so the DnsHandler is built directly.
    assertNull(factory.create("dns"));
    JSONObject config = new JSONObject("{\"dns\":[{\"type\":\"dnsResolution\","
        + "\"id\":\"d1\",\"input\":{\"host\":\"example.org\",\"userAgent\":\"UA\"}},{\"type\":\"ping\",\"id\":\"d2\"}]}");
    // Only the entry with type "dnsResolution" becomes a request, and the "ping" entry is dropped.
    List<DnsRequest> requests = new DnsHandler("dns").parseRequests(config);
    assertEquals(1, requests.size());
    DnsRequest request = requests.get(0);
    assertEquals("d1 example.org UA", request.getId() + " " + request.getInput().getHost() + " " + request.getInput().getUserAgent());
    // Handling the config hands the requests to the listener.
    DnsHandler handler = new DnsHandler("dns");
    List<DnsRequest> heard = new ArrayList<>();
    handler.setListener(heard::addAll);
    handler.handle(config);
    assertEquals("1 d1", heard.size() + " " + heard.get(0).getId());
  }

  @Test
  public void actionLoaderMakesNamedActionsHomeAndNullForUnknownOnes() throws Exception {
    CoreRuntimeTest.startSdk(server);
    JSONArray actions = new JSONArray("[{\"name\":\"track\",\"type\":\"send_ad_event\",\"params\":[{\"name\":\"type\","
        + "\"value\":\"click\"}]},{\"name\":\"odd\",\"type\":\"teleport\",\"params\":[]}]");
    JsonList params = new JsonList(new JSONArray("[{\"name\":\"type\",\"value\":\"shown\"},{\"name\":\"zone\",\"value\":\"top\"}]"));
    ActionLoader loader = new ActionLoader(app, ChangKoehan.getInstance().getProcessBridge(), actions, params);

    // The action's own "type" of click overrides the shared "shown", while "zone" of top comes
    // from the shared params.
    loader.createAction("track").run();
    JSONObject event = server.await("ad_event", 1, 10000).get(0).json().getJSONObject("content");
    assertEquals("click top", event.getString("type") + " " + event.getString("zone"));
    // "home" is not in the actions list, yet it still builds an action that starts the launcher's
    // home activity.
    loader.createAction("home").run();
    Intent home = shadowOf(app).getNextStartedActivity();
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME) && Intent.ACTION_MAIN.equals(home.getAction()));
    // A name that is not listed and an action with the unknown type "teleport" both give null.
    assertNull(loader.createAction("missing"));
    assertNull(loader.createAction("odd"));

    try {
      // The Permissions here declare nothing, so execute must throw ActionException. The
      // AssertionError is not an ActionException, so it escapes the catch if the action runs.
      new SendAdEventAction(app, ChangKoehan.getInstance().getProcessBridge(), "track", params,
          new Permissions(Collections.emptyList())).execute();
      throw new AssertionError("ran without INTERNET");
    } catch (ActionException e) {
      assertEquals("android.permission.INTERNET is not declared", e.getMessage());
    }
  }
}
