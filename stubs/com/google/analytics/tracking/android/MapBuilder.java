/*
 * Stand-in for Google Analytics v3's MapBuilder (the real service can't be had here).
 * It builds a hit's fields under the Measurement Protocol's parameter names.
 */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	private MapBuilder set(String name, String value) {
		if (value != null) {
			fields.put(name, value);
		}
		return this;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value == null ? null : value.toString());
	}

	public static MapBuilder createSocial(String network, String action, String target) {
		return new MapBuilder().set("&t", "social").set("&sn", network).set("&sa", action).set("&st", target);
	}

	static MapBuilder createAppView(String screenName) {
		return new MapBuilder().set("&t", "appview").set("&cd", screenName);
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(fields);
	}
}
