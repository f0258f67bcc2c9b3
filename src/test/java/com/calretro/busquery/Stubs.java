package com.calretro.busquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Starts stubs/StubServer.java once per test run on the port that the build gives (stub.port),
 * unless one already listens there. The build also sets busquery.stub to that address.
 */
public class Stubs {
	private static Process process;

	public static synchronized String start() throws Exception {
		int port = Integer.parseInt(System.getProperty("stub.port", "18931"));
		if (!listening(port)) {
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			process = new ProcessBuilder(java, "stubs/StubServer.java", String.valueOf(port)).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			long end = System.currentTimeMillis() + 60000;
			while (!listening(port)) {
				if (!process.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException("stub server did not start");
				}
				Thread.sleep(200);
			}
		}
		return "http://127.0.0.1:" + port + "/";
	}

	/**
	 * Runs the main of c in a new JVM started in dir, with the test class path and busquery.stub;
	 * checks that it ends within the timeout with exit value 0 and returns what it printed.
	 */
	public static String runMain(Class<?> c, File dir, int timeoutSeconds) throws Exception {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"-Dbusquery.stub=" + System.getProperty("busquery.stub"), c.getName())
				.directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(out, p.waitFor(timeoutSeconds, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
