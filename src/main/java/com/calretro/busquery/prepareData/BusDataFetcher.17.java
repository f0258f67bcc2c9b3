package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {
	public static final String byteOrderMark = "\uFEFF";
	static Pattern minutesPattern = Pattern.compile("(\\d+)\u5206");
	static Pattern fontTagPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	public static boolean debug = false;
	static HashMap cache = new HashMap();

	public boolean running = false;
	public String lastMessage = "";

	public HashMap resultMap = new HashMap();
	public Object lock = new Object();

	/**
	 * Each busIds entry is "routeId#type", comma separated; entries that do not split into exactly
	 * two parts are skipped. An entry replaces the first existing entry starting with "routeId#",
	 * and type "empty" only removes it.
	 */
	public void updateRouteList(String busIds) {
		try {
			ArrayList l = new ArrayList();
			for (int i = 0; i < londonBuses.length; i++)
				l.add(RouteCodec.decode(londonBuses[i]));

			String[] ss = busIds.split(",");
			for (int i = 0; i < ss.length; i++) {
				String s = ss[i];
				String[] ss2 = s.split("\\#");
				if (ss2.length != 2)
					continue;

				String routeId = ss2[0];
				String type = ss2[1];

				for (int j = 0; j < l.size(); j++) {
					String s2 = (String) l.get(j);
					if (s2.startsWith(routeId + "#")) {
						l.remove(j);
						break;
					}
				}

				if (!type.equals("empty")) {
					l.add(s);
				}
			}

			londonBuses = new String[l.size()];
			for (int i = 0; i < londonBuses.length; i++)
				londonBuses[i] = (String) l.get(i);
		} catch (Exception ex) {
		}
	}

	public boolean fetchEstimates2(String routeIds, String routeToken, HashMap resultMap, Object lock, boolean isFirstRun, boolean ignoreEstimateTime,
			ArrayList busLocationList, HashMap stopIdCache) {
		// The shared result map and lock are replaced only when estimates are fetched without a
		// location list.
		if (ignoreEstimateTime == false) {
			if (busLocationList == null) {
				this.resultMap = resultMap;
				this.lock = lock;
			}
		}

		// Each route id carries a three-character type prefix. The request type comes from the
		// first route, so "tao123@tao456" gives type "tao" and rids "123,456".
		String[] routes = routeIds.split("@");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < routes.length; i++) {
			if (!sb.toString().isEmpty()) {
				sb.append(",");
			}
			sb.append(routes[i].substring(3));
		}
		String rids = sb.toString();

		String type = routeIds.substring(0, 3);
		String baseUrl = null;
		int readTimeout = 0;
		int connectTimeout = 0;
		int retryPolicy = 1;

		if (type.equals("tao")) {
			baseUrl = buildHttpUrl(getBaseUrl("tao", "1") + "yy*OPD-iozz*bus4zz*GetEstimateTime.json?routeIds" + LondonStopArrivalFetcher.getQuerySuffix()
					+ "=" + rids);
			connectTimeout = readFirstInt("tao", "1");
			readTimeout = readSecondInt("tao", "1");
			findEncodedValue("tao", "1", 5);
			// On later runs a nonzero fourth value overrides the connect timeout, and the retry
			// policy is read instead of staying 1.
			if (!isFirstRun) {
				int t = readFourthInt("tao", "1");
				if (t != 0)
					connectTimeout = t;
				retryPolicy = readThirdIntOrOne("tao", "1");
			}
		}

		if (type.equals("ksn")) {
			baseUrl = buildHttpUrl(getBaseUrl("ksn", "1") + "yy*xmlbuszz*GetEstimateTime.json?routeIds" + LondonStopArrivalFetcher.getQuerySuffix() + "="
					+ rids);
			new Date();
			connectTimeout = readFirstInt("ksn", "1");
			readTimeout = readSecondInt("ksn", "1");
			findEncodedValue("ksn", "1", 5);
			if (!isFirstRun) {
				int t = readFourthInt("ksn", "1");
				if (t != 0)
					connectTimeout = t;
				retryPolicy = readThirdIntOrOne("ksn", "1");
			}
		}

		// A single-route request never waits longer than 3000 for reading.
		if (routes.length == 1 && readTimeout > 3000)
			readTimeout = 3000;

		String output = findValueAtIndex(baseUrl, routeToken, "GET", connectTimeout, readTimeout, retryPolicy);
		boolean success = true;
		if (output == null) {
			if (debug)
				System.err.println("download fail: " + baseUrl);
			success = false;
		}

		if (success == false)
			return false;

		JSONObject jsonObject = new JSONObject(output);

		if (debug)
			System.out.println(jsonObject);

		boolean ok = true;
		for (String nodeInDb : routes) {
			String nodeInJson = null;
			JSONArray estimatesJson = null;
			try {
				type = nodeInDb.substring(0, 3);
				nodeInJson = nodeInDb.substring(3);
				try {
					estimatesJson = jsonObject.getJSONArray(nodeInJson);
				} catch (Exception ex) {
				}
				if (estimatesJson == null) {
					continue;
				}

				ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(nodeInDb);
				ArrayList tmp = new ArrayList();
				// lowest sequence number of the return direction
				int k = 99999;
				for (Iterator iterator = stopList.iterator(); iterator.hasNext();) {
					StopInfo stopInfo = (StopInfo) iterator.next();
					if (stopInfo.sequenceNo < k && stopInfo.goBack.equals("1"))
						k = stopInfo.sequenceNo;

					if (stopInfo.goBack.equals("0")) {
						if (!tmp.contains("0"))
							tmp.add("0");
					}
					if (stopInfo.goBack.equals("1")) {
						if (!tmp.contains("1"))
							tmp.add("1");
					}
				}

				// Existing estimates for the route are cleared before this run's items are
				// inserted.
				if (ignoreEstimateTime == false) {
					if (busLocationList == null) {
						EstimateTimeInfo.clear(nodeInDb);
					}
				}

				ArrayList estimateList = new ArrayList();
				HashMap tmpEstimatePlateNum = new HashMap();
				HashMap stopEstimates = new HashMap();
				HashSet haveCarId = new HashSet();

				for (int i = 0; i < estimatesJson.length(); i++) {
					JSONObject stop = estimatesJson.getJSONObject(i);
					String direction = "";
					String vehicleId2 = "";
					String estimateText = "";
					String etaDisplay = "";
					String vehicleId = "";
					int seqNo = 0;

					try {
						direction = stop.getString("StopName");
					} catch (Exception e) {
					}
					int goback = 0;
					try {
						// GoBack 1 becomes 0 and 2 becomes 1. A missing field leaves 0.
						goback = stop.getInt("GoBack") - 1;
					} catch (Exception e) {
					}
					String stopId;
					// kin responses name the stop "StopId"; all others use "SID". A missing id
					// becomes "".
					if (type.equals("kin")) {
						try {
							stopId = stop.get("StopId").toString();
						} catch (Exception e) {
							e.printStackTrace();
							stopId = "";
						}
					} else {
						try {
							stopId = stop.get("SID").toString();
						} catch (Exception e) {
							e.printStackTrace();
							stopId = "";
						}
					}

					int eta1 = -1;
					if (busLocationList != null) {
						// tch and kin use capitalised keys; other types use lower camel case.
						if (type.equals("tch") || type.equals("kin")) {
							vehicleId = stop.getString("CarId");
							seqNo = stop.getInt("SeqNo");
						} else {
							vehicleId = stop.getString("carId");
							seqNo = stop.getInt("seqNo");
						}
					} else {
						String value1 = null;
						if (type.equals("tch") || type.equals("kin")) {
							etaDisplay = stop.getString("ComeTime");
							vehicleId2 = stop.getString("ComeCarId");
							vehicleId = stop.getString("CarId");

							try {
								value1 = stop.get("Value").toString();
							} catch (Exception e) {
							}

							seqNo = stop.getInt("SeqNo");

							try {
								estimateText = buildStopList(type + stopId, tmpEstimatePlateNum, stop, vehicleId2, etaDisplay, vehicleId, value1,
										"ESTs", "CarId", "est", false);
							} catch (Exception e) {
							}
						} else {
							etaDisplay = stop.getString("comeTime");
							vehicleId2 = stop.getString("comeCarid");
							vehicleId = stop.getString("carId");
							try {
								value1 = stop.get("Value").toString();
							} catch (Exception e) {
							}

							seqNo = stop.getInt("seqNo");

							try {
								estimateText = buildStopList(type + stopId, tmpEstimatePlateNum, stop, vehicleId2, etaDisplay, vehicleId, value1,
										"ests", "carid", "est", false);
							} catch (Exception e) {
							}
						}

						// A missing value gives -1 when there is no display text, or -98 when
						// display text exists. A parsed value above zero is scaled by 60, so 3
						// becomes 180; zero and negatives stay as parsed.
						if (value1 == null || value1.equals("null") || value1.isEmpty()) {
							if (etaDisplay == null || etaDisplay.isEmpty()) {
								eta1 = -1;
							} else {
								eta1 = -98;
							}
						} else {
							try {
								eta1 = Integer.parseInt(value1);
							} catch (Exception e) {
							}
							if (eta1 > 0)
								eta1 *= 60;
						}
					}

					if (vehicleId == null)
						vehicleId = "";

					String mappedId = "";

					// For example, a tao stop 123 in direction 1 maps to "tao123_1". Types other
					// than kin, tao and tch also append the sequence number.
					if (type.equals("kin")) {
						int realStopIdx = seqNo;
						// Return-direction sequence numbers are offset by the lowest return
						// sequence k. With k = 20 and seqNo 3 the index is 22.
						if (goback == 1)
							realStopIdx = k - 1 + seqNo;

						mappedId = findStopIdBySequence(stopList, goback + "", realStopIdx);
					} else if (type.equals("tao") || type.equals("tch")) {
						mappedId = type + stopId + "_" + goback;
					} else {
						mappedId = type + stopId + "_" + goback + "_" + seqNo;
					}

					boolean foundInList = containsStopId(stopList, mappedId);

					// fall back to lookup by stop name, then by stop id prefix
					if (!foundInList && !direction.isEmpty()) {
						String nameMapped = findStopIdByDirectionAndName(stopList, goback + "", direction);

						if (nameMapped != null) {
							mappedId = nameMapped;
						} else {
							String prefix = type + stopId;
							String suffixMapped = findStopIdByGoBack(stopList, goback + "", prefix);
							if (suffixMapped != null) {
								mappedId = suffixMapped;
							}
						}
					}

					if (busLocationList == null) {
						stopEstimates.put(mappedId, estimateText);
						EstimateItem item = null;

						// The plate number recorded under the raw stop key is moved to the mapped
						// stop id.
						String pid = (String) tmpEstimatePlateNum.get(type + stopId);
						if (pid != null) {
							tmpEstimatePlateNum.put(mappedId, pid);
							tmpEstimatePlateNum.remove(type + stopId);
						}

						if (goback == 1) {
							// Applies the same return-direction offset as the kin lookup, so seqNo
							// is on one scale for both directions.
							seqNo += k - 1;
						}
						item = new EstimateItem(mappedId, eta1, etaDisplay, vehicleId, "", seqNo);

						item.estimateText = estimateText;
						estimateList.add(item);
					} else {
						if (vehicleId != null) {
							try {
								// Each vehicle is placed once, at the first stop entry listing it.
								if (!vehicleId.isEmpty() && haveCarId.contains(vehicleId) == false) {
									haveCarId.add(vehicleId);
									StopInfo info0 = findStopByGoBackAndPrefix(stopList, goback + "", mappedId);
									if (info0 != null) {
										BusLocationInfo info = new BusLocationInfo(vehicleId, info0.lat().doubleValue(), info0.log().doubleValue(),
												goback, "0", "0");
										busLocationList.add(info);
									}
								}
							} catch (Exception e) {
							}
						}
					}

				}

				// In bus-location mode the method returns right after the first route that has an
				// estimates array. Later routes and the result storing below are skipped.
				if (busLocationList != null)
					return true;

				if (ignoreEstimateTime == false) {
					insertEstimates(nodeInDb, estimateList, false, false, true);
				}

				storeResult(nodeInDb, stopEstimates);
				EstimateTimeInfo.clearEstimatePlateNum(nodeInDb);
				EstimateTimeInfo.setEstimatePlateNum(nodeInDb, tmpEstimatePlateNum);
			} catch (Exception ex2) {
				ex2.printStackTrace();
				ok = false;
			}
			if (ignoreEstimateTime == false)
				markStopSeen(nodeInDb);
		}
		return ok;
	}

	/**
	 * Entries are "@"-separated "dbId&urlId" pairs. Each id keeps a three-character prefix that is
	 * stripped before matching.
	 */
	public boolean fetchStationBatch(String stationBatchId, HashMap map, Object lock) {
		resultMap = map;
		this.lock = lock;

		try {
			HashSet stations = parseStationIds(stationBatchId);
			if (debug)
				System.out.println("Processing Tpe/Ntp StationBatch: " + stations);
			ReadBusInfoDB.log("Processing Tpe/Ntp StationBatch: " + stations);

			HashMap meta = new HashMap();

			for (Iterator iterator = stations.iterator(); iterator.hasNext();) {
				String station = (String) iterator.next();
				long time = new Date().getTime();

				int connectTimeout = 0;
				int retryPolicy = 2;
				String baseUrl = null;

				// The current time is appended so every request URL differs.
				baseUrl = buildHttpUrl(getBaseUrl("tpe", "14") + "zz*MQSzz*StopLocationDyna?" + "stoplocationid=" + station + "&nocache=" + time);

				connectTimeout = readFirstInt("tpe", "14");
				String headerName = findEncodedValue("tpe", "14", 5);
				if (headerName == null)
					headerName = "GET";

				String output = requestWithFallback(baseUrl, "", headerName, connectTimeout, retryPolicy);

				JSONArray estimatesJson = null;
				try {
					estimatesJson = new JSONObject(output).getJSONArray("Stop");
				} catch (Exception ex) {
				}
				if (estimatesJson == null) {
					continue;
				}

				for (int i = 0; i < estimatesJson.length(); i++) {
					try {
						JSONObject stop = estimatesJson.getJSONObject(i);
						// n1 is comma separated; fields 1, 2 and 7 are stop, route and minute.
						// Rows with fewer fields are skipped.
						String n1 = stop.getString("n1");
						String[] tmp = n1.split(",");
						String stopNumber = tmp[1];
						String routeNumber = tmp[2];
						String stopMinute = tmp[7];
						String key = routeNumber + "_" + stopNumber;
						meta.put(key, stopMinute);
					} catch (Exception ex2) {
					}
				}
			}

			String[] routes = stationBatchId.split("@");
			HashSet clearedBits = new HashSet();
			for (String s : routes) {
				String[] str = s.split("&");
				String bitInDb = str[0];
				String bitInUrl = str[1];
				String x = bitInUrl.substring(3);
				String[] str4 = x.split("_");
				String stopKey = str4[0];
				String str5 = bitInDb.substring(3);
				String dbKey = str5 + "_" + stopKey;

				String stopMinute = (String) meta.get(dbKey);
				if (stopMinute == null) {
					continue;
				}
				int estimateSec = -1;
				try {
					if (!stopMinute.isEmpty())
						estimateSec = Integer.parseInt(stopMinute);
				} catch (Exception ex9) {
				}

				int estimateSec2 = estimateSec;
				// Rounds down to whole minutes, kept in seconds: 125 becomes 120. Negative
				// sentinels pass through unchanged.
				if (estimateSec2 >= 0)
					estimateSec2 = (int) (Math.floor(estimateSec / 60) * 60);

				// Each route is cleared only once per batch, so several stops of one route
				// accumulate.
				if (clearedBits.contains(bitInDb) == false) {
					EstimateTimeInfo.clear(bitInDb);
					clearedBits.add(bitInDb);
				}

				EstimateTimeInfo.insertLondonEstimateTime(bitInDb, bitInUrl, "", "", "", estimateSec2, null);
				if (this.lock != null && this.resultMap != null)
					markStopSeen(bitInDb);
			}
		} catch (Exception ex) {
			// Errors are swallowed, and the method reports true either way.
			return true;
		}
		return true;
	}

	/**
	 * "a::1;b::2" gives {a=1, b=2}. Pairs without exactly one "::" are dropped, and a repeated key
	 * keeps its last value.
	 */
	public HashMap parseKeyValues(String input) {
		HashMap result = new HashMap();
		if (input == null || input.isEmpty())
			return result;
		try {
			String[] tmp = input.split(";");
			for (int i = 0; i < tmp.length; i++) {
				String tmp2 = tmp[i];
				String[] tmp3 = tmp2.split("::");
				if (tmp3.length == 2) {
					result.put(tmp3[0], tmp3[1]);
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Route and stop ids lose their three-character prefix, and stop ids are cut at the first "_".
	 * The method returns null when the download fails and an empty map on any other error.
	 */
	public HashMap fetchFare(String nodeInDb1, String nodeInDb2, String nodeInDb3, String lang) {
		HashMap result = new HashMap();
		try {
			String nodeInDb = nodeInDb1;
			nodeInDb = nodeInDb.substring(3);
			String baseUrl = null;

			baseUrl = buildHttpUrl(getBaseUrl("ksn", "1") + "yy*busyy*NewAPIyy*Fare.ashx");

			String[] tmp = nodeInDb2.split("_");
			String stopId = tmp[0];
			stopId = stopId.substring(3);

			tmp = nodeInDb3.split("_");
			String toStopId = tmp[0];
			toStopId = toStopId.substring(3);

			String uri = baseUrl + "?route=" + nodeInDb + "&fromstopid=" + stopId + "&tostopid=" + toStopId + "&type=bus";

			int connectTimeout = readFirstInt("ksn", "1");
			int readTimeout = readSecondInt("ksn", "1");
			int retry = 1;
			String output = findValueAtIndex(uri, "f.base", "GET", connectTimeout, readTimeout, retry);
			if (output == null) {
				if (debug)
					System.err.println("download fail: " + baseUrl);
				return null;
			}

			JSONArray fareJson = new JSONArray(output);
			// Only the first fare record is used.
			JSONObject fareZero = fareJson.getJSONObject(0);

			int fare1 = fareZero.getInt("fare");
			int fare2 = fareZero.getInt("discountfare");

			ArrayList list = new ArrayList();
			// Any language code containing "en" gets English labels; the result is keyed by the
			// destination stop.
			if (lang.toLowerCase().contains("en")) {
				list.add("000Full_" + fare1 + "_0_@");
				list.add("000Reduced_" + fare2 + "_0_@");
			} else {
				list.add("000全票_" + fare1 + "_0_@");
				list.add("000優待票_" + fare2 + "_0_@");
			}

			result.put(nodeInDb3, list);
		} catch (Exception ex) {
		}
		return result;
	}

}
