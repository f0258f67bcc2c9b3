package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/** Motorcycle parking of Taipei, from the city's parking-lot list. */
public class MotorcycleExporter {

	/**
	 * Writes path, one line per Taipei parking lot that has motorcycle spaces: id, name, address,
	 * latitude, longitude, motorcycle spaces. The list is downloaded into "tmp", as GetParkingLot does.
	 */
	public void export(String path) {
		JSONArray parks = GetParkingLot.loadTpeParks("tmp");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; parks != null && i < parks.length(); i++) {
			JSONObject p = parks.getJSONObject(i);
			String[] at = GetParkingLot.latLon(p);
			if (at != null && p.optInt("totalmotor") > 0) {
				sb.append(GetTpeNtpTrafficImageData.csv(p.optString("id"), p.optString("name"), p.optString("address"), at[0], at[1], p.optInt("totalmotor")));
			}
		}
		FileUtil.writeFile(path, sb.toString());
	}
}
