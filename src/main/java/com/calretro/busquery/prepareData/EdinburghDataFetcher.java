package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edinburgh (Lothian buses) from the Transport for Edinburgh open data API, by three sources:
 * live departures per stop, the timetable per stop, and the timetabled journeys of the service.
 * Stop ids are the city code + the stop's SMS code.
 */
public class EdinburghDataFetcher {
	static final String API = "tfe-opendata.com/api/v1/";
	static final ZoneId LONDON = ZoneId.of("Europe/London");
	private boolean stored;

	/** Fills plateNumMap with stop id -> vehicle id for the stop each of the route's buses comes to next. */
	public static void fetchVehicles(String routeId, HashMap plateNumMap) {
		try {
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			JSONArray vehicles = new JSONObject(get("vehicle_locations")).getJSONArray("vehicles");
			for (int i = 0; i < vehicles.length(); i++) {
				JSONObject v = vehicles.getJSONObject(i);
				StopInfo si = ReadStopInfo.findStopInfoByProviderId(stops, v.optString("next_stop_id"));
				if (si != null && v.optString("service_name").equals(routeId.substring(3)))
					plateNumMap.put(si.stopId, v.optString("vehicle_id"));
			}
		} catch (Exception e) {
		}
	}

	/** Live departures (live_bus_times) of each stop. */
	public boolean fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		stored = false;
		long now = System.currentTimeMillis() / 1000;
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			try {
				JSONArray services = new JSONArray(get("live_bus_times/" + ReadStopInfo.providerStopId(si.stopId)));
				for (int i = 0; i < services.length(); i++) {
					if (!services.getJSONObject(i).optString("routeName").equals(routeId.substring(3)))
						continue;
					JSONArray deps = services.getJSONObject(i).getJSONArray("departures");
					long soonest = -1;
					String vehicle = "";
					for (int j = 0; j < deps.length(); j++) {
						long seconds = Math.max(0, deps.getJSONObject(j).getLong("departureTimeUnix") - now);
						if (soonest < 0 || seconds < soonest) {
							soonest = seconds;
							vehicle = deps.getJSONObject(j).optString("vehicleId");
						}
					}
					if (soonest >= 0)
						store(routeId, si.stopId, soonest, vehicle);
				}
			} catch (Exception e) {
			}
		}
		return stored;
	}

	/** The next timetabled departure (timetables) of each stop. */
	public boolean fetchEstimateSecondary(String routeId, HashMap resultMap, Object lock) {
		stored = false;
		ZonedDateTime now = ZonedDateTime.now(LONDON);
		int day = dayCode(now);
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			try {
				JSONArray deps = new JSONObject(get("timetables/" + ReadStopInfo.providerStopId(si.stopId))).getJSONArray("departures");
				long soonest = -1;
				for (int i = 0; i < deps.length(); i++) {
					JSONObject d = deps.getJSONObject(i);
					long seconds = secondsUntil(d.getString("time"), now);
					if (d.optString("service_name").equals(routeId.substring(3)) && d.optInt("day") == day && seconds >= 0
							&& (soonest < 0 || seconds < soonest))
						soonest = seconds;
				}
				if (soonest >= 0)
					store(routeId, si.stopId, soonest, "");
			} catch (Exception e) {
			}
		}
		return stored;
	}

	/** The next timetabled call at each stop, from all journeys of the service (journeys). */
	public boolean fetchEstimateTertiary(String routeId, HashMap resultMap, Object lock) {
		stored = false;
		ZonedDateTime now = ZonedDateTime.now(LONDON);
		int day = dayCode(now);
		try {
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			HashMap<String, Long> soonest = new HashMap<String, Long>();
			JSONArray journeys = new JSONObject(get("journeys/" + routeId.substring(3))).getJSONArray("journeys");
			for (int i = 0; i < journeys.length(); i++) {
				if (journeys.getJSONObject(i).optInt("day") != day)
					continue;
				JSONArray deps = journeys.getJSONObject(i).getJSONArray("departures");
				for (int j = 0; j < deps.length(); j++) {
					StopInfo si = ReadStopInfo.findStopInfoByProviderId(stops, deps.getJSONObject(j).optString("stop_id"));
					long seconds = secondsUntil(deps.getJSONObject(j).getString("time"), now);
					if (si != null && seconds >= 0 && (!soonest.containsKey(si.stopId) || seconds < soonest.get(si.stopId)))
						soonest.put(si.stopId, seconds);
				}
			}
			for (StopInfo si : stops)
				if (soonest.containsKey(si.stopId))
					store(routeId, si.stopId, soonest.get(si.stopId), "");
		} catch (Exception e) {
		}
		return stored;
	}

	private static String get(String call) {
		return BusDataConfig.downloadText(UrlHelper.getScheme(1) + API + call, 5000, 10000);
	}

	/** The timetable's day code of now's day: 1 Monday to Friday, 5 Saturday, 6 Sunday. */
	private static int dayCode(ZonedDateTime now) {
		DayOfWeek d = now.getDayOfWeek();
		return d == DayOfWeek.SATURDAY ? 5 : d == DayOfWeek.SUNDAY ? 6 : 1;
	}

	/** Seconds from now to a timetable time "H:MM" (the hour may pass 24); a time within the last minute counts as now. */
	private static long secondsUntil(String hmm, ZonedDateTime now) {
		String[] p = hmm.split(":");
		long seconds = (Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1])) * 60L - now.toLocalTime().toSecondOfDay();
		return seconds > -60 ? Math.max(0, seconds) : -1;
	}

	private void store(String routeId, String stopId, long seconds, String vehicle) {
		if (!stored)
			EstimateTimeInfo.clear(routeId);
		stored = true;
		EstimateTimeInfo.insertLondonEstimateTime(routeId, stopId, vehicle, "", "", (int) seconds, null);
	}
}
