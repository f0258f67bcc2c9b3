// Stand-in for the GTFS-realtime feed hosts that RealtimeFeed reads (trip updates and vehicle
// positions, as protobuf FeedMessage or in the JSON form of the JSON cities) and for the project's
// own trip-direction service (getGTFSTripDirection). It is none of those services: it answers from
// the small timetables kept in stubs/data/gtfsrt/<city>.txt, with every time counted from now.
//
// The service is reached at UrlHelper.getServiceHost() (the stand-in's host:port), so its requests
// arrive as /getGTFSTripDirection?... and are answered in its three text forms:
//   ?routeid=R&gettripid=1                       lines "tripId,direction" (all trips of route R)
//   ?routeid=R&gettripid=stoptimes&tripid=a,b    one line per id, in order: "dir,seq*HH:mm*stopId@..."
//   ?routeid=R&tripid=a,b,c                      one direction character per id ("-" for an unknown one)
// A route id is the city code plus the feed's route id; the city code alone stands for all its routes.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GtfsRealtimeFeeds implements HttpHandler {
	public static String[] HOSTS = {"cdn.mbta.com", "api.nationaltransport.ie", "api.opendata.metlink.org.nz",
			"gtfs.translink.ca", "getGTFSTripDirection"};

	private final Path dir;

	public GtfsRealtimeFeeds(Path dataDir) {
		dir = dataDir.resolve("gtfsrt");
	}

	static class Trip {
		String id, route, dir, label, vehicleId;
		List<String[]> stops = new ArrayList<>(); // seq, stopId, minutes from now, delay seconds or "-"
	}

	/** One city's data file. */
	static class City {
		String code;
		int offset;
		Map<String, String> feeds = new HashMap<>(); // host/path -> "trip pb" ...
		Map<String, Trip> trips = new java.util.LinkedHashMap<>();
		List<String[]> vehicles = new ArrayList<>(); // "vehicle", label, id, trip, lat, lon, bearing, stopId or "-"
	}

	List<City> cities() throws IOException {
		List<City> list = new ArrayList<>();
		try (java.util.stream.Stream<Path> files = Files.list(dir)) {
			for (Path f : (Iterable<Path>) files.sorted()::iterator) {
				City c = new City();
				c.code = f.getFileName().toString().replace(".txt", "");
				Trip trip = null;
				for (String line : Files.readAllLines(f)) {
					String[] a = line.trim().split("\\s+");
					switch (a[0]) {
					case "offset": c.offset = Integer.parseInt(a[1]); break;
					case "feed": c.feeds.put(a[2], a[1] + " " + a[3]); break;
					case "trip":
						trip = new Trip();
						trip.id = a[1]; trip.route = a[2]; trip.dir = a[3]; trip.label = a[4]; trip.vehicleId = a[5];
						c.trips.put(trip.id, trip);
						break;
					case "stop": trip.stops.add(new String[] {a[1], a[2], a[3], a[4]}); break;
					case "vehicle": c.vehicles.add(a); break;
					default: break;
					}
				}
				list.add(c);
			}
		}
		return list;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		long now = System.currentTimeMillis() / 1000;
		byte[] body = null;
		String type = "text/plain";
		for (City c : cities()) {
			if (path.startsWith("getGTFSTripDirection")) {
				Map<String, String> q = Http.query(ex.getRequestURI().getRawQuery());
				String routeId = q.getOrDefault("routeid", "");
				if (routeId.length() >= 3 && routeId.startsWith(c.code)) {
					body = service(c, routeId.substring(3), q, now).getBytes(StandardCharsets.UTF_8);
					break;
				}
			} else if (c.feeds.containsKey(path)) {
				String[] kind = c.feeds.get(path).split(" ");
				boolean json = kind[1].equals("json");
				type = json ? "application/json" : "application/x-protobuf";
				body = json ? json(c, kind[0].equals("trip"), now).getBytes(StandardCharsets.UTF_8)
						: protobuf(c, kind[0].equals("trip"), now);
				break;
			}
		}
		if (body == null) {
			Http.send(ex, 404, "not found: " + path);
		} else {
			Http.send(ex, 200, body, type);
		}
	}

	String service(City c, String route, Map<String, String> q, long now) {
		StringBuilder sb = new StringBuilder();
		String form = q.get("gettripid");
		if ("1".equals(form)) {
			for (Trip t : c.trips.values()) {
				if (route.isEmpty() || t.route.equals(route)) {
					sb.append(t.id).append(',').append(t.dir).append('\n');
				}
			}
			return sb.toString();
		}
		String[] ids = q.getOrDefault("tripid", "").split(",");
		for (String id : ids) {
			Trip t = c.trips.get(id);
			boolean known = t != null && (route.isEmpty() || t.route.equals(route));
			if (!"stoptimes".equals(form)) {
				sb.append(known ? t.dir : "-");
				continue;
			}
			if (known) {
				sb.append(t.dir).append(',');
				for (int i = 0; i < t.stops.size(); i++) {
					String[] s = t.stops.get(i);
					sb.append(i > 0 ? "@" : "").append(s[0]).append('*')
							.append(clock(c, now, Integer.parseInt(s[2]))).append('*').append(s[1]);
				}
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * The city's scheduled clock time "HH:mm", the given minutes from now; as in GTFS, hours 0 to 3
	 * belong to the service day before and count as 24 to 27.
	 */
	static String clock(City c, long now, int minutes) {
		long local = Math.floorMod(now / 60 + c.offset * 60L, 1440);
		if (local < 4 * 60) {
			local += 1440;
		}
		local += minutes;
		return String.format("%02d:%02d", local / 60, local % 60);
	}

	/** GTFS-realtime JSON: trip updates carry delays, vehicles their trip and position. */
	String json(City c, boolean trips, long now) {
		StringBuilder sb = new StringBuilder("{\"header\":{\"gtfs_realtime_version\":\"2.0\",\"timestamp\":" + now + "},\"entity\":[");
		int n = 0;
		if (trips) {
			for (Trip t : c.trips.values()) {
				sb.append(n++ > 0 ? "," : "").append("{\"id\":\"").append(t.id).append("\",\"trip_update\":{\"trip\":{\"trip_id\":\"")
						.append(t.id).append("\",\"route_id\":\"").append(t.route).append("\",\"direction_id\":").append(t.dir).append('}');
				if (!t.vehicleId.equals("-")) {
					sb.append(",\"vehicle\":{\"id\":\"").append(t.vehicleId).append("\"}");
				}
				sb.append(",\"stop_time_update\":[");
				int m = 0;
				for (String[] s : t.stops) {
					if (!s[3].equals("-")) {
						sb.append(m++ > 0 ? "," : "").append("{\"stop_sequence\":").append(s[0]).append(",\"stop_id\":\"").append(s[1])
								.append("\",\"arrival\":{\"delay\":").append(s[3]).append("}}");
					}
				}
				sb.append("]}}");
			}
		} else {
			for (String[] v : c.vehicles) {
				sb.append(n++ > 0 ? "," : "").append("{\"id\":\"").append(v[1]).append("\",\"vehicle\":{\"trip\":{\"trip_id\":\"").append(v[3])
						.append("\"},\"position\":{\"latitude\":").append(v[4]).append(",\"longitude\":").append(v[5])
						.append(",\"bearing\":").append(v[6]).append("},\"vehicle\":{\"id\":\"").append(v[2])
						.append("\",\"label\":\"").append(v[1]).append("\"},\"timestamp\":").append(now).append("}}");
			}
		}
		return sb.append("]}").toString();
	}

	/** GTFS-realtime FeedMessage in protobuf wire format, written field by field. */
	byte[] protobuf(City c, boolean trips, long now) {
		Msg feed = new Msg();
		feed.msg(1, new Msg().str(1, "2.0").varint(2, 0).varint(3, now));
		if (trips) {
			for (Trip t : c.trips.values()) {
				Msg tu = new Msg().msg(1, descriptor(t)).msg(3, vehicle(t.vehicleId, t.label)).varint(4, now);
				for (String[] s : t.stops) {
					if (!s[3].equals("-")) {
						int delay = Integer.parseInt(s[3]);
						long time = now + Integer.parseInt(s[2]) * 60L + delay;
						tu.msg(2, new Msg().varint(1, Long.parseLong(s[0])).str(4, s[1]).msg(2, new Msg().varint(1, delay).varint(2, time)));
					}
				}
				feed.msg(2, new Msg().str(1, t.id).msg(3, tu));
			}
		} else {
			for (String[] v : c.vehicles) {
				Trip t = c.trips.get(v[3]);
				Msg vp = new Msg().msg(1, descriptor(t))
						.msg(2, new Msg().float32(1, Float.parseFloat(v[4])).float32(2, Float.parseFloat(v[5])).float32(3, Float.parseFloat(v[6])))
						.varint(5, now);
				if (!v[7].equals("-")) {
					vp.str(7, v[7]);
				}
				vp.msg(8, vehicle(v[2], v[1]));
				feed.msg(2, new Msg().str(1, "v" + v[2]).msg(4, vp));
			}
		}
		return feed.out.toByteArray();
	}

	/** VehicleDescriptor; "-" leaves a field out. */
	static Msg vehicle(String id, String label) {
		Msg m = new Msg();
		if (!id.equals("-")) {
			m.str(1, id);
		}
		if (!label.equals("-")) {
			m.str(2, label);
		}
		return m;
	}

	/** TripDescriptor; a direction "-" leaves direction_id out. */
	static Msg descriptor(Trip t) {
		Msg m = new Msg().str(1, t.id).str(5, t.route);
		return t.dir.equals("-") ? m : m.varint(6, Long.parseLong(t.dir));
	}

	/** One protobuf message being written: varints, length-delimited fields, 32-bit floats. */
	static class Msg {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		void raw(long v) {
			while ((v & ~0x7FL) != 0) {
				out.write((int) ((v & 0x7F) | 0x80));
				v >>>= 7;
			}
			out.write((int) v);
		}

		Msg varint(int field, long v) {
			raw(field << 3);
			raw(v);
			return this;
		}

		Msg bytes(int field, byte[] b) {
			raw(field << 3 | 2);
			raw(b.length);
			out.write(b, 0, b.length);
			return this;
		}

		Msg str(int field, String s) {
			return bytes(field, s.getBytes(StandardCharsets.UTF_8));
		}

		Msg msg(int field, Msg m) {
			return bytes(field, m.out.toByteArray());
		}

		Msg float32(int field, float f) {
			raw(field << 3 | 5);
			int b = Float.floatToIntBits(f);
			for (int i = 0; i < 4; i++) {
				out.write(b >>> (8 * i) & 0xFF);
			}
			return this;
		}
	}
}
