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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {

	public static final String UTF8_BOM = "\ufeff";
	public static boolean debug;
	static Pattern minutePattern = Pattern.compile("(\\d+)分");
	static Pattern fontTagPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	static Object cacheLock = new Object();
	static HashMap cacheTimes = new HashMap<>();
	static HashMap cache = new HashMap<>();
	static int timeoutMillis = 30000;
	static String cacheCityCodes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";
	public static boolean cacheEnabled = true;
	public static boolean estimateEnabled = true;
	public boolean active = false;
	public String statusText = "";
	public HashMap resultMap = new HashMap<>();
	public Object lock = new Object();

	/**
	 * Loads estimates for every route in stopId, a list joined by "@". Returns false if a download
	 * fails, a route throws or a direction yields no rows. When busLocation is non-null, it fills
	 * busLocation with vehicle positions and saves no estimates.
	 */
	public boolean loadEstimates(String stopId, String destucturl, HashMap cacheMap, Object cacheMapLock,
			boolean isForConfirm, ArrayList busLocation, HashSet enableDirectionSet,
			HashMap stopInfoMap) {

		// Estimate mode reuses the caller's map and lock, replacing this instance's own resultMap
		// and lock.
		if (busLocation == null) {
			this.resultMap = cacheMap;
			this.lock = cacheMapLock;
		}

		// The bulk path is tried only with more than one known stop. It ends the call only when
		// loadEstimateTimesFor reports success.
		if (stopInfoMap != null && stopInfoMap.size() > 1) {
			String cityId = stopId.substring(0, 3);
			boolean canUseCache = loadEstimateTimesFor(cityId, stopInfoMap, cacheMap, cacheMapLock, isForConfirm);
			if (canUseCache) {
				return true;
			}
		}

		int downloadMode;
		if (isForConfirm) {
			downloadMode = 3;
		} else {
			downloadMode = 4;
		}
		String[] stopIdGroup = stopId.split("@");

		// previous estimates per direction, used to fill in clock-time entries
		HashMap estimateMapByGoBack = new HashMap();
		HashMap firstEstimateByGoBack = new HashMap();
		if (cacheEnabled && estimateEnabled && busLocation == null) {
			readRouteScheduleForBusType(stopId, firstEstimateByGoBack, estimateMapByGoBack);
		}

		boolean allLoaded = true;
		for (String loopStopId : stopIdGroup) {

			try {
				HashMap carNoToPlateMap = new HashMap();
				String cityId = loopStopId.substring(0, 3);
				String tokenUID = loopStopId.substring(3);
				String token;

				// For listed cities the part after the 3-letter city id is split into a
				// 4-character UID and a trailing token, e.g. "abc1234xy" gives UID "1234" and
				// token "xy". Other cities use token "0".
				if (CityCodeLookup.indexOf(cityId) != -1) {
					token = tokenUID.substring(4);
					tokenUID = tokenUID.substring(0, 4);
				} else {
					token = "0";
				}
				// A route with no mapping is skipped entirely, and afterRouteLoaded is not called
				// for it.
				if (cityId.equals("kee")) {
					token = "";
					tokenUID = (String) ReadBusInfoDB.londonLaptIdStopId.get(loopStopId);
					if (tokenUID == null) {
						continue;
					}
				}

				String url = resolveUrl(String.valueOf(lookupPrimary("int", "3"))
						+ StringDecoder.decode(
								"ENyfye*betBbUpSrPbanggezydyg*iQquuenrpyiycyu*bwrsfyuyr*bgjegtcRxDaadtoas.ualsohkxh?otnybpved=z4f&fkdeuyi=y")
						+ tokenUID + token);

				int urlOffset = readFirstInt("int", "3");

				int urlParamOffset = readSecondInt("int", "3");

				String urlHttpMethod = lookupTertiaryString("int", "3", 5);

				if (urlHttpMethod == null) {
					urlHttpMethod = "GET";
				}

				ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(loopStopId);
				ArrayList goBackList = new ArrayList();
				// A null or empty direction set enables both directions.
				boolean goBack0 = enableDirectionSet == null
						|| ((enableDirectionSet.size() == 0) || (enableDirectionSet.contains("0")));
				boolean goBack1 = enableDirectionSet == null
						|| ((enableDirectionSet.size() == 0) || (enableDirectionSet.contains("1")));

				Iterator it = stopInfos.iterator();
				// 99999 is a sentinel for "no direction-1 stop seen". It is only used when
				// direction "1" is in goBackList, which requires such a stop.
				int firstSeqNoOfGoBack1 = 99999;
				while (it.hasNext()) {
					StopInfo stopInfo = (StopInfo) it.next();
					if (stopInfo.sequenceNo < firstSeqNoOfGoBack1) {
						if (stopInfo.goBack.equals("1")) {
							firstSeqNoOfGoBack1 = stopInfo.sequenceNo;
						}
					}

					if ((stopInfo.goBack.equals("0")) && (!goBackList.contains("0")) && (goBack0)) {
						goBackList.add("0");
					}
					if ((stopInfo.goBack.equals("1")) && (!goBackList.contains("1")) && (goBack1)) {
						goBackList.add("1");
					}
				}

				boolean isSuccess = true;
				ArrayList resultDataList = new ArrayList();

				Iterator goBackListIt = goBackList.iterator();
				while (goBackListIt.hasNext()) {
					String goBack = (String) goBackListIt.next();
					// Directions are sent 1-based: "0" appends 1 and "1" appends 2.
					String fullUrl = url + (Integer.parseInt(goBack) + 1);
					String key = loopStopId + "_" + goBack;

					String response = null;
					boolean useCache = false;
					Date cacheUpdateTime;
					synchronized (cacheLock) {
						cacheUpdateTime = (Date) cacheTimes.get(key);
					}

					// responses are cached only for the listed cities
					if ((cacheCityCodes.contains(cityId)) &&
							(cacheUpdateTime != null) &&
							(new Date().getTime() - cacheUpdateTime.getTime() < timeoutMillis)) {
						synchronized (cacheLock) {
							response = (String) cache.get(key);
						}
						useCache = response != null;
						if (debug) {
							System.out.println("UseCache: " + cacheUpdateTime);
						}
					}

					if (!useCache) {
						response = downloadData(fullUrl, destucturl + goBack, urlHttpMethod,
								urlOffset, urlParamOffset, downloadMode);
						if (response == null) {
							if (debug) {
								System.err.println("download fail: " + fullUrl);
							}
							isSuccess = false;
							// One failed direction aborts the whole call with false. Nothing is
							// saved for this route, and later routes are not tried.
							break;
						}
						if ((cacheCityCodes.contains(cityId))) {
							synchronized (cacheLock) {
								cache.put(key, response);
								cacheTimes.put(key, new Date());
							}
						}
					}

					resultDataList.add(response);
				}

				if (!isSuccess) {
					return false;
				}

				int resultDataIdx = 0;
				boolean estimateCleared = false;

				Iterator goBackIterator2 = goBackList.iterator();
				while (goBackIterator2.hasNext()) {

					String goBack = (String) goBackIterator2.next();
					// resultDataList was filled in goBackList order, so the running index pairs
					// each body with its direction.
					String resultJson = (String) resultDataList.get(resultDataIdx++);

					JSONObject resultJsonObj = new JSONObject(resultJson);
					JSONArray routeArray = resultJsonObj.getJSONArray("data");

					if (debug) {
						System.out.println(routeArray);
					}

					if (busLocation != null) {
						JSONArray carDetails = resultJsonObj.getJSONArray("cars");
						for (int carCount = 0; carCount < carDetails.length(); carCount++) {
							try {
								JSONObject carInfo = carDetails.getJSONObject(carCount);

								String plateNo = carInfo.getString("car");
								String dirId = carInfo.getString("dir");
								try {
									// Converts a numeric direction to a multiple of 45, e.g. "3"
									// gives "90". Non-numeric values are kept unchanged.
									dirId = (Integer.parseInt(dirId) - 1) * 45 + "";
								} catch (Exception e) {
								}
								String latStr = carInfo.getString("lat");
								String lonStr = carInfo.getString("lon");

								double lat = Double.parseDouble(latStr);
								double lon = Double.parseDouble(lonStr);
								int goBackIdx = Integer.parseInt(goBack);
								String batStatus = "0";
								busLocation.add(
										new BusLocationInfo(plateNo, lat, lon, goBackIdx, batStatus, dirId));
							} catch (Exception e) {
							}
						}
						continue;
					}

					StringBuilder routeEvent = new StringBuilder();
					ArrayList statusList = new ArrayList();
					HashMap replaceMap = new HashMap();
					HashSet carIdSet = new HashSet();
					ArrayList parsedDataList = new ArrayList();
					String prevFirstEstimate = (String) firstEstimateByGoBack.get(goBack);
					HashMap prevEstimateMap = (HashMap) estimateMapByGoBack.get(goBack);
					boolean usePreviousEstimate = cacheEnabled && estimateEnabled && prevFirstEstimate != null
							&& prevEstimateMap != null;

					// consecutive rows of the same stop are merged into its "nextbus" array
					String lastSid = null;
					JSONObject lastRow = null;
					int lastIdx = -1;
					for (int routeElementIdx = 0; routeElementIdx < routeArray.length(); routeElementIdx++) {

						JSONObject parsedData = routeArray.getJSONObject(routeElementIdx);
						int sequenceNo = parsedData.getInt("idx");
						String sid = parsedData.getString("sid");
						// lastIdx starts at -1, so the first row always starts a new stop.
						if ((lastIdx != -1) && (sequenceNo == lastIdx) && (sid.equals(lastSid))) {
							JSONObject jsonobj = new JSONObject();
							jsonobj.put("car", parsedData.getString("car"));
							jsonobj.put("ptime", parsedData.getString("ptime"));
							JSONArray existingArray = null;
							try {
								existingArray = lastRow.getJSONArray("nextbus");
							} catch (Exception e) {
							}
							if (existingArray == null) {
								JSONArray nextbusArray = new JSONArray();
								nextbusArray.put(jsonobj);
								lastRow.put("nextbus", nextbusArray);
							} else {
								existingArray.put(jsonobj);
							}
						} else {
							parsedDataList.add(parsedData);
							lastRow = parsedData;
							lastIdx = sequenceNo;
							lastSid = sid;
						}
					}

					// consecutive "arriving soon" stops get increasing estimates
					int approachingOffset = 0;
					for (int parsedDataIdx = 0; parsedDataIdx < parsedDataList.size(); parsedDataIdx++) {

						JSONObject rowData = (JSONObject) parsedDataList.get(parsedDataIdx);
						int rowSequenceNo = rowData.getInt("idx");
						String estimateTime = rowData.getString("ptime");
						String carNo = rowData.getString("car");
						try {
							rowData.getString("alert");
						} catch (Exception e) {
						}

						String stopKey;
						try {
							stopKey = cityId + rowData.getString("sid") + "_" + goBack;
						} catch (Exception e) {
							stopKey = null;
						}

						// Seconds, or a code: -3 and -1 for the two status texts, -98 for a clock
						// time or text kept in estimateTime.
						int timeAmount;
						boolean isApproaching = false;
						if (estimateTime.contains("末班")) {
							timeAmount = -3;
							estimateTime = "";
						} else if (estimateTime.contains("未發車")) {
							estimateTime = "";
							timeAmount = -1;
						} else if (estimateTime.equals("即將進站")) {
							// A run of consecutive "arriving soon" stops yields 35, 40, 45 and so
							// on. Any other row resets the run.
							timeAmount = approachingOffset + 35;
							approachingOffset += 5;
							estimateTime = "";
							isApproaching = true;
						} else if (estimateTime.equals("進站中")) {
							timeAmount = 15;
							estimateTime = "";
						} else if (estimateTime.contains(":")) {
							timeAmount = -98;
							estimateTime = estimateTime.replace("發車", "");
						} else {
							Pattern anyDigitPattern = Pattern
									.compile("^((\\d+)時)?((\\d+)分)?$");
							Matcher anyDigitMatcher = anyDigitPattern.matcher(estimateTime);
							if (anyDigitMatcher.find()) {
								try {
									String ttStr = anyDigitMatcher.group(2);
									ttStr = ttStr != null ? ttStr : "0";
									int tt = Integer.parseInt(ttStr);
									String ppStr = anyDigitMatcher.group(4);
									ppStr = ppStr != null ? ppStr : "0";
									int pp = Integer.parseInt(ppStr);
									// For example, "1時5分" gives 3600 + 300 = 3900 seconds.
									timeAmount = (tt * 60 * 60) + (pp * 60);
									estimateTime = "";
								} catch (Exception e) {
									estimateTime = "";
									timeAmount = -1;
								}
							} else {
								timeAmount = -98;
							}
						}
						if (!isApproaching) {
							approachingOffset = 0;
						}

						if (goBack.equals("1")) {
							// Direction-1 row numbers are shifted to follow the stop list. If the
							// first direction-1 stop is 40, idx 1 becomes 40.
							rowSequenceNo += firstSeqNoOfGoBack1 - 1;
						}

						// When the sid-based key is unknown, the stop is matched by its names. If
						// that also fails, the row is dropped below.
						if (!containsStopId(stopInfos, stopKey)) {
							String stopNa = rowData.getString("na");
							String stopEna = rowData.getString("ena");
							stopKey = findStopId(stopInfos, goBack + "", stopNa, stopEna);
						}

						StringBuilder nextBusDetail = new StringBuilder();
						if (stopKey == null) {
							continue;
						}

						// the same stop appearing again gets a numbered key
						Integer lastCount = (Integer) replaceMap.get(stopKey);

						if (lastCount != null) {
							// The second occurrence becomes key_1, the third key_2.
							replaceMap.put(stopKey, lastCount + 1);
							stopKey = stopKey + "_" + (lastCount + 1);
						} else {
							replaceMap.put(stopKey, 0);
						}

						StringBuilder carPlateBuilder = new StringBuilder();
						// carIdSet is shared by all rows of this direction, so each plate is
						// attached only to the first stop where it appears.
						if ((carNo != null) && (!carNo.isEmpty())
								&& (!carIdSet.contains(carNo))) {
							carPlateBuilder.append(carNo);
						}

						try {
							JSONArray nextBusArr = rowData.getJSONArray("nextbus");
							for (int nextBusIdx = 0; nextBusIdx < nextBusArr.length(); nextBusIdx++) {
								String nextCarNo = nextBusArr.getJSONObject(nextBusIdx).getString("car");
								if (!carIdSet.contains(nextCarNo)) {
									carPlateBuilder.append("\n" + nextCarNo);
									carIdSet.add(nextCarNo);
								}
								String nextTime = nextBusArr.getJSONObject(nextBusIdx).getString("ptime");
								if (!nextBusDetail.toString().isEmpty()) {
									nextBusDetail.append("@@");
								}
								try {
									nextTime = nextTime.replace("分", "").replace("發車", "");
								} catch (Exception e) {
								}
								nextBusDetail.append(nextCarNo + "@" + nextTime);
							}
						} catch (Exception e) {
						}

						// clock-time entries take the previous estimate once the first stop still matches it
						if (usePreviousEstimate && (timeAmount == -98)) {
							if (!estimateTime.isEmpty()) {
								// Only the first row decides. If it differs from the stored first
								// estimate, stored values are not used for any later row.
								if (parsedDataIdx == 0
										&& (prevFirstEstimate == null || !prevFirstEstimate.equals(estimateTime))) {
									usePreviousEstimate = false;
								}
								if (usePreviousEstimate && (prevEstimateMap != null) && (parsedDataIdx > 0)) {
									String caltime = (String) prevEstimateMap.get(stopKey);
									if (caltime != null) {
										estimateTime = caltime;
									}
								}
							}
						}

						EstimateItem estimateItem = new EstimateItem(stopKey, timeAmount, estimateTime,
								carPlateBuilder.toString(), "", rowSequenceNo);
						statusList.add(estimateItem);
						estimateItem.nextBusInfo = nextBusDetail.toString();

						if ((carNo != null) && (!carNo.isEmpty())) {
							carNoToPlateMap.put(stopKey, carNo);
							carIdSet.add(carNo);
						}
					}

					// Cleared once per route, before the first save, so the second direction does
					// not erase the first.
					if (!estimateCleared && statusList.size() > 0) {
						EstimateTimeInfo.clear(loopStopId);
						estimateCleared = true;
					}
					// An empty direction still saves its empty list but marks the call as not
					// fully loaded.
					if (statusList.size() == 0) {
						allLoaded = false;
					}
					saveDataOfAllStops(loopStopId, statusList, true, true, false);
					if (!routeEvent.toString().isEmpty()) {
						EstimateTimeInfo.setRouteEvent(loopStopId, routeEvent.toString());
					}
				}

				// In location mode the call returns after the first route of the group.
				if (busLocation != null) {
					return true;
				}
				// Plates are replaced only after all directions of the route are saved.
				EstimateTimeInfo.clearEstimatePlateNum(loopStopId);
				EstimateTimeInfo.setEstimatePlateNum(loopStopId, carNoToPlateMap);
				EstimateTimeInfo.AdjustEstmateTimeStructure(loopStopId);

			} catch (Exception err) {
				allLoaded = false;
			}

			afterRouteLoaded(loopStopId);
		}

		return allLoaded;
	}

}
