package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dublin and the rest of Ireland from the RTPI real-time passenger information service
 * (realtimebusinformation, JSON), one request per stop of the route.
 */
public class DublinEstimateFetcher {
	/** The config's "ireserver": "1" asks the RTPI service on data.dublinked.ie, otherwise on data.smartdublin.ie. */
	public static String ireServerFlag = "0";

	/** Stores the next bus of the route at each stop in EstimateTimeInfo. */
	public boolean fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		String host = "1".equals(ireServerFlag) ? "data.dublinked.ie" : "data.smartdublin.ie";
		boolean stored = false;
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			try {
				String text = BusDataConfig.downloadText(UrlHelper.getScheme(1) + host + "/cgi-bin/rtpi/realtimebusinformation?stopid="
						+ ReadStopInfo.providerStopId(si.stopId) + "&routeid=" + routeId.substring(3) + "&format=json", 5000, 10000);
				JSONArray results = new JSONObject(text).getJSONArray("results");
				int soonest = -1;
				for (int i = 0; i < results.length(); i++) {
					JSONObject r = results.getJSONObject(i);
					String due = r.optString("duetime");
					int minutes = due.equalsIgnoreCase("Due") ? 0 : Integer.parseInt(due);
					if (r.optString("route").equalsIgnoreCase(routeId.substring(3)) && (soonest < 0 || minutes < soonest))
						soonest = minutes;
				}
				if (soonest < 0)
					continue;
				if (!stored)
					EstimateTimeInfo.clear(routeId);
				stored = true;
				EstimateTimeInfo.insertLondonEstimateTime(routeId, si.stopId, "", "", "", soonest * 60, null);
			} catch (Exception e) {
			}
		}
		return stored;
	}
}
