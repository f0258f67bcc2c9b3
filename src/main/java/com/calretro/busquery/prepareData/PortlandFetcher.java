package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Portland vehicles from TriMet's web services (v2 vehicles, JSON). The appID is the config's
 * GTFS key (Cc.setGTFSApiKey), the same TriMet key that its GTFS-realtime feeds take.
 */
public class PortlandFetcher {

	/** stop id -> vehicle id for the stop each of the route's vehicles comes to next; empty on failure. */
	public HashMap fetchVehicles(String routeId) {
		HashMap plates = new HashMap();
		try {
			String text = BusDataConfig.downloadText(UrlHelper.getScheme(1) + "developer.trimet.org/ws/v2/vehicles?appID="
					+ Cc.getGTFSApiKey("por") + "&routes=" + routeId.substring(3), 5000, 10000);
			JSONArray vehicles = new JSONObject(text).getJSONObject("resultSet").getJSONArray("vehicle");
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			for (int i = 0; i < vehicles.length(); i++) {
				JSONObject v = vehicles.getJSONObject(i);
				if (!v.optString("routeNumber").equals(routeId.substring(3)))
					continue;
				for (StopInfo si : stops)
					if (ReadStopInfo.providerStopId(si.stopId).equals(v.optString("nextLocID")) && si.goBack.equals(v.optString("direction"))) {
						plates.put(si.stopId, v.optString("vehicleID"));
						break;
					}
			}
		} catch (Exception e) {
		}
		return plates;
	}
}
