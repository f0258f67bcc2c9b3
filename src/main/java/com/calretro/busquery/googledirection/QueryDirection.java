package com.calretro.busquery.googledirection;

/** Holder of the Directions API key that the server config hands on. */
public class QueryDirection {
	public static String apiKey = null;
	public static boolean enabled = false;

	public static void setAPI(String key, boolean b) {
		apiKey = key;
		enabled = b;
	}
}
