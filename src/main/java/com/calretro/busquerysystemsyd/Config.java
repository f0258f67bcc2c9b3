/*
 * Holds the app's settings as public static fields shared across the process, so no instance is
 * ever made. MainActivity fills rootPath and cityId before the recentinfo classes build their file
 * paths from rootPath. Server config values come in through the setters below, each of which only
 * assigns its field, and setStatus records the config last applied in full. Until something
 * assigns them, readers see the initial values declared here, such as SHOWADS true, dbInfoFinished
 * "0", int fields 0 and most String fields null.
 */
package com.calretro.busquerysystemsyd;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's settings: where its files live, which city it serves, what it sends with the config
 * request, and the values that the server config (ShowEventAndMotcSourceType.downloadConfig)
 * hands on. The screens that read most of these values are not part of this code.
 */
public class Config {
	/** Folder of the saved settings (recentinfo); set before any Recent* class loads. */
	public static String rootPath = null;
	/** City ids; the first one is the current city. */
	public static ArrayList<String> cityId = new ArrayList<String>();
	/**
	 * These three start as empty strings rather than null, so reading them before they are set
	 * gives "" instead of null.
	 */
	public static String mSerialNo = "";
	public static String dbMainFile = "";
	public static String sn = "";
	/** Appended to the package name sent to the host server. */
	public static String aName = "";
	public static String airlineId = "AIR";
	/** The whole config text, kept in developer builds only. */
	public static String configString = null;
	/** Route counts and route tags sent with the config request ("" when none were recorded). */
	public static String routeCountList = "";
	public static String routeTagList = "";

	/**
	 * From here to notificationBackgroundColor, no field is final and none is set by this class
	 * except through the setters below. A String field stays null and an int 0 until assigned, so
	 * any reader has to cope with those defaults.
	 */
	public static boolean SHOWADS = true;
	public static boolean forceUpdateDBSync = false;
	/**
	 * dbInfo and dbInfoFinished are meant to change together through updateDBStatus;
	 * dbInfoFinished starts as the string "0", not a boolean.
	 */
	public static JSONArray dbInfo = null;
	public static String dbInfoFinished = "0";
	public static JSONArray dbDiffInfo = null;
	public static String fareRoutes = null;
	public static boolean bEnableAPI = true;
	/**
	 * These three map settings hold plain int codes, 0 until their setters run.
	 */
	public static int googleMapType = 0;
	public static int googleDirectionType = 0;
	public static int googleStreetViewType = 0;
	public static String rInfo = null;
	public static String showNextBus = null;
	public static String smartGuessNextBus = null;
	public static String showHorizontalHint = null;
	public static int nextBusMinGap = 0;
	public static String enableIntercitySmartGuessNextBus = null;
	public static String showStaticSchedule = null;
	public static String showStaticScheduleRoutes = null;
	public static boolean bShowHKArrivalTime = false;
	public static boolean bFullScreenDialog = false;
	public static boolean bUseAddressInGoogleMap = false;
	public static String routeMapServerFlag = null;
	public static String routeScheduleServerFlag = null;
	public static String refreshTimeList = null;
	public static String rdp = null;
	public static boolean showTpeNtpTraffic = false;
	public static JSONObject downloadEnableFlag = null;
	public static boolean enableMapQuest = true;
	public static String limittedAds = null;
	public static String defaultShowRouteSchedule = null;
	public static boolean bDirectlyReloadDB = false;
	public static boolean bBadLocationServer = false;
	public static boolean bEnableStopArrivalTime = false;
	public static String supportedEstimatedDepartRoute = null;
	public static String notificationHintPicture = null;
	public static String introducationVideo = null;
	public static String showGoBackCircleArrivalTime = null;
	public static String showGoBackCircleNearStop = null;
	public static boolean bShowCustomColorInCarInfo = false;
	public static String maxIntercityAtNearStop = null;
	public static int maxDBUpdateAtOneTime = 0;
	public static String preLoadRouteEstimateTime = null;
	public static String directlyShowDepartureScheduleDialog = null;
	public static String mapSearchText = null;
	public static String mapSearchTextEn = null;
	public static boolean bShowSingleSGVehicle = false;
	public static boolean bAllowSGShowAllRouteStops = false;
	public static String useTimerDownloadBusLocationRoutes = null;
	public static boolean flashPlateNum = false;
	public static boolean showOCTGroupSeq = false;
	public static String gMapStyleMap = null;
	public static boolean bEnableWriteRouteLog = false;
	public static boolean enableWalkPathPlanMap = false;
	public static boolean enableWalkPathPlanBike = false;
	public static boolean bShowOperatorInfo = false;
	public static boolean bCompareRouteShortName = false;
	public static String showRouteFilterTab = null;
	public static String routeFilterSortByCompanyName = null;
	public static boolean bShowFullAlertDialog = false;
	public static boolean bShowRadioGroupShowOverlay = false;
	public static int countDownTimerStopMusic = 0;
	public static String notificationBackgroundColor = null;
	/** The last config applied in full. */
	public static JSONObject status = null;

	public static String getRouteCountList() {
		return routeCountList;
	}

	public static String getRouteTagList() {
		return routeTagList;
	}

	/**
	 * Replaces both values in one call, so the array and its finished marker are never set apart
	 * through this method. The array is kept by reference, so later changes to a show through
	 * dbInfo.
	 */
	public static void updateDBStatus(JSONArray a, String finished) {
		dbInfo = a;
		dbInfoFinished = finished;
	}

	public static void updateDBDiffStatus(JSONArray a) {
		dbDiffInfo = a;
	}

	public static void setFareRoutes(String s) {
		fareRoutes = s;
	}

	public static void enableAPI(boolean b) {
		bEnableAPI = b;
	}

	public static void setGoogleMapType(int v) {
		googleMapType = v;
	}

	public static void setGoogleDirectionType(int v) {
		googleDirectionType = v;
	}

	public static void setGoogleStreetViewType(int v) {
		googleStreetViewType = v;
	}

	public static void setRInfo(String s) {
		rInfo = s;
	}

	/**
	 * Writes showStaticScheduleRoutes, not showStaticSchedule; this class has no setter for the
	 * latter.
	 */
	public static void setShowStaticScheduleRoute(String s) {
		showStaticScheduleRoutes = s;
	}

	public static void setRouteMapServerFlag(String s) {
		routeMapServerFlag = s;
	}

	public static void setRouteScheduleServerFlag(String s) {
		routeScheduleServerFlag = s;
	}

	/**
	 * Stores the string in refreshTimeList.
	 */
	public static void setRrefreshTime(String s) {
		refreshTimeList = s;
	}

	public static void setDownloadEnableFlag(JSONObject o) {
		downloadEnableFlag = o;
	}

	public static void setLimittedAds(String s) {
		limittedAds = s;
	}

	public static void setDefaultShowRouteSchedule(String s) {
		defaultShowRouteSchedule = s;
	}

	/** "0" switches the reward ads off. */
	public static void setRewardAdsEnable(String s) {
		// Only the exact string "0" turns reward ads off. "0" gives false, while "1", "" and null
		// all give true, because "0".equals(null) is false.
		RewardAdsDialog.enableRewardAds = !"0".equals(s);
	}

	public static void setSupportedEstimatedDepartRoute(String s) {
		supportedEstimatedDepartRoute = s;
	}

	/**
	 * Keeps the raw string in the String field showGoBackCircleArrivalTime and does no conversion
	 * to boolean; the next setter does the same for showGoBackCircleNearStop.
	 */
	public static void setbShowGoBackCircleArrivalTime(String s) {
		showGoBackCircleArrivalTime = s;
	}

	public static void setbShowGoBackCircleNearStop(String s) {
		showGoBackCircleNearStop = s;
	}

	public static void setMaxIntercityAtNearStop(String s) {
		maxIntercityAtNearStop = s;
	}

	public static void setGMapStyleMap(String s) {
		gMapStyleMap = s;
	}

	/**
	 * Keeps the reference as given, so later changes to o are also seen through status.
	 */
	public static void setStatus(JSONObject o) {
		status = o;
	}
}
