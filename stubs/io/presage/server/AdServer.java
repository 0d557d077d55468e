// Stand-in for the ad server that the io.presage SDK talks to, which can't be had. It is a loopback
// HTTP server (the JDK's com.sun.net.httpserver) on a free port, started by a run: the SDK reaches it
// through the base URL the run sets (ChangKoehan.setUrls), as <base>/<feature>. Each feature is routed
// to the answer a run registers for it, worked out from the request; every request is logged for
// reading back, and a feature can be set to answer with a chosen status (for retries). Its own
// features: "crash_report" and "precache_log", which acknowledge how many entries they received;
// "ad_event", which acknowledges the event's type; and "files", which serves the files a run puts
// (campaign assets, and the IP and app lists, the IP list encoded in its binary layout).
// The ad features answer from the campaign catalogue a run gives it (addCampaign): "ad_sync" the ads
// and their assets, cached campaigns first, as many as asked; "ad_to_serve" an interstitial or the
// "noad" reason; "launch" the EULA ad until this user has accepted it through "presage", or
// acknowledges a launch event.
package io.presage.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

  /** One request as the server received it. */
  public static class Request {
    public final String method;
    public final String feature;
    /** What follows the feature in the URL path, without the slash; "" when nothing does. */
    public final String path;
    public final Headers headers;
    public final String body;

    Request(String method, String feature, String path, Headers headers, String body) {
      this.method = method;
      this.feature = feature;
      this.path = path;
      this.headers = headers;
      this.body = body;
    }

    public String header(String name) {
      return headers.getFirst(name);
    }

    public JSONObject json() throws Exception {
      return new JSONObject(body);
    }

    @Override
    public String toString() {
      return method + " /" + feature + " " + body;
    }
  }

  /** A status and a body. */
  public static class Answer {
    public final int status;
    public final byte[] body;

    public Answer(int status, byte[] body) {
      this.status = status;
      this.body = body;
    }

    public Answer(int status, String body) {
      this(status, body.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** Works out one feature's answer from its request. */
  public interface Route {
    Answer answer(Request request) throws Exception;
  }

  private final HttpServer server;
  private final Map<String, Route> routes = new ConcurrentHashMap<>();
  private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
  private final List<Request> log = new ArrayList<>();
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final List<Campaign> catalogue = new CopyOnWriteArrayList<>();
  private final Set<String> eulaAccepted = ConcurrentHashMap.newKeySet();

  /** A campaign of the catalogue: its ad and the URLs of its assets. */
  private static class Campaign {
    final String id;
    final String advertId;
    final JSONObject ad;
    final List<String> assets;
    final boolean eula;

    Campaign(String id, String advertId, JSONObject ad, List<String> assets, boolean eula) {
      this.id = id;
      this.advertId = advertId;
      this.ad = ad;
      this.assets = assets;
      this.eula = eula;
    }
  }

  private AdServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    route("crash_report", request -> received(new JSONArray(request.body)));
    route("precache_log", request -> received(request.json().getJSONArray("content")));
    route("ad_event", request -> new Answer(200,
        new JSONObject().put("received", request.json().getJSONObject("content").getString("type")).toString()));
    route("files", request -> files.containsKey(request.path) ? new Answer(200, files.get(request.path))
        : new Answer(404, ""));
    route("ad_sync", this::adSync);
    route("ad_to_serve", request -> {
      List<Campaign> ads = campaigns(false);
      return !"interstitial".equals(request.json().getJSONObject("content").optString("type")) ? noad(6)
          : ads.isEmpty() ? noad(4) : ok(new JSONObject().put("ad", new JSONArray().put(ads.get(0).ad)));
    });
    route("launch", request -> {
      JSONObject content = request.json().getJSONObject("content");
      if (!content.has("type")) {
        return ok(new JSONObject().put("received", "launch"));
      }
      List<Campaign> eula = campaigns(true);
      return !"eula".equals(content.getString("type")) ? noad(6)
          : eula.isEmpty() || eulaAccepted.contains(request.header("User")) ? noad(4)
          : ok(new JSONObject().put("ad", new JSONArray().put(eula.get(0).ad)));
    });
    route("presage", request -> {
      boolean accepted = "yes".equals(request.json().getJSONObject("content").optString("data_active"));
      if (accepted) {
        eulaAccepted.add(request.header("User"));
      }
      return ok(new JSONObject().put("eula_accepted", accepted));
    });
  }

  /**
   * Adds a campaign to the catalogue: its ad, which gets the campaign and advert ids, and the URLs of
   * its assets (from putFile). An ad whose param "ad_type" is "eula" is the EULA, served by "launch" only.
   */
  public void addCampaign(String campaignId, String advertId, JSONObject ad, String... assets) throws Exception {
    boolean eula = false;
    JSONArray params = ad.optJSONArray("params");
    for (int i = 0; params != null && i < params.length(); i++) {
      JSONObject param = params.optJSONObject(i);
      eula |= "ad_type".equals(param.optString("name")) && "eula".equals(param.optString("value"));
    }
    ad.put("campaign_id", campaignId).put("advert_id", advertId);
    catalogue.add(new Campaign(campaignId, advertId, ad, Arrays.asList(assets), eula));
  }

  private List<Campaign> campaigns(boolean eula) {
    List<Campaign> found = new ArrayList<>();
    for (Campaign campaign : catalogue) {
      if (campaign.eula == eula) {
        found.add(campaign);
      }
    }
    return found;
  }

  /**
   * Up to ads_to_precache ads, the campaigns the request lists as cached first, each with its assets.
   */
  private Answer adSync(Request request) throws Exception {
    JSONObject content = request.json().getJSONObject("content");
    List<Object> cached = new ArrayList<>();
    for (int i = 0; i < content.getJSONArray("cached").length(); i++) {
      cached.add(content.getJSONArray("cached").get(i));
    }
    List<Campaign> ads = campaigns(false);
    ads.sort(Comparator.comparing(campaign -> !cached.contains(campaign.id)));
    JSONArray ad = new JSONArray();
    JSONArray cache = new JSONArray();
    for (Campaign campaign : ads.subList(0, Math.min(content.getInt("ads_to_precache"), ads.size()))) {
      ad.put(campaign.ad);
      cache.put(new JSONObject().put("assets", new JSONArray(campaign.assets)).put("advert_id", campaign.advertId)
          .put("campaign_id", campaign.id));
    }
    return ok(new JSONObject().put("ad", ad).put("cache", cache));
  }

  private static Answer ok(JSONObject body) {
    return new Answer(200, body.toString());
  }

  /** "No ad", with the reason's index. */
  private static Answer noad(int reason) throws Exception {
    return ok(new JSONObject().put("noad", reason));
  }

  public static AdServer start() throws IOException {
    AdServer adServer = new AdServer();
    adServer.server.start();
    return adServer;
  }

  public void stop() {
    server.stop(0);
  }

  /** The base URL, for ChangKoehan.setUrls. */
  public String baseUrl() {
    InetSocketAddress address = server.getAddress();
    return "http://" + address.getHostString() + ":" + address.getPort();
  }

  public String url(String feature) {
    return baseUrl() + "/" + feature;
  }

  /** Serves bytes at files/path from now on; returns their URL. */
  public String putFile(String path, byte[] bytes) {
    files.put(path, bytes);
    return url("files/" + path);
  }

  /**
   * Serves an IP list in its binary layout: the count of IPv4 addresses (4 bytes, big-endian),
   * those addresses (4 bytes each), then the IPv6 addresses (16 bytes each) to the end.
   */
  public String putIpList(String path, String... addresses) throws IOException {
    ByteArrayOutputStream v4 = new ByteArrayOutputStream();
    ByteArrayOutputStream v6 = new ByteArrayOutputStream();
    int count = 0;
    for (String address : addresses) {
      byte[] bytes = InetAddress.getByName(address).getAddress();
      if (bytes.length == 4) {
        count++;
      }
      (bytes.length == 4 ? v4 : v6).write(bytes);
    }
    return putFile(path, ByteBuffer.allocate(4 + v4.size() + v6.size())
        .putInt(count).put(v4.toByteArray()).put(v6.toByteArray()).array());
  }

  /** Adds or replaces a feature's route. */
  public void route(String feature, Route route) {
    routes.put(feature, route);
  }

  /** Until set back to 0, the feature answers this status with an empty body. */
  public void setStatus(String feature, int status) {
    if (status == 0) {
      statuses.remove(feature);
    } else {
      statuses.put(feature, status);
    }
  }

  /** The requests a feature received so far, oldest first. */
  public List<Request> requests(String feature) {
    List<Request> found = new ArrayList<>();
    synchronized (log) {
      for (Request request : log) {
        if (request.feature.equals(feature)) {
          found.add(request);
        }
      }
    }
    return found;
  }

  /** Waits up to timeoutMillis for a feature's count-th request; returns what came by then. */
  public List<Request> await(String feature, int count, long timeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    synchronized (log) {
      while (requests(feature).size() < count && System.currentTimeMillis() < end) {
        log.wait(Math.max(1, end - System.currentTimeMillis()));
      }
    }
    return requests(feature);
  }

  private static Answer received(JSONArray entries) {
    return new Answer(200, "{\"received\":" + entries.length() + "}");
  }

  private void handle(HttpExchange exchange) throws IOException {
    String[] parts = exchange.getRequestURI().getPath().substring(1).split("/", 2);
    String feature = parts[0];
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Request request = new Request(exchange.getRequestMethod(), feature, parts.length > 1 ? parts[1] : "",
        exchange.getRequestHeaders(), body);
    Answer answer;
    Route route = routes.get(feature);
    Integer status = statuses.get(feature);
    if (status != null) {
      answer = new Answer(status, "");
    } else if (route == null) {
      answer = new Answer(404, "");
    } else {
      try {
        answer = route.answer(request);
      } catch (Exception e) {
        answer = new Answer(400, String.valueOf(e.getMessage()));
      }
    }
    synchronized (log) {
      log.add(request);
      log.notifyAll();
    }
    byte[] bytes = answer.body;
    exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
