// Stand-in for every outside host that the project reads: the open-data and transit services and
// the project's own servers. It is not any of those services; it serves their formats from the
// data kept under stubs/data, on this machine only.
//
// Start: java stubs/StubServer.java [port]   (from the repository root; the port defaults to 8900)
// Point the code at it with -Dbusquery.stub=http://127.0.0.1:<port>/ (see UrlHelper).
//
// A URL http(s)://<host>/<path> then arrives here as /<host>/<path>. It is answered with the file
// stubs/data/<host>/<path> where there is one (a folder of files there is sent as a zip of them, as a
// feed host sends a GTFS zip); otherwise a host with computed answers is served by a handler of
// stubs/handlers/ (a class implementing HttpHandler with a
// public static String[] HOSTS and a constructor taking the data folder), compiled at start,
// and any other request gets 404. The other classes there (Http.java) are helpers shared by the
// handlers: compiled with them, not loaded as handlers.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class StubServer implements HttpHandler {
    private final Path data;
    private final Map<String, HttpHandler> handlers = new HashMap<>();

    StubServer(Path stubs) throws Exception {
        data = stubs.resolve("data");
        File[] sources = stubs.resolve("handlers").toFile().listFiles((d, n) -> n.endsWith(".java"));
        if (sources == null || sources.length == 0) {
            return;
        }
        Path out = Files.createTempDirectory("stubhandlers");
        List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-nowarn", "-encoding", "UTF-8"));
        for (File f : sources) {
            args.add(f.getPath());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("stub handlers do not compile");
        }
        URLClassLoader loader = new URLClassLoader(new java.net.URL[] {out.toUri().toURL()}, StubServer.class.getClassLoader());
        for (File f : sources) {
            Class<?> c = loader.loadClass(f.getName().replace(".java", ""));
            if (!HttpHandler.class.isAssignableFrom(c)) {
                continue;
            }
            HttpHandler h = (HttpHandler) c.getConstructor(Path.class).newInstance(data);
            for (String host : (String[]) c.getField("HOSTS").get(null)) {
                handlers.put(host, h);
            }
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = path.length() > 1 ? path.substring(1).split("/")[0] : "";
            Path file = data.resolve(path.substring(1)).normalize();
            boolean isFile = file.startsWith(data) && Files.exists(file) && !(Files.isDirectory(file) && hasFolders(file));
            HttpHandler h = handlers.get(host);
            if (h != null && !isFile) {
                h.handle(ex);
                return;
            }
            if (!isFile) {
                send(ex, 404, "not found: " + path);
                return;
            }
            send(ex, 200, Files.isDirectory(file) ? zip(file) : Files.readAllBytes(file));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    static boolean hasFolders(Path dir) throws IOException {
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            return files.anyMatch(Files::isDirectory);
        }
    }

    static byte[] zip(Path dir) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
             java.util.stream.Stream<Path> files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                zip.putNextEntry(new java.util.zip.ZipEntry(f.getFileName().toString()));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.getBytes("UTF-8"));
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8900;
        Path stubs = Path.of(System.getProperty("stubs.dir", "stubs")).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", new StubServer(stubs));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server on http://127.0.0.1:" + port + "/");
    }
}
