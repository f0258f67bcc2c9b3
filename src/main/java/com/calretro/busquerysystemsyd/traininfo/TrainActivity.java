package com.calretro.busquerysystemsyd.traininfo;

/** Settings of the train screen that the server config sets (the screen is not part of this code). */
public class TrainActivity {
	public static boolean bEnableFavoriteTrainStop = false;
	public static String trainFontName = null;
	public static String trainSelectionFontSize = null;
	public static String railStationUpdate = null;

	public static void setTrainFontName(String s) {
		trainFontName = s;
	}

	public static void setTrainSelectionFontSize(String s) {
		trainSelectionFontSize = s;
	}

	public static void setRailStationUpdate(String s) {
		railStationUpdate = s;
	}
}
