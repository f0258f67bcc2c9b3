package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Washington buses from the WMATA API: next-bus predictions per stop and bus positions per route.
 * A route id is "wdc" + RouteID, a stop id "wdc" + StopID + "_" + DirectionNum. The key is the
 * config's GTFS API key (Cc.setGTFSApiKey), or its "wdc:" entry where it lists keys per city.
 */
public class WdcFetcher {

	/** Stores, for each of the route's stops, the soonest bus of the route in that direction. */
	public void fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		boolean cleared = false;
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			try {
				JSONArray predictions = new JSONObject(get("NextBusService.svc/json/jPredictions?StopID="
						+ ReadStopInfo.providerStopId(si.stopId))).getJSONArray("Predictions");
				JSONObject soonest = null;
				for (int i = 0; i < predictions.length(); i++) {
					JSONObject p = predictions.getJSONObject(i);
					if (p.optString("RouteID").equals(routeId.substring(3)) && p.optString("DirectionNum").equals(si.goBack)
							&& (soonest == null || p.getInt("Minutes") < soonest.getInt("Minutes")))
						soonest = p;
				}
				if (soonest == null)
					continue;
				if (!cleared) {
					EstimateTimeInfo.clear(routeId);
					cleared = true;
				}
				EstimateTimeInfo.insertLondonEstimateTime(routeId, si.stopId, soonest.optString("VehicleID"), "", "",
						soonest.getInt("Minutes") * 60, null);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns stop id -> vehicle id, each bus of the route at the route stop nearest to it in its
	 * direction.
	 */
	public HashMap fetchVehicles(String routeId, ArrayList arrivals) {
		HashMap plates = new HashMap();
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		try {
			JSONArray buses = new JSONObject(get("Bus.svc/json/jBusPositions?RouteID=" + routeId.substring(3)))
					.getJSONArray("BusPositions");
			for (int i = 0; i < buses.length(); i++) {
				JSONObject b = buses.getJSONObject(i);
				BusLocationInfo bus = new BusLocationInfo(b.optString("VehicleID"), b.getDouble("Lat"), b.getDouble("Lon"),
						b.optInt("DirectionNum"), "", b.optString("DirectionText"), b.optString("TripID"));
				double nearest = Double.MAX_VALUE;
				for (StopInfo si : stops) {
					if (!si.goBack.equals("" + bus.goBack) || si.lat() == null)
						continue;
					double d = GPSDistance.GetDistance(bus.lat, bus.lon, si.lat(), si.log());
					if (d < nearest) {
						nearest = d;
						bus.stopId = si.stopId;
					}
				}
				if (bus.stopId != null)
					plates.put(bus.stopId, bus.plateNum);
			}
		} catch (Exception e) {
		}
		return plates;
	}

	private static String get(String call) {
		return BusDataConfig.downloadText(UrlHelper.getScheme(1) + "api.wmata.com/" + call + "&api_key=" + Cc.getGTFSApiKey("wdc"), 5000, 10000);
	}
}
