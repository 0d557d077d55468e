package example;

import static java.util.concurrent.TimeUnit.SECONDS;

import android.content.Context;
import android.provider.Settings;

import io.presage.cache.PrecacheLog;
import io.presage.config.ChangKoehan;
import io.presage.provider.PresageProvider;
import io.presage.server.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/** The ad SDK's core as a host app starts it: init against the ad-server stand-in, then its precache log. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample {

  @Test
  public void run() throws Exception {
    AdServer server = AdServer.start();
    Context app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

    ChangKoehan sdk = ChangKoehan.getInstance();
    CountDownLatch ready = new CountDownLatch(1);
    sdk.init(app, ChangKoehan.BenimaruNikaido.APP_PROCESS, ready::countDown);
    sdk.setUrls(Collections.singletonList(server.baseUrl()));
    ready.await(10, SECONDS);
    System.out.println("initialized: " + sdk.isInitialized() + ", server at " + sdk.getProcessBridge().getUrl(""));
    System.out.println("user id (the device id: no ad-id service here): " + sdk.getAdvertisingId());
    System.out.println("api key from the manifest: " + PresageProvider.getApiKey(app));

    sdk.setDebugEnabled(true);
    PrecacheLog log = new PrecacheLog();
    log.addEvent(new PrecacheLog.PrecacheEvent(PrecacheLog.EventType.LOAD));
    log.addEvent(new PrecacheLog.PrecacheEvent(true));
    log.addEvent(new PrecacheLog.PrecacheEvent(PrecacheLog.EventType.SHOW));
    log.flush();
    AdServer.Request sent = server.await("precache_log", 1, 10000).get(0);
    System.out.println("server got: " + sent);
    System.out.println("  User-Agent: " + sent.header("User-Agent") + ", User: " + sent.header("User"));

    server.stop();
  }
}
