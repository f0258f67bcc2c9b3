// Stand-in for the real-time services that some of Pd's fetchers ask: CTA Bus Tracker and Train
// Tracker (Chicago), Transport for Edinburgh open data, LTA DataMall bus arrivals (Singapore),
// TriMet vehicles (Portland), Dublin RTPI, STIB open data waiting times (Brussels), Transport for
// NSW departure monitor (Sydney) and TheBus arrivals (Honolulu). It is none of those services: it
// answers their requests in their formats, computed from the small timetables in
// stubs/data/citytransit-a/<city>.txt (see README.txt there; read with the timetable model of
// Http.java) and the time of the request. Files of these hosts under stubs/data/<host>/ are served
// by StubServer before this handler is asked; other paths that it does not answer get 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CityTransitA implements HttpHandler {
    public static String[] HOSTS = {"www.ctabustracker.com", "lapi.transitchicago.com", "tfe-opendata.com",
        "datamall2.mytransport.sg", "developer.trimet.org", "data.smartdublin.ie", "data.dublinked.ie",
        "data.stib-mivb.brussels", "api.transport.nsw.gov.au", "api.thebus.org"};

    private final Path dataDir;

    public CityTransitA(Path dataDir) {
        this.dataDir = dataDir;
    }

    public void handle(HttpExchange ex) throws java.io.IOException {
        String[] parts = ex.getRequestURI().getPath().substring(1).split("/", 2);
        String host = parts[0], path = "/" + (parts.length > 1 ? parts[1] : "");
        Map<String, String> q = Http.query(ex.getRequestURI().getRawQuery());
        Instant now = Instant.now();
        String body = null;
        if (host.equals("www.ctabustracker.com")) {
            body = ctaBus(path, q, now);
        } else if (host.equals("lapi.transitchicago.com") && path.endsWith("ttarrivals.aspx")) {
            body = ctaTrain(q, now);
        } else if (host.equals("tfe-opendata.com")) {
            body = edinburgh(path, now);
        } else if (host.equals("datamall2.mytransport.sg") && path.endsWith("/BusArrival")) {
            // Any non-empty AccountKey header passes here, unlike LTA DataMall, which rejects keys
            // it did not issue.
            String key = ex.getRequestHeaders().getFirst("AccountKey");
            if (key == null || key.isEmpty()) {
                Http.send(ex, 401, "{\"fault\":\"Unauthorized\"}");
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
            // Any Authorization value of "apikey " plus at least one more character passes here,
            // where Transport for NSW checks the key itself.
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("apikey ") || auth.length() <= 7) {
                Http.send(ex, 401, "{\"ErrorDetails\":{\"Message\":\"The calling application is unauthenticated.\"}}");
                return;
            }
            body = sydney(q, now);
        } else if (host.equals("api.thebus.org") && path.startsWith("/arrivalsJSON")) {
            body = honolulu(q, now);
        }
        if (body != null) {
            Http.send(ex, 200, body);
            return;
        }
        Http.send(ex, 404, "not found: " + host + path);
    }

    // ---- CTA Bus Tracker v2: getpredictions and getvehicles, JSON ----
    String ctaBus(String path, Map<String, String> q, Instant now) throws java.io.IOException {
        // Only the presence of a key is checked, here and in ctaTrain; the real Bus Tracker and
        // Train Tracker reject keys they did not issue.
        if (q.getOrDefault("key", "").isEmpty()) {
            return "{\"bustime-response\":{\"error\":[{\"msg\":\"No API access permitted\"}]}}";
        }
        List<Http.Call> calls = calls("cta");
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm").withZone(ZoneId.of("America/Chicago"));
        StringBuilder sb = new StringBuilder();
        if (path.endsWith("/getvehicles")) {
            for (Http.Call c : Http.nextStops(calls, q.get("rt"))) {
                // Heading is always 0 and destination empty here, where the real Bus Tracker
                // reports each vehicle's heading and destination.
                Http.sep(sb).append(Http.obj("vid", c.vehicle, "tmstmp", f.format(now), "lat", "" + c.lat, "lon", "" + c.lon,
                    "hdg", "0", "rt", c.route, "des", "", "zone", ""));
            }
            if (sb.length() == 0) {
                return "{\"bustime-response\":{\"error\":[{\"rt\":" + Http.str(q.get("rt")) + ",\"msg\":\"No data found for parameter\"}]}}";
            }
            return "{\"bustime-response\":{\"vehicle\":[" + sb + "]}}";
        }
        List<String> stops = Http.list(q.get("stpid")), vids = Http.list(q.get("vid"));
        int top = Integer.parseInt(q.getOrDefault("top", "99"));
        List<Http.Call> found = new ArrayList<>();
        for (Http.Call c : Http.upcoming(calls, q.get("rt"), null)) {
            if ((stops.isEmpty() || stops.contains(c.stop)) && (vids.isEmpty() || vids.contains(c.vehicle))) {
                found.add(c);
            }
        }
        for (Http.Call c : found.subList(0, Math.min(top, found.size()))) {
            // Stop name and destination stay empty and every prediction has type A, whereas Bus
            // Tracker fills the names and also gives departure predictions.
            Http.sep(sb).append(Http.obj("tmstmp", f.format(now), "typ", "A", "stpnm", "", "stpid", c.stop, "vid", c.vehicle,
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
        for (Http.Call c : Http.upcoming(calls("cta"), q.get("rt"), q.get("stpid"))) {
            // Station name and destination stay empty and the delay and fault flags are always 0,
            // while Train Tracker fills and sets them per train.
            Http.sep(sb).append(Http.obj("staId", "4" + c.stop.substring(1), "stpId", c.stop, "staNm", "", "stpDe", "", "rn", c.vehicle,
                "rt", c.route, "destNm", "", "trDr", c.dir == 0 ? "5" : "1", "prdt", f.format(now),
                "arrT", f.format(now.plusSeconds(60L * c.minutes)), "isApp", c.minutes <= 1 ? "1" : "0", "isSch", "0",
                "isDly", "0", "isFlt", "0", "lat", "" + c.lat, "lon", "" + c.lon, "heading", "0"));
        }
        return "{\"ctatt\":{\"tmst\":\"" + f.format(now) + "\",\"errCd\":\"0\",\"errNm\":null,\"eta\":[" + sb + "]}}";
    }

    // ---- Transport for Edinburgh open data v1: live_bus_times, timetables, journeys, vehicle_locations ----
    String edinburgh(String path, Instant now) throws java.io.IOException {
        List<Http.Call> calls = calls("edb");
        ZonedDateTime local = now.atZone(ZoneId.of("Europe/London"));
        int day = local.getDayOfWeek() == DayOfWeek.SATURDAY ? 5 : local.getDayOfWeek() == DayOfWeek.SUNDAY ? 6 : 1;
        String arg = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder sb = new StringBuilder();
        if (path.startsWith("/api/v1/live_bus_times/")) {
            Map<String, StringBuilder> byRoute = new LinkedHashMap<>();
            for (Http.Call c : Http.upcoming(calls, null, arg)) {
                long t = now.getEpochSecond() + 60L * c.minutes;
                Http.sep(byRoute.computeIfAbsent(c.route, k -> new StringBuilder())).append("{\"sms\":" + Http.str(c.stop)
                    + ",\"routeName\":" + Http.str(c.route) + ",\"destination\":\"\",\"tripId\":\"" + c.vehicle + c.dir
                    + "\",\"vehicleId\":" + Http.str(c.vehicle) + ",\"stopSequence\":" + (c.index + 1)
                    + ",\"isTerminatingHere\":false,\"departureTimeUnix\":" + t + ",\"departureTime\":"
                    + Http.str(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochSecond(t).atZone(ZoneId.of("Europe/London"))))
                    + ",\"isLive\":true,\"isDiverted\":false,\"stopPoint\":null}");
            }
            for (Map.Entry<String, StringBuilder> e : byRoute.entrySet()) {
                Http.sep(sb).append("{\"routeName\":" + Http.str(e.getKey()) + ",\"departures\":[" + e.getValue() + "]}");
            }
            return "[" + sb + "]";
        }
        if (path.startsWith("/api/v1/timetables/")) {
            for (Http.Call c : Http.upcoming(calls, null, arg)) {
                Http.sep(sb).append("{\"service_name\":" + Http.str(c.route) + ",\"time\":" + Http.str(hmm(local, c.minutes))
                    + ",\"destination\":\"\",\"day\":" + day + ",\"note_id\":null,\"valid_from\":1414886400}");
            }
            return "{\"stop_id\":" + arg + ",\"stop_name\":\"\",\"departures\":[" + sb + "]}";
        }
        if (path.startsWith("/api/v1/journeys/")) {
            Map<String, StringBuilder> byVehicle = new LinkedHashMap<>();
            for (Http.Call c : calls) {
                if (c.route.equals(arg)) {
                    Http.sep(byVehicle.computeIfAbsent(c.vehicle + " " + c.dir, k -> new StringBuilder())).append(
                        "{\"stop_id\":" + c.stop + ",\"time\":" + Http.str(hmm(local, c.minutes)) + ",\"timing_point\":false}");
                }
            }
            for (Map.Entry<String, StringBuilder> e : byVehicle.entrySet()) {
                Http.sep(sb).append("{\"direction\":" + Http.str(e.getKey().endsWith(" 0") ? "Outbound" : "Inbound")
                    + ",\"destination\":\"\",\"day\":" + day + ",\"note_id\":null,\"valid_from\":1414886400,\"departures\":["
                    + e.getValue() + "]}");
            }
            return "{\"service_name\":" + Http.str(arg) + ",\"journeys\":[" + sb + "]}";
        }
        if (path.startsWith("/api/v1/vehicle_locations")) {
            for (Http.Call c : Http.nextStops(calls, null)) {
                Http.sep(sb).append("{\"vehicle_id\":" + Http.str(c.vehicle) + ",\"last_gps_fix\":"
                    + now.getEpochSecond() + ",\"latitude\":" + c.lat + ",\"longitude\":" + c.lon
                    + ",\"speed\":0,\"heading\":0,\"service_name\":" + Http.str(c.route) + ",\"destination\":\"\",\"journey_id\":\"\""
                    + ",\"next_stop_id\":" + Http.str(c.stop) + ",\"vehicle_type\":\"bus\"}");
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
        Map<String, List<Http.Call>> byRoute = new LinkedHashMap<>();
        for (Http.Call c : Http.upcoming(calls("sin"), q.get("ServiceNo"), stop)) {
            byRoute.computeIfAbsent(c.route, k -> new ArrayList<>()).add(c);
        }
        String[] loads = {"SEA", "SDA", "LSD"};
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<Http.Call>> e : byRoute.entrySet()) {
            // Operator is always SBST here, where DataMall names each service's own operator.
            Http.sep(sb).append("{\"ServiceNo\":" + Http.str(e.getKey()) + ",\"Operator\":\"SBST\"");
            for (int i = 0; i < 3; i++) {
                Http.Call c = i < e.getValue().size() ? e.getValue().get(i) : null;
                String t = c == null ? "" : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                    now.plusSeconds(60L * c.minutes).atZone(ZoneId.of("Asia/Singapore")).withNano(0));
                // Load is fixed by position (first bus SEA, second SDA, third LSD) and is not
                // measured, unlike DataMall, which reports each bus's crowding.
                sb.append(",\"NextBus" + (i == 0 ? "" : "" + (i + 1)) + "\":{\"OriginCode\":\"\",\"DestinationCode\":\"\","
                    + "\"EstimatedArrival\":" + Http.str(t) + ",\"Monitored\":" + (c == null ? 0 : 1)
                    + ",\"Latitude\":" + Http.str(c == null ? "" : "" + c.lat) + ",\"Longitude\":" + Http.str(c == null ? "" : "" + c.lon)
                    + ",\"VisitNumber\":" + Http.str(c == null ? "" : "1") + ",\"Load\":" + Http.str(c == null ? "" : loads[i])
                    + ",\"Feature\":" + Http.str(c == null ? "" : "WAB") + ",\"Type\":" + Http.str(c == null ? "" : "SD") + "}");
            }
            sb.append("}");
        }
        return "{\"odata.metadata\":\"https://datamall2.mytransport.sg/ltaodataservice/v3/BusArrival\",\"BusStopCode\":"
            + Http.str(stop) + ",\"Services\":[" + sb + "]}";
    }

    // ---- TriMet web services v2: vehicles ----
    String portland(Map<String, String> q, Instant now) throws java.io.IOException {
        // Any non-empty appID is accepted, unlike TriMet, which rejects IDs it did not issue.
        if (q.getOrDefault("appID", "").isEmpty()) {
            return "{\"resultSet\":{\"error\":{\"content\":\"Must supply a valid appID.\"}}}";
        }
        List<Http.Call> calls = calls("por");
        StringBuilder sb = new StringBuilder();
        for (String route : Http.list(q.get("routes"))) {
            for (Http.Call c : Http.nextStops(calls, route)) {
                String last = null;
                for (Http.Call p : calls) {
                    if (p.vehicle.equals(c.vehicle) && p.index == c.index - 1) {
                        last = p.stop;
                    }
                }
                // Bearing and delay are always 0 here, where TriMet reports them per vehicle.
                Http.sep(sb).append("{\"vehicleID\":" + c.vehicle + ",\"routeNumber\":" + c.route + ",\"direction\":" + c.dir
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
        for (Http.Call c : Http.upcoming(calls("dub"), q.get("routeid"), stop)) {
            String t = f.format(now.plusSeconds(60L * c.minutes));
            String due = c.minutes == 0 ? "Due" : "" + c.minutes;
            Http.sep(sb).append(Http.obj("arrivaldatetime", t, "duetime", due, "departuredatetime", t, "departureduetime", due,
                "destination", "", "origin", "", "direction", c.dir == 0 ? "Outbound" : "Inbound",
                "operator", c.route.equals("101") ? "BE" : "bac", "route", c.route, "monitored", "true"));
            n++;
        }
        return "{\"errorcode\":\"" + (n == 0 ? "1" : "0") + "\",\"errormessage\":\"" + (n == 0 ? "No Results" : "")
            + "\",\"numberofresults\":" + n + ",\"stopid\":" + Http.str(stop) + ",\"timestamp\":" + Http.str(f.format(now))
            + ",\"results\":[" + sb + "]}";
    }

    // ---- STIB open data (Opendatasoft explore v2.1): waiting-time-rt-production records ----
    String brussels(Map<String, String> q, Instant now) throws java.io.IOException {
        String refine = q.getOrDefault("refine", "");
        String point = refine.startsWith("pointid:") ? refine.substring(8) : "";
        Map<String, StringBuilder> byLine = new LinkedHashMap<>();
        for (Http.Call c : Http.upcoming(calls("bru"), null, point)) {
            String t = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(now.plusSeconds(60L * c.minutes)
                .atZone(ZoneId.of("Europe/Brussels")).withNano(0));
            Http.sep(byLine.computeIfAbsent(c.route, k -> new StringBuilder())).append(
                "{\"destination\": {\"fr\": \"\", \"nl\": \"\"}, \"expectedArrivalTime\": \"" + t + "\", \"lineId\": \"" + c.route + "\"}");
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, StringBuilder> e : byLine.entrySet()) {
            Http.sep(sb).append("{\"pointid\":" + Http.str(point) + ",\"lineid\":" + Http.str(e.getKey()) + ",\"passingtimes\":"
                + Http.str("[" + e.getValue() + "]") + "}");
        }
        return "{\"total_count\":" + byLine.size() + ",\"results\":[" + sb + "]}";
    }

    // ---- Transport for NSW trip planner: departure_mon, outputFormat=rapidJSON ----
    String sydney(Map<String, String> q, Instant now) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        for (Http.Call c : Http.upcoming(calls("syd"), null, q.getOrDefault("name_dm", ""))) {
            String t = DateTimeFormatter.ISO_INSTANT.format(now.plusSeconds(60L * c.minutes).truncatedTo(java.time.temporal.ChronoUnit.SECONDS));
            Http.sep(sb).append("{\"location\":{\"id\":" + Http.str(c.stop) + ",\"name\":\"\",\"type\":\"platform\",\"coord\":[" + c.lat
                + "," + c.lon + "]},\"departureTimePlanned\":" + Http.str(t) + ",\"departureTimeEstimated\":" + Http.str(t)
                + ",\"isRealtimeControlled\":true,\"transportation\":{\"id\":\"nsw:" + c.route + "\",\"number\":" + Http.str(c.route)
                + ",\"disassembledName\":" + Http.str(c.route) + ",\"destination\":{\"name\":\"\"}}}");
        }
        return "{\"version\":\"10.2.1.42\",\"systemMessages\":[],\"stopEvents\":[" + sb + "]}";
    }

    // ---- TheBus (Honolulu) API: arrivalsJSON ----
    String honolulu(Map<String, String> q, Instant now) throws java.io.IOException {
        // Any non-empty key is accepted, where TheBus checks the key.
        if (q.getOrDefault("key", "").isEmpty()) {
            return "{\"errorMessage\":\"Invalid or unspecified API key\"}";
        }
        ZoneId hi = ZoneId.of("Pacific/Honolulu");
        String stop = q.getOrDefault("stop", "");
        List<Http.Call> calls = calls("hon");
        Map<String, Http.Call> next = new LinkedHashMap<>(); // each vehicle's next stop
        for (Http.Call c : Http.nextStops(calls, null)) {
            next.put(c.vehicle, c);
        }
        StringBuilder sb = new StringBuilder();
        for (Http.Call c : Http.upcoming(calls, null, stop)) {
            ZonedDateTime t = now.plusSeconds(60L * c.minutes).atZone(hi);
            Http.Call at = next.get(c.vehicle);
            // Headsign is always empty here, where TheBus names each trip's headsign.
            Http.sep(sb).append(Http.obj("id", c.vehicle + c.stop, "trip", c.vehicle, "route", c.route, "headsign", "",
                "vehicle", c.vehicle, "direction", c.dir == 0 ? "East" : "West",
                "stopTime", DateTimeFormatter.ofPattern("h:mm a", Locale.US).format(t),
                "date", DateTimeFormatter.ofPattern("M/d/yyyy").format(t), "estimated", "1",
                "longitude", "" + at.lon, "latitude", "" + at.lat, "shape", "", "canceled", "0"));
        }
        return "{\"stop\":" + Http.str(stop) + ",\"timestamp\":" + Http.str(DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US)
            .format(now.atZone(hi))) + ",\"arrivals\":[" + sb + "]}";
    }

    // ---- the city's timetable ----
    List<Http.Call> calls(String city) throws java.io.IOException {
        return Http.timetable(dataDir.resolve("citytransit-a/" + city + ".txt")).calls;
    }
}
