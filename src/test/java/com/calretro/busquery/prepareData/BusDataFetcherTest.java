package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.Stubs;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.SampleDb;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BusDataFetcher's jobs against the stand-ins stubs/data/data.ntpc.gov.tw (New Taipei open data),
 * stubs/handlers/NtmetroMonitor.java (stubs/data/ntmetro) and ELandBus.java
 * (stubs/data/elandbus), with the sample databases busdb (New Taipei) and bustainan; then the
 * parsers the jobs rest on.
 */
public class BusDataFetcherTest {
	static final String BUILD = System.getProperty("build.dir", "target");

	@BeforeClass
	public static void setUp() throws Exception {
		Stubs.start();
		SampleDb.load("busdb", "bustainan");
		DownloadEstimateTime.tmpDownloadFolder = BUILD + "/tmpDownload";
	}

	static HashMap<String, Integer> callerMap(String... routes) {
		HashMap<String, Integer> m = new HashMap<>();
		for (String r : routes)
			m.put(r, 0);
		return m;
	}

	/** stop id -> stored estimate, as ReadStopInfo shows it */
	static TreeMap<String, Integer> stored(String routeId) {
		TreeMap<String, Integer> m = new TreeMap<>();
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId(routeId))
			m.put(si.stopId, si.estimateTime);
		return m;
	}

	static void assertPrinted(String... lines) {
		String out = SampleDb.printedEstimates();
		for (String l : lines)
			assertTrue(l + " in\n" + out, out.contains("  " + l + "\n"));
	}

	@Test
	public void ntpEstimatesComeFromTheOpenDataZip() {
		HashMap<String, Integer> map = callerMap("ntp1001", "ntp1002");
		assertTrue(new BusDataFetcher().fetchNtpEstimates("ntp1001@ntp1002", map, new Object()));
		assertEquals(Integer.valueOf(1), map.get("ntp1001"));
		assertEquals(Integer.valueOf(1), map.get("ntp1002"));
		assertEquals("{ntp101_0=120, ntp102_0=360, ntp103_0=-1, ntp104_1=45, ntp105_1=-3, ntp106_1=-1}", stored("ntp1001").toString());
		assertPrinted("ntp101_0 120s", "ntp104_1 45s", "ntp201_0 600s", "ntp202_0 -4s", "ntp203_1 0s");

		// ntp1003 is in the database but not in the open data
		map = callerMap("ntp1003");
		assertFalse(new BusDataFetcher().fetchNtpEstimates("ntp1003", map, new Object()));
		assertEquals(Integer.valueOf(0), map.get("ntp1003"));
		assertEquals("{ntp301_0=-1, ntp302_0=-1}", stored("ntp1003").toString());
		// nor is it marked after a route that had rows
		map = callerMap("ntp1001", "ntp1003");
		assertTrue(new BusDataFetcher().fetchNtpEstimates("ntp1001@ntp1003", map, new Object()));
		assertEquals(Integer.valueOf(0), map.get("ntp1003"));
	}

	@Test
	public void lightRailTrainsComeFromTheMonitorPage() {
		HashMap map = callerMap("ntpLR");
		assertTrue(new BusDataFetcher().scrapePlateNumbers("ntpLR", map, new Object(), false));
		assertEquals(1, map.get("ntpLR"));
		// a train per item: its next station (with the Danhai line's direction) as plate, its time
		assertPrinted("ntp105_0 180s plate=濱海義山,往崁頂", "ntp112_0 29s plate=淡水漁人碼頭,往漁人碼頭",
				"ntp108_0 360s plate=崁頂,往崁頂", "ntp203_1 120s plate=雙城", "ntp207_1 300s plate=十四張");
		assertEquals("{ntp203_1=120}", String.valueOf(EstimateTimeInfo.getPlateNumEstimateTime("ntpLR", "雙城")));

		// a five-cell row (one time for both plates) does not end the scrape before the next table
		String row = "<table class=\"table table-striped\"><tr><td>列車(%s)</td><td><div>%s</div></td><td><div>%s</div></td>%s</tr></table>";
		HttpCache.put(BusDataFetcher.buildHttpUrl("trainsmonitorxx*ntmetroxx*comxx*tw/"), String.format(row, "105", "崁頂", "4 分鐘", "<td><div>紅樹林</div></td><td>列車(112)</td>")
				+ String.format(row, "203", "雙城", "7 分鐘", "<td></td><td></td><td></td>"));
		assertTrue(new BusDataFetcher().scrapePlateNumbers("ntpLR", map, new Object(), false));
		assertPrinted("ntp105_0 240s plate=崁頂,往崁頂", "ntp112_0 240s plate=紅樹林,往漁人碼頭", "ntp203_1 420s plate=雙城");
	}

	/** The config's "extrabusdata" (Pd.setBusData2) stands where a query takes getPrefix. */
	@Test
	public void extraBusDataGoesIntoTheQuery() {
		BusDataFetcher f = new BusDataFetcher();
		Pd.setBusData2("x");
		try {
			HttpCache.put(BusDataFetcher.buildHttpUrl(f.lookupValue("ntp", "1") + "yy*ntpcebusyy*Twyy*Map?rid=x1001&sec=0"),
					"<div class=\"stopName\"><span>碧潭</span></div>");
			assertEquals(PdCityTransitATest.map("1", "ntp102_0"), f.getStopNamesByRoute("ntp1001", "0"));
		} finally {
			Pd.setBusData2(null);
		}
	}

	/** Downloads that fail or answer with no JSON end with false (the hosts are encoded, so a body is cached here). */
	@Test
	public void failedDownloadsReportFailure() {
		BusDataFetcher f = new BusDataFetcher();
		assertFalse(f.loadTanGoAndBackEstimates("tan2", "", callerMap("tan2"), new Object(), 1, false, null, null));
		HttpCache.put(BusDataFetcher.buildHttpUrl(f.lookupValue("tao", "1") + "yy*OPD-iozz*bus4zz*GetEstimateTime.json?routeIds"
				+ LondonStopArrivalFetcher.getPrefix() + "=123"), "<html>Service Unavailable</html>");
		assertFalse(f.fetchEstimates2("tao123", "", callerMap("tao123"), new Object(), true, false, null, null));
		// an entry without its stop and direction parts
		assertFalse(f.fetchEstimates("kee1001", callerMap("kee1001"), new Object(), true));

		// a failed batch is fetched again on a retry, not taken as done
		ReadBusInfoDB.stopIdStationIdMap.put("tao123&456&1", "9");
		HashMap<String, String> batch = new HashMap<>();
		batch.put("tao123_456", "tao123&tao456_0&0");
		batch.put("tao123_457", "tao123&tao457_0&0");
		assertFalse(f.processBatch("tao", batch, callerMap("tao123"), new Object(), false, null));
		assertFalse(f.processBatch("tao", batch, callerMap("tao123"), new Object(), false, null));
	}

	/** A direction's alert text is kept as the route's event. */
	@Test
	public void routeAlertBecomesTheRouteEvent() {
		BusDataFetcher f = new BusDataFetcher();
		String url = BusDataFetcher.buildHttpUrl(f.lookupValue("int", "3") + "10020");
		HttpCache.put(url + "1", "{\"data\":[{\"idx\":1,\"sid\":\"201\",\"ptime\":\"5分\",\"car\":\"\",\"alert\":\"改道行駛\"},"
				+ "{\"idx\":2,\"sid\":\"202\",\"ptime\":\"9分\",\"car\":\"\"}]}");
		HttpCache.put(url + "2", "{\"data\":[{\"idx\":1,\"sid\":\"203\",\"ptime\":\"末班\",\"car\":\"\"}]}");
		assertTrue(f.loadEstimates("ntp1002", "", callerMap("ntp1002"), new Object(), false, null, null, null));
		String out = SampleDb.printedEstimates();
		assertTrue(out, out.contains("Route ntp1002 event: 改道行駛\n"));
	}

	/** A route without a lapt id does not stop the routes after it. */
	@Test
	public void tpeRouteWithoutLaptIdIsSkipped() {
		BusDataFetcher f = new BusDataFetcher();
		String url = BusDataFetcher.buildHttpUrl(f.lookupValue("tpe", "5"));
		HttpCache.put(url, "<html></html>");
		ReadBusInfoDB.londonLaptIdStopId.put("ntp1001", "11");
		HttpCache.put(url + "@routeid=11&gb=0", "[{\"sn\":0,\"eta\":2},{\"sn\":1,\"eta\":5},{\"sn\":2,\"eta\":-3}]");
		HttpCache.put(url + "@routeid=11&gb=1", "[{\"sn\":0,\"eta\":0},{\"sn\":1,\"eta\":-1},{\"sn\":2,\"eta\":-1}]");
		HashMap<String, Integer> map = callerMap("ntp1003", "ntp1001");
		assertFalse(f.updateEstimateTimes("ntp1003@ntp1001", "", map, new Object(), false, null));
		assertEquals(Integer.valueOf(1), map.get("ntp1001"));
		assertEquals("{ntp101_0=120, ntp102_0=300, ntp103_0=-2, ntp104_1=0, ntp105_1=-1, ntp106_1=-1}", stored("ntp1001").toString());
	}

	/** An http address that mentions https past its scheme is fetched over http. */
	@Test
	public void httpUrlMentioningHttpsIsFetched() {
		BusDataFetcher f = new BusDataFetcher();
		String url = UrlHelper.scheme(0) + "static.data.gov.hk/td/pt-headway-en/stops.txt?from=https";
		assertNotNull(f.downloadWithRetries(url, "", "GET", null, false, 1000, 1000, 1, null));
		assertNotNull(f.requestUrl(url + "2", "", "GET", 1000, 1000, 1, null, false, null));
	}

	/** Stop names go into the fare query encoded. */
	@Test
	public void fareLookupEncodesStopNames() {
		BusDataFetcher f = new BusDataFetcher();
		HttpCache.put(BusDataFetcher.buildHttpUrl(f.lookupValue("tan", "3") + "yy*NewTNBusAPI_V2yy*APIyy*FareV1.ashx")
				+ "?pathid=2&sname=%E4%BD%B3%E9%87%8C&ename=Ximen+%26+Minquan+Rd.&Lang=cht", "{\"fareCash\":26,\"fareIc\":20,\"fareCashHalf\":13,\"fareIcHalf\":10}");
		assertEquals("{Ximen & Minquan Rd.=[000Cash Full_26_0_@, 000Cash Reduced_13_0_@, 000Card Full_20_0_@, 000Card Reduced_10_0_@]}",
				String.valueOf(f.fetchFareTable2("tan2", "佳里", "Ximen & Minquan Rd.", "en")));
	}

	@Test
	public void clearEstimatesMutesEveryStop() {
		HashMap<String, Integer> map = callerMap("ntp1002");
		assertTrue(new BusDataFetcher().clearEstimates("ntp1002", map, new Object()));
		assertEquals("{ntp201_0=-6, ntp202_0=-6, ntp203_1=-6}", stored("ntp1002").toString());
		assertEquals(Integer.valueOf(1), map.get("ntp1002"));
	}

	@Test(timeout = 120000)
	public void mainRunsToItsEnd() throws Exception {
		File dir = new File(BUILD);
		new File(dir, "citydb2").mkdirs();
		Files.copy(new File(dir, "citydb/busdb").toPath(), new File(dir, "citydb2/busdb").toPath(), StandardCopyOption.REPLACE_EXISTING);
		String out = Stubs.runMain(BusDataFetcher.class, dir, 60);
		// fetchRunPrediction: the session cookie of the first page opens the prediction
		assertTrue(out, out.contains("\"PredictionTime\":\"08:28\""));
	}

	@Test
	public void textParsers() {
		BusDataFetcher f = new BusDataFetcher();
		JSONObject node = new JSONObject("{\"etas\":[{\"carId\":\"A1\",\"eta\":120},{\"carId\":\"B2\",\"eta\":300},{\"carId\":\"C3\"}]}");
		HashMap stopMap = new HashMap();
		// the coming car (B2) goes to the plate map; the others become "car@minutes"; the removed
		// car is added at the end
		assertEquals("A1@2@@D4@7", BusDataFetcher.buildStopList("tch1", stopMap, node, "D4", "7", "B2", "x", "etas", "carId", "eta", true));
		assertEquals("B2", stopMap.get("tch1"));
		assertEquals("A1@120@@B2@300", BusDataFetcher.buildStopList("tch1", new HashMap(), node, null, "", "Z", null, "etas", "carId", "eta", false));

		assertEquals("{a=1, b=2}", new TreeMap<>(f.parseKeyValues("a::1;bad;b::2;c::3::4")).toString());
		assertEquals(Arrays.asList("s1", "s2", "s1"), f.extractDataStops("<i data-stop=\"s1\"></i><i data-stop=\"s2\" data-stop=\"s1\">"));
		String page = "<li><a>Before</a></li><h2> 跳蛙</h2>\n<ul><li><a href=x>North</a></li>\n<li><a>South</a></li></ul></section><li><a>After</a></li>";
		assertEquals(new HashSet<>(Arrays.asList("North", "South")), f.parseExpressStops(page));
		assertEquals(new HashSet<>(), f.parseExpressStops("<li><a>North</a></li>"));
	}

	@Test
	public void databaseParsers() {
		BusDataFetcher f = new BusDataFetcher();
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId("ntp1001");
		assertEquals(new HashSet<>(Arrays.asList("碧潭", "淡水捷運站")),
				f.parseStopNames("ntp1001&ntp102_0&0@ntp1002&ntp201_0&0@ntp1001&ntp999_0&0"));
		// 101 and 106 are one station, 103 has none
		assertEquals(new HashSet<>(Arrays.asList("2101", "2102")),
				f.parseStationIds("ntp1001&ntp101_0&0@ntp1001&ntp106_1&1@ntp1001&ntp102_0&0@ntp1001&ntp103_0&0"));
		assertEquals("[{\"xno\":1001,\"stationId\":2101,\"goBack\":1},{\"xno\":1001,\"stationId\":2102,\"goBack\":2}]",
				BusDataFetcher.buildStationJson("ntp1001&ntp101_0&0@ntp1001&ntp105_1&1@ntp1001&ntp103_0&0"));
		assertNull(BusDataFetcher.buildStationJson("ntp1001&ntp103_0&0"));

		assertEquals("{0=ntp105_1, 2=ntp106_1}", f.mapStopIdsByName(stops, "1", new ArrayList<>(Arrays.asList("碧潭", "板橋", "捷運新店站"))).toString());
		// nearest stop of the direction; "_," entries need five fields, "," entries four
		assertEquals("{ntp102_0=7, ntp103_0=8}", new TreeMap<>(f.mapStopIdsByCoordinates(stops,
				new String[] {"7_,x_,121.5373_,24.9552_,y", "8_,x_,121.5201_,24.9434_,y", "9_,121.5_,24.9"}, "0")).toString());
		assertEquals("{ntp105_1=Bitan}", f.matchNearestStops(stops, new String[] {"Bitan,121.5373,24.9552,x", "", "x,121.5,24.9"}, "1").toString());
	}

	@Test
	public void stopAndBusJson() {
		BusDataFetcher f = new BusDataFetcher();
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId("ntp1001");
		String bus = "{\"a1\":\"x,x,x,%s,0,x,x,121.53,24.95\",\"a2\":\"x,x,x,0,0,x,x,101\",\"num\":\"%s\",\"type\":\"%s\"}";
		String json = "{\"Stop\":[{\"n1\":\"x,101,x,x,x,x,x,125\"},{\"n1\":\"x,102,x,x,x,x,x,,y\"},{\"n1\":\"x,999,x,x,x,x,x,60\"}],\"Bus\":["
				+ String.format(bus, "0", "AB-1", "1") + "," + String.format(bus, "0", "AB-2", "0") + "," + String.format(bus, "2", "AB-3", "0") + "]}";
		ArrayList<BusLocationInfo> buses = new ArrayList<>();
		assertTrue(f.parseStopAndBusJson(stops, "ntp1001", json, buses));
		assertEquals(2, buses.size());
		assertEquals("AB-1", buses.get(0).plateNum);
		assertEquals(24.95, buses.get(0).lat, 1e-9);

		assertTrue(f.parseStopAndBusJson(stops, "ntp1001", json, null));
		// seconds cut to whole minutes, an empty time is -1; AB-3 (field 3 is "2") is left out
		assertEquals(Integer.valueOf(120), stored("ntp1001").get("ntp101_0"));
		assertEquals(Integer.valueOf(-1), stored("ntp1001").get("ntp102_0"));
		assertPrinted("ntp101_0 120s plate=@@AB-1,AB-2");
		assertFalse(f.parseStopAndBusJson(stops, "ntp1001", "{\"Stop\":[],\"Bus\":[]}", null));
	}
}
