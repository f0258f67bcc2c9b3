package com.calretro.busquery.googleplace;

/** Holder of the Places API key that the server config hands on. */
public class NearbyAPI {
	public static String apiKey = null;
	public static boolean enabled = false;

	public static void setAPI(String key, boolean b) {
		apiKey = key;
		enabled = b;
	}
}
