package com.calretro.busquerysystemsyd;

import java.util.HashMap;

/** Replacement texts for the route buttons, sent by the server config as "text=replacement;...". */
public class Translation {
	public static HashMap<String, String> dict = new HashMap<String, String>();

	public static void updateDict(String s) {
		for (String pair : s.split(";")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				dict.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
			}
		}
	}
}
