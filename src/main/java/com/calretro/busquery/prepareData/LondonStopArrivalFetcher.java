package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stop arrivals by stop, and the "extrabusdata" value of the server config.
 */
public class LondonStopArrivalFetcher {
	private static String data = "";

	public static void setData(String value) {
		data = value == null ? "" : value;
	}

	/**
	 * The text spliced into a provider query before a route id or after a parameter name: the
	 * config's "extrabusdata"; "" keeps the query as it is.
	 */
	public static String getPrefix() {
		return data;
	}

	/**
	 * "HH:mm" plus the given minutes, as "HH:mm". The hour does not wrap at 24, since GTFS times
	 * run past midnight ("25:10").
	 */
	public static String addMinutes(String hhmm, int minutes) {
		String[] parts = hhmm.trim().split(":");
		int total = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]) + minutes;
		if (total < 0) {
			total = 0;
		}
		return String.format("%02d:%02d", total / 60, total % 60);
	}

	/**
	 * The route's buses due at one of its stops, from TfL's stop arrivals (route id "lon" + line
	 * id, stop id "lon" + NaPTAN id + "_" + direction): vehicle id -> Integer seconds to arrival.
	 * busArrivals, when given, gets each bus as a BusLocationInfo at the stop. Empty when the stop
	 * is not on the route.
	 */
	public HashMap fetchStopArrivals(String routeId, String stopId, ArrayList busArrivals) {
		HashMap arrivals = new HashMap();
		StopInfo si = EstimateTimeInfo.findStopInfoByStopId(ReadStopInfo.getStopInfoByRouteId(routeId), stopId);
		if (si != null) {
			try {
				JSONArray predictions = new JSONArray(BusDataConfig.downloadText(UrlHelper.getScheme(1) + "api.tfl.gov.uk/StopPoint/"
						+ ReadStopInfo.providerStopId(stopId) + "/Arrivals", 5000, 10000));
				for (int i = 0; i < predictions.length(); i++) {
					JSONObject p = predictions.getJSONObject(i);
					if (!p.optString("lineId").equalsIgnoreCase(routeId.substring(3)))
						continue;
					arrivals.put(p.optString("vehicleId"), p.optInt("timeToStation"));
					if (busArrivals != null) {
						BusLocationInfo bus = new BusLocationInfo(p.optString("vehicleId"), si.lat() == null ? 0 : si.lat(),
								si.log() == null ? 0 : si.log(), Integer.parseInt(si.goBack), "", p.optString("destinationName"));
						bus.routeId = routeId;
						bus.stopId = stopId;
						busArrivals.add(bus);
					}
				}
			} catch (Exception e) {
			}
		}
		return arrivals;
	}
}
