// Stand-in for the real-time services that Pd's part-A fetchers ask: CTA Bus Tracker and Train
// Tracker (Chicago), Transport for Edinburgh open data, LTA DataMall bus arrivals (Singapore),
// TriMet vehicles (Portland), Dublin RTPI, STIB open data waiting times (Brussels), Transport for
// NSW departure monitor (Sydney) and TheBus arrivals (Honolulu). It is none of those services: it
// answers their requests in their formats, computed from the small timetables in
// stubs/data/citytransit-a/<city>.txt (see README.txt there) and the time of the request.
// Paths of these hosts that it does not answer are served from stubs/data/<host>/ as usual.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CityTransitA implements HttpHandler {
    public static String[] HOSTS = {"www.ctabustracker.com", "lapi.transitchicago.com", "tfe-opendata.com",
        "datamall2.mytransport.sg", "developer.trimet.org", "data.smartdublin.ie", "data.dublinked.ie",
        "data.stib-mivb.brussels", "api.transport.nsw.gov.au", "api.thebus.org"};
    static final int GAP = 2;

    private final Path dataDir;

    public CityTransitA(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** A vehicle's call at one stop of its route direction. */
    static class Call {
        String route, stop, vehicle;
        int dir, index, minutes;
        double lat, lon;
    }

    public void handle(HttpExchange ex) throws java.io.IOException {
        String[] parts = ex.getRequestURI().getPath().substring(1).split("/", 2);
        String host = parts[0], path = "/" + (parts.length > 1 ? parts[1] : "");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Instant now = Instant.now();
        String body = null;
        if (host.equals("www.ctabustracker.com")) {
            body = ctaBus(path, q, now);
        } else if (host.equals("lapi.transitchicago.com") && path.endsWith("ttarrivals.aspx")) {
            body = ctaTrain(q, now);
        } else if (host.equals("tfe-opendata.com")) {
            body = edinburgh(path, now);
        } else if (host.equals("datamall2.mytransport.sg") && path.endsWith("/BusArrival")) {
            String key = ex.getRequestHeaders().getFirst("AccountKey");
            if (key == null || key.isEmpty()) {
                send(ex, 401, "{\"fault\":\"Unauthorized\"}");
                return;
            }
            body = singapore(q, now);
        } else if (host.equals("developer.trimet.org") && path.startsWith("/ws/v2/vehicles")) {
            body = portland(q, now);
        } else if (host.startsWith("data.") && path.endsWith("/realtimebusinformation")) {
            body = dublin(q, now);
        } else if (host.equals("data.stib-mivb.brussels") && path.contains("waiting-time-rt-production")) {
            body = brussels(q, now);
        } else if (host.equals("api.transport.nsw.gov.au") && path.startsWith("/v1/tp/departure_mon")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("apikey ") || auth.length() <= 7) {
                send(ex, 401, "{\"ErrorDetails\":{\"Message\":\"The calling application is unauthenticated.\"}}");
                return;
            }
            body = sydney(q, now);
        } else if (host.equals("api.thebus.org") && path.startsWith("/arrivalsJSON")) {
            body = honolulu(q, now);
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

    // ---- CTA Bus Tracker v2: getpredictions and getvehicles, JSON ----
    String ctaBus(String path, Map<String, String> q, Instant now) throws java.io.IOException {
        if (q.getOrDefault("key", "").isEmpty()) {
            return "{\"bustime-response\":{\"error\":[{\"msg\":\"No API access permitted\"}]}}";
        }
        List<Call> calls = calls("cta");
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm").withZone(ZoneId.of("America/Chicago"));
        StringBuilder sb = new StringBuilder();
        if (path.endsWith("/getvehicles")) {
            for (Call c : nextStops(calls, q.get("rt"))) {
                sep(sb).append(obj("vid", c.vehicle, "tmstmp", f.format(now), "lat", "" + c.lat, "lon", "" + c.lon,
                    "hdg", "0", "rt", c.route, "des", "", "zone", ""));
            }
            if (sb.length() == 0) {
                return "{\"bustime-response\":{\"error\":[{\"rt\":" + str(q.get("rt")) + ",\"msg\":\"No data found for parameter\"}]}}";
            }
            return "{\"bustime-response\":{\"vehicle\":[" + sb + "]}}";
        }
        List<String> stops = list(q.get("stpid")), vids = list(q.get("vid"));
        int top = Integer.parseInt(q.getOrDefault("top", "99"));
        List<Call> found = new ArrayList<>();
        for (Call c : upcoming(calls, q.get("rt"), null)) {
            if ((stops.isEmpty() || stops.contains(c.stop)) && (vids.isEmpty() || vids.contains(c.vehicle))) {
                found.add(c);
            }
        }
        for (Call c : found.subList(0, Math.min(top, found.size()))) {
            sep(sb).append(obj("tmstmp", f.format(now), "typ", "A", "stpnm", "", "stpid", c.stop, "vid", c.vehicle,
                "rt", c.route, "rtdir", c.dir == 0 ? "Northbound" : "Southbound", "des", "",
                "prdtm", f.format(now.plusSeconds(60L * c.minutes)), "prdctdn", c.minutes == 0 ? "DUE" : "" + c.minutes, "zone", ""));
        }
        if (sb.length() == 0) {
            return "{\"bustime-response\":{\"error\":[{\"msg\":\"No data found for parameter\"}]}}";
        }
        return "{\"bustime-response\":{\"prd\":[" + sb + "]}}";
    }

    // ---- CTA Train Tracker: ttarrivals.aspx, outputType=JSON ----
    String ctaTrain(Map<String, String> q, Instant now) throws java.io.IOException {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneId.of("America/Chicago"));
        if (q.getOrDefault("key", "").isEmpty()) {
            return "{\"ctatt\":{\"tmst\":\"" + f.format(now) + "\",\"errCd\":\"101\",\"errNm\":\"Invalid API key.\"}}";
        }
        StringBuilder sb = new StringBuilder();
        for (Call c : upcoming(calls("cta"), q.get("rt"), q.get("stpid"))) {
            sep(sb).append(obj("staId", "4" + c.stop.substring(1), "stpId", c.stop, "staNm", "", "stpDe", "", "rn", c.vehicle,
                "rt", c.route, "destNm", "", "trDr", c.dir == 0 ? "5" : "1", "prdt", f.format(now),
                "arrT", f.format(now.plusSeconds(60L * c.minutes)), "isApp", c.minutes <= 1 ? "1" : "0", "isSch", "0",
                "isDly", "0", "isFlt", "0", "lat", "" + c.lat, "lon", "" + c.lon, "heading", "0"));
        }
        return "{\"ctatt\":{\"tmst\":\"" + f.format(now) + "\",\"errCd\":\"0\",\"errNm\":null,\"eta\":[" + sb + "]}}";
    }

    // ---- Transport for Edinburgh open data v1: live_bus_times, timetables, journeys, vehicle_locations ----
    String edinburgh(String path, Instant now) throws java.io.IOException {
        List<Call> calls = calls("edb");
        ZonedDateTime local = now.atZone(ZoneId.of("Europe/London"));
        int day = local.getDayOfWeek() == DayOfWeek.SATURDAY ? 5 : local.getDayOfWeek() == DayOfWeek.SUNDAY ? 6 : 1;
        String arg = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder sb = new StringBuilder();
        if (path.startsWith("/api/v1/live_bus_times/")) {
            Map<String, StringBuilder> byRoute = new LinkedHashMap<>();
            for (Call c : upcoming(calls, null, arg)) {
                long t = now.getEpochSecond() + 60L * c.minutes;
                sep(byRoute.computeIfAbsent(c.route, k -> new StringBuilder())).append("{\"sms\":" + str(c.stop)
                    + ",\"routeName\":" + str(c.route) + ",\"destination\":\"\",\"tripId\":\"" + c.vehicle + c.dir
                    + "\",\"vehicleId\":" + str(c.vehicle) + ",\"stopSequence\":" + (c.index + 1)
                    + ",\"isTerminatingHere\":false,\"departureTimeUnix\":" + t + ",\"departureTime\":"
                    + str(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochSecond(t).atZone(ZoneId.of("Europe/London"))))
                    + ",\"isLive\":true,\"isDiverted\":false,\"stopPoint\":null}");
            }
            for (Map.Entry<String, StringBuilder> e : byRoute.entrySet()) {
                sep(sb).append("{\"routeName\":" + str(e.getKey()) + ",\"departures\":[" + e.getValue() + "]}");
            }
            return "[" + sb + "]";
        }
        if (path.startsWith("/api/v1/timetables/")) {
            for (Call c : upcoming(calls, null, arg)) {
                sep(sb).append("{\"service_name\":" + str(c.route) + ",\"time\":" + str(hmm(local, c.minutes))
                    + ",\"destination\":\"\",\"day\":" + day + ",\"note_id\":null,\"valid_from\":1414886400}");
            }
            return "{\"stop_id\":" + arg + ",\"stop_name\":\"\",\"departures\":[" + sb + "]}";
        }
        if (path.startsWith("/api/v1/journeys/")) {
            Map<String, StringBuilder> byVehicle = new LinkedHashMap<>();
            for (Call c : calls) {
                if (c.route.equals(arg)) {
                    sep(byVehicle.computeIfAbsent(c.vehicle + " " + c.dir, k -> new StringBuilder())).append(
                        "{\"stop_id\":" + c.stop + ",\"time\":" + str(hmm(local, c.minutes)) + ",\"timing_point\":false}");
                }
            }
            for (Map.Entry<String, StringBuilder> e : byVehicle.entrySet()) {
                sep(sb).append("{\"direction\":" + str(e.getKey().endsWith(" 0") ? "Outbound" : "Inbound")
                    + ",\"destination\":\"\",\"day\":" + day + ",\"note_id\":null,\"valid_from\":1414886400,\"departures\":["
                    + e.getValue() + "]}");
            }
            return "{\"service_name\":" + str(arg) + ",\"journeys\":[" + sb + "]}";
        }
        if (path.startsWith("/api/v1/vehicle_locations")) {
            for (Call c : nextStops(calls, null)) {
                sb.append(sb.length() > 0 ? "," : "").append("{\"vehicle_id\":" + str(c.vehicle) + ",\"last_gps_fix\":"
                    + now.getEpochSecond() + ",\"latitude\":" + c.lat + ",\"longitude\":" + c.lon
                    + ",\"speed\":0,\"heading\":0,\"service_name\":" + str(c.route) + ",\"destination\":\"\",\"journey_id\":\"\""
                    + ",\"next_stop_id\":" + str(c.stop) + ",\"vehicle_type\":\"bus\"}");
            }
            return "{\"last_updated\":" + now.getEpochSecond() + ",\"vehicles\":[" + sb + "]}";
        }
        return null;
    }

    /** Local clock time minutes from now as H:MM; past midnight the hour goes on (24:03). */
    static String hmm(ZonedDateTime local, int minutes) {
        int m = local.getHour() * 60 + local.getMinute() + minutes;
        return (m / 60) + ":" + String.format("%02d", m % 60);
    }

    // ---- LTA DataMall v3 BusArrival ----
    String singapore(Map<String, String> q, Instant now) throws java.io.IOException {
        String stop = q.getOrDefault("BusStopCode", "");
        Map<String, List<Call>> byRoute = new LinkedHashMap<>();
        for (Call c : upcoming(calls("sin"), q.get("ServiceNo"), stop)) {
            byRoute.computeIfAbsent(c.route, k -> new ArrayList<>()).add(c);
        }
        String[] loads = {"SEA", "SDA", "LSD"};
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<Call>> e : byRoute.entrySet()) {
            sep(sb).append("{\"ServiceNo\":" + str(e.getKey()) + ",\"Operator\":\"SBST\"");
            for (int i = 0; i < 3; i++) {
                Call c = i < e.getValue().size() ? e.getValue().get(i) : null;
                String t = c == null ? "" : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                    now.plusSeconds(60L * c.minutes).atZone(ZoneId.of("Asia/Singapore")).withNano(0));
                sb.append(",\"NextBus" + (i == 0 ? "" : "" + (i + 1)) + "\":{\"OriginCode\":\"\",\"DestinationCode\":\"\","
                    + "\"EstimatedArrival\":" + str(t) + ",\"Monitored\":" + (c == null ? 0 : 1)
                    + ",\"Latitude\":" + str(c == null ? "" : "" + c.lat) + ",\"Longitude\":" + str(c == null ? "" : "" + c.lon)
                    + ",\"VisitNumber\":" + str(c == null ? "" : "1") + ",\"Load\":" + str(c == null ? "" : loads[i])
                    + ",\"Feature\":" + str(c == null ? "" : "WAB") + ",\"Type\":" + str(c == null ? "" : "SD") + "}");
            }
            sb.append("}");
        }
        return "{\"odata.metadata\":\"https://datamall2.mytransport.sg/ltaodataservice/v3/BusArrival\",\"BusStopCode\":"
            + str(stop) + ",\"Services\":[" + sb + "]}";
    }

    // ---- TriMet web services v2: vehicles ----
    String portland(Map<String, String> q, Instant now) throws java.io.IOException {
        if (q.getOrDefault("appID", "").isEmpty()) {
            return "{\"resultSet\":{\"error\":{\"content\":\"Must supply a valid appID.\"}}}";
        }
        List<Call> calls = calls("por");
        StringBuilder sb = new StringBuilder();
        for (String route : list(q.get("routes"))) {
            for (Call c : nextStops(calls, route)) {
                String last = null;
                for (Call p : calls) {
                    if (p.vehicle.equals(c.vehicle) && p.index == c.index - 1) {
                        last = p.stop;
                    }
                }
                sep(sb).append("{\"vehicleID\":" + c.vehicle + ",\"routeNumber\":" + c.route + ",\"direction\":" + c.dir
                    + ",\"latitude\":" + c.lat + ",\"longitude\":" + c.lon + ",\"nextLocID\":" + c.stop + ",\"lastLocID\":" + last
                    + ",\"nextStopSeq\":" + (c.index + 1) + ",\"bearing\":0,\"delay\":0,\"type\":\"bus\",\"signMessage\":\"\""
                    + ",\"time\":" + now.toEpochMilli() + "}");
            }
        }
        return "{\"resultSet\":{\"queryTime\":" + now.toEpochMilli() + ",\"vehicle\":[" + sb + "]}}";
    }

    // ---- Dublin RTPI: realtimebusinformation, format=json ----
    String dublin(Map<String, String> q, Instant now) throws java.io.IOException {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneId.of("Europe/Dublin"));
        String stop = q.getOrDefault("stopid", "");
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Call c : upcoming(calls("dub"), q.get("routeid"), stop)) {
            String t = f.format(now.plusSeconds(60L * c.minutes));
            String due = c.minutes == 0 ? "Due" : "" + c.minutes;
            sep(sb).append(obj("arrivaldatetime", t, "duetime", due, "departuredatetime", t, "departureduetime", due,
                "destination", "", "origin", "", "direction", c.dir == 0 ? "Outbound" : "Inbound",
                "operator", c.route.equals("101") ? "BE" : "bac", "route", c.route, "monitored", "true"));
            n++;
        }
        return "{\"errorcode\":\"" + (n == 0 ? "1" : "0") + "\",\"errormessage\":\"" + (n == 0 ? "No Results" : "")
            + "\",\"numberofresults\":" + n + ",\"stopid\":" + str(stop) + ",\"timestamp\":" + str(f.format(now))
            + ",\"results\":[" + sb + "]}";
    }

    // ---- STIB open data (Opendatasoft explore v2.1): waiting-time-rt-production records ----
    String brussels(Map<String, String> q, Instant now) throws java.io.IOException {
        String refine = q.getOrDefault("refine", "");
        String point = refine.startsWith("pointid:") ? refine.substring(8) : "";
        Map<String, StringBuilder> byLine = new LinkedHashMap<>();
        for (Call c : upcoming(calls("bru"), null, point)) {
            String t = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(now.plusSeconds(60L * c.minutes)
                .atZone(ZoneId.of("Europe/Brussels")).withNano(0));
            sep(byLine.computeIfAbsent(c.route, k -> new StringBuilder())).append(
                "{\"destination\": {\"fr\": \"\", \"nl\": \"\"}, \"expectedArrivalTime\": \"" + t + "\", \"lineId\": \"" + c.route + "\"}");
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, StringBuilder> e : byLine.entrySet()) {
            sep(sb).append("{\"pointid\":" + str(point) + ",\"lineid\":" + str(e.getKey()) + ",\"passingtimes\":"
                + str("[" + e.getValue() + "]") + "}");
        }
        return "{\"total_count\":" + byLine.size() + ",\"results\":[" + sb + "]}";
    }

    // ---- Transport for NSW trip planner: departure_mon, outputFormat=rapidJSON ----
    String sydney(Map<String, String> q, Instant now) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        for (Call c : upcoming(calls("syd"), null, q.getOrDefault("name_dm", ""))) {
            String t = DateTimeFormatter.ISO_INSTANT.format(now.plusSeconds(60L * c.minutes).truncatedTo(java.time.temporal.ChronoUnit.SECONDS));
            sep(sb).append("{\"location\":{\"id\":" + str(c.stop) + ",\"name\":\"\",\"type\":\"platform\",\"coord\":[" + c.lat
                + "," + c.lon + "]},\"departureTimePlanned\":" + str(t) + ",\"departureTimeEstimated\":" + str(t)
                + ",\"isRealtimeControlled\":true,\"transportation\":{\"id\":\"nsw:" + c.route + "\",\"number\":" + str(c.route)
                + ",\"disassembledName\":" + str(c.route) + ",\"destination\":{\"name\":\"\"}}}");
        }
        return "{\"version\":\"10.2.1.42\",\"systemMessages\":[],\"stopEvents\":[" + sb + "]}";
    }

    // ---- TheBus (Honolulu) API: arrivalsJSON ----
    String honolulu(Map<String, String> q, Instant now) throws java.io.IOException {
        if (q.getOrDefault("key", "").isEmpty()) {
            return "{\"errorMessage\":\"Invalid or unspecified API key\"}";
        }
        ZoneId hi = ZoneId.of("Pacific/Honolulu");
        String stop = q.getOrDefault("stop", "");
        List<Call> calls = calls("hon");
        StringBuilder sb = new StringBuilder();
        for (Call c : upcoming(calls, null, stop)) {
            ZonedDateTime t = now.plusSeconds(60L * c.minutes).atZone(hi);
            Call at = nextStop(calls, c.vehicle);
            sep(sb).append(obj("id", c.vehicle + c.stop, "trip", c.vehicle, "route", c.route, "headsign", "",
                "vehicle", c.vehicle, "direction", c.dir == 0 ? "East" : "West",
                "stopTime", DateTimeFormatter.ofPattern("h:mm a", Locale.US).format(t),
                "date", DateTimeFormatter.ofPattern("M/d/yyyy").format(t), "estimated", "1",
                "longitude", "" + at.lon, "latitude", "" + at.lat, "shape", "", "canceled", "0"));
        }
        return "{\"stop\":" + str(stop) + ",\"timestamp\":" + str(DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US)
            .format(now.atZone(hi))) + ",\"arrivals\":[" + sb + "]}";
    }

    // ---- the timetable model ----
    List<Call> calls(String city) throws java.io.IOException {
        Map<String, String[]> stops = new HashMap<>();
        List<Call> calls = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve("citytransit-a/" + city + ".txt"))) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("stops")) {
                stops.put(w[1] + " " + w[2], Arrays.copyOfRange(w, 3, w.length));
            } else if (w[0].equals("bus")) {
                String[] s = stops.get(w[1] + " " + w[2]);
                for (int i = 0; i < s.length; i++) {
                    String[] p = s[i].split(",");
                    Call c = new Call();
                    c.route = w[1];
                    c.dir = Integer.parseInt(w[2]);
                    c.vehicle = w[3];
                    c.minutes = Integer.parseInt(w[4]) + GAP * i;
                    c.index = i;
                    c.stop = p[0];
                    c.lat = Double.parseDouble(p[1]);
                    c.lon = Double.parseDouble(p[2]);
                    calls.add(c);
                }
            }
        }
        return calls;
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

    /** Each vehicle's next stop (its first call still ahead), on the route or on any route when null. */
    static List<Call> nextStops(List<Call> calls, String route) {
        Map<String, Call> next = new LinkedHashMap<>();
        for (Call c : upcoming(calls, route, null)) {
            next.putIfAbsent(c.vehicle, c);
        }
        return new ArrayList<>(next.values());
    }

    static Call nextStop(List<Call> calls, String vehicle) {
        for (Call c : nextStops(calls, null)) {
            if (c.vehicle.equals(vehicle)) {
                return c;
            }
        }
        return null;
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
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
