// Stand-in for New Taipei City's open-data platform (data.ntpc.gov.tw), which cannot be reached
// here; it is not that platform. A dataset's CSV export comes as a zip:
//   GET /data.ntpc.gov.tw/api/datasets/<id>/csv/zip
// answers a zip holding <id>.csv, made at each request from stubs/data/ntpc/<id>.csv; a dataset
// without a file gets 404. The bus estimate dataset (07F7CCB3-...) has one row per route stop,
// "RouteID","StopID","EstimateTime" (seconds, negative for a status),"GoBack".
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NtpcOpenData implements HttpHandler {
	public static String[] HOSTS = {"data.ntpc.gov.tw"};
	private final Path dir;

	public NtpcOpenData(Path dataDir) {
		dir = dataDir.resolve("ntpc");
	}

	public void handle(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/");
		// "", host, "api", "datasets", id, "csv", "zip"
		Path csv = parts.length == 7 && parts[5].equals("csv") && parts[6].equals("zip")
				? dir.resolve(parts[4] + ".csv").normalize() : null;
		if (csv == null || !csv.startsWith(dir) || !Files.isRegularFile(csv)) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(csv.getFileName().toString()));
			out.write(Files.readAllBytes(csv));
			out.closeEntry();
		}
		ex.getResponseHeaders().set("Content-Type", "application/zip");
		ex.sendResponseHeaders(200, zip.size());
		try (OutputStream os = ex.getResponseBody()) {
			zip.writeTo(os);
		}
	}
}
