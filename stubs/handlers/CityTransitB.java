// Stand-in for the real-time services that some of Pd's fetchers ask: MTA Bus Time SIRI vehicle
// monitoring (New York), WMATA bus predictions, bus positions and rail predictions (Washington),
// OC Transpo next trips (Ottawa), TfL line and stop arrivals (London), Tisseo stop schedules
// (Toulouse), TMB iBus (Barcelona), MTR Light Rail next train and the Transport Department traffic
// speed map (Hong Kong). It is none of those services: it answers their requests in their formats,
// computed from the small timetables in stubs/data/citytransit-b/<city>.txt (see README.txt there;
// read with the timetable model of Http.java) and the time of the request. Files of these hosts
// under stubs/data/<host>/ are served by StubServer before this handler is asked; other paths that
// it does not answer get 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CityTransitB implements HttpHandler {
    public static String[] HOSTS = {"bustime.mta.info", "api.wmata.com", "api.octranspo1.com", "api.tfl.gov.uk",
        "api.tisseo.fr", "api.tmb.cat", "rt.data.gov.hk", "resource.data.one.gov.hk"};

    private final Path dataDir;

    public CityTransitB(Path dataDir) {
        this.dataDir = dataDir;
    }

    public void handle(HttpExchange ex) throws java.io.IOException {
        String[] parts = ex.getRequestURI().getPath().substring(1).split("/", 2);
        String host = parts[0], path = "/" + (parts.length > 1 ? parts[1] : "");
        Map<String, String> q = Http.query(ex.getRequestURI().getRawQuery());
        Instant now = Instant.now();
        String body = null;
        if (host.equals("bustime.mta.info") && path.equals("/api/siri/vehicle-monitoring.json")) {
            // Any non-empty key passes here, where MTA Bus Time rejects keys it did not issue.
            if (q.getOrDefault("key", "").isEmpty()) {
                Http.send(ex, 403, "{\"Siri\":{\"ServiceDelivery\":{\"VehicleMonitoringDelivery\":[{\"ErrorCondition\":{\"Description\":\"API key required\"}}]}}}");
                return;
            }
            body = siri(q, now);
        } else if (host.equals("api.wmata.com") && path.contains(".svc/json/")) {
            // Only the presence of api_key, as a parameter or a header, is checked; WMATA rejects
            // subscription keys it did not issue.
            if (q.getOrDefault("api_key", "").isEmpty() && ex.getRequestHeaders().getFirst("api_key") == null) {
                Http.send(ex, 401, "{\"statusCode\":401,\"message\":\"Access denied due to missing subscription key.\"}");
                return;
            }
            body = wmata(path, q, now);
        } else if (host.equals("api.octranspo1.com") && path.endsWith("/GetNextTripsForStop")) {
            // Any non-empty appID and apiKey pass here, unlike OC Transpo, which checks them.
            if (q.getOrDefault("appID", "").isEmpty() || q.getOrDefault("apiKey", "").isEmpty()) {
                Http.send(ex, 401, "Authentication failed");
                return;
            }
            body = ottawa(q, now);
        } else if (host.equals("api.tfl.gov.uk") && path.endsWith("/Arrivals")) {
            body = london(path, now);
        } else if (host.equals("api.tisseo.fr") && path.equals("/v2/stops_schedules.json")) {
            // Any non-empty key passes, unlike Tisseo, which checks it.
            if (q.getOrDefault("key", "").isEmpty()) {
                Http.send(ex, 401, "{\"error\":\"No key provided\"}");
                return;
            }
            body = toulouse(q, now);
        } else if (host.equals("api.tmb.cat") && path.startsWith("/v1/ibus/lines/")) {
            // Any non-empty app_id and app_key pass, unlike TMB, which checks them.
            if (q.getOrDefault("app_id", "").isEmpty() || q.getOrDefault("app_key", "").isEmpty()) {
                Http.send(ex, 403, "{\"message\":\"Authentication parameters missing\"}");
                return;
            }
            body = barcelona(path, now);
        } else if (host.equals("rt.data.gov.hk") && path.equals("/v1/transport/mtr/lrt/getSchedule")) {
            body = lightRail(q, now);
        } else if (host.equals("resource.data.one.gov.hk") && path.equals("/td/speedmap.xml")) {
            body = speedMap(now);
        }
        if (body != null) {
            Http.send(ex, 200, body);
            return;
        }
        Http.send(ex, 404, "not found: " + host + path);
    }

    // ---- MTA Bus Time: SIRI VehicleMonitoring, JSON ----
    String siri(Map<String, String> q, Instant now) throws java.io.IOException {
        String line = q.getOrDefault("LineRef", "");
        String route = line.substring(line.indexOf('_') + 1);
        boolean withCalls = "calls".equals(q.get("VehicleMonitoringDetailLevel"));
        DateTimeFormatter f = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.of("America/New_York"));
        List<Http.Call> calls = timetable("nyc").calls;
        StringBuilder sb = new StringBuilder();
        for (Http.Call next : Http.nextStops(calls, route)) {
            StringBuilder onward = new StringBuilder();
            for (Http.Call c : Http.upcoming(calls, route, null)) {
                if (withCalls && c.vehicle.equals(next.vehicle)) {
                    Http.sep(onward).append("{\"StopPointRef\":" + Http.str(c.stop) + ",\"ExpectedArrivalTime\":"
                        + Http.str(f.format(now.plusSeconds(60L * c.minutes))) + "}");
                }
            }
            // Bearing is always 0.0 here, where Bus Time reports each bus's heading.
            Http.sep(sb).append("{\"RecordedAtTime\":" + Http.str(f.format(now)) + ",\"MonitoredVehicleJourney\":{\"LineRef\":" + Http.str(line)
                + ",\"DirectionRef\":" + Http.str("" + next.dir) + ",\"DestinationName\":" + Http.str(next.dest)
                + ",\"VehicleRef\":" + Http.str("MTA NYCT_" + next.vehicle) + ",\"VehicleLocation\":{\"Longitude\":" + next.lon
                + ",\"Latitude\":" + next.lat + "},\"Bearing\":0.0,\"MonitoredCall\":{\"StopPointRef\":" + Http.str(next.stop)
                + ",\"ExpectedArrivalTime\":" + Http.str(f.format(now.plusSeconds(60L * next.minutes))) + "},\"OnwardCalls\":"
                + (withCalls ? "{\"OnwardCall\":[" + onward + "]}" : "{}") + "}}");
        }
        return "{\"Siri\":{\"ServiceDelivery\":{\"ResponseTimestamp\":" + Http.str(f.format(now))
            + ",\"VehicleMonitoringDelivery\":[{\"VehicleActivity\":[" + sb + "]}]}}}";
    }

    // ---- WMATA: NextBusService jPredictions, Bus jBusPositions, StationPrediction GetPrediction ----
    String wmata(String path, Map<String, String> q, Instant now) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        if (path.endsWith("/jPredictions")) {
            String stop = q.getOrDefault("StopID", "");
            Http.Timetable t = timetable("wdc");
            for (Http.Call c : Http.upcoming(t.calls, null, stop)) {
                Http.sep(sb).append("{\"RouteID\":" + Http.str(c.route) + ",\"DirectionText\":" + Http.str("To " + c.dest)
                    + ",\"DirectionNum\":" + Http.str("" + c.dir) + ",\"Minutes\":" + c.minutes + ",\"VehicleID\":" + Http.str(c.vehicle)
                    + ",\"TripID\":" + Http.str(c.vehicle + "01") + "}");
            }
            return "{\"StopName\":" + Http.str(t.name(stop)) + ",\"Predictions\":[" + sb + "]}";
        }
        if (path.endsWith("/jBusPositions")) {
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneId.of("America/New_York"));
            for (Http.Call c : Http.nextStops(timetable("wdc").calls, q.getOrDefault("RouteID", ""))) {
                Http.sep(sb).append("{\"VehicleID\":" + Http.str(c.vehicle) + ",\"Lat\":" + c.lat + ",\"Lon\":" + c.lon
                    + ",\"Deviation\":0.0,\"DateTime\":" + Http.str(f.format(now)) + ",\"TripID\":" + Http.str(c.vehicle + "01")
                    + ",\"RouteID\":" + Http.str(c.route) + ",\"DirectionNum\":" + c.dir + ",\"DirectionText\":" + Http.str("To " + c.dest)
                    + ",\"TripHeadsign\":" + Http.str(c.dest) + "}");
            }
            return "{\"BusPositions\":[" + sb + "]}";
        }
        if (path.contains("/GetPrediction/")) {
            List<String> codes = Http.list(path.substring(path.lastIndexOf('/') + 1));
            Http.Timetable t = timetable("wdt");
            for (Http.Call c : Http.upcoming(t.calls, null, null)) {
                if (codes.contains(c.stop) || codes.contains("All")) {
                    // Car is always 6 here, where WMATA reports each train's car count.
                    Http.sep(sb).append(Http.obj("Car", "6", "Destination", c.dest, "DestinationCode", "", "DestinationName", c.dest,
                        "Group", "" + (c.dir + 1), "Line", c.route, "LocationCode", c.stop, "LocationName", t.name(c.stop),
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
        Http.Timetable t = timetable("oct");
        for (Http.Call c : Http.upcoming(t.calls, route, stop)) {
            // AdjustmentAge is always 0.5 here, where OC Transpo gives the age of each trip's own
            // GPS estimate.
            Http.sep(byDir.computeIfAbsent(c.dir, d -> new StringBuilder())).append(Http.obj("TripDestination", c.dest,
                "TripStartTime", "", "AdjustedScheduleTime", "" + c.minutes, "AdjustmentAge", "0.5", "BusType", "",
                "Latitude", "" + c.lat, "Longitude", "" + c.lon, "GPSSpeed", ""));
            dest.put(c.dir, c.dest);
        }
        String time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.of("America/Toronto")).format(now);
        StringBuilder dirs = new StringBuilder();
        for (Map.Entry<Integer, StringBuilder> e : byDir.entrySet()) {
            Http.sep(dirs).append("{\"RouteNo\":" + Http.str(route) + ",\"RouteLabel\":" + Http.str(dest.get(e.getKey()))
                + ",\"Direction\":\"\",\"Error\":\"\",\"RequestProcessingTime\":" + Http.str(time)
                + ",\"Trips\":{\"Trip\":[" + e.getValue() + "]}}");
        }
        String routeDirection = byDir.size() == 1 ? dirs.toString() : "[" + dirs + "]";
        return "{\"GetNextTripsForStopResult\":{\"StopNo\":" + Http.str(stop) + ",\"StopLabel\":" + Http.str(t.name(stop))
            + ",\"Error\":\"\",\"Route\":{\"RouteDirection\":" + routeDirection + "}}}";
    }

    // ---- TfL unified API: /Line/{ids}/Arrivals and /StopPoint/{id}/Arrivals ----
    String london(String path, Instant now) throws java.io.IOException {
        String[] p = path.substring(1).split("/");
        List<String> lines = p[0].equals("Line") ? Http.list(p[1].toLowerCase()) : new ArrayList<>();
        String stop = p[0].equals("StopPoint") ? p[1] : null;
        StringBuilder sb = new StringBuilder();
        Http.Timetable t = timetable("lon");
        for (Http.Call c : Http.upcoming(t.calls, null, stop)) {
            if (stop == null && !lines.contains(c.route)) {
                continue;
            }
            Http.sep(sb).append("{\"$type\":\"Tfl.Api.Presentation.Entities.Prediction, Tfl.Api.Presentation.Entities\","
                + "\"id\":" + Http.str(c.vehicle + c.stop) + ",\"operationType\":1,\"vehicleId\":" + Http.str(c.vehicle)
                + ",\"naptanId\":" + Http.str(c.stop) + ",\"stationName\":" + Http.str(t.name(c.stop)) + ",\"lineId\":" + Http.str(c.route)
                + ",\"lineName\":" + Http.str(c.route) + ",\"platformName\":\"\",\"direction\":" + Http.str(c.dir == 0 ? "outbound" : "inbound")
                + ",\"destinationName\":" + Http.str(c.dest) + ",\"timestamp\":" + Http.str(now.toString())
                + ",\"timeToStation\":" + (60 * c.minutes) + ",\"currentLocation\":\"\",\"towards\":" + Http.str(c.dest)
                + ",\"expectedArrival\":" + Http.str(now.plusSeconds(60L * c.minutes).toString())
                + ",\"modeName\":" + Http.str(c.route.matches("[a-z-]+") ? "tube" : "bus") + "}");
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
        Http.Timetable t = timetable("tou");
        List<Http.Call> found = Http.upcoming(t.calls, line.isEmpty() ? null : route, stop);
        for (Http.Call c : found.subList(0, Math.min(number, found.size()))) {
            // Every destination is given the city TOULOUSE, where Tisseo names the destination's
            // own town.
            Http.sep(sb).append("{\"dateTime\":" + Http.str(f.format(now.plusSeconds(60L * c.minutes))) + ",\"realTime\":\"yes\""
                + ",\"destination\":[" + Http.obj("cityName", "TOULOUSE", "id", "stop_area:" + c.dest.hashCode(), "name", c.dest)
                + "],\"line\":" + Http.obj("id", "line:" + c.route, "shortName", c.route, "name", c.dest, "network", "Tisseo") + "}");
        }
        return "{\"departures\":{\"stop\":" + Http.obj("id", stopPoint, "name", t.name(stop)) + ",\"departure\":[" + sb + "]},"
            + "\"expirationDate\":" + Http.str(f.format(now.plusSeconds(60))) + "}";
    }

    // ---- TMB iBus: /v1/ibus/lines/{line}/stops/{stop} ----
    String barcelona(String path, Instant now) throws java.io.IOException {
        String[] p = path.split("/");
        if (p.length < 7) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Http.Call c : Http.upcoming(timetable("bar").calls, p[4], p[6])) {
            Http.sep(sb).append("{\"routeId\":" + Http.str(c.route + c.dir) + ",\"line\":" + Http.str(c.route) + ",\"text-ca\":"
                + Http.str(c.minutes == 0 ? "imminent" : c.minutes + " min") + ",\"t-in-s\":" + (60 * c.minutes)
                + ",\"destination\":" + Http.str(c.dest) + ",\"t-in-min\":" + c.minutes + "}");
        }
        return "{\"status\":\"success\",\"data\":{\"ibus\":[" + sb + "]}}";
    }

    // ---- MTR Light Rail next train: getSchedule?station_id= ----
    String lightRail(Map<String, String> q, Instant now) throws java.io.IOException {
        String station = q.getOrDefault("station_id", "");
        Map<Integer, StringBuilder> platforms = new TreeMap<>();
        for (Http.Call c : Http.upcoming(timetable("hkl").calls, null, station)) {
            String[] dest = (c.dest + "|" + c.dest).split("\\|");
            // train_length is always 2 here, where MTR Light Rail gives each train's own length.
            Http.sep(platforms.computeIfAbsent(c.dir + 1, k -> new StringBuilder())).append("{\"train_length\":2,"
                + "\"arrival_departure\":\"A\",\"dest_en\":" + Http.str(dest[0]) + ",\"dest_ch\":" + Http.str(dest[1])
                + ",\"time_en\":" + Http.str(c.minutes == 0 ? "Arriving" : c.minutes + " min")
                + ",\"time_ch\":" + Http.str(c.minutes == 0 ? "\u6b63\u5728\u62b5\u9054" : c.minutes + " \u5206\u9418")
                + ",\"route_no\":" + Http.str(c.route) + ",\"stop\":0}");
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, StringBuilder> e : platforms.entrySet()) {
            Http.sep(sb).append("{\"platform_id\":" + e.getKey() + ",\"route_list\":[" + e.getValue() + "]}");
        }
        String time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Asia/Hong_Kong")).format(now);
        return "{\"status\":1,\"system_time\":" + Http.str(time) + ",\"platform_list\":[" + sb + "]}";
    }

    // ---- Transport Department traffic speed map, XML ----
    String speedMap(Instant now) throws java.io.IOException {
        String time = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneId.of("Asia/Hong_Kong")).format(now);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jtis_speedlist xmlns=\"http://data.one.gov.hk/td\">\n");
        for (String line : Files.readAllLines(dataDir.resolve("citytransit-b/speedmap.txt"))) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("link")) {
                // Every link gets the request time as its CAPTURE_DATE, where the real feed gives
                // the time of measurement.
                sb.append("<jtis_speedmap><LINK_ID>" + w[1] + "</LINK_ID><REGION>" + w[2] + "</REGION><ROAD_TYPE>" + w[3].replace('_', ' ')
                    + "</ROAD_TYPE><ROAD_SATURATION_LEVEL>" + w[4].replace('_', ' ') + "</ROAD_SATURATION_LEVEL><TRAFFIC_SPEED>" + w[5]
                    + "</TRAFFIC_SPEED><CAPTURE_DATE>" + time + "</CAPTURE_DATE></jtis_speedmap>\n");
            }
        }
        return sb.append("</jtis_speedlist>\n").toString();
    }

    // ---- the city's timetable ----
    Http.Timetable timetable(String city) throws java.io.IOException {
        return Http.timetable(dataDir.resolve("citytransit-b/" + city + ".txt"));
    }
}
