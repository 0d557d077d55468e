/*
 * Contract for anything CardRefresher refreshes off the caller's thread when the card screen
 * starts.
 */
package com.lemon.sweetcandy.notification.card;

public interface Refreshable {

	public void refresh();
}
