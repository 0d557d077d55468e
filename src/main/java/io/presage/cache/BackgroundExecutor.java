package io.presage.cache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread the SDK shares for work whose answer nobody waits for.
 */
public class BackgroundExecutor {

    private static BackgroundExecutor instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized BackgroundExecutor getInstance() {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
