package com.calretro.busquery.prepareData;

import static com.calretro.busquery.prepareData.PdCityTransitATest.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.Stubs;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.SampleDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pd's calls for New York, Washington bus and rail, Ottawa, London, Toulouse, Barcelona, the Hong
 * Kong light rail and the traffic speed map against the stand-in stubs/handlers/CityTransitB.java,
 * whose timetables (stubs/data/citytransit-b) give the seconds expected here.
 */
public class PdCityTransitBTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Stubs.start();
		SampleDb.load("busnyc", "buswdc", "busoct", "buslon", "bustou", "busbar", "bushkl");
		Cc.setGTFSApiKey("nyc:test-mta,wdc:test-wmata,wdt:test-wmata,bar:test-app:test-key");
		Cc.appendOCTKey("test-app:test-key");
		Cc.appendTOUKey("test-tou-key");
	}

	private static int stored(String routeId, String stopId) {
		Integer seconds = BusDataFetcherTest.stored(routeId).get(stopId);
		if (seconds == null)
			throw new AssertionError(stopId + " is not a stop of " + routeId);
		return seconds;
	}

	/** Two stops' stored seconds (within 2 s: some services answer with a clock time), and the plate of the first. */
	private static void assertStored(String routeId, String stop1, int seconds1, String plate1, String stop2, int seconds2) {
		assertEquals(routeId + " " + stop1, seconds1, stored(routeId, stop1), 2);
		assertEquals(routeId + " " + stop2, seconds2, stored(routeId, stop2), 2);
		if (plate1 != null)
			assertTrue(routeId + " " + plate1, EstimateTimeInfo.getPlateNumEstimateTime(routeId, plate1).containsKey(stop1));
	}

	@Test
	public void routeEstimatesStoreTheStandInsSoonestArrivals() {
		Pd.downloadEstimateTimeNYCRouteId("nycMTA NYCT_B63");
		assertStored("nycMTA NYCT_B63", "nycMTA_308209_0", 180, "7582", "nycMTA_308212_0", 0);
		// stop 1001195 is served by route 79 sooner, which is not this route
		Pd.downloadEstimateTimeWDCRouteId("wdc70");
		assertStored("wdc70", "wdc1001195_0", 120, "7201", "wdc1001220_1", 240);
		// "ARR" is 0
		Pd.downloadEstimateTimeWDTRouteId("wdtRD");
		assertStored("wdtRD", "wdtA01_0", 60, null, "wdtA03_1", 0);
		Pd.downloadEstimateTimeOCTRouteId("oct95");
		assertStored("oct95", "oct3017_0", 120, null, "oct3018_1", 420);
		Pd.getLondonTubeData("lonvictoria");
		assertStored("lonvictoria", "lon940GZZLUOXC_0", 60, "201", "lon940GZZLUVXL_1", 120);
		Pd.downloadEstimateTimeTOURouteId("tou144");
		assertStored("tou144", "touSP_1423_0", 180, null, "touSP_1426_1", 180);
		Pd.downloadEstimateTimeBarRouteId("barV15");
		assertStored("barV15", "bar1043_0", 240, null, "bar1051_1", 120);
	}

	@Test
	public void vehiclesComeAtTheStopTheyReachNext() {
		HashMap routeStops = new HashMap();
		assertEquals(map("nycMTA_308212_0", "7581", "nycMTA_308209_0", "7582", "nycMTA_305423_1", "7590"),
				Pd.downloadNYCRouteVehicle("nycMTA NYCT_B63", routeStops));
		assertEquals(map("nycMTA_308212_0", 0, "nycMTA_308209_0", 3, "nycMTA_305423_1", 1), routeStops);
		assertEquals(map("wdc1001195_0", "7201", "wdc1001214_0", "7202", "wdc1001220_1", "7210"), Pd.downloadWDCRouteVehicle("wdc70"));
	}

	@Test
	public void londonStopArrivalsAreTheRoutesBusesAtTheStop() {
		ArrayList<BusLocationInfo> buses = new ArrayList<BusLocationInfo>();
		// route 88's bus at the same stop is left out
		assertEquals(map("LX11AAA", 300, "LX11AAB", 720), Pd.downloadLonStopArrivalTime("lon24", "lon490008660N_0", buses));
		assertEquals(2, buses.size());
		assertEquals("lon490008660N_0", buses.get(0).stopId);
		assertEquals(map("LX11AAA", 420, "LX11AAB", 840), Pd.downloadLonStopArrivalTime("lon24", "lon490013767N_0", null));
	}

	@Test
	public void lightRailStopArrivalsRunAPlateTaskPerTrainFound() {
		ArrayList<BusLocationInfo> trains = new ArrayList<BusLocationInfo>();
		// three trains come to Melody Garden: one just arriving (first seen there), two behind it
		// from the ferry pier; each maps the stops where it is the next train
		HashMap arrivals = Pd.downloadHKLRTStopArrivalTime("hkl507", "hkl10_0", trains);
		assertEquals(map("507-0-1", map("hkl1_0", 180), "507-0-2", map(), "507-0-3", map("hkl10_0", 0, "hkl550_0", 120)), arrivals);
		TreeSet<String> plates = new TreeSet<String>();
		for (BusLocationInfo t : trains)
			plates.add(t.plateNum);
		assertEquals(arrivals.keySet(), plates);
		assertEquals(map("507-1-1", map("hkl550_1", 60, "hkl10_1", 180, "hkl1_1", 300)),
				Pd.downloadHKLRTStopArrivalTime("hkl507", "hkl1_1", null));
	}

	@Test
	public void trafficCongestionListsTheSpeedMapLinks() {
		ArrayList links = Pd.downloadTrafficCongestion();
		assertEquals(3, links.size());
		String[] first = (String[]) links.get(0);
		assertArrayEquals(new String[] { "3001-30011", "K", "MAJOR ROUTE", "TRAFFIC GOOD", "55" }, java.util.Arrays.copyOf(first, 5));
		assertEquals("TRAFFIC BAD", ((String[]) links.get(2))[3]);
	}

	@Test
	public void unknownRoutesStoreNothingAndDoNotThrow() {
		// routes of the database that the services do not know leave the previous estimates in place
		EstimateTimeInfo.insertLondonEstimateTime("nycMTA NYCT_B1", "nycMTA_300001_0", "", "", "", 999, null);
		EstimateTimeInfo.insertLondonEstimateTime("wdcX2", "wdc1001001_0", "", "", "", 999, null);
		Pd.downloadEstimateTimeNYCRouteId("nycMTA NYCT_B1");
		Pd.downloadEstimateTimeWDCRouteId("wdcX2");
		assertEquals(999, stored("nycMTA NYCT_B1", "nycMTA_300001_0"));
		assertEquals(999, stored("wdcX2", "wdc1001001_0"));
		// routes nobody knows
		assertEquals(map(), Pd.downloadNYCRouteVehicle("nycMTA NYCT_X0", new HashMap()));
		assertEquals(map(), Pd.downloadWDCRouteVehicle("wdc0"));
		assertEquals(map(), Pd.downloadLonStopArrivalTime("lon0", "lon0_0", new ArrayList()));
		assertEquals(map(), Pd.downloadHKLRTStopArrivalTime("hkl0", "hkl0_0", new ArrayList()));
	}
}
