package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Washington Metrorail from WMATA's real-time rail predictions, one request for all stations of
 * the line. A route id is "wdt" + Line ("wdtRD"), a stop id "wdt" + station code + "_" + direction,
 * where track group "1" is direction 0 and "2" direction 1. The key is the config's GTFS API key
 * (Cc.setGTFSApiKey), or its "wdt:" entry where it lists keys per city.
 */
public class WdtFetcher {

	/** Stores, for each station of the line, the soonest train and its seconds to arrival. */
	public void fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		LinkedHashSet<String> codes = new LinkedHashSet<String>();
		for (StopInfo si : stops)
			codes.add(ReadStopInfo.providerStopId(si.stopId));
		HashMap<String, Integer> seconds = new HashMap<String, Integer>();
		try {
			JSONArray trains = new JSONObject(BusDataConfig.downloadText(UrlHelper.getScheme(1)
					+ "api.wmata.com/StationPrediction.svc/json/GetPrediction/" + String.join(",", codes) + "?api_key=" + Cc.getGTFSApiKey("wdt"),
					5000, 10000)).getJSONArray("Trains");
			for (int i = 0; i < trains.length(); i++) {
				JSONObject t = trains.getJSONObject(i);
				String min = t.optString("Min");
				if (!t.optString("Line").equals(routeId.substring(3)) || !(min.matches("\\d+") || min.equals("ARR") || min.equals("BRD")))
					continue;
				int s = min.matches("\\d+") ? Integer.parseInt(min) * 60 : 0;
				String stopId = "wdt" + t.optString("LocationCode") + "_" + (t.optString("Group").equals("2") ? "1" : "0");
				if (seconds.get(stopId) == null || s < seconds.get(stopId))
					seconds.put(stopId, s);
			}
		} catch (Exception e) {
		}
		EstimateTimeInfo.storeRoute(routeId, stops, seconds, null);
	}
}
