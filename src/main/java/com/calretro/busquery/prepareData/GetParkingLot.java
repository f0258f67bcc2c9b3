package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Taipei's parking lots from the city's open data, and the route info value of the server config. */
public class GetParkingLot {
	static String routeInfo = "";

	/** Keeps the "route info" value that the app hands on through Pd.setRouteInfo. */
	public static void setRouteInfo(String routeTk) {
		routeInfo = routeTk;
	}

	/**
	 * Downloads Taipei's parking-lot list into tmpDir and writes outCsv, one line per lot: id, area,
	 * name, address, latitude, longitude, car spaces, motorcycle spaces. A lot without coordinates is
	 * left out.
	 */
	public void getTpeParkingLot(String tmpDir, String outCsv) {
		JSONArray parks = loadTpeParks(tmpDir);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; parks != null && i < parks.length(); i++) {
			JSONObject p = parks.getJSONObject(i);
			String[] at = latLon(p);
			if (at != null) {
				sb.append(GetTpeNtpTrafficImageData.csv(p.optString("id"), p.optString("area"), p.optString("name"), p.optString("address"),
						at[0], at[1], p.optInt("totalcar"), p.optInt("totalmotor")));
			}
		}
		FileUtil.writeFile(outCsv, sb.toString());
	}

	/** The "park" list of Taipei's parking-lot descriptions, also saved as tmpDir/TCMSV_alldesc.json; null when it cannot be had. */
	static JSONArray loadTpeParks(String tmpDir) {
		String body = GetTpeNtpTrafficImageData.text(BusDataFetcher.buildHttpUrl(new BusDataFetcher().lookupValue("tpe", "30")) + "/blobtcmsv/TCMSV_alldesc.json", null);
		if (body == null) {
			return null;
		}
		FileUtil.writeFile(tmpDir + "/TCMSV_alldesc.json", body);
		return new JSONObject(body).getJSONObject("data").getJSONArray("park");
	}

	/** {latitude, longitude} of a lot from its TWD97 tw97x/tw97y, or null when it has none. */
	static String[] latLon(JSONObject park) {
		double x = park.optDouble("tw97x"), y = park.optDouble("tw97y");
		if (!(x > 0 && y > 0)) {
			return null;
		}
		double[] ll = twd97ToWgs84(x, y);
		return new String[] {String.format(Locale.ROOT, "%.6f", ll[0]), String.format(Locale.ROOT, "%.6f", ll[1])};
	}

	/** TWD97 TM2 (central meridian 121E) metres to WGS84 {latitude, longitude} in degrees. */
	static double[] twd97ToWgs84(double x, double y) {
		double a = 6378137.0, e2 = 0.00669438002290, k0 = 0.9999;
		x -= 250000;
		double mu = y / k0 / (a * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
		double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
		double fp = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu) + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ 151 * Math.pow(e1, 3) / 96 * Math.sin(6 * mu) + 1097 * Math.pow(e1, 4) / 512 * Math.sin(8 * mu);
		double ep2 = e2 / (1 - e2), c1 = ep2 * Math.pow(Math.cos(fp), 2), t1 = Math.pow(Math.tan(fp), 2);
		double w = 1 - e2 * Math.pow(Math.sin(fp), 2), n1 = a / Math.sqrt(w), r1 = a * (1 - e2) / Math.pow(w, 1.5), d = x / (n1 * k0);
		double lat = fp - n1 * Math.tan(fp) / r1 * (d * d / 2 - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lon = Math.toRadians(121) + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / Math.cos(fp);
		return new double[] {Math.toDegrees(lat), Math.toDegrees(lon)};
	}
}
