// Stand-in for the Google Tag Manager v3 SDK (legacy Google Analytics Services jar), which no
// package registry serves. It holds only the members this app calls and sends nothing.
package com.google.tagmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the maps pushed to it and sends them nowhere.
 */
public class DataLayer {

	/**
	 * Pairs the arguments as key, value, key, value..., e.g. mapOf("event", "screenVisible").
	 */
	public static Map<Object, Object> mapOf(Object... objects) {
		Map<Object, Object> map = new HashMap<Object, Object>();
		for (int i = 0; i + 1 < objects.length; i += 2) {
			map.put(objects[i], objects[i + 1]);
		}
		return map;
	}

	public void push(Map<Object, Object> update) {
	}
}
