package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapHelper {
	public static boolean verbose = false;

	/** Whole minutes from b to a: positive when a is later than b. */
	public static int minutesBetween(Date a, Date b) {
		return (int) ((a.getTime() - b.getTime()) / 60000);
	}

	/**
	 * The route as a GeoJSON FeatureCollection: a Point per stop (stopId, name) and, per direction, a
	 * LineString through its stops in order, drawn in the colour co ("stroke"). Null for a route
	 * without stops.
	 */
	public static String buildMap(String routeId, String co) {
		JSONArray features = new JSONArray();
		LinkedHashMap<String, JSONArray> lines = new LinkedHashMap<String, JSONArray>();
		for (StopInfo s : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			if (s.lat() == null || s.log() == null) {
				continue;
			}
			JSONArray at = new JSONArray().put(s.log()).put(s.lat());
			lines.computeIfAbsent(s.goBack, k -> new JSONArray()).put(at);
			features.put(feature("Point", at, new JSONObject().put("stopId", s.stopId).put("name", s.name())));
		}
		if (features.isEmpty()) {
			return null;
		}
		for (String goBack : lines.keySet()) {
			features.put(feature("LineString", lines.get(goBack), new JSONObject().put("routeId", routeId).put("goBack", goBack).put("stroke", co)));
		}
		return new JSONObject().put("type", "FeatureCollection").put("features", features).toString();
	}

	private static JSONObject feature(String type, JSONArray coordinates, JSONObject properties) {
		return new JSONObject().put("type", "Feature").put("geometry", new JSONObject().put("type", type).put("coordinates", coordinates))
				.put("properties", properties);
	}

	/**
	 * Writes dir/file: the plates of the low-floor buses (CarType 1) now on the road in Taipei and
	 * New Taipei, one a line, sorted, each once.
	 */
	public static void exportLowFloorBus(String dir, String file) {
		TreeSet<String> plates = new TreeSet<String>();
		String host = BusDataFetcher.buildHttpUrl(new BusDataFetcher().lookupValue("tpe", "30"));
		for (String feed : new String[] {"blobbus/GetBusData.gz", "ntpcbus/GetBusData.gz"}) {
			String s = new HttpFetcher().download(host + "/" + feed, null, 1);
			if (s == null) {
				continue;
			}
			try {
				JSONArray buses = new JSONObject(s.replaceFirst("^\uFEFF", "")).getJSONArray("BusInfo");
				int n = 0;
				for (int i = 0; i < buses.length(); i++) {
					JSONObject b = buses.getJSONObject(i);
					if (b.optString("CarType").equals("1") && plates.add(b.optString("BusID"))) {
						n++;
					}
				}
				if (verbose) {
					System.out.println(feed + ": " + n + " low-floor buses of " + buses.length());
				}
			} catch (Exception e) {
				System.out.println(feed + ": " + e);
			}
		}
		FileUtil.writeLine(dir + "/" + file, plates.toArray(new String[0]));
	}

	/** Makes sure the output folder dir exists. */
	public static void prepareDirectory(String dir) {
		new java.io.File(dir).mkdirs();
	}
}
