package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brussels from STIB's open data (the waiting-time-rt-production data set), one request per stop
 * (stop id = city code + STIB point id).
 */
public class BruEstimateFetcher {

	/** Stores the next passing of the line at each of its stops in EstimateTimeInfo. */
	public boolean fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		boolean stored = false;
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			try {
				String text = BusDataConfig.downloadText(UrlHelper.getScheme(1) + "data.stib-mivb.brussels/api/explore/v2.1/catalog/datasets/"
						+ "waiting-time-rt-production/records?refine=pointid:" + ReadStopInfo.providerStopId(si.stopId) + "&limit=20", 5000, 10000);
				JSONArray records = new JSONObject(text).getJSONArray("results");
				long soonest = -1;
				for (int i = 0; i < records.length(); i++) {
					if (!records.getJSONObject(i).optString("lineid").equals(routeId.substring(3)))
						continue;
					// passingtimes is a JSON text inside the record
					JSONArray times = new JSONArray(records.getJSONObject(i).getString("passingtimes"));
					for (int j = 0; j < times.length(); j++) {
						long seconds = Math.max(0, Duration.between(Instant.now(),
								OffsetDateTime.parse(times.getJSONObject(j).getString("expectedArrivalTime")).toInstant()).getSeconds());
						if (soonest < 0 || seconds < soonest)
							soonest = seconds;
					}
				}
				if (soonest < 0)
					continue;
				if (!stored)
					EstimateTimeInfo.clear(routeId);
				stored = true;
				EstimateTimeInfo.insertLondonEstimateTime(routeId, si.stopId, "", "", "", (int) soonest, null);
			} catch (Exception e) {
			}
		}
		return stored;
	}
}
