package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hong Kong Light Rail from the MTR next-train API (getSchedule, one request per station). A route
 * id is "hkl" + route number ("hkl507"), a stop id "hkl" + station id + "_" + direction; a train
 * goes in the direction whose last station is its destination.
 * <p>
 * The API names no trains, so each is followed from station to station of its direction: at each
 * station each train already seen takes the first time not before its time at the station before,
 * and a time left over is a train not seen before. Trains are named
 * route-direction-number in the order they are first seen ("507-0-1").
 */
public class HklrtStopArrivalFetcher {

	/**
	 * The route's trains that come to stopId, each looked up by a PlateEstimateTask: train ->
	 * (stop id -> Integer seconds) at the stops where it is the next train. busArrivals, when
	 * given, gets each train as a BusLocationInfo.
	 */
	public HashMap fetchStopArrivals(String routeId, String stopId, ArrayList busArrivals) {
		HashMap result = new HashMap();
		ArrayList<BusLocationInfo> trains = new ArrayList<BusLocationInfo>();
		fetch(routeId, stopId, "ALL", false, trains);
		ArrayList<PlateEstimateTask> tasks = new ArrayList<PlateEstimateTask>();
		for (BusLocationInfo train : trains)
			tasks.add(new PlateEstimateTask(this, routeId, train.plateNum, busArrivals != null ? busArrivals : new ArrayList()));
		// One thread: each task stores the whole route again before it reads its own train back.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			List<Future> done = pool.invokeAll((List) tasks);
			for (int i = 0; i < tasks.size(); i++)
				result.put(tasks.get(i).plateNum, done.get(i).get());
		} catch (Exception e) {
		} finally {
			pool.shutdown();
		}
		return result;
	}

	/**
	 * Follows the route's trains in both directions (direction is always "ALL": both callers pass
	 * it). out gets, as a BusLocationInfo at the first station it comes to, each train that comes to
	 * stationId (a stop id, or "ALL" for every train); with store, each station's next train and its
	 * seconds go to EstimateTimeInfo.
	 */
	public void fetch(String routeId, String stationId, String direction, boolean store, ArrayList<BusLocationInfo> out) {
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		HashMap<String, StopInfo> terminus = new HashMap<String, StopInfo>();
		for (StopInfo si : stops)
			terminus.put(si.goBack, si);
		// stop id -> the seconds until each of the route's trains there
		HashMap<String, ArrayList<Integer>> times = new HashMap<String, ArrayList<Integer>>();
		HashSet<String> asked = new HashSet<String>();
		for (StopInfo si : stops) {
			String station = ReadStopInfo.providerStopId(si.stopId);
			if (!asked.add(station))
				continue;
			try {
				JSONArray platforms = new JSONObject(BusDataConfig.downloadText(UrlHelper.getScheme(1)
						+ "rt.data.gov.hk/v1/transport/mtr/lrt/getSchedule?station_id=" + station, 5000, 10000)).getJSONArray("platform_list");
				for (int p = 0; p < platforms.length(); p++) {
					JSONArray trains = platforms.getJSONObject(p).getJSONArray("route_list");
					for (int t = 0; t < trains.length(); t++) {
						JSONObject train = trains.getJSONObject(t);
						if (!train.optString("route_no").equals(routeId.substring(3)))
							continue;
						for (StopInfo end : terminus.values())
							if (train.optString("dest_ch").equals(end.nameSrc()) || train.optString("dest_en").equals(end.nameSrc())) {
								// "3 min"; "Arriving" and "Departing" are 0
								String minutes = train.optString("time_en").replaceAll("\\D", "");
								times.computeIfAbsent("hkl" + station + "_" + end.goBack, k -> new ArrayList<Integer>())
										.add(minutes.isEmpty() ? 0 : Integer.parseInt(minutes) * 60);
							}
					}
				}
			} catch (Exception e) {
			}
		}
		// train -> stop id -> seconds, and each train's seconds at the last station it was seen
		LinkedHashMap<String, LinkedHashMap<String, Integer>> chains = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
		HashMap<String, Integer> lastAt = new HashMap<String, Integer>();
		for (String d : new String[] { "0", "1" }) {
			ArrayList<String> seen = new ArrayList<String>();
			for (StopInfo si : stops) {
				ArrayList<Integer> at = times.get(si.stopId);
				if (!si.goBack.equals(d) || at == null)
					continue;
				Collections.sort(at);
				boolean[] taken = new boolean[at.size()];
				for (String train : seen)
					for (int i = 0; i < at.size(); i++)
						if (!taken[i] && at.get(i) >= lastAt.get(train)) {
							taken[i] = true;
							chains.get(train).put(si.stopId, at.get(i));
							lastAt.put(train, at.get(i));
							break;
						}
				for (int i = 0; i < at.size(); i++)
					if (!taken[i]) {
						String train = routeId.substring(3) + "-" + d + "-" + (seen.size() + 1);
						seen.add(train);
						chains.put(train, new LinkedHashMap<String, Integer>());
						chains.get(train).put(si.stopId, at.get(i));
						lastAt.put(train, at.get(i));
					}
			}
		}
		for (Map.Entry<String, LinkedHashMap<String, Integer>> chain : chains.entrySet()) {
			if (!stationId.equals("ALL") && !chain.getValue().containsKey(stationId))
				continue;
			StopInfo si = EstimateTimeInfo.findStopInfoByStopId(stops, chain.getValue().keySet().iterator().next());
			if (si != null) {
				BusLocationInfo train = new BusLocationInfo(chain.getKey(), si.lat() == null ? 0 : si.lat(),
						si.log() == null ? 0 : si.log(), Integer.parseInt(si.goBack), "", "");
				train.routeId = routeId;
				train.stopId = si.stopId;
				out.add(train);
			}
		}
		if (!store)
			return;
		boolean cleared = false;
		for (StopInfo si : stops) {
			String next = null;
			for (Map.Entry<String, LinkedHashMap<String, Integer>> chain : chains.entrySet())
				if (chain.getValue().get(si.stopId) != null && (next == null || chain.getValue().get(si.stopId) < chains.get(next).get(si.stopId)))
					next = chain.getKey();
			if (next == null)
				continue;
			if (!cleared) {
				EstimateTimeInfo.clear(routeId);
				cleared = true;
			}
			EstimateTimeInfo.insertLondonEstimateTime(routeId, si.stopId, next, "", "", chains.get(next).get(si.stopId), null);
		}
	}
}
