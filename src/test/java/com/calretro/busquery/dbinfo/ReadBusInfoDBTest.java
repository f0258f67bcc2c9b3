/*
 * Checks route and stop lookups, language choice and stored live estimates against the bustainan
 * sample database. Before each test, SampleDb.load rebuilds the database and route tan2's
 * estimates and plate numbers are cleared, so nothing stored by one test can reach another. The
 * first test follows estimates from insertion to printing and onto freshly read stops. The second
 * covers stop order, unknown ids, English names and a missing database. The third covers plate
 * matching.
 */
package com.calretro.busquery.dbinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

public class ReadBusInfoDBTest {

	@Before
	public void load() throws Exception {
		SampleDb.load("bustainan");
		EstimateTimeInfo.clear("tan2");
		EstimateTimeInfo.clearEstimatePlateNum("tan2");
	}

	@Test
	public void loadsDatabaseStoresEstimatesAndPrintsThem() throws Exception {
		assertEquals("2路", ReadBusInfoDB.getRouteInfo("tan2").name);
		EstimateTimeInfo.insertSingaporeEstimateTime("tan2", "tan1202_0", "@@ABC-123", "", "", 120, "");
		EstimateTimeInfo.insertLondonEstimateTime("tan2", "tan1203_0", "", "", "", 300, null);

		String printed = SampleDb.printedEstimates();
		// The plate is printed as it was stored, with its leading @@. The London insert has an
		// empty plate, so its line has no plate part.
		assertTrue(printed, printed.contains("Route tan2\n  tan1202_0 120s plate=@@ABC-123\n  tan1203_0 300s\n"));

		// The stops read afterwards carry the stored estimates; the others stay -1.
		ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId("tan2");
		assertEquals(120, EstimateTimeInfo.findStopInfoByStopId(stops, "tan1202_0").estimateTime);
		assertEquals(-1, EstimateTimeInfo.findStopInfoByStopId(stops, "tan1204_0").estimateTime);
		EstimateTimeInfo.clear("tan2");
		assertEquals(-1, EstimateTimeInfo.findStopInfoByStopId(ReadStopInfo.getStopInfoByRouteId("tan2"), "tan1202_0").estimateTime);
	}

	@Test
	public void stopsComeByDirectionThenSequenceAndUnknownsAreEmpty() {
		StringBuilder order = new StringBuilder();
		for (StopInfo si : ReadStopInfo.getStopInfoByRouteId("tan5"))
			order.append(si.goBack).append(':').append(si.sequenceNo).append(' ');
		// The outbound stops (goBack 0) come first, then the return stops (1), and sequence
		// numbers run on across both directions rather than restarting.
		assertEquals("0:1 0:2 0:3 1:4 1:5 1:6 ", order.toString());
		assertEquals("成功大學", ReadStopInfo.getStopInfoByRouteId("tan5").get(1).name());

		assertTrue(ReadStopInfo.getStopInfoByRouteId("tan999").isEmpty());
		assertNull(ReadBusInfoDB.getRouteInfo("tan999"));
		assertNull(EstimateTimeInfo.findStopInfoByStopId(null, "tan1201_0"));

		// Another language takes name_en; a missing database leaves the state empty.
		ReadBusInfoDB.initialize(System.getProperty("build.dir", "target") + "/citydb/bustainan", "En");
		assertEquals("Route 2", ReadBusInfoDB.getRouteInfo("tan2").name);
		assertEquals("2", ReadBusInfoDB.getRouteInfo("tan2").getNameSrc());
		assertEquals("Anping Fort", ReadStopInfo.getStopInfoByRouteId("tan2").get(4).name());
		ReadBusInfoDB.initialize("citydb/no-such-db", "Zh_tw");
		assertTrue(ReadBusInfoDB.allRouteIdList.isEmpty());
		assertTrue(ReadStopInfo.getStopInfoByRouteId("tan2").isEmpty());
	}

	@Test
	public void plateMatchesEachBusOfTheStopText() {
		EstimateTimeInfo.insertSingaporeEstimateTime("tan2", "tan1201_0", "@@ABC-123", "", "", 60, "");
		EstimateTimeInfo.insertSingaporeEstimateTime("tan2", "tan1203_0", "XYZ-9\nABC-123<>full", "", "", 240, "");
		EstimateTimeInfo.insertSingaporeEstimateTime("tan2", "tan1204_0", "ABC-1234", "", "", 400, "");
		HashMap<String, String> plates = new HashMap<String, String>();
		plates.put("tan1205_0", "ABC-123");
		EstimateTimeInfo.setEstimatePlateNum("tan2", plates);

		// Three stops match. tan1201_0 matches by the plate after @@, tan1203_0 by the second bus
		// line of its text before <>, and tan1205_0 through setEstimatePlateNum with time -1.
		// tan1204_0's ABC-1234 does not match, so matching is on whole plates, not prefixes.
		HashMap got = EstimateTimeInfo.getPlateNumEstimateTime("tan2", "ABC-123");
		assertEquals(3, got.size());
		assertEquals(60, got.get("tan1201_0"));
		assertEquals(240, got.get("tan1203_0"));
		assertEquals(-1, got.get("tan1205_0"));
		// When no plate matches, or the route has no estimates, the result is null rather than an
		// empty map.
		assertNull(EstimateTimeInfo.getPlateNumEstimateTime("tan2", "NOPE-1"));
		assertNull(EstimateTimeInfo.getPlateNumEstimateTime("tan999", "ABC-123"));
	}
}
