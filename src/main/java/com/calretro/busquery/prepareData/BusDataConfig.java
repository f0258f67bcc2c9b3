package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The "busdata" value of the server config and the plain downloads that go with it.
 * <p>
 * The value is a comma-separated list: value1, value2, token, city, service path, service suffix.
 * Missing fields read as "". The path and suffix are kept in the placeholder form that the feed
 * URL builders expand.
 */
public class BusDataConfig {
	private static boolean useHts = false;
	private static boolean retryHtp = false;
	private static String[] fields = new String[0];

	/** Asks https first for http URLs. */
	public static void setUseHts(boolean isUseHts) {
		useHts = isUseHts;
	}

	/** Retries a failed https URL once over http. */
	public static void setRetryHtp(boolean isRetryHtp) {
		retryHtp = isRetryHtp;
	}

	public static void setData(String data) {
		fields = data == null ? new String[0] : data.split(",", -1);
	}

	private static String field(int i) {
		return i < fields.length ? fields[i].trim() : "";
	}

	public static String value1() {
		return field(0);
	}

	public static String value2() {
		return field(1);
	}

	public static String token() {
		return field(2);
	}

	/** "&city=<city>" to append to a service query, or "" when no city is set. */
	public static String getCityQuery() {
		return field(3).isEmpty() ? "" : "&city=" + field(3);
	}

	public static String getServicePath() {
		return field(4);
	}

	public static String getServiceSuffix() {
		return field(5);
	}

	/** GETs the URL as UTF-8 text; null on any failure or a reply other than 200. */
	public static String downloadText(String url, int connectTimeout, int readTimeout) {
		byte[] body = get(url, connectTimeout, readTimeout);
		return body == null ? null : new String(body, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** GETs the URL into destFile; timeout in ms, 0 for the default of 10 s. */
	public static boolean download(String url, String destFile, int timeout) {
		byte[] body = get(url, timeout > 0 ? timeout : 10000, timeout > 0 ? timeout : 10000);
		if (body == null) {
			return false;
		}
		File f = new File(destFile);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(body);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static byte[] get(String url, int connectTimeout, int readTimeout) {
		if (useHts && url.startsWith("http://")) {
			byte[] body = request("https://" + url.substring(7), connectTimeout, readTimeout);
			if (body != null) {
				return body;
			}
		}
		byte[] body = request(url, connectTimeout, readTimeout);
		if (body == null && retryHtp && url.startsWith("https://")) {
			body = request("http://" + url.substring(8), connectTimeout, readTimeout);
		}
		return body;
	}

	private static byte[] request(String url, int connectTimeout, int readTimeout) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(connectTimeout);
			con.setReadTimeout(readTimeout);
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toByteArray();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The routes' timetables, [{"d": route id, "s": [{"t": time, "i": stop id without the city
	 * code, "s": 1 at the first stop}]}]. The timetable source is not named in this code, so the
	 * list is empty and callers go without it; the other five arguments are null at every call.
	 */
	public static org.json.JSONArray downloadSchedule(String[] routeIds, String p1, String p2, String p3, String p4, String p5) {
		return new org.json.JSONArray();
	}
}
