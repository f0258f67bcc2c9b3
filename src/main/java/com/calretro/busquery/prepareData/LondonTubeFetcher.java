package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * London Underground from the TfL unified API's line arrivals, one request for the whole line. A
 * route id is "lon" + TfL line id ("lonvictoria"), a stop id "lon" + NaPTAN id + "_" + direction,
 * "outbound" being 0 and "inbound" 1.
 */
public class LondonTubeFetcher {

	/** Stores, for each station of the line, the soonest train (its vehicle id) and its seconds. */
	public void fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		HashMap<String, Integer> seconds = new HashMap<String, Integer>();
		HashMap<String, String> plates = new HashMap<String, String>();
		try {
			JSONArray predictions = new JSONArray(BusDataConfig.downloadText(UrlHelper.getScheme(1) + "api.tfl.gov.uk/Line/"
					+ routeId.substring(3) + "/Arrivals", 5000, 10000));
			for (int i = 0; i < predictions.length(); i++) {
				JSONObject p = predictions.getJSONObject(i);
				String stopId = "lon" + p.optString("naptanId") + "_" + (p.optString("direction").equals("inbound") ? "1" : "0");
				int s = p.optInt("timeToStation");
				if (seconds.get(stopId) == null || s < seconds.get(stopId)) {
					seconds.put(stopId, s);
					plates.put(stopId, p.optString("vehicleId"));
				}
			}
		} catch (Exception e) {
		}
		EstimateTimeInfo.storeRoute(routeId, ReadStopInfo.getStopInfoByRouteId(routeId), seconds, plates);
	}
}
