/*
 * Runs TrafficDataCollector.main twice, with the console answers fed through System.in. With "n"
 * to both questions the files are built in tmpDir and reported, but nothing is copied to outputDir
 * and the file server's traffic folder is unchanged. With "y" to both, every built file must
 * appear byte for byte in outputDir and on the file server. Both folder fields are static, so they
 * are captured per test instance and restored after each test.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.Stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrafficDataCollectorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String tmpDir = TrafficDataCollector.tmpDir, outputDir = TrafficDataCollector.outputDir;

	@BeforeClass
	public static void startStub() throws Exception {
		Stubs.start();
	}

	@After
	public void restore() {
		TrafficDataCollector.tmpDir = tmpDir;
		TrafficDataCollector.outputDir = outputDir;
	}

	@Test
	public void mainBuildsEachFileReportsAndCopiesAndUploadsOnlyOnYes() throws Exception {
		// Both folders are under the temporary root, so each run starts with nothing left over
		// from other tests.
		File out = new File(tmp.getRoot(), "tmpTrafficData"), raw = new File(tmp.getRoot(), "raw");
		TrafficDataCollector.tmpDir = out.getPath();
		TrafficDataCollector.outputDir = raw.getPath();
		// This is a snapshot of the server's traffic folder, so the next assertions can show that
		// answering "n" uploaded nothing.
		String held = fileServer("traffic/");

		String console = runMain(TrafficDataCollector::main, "n\nn\n");
		assertTrue(console, console.contains("trafficimage.csv\t3\t0\t3"));
		assertTrue(console.contains("traffic data is not updated") && console.contains("traffic data is not upload"));
		// raw.list() gives null for a missing folder, so the output folder must exist after the
		// first run even though nothing is copied into it.
		assertEquals(0, raw.list().length);
		assertEquals(held, fileServer("traffic/"));

		// Each file must equal the listed lines joined by "\n" with one final newline.
		assertFile(out, "trafficimage.csv", // no picture: left out; no snapshot: the stream; a comma: quoted
				"Taipei,CCTV-TPE-0012,信義路五段-松智路口,25.0340,121.5645,https://cctv.example-tpe.gov.taipei/snapshot/0012.jpg",
				"Taipei,CCTV-TPE-0031,忠孝西路,25.0478,121.5170,https://cctv.example-tpe.gov.taipei/stream/0031",
				"NewTaipei,CCTV-NWT-0405,\"縣民大道二段, 板橋車站前\",25.0142,121.4637,https://cctv.example-ntpc.gov.tw/snapshot/0405.jpg");
		assertFile(out, "operatorinfo.txt", // an operator of both cities once
				"TaipeiBus,臺北客運,Taipei Bus,0800-003-307,https://www.example-bus.com.tw",
				"CapitalBus,首都客運,Capital Bus,02-2785-6018,https://www.example-capital.com.tw",
				"SanChungBus,三重客運,San Chung Bus,02-2995-0101,");
		assertFile(out, "hktrafficimage.csv", // Chinese and English lists joined by key, without "[key]"
				"H210F,灣仔區,告士打道近港灣道,Gloucester Road near Harbour Road,22.280282,114.172987,https://tdcctv.data.one.gov.hk/H210F.JPG",
				"K409F,油尖旺區,紅磡海底隧道九龍入口,\"Cross Harbour Tunnel, Kowloon Side\",22.303300,114.179990,https://tdcctv.data.one.gov.hk/K409F.JPG");
		// The folder holds six files, and only three of them are checked line by line.
		assertEquals(6, out.list().length);

		// The second run rebuilds the same files and answers yes to both copying and uploading.
		console = runMain(TrafficDataCollector::main, "y\ny\n");
		assertTrue(console.contains("New traffic data are copied") && console.contains("New traffic data are uploaded"));
		for (String name : out.list()) {
			byte[] built = Files.readAllBytes(new File(out, name).toPath());
			assertArrayEquals(name, built, Files.readAllBytes(new File(raw, name).toPath()));
			assertArrayEquals(name, built, GetTpeNtpTrafficImageData.get(GetTpeNtpTrafficImageData.fileServer() + "traffic/" + name, null));
		}
	}

	/**
	 * Fetches a file server path and decodes it as UTF-8, for comparing the folder before and
	 * after a run.
	 */
	static String fileServer(String folder) {
		return new String(GetTpeNtpTrafficImageData.get(GetTpeNtpTrafficImageData.fileServer() + folder, null), StandardCharsets.UTF_8);
	}

	/** Runs main with the answers on System.in; returns what it printed. */
	static String runMain(Consumer<String[]> main, String answers) {
		// The real streams are kept so the finally block can put them back even if main throws,
		// which would otherwise leave later tests reading the answers and printing into the
		// buffer.
		InputStream in = System.in;
		PrintStream sysout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
			// Autoflush is on so everything printed reaches the buffer before it is decoded.
			System.setOut(new PrintStream(printed, true));
			main.accept(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(sysout);
		}
		return new String(printed.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void assertFile(File dir, String name, String... lines) throws Exception {
		assertEquals(name, String.join("\n", lines) + "\n", new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
	}
}
