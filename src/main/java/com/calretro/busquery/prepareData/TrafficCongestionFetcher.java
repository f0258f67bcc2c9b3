package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hong Kong road congestion from the Transport Department's traffic speed map (XML: each road
 * link's saturation level and speed).
 */
public class TrafficCongestionFetcher {
	static final String[] FIELDS = { "LINK_ID", "REGION", "ROAD_TYPE", "ROAD_SATURATION_LEVEL", "TRAFFIC_SPEED", "CAPTURE_DATE" };
	static final Pattern LINK = Pattern.compile("<jtis_speedmap>(.*?)</jtis_speedmap>", Pattern.DOTALL);
	static final Pattern[] FIELD_PATTERNS = new Pattern[FIELDS.length];
	static {
		for (int i = 0; i < FIELDS.length; i++)
			FIELD_PATTERNS[i] = Pattern.compile("<" + FIELDS[i] + ">(.*?)</" + FIELDS[i] + ">", Pattern.DOTALL);
	}

	/** One String[] of FIELDS per road link; empty when the map did not come. */
	public ArrayList fetchCongestion() {
		ArrayList links = new ArrayList();
		String xml = BusDataConfig.downloadText(UrlHelper.getScheme(1) + "resource.data.one.gov.hk/td/speedmap.xml", 5000, 20000);
		if (xml == null)
			return links;
		Matcher m = LINK.matcher(xml);
		while (m.find()) {
			String[] link = new String[FIELDS.length];
			for (int i = 0; i < FIELDS.length; i++) {
				Matcher f = FIELD_PATTERNS[i].matcher(m.group(1));
				link[i] = f.find() ? f.group(1).trim() : "";
			}
			links.add(link);
		}
		return links;
	}
}
