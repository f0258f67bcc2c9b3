package com.calretro.busquery.prepareData;

import static com.calretro.busquery.prepareData.PdCityTransitATest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.Stubs;
import com.calretro.busquery.dbinfo.SampleDb;

import java.io.File;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RealtimeFeed against the stand-in stubs/handlers/GtfsRealtimeFeeds.java, whose data
 * (stubs/data/gtfsrt) counts every time from now: bos is a protobuf city, dbn and wel JSON cities.
 */
public class RealtimeFeedTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Stubs.start();
		SampleDb.load("busphonex");
	}

	/** The stand-in and the code each round "now" to the minute: keep both in the same minute. */
	@Before
	public void awayFromTheEndOfAMinute() throws Exception {
		while (LocalTime.now().getSecond() >= 54) {
			Thread.sleep(200);
		}
	}

	/** The debug driver, as the README starts it, with citydb/busphonex in the folder it starts in. */
	@Test
	public void mainRunsToItsEnd() throws Exception {
		String out = Stubs.runMain(RealtimeFeed.class, new File(System.getProperty("build.dir", "target")), 120);
		// its last call: the stops that the vcv route's vehicle serves
		assertTrue(out, out.contains("{vcv60001_0=[9401]}"));
	}

	@Test
	public void protobufCityPredictsFromTheFeedTimes() {
		HashMap updateMap = new HashMap();
		HashMap p = RealtimeFeed.estimateArrivals("bos230", updateMap, -4, null);
		// route 236's trip is left out; a past arrival and stops without an update get nothing
		assertEquals(new HashSet<>(Arrays.asList("48709789", "48709790")), p.keySet());
		assertEquals(map("1002_0", "5", "1004_0", clock(77, -4)), p.get("48709789"));
		assertEquals(map("1004_1", "2", "1003_1", "9"), p.get("48709790"));
		// the vehicle label is kept at each trip's first coming stop
		assertEquals(map("bos1002_0", set("1712"), "bos1004_1", set("1730")), updateMap);
	}

	@Test
	public void tripWithoutADirectionIdAndNoLookupTakesDirection0() {
		// the vcv feed gives its trip no direction id
		assertEquals(map("60001_0", "3", "60002_0", "9"), RealtimeFeed.estimateArrivals("vcv119", new HashMap(), -7, null).get("119001"));
	}

	@Test
	public void jsonCityShiftsTheTimetableByTheDelays() {
		HashMap updateMap = new HashMap();
		HashMap p = RealtimeFeed.estimateArrivals("dbn7", updateMap, RealtimeFeed.getTimeOffset("dbn7"), null);
		assertEquals(new HashSet<>(Arrays.asList("7001", "7002")), p.keySet());
		// from each update's stop on: +2 min, then +5 min from D704; 75 min ahead shows the city clock
		assertEquals(map("D702_0", "5", "D703_0", "12", "D704_0", "25", "D705_0", gtfsClock(75, -4)), p.get("7001"));
		assertEquals(map("D705_1", "0", "D704_1", "7"), p.get("7002"));
		// the vehicle is kept at the stop of each of its updates
		assertEquals(map("dbnD702_0", set("33301"), "dbnD704_0", set("33301")), updateMap);
	}

	@Test
	public void vehiclesOfTheFeedAndTheStopsTheyServe() {
		ArrayList list = RealtimeFeed.getVehicleLocations("bos230");
		assertEquals(2, list.size());
		BusLocationInfo a = find(list, "1712");
		assertEquals(42.254, a.lat, 1e-5);
		assertEquals(-71.004, a.lon, 1e-5);
		assertEquals(0, a.goBack);
		assertEquals("45", a.direction);
		assertEquals("48709789", a.tripId);
		assertEquals("bos230", a.routeId);
		assertEquals("bos1002_0", a.stopId);
		// no stop id in the feed: the stop of its direction within 50 m
		assertEquals("bos1003_1", find(list, "1730").stopId);
		assertEquals(map("bos1002_0", set("1712"), "bos1003_1", set("1730")), RealtimeFeed.loadStopVehicles("bos230"));

		ArrayList json = RealtimeFeed.getVehicleLocations("wel30");
		assertEquals(1, json.size());
		BusLocationInfo w = (BusLocationInfo) json.get(0);
		assertEquals("2301", w.plateNum);
		assertEquals(-41.286, w.lat, 1e-9);
		assertEquals(174.776, w.lon, 1e-9);
		assertEquals("180", w.direction);
		assertEquals("wel30", w.routeId);
	}

	@Test
	public void start2KeepsTheCachesLoadedUntilStop() throws Exception {
		long t0 = System.currentTimeMillis() / 1000 + 1;
		Thread.sleep(1100);
		RealtimeFeed feed = new RealtimeFeed();
		feed.start2("bos;dbn", 1);
		try {
			// the wait calls now only read the caches, which the loader refreshes
			long end = System.currentTimeMillis() + 5000;
			while (stamp(RealtimeFeed.waitForTripUpdateFeed("bos", 250)) < t0
					|| stamp(RealtimeFeed.waitForVehicleFeed("bos", 250)) < t0
					|| RealtimeFeed.waitForTripUpdateJson("dbn", 250) == null
					|| RealtimeFeed.waitForTripUpdateJson("dbn", 250).getJSONObject("header").getLong("timestamp") < t0) {
				assertTrue("loader did not refresh the caches", System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
			assertNotNull(loader());
		} finally {
			feed.stop();
		}
		Thread t = loader();
		if (t != null) {
			t.join(3000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	public void cityWithoutAFeedIsEmptyAtOnce() {
		long t = System.currentTimeMillis();
		assertTrue(RealtimeFeed.estimateArrivals("xyz1", new HashMap(), 0, null).isEmpty());
		assertTrue(RealtimeFeed.getVehicleLocations("xyz1").isEmpty());
		assertTrue(RealtimeFeed.loadStopVehicles("xyz").isEmpty());
		// dbn has trip updates but no vehicle feed
		assertTrue(RealtimeFeed.getVehicleLocations("dbn7").isEmpty());
		assertTrue(System.currentTimeMillis() - t < 1000);
	}

	@Test
	public void rulesOfStopFillingWholeFeedsAndDirections() {
		// fillstopupdate: minutes are copied to the stops up to the next update, or to the end of
		// the direction after the last one; clock times are not copied
		RealtimeFeed.fillStopFilter = "bos";
		try {
			HashMap p = RealtimeFeed.estimateArrivals("bos230", new HashMap(), -4, null);
			assertEquals(map("1002_0", "5", "1003_0", "5", "1004_0", clock(77, -4)), p.get("48709789"));
			assertEquals(map("1004_1", "2", "1003_1", "9", "1002_1", "9", "1001_1", "9"), p.get("48709790"));
		} finally {
			RealtimeFeed.fillStopFilter = "";
		}
		// a city code alone asks for the whole feed: every route, no stop matching
		ArrayList all = RealtimeFeed.getVehicleLocations("bos");
		assertEquals(3, all.size());
		assertEquals("bos236", find(all, "1801").routeId);
		assertNull(find(all, "1712").stopId);
		// one direction character per trip id of the service's answer
		HashMap dirs = new HashMap();
		RealtimeFeed.fetchDirections(dirs, "bos230", "48709790,48709789");
		assertEquals(map("48709790", "1", "48709789", "0"), dirs);
	}

	@Test
	public void start2WithoutAMatchingFeedTurnsFeedsOff() throws Exception {
		RealtimeFeed feed = new RealtimeFeed();
		try {
			feed.start2("xyz", 60);
			assertFalse(RealtimeFeed.tripUpdatesEnabled);
			assertFalse(RealtimeFeed.vehiclePositionsEnabled);
			assertTrue(RealtimeFeed.estimateArrivals("bos230", new HashMap(), -4, null).isEmpty());
			assertTrue(RealtimeFeed.getVehicleLocations("bos230").isEmpty());
		} finally {
			feed.stop();
			RealtimeFeed.tripUpdatesEnabled = true;
			RealtimeFeed.vehiclePositionsEnabled = true;
		}
	}

	private static long stamp(com.google.transit.realtime.GtfsRealtime.FeedMessage feed) {
		return feed == null ? 0 : feed.getHeader().getTimestamp();
	}

	private static Thread loader() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof FeedLoaderThread && t.isAlive()) {
				return t;
			}
		}
		return null;
	}

	private static BusLocationInfo find(ArrayList list, String plate) {
		for (Object o : list) {
			if (((BusLocationInfo) o).plateNum.equals(plate)) {
				return (BusLocationInfo) o;
			}
		}
		throw new AssertionError("no vehicle " + plate + " in " + list);
	}

	/** The city clock "HH:mm" so many minutes from now. */
	private static String clock(int minutes, int offset) {
		return Instant.now().plusSeconds(minutes * 60L).atOffset(ZoneOffset.ofHours(offset)).format(DateTimeFormatter.ofPattern("HH:mm"));
	}

	/** The same as a GTFS timetable writes it: hours 0 to 3 of now belong to the day before (24 to 27). */
	private static String gtfsClock(int minutes, int offset) {
		LocalTime now = Instant.now().atOffset(ZoneOffset.ofHours(offset)).toLocalTime();
		int m = now.getHour() * 60 + now.getMinute();
		m += (m < 240 ? 1440 : 0) + minutes;
		return String.format("%02d:%02d", m / 60, m % 60);
	}

	private static HashSet set(String... s) {
		return new HashSet<>(Arrays.asList(s));
	}
}
