package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chicago buses from the CTA Bus Tracker API (v2, JSON): predictions by stop or by vehicle, and
 * vehicle positions by route. The key comes from the config (Cc.appendCTAKey).
 */
public class CtaDataFetcher {
	static final String API = "www.ctabustracker.com/bustime/api/v2/";

	/**
	 * Fills vehicles with stop id -> (vehicle id -> minutes to arrival) for the route's stops, or
	 * for stopId alone when it is given, and arrivals (when not null) with the route's vehicles,
	 * each at its next stop from the whole route's predictions.
	 * Returns stop id -> vehicle id for the stop each vehicle comes to next.
	 */
	public HashMap fetchVehicles(String routeId, String stopId, ArrayList arrivals, HashMap vehicles) {
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		HashMap<String, Object[]> next = new HashMap<String, Object[]>();
		for (Object[] p : predictions(routeId, stops, arrivals == null ? stopId : null)) {
			String sid = ((StopInfo) p[0]).stopId;
			Object[] old = next.get(p[1]);
			if (old == null || (Integer) p[2] < (Integer) old[2])
				next.put((String) p[1], p);
			if (stopId != null && !stopId.equals(sid))
				continue;
			HashMap atStop = (HashMap) vehicles.get(sid);
			if (atStop == null)
				vehicles.put(sid, atStop = new HashMap());
			atStop.put(p[1], p[2]);
		}
		HashMap plates = new HashMap();
		for (Object[] p : next.values())
			plates.put(((StopInfo) p[0]).stopId, p[1]);
		if (arrivals != null) {
			JSONArray vs = response("getvehicles?rt=" + routeId.substring(3), "vehicle");
			for (int i = 0; i < vs.length(); i++) {
				JSONObject v = vs.getJSONObject(i);
				Object[] p = next.get(v.optString("vid"));
				BusLocationInfo bus = new BusLocationInfo(v.optString("vid"), v.optDouble("lat"), v.optDouble("lon"),
						p == null ? 0 : Integer.parseInt(((StopInfo) p[0]).goBack), "", v.optString("hdg"));
				bus.routeId = routeId;
				bus.stopId = p == null ? null : ((StopInfo) p[0]).stopId;
				arrivals.add(bus);
			}
		}
		return plates;
	}

	/** stop id -> Integer minutes of the soonest vehicle at that stop. */
	public HashMap summarize(HashMap vehicles) {
		HashMap summary = new HashMap();
		for (Object stopId : vehicles.keySet()) {
			Integer soonest = null;
			for (Object m : ((HashMap) vehicles.get(stopId)).values())
				if (soonest == null || (Integer) m < soonest)
					soonest = (Integer) m;
			summary.put(stopId, soonest);
		}
		return summary;
	}

	/** Stores the soonest prediction of each of the route's stops in EstimateTimeInfo. */
	public boolean fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		HashMap<String, Object[]> soonest = new HashMap<String, Object[]>();
		for (Object[] p : predictions(routeId, ReadStopInfo.getStopInfoByRouteId(routeId), null)) {
			String sid = ((StopInfo) p[0]).stopId;
			if (!soonest.containsKey(sid) || (Integer) p[2] < (Integer) soonest.get(sid)[2])
				soonest.put(sid, p);
		}
		if (soonest.isEmpty())
			return false;
		EstimateTimeInfo.clear(routeId);
		for (Map.Entry<String, Object[]> e : soonest.entrySet())
			EstimateTimeInfo.insertLondonEstimateTime(routeId, e.getKey(), (String) e.getValue()[1], "", "",
					(Integer) e.getValue()[2] * 60, null);
		return true;
	}

	/**
	 * The route's stop that the given vehicles (comma-separated vehicle ids, as Bus Tracker takes
	 * them) come to next, or null.
	 */
	public StopInfo findStopInfo(String routeId, String vehicleIds) {
		StopInfo best = null;
		int bestMinutes = Integer.MAX_VALUE;
		for (Object[] p : matches(response("getpredictions?vid=" + vehicleIds, "prd"), ReadStopInfo.getStopInfoByRouteId(routeId), routeId)) {
			if ((Integer) p[2] < bestMinutes) {
				best = (StopInfo) p[0];
				bestMinutes = (Integer) p[2];
			}
		}
		return best;
	}

	/** Predictions of the route at its stops (or at stopId), ten stops a request as the API allows, as matches gives them. */
	private ArrayList<Object[]> predictions(String routeId, ArrayList<StopInfo> stops, String stopId) {
		ArrayList<Object[]> found = new ArrayList<Object[]>();
		LinkedHashSet<String> unique = new LinkedHashSet<String>();
		for (StopInfo si : stops)
			if (stopId == null || si.stopId.equals(stopId))
				unique.add(ReadStopInfo.providerStopId(si.stopId));
		ArrayList<String> ids = new ArrayList<String>(unique);
		for (int from = 0; from < ids.size(); from += 10) {
			String stpid = String.join(",", ids.subList(from, Math.min(from + 10, ids.size())));
			found.addAll(matches(response("getpredictions?rt=" + routeId.substring(3) + "&stpid=" + stpid, "prd"), stops, routeId));
		}
		return found;
	}

	/**
	 * The predictions of prds for the route at one of stops: {StopInfo, vehicle id, Integer minutes}.
	 * A delayed bus has no countdown and is left out.
	 */
	private static ArrayList<Object[]> matches(JSONArray prds, ArrayList<StopInfo> stops, String routeId) {
		ArrayList<Object[]> found = new ArrayList<Object[]>();
		for (int i = 0; i < prds.length(); i++) {
			JSONObject prd = prds.getJSONObject(i);
			StopInfo si = ReadStopInfo.findStopInfoByProviderId(stops, prd.optString("stpid"));
			if (si != null && minutes(prd) >= 0 && prd.optString("rt").equals(routeId.substring(3)))
				found.add(new Object[] { si, prd.optString("vid"), minutes(prd) });
		}
		return found;
	}

	/** The array under "bustime-response"; empty when the answer is an error or did not come. */
	private JSONArray response(String call, String name) {
		try {
			String text = BusDataConfig.downloadText(UrlHelper.getScheme(1) + API + call + "&key=" + Cc.getCTAKey()
					+ "&format=json", 5000, 10000);
			JSONArray a = new JSONObject(text).getJSONObject("bustime-response").optJSONArray(name);
			return a == null ? new JSONArray() : a;
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	/** prdctdn as minutes: "DUE" is 0, "DLY" (no countdown) is -1. */
	private static int minutes(JSONObject prd) {
		String c = prd.optString("prdctdn");
		if (c.equals("DUE"))
			return 0;
		try {
			return Integer.parseInt(c);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
