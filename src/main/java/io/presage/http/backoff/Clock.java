/*
 * Gives nanosecond readings; SYSTEM wraps System.nanoTime.
 */
package io.presage.http.backoff;

public interface Clock {


    Clock SYSTEM = new Clock() {
        @Override
        public long now() {
            return System.nanoTime();
        }
    };


    long now();
}
