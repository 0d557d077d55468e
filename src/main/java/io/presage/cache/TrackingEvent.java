/*
 * Holds a tracking event's name and an optional parameter map, built through create; the
 * one-argument form stores null parameters, and only the name has a getter.
 */
package io.presage.cache;

import java.util.Map;

public class TrackingEvent {
	private String name;
	private Map<String, Object> params;

	private TrackingEvent(String name, Map<String, Object> params) {
		this.name = name;
		this.params = params;
	}

	public static TrackingEvent create(String name) {
		return create(name, null);
	}

	public static TrackingEvent create(String name, Map<String, Object> params) {
		return new TrackingEvent(name, params);
	}

	public String getName() {
		return name;
	}
}
