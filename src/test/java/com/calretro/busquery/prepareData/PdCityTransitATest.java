/*
 * Runs Pd's per-city estimate and vehicle downloads against the stub server after loading eight
 * sample databases and setting test API keys. It then reads back what was stored through
 * BusDataFetcherTest.stored and EstimateTimeInfo. Expected times are given in minutes and compared
 * with stored seconds within a 70-second margin. Static settings that some tests switch (Edinburgh
 * source type, Irish server flag, Singapore root, the stub property) are put back in finally
 * blocks so later tests see the defaults.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.Stubs;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.SampleDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pd's calls for Chicago, Edinburgh, Singapore, Portland, Dublin, Brussels, Sydney and Honolulu
 * against the stand-in stubs/handlers/CityTransitA.java, whose timetables
 * (stubs/data/citytransit-a) give the minutes expected here.
 */
public class PdCityTransitATest {

	@BeforeClass
	public static void setUp() throws Exception {
		Stubs.start();
		SampleDb.load("buscta", "busedb", "bussin", "buspor", "busdub", "busbru", "bussyd", "bushon");
		Cc.appendCTAKey("test-cta-key");
		Cc.appendSYDKey("test-syd-key");
		Cc.setGTFSApiKey("test-gtfs-key");
		Gr.setSingaporeAPI("test-sg-key");
	}

	/** Checks the stored estimate of every stop of the route: stop id, minutes (-1: none stored) pairs. */
	private static void assertMinutes(String routeId, Object... stopMinutes) {
		// Expected keys are the route's first three characters plus each listed stop, so "cta22"
		// and "1832_0" give "cta1832_0".
		TreeMap<String, Integer> expected = new TreeMap<String, Integer>();
		for (int i = 0; i < stopMinutes.length; i += 2)
			expected.put(routeId.substring(0, 3) + stopMinutes[i], (Integer) stopMinutes[i + 1]);
		// Every stored stop is checked. A stop not listed must hold exactly -1, and a listed one
		// must be within 70 seconds of minutes times 60, so 3 minutes accepts 110 to 250 seconds.
		for (Map.Entry<String, Integer> si : BusDataFetcherTest.stored(routeId).entrySet()) {
			int m = expected.getOrDefault(si.getKey(), -1);
			if (m < 0)
				assertEquals(routeId + " " + si.getKey(), -1, (int) si.getValue());
			else
				assertTrue(routeId + " " + si.getKey() + " " + si.getValue() + "s, expected " + m + " min",
						Math.abs(si.getValue() - m * 60) <= 70);
		}
	}

	/**
	 * Builds a map from alternating key and value arguments. An odd count reads past the array end
	 * on the last key and throws.
	 */
	static Map<String, Object> map(Object... kv) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void chicagoBusAndTrainEstimates() {
		Pd.downloadEstimateTimeCTARouteId("cta22");
		Pd.downloadEstimateTimeCTALTrainRouteId("ctaRed");
		// two buses northbound on 22: 8012 one minute before the first stop, 8044 past the second
		assertMinutes("cta22", "1832_0", 1, "1836_0", 3, "1844_0", 1, "1857_0", 3, "1922_1", 2, "1935_1", 4, "1948_1", 6);
		// Only key sets are compared because stored seconds vary from run to run; the values just
		// show the expected minutes as seconds.
		assertEquals(map("cta1844_0", 60, "cta1857_0", 180).keySet(), EstimateTimeInfo.getPlateNumEstimateTime("cta22", "8044").keySet());
		assertMinutes("ctaRed", "30173_0", 3, "30256_0", 5, "30110_0", 7, "30109_1", 1, "30255_1", 3);
		assertEquals(map("cta30109_1", 60, "cta30255_1", 180).keySet(), EstimateTimeInfo.getPlateNumEstimateTime("ctaRed", "823").keySet());
	}

	@Test
	public void chicagoVehiclesByRouteStopAndVehicle() {
		HashMap routeStops = new HashMap();
		HashMap plates = Pd.downloadCTARouteVehicle("cta22", routeStops);
		// The route call returns stop id to vehicle number and fills routeStops with stop id to
		// minutes.
		assertEquals(map("cta1832_0", "8012", "cta1844_0", "8044", "cta1922_1", "8101"), plates);
		assertEquals(map("cta1832_0", 1, "cta1836_0", 3, "cta1844_0", 1, "cta1857_0", 3, "cta1922_1", 2, "cta1935_1", 4,
				"cta1948_1", 6), routeStops);

		ArrayList buses = new ArrayList(), asked = new ArrayList();
		// With a stop id, the result maps each vehicle to its minutes at that stop and fills asked
		// with one location per bus. With null, the result equals the route's stop-to-minutes map
		// and buses gets the three buses.
		assertEquals(map("8044", 1, "8012", 5), Pd.downloadCTAStopArrivalTime("cta22", "cta1844_0", asked));
		assertEquals(routeStops, Pd.downloadCTAStopArrivalTime("cta22", null, buses));
		assertEquals(3, buses.size());
		// Index i pairs the two lists, so both calls must list the buses in the same order.
		for (int i = 0; i < buses.size(); i++) {
			BusLocationInfo bus = (BusLocationInfo) buses.get(i), atStop = (BusLocationInfo) asked.get(i);
			assertEquals(bus.plateNum, plates.get(bus.stopId));
			// asking for a stop leaves each bus at its own next stop and direction
			assertEquals(bus.stopId, atStop.stopId);
			assertEquals(bus.goBack, atStop.goBack);
		}

		assertEquals("cta1844_0", Pd.downloadCTAVehicleStopInfo("cta22", "8044").stopId);
	}

	@Test
	public void edinburghSourcesAndVehicles() {
		try {
			// Sources 0 to 2 must all give the same minutes. Clearing the route first keeps one
			// source's stored rows from passing for the next source's.
			for (int source = 0; source <= 2; source++) {
				EstimateTimeInfo.clear("edb22");
				DownloadEstimateTime.downloadSourceTypeEdinburgh = source;
				Pd.downloadEstimateTimeEDBRouteId("edb22");
				// bus 414 has passed the first stop of the return direction
				assertMinutes("edb22", "36232893_0", 2, "36237553_0", 4, "36232445_0", 6, "36237554_1", 1);
			}
			EstimateTimeInfo.clear("edb22");
			DownloadEstimateTime.downloadSourceTypeEdinburgh = 3;
			Pd.downloadEstimateTimeEDBRouteId("edb22");
			// Source 3 stores nothing, so every stop of the route must read -1.
			assertMinutes("edb22");
		} finally {
			// Reset even when an assertion fails, because the field is static and later tests read
			// it.
			DownloadEstimateTime.downloadSourceTypeEdinburgh = 0;
		}
		// Princes Street is served by 22 and 26: each route keeps its own bus
		Pd.downloadEstimateTimeEDBRouteId("edb26");
		assertMinutes("edb26", "36234875_0", 3, "36235979_0", 5, "36232893_0", 7);

		assertEquals(map("edb36232893_0", "456", "edb36237554_1", "414"), Pd.downloadEDBRouteVehicle("edb22", new HashMap()));
	}

	@Test
	public void singaporeDublinBrusselsSydneyHonoluluEstimates() throws Exception {
		Pd.setSGLanguage("zh_tw");
		// the config's root leads to the stand-in while the default root leads nowhere
		String stub = System.getProperty(UrlHelper.STUB_PROPERTY), text;
		Gr.setSinURLRoot(stub + "datamall2.mytransport.sg/ltaodataservice/");
		System.setProperty(UrlHelper.STUB_PROPERTY, "http://127.0.0.1:1/");
		try {
			text = Pd.downloadEstimateTimeSinRouteId("sin15", "sin83139_0");
		} finally {
			System.setProperty(UrlHelper.STUB_PROPERTY, stub);
			Gr.setSinURLRoot(null);
		}
		// The returned text has one line per stop with an estimate; the first line starts with
		// that stop's id and a comma.
		assertEquals(3, text.trim().split("\n").length);
		assertTrue(text, text.startsWith("sin77009_0,"));
		assertMinutes("sin15", "77009_0", 1, "83139_0", 3, "84009_0", 5);
		// The printed line for this stop must carry an at= field and end with the seat text chosen
		// by the zh_tw language set above.
		String line = SampleDb.printedEstimates().split("sin83139_0 ")[1].split("\n")[0];
		assertTrue(line, line.contains(" at=") && line.endsWith(" 有座位"));

		Pd.downloadEstimateTimeDUBRouteId("dub46A");
		assertMinutes("dub46A", "2498_0", 2, "7602_0", 4, "7603_0", 6);
		try {
			// The Irish route is checked with the server flag at "1", and the flag goes back to
			// "0" afterwards.
			Pd.setIREServerFlag("1");
			Pd.downloadEstimateTimeIRERouteId("ire101");
			assertMinutes("ire101", "7602_0", 1, "1359_0", 3);
		} finally {
			Pd.setIREServerFlag("0");
		}

		Pd.downloadEstimateTimeBruRouteId("bru71");
		assertMinutes("bru71", "1059_0", 2, "6441F_0", 4, "8061_0", 6);

		Pd.downloadEstimateTimeSydRouteId("syd333");
		assertMinutes("syd333", "200060_0", 3, "2010134_0", 5, "2026100_0", 7);

		Pd.downloadEstimateTimeHONRouteId("hon2");
		assertMinutes("hon2", "701_0", 1, "879_0", 0, "983_0", 2);
		assertEquals(map("hon879_0", 0, "hon983_0", 120).keySet(), EstimateTimeInfo.getPlateNumEstimateTime("hon2", "031").keySet());
	}

	@Test
	public void portlandAndHonoluluVehicles() {
		assertEquals(map("por1246_0", "3001", "por1311_1", "3002"), Pd.downloadPortlandRouteVehicle("por20"));
		assertEquals(map("hon701_0", "020", "hon879_0", "031"), Pd.downloadHonRouteVehicle("hon2", new HashMap()));
	}

	/** A route of the database that the stand-in does not serve (its stops are served by another route), and a route of no database. */
	@Test
	public void unknownRoutesStoreNothing() {
		// cta9 is in the database but not served, while zzz1 is in no database. Each must give
		// empty vehicle and stop maps and null arrival and vehicle-stop results.
		for (String routeId : new String[] { "cta9", "zzz1" }) {
			Pd.downloadEstimateTimeCTARouteId(routeId);
			HashMap routeStops = new HashMap();
			assertEquals(new HashMap(), Pd.downloadCTARouteVehicle(routeId, routeStops));
			assertEquals(new HashMap(), routeStops);
			assertEquals(null, Pd.downloadCTAStopArrivalTime(routeId, "cta1844_0", new ArrayList()));
			assertEquals(null, Pd.downloadCTAVehicleStopInfo(routeId, "8044"));
		}
		// With no stops listed, every stored stop of cta9 must still read -1.
		assertMinutes("cta9");
	}
}
