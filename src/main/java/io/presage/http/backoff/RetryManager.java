package io.presage.http.backoff;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import io.presage.cache.Logger;
import io.presage.config.ChoiBounge;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Singleton; its HandlerThread starts at class load and every retry runs on it.
 */
public class RetryManager {

    public static final String TAG = RetryManager.class.getSimpleName();
    private static RetryManager INSTANCE = new RetryManager();
    Set<String> pendingUrls;
    Looper looper;
    Handler handler;
    private ChoiBounge httpClient;
    private HandlerThread retryThread;

    private RetryManager() {
        this.retryThread = new HandlerThread("Retry Thread");
        // Read and changed from app threads and the retry thread.
        this.pendingUrls = Collections.synchronizedSet(new HashSet<String>());
        retryThread.start();
        looper = retryThread.getLooper();
        handler = new Handler(looper);
    }

    public static RetryManager getInstance() {
        return INSTANCE;
    }

    public synchronized void scheduleRetry(Request request, DelayStrategy strategy) {
        // Requests are keyed by request.url().toString(); a second schedule with the same key is
        // dropped while the first is pending, even with another strategy.
        if (pendingUrls.contains(request.url().toString())) {
            Logger.debug(TAG, "ignore " + request.url().toString());
            return;
        }
        RetryTask task = new RetryTask(request, strategy);
        pendingUrls.add(request.url().toString());
        // The first attempt runs at once; delays apply only after failures.
        handler.post(task);
    }

    public void setHttpClient(ChoiBounge httpClient) {
        this.httpClient = httpClient;
    }

    private class RetryTask implements Runnable {
        private Request request;
        private DelayStrategy delay;

        public RetryTask(Request request, DelayStrategy delay) {
            this.request = request;
            this.delay = delay;
        }

        @Override
        public void run() {
            // Without a client from setHttpClient the task ends with no attempt and no reschedule,
            // and releases its key so the request can be scheduled again.
            if (httpClient == null) {
                pendingUrls.remove(request.url().toString());
                return;
            }
            Response response = null;
            try {
                response = httpClient.executeRequest(request);
            } catch (Exception e) {
                Logger.error(TAG, "http call failed", e);
            } finally {
                // Closed before response.isSuccessful() is read below.
                if (response != null) {
                    response.close();
                }
                if (response != null && response.isSuccessful()) {
                    pendingUrls.remove(request.url().toString());
                    Logger.debug(TAG, "retry successfully");
                    return;
                }

                // Reschedule this task until the strategy gives up (-1)
                try {
                    long delayVal = delay.nextDelay();
                    // Only a BackoffPolicy has an elapsed time and an interval; other strategies,
                    // such as NO_DELAY and STOP, log 0 for both.
                    long elapsedVal = delay instanceof BackoffPolicy ? ((BackoffPolicy) delay).getElapsedTime() / 1000 : 0;
                    Logger.debug("url:", request.url().toString());
                    Logger.debug("test", "total elapsed time: " + elapsedVal);
                    Logger.debug("test", "Interval: " + (delay instanceof BackoffPolicy ? ((BackoffPolicy) delay).getCurrentInterval() / 1000 : 0));
                    Logger.debug("test", "backoff: " + delayVal / 1000);
                    if (delayVal != -1L) {
                        // Reposts this same task, so the strategy's interval and elapsed time
                        // carry over between attempts.
                        handler.postDelayed(this, delayVal);
                    } else {

                        // The key is released on success, give-up or IOException, so the request
                        // can be scheduled again.
                        pendingUrls.remove(request.url().toString());
                    }
                } catch (IOException e) {
                    pendingUrls.remove(request.url().toString());
                    e.printStackTrace();
                }
            }
        }
    }
}
