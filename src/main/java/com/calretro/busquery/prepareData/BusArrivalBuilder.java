/*
 * Builds the rows of a ride guide for one bus. buildArrivals first turns a JSON list of timed stop
 * entries into CarInfo rows, matching each entry to the route's stops loaded by route key. Then,
 * for a given plate with no route message, it adds a predicted arrival time for each following
 * stop. Predicted times come from the plate's live estimates counted from the current time, or are
 * extrapolated from the last known time plus the difference in per-stop minute offsets. Rows are
 * appended to the caller's list, and the result string reports the matched stop, its predicted
 * time and how many rows the first phase added.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搭乘指南回覆元素產生器<br>
 * 此類別用來產生特定之車牌號碼至各站牌的到站時間資訊
 */
public class BusArrivalBuilder {

	/**
	 * Converts "HH:MM" to minutes since midnight, e.g. "08:30" gives 510. Any text that does not
	 * split into exactly two numeric parts gives 0, including "HH:MM:SS", so callers cut seconds
	 * off first.
	 */
	private int toMinutes(String timeStr) {
		try {
			String[] sp = timeStr.split(":");
			if (sp.length == 2) {
				return Integer.parseInt(sp[0]) * 60 + Integer.parseInt(sp[1]);
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Returns the gap from timeStart to timeEnd in seconds, treating timeEnd as at most one day
	 * later: "23:50" to "00:10" gives 10 - 1430 = -1420, plus 1440 is 20 minutes, so 1200.
	 */
	private int getDuration(String timeStart, String timeEnd) {
		try {
			// Clean up seconds if present (HH:MM:SS -> HH:MM)
			if (timeStart.length() > 5)
				timeStart = timeStart.substring(0, 5);
			if (timeEnd.length() > 5)
				timeEnd = timeEnd.substring(0, 5);

			int startMin = toMinutes(timeStart);
			int endMin = toMinutes(timeEnd);
			int diff = endMin - startMin;
			if (diff < 0)
				diff += 24 * 60; // Handle midnight crossing
			return diff * 60; // Return seconds
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Linear search for the stop with exactly this id; returns null when none matches or the list
	 * cannot be read.
	 */
	private StopInfo findStop(ArrayList stops, String stopId) {
		try {
			for (int i = 0; i < stops.size(); i++) {
				if (((StopInfo) stops.get(i)).stopId.equals(stopId))
					return (StopInfo) stops.get(i);
			}
		} catch (Exception e) {
		}
		return null;

	}

	/**
	 * Returns the first stop, in list order, on direction goBack whose id part before the first
	 * "_" equals stopKey. With findLastStop it gives both ends when a key occurs more than once in
	 * one direction.
	 */
	private StopInfo findFirstStop(ArrayList stops, String goBack, String stopKey) {
		if (stops == null)
			return null;
		for (Iterator iterator = stops.iterator(); iterator.hasNext();) {
			StopInfo s = (StopInfo) iterator.next();
			if (s.goBack.equals(goBack))
				if (s.stopId.split("_")[0].equals(stopKey)) {
					return s;
				}
		}
		return null;
	}

	/**
	 * Adds minutes to an "HH:MM" time and wraps past midnight once: "23:50" plus 15 is 1445
	 * minutes, hour 24 becomes 0, giving "00:05". The input must already be "HH:MM", since
	 * toMinutes reads anything else as 0.
	 */
	private String addMinutes(String dateT, int minutes) {
		int total = toMinutes(dateT) + minutes;

		int h = total / 60;
		int m = total - (h * 60);
		if (h >= 24)
			h -= 24;

		return String.format("%02d:%02d", h, m);
	}

	/**
	 * Returns d2 minus d1 in minutes after dropping seconds, without wrapping at midnight, so the
	 * caller must handle the wrap.
	 */
	private int diffMinutes(String d1, String d2) {
		try {
			if (d1.length() > 5)
				d1 = d1.substring(0, 5);
			if (d2.length() > 5)
				d2 = d2.substring(0, 5);
			int min1 = toMinutes(d1);
			int min2 = toMinutes(d2);
			return min2 - min1;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Same match as findFirstStop but scans from the end, so it returns the last occurrence.
	 */
	private StopInfo findLastStop(ArrayList stops, String goBack, String stopKey) {
		if (stops == null)
			return null;
		for (int i = stops.size() - 1; i >= 0; i--) {
			StopInfo s = (StopInfo) stops.get(i);
			if (s.goBack.equals(goBack))
				if (s.stopId.split("_")[0].equals(stopKey)) {
					return s;
				}
		}
		return null;
	}

	/**
	 * 建立來車時間
	 * 
	 * @param carArrivalList ArrayList of CarInfo
	 * @param rawList        預估時間列表
	 * @param stopMinutes    各站的分鐘數
	 * @param routeP         路線 route partial id(key)
	 * @param plateNum       車牌號碼
	 * @param leaveDirect    往返方向模式
	 * @param onRoute        路線訊息(中文@英文)
	 * @param type           0 表示指定車輛
	 * @param lang           語系
	 * @param stopId         指定站牌
	 * @return "站牌編號,該站到站時間,列數"
	 */
	public String buildArrivals(ArrayList carArrivalList, JSONArray rawList,
			HashMap stopMinutes,
			String routeP, String plateNum, int leaveDirect, String onRoute,
			int type, String lang, String stopId) {
		// Used as the result's first field whenever no stop was matched.
		String noStopId = "@";
		String arrivalText = "";
		StopInfo matchedBus = null;
		int size = 0;
		ArrayList gstops;
		// Starts at "-1", which matches no direction, so the first rawList row always flips d from
		// 0 to 1.
		String lastGoBack = "-1";
		int d = 0;
		int previousSeq = -1;
		// Holds at most the two most recently listed stop ids, newest first; these are excluded
		// when picking the plate's start stop.
		ArrayList<String> ids = new ArrayList<String>();

		// Maps stop id to the time listed for it from rawList, used later to drop live predictions
		// that nearly repeat it.
		HashMap timeMap = new HashMap();

		// 基準站的時間與分鐘數
		String baseTime = null;
		Integer waitingTime = null;

		try {
			gstops = ReadStopInfo.getStopInfoByRouteId(routeP);
			HashSet<String> seenRows = new HashSet<String>();

			for (int i = 0; i < rawList.length(); i++) {
				JSONObject rawTime = rawList.getJSONObject(i);
				String rawStopId = rawTime.getString("id");
				String rawSeq = rawTime.getString("s");
				String rawTfd = rawTime.getString("t");
				String rawGoBack = rawTime.getString("d");

				// Rows are deduplicated on "s" text joined with "t" text, so a repeat of the same
				// pair is listed once.
				if (seenRows.contains(rawSeq + rawTfd))
					continue;

				// Route stops are keyed by the first three characters of routeP plus the row's id;
				// rows with no such stop in the row's direction are dropped.
				StopInfo st = findFirstStop(gstops, rawGoBack,
						routeP.substring(0, 3) + rawStopId);

				if (st == null)
					continue;

				try {
					StopInfo ed = findLastStop(gstops, rawGoBack,
							routeP.substring(0, 3) + rawStopId);

					// When the key occurs twice in this direction, the occurrence whose sequence
					// is nearer the row's "s" wins, e.g. s 14 with occurrences 2 and 15 picks 15.
					if (ed != null) {
						if (st.sequenceNo != ed.sequenceNo) {
							int us = Integer.parseInt(rawSeq);
							int std = Math.abs(us - st.sequenceNo);
							int edd = Math.abs(us - ed.sequenceNo);
							if (edd < std)
								st = ed;
						}
					}
				} catch (Exception e) {
				}

				// d alternates between 0 and 1 to group rows: it flips on each direction change
				// and, when leaveDirect is 1, also when the sequence number falls back within one
				// direction.
				if (!lastGoBack.equals(rawGoBack)) {
					d = (d == 0 ? 1 : 0);
				} else if (previousSeq != -1 && leaveDirect == 1) {
					if (st.sequenceNo < previousSeq) {
						d = (d == 0 ? 1 : 0);
					}
				}

				// Removing index 1 before inserting at 0 keeps ids at two entries: [A] becomes
				// [B,A], then [B,A] becomes [C,B].
				if (ids.size() >= 2)
					ids.remove(1);

				previousSeq = st.sequenceNo;
				timeMap.put(st.stopId, rawTfd);

				ids.add(0, st.stopId);

				carArrivalList.add(new CarInfo(st.sequenceNo + "", st.goBack,
						st.name(), rawTfd, d, null));
				seenRows.add(rawSeq + rawTfd);

				// The last listed row becomes the reference for extrapolation: its time and its
				// stop's minute offset.
				if (stopMinutes != null) {
					waitingTime = (Integer) stopMinutes.get(st.stopId);
					baseTime = rawTfd;
				}

				lastGoBack = rawGoBack;
			}
			/**
			 * 以上是建立預設的搭車服務班次表
			 */
			size = carArrivalList.size();
		} catch (Exception ex) {
			// Any failure while listing returns "@,," plus size, which is still 0 if the loop
			// threw.
			return noStopId + "," + arrivalText + "," + size;
		}

		// Only type 0 with a plate continues; otherwise nothing more is added and the result is
		// empty.
		if (type == 0 && plateNum != null) {
			// 如果指定了特定車輛
			try {

				if (plateNum.isEmpty())
					return "";

				// With a route message, the plate's stops are not predicted; only the message row
				// is added.
				if (onRoute == null) {
					String[] dUpDown = new String[] { "0", "1" };

					// Maps stop id to this plate's estimate in seconds; a null map ends with an
					// empty result.
					HashMap plateEstimates = EstimateTimeInfo.getPlateNumEstimateTime(routeP, plateNum);

					if (plateEstimates == null)
						return "";
					Iterator candidateIter = plateEstimates.keySet().iterator();
					String startStopId = null;
					int smallTime = 9999999;

					// The start stop is the one with the smallest non-negative estimate that is
					// not among the last two stops listed from rawList.
					while (candidateIter.hasNext()) {
						String candidateId = (String) candidateIter.next();
						int time = (Integer) plateEstimates.get(candidateId);

						/**
						 * 判斷候選
						 */
						if (ids.contains(candidateId) == false) {
							if (time < smallTime) {
								if (time >= 0) {
									startStopId = candidateId;
									smallTime = time;
								}
							}
						}
					}

					// 如果沒有找到候選站牌，就從指定站牌往後找有預估時間的站牌
					Integer forceWaitingTime = null;
					// Fallback: scan up to four stops after stopId in route list order and take
					// the first with a non-negative estimateTime, which is then used once as the
					// live estimate.
					if (startStopId == null && stopId != null) {
						try {
							for (int ii = 0; ii < gstops.size(); ii++) {
								if (((StopInfo) gstops.get(ii)).stopId.equals(stopId)) {
									int x = ii;
									for (int ix = 0; ix < 4; ix++) {
										// 搜尋下數四站
										if (x >= gstops.size() - 1)
											break;
										x++;
										StopInfo nextStop = (StopInfo) gstops.get(x);
										if (nextStop.estimateTime >= 0) {
											startStopId = nextStop.stopId;
											forceWaitingTime = nextStop.estimateTime;
											break;
										}
									}
									break;
								}
							}
						} catch (Exception e) {
						}
					}

					if (startStopId == null)
						return "";

					matchedBus = findStop(gstops, startStopId);
					if (matchedBus == null)
						return "";

					String gb = matchedBus.goBack;
					// leaveDirect 2 limits prediction to the start stop's direction; otherwise
					// direction "0" is walked, then "1".
					if (leaveDirect == 2) {
						if (gb != null)
							dUpDown = new String[] { gb };
					}

					// These flags live outside the direction loop, so once the start stop is
					// reached, every stop of the later direction is processed too.
					String lastEmptyUpDown = "";
					String insertedGoBack = "";
					boolean previousExists = false;
					boolean waitingCal = false;
					boolean insertMessage = true;

					for (String updown : dUpDown) {

						// Reset for each direction, so live estimates are used again at the start
						// of a direction until one stop needs extrapolating.
						int extrapolating = 0;
						ArrayList dirStops = new ArrayList();
						for (Iterator x = gstops.iterator(); x.hasNext();) {
							StopInfo ss = (StopInfo) x.next();
							if (ss.goBack.equals(updown)) {
								dirStops.add(ss);
							}
						}
						// Sorting by sequence number puts the direction's stops in travel order
						// before the start stop is looked for.
						Collections.sort(dirStops, new StopSequenceComparator2(this));

						for (Iterator x = dirStops.iterator(); x.hasNext();) {
							StopInfo ss = (StopInfo) x.next();
							if (!ss.goBack.equals(updown))
								continue;

							// 找到本站牌
							if (ss.stopId.equals(startStopId))
								previousExists = true;

							// 如果本站牌還沒有往下數，就不會有後續動作
							if (previousExists == false)
								continue;

							// waitingCal stays true once any stop from the start onward has an
							// estimate or a forced time, so stops before the first such stop are
							// skipped.
							if ((forceWaitingTime != null) || (plateEstimates.get(ss.stopId) != null))
								waitingCal = true;

							if (waitingCal == false) {
								continue;
							}

							int busArrivalTime = 0;
							String lastBackText = "-";

							boolean isMatchedBus = false;

							try {
								Integer theTime = (Integer) plateEstimates.get(ss.stopId);

								// Once one stop is extrapolated, extrapolating stays 1, so every
								// later stop is extrapolated even if it has a live estimate.
								// Example: base "08:00", reference 12, this stop 17 gives "08:05".
								if (waitingTime != null && (theTime == null || extrapolating != 0)) {
									extrapolating = 1;
									Integer theWaitingTime = (Integer) stopMinutes.get(ss.stopId);
									if (theWaitingTime != null
											&& (ss.estimateTime != -2 && ss.estimateTime != -3 && ss.estimateTime != -4)) {
										// 以基準站的時間加上兩站的分鐘差
										lastBackText = addMinutes(baseTime,
												theWaitingTime - waitingTime);
									} else {
										continue;
									}
								} else {
									if (theTime == null) {
										if (forceWaitingTime == null)
											continue;

										theTime = forceWaitingTime;
										// 指定站牌的等候時間只使用一次
										forceWaitingTime = null;
									}

									Date now = new Date();

									// Seconds become whole minutes, with a 30-second threshold
									// under one minute: 150 gives 2, 45 gives 1, 20 gives 0. At 60
									// or more the remainder is dropped, so 119 gives 1.
									busArrivalTime = theTime >= 60 ? ((int) (theTime / 60))
											: (theTime >= 30 ? 1 : 0);

									// 獲得現在的時間
									String curTime = String.format("%02d", now.getHours()) + ":"
											+ String.format("%02d", now.getMinutes());
									// 優先使用指定時區的時間
									try {
										// The time from Util.getCurTimeWithTimeZone(8) replaces
										// the local clock unless it is null or "00:00".
										String tCurTime = Util.getCurTimeWithTimeZone(8);
										if (tCurTime != null && !tCurTime.equals("00:00")) {
											curTime = tCurTime;
										}
									} catch (Exception ns) {
									}
									// 特殊狀態的站牌不計算時間
									if (ss.estimateTime == -2 || ss.estimateTime == -3 || ss.estimateTime == -4)
										continue;
									String startTime = addMinutes(curTime, busArrivalTime);
									lastBackText = startTime;
									String rawTime = (String) timeMap.get(ss.stopId);
									if (rawTime != null) {
										// Skip a stop whose live time is within 5 minutes of the
										// time already listed from rawList, across midnight too.
										int diffTime = diffMinutes(startTime, rawTime);
										if (diffTime < 0)
											diffTime = -diffTime;
										if (diffTime > 12 * 60)
											diffTime = 24 * 60 - diffTime;
										// 與預估時間列表中的時間相差不到5分鐘就略過
										if (diffTime < 5) {
											continue;
										}
									}

									// A live stop becomes the new reference, so later extrapolated
									// stops count from this time and this stop's minute offset.
									baseTime = startTime;
									if (stopMinutes != null)
										waitingTime = (Integer) stopMinutes.get(ss.stopId);
									isMatchedBus = true;
									// arrivalText is set only for the start stop, and only if its
									// live prediction survived the checks above.
									if (matchedBus != null) {
										if (ss.stopId.equals(matchedBus.stopId)) {
											arrivalText = startTime;
										}
									}
								}

							} catch (Exception e) {
							}

							// The header row (type 2) is added once, before the first predicted
							// row; its text is English when lang contains "en".
							if (insertMessage == true) {
								String lastM = "以下是本車" + plateNum + "\n全程其它各站將到站時間預測";
								if (lang.toLowerCase().contains("en"))
									lastM = "Predicted trip stop arrival time";

								carArrivalList.add(
										new CarInfo(" ", "0",
												(lastM),
												"", 2, null));
								insertMessage = false;
							}

							// The "Go Back" separator (type 5) is added once, when both directions
							// are walked, a direction "0" row was already added and the current
							// row is on direction "1".
							if (lastEmptyUpDown.isEmpty() == false && dUpDown.length == 2
									&& ((ss.goBack.equals("1")) && insertedGoBack.isEmpty())) {
								carArrivalList.add(
										new CarInfo(" ", "0",
												(lang.toLowerCase()
														.contains("en") == false) ? "返程" : "Go Back",
												"", 5, null));
								// 限制只出現一次
								insertedGoBack = ss.goBack;
							}
							// Type 3 marks a time from a live estimate; type 4 marks an
							// extrapolated time, or "-" when an error left no time.
							int rowType;
							if (isMatchedBus == true)
								rowType = 3;
							else
								rowType = 4;

							carArrivalList.add(new CarInfo(ss.sequenceNo + "",
									ss.goBack, ss.name(), lastBackText,
									rowType,
									ss));

							if (ss.goBack.equals("0"))
								lastEmptyUpDown = ss.goBack;

						}
					}
				} else {
					// The English half is used when lang contains "en"; a message that does not
					// split into two parts adds nothing.
					String[] mp = onRoute.split("@");
					if (mp.length == 2) {
						String str;
						if (lang.toLowerCase().contains("en")) {
							str = mp[1];
						} else {
							str = mp[0];
						}
						carArrivalList.add(new CarInfo(" ", "0",
								(str),
								"", 2, null));
					}
				}
			} catch (Exception e) {
			}

		} else {
			// 如果沒有指定特定車輛
			return "";
		}

		// Returns the matched stop id, its arrival time and the first-phase row count, e.g. "<stop
		// id>,08:05,12"; with no matched stop the first field is "@" and the time is empty.
		return (matchedBus != null ? matchedBus.stopId : noStopId) + "," + arrivalText + "," + size;
	}
}
