package io.presage.callbacks;

/**
 * Given to the config handlers; none calls it yet.
 */
public interface WebListener {
}
