package com.calretro.busquery.train;

import java.util.HashMap;

/** Versions and formats of the rail and airline data that the server config announces. */
public class GetTRAInfo {
	/** Version of the basic data per kind ("TRA", "THSR" or the airline id). */
	public static HashMap<String, String> basicInfoVersion = new HashMap<String, String>();
	public static String seatStatusVersion = null;
	public static String trainBasicInfoFormat = null;
	public static String useCsv = null;

	public static void setBasicInfoVersion(String kind, String version) {
		basicInfoVersion.put(kind, version);
	}

	public static void setSeatStatusVersion(String s) {
		seatStatusVersion = s;
	}

	public static void setTrainBasicInfoFormat(String s) {
		trainBasicInfoFormat = s;
	}

	public static void setUseCsv(String s) {
		useCsv = s;
	}
}
