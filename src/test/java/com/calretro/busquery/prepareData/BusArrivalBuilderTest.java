/*
 * Checks BusArrivalBuilder.buildArrivals on route tan2 of the bustainan sample: the rows it
 * appends and the answer it returns, made of a stop id, a time and a number. The setup gives each
 * stop its minutes from the route start, 0 for tan1201_0 up to 42 for tan1201_1, and timetable
 * lists the first two outbound stops. describe() reduces rows to seq/type pairs, so a whole layout
 * can be compared as one string.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.SampleDb;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

public class BusArrivalBuilderTest {
	/**
	 * JUnit creates a new instance for each test, so rows and minutes start empty every time. The
	 * last test still clears rows itself because it calls buildArrivals twice on the same
	 * instance.
	 */
	ArrayList<CarInfo> rows = new ArrayList<CarInfo>();
	HashMap<String, Integer> minutes = new HashMap<String, Integer>();
	// timetable rows of route tan2: the first two stops outbound
	JSONArray timetable = new JSONArray("[{\"id\":\"1201\",\"s\":\"1\",\"t\":\"08:00\",\"d\":\"0\"},"
			+ "{\"id\":\"1202\",\"s\":\"2\",\"t\":\"08:04\",\"d\":\"0\"}]");

	@Before
	public void load() throws Exception {
		SampleDb.load("bustainan");
		EstimateTimeInfo.clear("tan2");
		EstimateTimeInfo.clearEstimatePlateNum("tan2");
		String[] ids = { "1201_0", "1202_0", "1203_0", "1204_0", "1205_0", "1205_1", "1204_1", "1203_1", "1202_1", "1201_1" };
		int[] min = { 0, 4, 8, 12, 20, 22, 30, 34, 38, 42 };
		for (int i = 0; i < ids.length; i++)
			minutes.put("tan" + ids[i], min[i]);
	}

	/**
	 * Adds minutes on a 24-hour clock, so plus("23:50", 20) gives "00:10".
	 */
	private String plus(String hhmm, int m) {
		return LocalTime.parse(hhmm).plusMinutes(m).toString();
	}

	private String describe() {
		StringBuilder sb = new StringBuilder();
		for (CarInfo c : rows)
			sb.append(c.seq.trim()).append('/').append(c.type).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void listsTimetableThenThePlatesArrivalAtEachLaterStop() {
		EstimateTimeInfo.insertSingaporeEstimateTime("tan2", "tan1203_0", "ABC-123", "", "", 300, "");
		String answer = new BusArrivalBuilder().buildArrivals(rows, timetable, minutes, "tan2", "ABC-123", 0, null, 0,
				"Zh_tw", null);

		assertTrue(answer, answer.matches("tan1203_0,\\d\\d:\\d\\d,2"));
		String arrival = answer.split(",")[1];
		// The layout has two timetable rows (type 1) and the plate header (empty seq, type 2).
		// Then come the plate's live stop tan1203_0 (3), the later outbound stops tan1204_0 and
		// tan1205_0 (4), the return header (5), and the five return stops numbered 6 to 10.
		assertEquals("1/1 2/1 /2 3/3 4/4 5/4 /5 6/4 7/4 8/4 9/4 10/4", describe());
		assertEquals("民生綠園 08:04", rows.get(1).name + " " + rows.get(1).time);
		assertEquals("以下是本車ABC-123\n全程其它各站將到站時間預測", rows.get(2).name);
		assertEquals("赤崁樓 " + arrival, rows.get(3).name + " " + rows.get(3).time);
		// Each later time is the live arrival plus the difference in stop minutes. tan1204_0 comes
		// 12 - 8 = 4 minutes after tan1203_0, and tan1201_1 in row 11 comes 42 - 8 = 34 minutes
		// after.
		assertEquals(plus(arrival, 4), rows.get(4).time);
		assertEquals("返程", rows.get(6).name);
		assertEquals(plus(arrival, 34), rows.get(11).time);
	}

	@Test
	public void withoutStopMinutesThePlatesLiveStopIsStillMatched() {
		EstimateTimeInfo.insertSingaporeEstimateTime("tan2", "tan1203_0", "ABC-123", "", "", 300, "");
		String answer = new BusArrivalBuilder().buildArrivals(rows, timetable, null, "tan2", "ABC-123", 0, null, 0,
				"Zh_tw", null);
		assertTrue(answer, answer.matches("tan1203_0,\\d\\d:\\d\\d,2"));
		// Without stop minutes there is no offset for later stops, so the rows end at the live
		// stop.
		assertEquals("1/1 2/1 /2 3/3", describe());
	}

	@Test
	public void unknownRouteGivesNoRows() {
		assertEquals("", new BusArrivalBuilder().buildArrivals(rows, timetable, minutes, "tan999", "ABC-123", 0, null, 0,
				"Zh_tw", null));
		// An unknown route returns "" and adds nothing, even though the timetable is not empty.
		assertTrue(rows.isEmpty());
	}

	@Test
	public void startStopSkipsLatestTimetableStopsAndFallsBackToLiveStopsPastTheGivenStop() {
		// The plate's estimate at a stop just listed by the timetable is not a start, nor a negative one.
		EstimateTimeInfo.insertSingaporeEstimateTime("tan2", "tan1202_0", "ABC-123", "", "", 60, "");
		EstimateTimeInfo.insertSingaporeEstimateTime("tan2", "tan1201_0", "ABC-123", "", "", -1, "");
		EstimateTimeInfo.insertSingaporeEstimateTime("tan2", "tan1205_0", "ABC-123", "", "", 900, "");
		// tan1202_0 is skipped because it is the last timetable stop, and tan1201_0 is skipped
		// because its time is -1. That leaves tan1205_0 at 900 seconds. It is the last outbound
		// stop, so no later rows follow it.
		String answer = new BusArrivalBuilder().buildArrivals(rows, timetable, minutes, "tan2", "ABC-123", 2, null, 0,
				"en", null);
		assertTrue(answer, answer.startsWith("tan1205_0,"));
		// leaveDirect 2 keeps to the start stop's direction
		assertEquals("1/1 2/1 /2 5/3", describe());
		assertEquals("Predicted trip stop arrival time", rows.get(2).name);

		// No usable plate estimate: the first live estimate within four stops past the given stop is
		// taken, once; a stop whose status is "last bus gone" is left out.
		EstimateTimeInfo.clear("tan2");
		rows.clear();
		EstimateTimeInfo.insertSingaporeEstimateTime("tan2", "tan1201_0", "ABC-123", "", "", -1, "");
		EstimateTimeInfo.insertSingaporeEstimateTime("tan2", "tan1204_0", "", "", "", 420, "");
		EstimateTimeInfo.insertSingaporeEstimateTime("tan2", "tan1205_0", "", "", "", -3, "");
		answer = new BusArrivalBuilder().buildArrivals(rows, new JSONArray(), minutes, "tan2", "ABC-123", 2, null, 0,
				"Zh_tw", "tan1202_0");
		// The last field is 0 here, where the plate cases above end in 2.
		assertTrue(answer, answer.matches("tan1204_0,\\d\\d:\\d\\d,0"));
		assertEquals("/2 4/3", describe());
	}
}
