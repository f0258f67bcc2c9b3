package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimateTimeFetcher {
	public static final String BOM = "\ufeff";
	public static boolean debug;
	static Pattern rowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	static HashMap cache = new HashMap<>();
	public boolean flag = false;
	public String text = "";
	public HashMap resultMap = new HashMap<>();
	public Object lock = new Object();

	public boolean loadKsnEstimates(String routeInfoString, String tag_postfix,
			HashMap stopIndexLoaderMap, Object threadLocker) {
		// These fields are replaced on every call, so an instance carries one caller's map and
		// lock at a time.
		resultMap = stopIndexLoaderMap;
		lock = threadLocker;
		boolean result = true;
		String[] sArray = routeInfoString.split("@");
		String routeNo = "";
		for (String r : sArray) {

			try {
				r.substring(0, 3);
				// The first three characters are a prefix and the rest is the route number. Ids
				// shorter than three characters throw and mark the result false.
				routeNo = r.substring(3);

				String remoteAddress = buildHttpUrl(getServerUrl("ksn", "3")
						+ "yy*buszz*newAPIyy*GetEstimateTime.ashx?type=web&routeid="
						+ LondonStopArrivalFetcher.routeIdPrefix() + routeNo + "&lang=Cht");
				int maxTryQueryTimes = readFirstInt("ksn", "3");

				ArrayList<StopInfo> stopInfoList = ReadStopInfo
						.getStopInfoByRouteId(r);
				int counter = 0;
				// 99999 stays as the value when the route has no return-direction stops.
				int minSq = 99999;
				ArrayList<String> goBackList = new ArrayList<String>();
				// success in get StopInfo
				for (StopInfo s : stopInfoList) {
					if (s.sequenceNo < minSq && s.goBack.equals("1")) {
						minSq = s.sequenceNo;
					}
					if (s.goBack.equals("0") && !goBackList.contains("0")) {
						goBackList.add("0");
					}
					if (s.goBack.equals("1") && !goBackList.contains("1")) {
						goBackList.add("1");
					}
					if (s.goBack.equals("0")) {
						counter++;
					}
				}
				int counter2 = 0;
				for (StopInfo s : stopInfoList) {
					if (s.goBack.equals("1")) {
						counter2++;
					}
				}
				String rawJSONString = findValueAt(remoteAddress,
						tag_postfix, "GET", maxTryQueryTimes);
				if (rawJSONString == null) {
					if (debug)
						System.err.println("download fail: " + remoteAddress);
					// A failed download ends the whole call at once. Remaining routes are skipped
					// and this route is not marked seen.
					return false;
				}
				JSONArray jArray = new JSONArray(rawJSONString);
				if (debug)
					System.out.println(jArray);
				boolean bClearEstimateTime = false;
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject j = jArray.getJSONObject(i);
					JSONArray cometimeArr = j.getJSONArray("cometime");
					int seq = 0;
					String cometime = "";
					String lastInfo = null;
					try {
						String lastInfo0 = j.getString("lastInfo");
						lastInfo = lastInfo0;
					} catch (Exception e) {
					}
					boolean bLastInfoIsZhongMoRunOut = lastInfo != null
							&& lastInfo.equals("末班車已駛離");
					String carID = "";
					String goback2 = null;
					try {
						String tmp = j.getString("goback");
						// The response numbers directions from 1 and the stop table from 0, so "1"
						// becomes "0". A missing or non-numeric value leaves null and rejects the
						// whole response.
						goback2 = (Integer.parseInt(tmp) - 1) + "";
					} catch (Exception e) {
					}
					if (goback2 == null)
						return false;
					// The response is accepted only if each direction has exactly as many entries
					// as the stop table has stops for it. Otherwise the route is left without
					// being cleared.
					if (goback2.equals("0") && cometimeArr.length() != counter)
						return false;
					if (goback2.equals("1") && cometimeArr.length() != counter2)
						return false;
					// Clear this route once, before the first direction is written, so both
					// directions add to the same fresh set.
					if (!bClearEstimateTime) {
						EstimateTimeInfo.clear(r);
					}
					bClearEstimateTime = true;
					ArrayList<EstimateItem> estimateList = new ArrayList<EstimateItem>();
					boolean bContinueSoon = false;
					int curIndexContinueSoon = 0;
					for (int j2 = 0; j2 < cometimeArr.length(); j2++) {
						JSONObject jj = cometimeArr.getJSONObject(j2);
						seq = Integer.parseInt(jj.getString("seq"));
						cometime = jj.getString("cometime");
						carID = jj.getString("carid");
						int estimateTimeCounter = -99;
						if (cometime.contains("末班")) {
							cometime = "";
							estimateTimeCounter = -3;
							bContinueSoon = false;
						} else if (cometime.equals("未發車")) {
							cometime = "";
							if (bLastInfoIsZhongMoRunOut) {
								estimateTimeCounter = -3;
								bContinueSoon = false;
							} else {
								estimateTimeCounter = -1;
								bContinueSoon = false;
							}
						} else if (cometime.equals("即將進站")) {
							cometime = "";
							// Consecutive approaching stops get 35, 40, 45 seconds and so on,
							// which keeps them ordered. Any other status resets the offset to 0.
							estimateTimeCounter = curIndexContinueSoon+35;
							curIndexContinueSoon += 5;
							bContinueSoon = true;
						} else if (cometime.equals("進站中")) {
							cometime = "";
							// An arriving stop with no approaching stop just before it gets 15
							// seconds. Otherwise it continues the 35 + 5n run.
							estimateTimeCounter = curIndexContinueSoon == 0 ? 15
									: curIndexContinueSoon + 35;
							curIndexContinueSoon += 5;
							bContinueSoon = true;
						} else if (cometime.contains(":")) { // 23:15
							estimateTimeCounter = -98;
							bContinueSoon = false;
						} else {
							Pattern pat = Pattern.compile("^(\\d+)$");
							Matcher mat = pat.matcher(cometime);
							if (mat.find()) {
								try {
									String minuteStr = mat.group(1);
									int min = minuteStr != null ? Integer
											.parseInt(minuteStr) : 0;
									// The pattern allows only digits, so parsing fails only on
									// overflow, which yields -1. Minutes become seconds, so 12
									// becomes 720.
									estimateTimeCounter = min * 60;
								} catch (Exception e) {
									estimateTimeCounter = -1;
								}
								cometime = "";
								bContinueSoon = false;
							} else {
								estimateTimeCounter = -98;
								bContinueSoon = false;
							}
						}
						if (!bContinueSoon)
							curIndexContinueSoon = 0;
						if(goback2.equals("1"))
							seq = seq + minSq - 1;
						// Entries whose sequence matches no known stop are dropped.
						String stopID = findStopIdBySequence(stopInfoList, goback2+"", seq); // find
																		// stopid
																		// by
																		// seq
																		// &
																		// goback
						if(stopID != null)
							estimateList.add(new EstimateItem(stopID,
								estimateTimeCounter, cometime, carID, "", seq));

					}
					fetchInto(r, estimateList);
				}
			} catch (Exception e) {
				result = false;
			}
			markStopSeen(r);
		}
		return result;
	}
	
	public boolean loadTanRouteInfoEstimates(String routeInfoString,
			String tag_postfix, HashMap stopIndexLoaderMap, Object threadLocker, int timeout, boolean bForceToUseNewTNBusQueryTime) {
		resultMap = stopIndexLoaderMap;
		lock = threadLocker;
		boolean result = true;
		String[] sArray = routeInfoString.split("@");
		String companyShortName = "";
		String routeNo = "";
		for (String r : sArray) {

			try {
				companyShortName = r.substring(0, 3);
				routeNo = r.substring(3);

				String remoteAddress = buildHttpUrl(getServerUrl("tan", "4")
						+ "yy*NewTNBusWebyy*impProxy.aspx?targetUrl=ajax_routeinfo.jsp&id="
						+ LondonStopArrivalFetcher.routeIdPrefix() + routeNo + "&lang=cht");
				int maxTryQueryTimes = readFirstInt("tan", "4");
				int defaultGoingBack = readSecondInt("tan", "4");
				int externalProxy;
				if (!bForceToUseNewTNBusQueryTime) {
					// A non-zero fourth setting overrides the retry count. Forcing the new query
					// time skips it and fixes the third setting at 1.
					int overrideGoingBack  = readFourthInt("tan", "4");
					if(overrideGoingBack != 0)
						maxTryQueryTimes = overrideGoingBack;
					externalProxy = readThirdIntOrOne("tan", "4");
				} else
					externalProxy = 1;

				ArrayList<StopInfo> stopInfoList = ReadStopInfo
						.getStopInfoByRouteId(r);
				int minSq = 99999;
				ArrayList<String> goBackList = new ArrayList<String>();
				// success in get StopInfo
				for (StopInfo s : stopInfoList) {
					if (s.sequenceNo < minSq && s.goBack.equals("1")) {
						minSq = s.sequenceNo;
					}
					if (s.goBack.equals("0") && !goBackList.contains("0")) {
						goBackList.add("0");
					}
					if (s.goBack.equals("1") && !goBackList.contains("1")) {
						goBackList.add("1");
					}
				}
				ArrayList<String> responseList = new ArrayList<String>();
				for (String tmpGoback : goBackList) {
						String tmpAddr1 = remoteAddress + "&goback="
								+ Integer.parseInt(tmpGoback);
						// Appending the direction gives each direction its own tag.
						String tmpAddr2 = tag_postfix + tmpGoback;
						String rawJSONString = findValueAtIndex(tmpAddr1,
								tmpAddr2, "GET", maxTryQueryTimes, defaultGoingBack, externalProxy);
						if (rawJSONString != null) {
							responseList.add(rawJSONString);

						} else {
							if (debug)
								System.err.println("download fail: " + tmpAddr1);
							// One failed direction aborts the whole call with false, before this
							// route is marked seen.
							return false;
						}
					
				}
				{
					int jIndex = 0;
					boolean bClearEstimateTime = false;
					for (String g : goBackList) {
						// Responses were added in goBackList order, so the running index pairs
						// each response with its direction.
						JSONObject jObject = new JSONObject(responseList.get(jIndex++));
						JSONArray jArray = jObject.getJSONArray("data");
						if (debug)
							System.out.println(jArray);
						if (jArray != null) {
						} else {
							return false;
						}
						HashSet<String> hash1 = new HashSet<String>();
						int counter35 = 0;
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject j = jArray.getJSONObject(i);

							String stopid = j.get("id").toString();
							
							// Stop ids are built as prefix + server id + "_" + direction, so the
							// two directions never collide.
							stopid = companyShortName + stopid + "_"+g;	

							String stopstaus = null;
			
							String busNo = null;
							int tmpIntt = -1;
							int estimateTimeCounter = -1;
							boolean containsMinutes = false;
							{
								stopstaus = j.getString("stopStatus");
								if (stopstaus.equals("即將進站")) {
									// Approaching stops in a row get 25, 40, 55 seconds. Any other
									// status resets the step.
									estimateTimeCounter = 25 + counter35;
									counter35 += 15;
									containsMinutes = true;
								}
								else if (stopstaus.contains("不停靠")  ) {
									estimateTimeCounter = -2;
								} else if (stopstaus.endsWith("分鐘")) {
									// A non-numeric minute text throws here and marks the route as
									// failed.
									tmpIntt = Integer
											.parseInt(stopstaus.replace("分鐘",""));
									estimateTimeCounter = tmpIntt * 60;
								} 
								else if (stopstaus.contains("未營運")  ) {
									estimateTimeCounter = -4;
								} else if (stopstaus.contains("末班")) {
									estimateTimeCounter = -3;
								} else if (stopstaus.contains("未發車")) {
									estimateTimeCounter = -1;
								} 
								if(!containsMinutes)
									counter35 = 0;
								busNo = "";
								try{busNo = j.getString("busNo");}catch (Exception e9) {}
								// A literal "null" bus number is treated the same as a missing one
								// and becomes empty.
								if ( busNo != null) {
									if( busNo.equals("null") )
										busNo = null;
								}if(busNo == null)
									busNo = "";
								
								// A bus number is kept only at its first stop in this direction.
								// Later repeats are blanked so each bus is reported once.
								if(hash1.contains(busNo))
									busNo = "";
								if(!busNo.isEmpty())
									hash1.add(busNo);
								
								if (!bClearEstimateTime) {
									EstimateTimeInfo.clear(r);
								}
								bClearEstimateTime = true;
								
								EstimateTimeInfo.insertSingaporeEstimateTime(r,
										stopid, busNo, "",
										"", estimateTimeCounter, "");
							}
						}
					}
				}
			} catch (Exception e) {
				result = false;
			}
			markStopSeen(r);
		}
		return result;
	}

	public boolean loadTanGoAndBackEstimates(String routeInfoString,
			String tag_postfix, HashMap stopIndexLoaderMap, Object threadLocker, int timeout, boolean bForceToUseNewTNBusQueryTime, ArrayList<BusLocationInfo> vehicleInfo, 	HashMap stopInfoAll) {
		// In vehicle mode the shared map and lock are left untouched, because this call only
		// collects positions.
		if (vehicleInfo == null) {
			resultMap = stopIndexLoaderMap;
			lock = threadLocker;
		}
		// With more than one entry in stopInfoAll, try the bulk load first. The per-route requests
		// below run only if it reports failure.
		if (stopInfoAll != null && stopInfoAll.size() > 1) {
			String companyShortName = routeInfoString.substring(0, 3);
			boolean bSuccess = loadEstimateTimesFor(companyShortName, stopInfoAll,
					stopIndexLoaderMap, threadLocker, bForceToUseNewTNBusQueryTime);
			if (bSuccess) {
				return true;
			}
		}
		boolean result = true;
		String[] sArray = routeInfoString.split("@");
		String companyShortName = "";
		String routeNo = "";
		for (String r : sArray) {

			try {
				companyShortName = r.substring(0, 3);
				routeNo = r.substring(3);

				String remoteAddress = "";
				// The timeout argument selects the API version. Only 1 and 3 build an address.
				int version = timeout;
				if (version == 1) {
					remoteAddress = getServerUrl("tan", "1")
							+ "yy*NewTNBusAPIyy*APIzz*GoAndBackWithTime.ashx?id="
							+ LondonStopArrivalFetcher.routeIdPrefix() + routeNo;
					remoteAddress = buildHttpUrl(remoteAddress);
				}
				 else if (version == 3) {
					remoteAddress = getServerUrl("tan", "3")
							+ "yy*NewTNBusAPI_V2yy*APIzz*GoAndBackWithTimeV2.ashx?id="
							+ LondonStopArrivalFetcher.routeIdPrefix() + routeNo + "&Lang=cht";
					remoteAddress = buildHttpUrl(remoteAddress);
				}
				String stopid = null; // stopid
				String carType = "";
				int maxTryQueryTimes = readFirstInt("tan", "1");
				int defaultGoingBack = readSecondInt("tan", "1");
				int externalProxy;
				if (!bForceToUseNewTNBusQueryTime) {
					int overrideGoingBack  = readFourthInt("tan", "1");
					if(overrideGoingBack != 0)
						maxTryQueryTimes = overrideGoingBack;
					externalProxy = readThirdIntOrOne("tan", "1");
				} else
					externalProxy = 1;


				ArrayList<StopInfo> stopInfoList = ReadStopInfo
						.getStopInfoByRouteId(r);
				int minSq = 99999;
				// success in get StopInfo
				ArrayList<String> goBackList = new ArrayList<String>();
				for (StopInfo s : stopInfoList) {
					if (s.sequenceNo < minSq && s.goBack.equals("1")) {
						minSq = s.sequenceNo;
					}
					if (s.goBack.equals("0") && !goBackList.contains("0")) {
						goBackList.add("0");
					}
					if (s.goBack.equals("1") && !goBackList.contains("1")) {
						goBackList.add("1");
					}
				}
				ArrayList<String> responseList = new ArrayList<String>();
				{
						String tmpGoback = "";
						String tmpAddr1 = remoteAddress + tmpGoback;
						String tmpAddr2 = tag_postfix + tmpGoback;
						String rawJSONString = findValueAtIndex(tmpAddr1,
								tmpAddr2, "GET", maxTryQueryTimes, defaultGoingBack, externalProxy);
						if (rawJSONString != null) {
							responseList.add(rawJSONString);

						} else {
							if (debug)
								System.err.println("download fail: " + tmpAddr1);
							// A failed download returns the result so far, which is true unless an
							// earlier route failed.
							return result;
						}
					
				}
				
				for (String g2 : responseList) {
						JSONArray jArray = new JSONArray(g2);
						if (debug)
							System.out.println(jArray);
						boolean bClearEstimateTime = false;
						String goback2 = "";
						int estimateTimeCounter = -99;
						HashSet<String>  hash = new HashSet<String>();
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject j = jArray.getJSONObject(i);
							int seq = -1;
							try {
								seq = Integer.parseInt(j.getString("Seq"));
							} catch (Exception e) {
							}

							goback2 = j.getString("GoBack");
							stopid = j.getString("StopId");
							stopid = companyShortName + stopid + "_"+goback2;	
							String tmpIntt = "-1";
							estimateTimeCounter = -1;
							tmpIntt = j.getString("TimeId");
								// A non-numeric TimeId leaves the estimate at -1.
								try{estimateTimeCounter = Integer.parseInt(tmpIntt);}catch (Exception e9) {}
								String busNo = "";
								try{busNo = j.getString("CarId");}catch (Exception e11) {}
								if ( busNo != null) {
									if( busNo.equals("null") )
										busNo = null;
								}if(busNo == null)
									busNo = "";
								if(hash.contains(busNo))
									busNo = "";
								if(!busNo.isEmpty())
									hash.add(busNo);
								// With vehicleInfo given, only bus positions are gathered, taken
								// from the matched stop's coordinates. No estimates are cleared or
								// written.
								if(vehicleInfo != null)
								{
									try{
										if (busNo != null && !busNo.isEmpty())
									{
										StopInfo s = findStopByGoBackAndPrefix(stopInfoList, goback2, stopid);
										if(s != null)
											vehicleInfo.add(new BusLocationInfo(busNo, s.lat(), s.log(), Integer.parseInt(goback2), "0", "0"));
									}
									}catch (Exception e) {}
								}
								else
								{
								carType = "";
								try{carType = j.getString("CarType");}catch (Exception e10) {}
								if ( carType != null) {
									if( carType.equals("1") )
									{
										// A CarType of "1" marks the bus number with a leading
										// "@@".
										if(busNo != null && !busNo.isEmpty())
											busNo = "@@"+busNo;
									}
								}
								// TimeId is in minutes and becomes seconds, so 7 becomes 420.
								// Negative status codes pass through unchanged.
								if(estimateTimeCounter >=0)
									estimateTimeCounter *= 60;
								if (!bClearEstimateTime) {
									EstimateTimeInfo.clear(r);
								}
								bClearEstimateTime = true;
								EstimateTimeInfo.insertSingaporeEstimateTime(r,
										stopid, busNo, "",
										"", estimateTimeCounter, "");
								}
						}
					// In vehicle mode the call returns after the first route's response, so later
					// routes are never read and never marked seen.
					if (vehicleInfo != null)
						return true;
				}
			} catch (Exception e) {
				result = false;
			}
			markStopSeen(r);
		}
		return result;
	}
}
