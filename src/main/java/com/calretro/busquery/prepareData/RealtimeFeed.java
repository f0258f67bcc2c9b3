/*
 * Fetches GTFS-realtime trip-update and vehicle-position feeds for each three-letter city code,
 * keeps the latest parsed feed per city, and turns it into per-trip stop predictions and per-route
 * vehicle location lists. A route id is the city code followed by the route name, and most lookups
 * use only its first three characters. The loaders open a source through openFeedStream, parse
 * protobuf or JSON, and store the result under cacheLock. The waitFor methods poll that cache,
 * first loading on the caller's thread when start2 has not started a background loader.
 * Predictions take one of three paths chosen by city: estimateTripTimes for JSON feeds,
 * buildStopDelays for delay flags, or estimateArrivals for absolute times. Both delay paths shift
 * schedules fetched by fetchStopTimes, and all paths record vehicle ids under keys of the form
 * city code + stop id + "_" + direction, the same form stopVehicles uses.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.google.protobuf.TextFormat;
import com.google.transit.realtime.GtfsRealtime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealtimeFeed {
	/**
	 * When true, loaders save each downloaded feed to tripUpdateFile or vehicleUpdateFile plus the
	 * city code, wait limits grow from 2000 to 10000 ms, and progress is printed.
	 */
	public static boolean debug = false;
	/**
	 * When true, the protobuf loaders and the JSON trip-update loader parse the saved files
	 * instead of downloading; the JSON vehicle loader still downloads.
	 */
	public static boolean readFromFiles = false;
	/**
	 * Prefix of the saved file name; the three-letter city code is appended, so each city gets its
	 * own file.
	 */
	public static String tripUpdateFile = "tripUpdate.txt";
	public static String vehicleUpdateFile = "vehicleUpdate.txt";
	/**
	 * Global switch cleared by start2 when none of its feed ids match a trip-update source; while
	 * false, openTripUpdateStream and both trip-update waits return null.
	 */
	public static boolean tripUpdatesEnabled = true;
	/**
	 * Vehicle counterpart of tripUpdatesEnabled, cleared by start2 in the same way.
	 */
	public static boolean vehiclePositionsEnabled = true;
    public static final String bomMarker = "\uFEFF";
	/**
	 * Sent as the User-Agent header on every type "2" request in openFeedStream.
	 */
	private static final String userAgent = "Mozilla/5.0"; 	
	/**
	 * Maps "<city><stopId>_<direction>" to the set of vehicle ids seen at that stop. It is cleared
	 * at the start of each vehicle-location fetch, which holds the class lock, so it only holds the
	 * latest call's result.
	 */
	private static HashMap stopVehicles = new HashMap();
	private static HashMap unusedCache = new HashMap();
	/**
	 * Guards the four feed maps below, which loaders write and the wait methods read, possibly on
	 * different threads.
	 */
	private static Object cacheLock = new Object();
	/**
	 * City code to the latest protobuf trip-update feed; each load replaces the entry, and nothing
	 * here removes it.
	 */
	private static HashMap tripUpdateFeeds = new HashMap();
	private static HashMap vehicleFeeds = new HashMap();
	/**
	 * City code to the latest JSON trip-update document; loadTripUpdateFeed may store null here,
	 * which the wait loop treats as not yet loaded.
	 */
	private static HashMap tripUpdateJson = new HashMap();
	private static HashMap vehicleJson = new HashMap();
	public boolean active = false;
	boolean stopped = false;
	/**
	 * Set by start2 and cleared by stop; while false, every wait call downloads the feed
	 * synchronously before polling the cache.
	 */
	private static boolean loaderStarted = false;
	/**
	 * City code to an '@'-joined key list, filled by loadApiKeys; entries are added or replaced
	 * but never removed.
	 */
	public static HashMap apiKeys = new HashMap();
	/**
	 * Route id to its trip id to direction map, built by getTripDirections and reused for two
	 * hours.
	 */
	public static HashMap routeDirectionCache = new HashMap();
	/**
	 * Route id to the time its routeDirectionCache entry was stored.
	 */
	static HashMap routeCacheTimes = new HashMap();
	//format: [cityid]:[key1]@[key2]@[another key]
	//for multiple cities separate the entries with commas: [cityid1]:....,[cityid2]:.....
	public static String apiKeySource = "dbn:DBN_API_KEY_1@DBN_API_KEY_2@DBN_API_KEY_3@DBN_API_KEY_4@DBN_API_KEY_5";
	/**
	 * "*" turns on stop filling for every city; any other value turns it on for each city code it
	 * contains as a substring, in addition to the "fillstopupdate" flag in tripUpdateSources.
	 */
	public static String fillStopFilter = "";
	
	//each feed: city code, feed type and url, time offset in hours or flags
	public static String[] tripUpdateSources = new String[] {
		"aus", "1@" + UrlHelper.getScheme(1) + "data.texas.gov/download/rmk2-acnw/application%2Foctet-stream",
			"-5",
		"ata", "1@" + UrlHelper.getScheme(0) + "onebusaway.gatech.edu:8080/trip-updates",
			"-4",
		"mtr", "2@" + UrlHelper.getScheme(1) + "api.stm.info/pub/od/gtfs-rt/ic/v2/tripUpdates@GET@apikey:STM_API_KEY",
			"fillstopupdate",
		"pt2", "1@" + UrlHelper.getScheme(0) + "developer.trimet.org/ws/V1/TripUpdate?appID=TRIMET_APP_ID",
			"usedelay",
		"hou", "2@" + UrlHelper.getScheme(1) + "api.ridemetro.org/GtfsRealtime/TripUpdates@GET@Ocp-Apim-Subscription-Key:HOU_API_KEY",
			"-5",
		"wel", "2@" + UrlHelper.getScheme(1) + "api.opendata.metlink.org.nz/v1/gtfs-rt/tripupdates@GET@x-api-key:WEL_API_KEY",
			"13",
		"vcv", "2@" + UrlHelper.getScheme(1) + "gtfs.translink.ca/v2/gtfsrealtime?apikey=VCV_API_KEY@GET", //Vancouver Translink
			"-7",
		"bos", "2@" + UrlHelper.getScheme(1) + "cdn.mbta.com/realtime/TripUpdates.pb@GET",  //Boston
			"-4",
		"den", "2@" + UrlHelper.getScheme(1) + "www.rtd-denver.com/files/gtfs-rt/TripUpdate.pb@GET",  //Denver
			"-6",
		"twc", "2@" + UrlHelper.getScheme(1) + "svc.metrotransit.org/mtgtfs/tripupdates.pb@GET", //Twin Cities
			"-5",
		"wd2", "2@" + UrlHelper.getScheme(1) + "api.wmata.com/gtfs/bus-gtfsrt-tripupdates.pb@GET@api_key:WMATA_API_KEY",
			"-4",
		"wt2", "2@" + UrlHelper.getScheme(1) + "api.wmata.com/gtfs/rail-gtfsrt-tripupdates.pb@GET@api_key:WMATA_API_KEY",
			"-4",
		"yrt", "2@" + UrlHelper.getScheme(0) + "rtu.york.ca/gtfsrealtime/TripUpdates@GET",
			"-4",
		"sde", "2@" + UrlHelper.getScheme(1) + "realtime.sdmts.com/api/api/gtfs_realtime/trip-updates-for-agency/MTS.pb?key=SDE_API_KEY@GET",
			"-4",
		"mmi", "2@" + UrlHelper.getScheme(1) + "api.goswift.ly/real-time/miami/gtfs-rt-trip-updates@GET@Authorization:MMI_API_KEY",
			"-4",
		"rom", "2@" + UrlHelper.getScheme(1) + "dati.comune.roma.it/catalog/dataset/a7dadb4a-66ae-4eff-8ded-a102064702ba/resource/bf7577b5-ed26-4f50-a590-38b8ed4d2827/download/rome_trip_updates.pb@GET",
			"-4",
		"dbn", "2@" + UrlHelper.getScheme(1) + "api.nationaltransport.ie/gtfsr/v1?format=json@GET@x-api-key:DBN_API_KEY_2",  //Dublin, Ireland
			"-4",
		"pho", "1@" + UrlHelper.getScheme(1) + "app.mecatran.com/utw/ws/gtfsfeed/realtime/valleymetro?apiKey=PHO_API_KEY",
			"-4",
		"kic", "1@" + UrlHelper.getScheme(1) + "s3.amazonaws.com/kcm-alerts-realtime-prod/tripupdates.pb",
			"1",
		"com", "1@" + UrlHelper.getScheme(0) + "s3.amazonaws.com/commtrans-realtime-prod/tripupdates.pb",
			"29",
		"hel", "1@" + UrlHelper.getScheme(1) + "realtime.hsl.fi/realtime/trip-updates/v2/hsl",
			"-4",
		"mar", "2@" + UrlHelper.getScheme(1) + "api.goswift.ly/real-time/mta-maryland/gtfs-rt-trip-updates@GET@Authorization:MAR_API_KEY",
			"-4",
		"las", "1@" + UrlHelper.getScheme(0) + "rtcws.rtcsnv.com/gtfrt/tripUpdates.pb",
			"id@usedelay",
		"dal", "1@" + UrlHelper.getScheme(1) + "www.ridedart.com/gtfs/real-time/feed",			
		"-4",
	};
	

	public static String[] vehiclePositionSources = new String[] {
		"aus", "1@" + UrlHelper.getScheme(1) + "data.texas.gov/download/eiei-9rpf/application%2Foctet-stream",
			null,  //Austin Texas
		"ata", "1@" + UrlHelper.getScheme(0) + "onebusaway.gatech.edu:8080/trip-updates",
			null,  //Atlanta
		"mtr", "2@" + UrlHelper.getScheme(1) + "api.stm.info/pub/od/gtfs-rt/ic/v2/vehiclePositions@GET@apikey:STM_API_KEY",
			null, //Montreal
		"pt2", "1@" + UrlHelper.getScheme(0) + "developer.trimet.org/ws/V1/VehiclePositions?appID=TRIMET_APP_ID",
			"id", //Portland Oregon
		"nyc", "1@" + UrlHelper.getScheme(0) + "gtfsrt.prod.obanyc.com/vehiclePositions?key=NYC_API_KEY",
			null, //New York City
		"wel", "2@" + UrlHelper.getScheme(1) + "api.opendata.metlink.org.nz/v1/gtfs-rt/vehiclepositions@GET@x-api-key:WEL_API_KEY",
			null,	
			//Wellington
		"vcv", "2@" + UrlHelper.getScheme(1) + "gtfs.translink.ca/v2/gtfsposition?apikey=VCV_API_KEY@GET",
			null,  //Vancouver Translink
		"bos", "2@" + UrlHelper.getScheme(1) + "cdn.mbta.com/realtime/VehiclePositions.pb@GET",  //Boston
			null,
		"den", "2@" + UrlHelper.getScheme(1) + "www.rtd-denver.com/files/gtfs-rt/VehiclePosition.pb@GET",  //Denver
			null,
		"twc", "2@" + UrlHelper.getScheme(1) + "svc.metrotransit.org/mtgtfs/vehiclepositions.pb@GET", //Twin Cities
			null,
		"wd2", "2@" + UrlHelper.getScheme(1) + "api.wmata.com/gtfs/bus-gtfsrt-vehiclepositions.pb@GET@api_key:WMATA_API_KEY",
			null, 
		"wt2", "2@" + UrlHelper.getScheme(1) + "api.wmata.com/gtfs/rail-gtfsrt-vehiclepositions.pb@GET@api_key:WMATA_API_KEY",
			null, 
		"yrt", "2@" + UrlHelper.getScheme(0) + "rtu.york.ca/gtfsrealtime/VehiclePositions@GET",
			"id",
		"sde", "2@" + UrlHelper.getScheme(1) + "realtime.sdmts.com/api/api/gtfs_realtime/vehicle-positions-for-agency/MTS.pb?key=SDE_API_KEY@GET",
			"id",
		"mmi", "2@" + UrlHelper.getScheme(1) + "api.goswift.ly/real-time/miami/gtfs-rt-vehicle-positions@GET@Authorization:MMI_API_KEY",
			null,
		"rom", "2@" + UrlHelper.getScheme(1) + "dati.comune.roma.it/catalog/dataset/a7dadb4a-66ae-4eff-8ded-a102064702ba/resource/d2b123d6-8d2d-4dee-9792-f535df3dc166/download/rome_vehicle_positions.pb@GET",
			null,
		"pho", "1@" + UrlHelper.getScheme(1) + "app.mecatran.com/utw/ws/gtfsfeed/vehicles/valleymetro?apiKey=PHO_API_KEY",
			"id",   //Phoenix
		"kic", "1@" + UrlHelper.getScheme(1) + "s3.amazonaws.com/kcm-alerts-realtime-prod/vehiclepositions.pb",
 			null,	
		"com", "1@" + UrlHelper.getScheme(0) + "s3.amazonaws.com/commtrans-realtime-prod/vehiclepositions.pb",
			null,
		"hel", "1@" + UrlHelper.getScheme(1) + "realtime.hsl.fi/realtime/vehicle-positions/v2/hsl",
			null,
		"mar", "2@" + UrlHelper.getScheme(1) + "api.goswift.ly/real-time/mta-maryland/gtfs-rt-vehicle-positions@GET@Authorization:MAR_API_KEY",
			"id",
		"dal", "1@" + UrlHelper.getScheme(1) + "www.ridedart.com/gtfs/real-time/vehicle-positions",
				null,
	};
	
	
	/**
	 * Finds the triple whose code equals the first three characters of routeId and returns the
	 * text before the first '@' of its second field, e.g. "1" for "1@...". Returns null when no
	 * code matches or when routeId is shorter than three characters, because the substring throws
	 * and is caught.
	 */
	public static String getFeedUrl(String[] urls, String routeId) {
		try {
			String cityId = routeId.substring(0, 3);
			for (int i = 0; i < urls.length; i += 3) {
				if (urls[i].equals(cityId)) {
					String[] args = urls[i+1].split("@");
					return args[0];
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * Buffers the whole stream in memory and decodes it as UTF-8, returning null if reading or
	 * decoding throws. The stream is left open; loadVehicleFeed and loadTripUpdateFeed close it.
	 */
	public static String readStream(InputStream inputStream) {
		String content = null;
		try {
			if (debug) System.out.println("Downloading feed");
		    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		    byte[] buffer = new byte[8192];
		    int bytesRead;
		    // read returns -1 at end of stream, which ends the loop.
		    while ((bytesRead = inputStream.read(buffer)) > 0) {
		        outputStream.write(buffer, 0, bytesRead);
		    }

		    byte[] array = outputStream.toByteArray();
		    content = new String(array, "UTF-8");
		    outputStream.close();
		    if (debug) System.out.println("Downloading complete");
		} catch (Exception ex) {
		}
		return content;
	}
	
	/**
	 * For each marker, "key=" and then "appID=", that occurs in url, everything from the marker on
	 * is replaced by the marker plus a key from pickApiKey. "key=" also matches inside "apikey=",
	 * so "...?apikey=X" becomes "...?apikey=" + the chosen key, and any parameters after the old
	 * value are dropped. When the city has no keys, url is returned as given.
	 */
	public static String addApiKey(String city, String url) {
		try {
			String [] patterns = new String[] {
					"key=",
					"appID=",
			};
			for (int i = 0; i < patterns.length; i++) {
				if (url.contains(patterns[i])) {
					int index = url.indexOf(patterns[i]);
					if (index >= 0) {
						String params = url.substring(0, index);
						String key = pickApiKey(city);
						if (key != null) {
							url = params + patterns[i] + key;
						}
					}
				}
			}
		} catch (Exception ex) {			
		}
		return url;

	}
	
	/**
	 * Finds the triple whose code equals the first three characters of routeId and opens its URL.
	 * Returns null when no entry matches, when the type is neither "1" nor "2", or when any step
	 * throws (the trace is printed). The caller owns the returned stream and must close it.
	 */
	public static InputStream openFeedStream(String sources[], String routeId) {
		InputStream inputStream = null;
		try {
			String city = routeId.substring(0, 3);
			for (int i = 0; i < sources.length; i += 3) {
				if (sources[i].equals(city)) {
					String[] args = sources[i + 1].split("@");
					
					//1@url: plain download
					if (args[0].equals("1")) {
						// Type "1": after key substitution, URL.openStream issues a plain GET with
						// the library's default headers.
						args[1] = addApiKey(city, args[1]);
						URL urlObj = new URL(args[1]);
						inputStream = urlObj.openStream();
						break;
					}
					//2@url@METHOD[@header:value...]
					else if (args[0].equals("2")) {
						args[1] = addApiKey(city, args[1]);
						URL urlObj = new URL(args[1]);
						HttpURLConnection con = null;
						HttpsURLConnection httpsCon = null;
						// The scheme picks the connection class, so an https URL is cast to
						// HttpsURLConnection and any other to HttpURLConnection.
						boolean https = args[1].startsWith("https:");
						if (https) {
							httpsCon = (HttpsURLConnection) urlObj.openConnection();
							httpsCon.setRequestMethod(args[2]);
							httpsCon.setRequestProperty("User-Agent", userAgent);
						} else {
							con = (HttpURLConnection) urlObj.openConnection();
							con.setRequestMethod(args[2]);
							con.setRequestProperty("User-Agent", userAgent);
						}
						for (int j = 3; j < args.length; j++) {
							// Each further '@' field is name:value; only the text between the
							// first and second colon is used as the value.
							String[] headers = args[j].split(":");
							String value = headers[1];
							//lower case key to cover Key and key
							if (headers[0].toLowerCase().contains("key") || headers[0].toLowerCase().contains("authorization")) {
								String apiKey = pickApiKey(city);
								if (apiKey != null) {
									value = apiKey;
								}
							}
							if (https) {
								httpsCon.setRequestProperty(headers[0], value);
							} else {
								con.setRequestProperty(headers[0], value);
							}
						}
						// getInputStream sends the request; an HTTP error status makes it throw an
						// IOException, which the catch turns into a null result.
						if (https) {
							inputStream = httpsCon.getInputStream();
						} else {
							inputStream = con.getInputStream();
						}
						break;
					} else {
						// An unknown type ends the search and returns null.
						break;
					}
					
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return inputStream;
	}

	
	/**
	 * Reparses apiKeySource on every call, so a setApiKey change takes effect on the next request.
	 * With five keys, Math.random() = 0.93 gives index (int)(5 * 0.93) = 4. Returns null when the
	 * city has no entry or parsing throws.
	 */
	private static String pickApiKey(String city) {
		try {
			loadApiKeys(apiKeySource);
			String keys = (String)apiKeys.get(city);
			if (keys == null) {
				return null;
			}
			String[] keyList = keys.split("@");
			int index = (int)((double)keyList.length * Math.random());
			if (index >= keyList.length) {
				index = 0;
			}
			String key = keyList[index];
			if (debug) {
				System.out.println("KEY: #" + index);
			}
			return key;
		} catch (Exception ex) {	
		}
		return null;
	}
	
	private static String buildFeedUrl(String baseUrl) {
		String s = "ht" + "tp";
		baseUrl = s + "://" + baseUrl;
		baseUrl = baseUrl.replace("xx*", ".");
		baseUrl = baseUrl.replace("yy*", "/");
		baseUrl = baseUrl.replace("aa+", ".");
		baseUrl = baseUrl.replace("bb-", ".");
		baseUrl = baseUrl.replace("zz*", "/");
		return baseUrl;
	}
	
	/**
	 * Clearing loaderStarted makes later wait calls load feeds synchronously again.
	 */
	public void stop() {
		try {
			stopped = true;
			loaderStarted = false;
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Sends one request for all trips. The response is matched to tripIdSet by position: line i is
	 * stored under the i-th trip id, so the server must answer in list order. The estimate methods
	 * add a trip id once per stop update, so ids repeat, and a later line overwrites an earlier
	 * one under the same key. Each line is read later as "direction,stops", with stops joined by
	 * '@' and fields inside a stop split by '*'.
	 */
	public static HashMap fetchStopTimes(String routeId, ArrayList tripIdSet) {
		HashMap tripMap = new HashMap();
		try {		
			//convert to form: "236939880,236939881,..." in order to call the web API once
			long ts1 = System.currentTimeMillis();
			// Builds "a,b,c"; an empty list sends an empty tripid parameter.
			StringBuilder sb = new StringBuilder();
			Iterator itr = tripIdSet.iterator();
			while (itr.hasNext()) {
				String tripId = (String)itr.next();
				if (!sb.toString().isEmpty()) {
					sb.append(",");
				}
				sb.append(tripId);
			}
			String cityId = BusDataConfig.getCityQuery();			
			
			// URLEncoder writes spaces as '+', so replacing them with %20 keeps spaces in trip ids
			// intact; commas are sent as %2C.
			String b = BusDataConfig.downloadText(buildFeedUrl(UrlHelper.getServiceHost() + BusDataConfig.getServicePath() + "yy*"
			+ "getGTFSTripDirection"
			+ BusDataConfig.getServiceSuffix()) + "?" 
					+ "routeid=" + URLEncoder.encode(routeId)  
					+ "&gettripid=stoptimes"
					+ "&tripid=" + URLEncoder.encode(sb.toString()).replace("+", "%20")
					+ cityId, 500, 2500);

			
			if (debug) System.out.println(b);
			long ts2 = System.currentTimeMillis();
			if (b != null) {
				String[] lines = b.split("\n");
				for (int i = 0; i < lines.length; i++) {
					String[]args = lines[i].split(",");
					// If the response has more lines than ids, get throws and the outer catch
					// keeps the entries stored so far. With fewer lines, the remaining trips stay
					// absent, and callers skip them.
					String tripId = (String)tripIdSet.get(i);
					tripMap.put(tripId, lines[i]);
				}
			}
			long ts3 = System.currentTimeMillis();
			if (debug) System.out.println("Getting TRipStopTimes: " + (ts2 - ts1) + " " + (ts3 - ts1));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return tripMap;
	}
	
	/**
	 * Returns trip id to a map of stop key to prediction, where a prediction is whole minutes "0"
	 * to "59" or a clock time "HH:mm". JSON cities go to estimateTripTimes and "usedelay" cities
	 * to buildStopDelays; this method handles protobuf feeds with absolute arrival times.
	 * tripDirections may be null.
	 */
	public static HashMap estimateArrivals(String routeId, HashMap updateMap, int offsetHours, HashMap tripDirections) {
		HashMap stopPredictions = new HashMap();
		
		String routeName = routeId.substring(3);
		routeName = routeName.replace("MTA NYCT_",  "");
		String city = routeId.substring(0, 3);
		if (isJsonFeed(routeId)) {
			return estimateTripTimes(routeId, updateMap, offsetHours);
		}
		
		if (usesDelayFill(city)) {
			return buildStopDelays(routeId, updateMap, offsetHours);
		}
		

		// Waits up to 2 s for the cached feed (10 s in debug); an empty result is returned if none
		// arrives.
		int period = 2000;
		if (debug) {
			period = 10000;
		}
		try {
			
			GtfsRealtime.FeedMessage feed = waitForTripUpdateFeed(routeId.substring(0, 3), period);

			if (feed == null) {
				return stopPredictions;
			}
			
			SimpleDateFormat sm = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
			Date epoch = sm.parse("1970 01 01 00:00:00");
			GtfsRealtime.FeedHeader h = feed.getHeader();
			long convertedTs = 1000 * (h.getTimestamp() + 3600 * offsetHours) + epoch.getTime();
			Date tsDate = new Date(convertedTs);
			long ts1 = h.getTimestamp();
			
			// firstStay and lastStay become the highest sequence numbers of direction "0" and "1".
			// The last update of a trip fills stops up to these; they stay -1 when filling is off
			// or the stop lookup throws.
			boolean bFillStopUpdates = fillsStopUpdates(city);
			int firstStay = -1;
			int lastStay = -1;
			ArrayList seqStops = null;
			if (bFillStopUpdates) {
				try {
					seqStops = ReadStopInfo.getStopInfoByRouteId(routeId);
					for (int i = 0; i < seqStops.size(); i++) {
						StopInfo si = (StopInfo)seqStops.get(i);
						if (si.goBack.equals("0") && si.sequenceNo > firstStay) {
							firstStay = si.sequenceNo;
						}
						if (si.goBack.equals("1") && si.sequenceNo > lastStay) {
							lastStay = si.sequenceNo;
						}
					}
				} catch (Exception ex) {					
				}
			}
			
			Iterator itr = feed.getEntityList().iterator(); 
			boolean missingVehicleId = false;
			while (itr.hasNext()) {
				try {
					GtfsRealtime.FeedEntity e = (GtfsRealtime.FeedEntity)itr.next();
					if (!e.hasTripUpdate()) {
						continue;
					}
					GtfsRealtime.TripUpdate tripUpdate = e.getTripUpdate();
					long timestamp = tripUpdate.getTimestamp();
					// A trip update without its own timestamp uses the header timestamp, so minute
					// predictions are measured from feed time, not from the local clock.
					if (timestamp == 0) {
						timestamp = ts1;
					}
					GtfsRealtime.TripDescriptor td = tripUpdate.getTrip();
					String feedRoute = td.getRouteId();
					String tripId = td.getTripId();
					// A feed without route ids can only be matched through tripDirections: unknown
					// trips are skipped. Otherwise the feed route must equal the route name.
					if (tripDirections != null && feedRoute.isEmpty()) {
						//feed without route ids: only take trips known for this route
						if (!tripDirections.containsKey(tripId)) {
							continue;
						}
					} else {
						// For this city, only the part of the route name before the first "_" is
						// compared with the feed route.
						if (city.equals("den")) {
							routeName = routeName.split("_")[0];
						}
					
						//skip trips of other routes
						if (!feedRoute.equals(routeName)) {
							continue;
						}
					}
						
					// The direction comes from the trip descriptor, then from tripDirections, and
					// otherwise defaults to "0".
					String direction = null;
					if (td.hasDirectionId()) {
						direction = "" + td.getDirectionId();
					} else if (tripDirections != null) {
						direction = (String)tripDirections.get(tripId);
					}
					if (direction == null) {
						direction = "0";
					}
				
					String vehicleId = "";
					try {
						GtfsRealtime.VehicleDescriptor vd = tripUpdate.getVehicle();
						// A city flagged "id" uses the descriptor id when present; otherwise the
						// label is used, and the id stays "" when neither applies.
						boolean useId = usesVehicleId(city);
						if (useId && vd.hasId()) {
							vehicleId = vd.getId();
						} else if (vd.hasLabel()) {
							vehicleId = vd.getLabel();
						}
					} catch (Exception ex) {						
					}
					if (debug) {
						System.out.println("TripId: " + tripId + ", Vehicle: " + vehicleId);
					}
					// One trip without a vehicle id makes the method clear the whole updateMap
					// after the loop, dropping entries from this call and any the caller put there
					// before.
					if (vehicleId.isEmpty()) {
						missingVehicleId = true;
					}
					int count = tripUpdate.getStopTimeUpdateCount();
					
					// Counts stop updates handled so far; the vehicle is recorded only while it is
					// 0. Timeless and past stops `continue` before the increment, so the vehicle
					// is recorded at the first stop still ahead.
					int vehicleAdded = 0;
					for (int i = 0; i < count; i++) {
						GtfsRealtime.TripUpdate.StopTimeUpdate stu = 
								tripUpdate.getStopTimeUpdate(i);
						String stopId = stu.getStopId();
						// Unset time fields read as 0, so the departure is the fallback, and a
						// stop with neither is skipped.
						long arrivalTime = stu.getArrival().getTime();
						if (arrivalTime == 0) {
							arrivalTime = stu.getDeparture().getTime();
						}	
						if (arrivalTime == 0) {
							continue;
						}
						String prediction;
						String dstopId;
						try {
							//convert unix time to time difference
							int difTime = (int)(arrivalTime - timestamp); 
							difTime = difTime / 60;
							
							long convertedTs2 = 1000 * (timestamp + 3600 * offsetHours) + epoch.getTime();
							Date arrivalDate = new Date(convertedTs2);

							// Adds offsetHours to the unix seconds and the epoch parsed in the
							// default zone. Formatting in that same zone then cancels the default
							// zone's offset, when it is the same on both dates. The text shows the
							// clock at UTC plus offsetHours: timestamp 0 with offset -5 prints
							// 1969-12-31 19:00.
							long convertedTs3 = 1000 * (arrivalTime + 3600 * offsetHours) + epoch.getTime();
							Date arrivalDate2 = new Date(convertedTs3);
							String arrivalStamp = sm.format(arrivalDate2);
							// Characters 11 to 15 of "yyyy MM dd HH:mm:ss" are "HH:mm".
							prediction = arrivalStamp.substring(11, 16);
							// Arrivals before the update's timestamp give no prediction.
							if (difTime < 0) {
								continue;
							}
							//within an hour use minutes, otherwise the clock time
							if (difTime >= 0 && difTime < 60) {
								prediction = difTime + "";
							}
							String stopId2 = stopId;
							// Stop keys for "nyc" carry the "MTA_" prefix, matching the keys
							// getVehicleLocations builds.
							if (city.equals("nyc")) {
								stopId2 = "MTA_" + stopId;
							}
							dstopId = stopId2 + "_" + direction;	
							
							//save reported vehicle ids for the first stop of the trip
							if (vehicleAdded == 0 && !vehicleId.isEmpty() && updateMap != null) {
								HashSet set1 = (HashSet)updateMap.get(city + dstopId);
								if (set1 == null) {
									set1 = new HashSet();
									set1.add(vehicleId);
									updateMap.put(city + dstopId, set1);
								} else {
									set1.add(vehicleId);
								}	
								if (debug) {
									System.out.println("Add veh: " + vehicleId);
								}
							}	
						} catch (Exception ex) {
							vehicleAdded++;
							continue;
						}
						
						try {
							//setup prediction map
							HashMap predictionMap = (HashMap)stopPredictions.get(tripId);
							if (predictionMap == null) {
								predictionMap = new HashMap();
								predictionMap.put(dstopId, prediction);
								stopPredictions.put(tripId, predictionMap);
							} else {
								predictionMap.put(dstopId, prediction);
							}

							//fill the stops up to the next update with the same minutes
							if (bFillStopUpdates && !prediction.contains(":") && seqStops != null && stu.hasStopSequence()) {
								int sequence = stu.getStopSequence();
								int nextSequence;
								if (i < count - 1) {
									GtfsRealtime.TripUpdate.StopTimeUpdate
									nextStu = tripUpdate.getStopTimeUpdate(i + 1);
									if (nextStu.hasStopSequence()) {
										// The range stops one before the next update's sequence; a
										// next update without a sequence (-1) turns filling off
										// for this update.
										nextSequence = nextStu.getStopSequence() - 1;
									} else {
										nextSequence = -1;
									}
								//the last entry fills up to the end of the direction
								} else {
									// The last update fills to the highest sequence of its
									// direction, taken from firstStay for "0" and lastStay for any
									// other direction.
									if (direction.equals("0")) {
										nextSequence = firstStay;
									} else {
										nextSequence = lastStay;
									}												
								}
								// Nothing is filled when the end is unknown or not after the
								// current sequence.
								if (nextSequence != -1 && nextSequence > sequence) {
									for (int k = 0; k < seqStops.size(); k++) {
										StopInfo sequenceStop = (StopInfo)seqStops.get(k);
										
										//match direction and a later sequence number
										if (sequenceStop.goBack.equals(direction) && sequenceStop.sequenceNo > sequence) {
											if (sequenceStop.sequenceNo > nextSequence) {
												break;
											}
											// Fill keys are the StopInfo id with its first three
											// characters removed, unlike dstopId, which is built
											// from the feed stop id plus "_" and the direction.
											String sid2 = sequenceStop.stopId.substring(3);
											//keep a value set by an earlier update
											if (predictionMap.get(sid2) == null) {
												predictionMap.put(sid2, prediction);
											}
										}													
									}
								}	
							}
						} catch (Exception ex) {
						}
						vehicleAdded++;
					}
				} catch (Exception ex) {
				}
			}
			
			if (missingVehicleId) {
				updateMap.clear();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (debug) System.out.println(stopPredictions.keySet());
		return stopPredictions;
	}
	
	/**
	 * The new source is parsed on the next pickApiKey call; cities dropped from it keep their old
	 * entries in apiKeys.
	 */
	public static void setApiKey(String keySource) {
		apiKeySource = keySource;
	}
	
	/**
	 * Maps each comma-separated trip id in tripIds to one direction character of the response, by
	 * position. Example: tripIds "a,b,c" with response "011" gives a->0, b->1, c->1. If the counts
	 * differ, nothing is added.
	 */
	public static void fetchDirections(HashMap tripMap, String routeId, String tripIds) {
		try {  
			long ts1 = System.currentTimeMillis();
	
			// getCityQuery returns text appended as is to the end of the query string.
			String cityId = BusDataConfig.getCityQuery();
			
			String directions = BusDataConfig.downloadText(buildFeedUrl(UrlHelper.getServiceHost() + BusDataConfig.getServicePath() + "yy*"
					+ "getGTFSTripDirection"
					+ BusDataConfig.getServiceSuffix()) + "?" 
							+ "routeid=" + routeId + "&tripid=" + URLEncoder.encode(tripIds) + cityId, 500, 2500);
			
			long ts3 = System.currentTimeMillis();
			if (directions != null) {
				//one direction character per trip id
				String[] args = tripIds.split(",");
				// If the direction count differs from the trip count, nothing is added.
				if (args.length == directions.length()) {
					int start = 0;
					for (int j = 0; j < args.length; j++) {
						String str = args[j];
						tripMap.put(str, directions.substring(start, start+1));
						start++;
					}
				}
			}
			long ts4 = System.currentTimeMillis();	
			if (debug) System.out.println("Getting TRipDirection: " + (ts3 - ts1) + " " + (ts4 - ts1));			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Manual run: loads one city's feeds with debug on and prints the predictions and the vehicle
	 * sets recorded in stopVehicles.
	 */
	public static void main(String[] args) { 
		TripDirectionLookup.getTripDirection("bos230", "48709789x,48709789");
		
		runFeedTest(); 
		
		RealtimeFeed feed = new RealtimeFeed();
		debug = true;
		HashMap unusedCache = new HashMap();
		int offsetHours = getTimeOffset("vcv119");
		HashMap stopPredictions = estimateArrivals("vcv119", stopVehicles, offsetHours, null);	
		System.out.println(stopPredictions);
		System.out.println(stopVehicles);
	}

	
	
	/**
	 * Manual run for a single JSON city: initializes the stop database, then repeats prediction
	 * and vehicle loading 100 times, printing each result.
	 */
	public static void runFeedTest() {
		RealtimeFeed feed = new RealtimeFeed();
		debug = true;
		ReadBusInfoDB.initialize("citydb/busphonex", "Zh_tw");
		ArrayList vehicleList = getVehicleLocationsByFeed("dbn");	
		
		System.out.println(stopVehicles);
		int offsetHours = getTimeOffset("dbn");

		for (int i = 0; i < 100; i++) {
			RealtimeFeed feed2 = new RealtimeFeed();
			debug = true;
			HashMap unusedCache = new HashMap();
			HashMap stopPredictions = estimateArrivals("dbn", stopVehicles, offsetHours, null);	
			System.out.println(stopPredictions);
			if (unusedCache.size() > 0) {
				System.out.println(unusedCache);
			}
			HashMap vehicleMap = loadStopVehicles("dbn");
			System.out.println(vehicleMap);
		}
		feed.stop();
	}
	
	/**
	 * "a:K1@K2,b:K3" stores a -> "K1@K2" and b -> "K3". An entry without exactly one colon is
	 * skipped, so keys containing ':' cannot be listed.
	 */
	public static void loadApiKeys(String apiKeyList) {
		try {
			String[] keys = apiKeyList.split(",");
			for (int i = 0; i < keys.length; i++) {
				String[] args = keys[i].split(":");
				if (args.length == 2) {
					apiKeys.put(args[0], args[1]);
				}
			}
		} catch (Exception ex) {			
		}
	}
	
	/**
	 * Returns null at once when vehicle feeds are off or the city has no vehicle source. The route
	 * id passed to the loader is city + "123", because loaders use only its first three
	 * characters.
	 */
	public static GtfsRealtime.FeedMessage waitForVehicleFeed(String city, int max_wait) {
		GtfsRealtime.FeedMessage feed = null;
		try {
			if (!vehiclePositionsEnabled) {
				return feed;
			}
			boolean found = false;
			for (int i = 0; i < vehiclePositionSources.length; i += 3) {
				if (city.equals(vehiclePositionSources[i])) {
					found = true;
					break;
				}
			}
			if (!found) {
				return feed;
			}
			// Without a background loader, the feed is downloaded on this thread before polling.
			if (!loaderStarted) {
				RealtimeFeed rf = new RealtimeFeed();
				rf.loadVehicleFeed(city + "123");
			}
			int wait = 0;
			// Polls every 250 ms; max_wait 2000 gives at most 8 polls, and max_wait 0 or less
			// returns null without checking the cache. A feed cached earlier is returned
			// immediately, however old.
			while (wait < max_wait) {
				synchronized(cacheLock) {
					feed = (GtfsRealtime.FeedMessage)vehicleFeeds.get(city);
				}
				if (feed != null) {
					break;
				}

				Thread.sleep(250);
				wait += 250;
			}
		} catch (Exception ex) {
			
		}
		return feed;
	}
	
	/**
	 * Trip-update counterpart of waitForVehicleFeed, with the same loading and polling.
	 */
	public static GtfsRealtime.FeedMessage waitForTripUpdateFeed(String city, int max_wait) {
		GtfsRealtime.FeedMessage feed = null;
		try {
			if (!tripUpdatesEnabled) {
				return feed;
			}
			boolean found = false;
			for (int i = 0; i < tripUpdateSources.length; i += 3) {
				if (city.equals(tripUpdateSources[i])) {
					found = true;
					break;
				}
			}
			if (!found) {
				return feed;
			}
			if (!loaderStarted) {
				RealtimeFeed rf = new RealtimeFeed();
				rf.loadTripUpdateFeed(city + "123");
			}
			int wait = 0;
			while (wait < max_wait) {
				synchronized(cacheLock) {
					feed = (GtfsRealtime.FeedMessage)tripUpdateFeeds.get(city);
				}
				if (feed != null) {
					break;
				}
				Thread.sleep(250);
				wait += 250;
			}
		} catch (Exception ex) {
			
		}
		return feed;
	}
	
	
	//listOfFeeds: feed ids separated by ';'
	public void start2(String listOfFeeds, final int loadIntervalMinutes) {
		// Trip updates are switched off globally when no ';'-separated id starts with a
		// trip-update city code. For example, "dbn123" matches "dbn". Vehicle positions are
		// checked the same way below.
		String[] args = listOfFeeds.split(";");
		boolean found = false;
		for (String city : args) {
			for (int j = 0; j < tripUpdateSources.length; j += 3) {
				if (city.startsWith(tripUpdateSources[j])) {
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}
		}
		if (!found) {
			RealtimeFeed.tripUpdatesEnabled = false;
		}
		
		found = false;
		for (String city : args) {
			for (int j = 0; j < vehiclePositionSources.length; j += 3) {
				if (city.startsWith(vehiclePositionSources[j])) {
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}
		}
		if (!found) {
			RealtimeFeed.vehiclePositionsEnabled = false;
		}
		
		
		
		// The thread receives this instance, the feed list and the interval; loaderStarted is set
		// after the thread starts.
		Thread loaderThread = new FeedLoaderThread(this, listOfFeeds, loadIntervalMinutes);
		loaderThread.start();
		loaderStarted = true;
	}
	
	/**
	 * For every source triple, builds a route id from the city code plus "1" and prints what the
	 * estimators and vehicle loaders return; the result is always true.
	 */
	public static boolean testAllFeeds() {
		//trip updates
		for (int i = 0; i < tripUpdateSources.length; i += 3) {
			RealtimeFeed feed2 = new RealtimeFeed();
			debug = true;
			HashMap vehicleMap = new HashMap();
			
			HashMap stopPredictions = estimateArrivals(tripUpdateSources[i] + "1", stopVehicles, 1, null);	
			System.out.println(stopPredictions);
		}
	
	
		//vehicle positions
		for (int i = 0; i < vehiclePositionSources.length; i += 3) {
			RealtimeFeed feed2 = new RealtimeFeed();
			debug = true;
			HashMap vehicleMap = new HashMap();
			HashMap newStopVehicles = loadStopVehicles(vehiclePositionSources[i] + "1");
			System.out.println(newStopVehicles);
		}		
		return true;
	}
	
	/**
	 * Only the first three characters are compared; strings shorter than three characters give
	 * false.
	 */
	public static boolean isJsonFeed(String city) {
		try {
			city = city.substring(0, 3);
			

			if (city.equals("tnk") || city.equals("wel") ||  city.equals("dbn")) {
				return true;
			}
		} catch (Exception ex) {
			
		}
		return false;
	}
	
	/**
	 * Returns null while trip updates are switched off; otherwise the caller must close the
	 * stream.
	 */
	public static InputStream openTripUpdateStream(String city) {
		if (!tripUpdatesEnabled) {
			return null;
		}
		return openFeedStream(tripUpdateSources, city);
	}
	
	public static InputStream openVehicleStream(String city) {
		if (!vehiclePositionsEnabled) {
			return null;
		}
		return openFeedStream(vehiclePositionSources, city);
	}
	
	/**
	 * JSON counterpart of waitForTripUpdateFeed; a null entry stored by the loader is treated as
	 * not yet loaded.
	 */
	public static JSONObject waitForTripUpdateJson(String city, int max_wait) {
		JSONObject jsonFeed = null;
		try {
			if (!tripUpdatesEnabled) {
				return jsonFeed;
			}
			boolean found = false;
			for (int i = 0; i < tripUpdateSources.length; i += 3) {
				if (city.equals(tripUpdateSources[i])) {
					found = true;
					break;
				}
			}
			if (!found) {
				return jsonFeed;
			}
			if (!loaderStarted) {
				RealtimeFeed rf = new RealtimeFeed();
				rf.loadTripUpdateFeed(city + "123");
			}
			int wait = 0;
			while (wait < max_wait) {
				synchronized(cacheLock) {
					jsonFeed = (JSONObject)tripUpdateJson.get(city);
				}
				if (jsonFeed != null) {
					break;
				}
				Thread.sleep(250);
				wait += 250;
			}
		} catch (Exception ex) {
			
		}
		return jsonFeed;
	}
	
	public static JSONObject waitForVehicleJson(String city, int max_wait) {
		JSONObject jsonFeed = null; 
		try {
			if (!vehiclePositionsEnabled) {
				return jsonFeed;
			}
			boolean found = false;
			for (int i = 0; i < vehiclePositionSources.length; i += 3) {
				if (city.equals(vehiclePositionSources[i])) {
					found = true;
					break;
				}
			}
			if (!found) {
				return jsonFeed;
			}
			if (!loaderStarted) {
				RealtimeFeed rf = new RealtimeFeed();
				rf.loadVehicleFeed(city + "123");
			}
			int wait = 0;
			while (wait < max_wait) {
				synchronized(cacheLock) {
					jsonFeed = (JSONObject)vehicleJson.get(city);
				}
				if (jsonFeed != null) {
					break;
				}

				Thread.sleep(250);
				wait += 250;
			}
		} catch (Exception ex) {
			
		}
		return jsonFeed;
	}
	
	/**
	 * Builds predictions from a JSON feed of delays. The delay of each stop update is applied to
	 * the server schedule of that trip from that stop onward. The result has the same shape as in
	 * estimateArrivals, and updateMap must be non-null when updates carry vehicle ids.
	 */
	public static HashMap estimateTripTimes(String routeId, HashMap updateMap, int offsetHours) {
		HashMap stopPredictions = new HashMap();
		
		String routeName = routeId.substring(3);
		String city = routeId.substring(0, 3);
		
		int period = 2000;
		if (debug) {
			period = 10000;
		}
		try {
			
			// Only trips listed by the server for this route are kept, which filters the feed
			// without needing route ids.
			HashMap tripRoutes1 = getTripDirections(routeId);
			
			JSONObject jsonFeed = waitForTripUpdateJson(routeId.substring(0, 3), period);
			if (jsonFeed == null) {
				return stopPredictions;
			}
			
			JSONArray entities = jsonFeed.getJSONArray("entity"); 
			
			ArrayList tripsToCheck = new ArrayList();
			HashMap stopsToCheck = new HashMap();
			
			for (int t = 0; t < entities.length(); t++) {
				try {
					JSONObject entity = entities.getJSONObject(t);
					
					JSONObject tripUpdate = entity.getJSONObject("trip_update");
					
					String tripId = tripUpdate.getJSONObject("trip").getString("trip_id");
					if (!tripRoutes1.containsKey(tripId)) {
						continue;
					}

					
					String vehicleId = "";
					
					try {
						if (tripUpdate.has("vehicle")) {
							vehicleId = tripUpdate.getJSONObject("vehicle").get("id").toString();
						}						
					} catch (Exception ex) {				
					}	
					JSONArray stopTimeUpdates = null;
					try {
						// stop_time_update may be a single object or an array, so it is normalized
						// to an array; a missing key skips the trip.
						Object obj = tripUpdate.get("stop_time_update"); 
						stopTimeUpdates = new JSONArray();
						if (obj instanceof JSONObject) {
							stopTimeUpdates.put((JSONObject)obj);
						} else if (obj instanceof JSONArray) {
							stopTimeUpdates = (JSONArray)obj;
						}
					} catch (Exception ex) {
						continue;
					}
					
					for (int i = 0; i < stopTimeUpdates.length(); i++) {
						JSONObject stu = stopTimeUpdates.getJSONObject(i);
						String stopId = stu.getString("stop_id");
						// The delay in seconds comes from arrival, then departure; an update with
						// neither is skipped.
						int delay = 0;
						if (stu.has("arrival")) {
							JSONObject arrivalJson = stu.getJSONObject("arrival");
							delay = arrivalJson.getInt("delay");
						} else if (stu.has("departure")) {
							JSONObject departureJson = stu.getJSONObject("departure");
							delay = departureJson.getInt("delay");
						} else {
							continue;
						}
						// One entry per stop update, so a trip id can repeat in the list sent to
						// fetchStopTimes.
						tripsToCheck.add(tripId);
						
						ArrayList<String>arrivalDelay = (ArrayList<String>)stopsToCheck.get(tripId);
						if (arrivalDelay == null) {
							arrivalDelay = new ArrayList<String>();
							// Packed as stopId_delay_vehicleId and split on "_" again below.
							arrivalDelay.add(stopId + "_" + delay + "_" + vehicleId);
							stopsToCheck.put(tripId, arrivalDelay);
						} else {
							arrivalDelay.add(stopId + "_" + delay + "_" + vehicleId);
						}										
					}									
					
				} catch (Exception ex) {
				}
			}
			
			
			HashMap tripStopTimes = fetchStopTimes(routeId, tripsToCheck);		
			
			ArrayList aliases = null;
			if (debug) {
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
				if (ri != null) {
					System.out.println(ri.name + " " + ri.routeId);
					aliases = ReadStopInfo.getStopInfoByRouteId(routeId);
				}
			}
			
			Iterator itr = tripStopTimes.keySet().iterator();
			while (itr.hasNext()) {
				String tripId = (String)itr.next();
				
				ArrayList<String>arrivalDelays = (ArrayList<String>)stopsToCheck.get(tripId);

				if (arrivalDelays == null) {
					continue;
				}
				
				HashMap stopEstimates = new HashMap();
				
				HashMap arrivalTimes = new HashMap();
				
				//entries: stopId_delay_vehicleId
				for (String s: arrivalDelays) {
					String[] args = s.split("_");
					String stopId = args[0];
					Integer delay = Integer.parseInt(args[1]);
					String vehicle = "";
					if (args.length > 2) {
						vehicle = args[2];
					}
					
					// timeCode is "direction,stops"; each stop, split on '*', has the scheduled
					// time as its second field and the stop id as its third.
					String timeCode = (String)tripStopTimes.get(tripId);
					String[] timeArgs = timeCode.split(",");
					String direction = timeArgs[0];
					String stops = timeArgs[1];					
					String[] stopTimes = stops.split("@");
					String fromStop = stopId + "_" + direction;
					
					// Records the vehicle under city + stop + "_" + direction, the same key form
					// as stopVehicles.
					if (!vehicle.isEmpty()) {
						HashSet set1 = (HashSet)updateMap.get(city + fromStop);
						if (set1 == null) {
							set1 = new HashSet();
							set1.add(vehicle);
							updateMap.put(city + fromStop, set1);
						} else {
							set1.add(vehicle);
						}
					}
					
					if (debug) {
						System.out.println("Fill delay: trip: " + tripId + " , fromStop: " + fromStop + " delay=" + delay + " " + stops);
					}
					boolean found = false;
					
					// Every scheduled stop from the update's stop onward gets the scheduled time
					// shifted by delay/60 whole minutes: 150 s shifts by 2 and -90 s by -1.
					// Because of the later-stop rule, a later update of the same trip overwrites
					// the stops that follow it.
					for (int i = 0; i < stopTimes.length; i++) {
						String[] stopArgs = stopTimes[i].split("\\*");
						
						String scheduledTime = stopArgs[1];
						
						String time = LondonStopArrivalFetcher.addMinutes(scheduledTime, delay / 60);
						String stopId2 = stopArgs[2] + "_" + direction;
						if (fromStop.equals(stopId2)) {
							found = true;
						}
						if (found) {
							arrivalTimes.put(stopId2, time);
							if (debug) {
								StopInfo si = EstimateTimeInfo.findStopInfoByStopId(aliases, city + stopId2);
								if (si == null) {
									System.err.println("Cant find stopid " + stopId2);
								} else {
									System.out.println(si.sequenceNo + " " + si.stopId + " " + si.name() + ", " + scheduledTime + " -> " + time);
								}
								
							}
						}
					}
				}
				
				// offsetHours -5 gives "GMT-5" and 13 gives "GMT+13".
				TimeZone tz = TimeZone.getTimeZone("GMT+" + offsetHours);
				if (offsetHours < 0) {
					tz = TimeZone.getTimeZone("GMT-" + (-offsetHours));
				}

				Set c = arrivalTimes.keySet();
				if (debug) System.out.println(c);
				Iterator stopItr = c.iterator();
				while(stopItr.hasNext()) {
					String stopId = (String)stopItr.next();
					String arrivalTime = (String)arrivalTimes.get(stopId);
					Calendar cl = Calendar.getInstance(tz);
					int hours = cl.get(Calendar.HOUR_OF_DAY);  
					// Times before 04:00 are written as 24 to 27 hours, e.g. 01:15 becomes
					// "25:15", so they compare with schedule times written past 24:00.
					// SimpleDateFormat is lenient by default and parses "25:15" as 01:15 on the
					// next day.
					if (hours <= 3) {
						hours += 24;
					}
					
					String currentTime = String.format("%02d", hours) + ":" +  
							String.format("%02d", cl.get(Calendar.MINUTE));
					

					
					Date d = new Date();
					
					String baseDate = String.format("%04d", d.getYear() + 1900) + "/" + String.format("%02d", d.getMonth()+1) + "/" + String.format("%02d", d.getDate());
							
					SimpleDateFormat sm=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");			  
					Date d1 = sm.parse(baseDate + " " + arrivalTime + ":00");
					Date d2 = sm.parse(baseDate + " " + currentTime + ":00");
					
					// A result from 0 to 59 is stored as minutes, 60 or more as the shifted clock
					// time, and a negative one is left out.
					int freq = MapHelper.minutesBetween(d1, d2);
					if (freq >= 0 && freq < 60) {
						stopEstimates.put(stopId, freq + "");
					} else if (freq >= 60){
						stopEstimates.put(stopId, arrivalTime);
					}
					if (debug) {
						StopInfo si = EstimateTimeInfo.findStopInfoByStopId(aliases, city + stopId);
						if (si != null) {
							System.out.println(si.sequenceNo + " " + stopId + " " + si.name() + " -> " + freq);
						}
					}
					
				}
				if (debug) System.out.println("Put tripid: " + tripId);
				stopPredictions.put(tripId, stopEstimates);
			}

			

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (debug) System.out.println("Final tripset: " + stopPredictions.keySet());
		return stopPredictions;
	}
	
	/**
	 * Reads the third field of the city's trip-update triple. Flags such as "usedelay" make
	 * parseInt throw, so those cities, and cities without a trip-update entry, get 0.
	 */
	public static int getTimeOffset(String city) {
		try {
			city = city.substring(0, 3);
			for (int i = 0; i < RealtimeFeed.tripUpdateSources.length; i += 3) {
				if (city.equals(RealtimeFeed.tripUpdateSources[i])) {
					return Integer.parseInt(tripUpdateSources[i + 2]);
				}
			}			
		} catch (Exception ex) {
			
		}
		return 0;	
	}
	
	/**
	 * Refreshes the shared stopVehicles map as a side effect and returns a copy of it; the location
	 * list is discarded.
	 */
	public static synchronized HashMap loadStopVehicles(String city) {
		ArrayList al = RealtimeFeed.getVehicleLocationsByFeed(city);
		// The copy keeps a snapshot that the next vehicle fetch, which clears stopVehicles, cannot
		// change.
		return new HashMap(stopVehicles);
	}
	
	/**
	 * Returns trip id to direction for the route, served from the cache when the entry is under
	 * two hours old. Otherwise it is fetched again and cached. If parsing throws, the partial map
	 * is returned without being cached.
	 */
	public static HashMap getTripDirections(String routeId) {
		HashMap tripRoutes = new HashMap();
		try {
			Date loadTime = (Date)routeCacheTimes.get(routeId);
			if (loadTime != null) {
				long ts = new Date().getTime();
				// Two hours is 2 * 3600 * 1000 = 7,200,000 ms.
				if (ts - loadTime.getTime() < 2 * 3600 * 1000) {
					tripRoutes = (HashMap)routeDirectionCache.get(routeId);
					if (tripRoutes != null) {
						return tripRoutes;
					}
				}
			}
			tripRoutes = new HashMap();
			
			
			long ts1 = System.currentTimeMillis();
			String cityId = BusDataConfig.getCityQuery();			
			
			String b = BusDataConfig.downloadText(buildFeedUrl(UrlHelper.getServiceHost() + BusDataConfig.getServicePath() + "yy*"
			+ "getGTFSTripDirection"
			+ BusDataConfig.getServiceSuffix()) + "?" 
					+ "routeid=" + routeId  
					+ "&gettripid=1"
					+ cityId, 500, 2500);
			
			long ts3 = System.currentTimeMillis();
			if (b != null) {
				String[] lines = b.split("\n");
				for (int i = 0; i < lines.length; i++) {
					// Each response line is "tripId,direction".
					String[] args = lines[i].split(",");
					tripRoutes.put(args[0], args[1]);
				}
			}
			long ts4 = System.currentTimeMillis();
			
			routeDirectionCache.put(routeId, tripRoutes);
			routeCacheTimes.put(routeId, new Date());
			if (debug) System.out.println("Getting TRipDirection: " + (ts3 - ts1) + " " + (ts4 - ts1));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return tripRoutes;
		
	}
	
	/**
	 * Builds locations from a cached JSON vehicle feed, keeping only trips the server lists for
	 * the route. This path adds nothing to stopVehicles, so it is empty after the call.
	 */
	public static synchronized ArrayList getVehicleLocationsJson(String routeId) {
		ArrayList locations = new ArrayList();
		String city = routeId.substring(0, 3);
		String routeName = routeId.substring(3);
		routeName = routeName.replace("MTA NYCT_", "");

		stopVehicles.clear();
		int period = 2000;
		if (debug) {
			period = 10000;
		}		
		
		try {
			JSONObject jsonFeed = waitForVehicleJson(routeId.substring(0, 3), period);
			if (jsonFeed == null) {
				return locations;
			}
			HashMap tripRoutes = getTripDirections(routeId);
			JSONArray entities = jsonFeed.getJSONArray("entity");
			for (int i = 0; i < entities.length(); i++) {
				try {
					JSONObject entity = entities.getJSONObject(i);
					JSONObject po = entity.getJSONObject("vehicle");
					
					String tid = po.getJSONObject("trip").getString("trip_id");
					// The direction comes from the trip map and defaults to 0 when the trip's
					// value is missing.
					if (tripRoutes.containsKey(tid)) {
						double latitude = po.getJSONObject("position").getDouble("latitude");
						double longitude = po.getJSONObject("position").getDouble("longitude");
						double bearing = po.getJSONObject("position").getDouble("bearing");
						String vid = po.getJSONObject("vehicle").getString("id");
						
						int heading = (int)bearing;
						String direction = (String)tripRoutes.get(tid);
						int  goBack = 0;
						if (direction != null) {
							goBack = Integer.parseInt(direction);
						}

						// The speed field is always "0.0" here, because speed is not read from the
						// JSON.
						try {
							BusLocationInfo b = new BusLocationInfo(vid, 
									latitude, 
									longitude, 
									goBack, 
									0.0 + "", 
									heading + "", 
									tid);
							
							b.routeId = routeId;
							locations.add(b);
						} catch (Exception ex) {
						}																											
					}
				} catch (Exception ex) {					
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return locations;
	}
	
	/**
	 * Get vehicle positions for a single feed; "sea" without a route
	 * combines the "kic" and "com" feeds.
	 * @param routeId
	 * @return
	 */	
	public static synchronized ArrayList getVehicleLocationsByFeed(String routeId) {
		ArrayList locations = new ArrayList();
		// Cleared once per call; for a "sea" query without a route, both nested calls then add to
		// the same map.
		stopVehicles.clear();
		try {
			
			String city = routeId.substring(0, 3);
			String routeName = routeId.substring(3);
			if (routeName.isEmpty() && city.equals("sea")) {
				ArrayList locations1 = getVehicleLocations("kic");
				locations.addAll(locations1);
				locations1 = getVehicleLocations("com");
				locations.addAll(locations1);
				return locations;
			}
		} catch (Exception ex) {
		}
		return getVehicleLocations(routeId);
	}
	
	//this function returns list of vehicle locations for a city/feed
	public static synchronized ArrayList getVehicleLocations(String routeId) {
		ArrayList locations = new ArrayList();
		String city = routeId.substring(0, 3);
		String routeName = routeId.substring(3);
		routeName = routeName.replace("MTA NYCT_", "");

		
		// JSON cities are handled by getVehicleLocationsJson.
		if (isJsonFeed(routeId)) {
			return getVehicleLocationsJson(routeId);
		}
		
		int period = 2000;
		if (debug) {
			period = 10000;
		}
		try {
			
			GtfsRealtime.FeedMessage feed = waitForVehicleFeed(routeId.substring(0, 3), period);
			
			if (feed == null) {
				return locations;
			}
			
			Iterator itr = feed.getEntityList().iterator(); 
			HashMap tripRoutes = null;
			while (itr.hasNext()) {
				try {
					GtfsRealtime.FeedEntity e = (GtfsRealtime.FeedEntity)itr.next();
					if (e.hasVehicle()) {
						GtfsRealtime.VehiclePosition po = e.getVehicle();
						GtfsRealtime.TripDescriptor td = po.getTrip();
						String feedRoute = td.getRouteId();

		
						// Compares only the route-name part before the first "_", as
						// estimateArrivals does.
						if (city.equals("den") && !routeName.isEmpty()) {
							routeName = routeName.split("_")[0];
						}
						//skip vehicles of other routes
						if (!(routeName.isEmpty() || feedRoute.isEmpty() || feedRoute.equals(routeName))) {
							continue;
						}
						String tid = td.getTripId();
						// Vehicles without a trip id are skipped. When a route is requested and
						// the feed gives no route, the trip must appear in that route's trip map,
						// and the route name is then used as the feed route.
						if (tid != null && !tid.isEmpty()) {
							//feed without route ids: match the trip to the route
							if (!routeName.isEmpty() && feedRoute.isEmpty()) {
								if (tripRoutes == null) {
									tripRoutes = getTripDirections(routeId);
								}
								if (tripRoutes.containsKey(tid)) {
									feedRoute = routeName;
								} else {
									continue;
								}
							}							
						} else {
							//ignore, no trip Id
							continue;
						}
							
							
						GtfsRealtime.Position position = po.getPosition();
						double latitude = position.getLatitude();
						double longitude = position.getLongitude();
						double bearing = position.getBearing();
						double speed = position.getSpeed();
						String stopId = po.getStopId();
				
						GtfsRealtime.VehicleDescriptor vd = po.getVehicle();
						String vehicleId = "";
						// The id is preferred for cities flagged "id"; otherwise the label is
						// used, and the descriptor id is the fallback when the label is missing.
						boolean useId = usesVehicleId(city);
						if (useId && vd.hasId()) {
							vehicleId = vd.getId();
						} else if (vd.hasLabel()) {
							vehicleId = vd.getLabel();
						} 

						String vehicleId2 = vd.getId();
						
						if (vehicleId.isEmpty()) {
							vehicleId = vehicleId2;														
						}
						
						String routeId2 = "";
						// For "nyc", the text before the first "_" of the vehicle id becomes a
						// route-id prefix, e.g. "MTA NYCT_1234" gives "MTA NYCT_".
						if (city.equals("nyc")) {
							routeId2 = vehicleId.split("_")[0];
							routeId2 += "_";
						}
						String vehicleId3 = vehicleId.replace("MTA NYCT_", "").replace("MTABC_", "");
						
						int heading = (int)bearing;
						String direction = "0";
						Boolean bHasDirection = null;
						// With no direction id and no route name, bHasDirection is set to false
						// and direction stays "0"; with a route name, the trip map supplies it.
						if (td.hasDirectionId()) {
							direction = td.getDirectionId() + "";
						} else if (routeName.isEmpty()) {
							bHasDirection = false;
						} else {
							if (tripRoutes == null) {
								tripRoutes = getTripDirections(routeId);
							}
							String dir = (String)tripRoutes.get(tid);
							if (dir != null) {
								direction = dir;
							}
						}
						// A non-numeric direction throws here, and the inner catch skips that
						// vehicle.
						int goBack = Integer.parseInt(direction);
						BusLocationInfo b = new BusLocationInfo(vehicleId3, 
								latitude, 
								longitude, 
								goBack, 
								speed + "", 
								heading + "", 
								tid);
						
						b.routeId = city + routeId2 + feedRoute;
						b.bHasDirection = bHasDirection;
						locations.add(b);
						// Whole-feed queries stop here and add nothing to stopVehicles.
						if (routeName.isEmpty()) {
							continue;
						}
						try {
							//no stop id: use the current stop sequence or the closest stop of the direction
							if (stopId.isEmpty() && direction != null) {
								int currentSeq = -1;
								if (po.hasCurrentStopSequence()) {
									currentSeq = po.getCurrentStopSequence();
								}
								ArrayList stops = ReadStopInfo.getStopInfoByRouteId(b.routeId);
								double closestDistance = 1E30;
								String closestStopId = null;
								for (int l = 0; l < stops.size(); l++) {
									StopInfo checkStop = (StopInfo)stops.get(l);
									
									if (checkStop.goBack.equals(direction)) {
										if (currentSeq != -1) {
											if (checkStop.sequenceNo == currentSeq) {
												closestDistance = 0;
												closestStopId = checkStop.stopId;
												break;
											}
										} else {										
											double distance = GPSDistance.GetDistance(checkStop.lat(), checkStop.log(), latitude, longitude);
											if (distance < closestDistance) {
												closestDistance = distance;
												closestStopId = checkStop.stopId;
											}
										}
									}
								}
								if (closestStopId != null) {
									// The stop is taken only when its distance from GPSDistance is
									// below 50. The id loses its first three characters and
									// everything from the first "_".
									if (closestDistance < 50) {
										stopId = closestStopId.substring(3);
										String[] args = stopId.split("_");
										stopId = args[0];
									}
								}
								
							}
						} catch (Exception ex) {						
						}
						
						//NYC stop ids carry the "MTA_" prefix
						if (!stopId.isEmpty() && vehicleId3 != null) {
							if (city.equals("nyc")) {
								stopId = city + "MTA_" + stopId + "_" + goBack;
							} else {
								stopId = city + stopId + "_" + goBack;
							}
							
							HashSet set1 = (HashSet)stopVehicles.get(stopId);
							if (set1 == null) {
								set1 = new HashSet();
								set1.add(vehicleId3);
								stopVehicles.put(stopId, set1);
							} else {
								set1.add(vehicleId3);
							}
							
							b.stopId = stopId;
						}
						if (debug) System.out.println("find vehicle stopId: " + vehicleId3 + " -> " + stopId);
					}
				} catch (Exception ex) {					
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return locations;
	}
	
	/**
	 * True when routeId equals a non-JSON vehicle-source code, or when it is "sea" and a "kic" or
	 * "com" vehicle source exists; routeId must be the bare three-letter code.
	 */
	public static boolean hasVehicleFeed(String routeId) {
		try {
			boolean hasSeattleFeeds = false;
			for (int i = 0; i < vehiclePositionSources.length; i += 3) {
				if (vehiclePositionSources[i].equals("com") || vehiclePositionSources[i].equals("kic")) {
					hasSeattleFeeds = true;
				}
				if (routeId.equals(vehiclePositionSources[i])) {
					if (!isJsonFeed(routeId)) {
						return true;
					}
				}
			}
			if (routeId.equals("sea")) {
				if (hasSeattleFeeds) {
					return true;
				}
			}
		} catch (Exception ex) {
			
		}
		return false;
	}
	
	
	
	
	/**
	 * The "id" flag may be in either list; when the vehicle entry lacks it, the trip-update entry
	 * is still checked. For example, "id@usedelay" counts.
	 */
	private static boolean usesVehicleId(String city) {
		for (int i = 0; i < vehiclePositionSources.length; i += 3) {
			if (vehiclePositionSources[i].equals(city)) {
				if (vehiclePositionSources[i+2] != null && vehiclePositionSources[i+2].contains("id")) {
					return true;
				}
				break;
			}
		}
		for (int i = 0; i < tripUpdateSources.length; i += 3) {
			if (tripUpdateSources[i].equals(city)) {
				if (tripUpdateSources[i+2] != null && tripUpdateSources[i+2].contains("id")) {
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Cities flagged "usedelay" are sent from estimateArrivals to buildStopDelays.
	 */
	private static boolean usesDelayFill(String city) {
		for (int i = 0; i < tripUpdateSources.length; i += 3) {
			if (tripUpdateSources[i].equals(city)) {
				if (tripUpdateSources[i+2] != null && tripUpdateSources[i+2].contains("usedelay")) {
					return true;
				}
				break;
			}
		}
		return false;
	}
	
	/**
	 * True when fillStopFilter is "*" or contains the city code, or when the city's trip-update
	 * flags contain "fillstopupdate".
	 */
	private static boolean fillsStopUpdates(String city) {
		if (fillStopFilter != null && !fillStopFilter.isEmpty() && fillStopFilter.equals("*") || fillStopFilter.contains(city)) {
			return true;
		}
		for (int i = 0; i < tripUpdateSources.length; i += 3) {
			if (tripUpdateSources[i].equals(city)) {
				if (tripUpdateSources[i+2] != null && tripUpdateSources[i+2].contains("fillstopupdate")) {
					return true;
				}
				break;
			}
		}
		return false;
	}
	
	//trip updates that carry delays: the scheduled stop times of each trip are shifted by the delay;
	//updates without stop ids are matched by sequence number
	public static HashMap buildStopDelays(String routeId, HashMap updateMap, int offsetHours) {
		// Result has the same shape as in estimateArrivals; updateMap must be non-null when
		// updates carry vehicle ids.
		HashMap stopPredictions = new HashMap();
		String routeName = routeId.substring(3);
		String city = routeId.substring(0, 3);
		int period = 2000;
		if (debug) {
			period = 10000;
		}
		try {
			
			HashMap tripRoutes1 = getTripDirections(routeId);
			
			GtfsRealtime.FeedMessage feed = waitForTripUpdateFeed(routeId.substring(0, 3), period);
			if (feed == null) {
				return stopPredictions;
			}
			
			ArrayList tripsToCheck = new ArrayList();
			HashMap stopsToCheck = new HashMap();
			
			Iterator itr = feed.getEntityList().iterator(); 
			while (itr.hasNext()) {
				try {
					GtfsRealtime.FeedEntity entity = (GtfsRealtime.FeedEntity)itr.next();
					
					// Entities without a trip update yield a default message whose empty trip id
					// is normally absent from tripRoutes1, so they are skipped.
					GtfsRealtime.TripUpdate tripUpdate = entity.getTripUpdate();

					String tripId = tripUpdate.getTrip().getTripId();
					if (!tripRoutes1.containsKey(tripId)) {
						continue;
					}
					String vehicleId = "";
					try {
						if (tripUpdate.hasVehicle()) {
							vehicleId = tripUpdate.getVehicle().getId();
						}
					} catch (Exception ex) {						
					}	

					for (int i = 0; i < tripUpdate.getStopTimeUpdateCount(); i++) {
						String stopId = "";
						int delay = 0;
						GtfsRealtime.TripUpdate.StopTimeUpdate stu = 
								tripUpdate.getStopTimeUpdate(i);
						
						stopId = stu.getStopId();
						// Updates with no stop id but a sequence number are keyed "SEQ" + number
						// and matched by position below.
						if (stopId.isEmpty() && stu.hasStopSequence()) {
							stopId = "SEQ" + stu.getStopSequence();
						}
						if (stu.hasArrival()) {
							GtfsRealtime.TripUpdate.StopTimeEvent arrivalData = 
									stu.getArrival();
							delay = arrivalData.getDelay();
						} else if (stu.hasDeparture()) {
							GtfsRealtime.TripUpdate.StopTimeEvent departureData = 
									stu.getDeparture();
							delay = departureData.getDelay();							
						} else {
							continue;
						}
						
						

						tripsToCheck.add(tripId);
						
						ArrayList<String>arrivalDelay = (ArrayList<String>)stopsToCheck.get(tripId);
						if (arrivalDelay == null) {
							arrivalDelay = new ArrayList<String>();
							arrivalDelay.add(stopId + "_" + delay + "_" + vehicleId);
							stopsToCheck.put(tripId, arrivalDelay);
						} else {
							arrivalDelay.add(stopId + "_" + delay + "_" + vehicleId);
						}										
					}									
					
				} catch (Exception ex) {
				}
			}
			
			
			HashMap tripStopTimes = fetchStopTimes(routeId, tripsToCheck);		
			
			ArrayList aliases = null;
			if (debug) {
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
				if (ri != null) {
					System.out.println(ri.name + " " + ri.routeId);
					aliases = ReadStopInfo.getStopInfoByRouteId(routeId);
				}
			}
			
			itr = tripStopTimes.keySet().iterator();
			while (itr.hasNext()) {
				String tripId = (String)itr.next();
				
				ArrayList<String>arrivalDelays = (ArrayList<String>)stopsToCheck.get(tripId);

				if (arrivalDelays == null) {
					continue;
				}
				
				HashMap stopEstimates = new HashMap();
				
				HashMap arrivalTimes = new HashMap();
				
				
				for (String s: arrivalDelays) {
					String[] args = s.split("_");
					String stopId = args[0];
					Integer delay = Integer.parseInt(args[1]);
					String vehicle = "";
					if (args.length > 2) {
						vehicle = args[2];
					}
					
					String timeCode = (String)tripStopTimes.get(tripId);
					String[] timeArgs = timeCode.split(",");
					String direction = timeArgs[0];
					String stops = timeArgs[1];					
					String[] stopTimes = stops.split("@");
					String fromStop = stopId + "_" + direction;
					
					// Sequence-keyed updates carry no real stop id, so they add no vehicle entry.
					if (!(vehicle.isEmpty() || fromStop.startsWith("SEQ"))) {
						HashSet set1 = (HashSet)updateMap.get(city + fromStop);
						if (set1 == null) {
							set1 = new HashSet();
							set1.add(vehicle);
							updateMap.put(city + fromStop, set1);
						} else {
							set1.add(vehicle);
						}
					}
					
					if (debug) {
						System.out.println("Fill delay: trip: " + tripId + " , fromStop: " + fromStop + " delay=" + delay + " " + stops);
					}
					boolean found = false;
					
					for (int i = 0; i < stopTimes.length; i++) {
						String[] stopArgs = stopTimes[i].split("\\*");
						
						String scheduledTime = stopArgs[1];
						
						String time = LondonStopArrivalFetcher.addMinutes(scheduledTime, delay / 60);
						String stopId2 = stopArgs[2] + "_" + direction;
						boolean bStopIdMatch = fromStop.equals(stopId2);
						if (!bStopIdMatch) {
							// "SEQ4" matches the fourth scheduled stop (i = 3) by position, and
							// from there on every later stop is shifted.
							if (fromStop.startsWith("SEQ")) {
								String stopSeq2 = fromStop.split("_")[0];
								stopSeq2 = stopSeq2.substring(3);
								int stopSeq3 = Integer.parseInt(stopSeq2);
								if (stopSeq3 == (i + 1)) {
									found = true;
								}
							}
						} else {
							found = true;
						}

						if (found) {
							arrivalTimes.put(stopId2, time);
							if (debug) {
								StopInfo si = EstimateTimeInfo.findStopInfoByStopId(aliases, city + stopId2);
								if (si == null) {
									System.err.println("Cant find stopid " + stopId2);
								} else {
									System.out.println(si.sequenceNo + " " + si.stopId + " " + si.name() + ", " + scheduledTime + " -> " + time);
								}
								
							}
						}
					}
				}
				
				TimeZone tz = TimeZone.getTimeZone("GMT+" + offsetHours);
				if (offsetHours < 0) {
					tz = TimeZone.getTimeZone("GMT-" + (-offsetHours));
				}

				Set c = arrivalTimes.keySet();
				if (debug) System.out.println(c);
				Iterator stopItr = c.iterator();
				while(stopItr.hasNext()) {
					String stopId = (String)stopItr.next();
					String arrivalTime = (String)arrivalTimes.get(stopId);
					Calendar cl = Calendar.getInstance(tz);
					int hours = cl.get(Calendar.HOUR_OF_DAY);  
					if (hours <= 3) {
						hours += 24;
					}
					
					String currentTime = String.format("%02d", hours) + ":" +  
							String.format("%02d", cl.get(Calendar.MINUTE));
					

					
					Date d = new Date();
					
					String baseDate = String.format("%04d", d.getYear() + 1900) + "/" + String.format("%02d", d.getMonth()+1) + "/" + String.format("%02d", d.getDate());
							
					SimpleDateFormat sm=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");			  
					Date d1 = sm.parse(baseDate + " " + arrivalTime + ":00");
					Date d2 = sm.parse(baseDate + " " + currentTime + ":00");
					
					int freq = MapHelper.minutesBetween(d1, d2);
					if (freq >= 0 && freq < 60) {
						stopEstimates.put(stopId, freq + "");
					} else if (freq >= 60){
						stopEstimates.put(stopId, arrivalTime);
					}
					if (debug) {
						StopInfo si = EstimateTimeInfo.findStopInfoByStopId(aliases, city + stopId);
						if (si != null) {
							System.out.println(si.sequenceNo + " " + stopId + " " + si.name() + " -> " + freq);
						}
					}
					
				}
				if (debug) System.out.println("Put tripid: " + tripId);
				stopPredictions.put(tripId, stopEstimates);
			}

			

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (debug) System.out.println("Final tripset: " + stopPredictions.keySet());
		return stopPredictions;
	}	
	
	/**
	 * Downloads the city's vehicle feed and caches it. JSON feeds are stored in vehicleJson, and
	 * protobuf feeds in vehicleFeeds, as binary from the network or text format from the saved
	 * file. Failures are printed, and the previous cached value stays in place.
	 */
	public void loadVehicleFeed(String routeId) {
		GtfsRealtime.FeedMessage feed = null;
		InputStream inputStream = null;
		try {
			long ts1 = System.currentTimeMillis();
			String city = routeId.substring(0, 3);
			if (isJsonFeed(routeId)) {
				inputStream = openVehicleStream(routeId);
				if (inputStream == null) {
					return;
				}
				String b = readStream(inputStream);
				
				// Saves the raw JSON for inspection only; the JSON vehicle path never reads it
				// back.
				if (RealtimeFeed.debug && !RealtimeFeed.readFromFiles && b != null) {
					FileUtil.writeFile(RealtimeFeed.vehicleUpdateFile + city, b);
				}
				
				JSONObject jsonFeed = new JSONObject(b);
				synchronized(cacheLock) {
					vehicleJson.put(city, jsonFeed);
				}
			} else {
				if (RealtimeFeed.readFromFiles) {
					String b = FileUtil.read(RealtimeFeed.vehicleUpdateFile + city, "UTF-8");
					GtfsRealtime.FeedMessage.Builder feedBuilder = GtfsRealtime.FeedMessage.newBuilder();
					TextFormat.getParser().merge(b, feedBuilder);
				    feed = feedBuilder.build();
				} else {
					inputStream = openVehicleStream(routeId);
					if (inputStream == null) {
						return;
					}
					
					feed = GtfsRealtime.FeedMessage.parseFrom(inputStream);
				}
				
				// feed.toString() writes protobuf text format, which TextFormat parses when
				// readFromFiles replays the file.
				if (RealtimeFeed.debug && !RealtimeFeed.readFromFiles && feed != null) {
					FileUtil.writeFile(RealtimeFeed.vehicleUpdateFile + city, feed.toString());
				}
	
				
				long ts2 = System.currentTimeMillis();
				if (debug) System.out.println("Getting feed: " + (ts2 - ts1)); 
	
				synchronized(cacheLock) {
					vehicleFeeds.put(city, feed);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception ex) {				
			}
		}
		return;
	}

	/**
	 * Trip-update counterpart of loadVehicleFeed; its JSON path can also read the saved file when
	 * readFromFiles is set.
	 */
	public void loadTripUpdateFeed(String routeId) {
		GtfsRealtime.FeedMessage feed = null;
		InputStream inputStream = null;
		try {
			long ts1 = System.currentTimeMillis();
			String city = routeId.substring(0, 3);
			if (isJsonFeed(routeId)) {
				
				
				if (RealtimeFeed.readFromFiles) {
					String b = FileUtil.read(RealtimeFeed.tripUpdateFile + city, "UTF-8");
					JSONObject jsonFeed = new JSONObject(b);
					synchronized(cacheLock) {
						tripUpdateJson.put(city, jsonFeed);
					}
				} else {
					inputStream = openTripUpdateStream(routeId);
					if (inputStream == null) {
						return;
					}
					String b = readStream(inputStream);
					if (RealtimeFeed.debug && !RealtimeFeed.readFromFiles && b != null) {
						FileUtil.writeFile(RealtimeFeed.tripUpdateFile + city, b);
					}
					JSONObject jsonFeed = null;
					if (b != null) {
						jsonFeed = new JSONObject(b);
					}
					// A failed read stores null, replacing the previous document, so waits see the
					// feed as not loaded.
					synchronized(cacheLock) {
						tripUpdateJson.put(city, jsonFeed);
					}
				}


			} else	{			
				if (RealtimeFeed.readFromFiles) {
				    String b = FileUtil.read(RealtimeFeed.tripUpdateFile + city, "UTF-8");
				    GtfsRealtime.FeedMessage.Builder feedBuilder = GtfsRealtime.FeedMessage.newBuilder();
					TextFormat.getParser().merge(b, feedBuilder);
				    feed = feedBuilder.build();
				} else {
					inputStream = openTripUpdateStream(routeId);
					if (inputStream == null) {
						return;
					}
					feed = GtfsRealtime.FeedMessage.parseFrom(inputStream);
				}
				
				if (RealtimeFeed.debug && !RealtimeFeed.readFromFiles && feed != null) {
					FileUtil.writeFile(RealtimeFeed.tripUpdateFile + city, feed.toString());
				}
				
				long ts2 = System.currentTimeMillis();
				if (debug) System.out.println("Getting feed: " + (ts2 - ts1)); 

				synchronized(cacheLock) {
					tripUpdateFeeds.put(city, feed);
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Closed here for both formats, because readStream and parseFrom leave the stream open.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception ex) {				
			}
		}
		return;
	}




}
