// Helper shared by the stand-in handlers of stubs/handlers; it is not a stand-in and answers no
// host (StubServer compiles it with the handlers and loads only the HttpHandler classes). It holds
// reading a query string, sending an answer, small JSON writers, and the timetable model of
// CityTransitA and CityTransitB: the files stubs/data/citytransit-a|b/<city>.txt (see README.txt
// there) read as the calls of each vehicle at the stops of its route direction.
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Http {
    /** Minutes from a vehicle's call at one stop to its call at the next. */
    static final int GAP = 2;

    /** A vehicle's call at one stop of its route direction. */
    static class Call {
        String route, stop, vehicle, dest;
        int dir, index, minutes;
        double lat, lon;
    }

    /** One city's timetable file: the calls of its vehicles and the names of its stops. */
    static class Timetable {
        final List<Call> calls = new ArrayList<>();
        final Map<String, String> names = new HashMap<>();

        /** The stop's name line, or the stop code when it has none. */
        String name(String stop) {
            return names.getOrDefault(stop, stop);
        }
    }

    // ---- the timetable model ----
    /** Reads a timetable file; a call's dest is the name of its direction's last stop. */
    static Timetable timetable(Path file) throws IOException {
        Map<String, String[]> stops = new HashMap<>();
        Timetable t = new Timetable();
        for (String line : Files.readAllLines(file)) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("stops")) {
                stops.put(w[1] + " " + w[2], Arrays.copyOfRange(w, 3, w.length));
            } else if (w[0].equals("name") && w.length > 2) {
                t.names.putIfAbsent(w[1], line.trim().split("\\s+", 3)[2]);
            } else if (w[0].equals("bus")) {
                String[] s = stops.get(w[1] + " " + w[2]);
                String last = s[s.length - 1].split(",")[0];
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
                    c.dest = last;
                    t.calls.add(c);
                }
            }
        }
        for (Call c : t.calls) {
            c.dest = t.name(c.dest);
        }
        return t;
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

    // ---- requests and answers ----
    /** The parameters of a raw query string (null for none), names and values decoded. */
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

    /** Sends text, typed by its first character: JSON ({ or [), XML (<), else plain text. */
    static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text, text.startsWith("{") || text.startsWith("[") ? "application/json"
            : text.startsWith("<") ? "text/xml" : "text/plain");
    }

    static void send(HttpExchange ex, int code, String text, String type) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8), type);
    }

    /** Sends the bytes (no body when there are none) with the Content-Type type, or without one when type is null. */
    static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ---- JSON and lists ----
    /** The comma-separated items of s; none for null or "". */
    static List<String> list(String s) {
        return s == null || s.isEmpty() ? new ArrayList<>() : Arrays.asList(s.split(","));
    }

    /** sb with a "," appended when it already holds an item. */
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

    /** A JSON string, or null. */
    static String str(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
