// Stand-in for the e-landbus.tw run-prediction site, which cannot be reached here; it is not that
// site. GET /e-landbus.tw/eLandBus/ answers the start page and sets the session cookie
// (ASP.NET_SessionId) and __RequestVerificationToken. With that session cookie,
//   GET /e-landbus.tw/eLandBus/Map/time/ws/getRunPredictionTime.ashx?hash=..&run_id=<run>
// answers the run's predicted times, [{"StopName":..,"PredictionTime":"HH:mm"}], counted from
// the run's departure in stubs/data/elandbus/runs.txt; without the cookie 403, an unknown run [].
// The start page redirects to a plain socket of this handler on a free port, which sends it with
// its "Set-Cookie" headers: com.sun.net.httpserver would write them as "Set-cookie", a name that
// HttpURLConnection's case-sensitive header map does not find.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;
import java.util.UUID;

public class ELandBus implements HttpHandler {
	public static String[] HOSTS = {"e-landbus.tw"};
	private final Path file;
	private final String session = UUID.randomUUID().toString().replace("-", "");

	private final ServerSocket page;

	public ELandBus(Path dataDir) throws IOException {
		file = dataDir.resolve("elandbus").resolve("runs.txt");
		page = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = page.accept()) {
					s.getInputStream().read(new byte[8192]);
					String body = "<html><body>eLandBus</body></html>";
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: ASP.NET_SessionId=" + session + "; path=/; HttpOnly\r\n"
							+ "Set-Cookie: __RequestVerificationToken=" + session.substring(0, 12) + "; path=/\r\n"
							+ "Content-Type: text/html\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body)
							.getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body;
		if (path.equals("/e-landbus.tw/eLandBus/")) {
			ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + page.getLocalPort() + path);
			ex.sendResponseHeaders(302, -1);
			return;
		} else if (path.endsWith("/Map/time/ws/getRunPredictionTime.ashx")) {
			List<String> cookies = ex.getRequestHeaders().get("Cookie");
			if (cookies == null || !String.join(";", cookies).contains("ASP.NET_SessionId=" + session)) {
				ex.sendResponseHeaders(403, -1);
					return;
			}
			String run = Http.query(ex.getRequestURI().getRawQuery()).getOrDefault("run_id", "");
			StringBuilder sb = new StringBuilder("[");
			for (String l : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				String[] f = l.split("\\|");
				if (l.startsWith("#") || f.length != 3 || !f[0].equals(run))
					continue;
				LocalTime start = LocalTime.parse(f[1]);
				for (String stop : f[2].split(",")) {
					String[] s = stop.split(":");
					sb.append(sb.length() > 1 ? "," : "").append(Http.obj("StopName", s[0], "PredictionTime", start.plusMinutes(Integer.parseInt(s[1])).toString()));
				}
			}
			body = sb.append("]").toString();
		} else {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		Http.send(ex, 200, body);
	}
}
