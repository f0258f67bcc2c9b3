package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ottawa buses from OC Transpo's GetNextTripsForStop (v2.0, JSON), one request per stop. A route
 * id is "oct" + route number, a stop id "oct" + stop number + "_" + direction. The key comes from
 * the config (Cc.appendOCTKey) as "appID:apiKey".
 */
public class OctFetcher {

	/** Stores, for each of the route's stops, the soonest trip's adjusted minutes as seconds. */
	public void fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		boolean cleared = false;
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			try {
				String[] key = (Cc.getOCTKey() + ":").split(":", -1);
				JSONObject route = new JSONObject(BusDataConfig.downloadText(UrlHelper.getScheme(1)
						+ "api.octranspo1.com/v2.0/GetNextTripsForStop?appID=" + key[0] + "&apiKey=" + key[1]
						+ "&stopNo=" + ReadStopInfo.providerStopId(si.stopId) + "&routeNo=" + routeId.substring(3)
						+ "&format=json", 5000, 10000)).getJSONObject("GetNextTripsForStopResult").getJSONObject("Route");
				// A single direction or trip comes as an object, several as an array.
				JSONArray directions = route.optJSONArray("RouteDirection");
				if (directions == null)
					directions = new JSONArray().put(route.getJSONObject("RouteDirection"));
				Integer soonest = null;
				for (int d = 0; d < directions.length(); d++) {
					JSONObject trips = directions.getJSONObject(d).optJSONObject("Trips");
					if (trips == null || !directions.getJSONObject(d).optString("RouteNo").equals(routeId.substring(3)))
						continue;
					JSONArray trip = trips.optJSONArray("Trip");
					if (trip == null)
						trip = new JSONArray().put(trips.getJSONObject("Trip"));
					for (int t = 0; t < trip.length(); t++) {
						int minutes = Integer.parseInt(trip.getJSONObject(t).optString("AdjustedScheduleTime"));
						if (soonest == null || minutes < soonest)
							soonest = minutes;
					}
				}
				if (soonest == null)
					continue;
				if (!cleared) {
					EstimateTimeInfo.clear(routeId);
					cleared = true;
				}
				EstimateTimeInfo.insertLondonEstimateTime(routeId, si.stopId, "", "", "", soonest * 60, null);
			} catch (Exception e) {
			}
		}
	}
}
