package io.presage.http.backoff;

import java.io.IOException;

/**
 * State is per instance; reset() restarts both the interval and the elapsed-time window.
 */
public class BackoffPolicy implements DelayStrategy {


    long startTime;

    private int currentInterval;


    private final int initialInterval;


    private final double jitter;

    private final double multiplier;

    private final int maxInterval;

    private final int maxElapsedTime;

    private final Clock clock;
    /**
     * Creates an instance using default values.
     */
    public BackoffPolicy() {
        this(new Config());
    }

    protected BackoffPolicy(Config config) {
        this.initialInterval = config.initialInterval;
        this.jitter = config.jitter;
        this.multiplier = config.multiplier;
        this.maxInterval = config.maxInterval;
        this.maxElapsedTime = config.maxElapsedTime;
        this.clock = config.clock;
        reset();
    }

    /**
     * Returns a random number uniformly distributed between a lower and upper bound.
     */
    static int randomize(double jitter, double random, int interval) {
        // With the defaults (30000, 0.5) the result lies in 15000..45000 inclusive.
        double delta = jitter * interval;
        double min = interval - delta;
        double max = interval + delta;
        return (int) (min + (random * (max - min + 1)));
    }

    private void incrementInterval() {
        // Testing against maxInterval / multiplier caps the interval before the product passes
        // maxInterval. Defaults give 30000, 45000, 67500, 101250, 151875, 227812, then 240000.
        if (currentInterval >= maxInterval / multiplier) {
            currentInterval = maxInterval;
        } else {
            currentInterval *= multiplier;
        }
    }

    /**
     * Resets the interval back to the initial retry interval and restarts the timer.
     */
    public final void reset() {
        currentInterval = initialInterval;
        startTime = clock.now();
    }

    /**
     * Returns the next delay in milliseconds, or -1 once the maximum elapsed time is exceeded.
     */
    @Override
    public long nextDelay() throws IOException {
        // The limit counts from the last reset(), not per attempt; the default 900000 ms is 15
        // minutes.
        if (getElapsedTime() > maxElapsedTime) {
            return -1L;
        }
        int delay = randomize(jitter, Math.random(), currentInterval);
        incrementInterval();

        return delay;
    }

    /**
     * Returns the current retry interval.
     */
    public final int getCurrentInterval() {
        return currentInterval;
    }

    /**
     * Returns the elapsed time in milliseconds.
     */
    public final long getElapsedTime() {
        // Clock values are nanoseconds; dividing by 1,000,000 gives milliseconds.
        return (clock.now() - startTime) / 1000000;
    }


    public static class Config {


        int initialInterval = 30000;

        double jitter = 0.5;

        double multiplier = 1.5;


        int maxInterval = 240000;


        int maxElapsedTime = 900000;

        Clock clock = Clock.SYSTEM;

    }
}
