package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Barcelona buses from TMB iBus (line and stop), one request per stop. A route id is "bar" + line
 * ("barV15"), a stop id "bar" + stop code + "_" + direction. The key is the config's GTFS API key
 * (Cc.setGTFSApiKey), or its "bar:" entry where it lists keys per city, as "app_id:app_key".
 */
public class BarEstimateFetcher {

	/** Stores, for each of the route's stops, the seconds until the line's next bus. */
	public void fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		boolean cleared = false;
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			try {
				String[] key = (Cc.getGTFSApiKey("bar") + ":").split(":", -1);
				JSONArray buses = new JSONObject(BusDataConfig.downloadText(UrlHelper.getScheme(1) + "api.tmb.cat/v1/ibus/lines/"
						+ routeId.substring(3) + "/stops/" + ReadStopInfo.providerStopId(si.stopId) + "?app_id=" + key[0]
						+ "&app_key=" + key[1], 5000, 10000)).getJSONObject("data").getJSONArray("ibus");
				Integer soonest = null;
				for (int i = 0; i < buses.length(); i++)
					if (soonest == null || buses.getJSONObject(i).getInt("t-in-s") < soonest)
						soonest = buses.getJSONObject(i).getInt("t-in-s");
				if (soonest == null)
					continue;
				if (!cleared) {
					EstimateTimeInfo.clear(routeId);
					cleared = true;
				}
				EstimateTimeInfo.insertLondonEstimateTime(routeId, si.stopId, "", "", "", soonest, null);
			} catch (Exception e) {
			}
		}
	}
}
