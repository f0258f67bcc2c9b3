/*
 * Holds the realtime download settings as public static fields, shared by every caller in the
 * process. Each field starts at null, 0 or false and changes only when its setter runs. The
 * setters just assign, with no parsing or checks, so each string switch keeps the exact text it
 * was given. Three setters write RealtimeFeed's static fields instead of Gr's, so Gr keeps no copy
 * of those three switches.
 */
package com.calretro.busquery.prepareData;

/**
 * Switches and sources of the realtime downloads, set from the server config at start. The GTFS-realtime
 * switches go straight to RealtimeFeed.
 */
public class Gr {
	/**
	 * Every String switch stays null until its setter is called, so a reader has to handle null as
	 * well as whatever text was set.
	 */
	public static String singaporeAPI = null;
	public static String hkWholeRouteId = null;
	public static String traTimeOut = null;
	public static String nearStopUseOpenSource = null;
	public static String busLocationUseOpenSource = null;
	public static String busLocationUpdateInterval = null;
	public static String maskDownloadSource = null;
	public static String maskVersion = null;
	public static String openRouteKey = null;
	public static String nextBusTimeBadServer = null;
	public static String cityBusLocationUseEstimateTime = null;
	public static String sinURLRoot = null;
	public static String enableArrivalTimeOffset = null;
	public static String hb = null;
	public static String supportedODBike = null;
	public static String urlCacheEnableAndCacheTime = null;
	public static String downloadDelayInfoServer = null;
	public static String downloadRouteMapUrlDontUseMOTC = null;
	/**
	 * The int settings read 0 until they are set, and a reader cannot tell that default from an
	 * explicit 0.
	 */
	public static int hkNLBServer = 0;
	public static int hkCTBNWFBServer = 0;
	public static int hkNLBAccessDelayTime = 0;
	/**
	 * The boolean switches read false until they are set.
	 */
	public static boolean intUseHostSchedule = false;
	public static boolean downloadMOTCBusLocationFromHost = false;
	public static boolean downloadMOTCBikeFromHost = false;
	public static boolean downloadMOTCAirFromHost = false;
	public static boolean downloadMOTCNearStopFromHost = false;
	public static boolean downloadMOTCRouteShapeFromHost = false;
	public static boolean downloadMOTCMRTEstimateTimeFromHost = false;
	public static boolean downloadMOTCRouteMapURLFromHost = false;

	/**
	 * Writes straight into RealtimeFeed, so RealtimeFeed.tripUpdatesEnabled is the value to read,
	 * not anything in Gr.
	 */
	public static void enableGTFSRealtimeTripUpdate(boolean b) {
		RealtimeFeed.tripUpdatesEnabled = b;
	}

	/**
	 * Like the trip-update switch, this one lives only in RealtimeFeed.vehiclePositionsEnabled.
	 */
	public static void enableGTFSRealtimeVehicleUpdate(boolean b) {
		RealtimeFeed.vehiclePositionsEnabled = b;
	}

	/** "*" or the city codes whose GTFS-realtime predictions fill every stop. */
	public static void setFillAllStopUpdate(String s) {
		// The text is stored whole and unsplit, so "*" and a list of city codes reach
		// RealtimeFeed.fillStopFilter exactly as given.
		RealtimeFeed.fillStopFilter = s;
	}

	/**
	 * This setter and the String setters after it assign their argument unchanged: passing null
	 * puts a switch back to its starting null, and passing "" is kept as "".
	 */
	public static void setSingaporeAPI(String v) {
		singaporeAPI = v;
	}

	public static void setHKWholeRouteId(String v) {
		hkWholeRouteId = v;
	}

	public static void setTraTimeOut(String v) {
		traTimeOut = v;
	}

	public static void setNearStopUseOpenSource(String v) {
		nearStopUseOpenSource = v;
	}

	public static void setBusLocationUseOpenSource(String v) {
		busLocationUseOpenSource = v;
	}

	public static void setBusLocationUpdateInterval(String v) {
		busLocationUpdateInterval = v;
	}

	public static void setMaskDownloadSource(String v) {
		maskDownloadSource = v;
	}

	public static void setMaskVersion(String v) {
		maskVersion = v;
	}

	public static void setOpenRouteKey(String v) {
		openRouteKey = v;
	}

	public static void setNextBusTimeBadServer(String v) {
		nextBusTimeBadServer = v;
	}

	public static void setCityBusLocationUseEstimateTime(String v) {
		cityBusLocationUseEstimateTime = v;
	}

	public static void setSinURLRoot(String v) {
		sinURLRoot = v;
	}

	public static void setEnableArrivalTimeOffset(String v) {
		enableArrivalTimeOffset = v;
	}

	public static void setHB(String v) {
		hb = v;
	}

	public static void setSupportedODBike(String v) {
		supportedODBike = v;
	}

	public static void setUrlCacheEnableAndCacheTime(String v) {
		urlCacheEnableAndCacheTime = v;
	}

	public static void setDownloadDelayInfoServer(String v) {
		downloadDelayInfoServer = v;
	}

	public static void setDownloadRouteMapUrlDontUseMOTC(String v) {
		downloadRouteMapUrlDontUseMOTC = v;
	}

	/**
	 * The int setters do no range checks, so a negative or very large value is stored as it is.
	 */
	public static void setHKNLBServer(int v) {
		hkNLBServer = v;
	}

	public static void setHKCTBNWFBServer(int v) {
		hkCTBNWFBServer = v;
	}

	public static void setHKNLBAccessDelayTime(int v) {
		hkNLBAccessDelayTime = v;
	}

	/**
	 * A boolean setter can be called again at any time, and the last value set is the one every
	 * reader sees.
	 */
	public static void setIntUseHostSchedule(boolean v) {
		intUseHostSchedule = v;
	}

	public static void setDownloadMOTCBusLocationFromHost(boolean v) {
		downloadMOTCBusLocationFromHost = v;
	}

	public static void setDownloadMOTCBikeFromHost(boolean v) {
		downloadMOTCBikeFromHost = v;
	}

	public static void setDownloadMOTCAirFromHost(boolean v) {
		downloadMOTCAirFromHost = v;
	}

	public static void setDownloadMOTCNearStopFromHost(boolean v) {
		downloadMOTCNearStopFromHost = v;
	}

	public static void setDownloadMOTCRouteShapeFromHost(boolean v) {
		downloadMOTCRouteShapeFromHost = v;
	}

	public static void setDownloadMOTCMRTEstimateTimeFromHost(boolean v) {
		downloadMOTCMRTEstimateTimeFromHost = v;
	}

	public static void setDownloadMOTCRouteMapURLFromHost(boolean v) {
		downloadMOTCRouteMapURLFromHost = v;
	}
}
