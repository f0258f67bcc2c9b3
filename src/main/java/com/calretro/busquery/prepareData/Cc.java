package com.calretro.busquery.prepareData;

import java.util.ArrayList;

/**
 * Client of the project's host server, and holder of the data-source keys that the server config
 * hands on. No key is built in: each comes from the config.
 */
public class Cc {
	static final ArrayList<String> motcKeys = new ArrayList<String>();
	static final ArrayList<String> ctaKeys = new ArrayList<String>();
	static final ArrayList<String> octKeys = new ArrayList<String>();
	static final ArrayList<String> sydKeys = new ArrayList<String>();
	static final ArrayList<String> touKeys = new ArrayList<String>();
	static String hostKey = "";
	static String gtfsApiKey = "";
	private static int turn = 0;

	private static synchronized void append(ArrayList<String> keys, String s) {
		if (s == null) {
			return;
		}
		for (String k : s.split(",")) {
			if (k.trim().length() > 0 && !keys.contains(k.trim())) {
				keys.add(k.trim());
			}
		}
	}

	/** The keys are used in turn; "" when there is none. */
	private static synchronized String next(ArrayList<String> keys) {
		if (keys.isEmpty()) {
			return "";
		}
		turn = (turn + 1) % 1000000;
		return keys.get(turn % keys.size());
	}

	public static void appendKey(String s) {
		append(motcKeys, s);
	}

	public static void appendCTAKey(String s) {
		append(ctaKeys, s);
	}

	public static void appendOCTKey(String s) {
		append(octKeys, s);
	}

	public static void appendSYDKey(String s) {
		append(sydKeys, s);
	}

	public static void appendTOUKey(String s) {
		append(touKeys, s);
	}

	public static void setHostKey(String s) {
		hostKey = s == null ? "" : s;
	}

	public static void setGTFSApiKey(String s) {
		gtfsApiKey = s == null ? "" : s;
	}

	public static String getCTAKey() {
		return next(ctaKeys);
	}

	public static String getOCTKey() {
		return next(octKeys);
	}

	public static String getSYDKey() {
		return next(sydKeys);
	}

	public static String getTOUKey() {
		return next(touKeys);
	}
}
