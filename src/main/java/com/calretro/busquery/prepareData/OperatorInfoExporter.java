package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The bus operators of Taipei and New Taipei, from the national transport data service. */
public class OperatorInfoExporter {

	/**
	 * Writes path, one line per operator: operator code, Chinese name, English name, phone, web
	 * site. An operator that serves both cities is written once.
	 */
	public void export(String path) {
		LinkedHashMap<String, String> lines = new LinkedHashMap<String, String>();
		for (String city : GetTpeNtpTrafficImageData.CITIES) {
			String body = GetTpeNtpTrafficImageData.text(UrlHelper.getScheme(1) + "tdx.transportdata.tw/api/basic/v2/Bus/Operator/City/" + city + "?$format=JSON", null);
			JSONArray ops = body == null ? new JSONArray() : new JSONArray(body);
			for (int i = 0; i < ops.length(); i++) {
				JSONObject o = ops.getJSONObject(i);
				JSONObject name = o.optJSONObject("OperatorName", new JSONObject());
				String code = o.optString("OperatorCode", o.optString("OperatorID"));
				lines.putIfAbsent(code, GetTpeNtpTrafficImageData.csv(code, name.optString("Zh_tw"), name.optString("En"),
						o.optString("OperatorPhone"), o.optString("OperatorUrl")));
			}
		}
		FileUtil.writeFile(path, String.join("", lines.values()));
	}
}
