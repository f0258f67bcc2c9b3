// Stand-in for the project's own file server, to which the traffic data collector and the font
// uploader send their files and from which the app downloads them (Pd.downloadFontFile,
// Pd.downloadTrafficImageData). The real server cannot be had. This one keeps what is uploaded in
// memory for as long as it runs:
//   PUT /fileserver/<path>    stores the body under <path>
//   GET /fileserver/<path>    sends it back (404 when nothing was stored there)
//   GET /fileserver/<folder>/ lists what the folder holds, one line each: path, bytes, number of the
//                             upload that stored it (uploads are counted from 1 since start)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

public class FileServer implements HttpHandler {
	public static String[] HOSTS = {"fileserver"};

	private final Map<String, byte[]> files = new TreeMap<>();
	private final Map<String, Integer> uploadNo = new TreeMap<>();
	private int uploads = 0;

	public FileServer(Path dataDir) {
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/fileserver/".length());
		byte[] body;
		int code = 200;
		if (ex.getRequestMethod().equals("PUT")) {
			files.put(path, ex.getRequestBody().readAllBytes());
			uploadNo.put(path, ++uploads);
			code = 201;
			body = new byte[0];
		} else if (path.isEmpty() || path.endsWith("/")) {
			StringBuilder sb = new StringBuilder();
			for (String name : files.keySet()) {
				if (name.startsWith(path)) {
					sb.append(name).append('\t').append(files.get(name).length).append('\t').append(uploadNo.get(name)).append('\n');
				}
			}
			body = sb.toString().getBytes(StandardCharsets.UTF_8);
		} else if (files.containsKey(path)) {
			body = files.get(path);
		} else {
			code = 404;
			body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
		}
		Http.send(ex, code, body, null);
	}
}
