/*
 * Checks Pd's download calls against the HTTP stub server started by Stubs.start(). A font folder
 * and a traffic image CSV are uploaded and then fetched back, the Hong Kong camera XML, the speed
 * camera JSON and the bike station JSON are read from the sources, a refused download must give
 * null, and getMap must turn a loaded route into GeoJSON. The folder fields of
 * GetTpeNtpTrafficImageData, TrafficDataCollector and DownloadEstimateTime are static and shared
 * by every test in the JVM, so a test points them at temporary folders and restore puts them back
 * after each test.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calretro.busquery.Stubs;
import com.calretro.busquery.dbinfo.SampleDb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdDownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test method, so these fields hold the static folders as
	 * they were before that test changed them.
	 */
	private final String fontDir = GetTpeNtpTrafficImageData.fontDir, tmpDir = TrafficDataCollector.tmpDir,
			downloads = DownloadEstimateTime.tmpDownloadFolder;

	@BeforeClass
	public static void startStub() throws Exception {
		Stubs.start();
	}

	@After
	public void restore() {
		GetTpeNtpTrafficImageData.fontDir = fontDir;
		TrafficDataCollector.tmpDir = tmpDir;
		DownloadEstimateTime.tmpDownloadFolder = downloads;
	}

	@Test
	public void downloadCallsReturnWhatTheFileServerAndTheSourcesHold() throws Exception {
		File font = tmp.newFolder("font");
		Files.write(new File(font, "a.ttf").toPath(), FontUploaderTest.someFont());
		// uploadFontFile reads the folder named by the static fontDir, so fontDir must be set
		// before the call.
		GetTpeNtpTrafficImageData.fontDir = font.getPath();
		GetTpeNtpTrafficImageData.uploadFontFile();
		DownloadEstimateTime.tmpDownloadFolder = tmp.newFolder("downloads").getPath();
		String zip = Pd.downloadFontFile(".zip");
		// The assertion expects the upload to leave font.zip beside the font folder in the
		// temporary root, and the downloaded zip, whose path Pd returns, to match it byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "font.zip").toPath()), Files.readAllBytes(Paths.get(zip)));

		TrafficDataCollector.tmpDir = tmp.newFolder("traffic").getPath();
		// getAllTrafficImage writes trafficimage.csv into the folder it is given, and
		// uploadTrafficData then sends it, so the downloaded text must equal that file.
		GetTpeNtpTrafficImageData.getAllTrafficImage(TrafficDataCollector.tmpDir);
		GetTpeNtpTrafficImageData.uploadTrafficData();
		assertEquals(new String(Files.readAllBytes(Paths.get(TrafficDataCollector.tmpDir, "trafficimage.csv")), StandardCharsets.UTF_8),
				Pd.downloadTrafficImageData("traffic"));

		// The path is relative, so the test must run with the project root as its working
		// directory.
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/data/static.data.gov.hk/td/traffic-snapshot-images/code/Traffic_Camera_Locations_Tc.xml")),
				StandardCharsets.UTF_8), Pd.downloadHKTrafficData("Tc"));
		JSONObject speed = new JSONObject(Pd.downloadSpeedCameraData("A01010000C-000674-011")).getJSONObject("result");
		assertEquals("新北市政府警察局", speed.getJSONArray("records").getJSONObject(2).getString("DeptNm"));
		JSONArray bikes = new JSONArray(Pd.downloadMOTCBikeData("token-from-config"));
		// The three station ids are joined into one string, so a single assertion checks both
		// their values and their order.
		assertEquals("TPE500101001,TPE500101002,NWT500201001", bikes.getJSONObject(0).getString("StationUID") + ","
				+ bikes.getJSONObject(1).getString("StationUID") + "," + bikes.getJSONObject(2).getString("StationUID"));
	}

	@Test
	public void aRefusedDownloadGivesNull() {
		assertNull(Pd.downloadMOTCBikeData(""));
	}

	@Test
	public void getMapDrawsEachDirectionThroughItsStopsInOrder() throws Exception {
		SampleDb.load("bustainan");
		JSONArray features = new JSONObject(Pd.getMap("tan2", "#e60012")).getJSONArray("features");
		// The first feature is a stop point, and the second to last is the direction's line.
		JSONObject first = features.getJSONObject(0), line = features.getJSONObject(features.length() - 2);
		assertEquals("tan1201_0 [120.213,22.9966]", first.getJSONObject("properties").getString("stopId") + " "
				+ first.getJSONObject("geometry").getJSONArray("coordinates"));
		assertEquals("LineString 0 #e60012", line.getJSONObject("geometry").getString("type") + " "
				+ line.getJSONObject("properties").getString("goBack") + " " + line.getJSONObject("properties").getString("stroke"));
		// The line must start at the coordinates of the first stop.
		assertEquals(first.getJSONObject("geometry").getJSONArray("coordinates").toString(),
				line.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0).toString());
		// A route that is absent from the loaded data gives null, not an empty collection.
		assertNull(Pd.getMap("tan-unknown", "#e60012"));
	}
}
