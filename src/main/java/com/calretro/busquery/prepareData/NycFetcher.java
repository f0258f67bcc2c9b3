package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.net.URLEncoder;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * New York buses from MTA Bus Time (SIRI VehicleMonitoring, JSON). A route id is "nyc" + the SIRI
 * LineRef ("nycMTA NYCT_B63"), a stop id "nyc" + StopPointRef + "_" + DirectionRef
 * ("nycMTA_308209_0"). The key is the config's GTFS API key (Cc.setGTFSApiKey), or
 * its "nyc:" entry where it lists keys per city ("nyc:key,wdc:key").
 */
public class NycFetcher {

	/**
	 * Returns stop id -> vehicle id for the stop each bus of the route comes to next (the sooner
	 * bus where two come to one stop), and fills routeStops, when given, with stop id -> Integer
	 * minutes until that bus.
	 */
	public HashMap fetchVehicles(String routeId, HashMap routeStops) {
		HashMap plates = new HashMap();
		HashMap<String, Integer> minutes = new HashMap<String, Integer>();
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		try {
			JSONArray activity = monitor(routeId, false);
			for (int i = 0; i < activity.length(); i++) {
				JSONObject journey = activity.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
				JSONObject call = journey.optJSONObject("MonitoredCall");
				if (call == null)
					continue;
				String stopId = "nyc" + call.optString("StopPointRef") + "_" + journey.optString("DirectionRef");
				int seconds = secondsUntil(call.optString("ExpectedArrivalTime"));
				if (EstimateTimeInfo.findStopInfoByStopId(stops, stopId) == null || seconds < 0)
					continue;
				if (minutes.get(stopId) == null || seconds / 60 < minutes.get(stopId)) {
					minutes.put(stopId, seconds / 60);
					plates.put(stopId, plate(journey));
				}
			}
		} catch (Exception e) {
		}
		if (routeStops != null)
			routeStops.putAll(minutes);
		return plates;
	}

	/** Stores, for each of the route's stops, the soonest bus and its seconds to arrival. */
	public void fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		HashMap<String, Integer> seconds = new HashMap<String, Integer>();
		HashMap<String, String> plates = new HashMap<String, String>();
		try {
			JSONArray activity = monitor(routeId, true);
			for (int i = 0; i < activity.length(); i++) {
				JSONObject journey = activity.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
				JSONObject onward = journey.optJSONObject("OnwardCalls");
				JSONArray calls = onward == null || onward.optJSONArray("OnwardCall") == null ? new JSONArray()
						: onward.getJSONArray("OnwardCall");
				if (journey.optJSONObject("MonitoredCall") != null)
					calls.put(journey.getJSONObject("MonitoredCall"));
				for (int c = 0; c < calls.length(); c++) {
					String stopId = "nyc" + calls.getJSONObject(c).optString("StopPointRef") + "_" + journey.optString("DirectionRef");
					int s = secondsUntil(calls.getJSONObject(c).optString("ExpectedArrivalTime"));
					if (s >= 0 && (seconds.get(stopId) == null || s < seconds.get(stopId))) {
						seconds.put(stopId, s);
						plates.put(stopId, plate(journey));
					}
				}
			}
		} catch (Exception e) {
		}
		EstimateTimeInfo.storeRoute(routeId, ReadStopInfo.getStopInfoByRouteId(routeId), seconds, plates);
	}

	/** The route's VehicleActivity, with each bus's onward calls when calls is true. */
	private static JSONArray monitor(String routeId, boolean calls) throws Exception {
		String text = BusDataConfig.downloadText(UrlHelper.getScheme(1) + "bustime.mta.info/api/siri/vehicle-monitoring.json?key="
				+ Cc.getGTFSApiKey("nyc") + "&LineRef=" + URLEncoder.encode(routeId.substring(3), "UTF-8")
				+ (calls ? "&VehicleMonitoringDetailLevel=calls" : ""), 5000, 10000);
		JSONArray deliveries = new JSONObject(text).getJSONObject("Siri").getJSONObject("ServiceDelivery")
				.getJSONArray("VehicleMonitoringDelivery");
		JSONArray activity = deliveries.getJSONObject(0).optJSONArray("VehicleActivity");
		return activity == null ? new JSONArray() : activity;
	}

	/** The vehicle id without its agency prefix ("MTA NYCT_7581" gives "7581"). */
	private static String plate(JSONObject journey) {
		String ref = journey.optString("VehicleRef");
		return ref.substring(ref.indexOf('_') + 1);
	}

	/** Seconds from now to an ISO time with offset, -1 when there is none. */
	private static int secondsUntil(String iso) {
		if (iso.isEmpty())
			return -1;
		long ms = OffsetDateTime.parse(iso).toInstant().toEpochMilli() - System.currentTimeMillis();
		return (int) Math.max(0, Math.round(ms / 1000.0));
	}
}
