/*
 * Stores the route's next departure at each stop, one departure-monitor request per stop. Events
 * whose line name equals the route id minus its three-letter prefix give seconds to departure, and
 * the smallest is stored. The route's old estimates are cleared just before the first store, so a
 * run finding nothing keeps them; a failing stop is skipped.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sydney from Transport for NSW's trip planner departure monitor (rapidJSON), one request per stop.
 * The key comes from the config (Cc.appendSYDKey).
 */
public class SydneyFetcher {

	/** Stores the next departure of the route at each stop in EstimateTimeInfo. */
	public boolean fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		boolean stored = false;
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			try {
				JSONArray events = new JSONObject(get(UrlHelper.getScheme(1) + "api.transport.nsw.gov.au/v1/tp/departure_mon?outputFormat=rapidJSON"
						+ "&coordOutputFormat=EPSG%3A4326&mode=direct&type_dm=stop&name_dm=" + ReadStopInfo.providerStopId(si.stopId)
						+ "&departureMonitorMacro=true&TfNSWDM=true&version=10.2.1.42")).getJSONArray("stopEvents");
				// -1 means no match yet; clamped seconds are never negative.
				long soonest = -1;
				for (int i = 0; i < events.length(); i++) {
					JSONObject e = events.getJSONObject(i);
					String time = e.optString("departureTimeEstimated", e.optString("departureTimePlanned"));
					if (!e.getJSONObject("transportation").optString("disassembledName").equals(routeId.substring(3)) || time.isEmpty())
						continue;
					// A departure 90 seconds ahead gives 90; one already past gives 0.
					long seconds = Math.max(0, Duration.between(Instant.now(), Instant.parse(time)).getSeconds());
					if (soonest < 0 || seconds < soonest)
						soonest = seconds;
				}
				if (soonest < 0)
					continue;
				// Clears only before the first insert, so stops stored earlier in this run
				// survive.
				if (!stored)
					EstimateTimeInfo.clear(routeId);
				stored = true;
				EstimateTimeInfo.insertLondonEstimateTime(routeId, si.stopId, "", "", "", (int) soonest, null);
			} catch (Exception e) {
			}
		}
		return stored;
	}

	private static String get(String url) {
		return new HttpFetcher().download(url, "Authorization::apikey " + Cc.getSYDKey(), 1);
	}
}
