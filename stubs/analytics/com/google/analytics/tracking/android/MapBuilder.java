// Stand-in for the Google Analytics v3 SDK (legacy Google Analytics Services jar), which no
// package registry serves. It holds only the members this app calls and sends nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> mMap = new HashMap<String, String>();

	/**
	 * A screen view hit, keyed as the SDK keys its hit type.
	 */
	public static MapBuilder createAppView() {
		MapBuilder builder = new MapBuilder();
		builder.mMap.put("&t", "appview");
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
