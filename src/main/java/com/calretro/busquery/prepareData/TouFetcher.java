package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Toulouse buses and metro from the Tisseo API (v2, stops_schedules.json), one request per stop.
 * A route id is "tou" + the number of the line id ("tou144" for "line:144"), a stop id "tou" +
 * stop point ("SP_1423" for "stop_point:SP_1423") + "_" + direction. The key comes from the config
 * (Cc.appendTOUKey).
 */
public class TouFetcher {

	/** Stores, for each of the route's stops, the seconds until the line's next departure. */
	public void fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		boolean cleared = false;
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			try {
				JSONArray departures = new JSONObject(BusDataConfig.downloadText(UrlHelper.getScheme(1)
						+ "api.tisseo.fr/v2/stops_schedules.json?stopPointId=stop_point:" + ReadStopInfo.providerStopId(si.stopId)
						+ "&lineId=line:" + routeId.substring(3) + "&number=1&key=" + Cc.getTOUKey(), 5000, 10000))
						.getJSONObject("departures").getJSONArray("departure");
				if (departures.length() == 0)
					continue;
				// dateTime is Toulouse local time.
				long ms = LocalDateTime.parse(departures.getJSONObject(0).getString("dateTime"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
						.atZone(ZoneId.of("Europe/Paris")).toInstant().toEpochMilli() - System.currentTimeMillis();
				if (!cleared) {
					EstimateTimeInfo.clear(routeId);
					cleared = true;
				}
				EstimateTimeInfo.insertLondonEstimateTime(routeId, si.stopId, "", "", "", (int) Math.max(0, Math.round(ms / 1000.0)), null);
			} catch (Exception e) {
			}
		}
	}
}
