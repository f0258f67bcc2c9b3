package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.ZipUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Taipei and New Taipei traffic cameras, the uploads of traffic data and fonts to the project's file
 * server, and the downloads that the app asks for through Pd.
 * <p>
 * The file server is the project's own host server: the current one of Cc's server list (or the
 * testing server saved in the app's settings), and the stand-in under the busquery.stub setting. A
 * file is put there with PUT and read back with GET at the same path.
 */
public class GetTpeNtpTrafficImageData {
	/** The two cities of the camera and operator lists, as the transport data service names them. */
	static final String[] CITIES = {"Taipei", "NewTaipei"};
	/** The folder whose *.ttf and *.otf files uploadFontFile sends. */
	static String fontDir = "font";

	static String fileServer() {
		String stub = System.getProperty(UrlHelper.STUB_PROPERTY);
		if (stub != null && stub.length() > 0) {
			return UrlHelper.getScheme(0) + "fileserver/";
		}
		String base = Cc.getBase(Cc.svr);
		return base == null ? "" : base;
	}

	/**
	 * Writes dir/trafficimage.csv, one line per camera of both cities: city, camera id, name,
	 * latitude, longitude, image URL. A camera without an image URL is left out.
	 */
	public static void getAllTrafficImage(String dir) {
		StringBuilder sb = new StringBuilder();
		for (String city : CITIES) {
			String body = text(UrlHelper.getScheme(1) + "tdx.transportdata.tw/api/basic/v2/Road/Traffic/CCTV/City/" + city + "?$format=JSON", null);
			JSONArray cams = body == null ? null : new JSONObject(body).optJSONArray("CCTVs");
			for (int i = 0; cams != null && i < cams.length(); i++) {
				JSONObject c = cams.getJSONObject(i);
				String image = c.optString("VideoImageURL");
				image = image.isEmpty() ? c.optString("VideoStreamURL") : image;
				if (image.isEmpty()) {
					continue;
				}
				String name = c.optString("SurveillanceDescription");
				sb.append(csv(city, c.optString("CCTVID"), name.isEmpty() ? c.optString("RoadName") : name,
						c.opt("PositionLat"), c.opt("PositionLon"), image));
			}
		}
		FileUtil.writeFile(dir + "/trafficimage.csv", sb.toString());
	}

	/** Puts every file of TrafficDataCollector's tmpDir on the file server under traffic/. */
	public static boolean uploadTrafficData() {
		File[] files = new File(TrafficDataCollector.tmpDir).listFiles(File::isFile);
		if (files == null) {
			return false;
		}
		boolean ok = true;
		for (File f : files) {
			ok &= upload(f, "traffic/" + f.getName());
		}
		return ok;
	}

	/**
	 * Zips fontDir/*.ttf and fontDir/*.otf into font.zip beside that folder and puts it on the file
	 * server as font/font.zip. False when there is no font or the upload fails.
	 */
	public static boolean uploadFontFile() {
		File dir = new File(fontDir).getAbsoluteFile();
		File[] fonts = dir.listFiles((d, n) -> n.endsWith(".ttf") || n.endsWith(".otf"));
		if (fonts == null || fonts.length == 0) {
			System.out.println("no font in " + dir);
			return false;
		}
		ArrayList<String> paths = new ArrayList<String>();
		for (File f : fonts) {
			paths.add(f.getPath());
		}
		File zip = new File(dir.getParentFile(), "font.zip");
		return ZipUtil.zipFiles(paths, zip.getPath()) && upload(zip, "font/font.zip");
	}

	/**
	 * Fetches "font" + extension (e.g. ".zip") from the file server's font folder into
	 * DownloadEstimateTime.tmpDownloadFolder. Returns the path of that file, or null.
	 */
	public static String downloadFontFile(String extension) {
		String path = new File(DownloadEstimateTime.tmpDownloadFolder, "font" + extension).getPath();
		return BusDataConfig.download(fileServer() + "font/font" + extension, path, 0) ? path : null;
	}

	/** The camera list (trafficimage.csv) that uploadTrafficData put in imgFolder of the file server. */
	public static String downloadTrafficImageFile(String imgFolder) {
		return text(fileServer() + imgFolder + "/trafficimage.csv", null);
	}

	/** Hong Kong's traffic camera list (XML) in the language lang: "En", "Tc" or "Sc". */
	public static String downloadHKTrafficFile(String lang) {
		return text(UrlHelper.getScheme(1) + "static.data.gov.hk/td/traffic-snapshot-images/code/Traffic_Camera_Locations_" + lang + ".xml", null);
	}

	/** The speed cameras (JSON) of the open-data set with the given resource id. */
	public static String downloadSpeedCameraFile(String resourceId) {
		return text(UrlHelper.getScheme(1) + "od.moi.gov.tw/api/v1/rest/datastore/" + resourceId + "?limit=10000", null);
	}

	/** The bike stations of both cities as one JSON array, asked with the access token tk; null when none came. */
	public static String downloadMOTCBikeFile(String tk) {
		JSONArray all = null;
		for (String city : CITIES) {
			String body = text(UrlHelper.getScheme(1) + "tdx.transportdata.tw/api/basic/v2/Bike/Station/City/" + city + "?$format=JSON", "Bearer " + tk);
			if (body != null) {
				all = all == null ? new JSONArray() : all;
				all.putAll(new JSONArray(body));
			}
		}
		return all == null ? null : all.toString();
	}

	/** One CSV line: fields holding a comma or a quote are quoted. */
	static String csv(Object... fields) {
		ArrayList<String> out = new ArrayList<String>();
		for (Object f : fields) {
			String s = f == null ? "" : f.toString();
			out.add(s.contains(",") || s.contains("\"") ? "\"" + s.replace("\"", "\"\"") + "\"" : s);
		}
		return String.join(",", out) + "\n";
	}

	static String text(String url, String auth) {
		byte[] body = get(url, auth);
		if (body == null) {
			return null;
		}
		String s = new String(body, StandardCharsets.UTF_8);
		return s.startsWith("\uFEFF") ? s.substring(1) : s;
	}

	/** GETs the URL, with auth as the Authorization header when not null; null on failure or a reply other than 200. */
	static byte[] get(String url, String auth) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			if (auth != null) {
				con.setRequestProperty("Authorization", auth);
			}
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				System.out.println(url + ": " + con.getResponseCode());
				return null;
			}
			try (InputStream in = con.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (Exception e) {
			System.out.println(url + ": " + e);
			return null;
		}
	}

	static boolean upload(File f, String path) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(fileServer() + path).openConnection();
			con.setRequestMethod("PUT");
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			try (OutputStream out = con.getOutputStream()) {
				out.write(Files.readAllBytes(f.toPath()));
			}
			int code = con.getResponseCode();
			System.out.println("upload " + f + " to " + path + ": " + code);
			return code / 100 == 2;
		} catch (Exception e) {
			System.out.println("upload " + f + " to " + path + ": " + e);
			return false;
		}
	}
}
