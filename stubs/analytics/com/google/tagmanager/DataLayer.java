// Stand-in for the Google Tag Manager v3 SDK (legacy Google Analytics Services jar), which no
// package registry serves. It holds only the members this app calls and sends nothing.
package com.google.tagmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every map pushed to it, in order, so a run can read the events the app sent.
 */
public class DataLayer {
	private final List<Map<Object, Object>> mPushed = Collections.synchronizedList(new ArrayList<Map<Object, Object>>());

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
		mPushed.add(update);
	}

	/**
	 * Not part of the SDK: the maps pushed so far, oldest first.
	 */
	public List<Map<Object, Object>> getPushed() {
		return mPushed;
	}
}
