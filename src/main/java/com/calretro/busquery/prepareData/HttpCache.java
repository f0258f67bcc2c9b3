package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * Downloaded bodies by key (the URL, or URL@postData), consulted before a request is sent. A body
 * is served for TTL_MS only, so estimates keep refreshing.
 */
public class HttpCache {
	static final long TTL_MS = 10000;
	private static final HashMap<String, String> bodies = new HashMap<String, String>();
	private static final HashMap<String, Long> times = new HashMap<String, Long>();

	public static synchronized String get(String key) {
		Long t = times.get(key);
		if (t == null || System.currentTimeMillis() - t > TTL_MS) {
			return null;
		}
		return bodies.get(key);
	}

	public static synchronized void put(String key, String body) {
		long now = System.currentTimeMillis();
		bodies.keySet().removeIf(k -> now - times.get(k) > TTL_MS);
		times.keySet().retainAll(bodies.keySet());
		bodies.put(key, body);
		times.put(key, now);
	}

	public static String getHtml(String key) {
		return get(key);
	}

	public static void putHtml(String key, String body) {
		put(key, body);
	}
}
