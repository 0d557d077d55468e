/*
 * Yields the wait in milliseconds before each retry, where -1 means give up. NO_DELAY always
 * retries at once, and STOP always gives up.
 */
package io.presage.http.backoff;

import java.io.IOException;

public interface DelayStrategy {


    DelayStrategy NO_DELAY = new DelayStrategy() {
        @Override
        public long nextDelay() throws IOException {
            return 0;
        }
    };


    DelayStrategy STOP = new DelayStrategy() {
        @Override
        public long nextDelay() throws IOException {
            return -1;
        }
    };

    long nextDelay() throws IOException;
}
