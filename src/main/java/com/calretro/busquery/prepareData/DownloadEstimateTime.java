package com.calretro.busquery.prepareData;

/**
 * Per-city choice of the arrival-time source and the related switches, all set from the server
 * config at start.
 */
public class DownloadEstimateTime {
	public static int downloadSourceType = 0;
	public static int downloadSourceTypeTao = 0;
	public static int downloadSourceTypeKs = 0;
	public static int downloadSourceTypeTch = 0;
	public static int downloadSourceTypeKee = 0;
	public static int downloadSourceTypeTpe = 0;
	public static int downloadSourceTypeNtp = 0;
	public static int downloadSourceTypeTan = 0;
	public static int downloadSourceTypeKin = 0;
	public static int downloadSourceTypeTrain = 0;
	public static int downloadSourceTypeSchedule = 0;
	public static int downloadSourceTypePen = 0;
	public static int downloadSourceTypeMRT = 0;
	/** 0, 1 or 2: which of EdinburghDataFetcher's three sources Pd uses. */
	public static int downloadSourceTypeEdinburgh = 0;
	public static int downloadBusPosFromMOTCTpeNtp = 0;
	/** "1" turns on the adjustment of plate texts when estimates are stored. */
	public static String AdjustPlateNum = "0";
	public static String SupportTimedEstimateTime = "0";
	/** Folder for downloaded files that are unpacked before use. */
	public static String tmpDownloadFolder = "tmpDownload";

	static String motcRoot = "";
	static String motcRootTraffic = "";
	static String noUseMOTCBackupCity = "";
	static String cachedArrivalTimeTW = "";
	static String directionRoute = "";
	static String ctaGroup = "";
	static String hkGroup = "";
	static String cityCodeRouteId5 = "";
	static String muteDownloadRoutes = "";
	static boolean hostServerUseTimeStamp = false;

	/** True when the city code (the first three letters of a route id) is served like New York. */
	public static boolean isNYCGroupCity(String city) {
		return city != null && city.startsWith("nyc");
	}

	/** True when the city code is served like Los Angeles. */
	public static boolean isLOSGroupCity(String city) {
		return city != null && city.startsWith("los");
	}

	public static void setMOTCRoot(String s) {
		motcRoot = s;
	}

	public static void setMOTCRootTraffic(String s) {
		motcRootTraffic = s;
	}

	public static void setNoUseMOTCBackupCity(String s) {
		noUseMOTCBackupCity = s;
	}

	public static void setUseCachedArrivalTimeTW(String s) {
		cachedArrivalTimeTW = s;
	}

	public static void setDirectionRoute(String s) {
		directionRoute = s;
	}

	public static void appendCTAGroup(String s) {
		ctaGroup += "," + s;
	}

	public static void appendHKGroup(String s) {
		hkGroup += "," + s;
	}

	public static void setCityCodeRouteId5(String s) {
		cityCodeRouteId5 = s;
	}

	public static void setMuteDownloadRoutes(String s) {
		muteDownloadRoutes = s;
	}

	public static void setHostServerUseTimeStamp(boolean b) {
		hostServerUseTimeStamp = b;
	}
}
