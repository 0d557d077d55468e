/*
 * Checks RetryManager's retries against a loopback AdServer whose "precache_log" feature answers
 * 503. Tests either send through ChoiBounge with a jitter-free BackoffPolicy on a fake clock or
 * schedule a retry directly. Each then counts the requests the server logged and waits for
 * RetryManager.pendingUrls to empty. Delayed retries run only when a test idles the Robolectric
 * main looper, while the first retry goes out without it.
 */
package io.presage.http.backoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.presage.CoreRuntimeTest;
import io.presage.config.ChangKoehan;
import io.presage.config.ChoiBounge;
import io.presage.config.ResponseCallback;
import io.presage.server.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Headers;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class RetryManagerTest {

  private AdServer server;
  private ChoiBounge bridge;
  private final AtomicLong nanos = new AtomicLong();
  private final List<Integer> failures = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = AdServer.start();
    CoreRuntimeTest.reset();
    ChangKoehan.getInstance().setUrls(Collections.singletonList(server.baseUrl()));
    bridge = new ChoiBounge(RuntimeEnvironment.getApplication(), false);
    // Every precache_log request fails with 503 until a test sets the status back to 0.
    server.setStatus("precache_log", 503);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** Sends through the client with a backoff of exactly 1 s steps, limited to maxElapsedMillis. */
  private void send(int maxElapsedMillis) {
    BackoffPolicy.Config config = new BackoffPolicy.Config();
    // With no jitter each delay is exactly 1 s, so idling the looper for 1 s releases exactly one
    // retry.
    config.jitter = 0;
    config.initialInterval = 1000;
    config.maxElapsedTime = maxElapsedMillis;
    config.clock = nanos::get;
    bridge.executeAsync(bridge.getUrl("precache_log"), new Headers.Builder().build(), 1, "{\"content\":[]}",
        new ResponseCallback() {
          @Override
          public void onFailure(int statusCode, String responseString) {
            failures.add(statusCode);
          }

          @Override
          public void onSuccess(String responseString) {
            failures.add(200);
          }
        }, new BackoffPolicy(config));
  }

  private static void awaitNothingPending() throws InterruptedException {
    // Polls every 10 ms for at most 1000 rounds (about 10 s) before the assert.
    for (int i = 0; i < 1000 && !RetryManager.getInstance().pendingUrls.isEmpty(); i++) {
      Thread.sleep(10);
    }
    assertTrue(RetryManager.getInstance().pendingUrls.isEmpty());
  }

  @Test
  public void failedRequestIsSentAgainAfterEachDelayUntilItSucceeds() throws Exception {
    send(900000);
    // The first retry goes at once; the next waits for its 1 s delay.
    assertEquals(2, server.await("precache_log", 2, 10000).size());
    server.setStatus("precache_log", 0);
    Thread.sleep(200);
    // Still 2 after 200 ms, because the second retry is waiting on the paused main looper.
    assertEquals(2, server.requests("precache_log").size());
    // Only the first failure reached the callback; the retry's 503 did not.
    assertEquals(Collections.singletonList(503), failures);

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(3, server.await("precache_log", 3, 10000).size());
    awaitNothingPending();
  }

  @Test
  public void retryGivesUpOnceItsTimeLimitHasPassed() throws Exception {
    send(1000);
    // 2,000,000,000 on the nanosecond clock is 2 s, past the 1000 ms limit, so after the immediate
    // retry no further one is scheduled.
    nanos.set(2_000_000_000L);
    assertEquals(2, server.await("precache_log", 2, 10000).size());
    awaitNothingPending();
    // Idling 60 s would run any delayed retry; the count staying at 2 shows none was left.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    Thread.sleep(200);
    assertEquals(2, server.requests("precache_log").size());
  }

  @Test
  public void retryReleasesItsKeyWithoutAClientAndAfterABuiltInStrategyGivesUp() throws Exception {
    Request request = new Request.Builder().url(bridge.getUrl("precache_log")).build();
    // With no client the retry cannot send, yet its URL must still leave pendingUrls.
    RetryManager.getInstance().setHttpClient(null);
    RetryManager.getInstance().scheduleRetry(request, DelayStrategy.STOP);
    awaitNothingPending();
    RetryManager.getInstance().setHttpClient(bridge);
    RetryManager.getInstance().scheduleRetry(request, DelayStrategy.STOP);
    // STOP still sends one retry, then gives up and frees the URL.
    assertEquals(1, server.await("precache_log", 1, 10000).size());
    awaitNothingPending();
  }
}
