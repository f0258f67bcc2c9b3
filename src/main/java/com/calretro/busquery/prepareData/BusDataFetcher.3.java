package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class BusDataFetcher {
	
	public static final String byteOrderMark = "\uFEFF";
	public static boolean debug;
	static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern minutesPattern = Pattern.compile("(\\d+)\u5206");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	static HashMap cacheTimes = new HashMap();
	static HashMap cache = new HashMap();
	static HashMap cacheTimestamps = new HashMap();
	static int timeoutMillis = 30000;
	static String cacheCityCodes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";
	public static Object lock2 = new Object();
	public static boolean printEnabled = true;
	public static HashMap estimateCache = new HashMap();
	public boolean running = false;
	public String lastMessage = "";

	private String findStopIdByGoBack(ArrayList<StopInfo> stops, String goBack, String prefix) {
		Iterator i = stops.iterator();
		while (i.hasNext()) {
			StopInfo stop = (StopInfo)i.next();
			// goBack must be non-null. The first matching stop in list order wins, and null is
			// returned when none matches.
			if (goBack.equals(stop.goBack) &&
				stop.stopId.startsWith(prefix)) {
				return stop.stopId;
			}
		}
		return null;
	}

	public static void testEstimateTime() {
		File tmp = new File("tmp");
		if (!tmp.exists()) {
			tmp.mkdirs();
		}
		ArrayList dbNames = new ArrayList();
		dbNames.add("citydb/busintercity");
		ReadBusInfoDB.initialize(dbNames, "Zh_tw");
		ArrayList routes = new ArrayList();
		BusDataFetcher fetcher = new BusDataFetcher();
		debug = true;
		boolean ok = fetcher.loadEstimates("int53500" , "tmp" + "/estimateTimelon.json", new HashMap(), new Object(), false, null, new HashSet());
		HashMap result = EstimateTimeInfo.getPlateNumEstimateTime("int53500", "677-U7");
		System.out.println(result);
		if (!ok) {
			System.out.println("Failed");
		}
		EstimateTimeInfo.printEstimateTime();
	}

	public static void loadConfig(String configText) {
		try {
			// The expected form is "cachetime:60000, city:int@tai". An entry with no ":" throws
			// and ends parsing silently, but entries already applied stay set.
			String[] parts = configText.split(",");
			for (int i = 0; i < parts.length; ++i) {
				String part = parts[i];
				String[] keyValue = part.trim().split(":");
				if (keyValue[0].trim().equals("cachetime")) {
					timeoutMillis = Integer.parseInt(keyValue[1].trim());
				} else if (keyValue[0].trim().equals("city")) {
					cacheCityCodes = keyValue[1].trim();
				}
			}
		} catch (Exception ex) {
		}
	}

	private void fetchInto(String city, ArrayList output) {
		insertEstimates(city, output, false, true, false);
	}

	private int readFirstInt(String pattern, String text) {
		try {
			String value = findEncodedValue(pattern, text, 1);
			if (value != null) {
				return Integer.parseInt(value);
			}
		} catch (Exception ex) {
		}
		// A missing or non-numeric value yields 0.
		return 0;
	}

	private StopInfo findStopByGoBackAndPrefix(ArrayList<StopInfo> stops, String goBack, String prefix) {
		Iterator i = stops.iterator();
		while (i.hasNext()) {
			StopInfo stop = (StopInfo)i.next();
			if (goBack.equals(stop.goBack) &&
				stop.stopId.startsWith(prefix)) {
				return stop;
			}
		}
		return null;
	}

	public static void fetchRunPrediction() {
		BusDataFetcher fetcher = new BusDataFetcher();
		List headers = new ArrayList();
		String method = "GET";
		String city = "";
		String url = UrlHelper.getUrlPrefix(1) + "e-landbus.tw/eLandBus/";
		fetcher.requestWithRetry(url, city, method, null, false, 1000, 3000, 1, headers);

		// Collect the session cookie first, then the verification token
		StringBuilder cookieBuilder = new StringBuilder();
		Iterator i = headers.iterator();
		while (i.hasNext()) {
			String header = (String)i.next();
			String[] cookies = header.split(";");
			int j = 0;
			while (j < cookies.length) {
				String cookie = cookies[j];
				if (cookie.contains("ASP.NET_SessionId")) {
					if (!cookieBuilder.toString().isEmpty()) {
						// The "; " separator goes only between cookies, never before the first.
						cookieBuilder.append("; ");
					}
					cookieBuilder.append(cookie);
				}
				++j;
			}
		}

		i = headers.iterator();
		while (i.hasNext()) {
			String header = (String)i.next();
			String[] cookies = header.split(";");
			int j = 0;
			while (j < cookies.length) {
				String cookie = cookies[j];
				if (cookie.contains("__RequestVerificationToken")) {
					if (!cookieBuilder.toString().isEmpty()) {
						cookieBuilder.append("; ");
					}
					cookieBuilder.append(cookie);
				}
				++j;
			}
		}

		System.out.println(cookieBuilder);
		// All collected headers are replaced by one combined cookie string, which the next request
		// sends.
		headers.clear();
		headers.add(cookieBuilder.toString());
		String apiUrl = UrlHelper.getUrlPrefix(1) + "e-landbus.tw/eLandBus/Map/time/ws/getRunPredictionTime.ashx?hash=224469558&run_id=10709";
		String response = fetcher.requestWithCookies(apiUrl, city, method, headers, false);
		System.out.println(response);
	}

	public static void setDebugEnabled(String enabled) {
		// Only the exact string "1" enables printing. null or any other value disables it.
		printEnabled = enabled != null && enabled.equals("1");
	}

	private boolean containsStopId(ArrayList<StopInfo> stops, String stopId) {
		// stopId needs at least three characters, because the first three are taken as the city
		// code.
		String cityCode = stopId.substring(0, 3);
		// Cities with merged stops match by prefix instead of the exact id
		boolean allowMergedPrefix = ReadBusInfoDB.mergeVisitToStopIdMap.get(cityCode) != null;
		Iterator i = stops.iterator();
		while (i.hasNext()) {
			StopInfo stop = (StopInfo)i.next();
			String id = stop.stopId;
			if (allowMergedPrefix) {
				// For merged cities, any stop whose id begins with stopId counts as a match.
				if (id.startsWith(stopId)) {
					return true;
				}
			} else if (id.equals(stopId)) {
				return true;
			}
		}
		return false;
	}

	private int readSecondInt(String pattern, String text) {
		try {
			String value = findEncodedValue(pattern, text, 2);
			if (value != null) {
				return Integer.parseInt(value);
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	private StopInfo findStopByXno(ArrayList<StopInfo> stops, String xno) {
		Iterator i = stops.iterator();
		while (i.hasNext()) {
			StopInfo stop = (StopInfo)i.next();
			// The part before "_" minus its first three characters is compared, so "int456_1"
			// matches xno "456".
			String stationId = stop.stopId.split("_")[0];
			if (stationId.substring(3).equals(xno)) {
				return stop;
			}
		}
		return null;
	}

	private static void trustAllCertificates() {
		try {
			// Passing null key and trust managers selects the platform defaults. The factory
			// becomes the default for every later HttpsURLConnection in the JVM, and a failure is
			// only printed.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private int readFourthInt(String pattern, String text) {
		try {
			String value = findEncodedValue(pattern, text, 4);
			if (value != null) {
				return Integer.parseInt(value);
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	private StopInfo findStopById(ArrayList<StopInfo> stops, String stopId) {
		Iterator i = stops.iterator();
		while (i.hasNext()) {
			StopInfo stop = (StopInfo)i.next();
			if (stop.stopId.equals(stopId)) {
				return stop;
			}
		}
		return null;
	}

	private int readThirdIntOrOne(String pattern, String text) {
		try {
			String value = findEncodedValue(pattern, text, 3);
			if (value != null) {
				return Integer.parseInt(value);
			}
		} catch (Exception ex) {
		}
		// This reader falls back to 1 rather than 0.
		return 1;
	}

	public static String buildStationJson(String query) {
		String[] parts = query.split("@");
		StringBuilder json = new StringBuilder();
		int i = 0;
		while (i < parts.length) {
			String[] fields = parts[i].split("&");
			// fields[2] is zero-based and the lookup key uses it plus one. For "int123&int456_1&0"
			// the key is "int123&456&1" and the item's xno is 123. Fewer than three fields or a
			// non-numeric third field throws.
			int goBack = Integer.parseInt(fields[2]) + 1;
			String stopKey = fields[1].split("_")[0].substring(3);
			String key = fields[0] + "&" + stopKey + "&" + goBack;
			String stationId = (String)ReadBusInfoDB.stopIdStationIdMap.get(key);
			// Entries with no station id are skipped. If none match, the result is null rather
			// than "[]".
			if (stationId != null) {
				String item = "{\"xno\":" + fields[0].substring(3) +
					",\"stationId\":" + stationId +
					",\"goBack\":" + (Integer.parseInt(fields[2]) + 1) + "}";
				if (!json.toString().isEmpty()) {
					json.append(",");
				}
				json.append(item);
			}
			++i;
		}

		String result = null;
		if (!json.toString().isEmpty()) {
			result = "[" + json.toString() + "]";
			if (debug) {
				System.out.println(result);
			}
		}
		return result;
	}

	// Cached estimates expire after 45 seconds
	public static HashMap getCachedEstimate(String city) {
		// Reads of estimateCache here go through lock2. Any exception, such as a value that is not
		// a CacheEntry, is treated the same as a missing entry.
		synchronized (lock2) {
			try {
				CacheEntry entry = (CacheEntry)estimateCache.get(city);
				if (entry != null) {
					Date cacheTime = entry.timestamp;
					// An entry counts as stale only when strictly older than 45000 ms, so one
					// exactly 45000 ms old is still returned.
					if (new Date().getTime() - cacheTime.getTime() > 45000L) {
						return null;
					}
					return entry.estimates;
				}
			} catch (Exception ex) {
				return null;
			}
			return null;
		}
	}

	public static void fillCachedEstimates(String cities) {
		try {
			String[] cityArray = cities.split("@");
			int i = 0;
			while (i < cityArray.length) {
				String city = cityArray[i];
				// Cities with no fresh cache entry are skipped. An exception stops the remaining
				// cities silently.
				HashMap estimates = getCachedEstimate(city);
				if (estimates != null) {
					EstimateTimeInfo.fillNextBusTime(city, estimates);
				}
				++i;
			}
		} catch (Exception ex) {
		}
	}

	private String lookupDecodedValue(String prefix) {
		try {
			int i = 0;
			while (i < encodedValues.length) {
				String decoded = StringDecoder.decode(encodedValues[i]);
				if (decoded.startsWith(prefix)) {
					decoded = decoded.substring(prefix.length());
					// Returns the text after prefix up to the first "@". Returns an empty string
					// if nothing matches or decoding throws.
					return decoded.split("@")[0];
				}
				++i;
			}
		} catch (Exception ex) {
		}
		return "";
	}

	// An "s^" prefix selects https; the placeholder tokens stand for '.' and '/'
	private String buildHttpUrl(String url) {
		if (url != null && url.startsWith("s^")) {
			return buildHttpsUrl(url.substring(2));
		}
		String protocol = "ht" + "tp";
		String scheme = protocol + "://";
		return (scheme + url)
			.replace("xx*", ".")
			.replace("yy*", "/")
			.replace("aa+", ".")
			.replace("bb-", ".")
			.replace("zz*", "/");
	}

	private String buildHttpsUrl(String url) {
		String protocol = "ht" + "tps";
		String scheme = protocol + "://";
		return (scheme + url)
			.replace("xx*", ".")
			.replace("yy*", "/")
			.replace("aa+", ".")
			.replace("bb-", ".")
			.replace("zz*", "/");
	}

	public String requestUrl(String url, String cityCode, String method, int retryCount, int retryDelayMillis, int readTimeoutMillis, String cookieHeader, boolean allowRedirect, String postBody) {
		return requestUrlWithOptions(url, cityCode, method, retryCount, retryDelayMillis, readTimeoutMillis, cookieHeader, allowRedirect, postBody, null);
	}
}
