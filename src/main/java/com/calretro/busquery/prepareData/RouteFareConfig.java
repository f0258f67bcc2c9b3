package com.calretro.busquery.prepareData;

/** The route-fare value of the server config, kept as the app hands it on (Pd.setRouteFare). */
public class RouteFareConfig {
	static String data = "";

	public static void setData(String faretk) {
		data = faretk;
	}
}
