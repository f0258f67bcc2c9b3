// Stand-in for the project's own host server, which cannot be had: it is not that server. The app
// (Cc.getConfigAndWriteLog) asks it for a city's config with
//   GET /hostserver/config?city=<id>&ver=..&serial=..&login=1|0&db=..&sn=..&pkg=..&dev=..&lang=..&rc=..&rt=..&writelog=1|0
// and it answers a start (login=1) with stubs/data/hostserver/<city>.json, or {} for a city without
// a file; a logout (login=0) gets {}. Each request with writelog other than 0 is recorded as a log
// record (its query string); GET /hostserver/log serves the records back, one a line.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HostServer implements HttpHandler {
    public static String[] HOSTS = {"hostserver"};
    private final Path dir;
    private final List<String> log = new ArrayList<>();

    public HostServer(Path dataDir) {
        dir = dataDir.resolve("hostserver");
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = "{}";
        if (path.endsWith("/log")) {
            synchronized (log) {
                body = String.join("\n", log);
            }
        } else if (path.endsWith("/config")) {
            Map<String, String> q = Http.query(query);
            if (!"0".equals(q.get("writelog"))) {
                synchronized (log) {
                    log.add(URLDecoder.decode(query, StandardCharsets.UTF_8));
                }
            }
            Path file = dir.resolve(q.getOrDefault("city", "") + ".json").normalize();
            if ("1".equals(q.get("login")) && file.startsWith(dir) && Files.isRegularFile(file)) {
                body = Files.readString(file, StandardCharsets.UTF_8);
            }
        } else {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        Http.send(ex, 200, body, "application/json; charset=utf-8");
    }
}
