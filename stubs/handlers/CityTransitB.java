// Stand-in for the real-time services that Pd's part-B fetchers ask: MTA Bus Time SIRI vehicle
// monitoring (New York), WMATA bus predictions, bus positions and rail predictions (Washington),
// OC Transpo next trips (Ottawa), TfL line and stop arrivals (London), Tisseo stop schedules
// (Toulouse), TMB iBus (Barcelona), MTR Light Rail next train and the Transport Department traffic
// speed map (Hong Kong). It is none of those services: it answers their requests in their formats,
// computed from the small timetables in stubs/data/citytransit-b/<city>.txt (see README.txt there)
// and the time of the request. Paths of these hosts that it does not answer are served from
// stubs/data/<host>/ as usual.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CityTransitB implements HttpHandler {
    public static String[] HOSTS = {"bustime.mta.info", "api.wmata.com", "api.octranspo1.com", "api.tfl.gov.uk",
        "api.tisseo.fr", "api.tmb.cat", "rt.data.gov.hk", "resource.data.one.gov.hk"};
    static final int GAP = 2;

    private final Path dataDir;

    public CityTransitB(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** A vehicle's call at one stop of its route direction. */
    static class Call {
        String route, stop, vehicle, dest;
        int dir, minutes;
        double lat, lon;
    }

    public void handle(HttpExchange ex) throws java.io.IOException {
        String[] parts = ex.getRequestURI().getPath().substring(1).split("/", 2);
        String host = parts[0], path = "/" + (parts.length > 1 ? parts[1] : "");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Instant now = Instant.now();
        String body = null;
        if (host.equals("bustime.mta.info") && path.equals("/api/siri/vehicle-monitoring.json")) {
            if (q.getOrDefault("key", "").isEmpty()) {
                send(ex, 403, "{\"Siri\":{\"ServiceDelivery\":{\"VehicleMonitoringDelivery\":[{\"ErrorCondition\":{\"Description\":\"API key required\"}}]}}}");
                return;
            }
            body = siri(q, now);
        } else if (host.equals("api.wmata.com") && path.contains(".svc/json/")) {
            if (q.getOrDefault("api_key", "").isEmpty() && ex.getRequestHeaders().getFirst("api_key") == null) {
                send(ex, 401, "{\"statusCode\":401,\"message\":\"Access denied due to missing subscription key.\"}");
                return;
            }
            body = wmata(path, q, now);
        } else if (host.equals("api.octranspo1.com") && path.endsWith("/GetNextTripsForStop")) {
            if (q.getOrDefault("appID", "").isEmpty() || q.getOrDefault("apiKey", "").isEmpty()) {
                send(ex, 401, "Authentication failed");
                return;
            }
            body = ottawa(q, now);
        } else if (host.equals("api.tfl.gov.uk") && path.endsWith("/Arrivals")) {
            body = london(path, now);
        } else if (host.equals("api.tisseo.fr") && path.equals("/v2/stops_schedules.json")) {
            if (q.getOrDefault("key", "").isEmpty()) {
                send(ex, 401, "{\"error\":\"No key provided\"}");
                return;
            }
            body = toulouse(q, now);
        } else if (host.equals("api.tmb.cat") && path.startsWith("/v1/ibus/lines/")) {
            if (q.getOrDefault("app_id", "").isEmpty() || q.getOrDefault("app_key", "").isEmpty()) {
                send(ex, 403, "{\"message\":\"Authentication parameters missing\"}");
                return;
            }
            body = barcelona(path, now);
        } else if (host.equals("rt.data.gov.hk") && path.equals("/v1/transport/mtr/lrt/getSchedule")) {
            body = lightRail(q, now);
        } else if (host.equals("resource.data.one.gov.hk") && path.equals("/td/speedmap.xml")) {
            body = speedMap(now);
        }
        if (body != null) {
            send(ex, 200, body);
            return;
        }
        Path file = dataDir.resolve(host + path).normalize();
        if (file.startsWith(dataDir) && Files.isRegularFile(file)) {
            byte[] b = Files.readAllBytes(file);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        } else {
            send(ex, 404, "not found: " + host + path);
        }
    }

    // ---- MTA Bus Time: SIRI VehicleMonitoring, JSON ----
    String siri(Map<String, String> q, Instant now) throws java.io.IOException {
        String line = q.getOrDefault("LineRef", "");
        String route = line.substring(line.indexOf('_') + 1);
        boolean withCalls = "calls".equals(q.get("VehicleMonitoringDetailLevel"));
        DateTimeFormatter f = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.of("America/New_York"));
        List<Call> calls = calls("nyc");
        StringBuilder sb = new StringBuilder();
        for (Call next : nextStops(calls, route)) {
            StringBuilder onward = new StringBuilder();
            for (Call c : upcoming(calls, route, null)) {
                if (withCalls && c.vehicle.equals(next.vehicle)) {
                    sep(onward).append("{\"StopPointRef\":" + str(c.stop) + ",\"ExpectedArrivalTime\":"
                        + str(f.format(now.plusSeconds(60L * c.minutes))) + "}");
                }
            }
            sep(sb).append("{\"RecordedAtTime\":" + str(f.format(now)) + ",\"MonitoredVehicleJourney\":{\"LineRef\":" + str(line)
                + ",\"DirectionRef\":" + str("" + next.dir) + ",\"DestinationName\":" + str(next.dest)
                + ",\"VehicleRef\":" + str("MTA NYCT_" + next.vehicle) + ",\"VehicleLocation\":{\"Longitude\":" + next.lon
                + ",\"Latitude\":" + next.lat + "},\"Bearing\":0.0,\"MonitoredCall\":{\"StopPointRef\":" + str(next.stop)
                + ",\"ExpectedArrivalTime\":" + str(f.format(now.plusSeconds(60L * next.minutes))) + "},\"OnwardCalls\":"
                + (withCalls ? "{\"OnwardCall\":[" + onward + "]}" : "{}") + "}}");
        }
        return "{\"Siri\":{\"ServiceDelivery\":{\"ResponseTimestamp\":" + str(f.format(now))
            + ",\"VehicleMonitoringDelivery\":[{\"VehicleActivity\":[" + sb + "]}]}}}";
    }

    // ---- WMATA: NextBusService jPredictions, Bus jBusPositions, StationPrediction GetPrediction ----
    String wmata(String path, Map<String, String> q, Instant now) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        if (path.endsWith("/jPredictions")) {
            String stop = q.getOrDefault("StopID", "");
            for (Call c : upcoming(calls("wdc"), null, stop)) {
                sep(sb).append("{\"RouteID\":" + str(c.route) + ",\"DirectionText\":" + str("To " + c.dest)
                    + ",\"DirectionNum\":" + str("" + c.dir) + ",\"Minutes\":" + c.minutes + ",\"VehicleID\":" + str(c.vehicle)
                    + ",\"TripID\":" + str(c.vehicle + "01") + "}");
            }
            return "{\"StopName\":" + str(name("wdc", stop)) + ",\"Predictions\":[" + sb + "]}";
        }
        if (path.endsWith("/jBusPositions")) {
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneId.of("America/New_York"));
            for (Call c : nextStops(calls("wdc"), q.getOrDefault("RouteID", ""))) {
                sep(sb).append("{\"VehicleID\":" + str(c.vehicle) + ",\"Lat\":" + c.lat + ",\"Lon\":" + c.lon
                    + ",\"Deviation\":0.0,\"DateTime\":" + str(f.format(now)) + ",\"TripID\":" + str(c.vehicle + "01")
                    + ",\"RouteID\":" + str(c.route) + ",\"DirectionNum\":" + c.dir + ",\"DirectionText\":" + str("To " + c.dest)
                    + ",\"TripHeadsign\":" + str(c.dest) + "}");
            }
            return "{\"BusPositions\":[" + sb + "]}";
        }
        if (path.contains("/GetPrediction/")) {
            List<String> codes = list(path.substring(path.lastIndexOf('/') + 1));
            for (Call c : upcoming(calls("wdt"), null, null)) {
                if (codes.contains(c.stop) || codes.contains("All")) {
                    sep(sb).append(obj("Car", "6", "Destination", c.dest, "DestinationCode", "", "DestinationName", c.dest,
                        "Group", "" + (c.dir + 1), "Line", c.route, "LocationCode", c.stop, "LocationName", name("wdt", c.stop),
                        "Min", c.minutes == 0 ? "ARR" : "" + c.minutes));
                }
            }
            return "{\"Trains\":[" + sb + "]}";
        }
        return null;
    }

    // ---- OC Transpo: GetNextTripsForStop v2.0, JSON ----
    String ottawa(Map<String, String> q, Instant now) throws java.io.IOException {
        String stop = q.getOrDefault("stopNo", ""), route = q.getOrDefault("routeNo", "");
        Map<Integer, StringBuilder> byDir = new LinkedHashMap<>();
        Map<Integer, String> dest = new HashMap<>();
        for (Call c : upcoming(calls("oct"), route, stop)) {
            sep(byDir.computeIfAbsent(c.dir, d -> new StringBuilder())).append(obj("TripDestination", c.dest,
                "TripStartTime", "", "AdjustedScheduleTime", "" + c.minutes, "AdjustmentAge", "0.5", "BusType", "",
                "Latitude", "" + c.lat, "Longitude", "" + c.lon, "GPSSpeed", ""));
            dest.put(c.dir, c.dest);
        }
        String time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.of("America/Toronto")).format(now);
        StringBuilder dirs = new StringBuilder();
        for (Map.Entry<Integer, StringBuilder> e : byDir.entrySet()) {
            sep(dirs).append("{\"RouteNo\":" + str(route) + ",\"RouteLabel\":" + str(dest.get(e.getKey()))
                + ",\"Direction\":\"\",\"Error\":\"\",\"RequestProcessingTime\":" + str(time)
                + ",\"Trips\":{\"Trip\":[" + e.getValue() + "]}}");
        }
        String routeDirection = byDir.size() == 1 ? dirs.toString() : "[" + dirs + "]";
        return "{\"GetNextTripsForStopResult\":{\"StopNo\":" + str(stop) + ",\"StopLabel\":" + str(name("oct", stop))
            + ",\"Error\":\"\",\"Route\":{\"RouteDirection\":" + routeDirection + "}}}";
    }

    // ---- TfL unified API: /Line/{ids}/Arrivals and /StopPoint/{id}/Arrivals ----
    String london(String path, Instant now) throws java.io.IOException {
        String[] p = path.substring(1).split("/");
        List<String> lines = p[0].equals("Line") ? list(p[1].toLowerCase()) : new ArrayList<>();
        String stop = p[0].equals("StopPoint") ? p[1] : null;
        StringBuilder sb = new StringBuilder();
        for (Call c : upcoming(calls("lon"), null, stop)) {
            if (stop == null && !lines.contains(c.route)) {
                continue;
            }
            sep(sb).append("{\"$type\":\"Tfl.Api.Presentation.Entities.Prediction, Tfl.Api.Presentation.Entities\","
                + "\"id\":" + str(c.vehicle + c.stop) + ",\"operationType\":1,\"vehicleId\":" + str(c.vehicle)
                + ",\"naptanId\":" + str(c.stop) + ",\"stationName\":" + str(name("lon", c.stop)) + ",\"lineId\":" + str(c.route)
                + ",\"lineName\":" + str(c.route) + ",\"platformName\":\"\",\"direction\":" + str(c.dir == 0 ? "outbound" : "inbound")
                + ",\"destinationName\":" + str(c.dest) + ",\"timestamp\":" + str(now.toString())
                + ",\"timeToStation\":" + (60 * c.minutes) + ",\"currentLocation\":\"\",\"towards\":" + str(c.dest)
                + ",\"expectedArrival\":" + str(now.plusSeconds(60L * c.minutes).toString())
                + ",\"modeName\":" + str(c.route.matches("[a-z-]+") ? "tube" : "bus") + "}");
        }
        return "[" + sb + "]";
    }

    // ---- Tisseo API v2: stops_schedules.json by stop point and line ----
    String toulouse(Map<String, String> q, Instant now) throws java.io.IOException {
        String stopPoint = q.getOrDefault("stopPointId", ""), line = q.getOrDefault("lineId", "");
        int number = Integer.parseInt(q.getOrDefault("number", "10"));
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Europe/Paris"));
        StringBuilder sb = new StringBuilder();
        String stop = stopPoint.substring(stopPoint.indexOf(':') + 1), route = line.substring(line.indexOf(':') + 1);
        List<Call> found = upcoming(calls("tou"), line.isEmpty() ? null : route, stop);
        for (Call c : found.subList(0, Math.min(number, found.size()))) {
            sep(sb).append("{\"dateTime\":" + str(f.format(now.plusSeconds(60L * c.minutes))) + ",\"realTime\":\"yes\""
                + ",\"destination\":[" + obj("cityName", "TOULOUSE", "id", "stop_area:" + c.dest.hashCode(), "name", c.dest)
                + "],\"line\":" + obj("id", "line:" + c.route, "shortName", c.route, "name", c.dest, "network", "Tisseo") + "}");
        }
        return "{\"departures\":{\"stop\":" + obj("id", stopPoint, "name", name("tou", stop)) + ",\"departure\":[" + sb + "]},"
            + "\"expirationDate\":" + str(f.format(now.plusSeconds(60))) + "}";
    }

    // ---- TMB iBus: /v1/ibus/lines/{line}/stops/{stop} ----
    String barcelona(String path, Instant now) throws java.io.IOException {
        String[] p = path.split("/");
        if (p.length < 7) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Call c : upcoming(calls("bar"), p[4], p[6])) {
            sep(sb).append("{\"routeId\":" + str(c.route + c.dir) + ",\"line\":" + str(c.route) + ",\"text-ca\":"
                + str(c.minutes == 0 ? "imminent" : c.minutes + " min") + ",\"t-in-s\":" + (60 * c.minutes)
                + ",\"destination\":" + str(c.dest) + ",\"t-in-min\":" + c.minutes + "}");
        }
        return "{\"status\":\"success\",\"data\":{\"ibus\":[" + sb + "]}}";
    }

    // ---- MTR Light Rail next train: getSchedule?station_id= ----
    String lightRail(Map<String, String> q, Instant now) throws java.io.IOException {
        String station = q.getOrDefault("station_id", "");
        Map<Integer, StringBuilder> platforms = new TreeMap<>();
        for (Call c : upcoming(calls("hkl"), null, station)) {
            String[] dest = (c.dest + "|" + c.dest).split("\\|");
            sep(platforms.computeIfAbsent(c.dir + 1, k -> new StringBuilder())).append("{\"train_length\":2,"
                + "\"arrival_departure\":\"A\",\"dest_en\":" + str(dest[0]) + ",\"dest_ch\":" + str(dest[1])
                + ",\"time_en\":" + str(c.minutes == 0 ? "Arriving" : c.minutes + " min")
                + ",\"time_ch\":" + str(c.minutes == 0 ? "\u6b63\u5728\u62b5\u9054" : c.minutes + " \u5206\u9418")
                + ",\"route_no\":" + str(c.route) + ",\"stop\":0}");
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, StringBuilder> e : platforms.entrySet()) {
            sep(sb).append("{\"platform_id\":" + e.getKey() + ",\"route_list\":[" + e.getValue() + "]}");
        }
        String time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Asia/Hong_Kong")).format(now);
        return "{\"status\":1,\"system_time\":" + str(time) + ",\"platform_list\":[" + sb + "]}";
    }

    // ---- Transport Department traffic speed map, XML ----
    String speedMap(Instant now) throws java.io.IOException {
        String time = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneId.of("Asia/Hong_Kong")).format(now);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jtis_speedlist xmlns=\"http://data.one.gov.hk/td\">\n");
        for (String line : Files.readAllLines(dataDir.resolve("citytransit-b/speedmap.txt"))) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("link")) {
                sb.append("<jtis_speedmap><LINK_ID>" + w[1] + "</LINK_ID><REGION>" + w[2] + "</REGION><ROAD_TYPE>" + w[3].replace('_', ' ')
                    + "</ROAD_TYPE><ROAD_SATURATION_LEVEL>" + w[4].replace('_', ' ') + "</ROAD_SATURATION_LEVEL><TRAFFIC_SPEED>" + w[5]
                    + "</TRAFFIC_SPEED><CAPTURE_DATE>" + time + "</CAPTURE_DATE></jtis_speedmap>\n");
            }
        }
        return sb.append("</jtis_speedlist>\n").toString();
    }

    // ---- the timetable model ----
    List<Call> calls(String city) throws java.io.IOException {
        Map<String, String[]> stops = new HashMap<>();
        List<Call> calls = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve("citytransit-b/" + city + ".txt"))) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("stops")) {
                stops.put(w[1] + " " + w[2], Arrays.copyOfRange(w, 3, w.length));
            } else if (w[0].equals("bus")) {
                String[] s = stops.get(w[1] + " " + w[2]);
                String dest = name(city, s[s.length - 1].split(",")[0]);
                for (int i = 0; i < s.length; i++) {
                    String[] p = s[i].split(",");
                    Call c = new Call();
                    c.route = w[1];
                    c.dir = Integer.parseInt(w[2]);
                    c.vehicle = w[3];
                    c.minutes = Integer.parseInt(w[4]) + GAP * i;
                    c.stop = p[0];
                    c.lat = Double.parseDouble(p[1]);
                    c.lon = Double.parseDouble(p[2]);
                    c.dest = dest;
                    calls.add(c);
                }
            }
        }
        return calls;
    }

    /** The name line of the stop, or the stop code when it has none. */
    String name(String city, String stop) throws java.io.IOException {
        for (String line : Files.readAllLines(dataDir.resolve("citytransit-b/" + city + ".txt"))) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].equals("name") && w[1].equals(stop)) {
                return w[2];
            }
        }
        return stop;
    }

    /** The calls still ahead, soonest first; route or stop null means any. */
    static List<Call> upcoming(List<Call> calls, String route, String stop) {
        List<Call> found = new ArrayList<>();
        for (Call c : calls) {
            if (c.minutes >= 0 && (route == null || c.route.equals(route)) && (stop == null || c.stop.equals(stop))) {
                found.add(c);
            }
        }
        found.sort(Comparator.comparingInt(c -> c.minutes));
        return found;
    }

    /** Each vehicle's next stop (its first call still ahead) on the route. */
    static List<Call> nextStops(List<Call> calls, String route) {
        Map<String, Call> next = new LinkedHashMap<>();
        for (Call c : upcoming(calls, route, null)) {
            next.putIfAbsent(c.vehicle, c);
        }
        return new ArrayList<>(next.values());
    }

    // ---- small helpers ----
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    static List<String> list(String s) {
        return s == null || s.isEmpty() ? new ArrayList<>() : Arrays.asList(s.split(","));
    }

    static StringBuilder sep(StringBuilder sb) {
        return sb.length() > 0 ? sb.append(",") : sb;
    }

    /** A JSON object of string values from name, value pairs. */
    static String obj(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i > 0 ? "," : "").append(str(kv[i])).append(":").append(str(kv[i + 1]));
        }
        return sb.append("}").toString();
    }

    static String str(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int code, String text) throws java.io.IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") || text.startsWith("[") ? "application/json"
            : text.startsWith("<") ? "text/xml" : "text/plain");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
