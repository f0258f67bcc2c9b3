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
 * Singapore from LTA DataMall's BusArrival API (v3), one request per stop of the route. The
 * account key is the app config's "sgapi" (Gr.setSingaporeAPI).
 */
public class SingaporeFetcher {
	private static String language = "en";

	/** The language of the load text stored with each estimate ("zh..." Chinese, otherwise English). */
	public static void setLanguage(String lang) {
		language = lang == null ? "en" : lang;
	}

	/**
	 * Stores the next bus of the route at each stop: seconds, its clock time and its load (the store
	 * keeps no second time). Returns one line "stopId,seconds" per stored stop, "" when none. The
	 * service root is the config's "sinurlroot" (Gr.setSinURLRoot) when it gave one.
	 */
	public String fetchEstimate(String routeId, HashMap resultMap, Object lock) {
		StringBuilder result = new StringBuilder();
		String root = Gr.sinURLRoot == null || Gr.sinURLRoot.isEmpty() ? UrlHelper.getScheme(1) + "datamall2.mytransport.sg/ltaodataservice/" : Gr.sinURLRoot;
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId)) {
			try {
				JSONArray services = new JSONObject(get(root + "v3/BusArrival?BusStopCode="
						+ ReadStopInfo.providerStopId(si.stopId) + "&ServiceNo=" + routeId.substring(3))).getJSONArray("Services");
				for (int i = 0; i < services.length(); i++) {
					JSONObject next = services.getJSONObject(i).getJSONObject("NextBus");
					String arrival = next.optString("EstimatedArrival");
					if (!services.getJSONObject(i).optString("ServiceNo").equals(routeId.substring(3)) || arrival.isEmpty())
						continue;
					long seconds = Math.max(0, Duration.between(Instant.now(), OffsetDateTime.parse(arrival).toInstant()).getSeconds());
					String arrival2 = services.getJSONObject(i).getJSONObject("NextBus2").optString("EstimatedArrival");
					if (result.length() == 0)
						EstimateTimeInfo.clear(routeId);
					EstimateTimeInfo.insertSingaporeEstimateTime(routeId, si.stopId, "", clock(arrival), clock(arrival2), (int) seconds,
							load(next.optString("Load")));
					result.append(si.stopId).append(",").append(seconds).append("\n");
				}
			} catch (Exception e) {
			}
		}
		return result.toString();
	}

	/** "HH:mm" of an ISO time, "" for none. */
	private static String clock(String iso) {
		return iso.length() >= 16 ? iso.substring(11, 16) : "";
	}

	private static String load(String code) {
		boolean zh = language.toLowerCase().startsWith("zh");
		if (code.equals("SEA"))
			return zh ? "有座位" : "Seats Available";
		if (code.equals("SDA"))
			return zh ? "有站位" : "Standing Available";
		if (code.equals("LSD"))
			return zh ? "站位有限" : "Limited Standing";
		return "";
	}

	private static String get(String url) {
		return new HttpFetcher().download(url, "AccountKey::" + (Gr.singaporeAPI == null ? "" : Gr.singaporeAPI)
				+ ";accept::application/json", 1);
	}
}
