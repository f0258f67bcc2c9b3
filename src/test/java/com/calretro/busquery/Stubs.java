package com.calretro.busquery;

import java.io.File;
import java.net.Socket;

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

	private static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
