package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Honolulu from TheBus API (arrivalsJSON), one request per stop. The key is the config's GTFS key
 * (Cc.setGTFSApiKey).
 */
public class HonoluluFetcher {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("M/d/yyyy h:mm a", Locale.US);

	/** Stores the next bus of the route at each stop (with its vehicle number) in EstimateTimeInfo. */
	public boolean fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		boolean stored = false;
		for (Object[] a : soonestPerStop(routeId)) {
			if (!stored)
				EstimateTimeInfo.clear(routeId);
			stored = true;
			EstimateTimeInfo.insertLondonEstimateTime(routeId, ((StopInfo) a[0]).stopId, (String) a[1], "", "", ((Long) a[2]).intValue(), null);
		}
		return stored;
	}

	/** Fills plateNumMap with stop id -> vehicle number for the stop each of the route's buses comes to next. */
	public void fetchVehicles(String routeId, HashMap plateNumMap) {
		HashMap<String, Object[]> next = new HashMap<String, Object[]>();
		for (Object[] a : soonestPerStop(routeId))
			if (!next.containsKey(a[1]) || (Long) a[2] < (Long) next.get(a[1])[2])
				next.put((String) a[1], a);
		for (Object[] a : next.values())
			plateNumMap.put(((StopInfo) a[0]).stopId, a[1]);
	}

	/** The route's stops that have an estimated arrival: {StopInfo, vehicle, Long seconds} of the soonest one. */
	private ArrayList<Object[]> soonestPerStop(String routeId) {
		ArrayList<Object[]> found = new ArrayList<Object[]>();
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Pacific/Honolulu"));
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			try {
				String text = BusDataConfig.downloadText(UrlHelper.getScheme(1) + "api.thebus.org/arrivalsJSON/?key=" + Cc.getGTFSApiKey("hon")
						+ "&stop=" + ReadStopInfo.providerStopId(si.stopId), 5000, 10000);
				JSONArray arrivals = new JSONObject(text).getJSONArray("arrivals");
				Object[] soonest = null;
				for (int i = 0; i < arrivals.length(); i++) {
					JSONObject a = arrivals.getJSONObject(i);
					if (!a.optString("route").equals(routeId.substring(3)) || !a.optString("estimated").equals("1")
							|| a.optString("canceled").equals("1"))
						continue;
					// stopTime has whole minutes, so a bus due this minute may look up to a minute late
					long seconds = Duration.between(now.toLocalDateTime(),
							LocalDateTime.parse(a.getString("date") + " " + a.getString("stopTime"), TIME)).getSeconds();
					seconds = seconds > -60 ? Math.max(0, seconds) : -1;
					if (seconds >= 0 && (soonest == null || seconds < (Long) soonest[2]))
						soonest = new Object[] { si, a.optString("vehicle"), seconds };
				}
				if (soonest != null)
					found.add(soonest);
			} catch (Exception e) {
			}
		}
		return found;
	}
}
