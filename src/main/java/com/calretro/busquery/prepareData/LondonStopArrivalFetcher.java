package com.calretro.busquery.prepareData;

/**
 * Stop arrivals by stop, and the "extrabusdata" value of the server config.
 */
public class LondonStopArrivalFetcher {
	private static String data = "";

	public static void setData(String data2) {
		data = data2 == null ? "" : data2;
	}

	/**
	 * The text spliced into a provider query before a route id or after a parameter name; "" keeps
	 * the query as it is.
	 */
	public static String getPrefix() {
		return "";
	}

	/**
	 * "HH:mm" plus the given minutes, as "HH:mm". The hour does not wrap at 24, since GTFS times
	 * run past midnight ("25:10").
	 */
	public static String addMinutes(String hhmm, int minutes) {
		String[] parts = hhmm.trim().split(":");
		int total = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]) + minutes;
		if (total < 0) {
			total = 0;
		}
		return String.format("%02d:%02d", total / 60, total % 60);
	}
}
