package com.calretro.busquery.apiai;

public class DBBusInfoToApiAi {

	/**
	 * Drops whitespace (also the full-width space), invisible characters and quote marks from a stop
	 * name so that it compares with the database name; brackets stay, as the database names keep them.
	 */
	public static String removeSpecialChar(String s) {
		return s == null ? null : s.replaceAll("[\\s\\u3000\\p{Cc}\\p{Cf}\"'`]", "");
	}
}
