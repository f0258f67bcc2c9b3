package com.calretro.busquery.prepareData;

import com.calretro.busquerysystemsyd.recentinfo.HostList;
import com.calretro.busquerysystemsyd.recentinfo.NextServer;
import com.calretro.busquerysystemsyd.recentinfo.RecentMode;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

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

	/** "city:key,city2:key2..." as RealtimeFeed reads it, or one key for every city. */
	public static void setGTFSApiKey(String s) {
		gtfsApiKey = s == null ? "" : s;
		RealtimeFeed.setApiKey(gtfsApiKey);
	}

	/** The city's entry of the GTFS key setting, or the whole setting when it names no city. */
	public static String getGTFSApiKey(String city) {
		for (String entry : gtfsApiKey.split(",")) {
			if (entry.trim().startsWith(city + ":")) {
				return entry.trim().substring(city.length() + 1);
			}
		}
		return gtfsApiKey;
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

	// The host server: the config request that is also the start and logout log record
	// (ShowEventAndMotcSourceType), and the server list the config keeps up to date.

	/** Server list as the config's "ddlist" gives it: "xx*" stands for ".", "yy*" for "/", "s^" for https. */
	static ArrayList<String> hosts = new ArrayList<String>();
	static int svr = 0;
	static boolean writeLogFlag = true;
	static boolean defaultNeedSignature = false;
	static boolean getTokenFromHostServer = false;
	static String svInfo = null;
	static String dnsTable = null;
	static String motcTRAVersion = null;
	static int cityBusInfo = 0;
	static String skipDefaultAppKey = null;
	static String skipDefaultCTAAppKey = null;
	static String isSuspendedAsIsLastBus = null;
	static String edbRewriteDestinationSet = null;
	static String hkNetworkTimeout = null;
	static String supportedSameBatchStopListCity = null;
	static boolean useServerFare = false;
	static String motcTimeOutParam = null;
	static String tks = null;

	/**
	 * Base URL of server #index of the list, or the testing server saved in the app's settings
	 * (RecentMode), which replaces the list; null when there is none.
	 */
	static String getBase(int index) {
		String test = RecentMode.getTestingServer();
		if (test != null) {
			return test.endsWith("/") ? test : test + "/";
		}
		if (hosts.isEmpty()) {
			return null;
		}
		return BusDataFetcher.buildHttpUrl(hosts.get(index % hosts.size()));
	}

	/**
	 * An empty list takes the one that the last config saved ("ddlist", HostList), suffixed as
	 * ShowEventAndMotcSourceType does, at the saved next server (NextServer).
	 */
	private static void readSavedHosts() {
		String list = hosts.isEmpty() ? HostList.read() : null;
		if (list == null || list.isEmpty()) {
			return;
		}
		String[] ddHostList = list.split(" ");
		for (int i = 0; i < ddHostList.length; i++)
			ddHostList[i] = ddHostList[i] + "yy*";
		resetHosts(ddHostList);
		try {
			svr = Integer.parseInt(NextServer.read().trim());
		} catch (Exception e) {
		}
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/** One config request; loginFlag 1 is a start, 0 a logout. An empty answer gives an empty object. */
	static JSONObject readConfig(String base, String city, String appVersion, String serialNo, int loginFlag,
			String dbMainFile, String sn, String packageName, boolean isDevOrTest, String language,
			String routeCountList, String routeTagList) throws Exception {
		String url = base + "config?city=" + enc(city) + "&ver=" + enc(appVersion) + "&serial=" + enc(serialNo)
				+ "&login=" + loginFlag + "&db=" + enc(dbMainFile) + "&sn=" + enc(sn) + "&pkg=" + enc(packageName)
				+ "&dev=" + (isDevOrTest ? 1 : 0) + "&lang=" + enc(language) + "&rc=" + enc(routeCountList)
				+ "&rt=" + enc(routeTagList) + "&writelog=" + (writeLogFlag ? 1 : 0);
		String text = BusDataConfig.downloadText(url, 3000, 3000);
		return text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text.trim());
	}

	/** The city's config from the current server; an empty object when it cannot be read. */
	public static JSONObject getConfigAndWriteLog(String city, String appVersion, String serialNo, int loginFlag,
			String dbMainFile, String sn, String packageName, boolean isDevOrTest, String language,
			String routeCountList, String routeTagList) {
		readSavedHosts();
		try {
			return readConfig(getBase(svr), city, appVersion, serialNo, loginFlag, dbMainFile, sn, packageName,
					isDevOrTest, language, routeCountList, routeTagList);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/**
	 * The same request, tried on each server of the list from the current one on until one answers
	 * with a config, which then becomes the current server; an empty object when none does.
	 */
	public static JSONObject getConfigAndWriteLogCorrectOne(String city, String appVersion, String serialNo, int loginFlag,
			String dbMainFile, String sn, String packageName, boolean isDevOrTest, String language,
			String routeCountList, String routeTagList) {
		readSavedHosts();
		int tries = RecentMode.getTestingServer() != null ? 1 : hosts.size();
		for (int i = 0; i < tries; i++) {
			try {
				JSONObject json = readConfig(getBase(svr + i), city, appVersion, serialNo, loginFlag, dbMainFile, sn,
						packageName, isDevOrTest, language, routeCountList, routeTagList);
				if (json.length() > 0) {
					svr = hosts.isEmpty() ? 0 : (svr + i) % hosts.size();
					return json;
				}
			} catch (Exception e) {
			}
		}
		return new JSONObject();
	}

	/**
	 * The status-bar text of the config for the kind of app and the language ("en" when the language
	 * names it, else "tw"): key "realtimeevent" + appType + lang, else "realtimeevent" + lang; null
	 * when there is none.
	 */
	public static String getRealTimeEvent(JSONObject json, int appType, String language) {
		if (json == null) {
			return null;
		}
		String lang = language != null && language.toLowerCase().contains("en") ? "en" : "tw";
		String s = json.optString("realtimeevent" + appType + lang, null);
		return s != null ? s : json.optString("realtimeevent" + lang, null);
	}

	/** The current server: the testing server, else the current list entry ("" when none). */
	public static String getSvr() {
		String test = RecentMode.getTestingServer();
		if (test != null) {
			return test;
		}
		return hosts.isEmpty() ? "" : hosts.get(svr % hosts.size());
	}

	/** Number of the server that comes after the current one. */
	public static int getNextSvr() {
		return hosts.isEmpty() ? 0 : (svr + 1) % hosts.size();
	}

	/** Number of the named server in the list (with or without its "yy*" end), -1 if unknown. */
	public static int getSvrIndex(String name) {
		int i = hosts.indexOf(name);
		return i >= 0 ? i : hosts.indexOf(name + "yy*");
	}

	public static void setSvr(int index) {
		svr = index;
	}

	public static void resetHosts(String[] list) {
		hosts = new ArrayList<String>(Arrays.asList(list));
		svr = 0;
	}

	public static void setWriteLogFlag(boolean b) {
		writeLogFlag = b;
	}

	public static void setDefaultNeedSignature(boolean b) {
		defaultNeedSignature = b;
	}

	public static void setGetTokenFromHostServer(boolean b) {
		getTokenFromHostServer = b;
	}

	public static void setSVInfo(String s) {
		svInfo = s;
	}

	public static void setDNSTable(String s) {
		dnsTable = s;
	}

	public static void setMOTCTRAVersion(String s) {
		motcTRAVersion = s;
	}

	public static void GetCityBusInfo(int v) {
		cityBusInfo = v;
	}

	public static void setSkipDefaultAppKey(String s) {
		skipDefaultAppKey = s;
	}

	public static void setSkipDefaultCTAAppKey(String s) {
		skipDefaultCTAAppKey = s;
	}

	public static void setIsSuspendedAsIsLastBus(String s) {
		isSuspendedAsIsLastBus = s;
	}

	public static void setEDBRewriteDestinationSet(String s) {
		edbRewriteDestinationSet = s;
	}

	public static void setHKNetworkTimeout(String s) {
		hkNetworkTimeout = s;
	}

	public static void setSupportedSameBatchStopListCity(String s) {
		supportedSameBatchStopListCity = s;
	}

	public static void setUseServerFare(boolean b) {
		useServerFare = b;
	}

	public static void setMOTCTimeOutParam(String s) {
		motcTimeOutParam = s;
	}

	public static void setTks(String s) {
		tks = s;
	}
}
