// Stand-in for New Taipei Metro's light-rail train monitor page (trainsmonitor.ntmetro.com.tw),
// which cannot be reached here; it is not that page. GET /trainsmonitor.ntmetro.com.tw/ answers
// the page's HTML made from stubs/data/ntmetro/trains.txt: one <table class="table table-striped">
// per line, one row per pair of trains, 6 cells: train A "name(number)", A's next station,
// A's time ("N 分鐘" or "即將進站"), B's time, B's next station, train B. A train without a
// partner leaves the B cells empty.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class NtmetroMonitor implements HttpHandler {
	public static String[] HOSTS = {"trainsmonitor.ntmetro.com.tw"};
	private final Path file;

	public NtmetroMonitor(Path dataDir) {
		file = dataDir.resolve("ntmetro").resolve("trains.txt");
	}

	public void handle(HttpExchange ex) throws IOException {
		// line -> direction (A/B) -> trains, each {number, next station, minutes}
		TreeMap<String, List<String[]>[]> lines = new TreeMap<>();
		for (String l : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String[] f = l.split("\\|");
			if (l.startsWith("#") || f.length != 5)
				continue;
			@SuppressWarnings("unchecked")
			List<String[]>[] dirs = lines.computeIfAbsent(f[0], k -> new List[] {new ArrayList<>(), new ArrayList<>()});
			dirs[f[2].equals("A") ? 0 : 1].add(new String[] {f[1], f[3], f[4]});
		}
		StringBuilder html = new StringBuilder("<html><body>\n");
		for (List<String[]>[] dirs : lines.values()) {
			html.append("<table class=\"table table-striped\">\n<tr><th>列車</th><th>下一站</th><th>到站</th><th>到站</th><th>下一站</th><th>列車</th></tr>\n");
			for (int i = 0; i < Math.max(dirs[0].size(), dirs[1].size()); i++) {
				String[] a = i < dirs[0].size() ? dirs[0].get(i) : null;
				String[] b = i < dirs[1].size() ? dirs[1].get(i) : null;
				html.append("<tr>").append(train(a)).append(cell(a, 1)).append(time(a))
						.append(time(b)).append(cell(b, 1)).append(train(b)).append("</tr>\n");
			}
			html.append("</table>\n");
		}
		Http.send(ex, 200, html.append("</body></html>\n").toString(), "text/html; charset=utf-8");
	}

	private static String train(String[] t) {
		return "<td>" + (t == null ? "" : "列車(" + t[0] + ")") + "</td>";
	}

	private static String cell(String[] t, int i) {
		return "<td>" + (t == null ? "" : "<div class=\"station\">" + t[i] + "</div>") + "</td>";
	}

	private static String time(String[] t) {
		return "<td>" + (t == null ? "" : "<div class=\"time\">" + (t[2].equals("0") ? "即將進站" : t[2] + " 分鐘") + "</div>") + "</td>";
	}
}
