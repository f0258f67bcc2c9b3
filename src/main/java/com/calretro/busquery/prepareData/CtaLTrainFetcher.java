package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chicago 'L' trains from the CTA Train Tracker arrivals API (JSON), one request per platform
 * (stop id = city code + platform stpId). The key comes from the config (Cc.appendCTAKey).
 */
public class CtaLTrainFetcher {

	/** Stores the next train of the line at each of the route's platforms in EstimateTimeInfo. */
	public boolean fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		boolean stored = false;
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			try {
				String text = BusDataConfig.downloadText(UrlHelper.getScheme(1) + "lapi.transitchicago.com/api/1.0/ttarrivals.aspx?key="
						+ Cc.getCTAKey() + "&stpid=" + ReadStopInfo.providerStopId(si.stopId) + "&rt=" + routeId.substring(3)
						+ "&outputType=JSON", 5000, 10000);
				JSONArray etas = new JSONObject(text).getJSONObject("ctatt").optJSONArray("eta");
				long soonest = -1;
				String run = "";
				for (int i = 0; etas != null && i < etas.length(); i++) {
					JSONObject eta = etas.getJSONObject(i);
					// arrT and prdt are both Chicago local times, so their difference is the wait.
					long seconds = Duration.between(LocalDateTime.parse(eta.getString("prdt")),
							LocalDateTime.parse(eta.getString("arrT"))).getSeconds();
					if (eta.optString("rt").equalsIgnoreCase(routeId.substring(3)) && seconds >= 0 && (soonest < 0 || seconds < soonest)) {
						soonest = seconds;
						run = eta.optString("rn");
					}
				}
				if (soonest < 0)
					continue;
				if (!stored)
					EstimateTimeInfo.clear(routeId);
				stored = true;
				EstimateTimeInfo.insertLondonEstimateTime(routeId, si.stopId, run, "", "", (int) soonest, null);
			} catch (Exception e) {
			}
		}
		return stored;
	}
}
