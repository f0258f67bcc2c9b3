package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {
	public String lastMessage = "";
	public boolean running = false;
	public static boolean debug = false;
	public HashMap resultMap = new HashMap();
	public Object lock = new Object();
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	static HashMap cache = new HashMap();
	public static final String byteOrderMark = "\uFEFF";

	public ArrayList loadBusLocations(String routeId, ArrayList result) {
		try {
			String value = findValueAtIndex(buildHttpUrl(lookupValue("tan", "3") + "yy*"
					+ "NewTNBusWebyy*APIsyy*CarInfo.ashx?pathId=" + routeId.substring(3)),
					"", "GET", readFirstInt("tan", "3"), readSecondInt("tan", "3"), 1);
			JSONArray array = new JSONArray(value);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				try {
					String plateNum = object.getString("No");
					String lat = object.getString("Lat");
					String lng = object.getString("Lon");
					String speed = object.getString("Speed");
					String direction = object.getString("Angle");
					String goBack = object.getString("GoBack");
					// An entry with a missing or unparseable field is skipped on its own. Lat and
					// Lon are parsed as doubles and GoBack as an int.
					result.add(new BusLocationInfo(plateNum, Double.parseDouble(lat), Double.parseDouble(lng),
							Integer.parseInt(goBack), speed, direction));
				} catch (Exception e) {
				}
			}
			return result;
		} catch (Exception e) {
		}
		// Returns null if the download or the array parse fails. Otherwise the caller's list is
		// appended to and returned.
		return null;
	}

	public HashMap getStopNamesByRoute(String routeId, String goBack) {
		HashMap result = new HashMap();
		try {
			ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
			String html = "";
			int it = 0, et = 0;
			if (routeId.startsWith("ntp")) {
				html = buildHttpUrl(lookupValue("ntp", "1") + "yy*"
						+ "ntpcebusyy*Twyy*Map?" + "rid=" + LondonStopArrivalFetcher.getRidPrefix() + routeId.substring(3)
						+ "&sec=" + goBack);
				it = readFirstInt("ntp", "1");
				et = readSecondInt("ntp", "1");
			} else if (routeId.startsWith("kee")) {
				html = buildHttpUrl(lookupValue("kee", "1") + "zz*"
						+ "klebusyy*dmapzz*twyy*map?" + "rid=" + LondonStopArrivalFetcher.getRidPrefix() + routeId.substring(3)
						+ "&sec=" + goBack);
				it = readFirstInt("kee", "1");
				et = readSecondInt("kee", "1");
			} else if (routeId.startsWith("tpe")) {
				html = buildHttpUrl(lookupValue("tpe", "1") + "yy*"
						+ "newmapzz*Twyy*Map?" + "rid=" + LondonStopArrivalFetcher.getRidPrefix() + routeId.substring(3)
						+ "&sec=" + goBack);
				it = readFirstInt("tpe", "1");
				et = readSecondInt("tpe", "1");
			}
			new Date();
			html = findValueAtOffset(html, "", "GET", it, et);
			if (html == null)
				return null;
			// Keys are 1-based positions of every stop name found. A name that cannot be matched
			// still uses up its number, so keys can skip.
			int index = 1;
			HashSet stopIds = new HashSet();
			Matcher m = Pattern.compile("<div class=\"stopName\"><span.*?>(.*?)</span></div>").matcher(html);
			while (m.find()) {
				String stopName = m.group(1);
				String stopId = findStopIdExcluding(stopInfos, goBack, stopName, stopIds);
				if (stopId != null) {
					result.put("" + index, stopId);
					stopIds.add(stopId);
				}
				index++;
			}
		} catch (Exception e) {
		}
		// An empty result, including one left by an exception, is returned as null.
		if (result.size() == 0)
			return null;
		return result;
	}

	public HashMap getFares(String routeId, String start, String end, String lang) {
		HashMap result = new HashMap();
		try {
			String id = routeId.substring(3);
			String url = buildHttpUrl(lookupValue("tch", "5")
					+ StringDecoder.decode("ENywyd*vcimdspybyk*aglrxafpqhpqblg"));
			// A stop id is the text before the first "_" minus its first three characters, so
			// "tch123_4" gives 123. The route id goes in unquoted and must be numeric for Int!.
			String query = "{\"operationName\":\"QUERY_FARES\",\"variables\":{\"routeId\":" + id
					+ ",\"fromStopId\":" + start.split("_")[0].substring(3) + ",\"toStopId\":"
					+ end.split("_")[0].substring(3) + "},\"query\":"
					+ "\"query QUERY_FARES($routeId: Int!, $fromStopId: Int, $toStopId: Int)"
					+ " {  fares(xno: $routeId, fromStopId: $fromStopId, toStopId: $toStopId) {"
					+ " edges { node { id goBack fromStopId toStopId "
					+ "full eFull reduced eReduced priority ePriority"
					+ " boardingEFull  boardingEReduce  boardingEPriority   }  } }}\"}";
			String data = requestUrl(url, "", "POST", readFirstInt("tch", "5"), readSecondInt("tch", "5"), 1, query,
					true, "application/json");
			if (data == null) {
				if (debug)
					System.err.println("download fail: " + url);
				return null;
			}
			JSONObject json = new JSONObject(data);
			// Only the first fare edge is used.
			JSONObject node = json.getJSONObject("data").getJSONObject("fares").getJSONArray("edges").getJSONObject(0)
					.getJSONObject("node");
			int f = node.getInt("full");
			int ef = node.getInt("eFull");
			int hf = node.getInt("reduced");
			int ehf = node.getInt("eReduced");
			int pf = node.getInt("priority");
			int epf = node.getInt("ePriority");
			ArrayList fares = new ArrayList();
			// Six entries, cash then card, each shaped "000<label>_<price>_0_@". English labels
			// are used when lang contains "en" in any case.
			if (lang.toLowerCase().contains("en")) {
				fares.add("000Cash Full_" + f + "_0_@");
				fares.add("000Cash Reduced_" + hf + "_0_@");
				fares.add("000Cash Priority_" + pf + "_0_@");
				fares.add("000Card Full_" + ef + "_0_@");
				fares.add("000Card Reduced_" + ehf + "_0_@");
				fares.add("000Card Priority_" + epf + "_0_@");
			} else {
				fares.add("000投現全票_" + f + "_0_@");
				fares.add("000投現半票_" + hf + "_0_@");
				fares.add("000投現優待票_" + pf + "_0_@");
				fares.add("000刷電子票證全票_" + ef + "_0_@");
				fares.add("000刷電子票證半票_" + ehf + "_0_@");
				fares.add("000刷電子票證優待票_" + epf + "_0_@");
			}
			result.put(end, fares);
		} catch (Exception e) {
		}
		// A failure after the download returns an empty map rather than null.
		return result;
	}

	/**
	 * Suppresses the deprecation warning for the one-argument URLEncoder.encode, which uses the
	 * platform default charset.
	 */
	@SuppressWarnings("deprecation")
	public HashMap updateEstimateTimes(String routeIds2, String gobackIndex, HashMap result, Object input,
			boolean mafRouteGroup) {
		resultMap = result;
		lock = input;
		String[] routeIds = routeIds2.split("@");
		HashMap allClearPlateMap = new HashMap();
		for (String routeId : routeIds) {
			try {
				String url = "";
				HashMap plateNumMap = new HashMap();
				String routeName = ReadBusInfoDB.getRouteInfo(routeId).getNameSrc();
				int tpeTimeout = readFirstInt("tpe", "11");
				if (routeId.startsWith("tpe") || routeId.startsWith("ntp")) {
					if (routeName.endsWith("跳蛙"))
						routeName = routeName.substring(0, routeName.length() - 2);
					String encodedName = URLEncoder.encode(routeName);
					url = buildHttpUrl(lookupValue("tpe", "11") + "zz*"
							+ "Aspxzz*dybuszz*dybusRoute.aspx?" + "route=" + LondonStopArrivalFetcher.getRidPrefix()
							+ encodedName.replace(" ", "%20") + "&lang=cht");
				}
				// A route without a tpe or ntp prefix leaves the url empty and ends the call with
				// null, skipping the remaining routes.
				if (url.isEmpty())
					return null;
				ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
				int minSeqNo = 99999;
				ArrayList gobackStr = new ArrayList();
				for (Iterator stopInfoIterator = stopInfoList.iterator(); stopInfoIterator.hasNext();) {
					StopInfo stopInfo = (StopInfo) stopInfoIterator.next();
					if (stopInfo.sequenceNo < minSeqNo && stopInfo.goBack.equals("1"))
						minSeqNo = stopInfo.sequenceNo;
					// Collects each direction present, "0" or "1", once each and in first-seen
					// order. The responses are read back in this same order.
					if (stopInfo.goBack.equals("0") && !gobackStr.contains("0"))
						gobackStr.add("0");
					if (stopInfo.goBack.equals("1") && !gobackStr.contains("1"))
						gobackStr.add("1");
				}
				ArrayList resultList = new ArrayList();
				boolean isSuccess = true;
				for (Iterator gobackIterator = gobackStr.iterator(); gobackIterator.hasNext(); ) {
					String goback = (String) gobackIterator.next();
					String gobackUrl = url + "&goback=" + goback;
					// The random ts parameter makes each request URL differ. Its range is 0 to
					// 99999998.
					int random = (int) (Math.random() * 99999999);
					String html = findValueAt(gobackUrl + "&ts=" + random, gobackIndex + goback, "GET", tpeTimeout);
					if (html == null) {
						isSuccess = false;
						break;
					}
					resultList.add(html);
				}
				// Every direction must download before anything is written. One failed direction
				// returns null for the whole call.
				if (!isSuccess)
					return null;
				int index = 0;
				boolean estimateCleared = false;
				for (Iterator gobackIterator = gobackStr.iterator(); gobackIterator.hasNext(); ) {
					String goback = (String) gobackIterator.next();
					if (debug)
						System.out.println((String) resultList.get(index));
					// Each response is split on "@_|". Part 0 is the plate list and part 1 holds
					// the per-stop estimates, so a response without the separator fails at part 1
					// and only this route is skipped.
					String[] estimateData = ((String) resultList.get(index)).split("@_\\|");
					index++;
					HashMap plateNumIndexMap = new HashMap();
					// Plate entries are separated by "|" and their fields by ",". The fields are
					// plate, type flag, stop position and direction. Only entries for the
					// direction being processed are kept, keyed by the integer stop position.
					String[] plateNumAndTotalStop = estimateData[0].split("\\|");
					// a malformed plate entry ends the plate list
					try {
						for (String plateNumData : plateNumAndTotalStop) {
							String[] plateNumDataList = plateNumData.split(",");
							if (plateNumDataList.length >= 4) {
								String plateNumber = plateNumDataList[0];
								String isBus = plateNumDataList[1];
								int plateStopindex = Integer.parseInt(plateNumDataList[2]);
								String go = plateNumDataList[3];
								if (go.equals(goback)) {
									String sdfs = plateNumber;
									// A type flag of "l" marks the plate with a "@@" prefix. The
									// group branch strips that prefix again before collecting
									// plates.
									if (isBus.equals("l"))
										sdfs = "@@" + plateNumber;
									plateNumIndexMap.put(plateStopindex, sdfs);
								}
							}
						}
					} catch (Exception e) {
					}
					HashSet usedStopId = new HashSet();
					String[] estimateTimes = estimateData[1].split("\\|");
					int stopIndex = 0;
					// stopIndex advances for every entry, including short ones, so it stays
					// aligned with the plate positions. The third entry, for example, looks up
					// plate key 2.
					for (String estimateTime1 : estimateTimes) {
						try {
							String[] estimateTimeInfo = estimateTime1.split("_,");
							if (estimateTimeInfo.length < 3) {
								stopIndex++;
								continue;
							}
							String stopName = estimateTimeInfo[0].split("_")[0];
							int stopSequenceNo = Integer.parseInt(estimateTimeInfo[2].split("_")[0]);
							stopIndex++;
							String plate = (String) plateNumIndexMap.get(stopIndex - 1);
							if (plate == null)
								plate = "";
							// Matched ids are collected per direction and passed to each lookup,
							// so a stop name that appears twice can resolve to two different stop
							// ids.
							String stopId = findStopIdExcluding(stopInfoList, goback, stopName, usedStopId);
							if (stopId == null)
								continue;
							usedStopId.add(stopId);
							if (!mafRouteGroup) {
								// Old estimates for the route are cleared only once a stop has
								// matched. A response that matches nothing leaves the previous
								// estimates in place.
								if (!estimateCleared) {
									EstimateTimeInfo.clear(routeId);
									estimateCleared = true;
								}
								if (plate != null && !plate.isEmpty())
									plateNumMap.put(stopId, plate);
								EstimateTimeInfo.insertLondonEstimateTime(routeId, stopId, plate, "", "",
										stopSequenceNo, null);
							} else {
								if (!plate.isEmpty()) {
									plate = plate.replace("@@", "");
									HashSet buses = (HashSet) allClearPlateMap.get(stopId);
									if (buses == null) {
										buses = new HashSet();
										allClearPlateMap.put(stopId, buses);
									}
									buses.add(plate);
								}
							}
						} catch (Exception e) {
						}
					}
				}
				// The stored plate map is replaced for the route. In group mode plateNumMap stays
				// empty, so the stored plates end up cleared.
				EstimateTimeInfo.clearEstimatePlateNum(routeId);
				EstimateTimeInfo.setEstimatePlateNum(routeId, plateNumMap);
			} catch (Exception e) {
			}
			// This runs even when the update for this route threw.
			if (!mafRouteGroup)
				markStopSeen(routeId);
		}
		// Maps stop id to a set of plates without the "@@" prefix. It is filled only in group mode
		// and is empty otherwise.
		return allClearPlateMap;
	}

	/**
	 * Keys are positions in stopNames. Each sequence number is used once, so repeated names map to
	 * successive stops. Names that don't match are left out.
	 */
	public HashMap mapStopIdsByName(ArrayList stopInfoList, String goback, ArrayList stopNames) {
		HashMap stopIdMap = new HashMap();
		try {
			HashSet stopSequence = new HashSet();
			for (int i = 0; i < stopNames.size(); i++) {
				for (Iterator stopInfoIterator = stopInfoList.iterator(); stopInfoIterator.hasNext();) {
					StopInfo stopInfo = (StopInfo) stopInfoIterator.next();
					if (stopInfo.goBack.equals(goback) && 
					!stopSequence.contains(stopInfo.sequenceNo) && 
					stopInfo.nameSrc().equals(stopNames.get(i))) {
						stopIdMap.put(i, stopInfo.stopId);
						stopSequence.add(stopInfo.sequenceNo);
						break;
					}
				}
			}
			return stopIdMap;
		} catch (Exception e) {
		}
		return stopIdMap;
	}

	public HashMap mapStopIdsByCoordinates(ArrayList stopInfoList, String[] stopInfoStr, String goback) {
		HashMap stopIdMap = new HashMap();
		try {
			for (int b = 0; b < stopInfoStr.length; b++) {
				String[] stopInfo = stopInfoStr[b].split("_,");
				// An entry is used only when it has exactly five fields. Field 2 is the longitude
				// and field 3 the latitude.
				if (stopInfo != null && stopInfo.length == 5) {
					String stopIndex = stopInfo[0];
					double stopLat = Double.parseDouble(stopInfo[3]);
					double stopLng = Double.parseDouble(stopInfo[2]);
					double min = 999999999999d;
					String stopId = null;
					for (Iterator stopInfoIterator = stopInfoList.iterator(); stopInfoIterator.hasNext();) {
						StopInfo stop = (StopInfo) stopInfoIterator.next();
						if (!stop.goBack.equals(goback))
							continue;
						double d = GPSDistance.GetDistance(stopLat, stopLng, stop.lat(), stop.log());
						// Keeps the nearest stop in the same direction. A later entry with the
						// same nearest stop overwrites the earlier index.
						if (d < min) {
							min = d;
							stopId = stop.stopId;
						}
					}
					if (stopId != null)
						stopIdMap.put(stopId, stopIndex);
				}
			}
			return stopIdMap;
		} catch (Exception e) {
		}
		return stopIdMap;
	}

	public void downloadRouteSchedule(String serviceIds, HashMap runTimeMap, HashMap routeScheduleMap) {
		try {
			if (debug)
				System.out.println("Download route schedule...ser");
			ReadBusInfoDB.log("Download route schedule...ser");
			String[] ids = serviceIds.split(",");
			// The first three characters of the whole list serve as the prefix for every id.
			String prefix = serviceIds.substring(0, 3);
			JSONArray serviceList = BusDataConfig.downloadSchedule(ids, null, null, null, null, null);
			for (int i = 0; i < serviceList.length(); i++) {
				JSONObject service = serviceList.getJSONObject(i);
				String routeId = service.get("d").toString();
				JSONArray stops = service.getJSONArray("s");
				for (int j = 0; j < stops.length(); j++) {
					JSONObject stop = stops.getJSONObject(j);
					String arrivalTimeStr = stop.getString("t");
					String stopId = stop.getString("i");
					int isStart = stop.getInt("s");
					// A stop with "s" equal to 1 marks the start, and its time becomes the run
					// time. A later start stop overwrites it.
					if (isStart == 1)
						runTimeMap.put(routeId, arrivalTimeStr);
					HashMap arrivalTimeMap = (HashMap) routeScheduleMap.get(routeId);
					if (arrivalTimeMap == null) {
						arrivalTimeMap = new HashMap();
						// Keys have the form prefix + stopId + "_" + routeId.
						arrivalTimeMap.put(prefix + stopId + "_" + routeId, arrivalTimeStr);
						routeScheduleMap.put(routeId, arrivalTimeMap);
					} else {
						arrivalTimeMap.put(prefix + stopId + "_" + routeId, arrivalTimeStr);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void applyHttpRequestHeaders(HttpURLConnection connection, String value) {
		try {
			// Each parsed pair is set as a request property, replacing any earlier value with the
			// same name. A failure leaves the headers set so far in place.
			HashMap header = parseKeyValues(value);
			for (Iterator ite = header.keySet().iterator(); ite.hasNext();) {
				String headerName = (String) ite.next();
				String headerValue = (String) header.get(headerName);
				connection.setRequestProperty(headerName, headerValue);
			}
		} catch (Exception e) {
		}
	}

	public void applyHttpsRequestHeaders(HttpsURLConnection connection, String value) {
		try {
			HashMap header = parseKeyValues(value);
			for (Iterator ite = header.keySet().iterator(); ite.hasNext();) {
				String headerName = (String) ite.next();
				String headerValue = (String) header.get(headerName);
				connection.setRequestProperty(headerName, headerValue);
			}
		} catch (Exception e) {
		}
	}

}
