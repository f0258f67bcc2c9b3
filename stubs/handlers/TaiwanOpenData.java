// Stand-in for the Taiwan open-data hosts that the traffic data collector and Pd's downloads read:
//   tdx.transportdata.tw            the national transport data service (JSON): road cameras
//                                   (Road/Traffic/CCTV), bus operators (Bus/Operator) and bike
//                                   stations (Bike/Station, asked with "Authorization: Bearer <token>";
//                                   401 without one), per city (City/Taipei, City/NewTaipei)
//   od.moi.gov.tw                   the interior ministry's data store (api/v1/rest/datastore/<resource id>,
//                                   with limit and offset): speed cameras
// It is none of those services. Each answer is built in the service's format from the tables in
// stubs/data/taiwan/*.tsv: a tab-separated header and rows; a column "a.b" becomes the member b of
// the object a, a column ending in "#" is a number, and a column starting with "_" selects rows
// (the city) and is not sent.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TaiwanOpenData implements HttpHandler {
	public static String[] HOSTS = {"tdx.transportdata.tw", "od.moi.gov.tw"};

	private final Path dir;

	public TaiwanOpenData(Path dataDir) {
		dir = dataDir.resolve("taiwan");
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String now = OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS).toString();
		String[] p = path.split("/");
		String last = p[p.length - 1];
		if (path.startsWith("/tdx.transportdata.tw/api/basic/v2/") && p.length > 3 && p[p.length - 2].equals("City")) {
			String kind = p[p.length - 4] + "/" + p[p.length - 3];
			if (kind.equals("Traffic/CCTV")) {
				Http.send(ex, 200, "{\"UpdateTime\":\"" + now + "\",\"UpdateInterval\":86400,\"CCTVs\":" + array("cctv", last) + "}");
			} else if (kind.equals("Bus/Operator")) {
				Http.send(ex, 200, array("operators", last));
			} else if (kind.equals("Bike/Station")) {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= 6) {
					Http.send(ex, 401, "{\"message\":\"Unauthorized\"}");
				} else {
					Http.send(ex, 200, array("bikes", last));
				}
			} else {
				Http.send(ex, 404, "{\"message\":\"no such resource\"}");
			}
		} else if (path.startsWith("/od.moi.gov.tw/api/v1/rest/datastore/") && Files.exists(dir.resolve(last + ".tsv"))) {
			List<Map<String, String>> rows = rows(last);
			Map<String, String> q = Http.query(ex.getRequestURI().getRawQuery());
			int limit = Integer.parseInt(q.getOrDefault("limit", "1000"));
			int offset = Math.min(Integer.parseInt(q.getOrDefault("offset", "0")), rows.size());
			List<Map<String, String>> page = rows.subList(offset, Math.min(rows.size(), offset + limit));
			StringBuilder fields = new StringBuilder();
			for (String k : rows.isEmpty() ? new ArrayList<String>() : rows.get(0).keySet()) {
				Http.sep(fields).append("{\"type\":\"text\",\"id\":").append(Http.str(k)).append("}");
			}
			Http.send(ex, 200, "{\"success\":true,\"result\":{\"resource_id\":" + Http.str(last) + ",\"limit\":" + limit + ",\"offset\":" + offset
					+ ",\"total\":" + rows.size() + ",\"fields\":[" + fields + "],\"records\":" + json(page) + "}}");
		} else {
			Http.send(ex, 404, "{\"success\":false,\"error\":{\"message\":\"not found\"}}");
		}
	}

	/** The rows of table whose column _city is city, as a JSON array. */
	private String array(String table, String city) throws IOException {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> r : rows(table)) {
			if (r.get("_city").equals(city)) {
				rows.add(r);
			}
		}
		return json(rows);
	}

	private List<Map<String, String>> rows(String table) throws IOException {
		List<String> lines = Files.readAllLines(dir.resolve(table + ".tsv"), StandardCharsets.UTF_8);
		String[] head = lines.get(0).split("\t");
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] a = line.split("\t", -1);
			Map<String, String> r = new LinkedHashMap<>();
			for (int i = 0; i < head.length; i++) {
				r.put(head[i], i < a.length ? a[i] : "");
			}
			rows.add(r);
		}
		return rows;
	}

	private static String json(List<Map<String, String>> rows) {
		StringBuilder sb = new StringBuilder("[");
		for (Map<String, String> r : rows) {
			Map<String, Object> obj = new LinkedHashMap<>();
			for (Map.Entry<String, String> e : r.entrySet()) {
				String k = e.getKey();
				if (k.startsWith("_")) {
					continue;
				}
				String v = k.endsWith("#") ? e.getValue() : Http.str(e.getValue());
				k = k.replace("#", "");
				int dot = k.indexOf('.');
				if (dot > 0) {
					@SuppressWarnings("unchecked")
					Map<String, Object> inner = (Map<String, Object>) obj.computeIfAbsent(k.substring(0, dot), x -> new LinkedHashMap<String, Object>());
					inner.put(k.substring(dot + 1), v);
				} else {
					obj.put(k, v);
				}
			}
			sb.append(sb.length() > 1 ? "," : "").append(object(obj));
		}
		return sb.append("]").toString();
	}

	@SuppressWarnings("unchecked")
	private static String object(Map<String, Object> obj) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : obj.entrySet()) {
			Object v = e.getValue();
			sb.append(sb.length() > 1 ? "," : "").append(Http.str(e.getKey())).append(":")
					.append(v instanceof Map ? object((Map<String, Object>) v) : v);
		}
		return sb.append("}").toString();
	}
}
