package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import java.net.URLEncoder;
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
    public static boolean debug = false;
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
    static HashMap cache = new HashMap();
    public static HashMap routeStopCache = new HashMap();
    
    public boolean running = false;    
    public HashMap resultMap = new HashMap();
    public Object lock = new Object();
    
	public boolean fetchEstimates(String routeStopUID, HashMap resultMap, Object lock, boolean ignoreFail) {
		this.resultMap = resultMap;
		this.lock = lock;
		try {
			String url = buildHttpUrl(lookupValue("kee", "4") + StringDecoder.decode("EN/oIkMpPp/zjzsipp/wruwldb_sacppik/valjkalxb_nrwopuqtzecFzrboymxSitpoqppIydi.qjasapw?u"));
			int timeout = readFirstInt("kee", "4");
			int threads = readSecondInt("kee", "4");
			int max_count = 1;
			// When failures are not ignored, a non-zero fourth value replaces the timeout, and the
			// retry count comes from the third value instead of staying at one.
			if(!ignoreFail) {
				int altTimeout = readFourthInt("kee", "4");
				if(altTimeout!=0)
					timeout = altTimeout;
				max_count = readThirdIntOrOne("kee", "4");
			}
			String method = findEncodedValue("kee", "4", 5);
			if(method==null) {
				method = "GET";
			}
			String postData = findEncodedValue("kee", "4", 6);
			// The input is a list of routeId&stopId&backFlag entries joined by "@"; an entry with
			// fewer than three parts throws, and the outer catch then abandons every remaining
			// entry.
			String[] routeStopUIDsArr = routeStopUID.split("@");
			HashSet stopNameList = parseStopNames(routeStopUID);
			HashSet stopClearList = new HashSet();
			if(debug) {
				System.out.println("StopNameList: " + stopNameList);
			}
			ReadBusInfoDB.log("KeeStopNameList: " + stopNameList);
            long time = 0L;
            String stopData;
            JSONArray stopDataArr = new JSONArray();
            Iterator<String> it = stopNameList.iterator();
            while(it.hasNext()) {                
                String stopName = it.next();
                Date date = new Date();
    			time = date.getTime();
    			double random = Math.random();
                // The random number and the current millisecond time make every query string
                // different.
                String query = "stopName=" + URLEncoder.encode(stopName) + "&Lang=cht&apiParam=0&r=" + random + "&_=" + time;
                if(debug) {
                	System.out.println(query);
                }
                ReadBusInfoDB.log(query);
                String stopUrl = url + query;
                stopData = null;
                if(debug) {
                	stopData = FileUtil.read(stopName + ".json", "UTF-8");                	
                }
                if(stopData==null) {
	                stopData = findValueAtIndex(stopUrl, postData, method, timeout, threads, max_count);
                }
                // In debug mode, responses are saved per stop name so later runs can reuse them in
                // place of the download.
                if(debug && stopData!=null && !stopData.isEmpty()) {
                	FileUtil.writeFile(stopName + ".json", stopData);
                }
                if(stopData==null) {
                    if(debug) {
                    	System.err.println("download fail: " + url);
                    }                    
                    continue;
                }
                // A response that fails to parse or has no "data" array only loses that stop name;
                // the other names are still processed.
                try {
                	JSONObject obj = new JSONObject(stopData);
                    JSONArray stopDataItemArr = obj.getJSONArray("data");
                    for(int i=0;i<stopDataItemArr.length();i++) {
                    	stopDataArr.put(stopDataItemArr.getJSONObject(i));
                    }
                } catch (Exception e) {
                }
            }
            for(int k=0;k<routeStopUIDsArr.length;k++) {
                String[] arr = routeStopUIDsArr[k].split("&");
                String routeId = arr[0];
                String backFlag = arr[2];
                ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
                if(stopInfoList==null) {                	
                    continue;
                }
                StopInfo stopInfo = findStopById(stopInfoList, arr[1]);
                if(stopInfo==null) {                	
                	continue;
                }
                // The first three characters of the stop id are dropped before it is compared with
                // the trailing digits of the location id.
                String stopId = stopInfo.stopId.substring(3);
                String[] stopIdArr = stopInfo.stopId.split("_");
                String stopId_ = stopInfo.stopId;
				// A three-part id keeps only its first two parts, so "ab_0_1" becomes "ab_0" and
				// the prefix tested below is "ab_0_".
				if (stopIdArr.length == 3){
                	stopId_ = stopIdArr[0] + "_" + stopIdArr[1];
				}
                // The "_1" back-stop suffix is expected only when the route has at least one stop
                // id that starts with this prefix.
                boolean hasBackStopAll = containsStopPrefix(stopInfoList, stopId_ + "_");
                ArrayList etiList = new ArrayList();
                for(int i=0;i<stopDataArr.length();i++) {
                	JSONObject etaJSON = stopDataArr.getJSONObject(i);
                	Object obj = etaJSON.get("StopLocationId");
                	String stopLocationId = obj.toString();
                	// only the last six digits of the location id are compared
                	if(stopLocationId.length() > 6){
						stopLocationId = stopLocationId.substring(stopLocationId.length() - 6);
					}
	                if(!stopId.startsWith(stopLocationId)) {
	                	continue;
	                }
                	try {
	                	JSONArray pathInfo = etaJSON.getJSONArray("pathInfo");
	                	for(int j=0;j<pathInfo.length();j++) {	                	
	                		JSONObject pathJSON = pathInfo.getJSONObject(j);
	                		String rno = pathJSON.getString("RouteId");	                		
	                		// the last character of the route id carries the direction
	                		String lastStr = rno.substring(rno.length()-1);
	                		String routeGoBack = "0";
	                		if(lastStr.equals("2")) {
	                			routeGoBack = "1";
	                		}
	                		rno = rno.substring(0, rno.length()-1);
	                		String GoBack = pathJSON.get("GoBack").toString();
	                		// For a non-zero backFlag, the direction is taken from the route id's
	                		// last digit rather than from the GoBack field.
	                		if(!backFlag.equals("0")) {
	                			GoBack = routeGoBack;
	                		}
	                		boolean IsBackStop = pathJSON.getBoolean("IsBackStop");
	                		String backStopFlag = "";
		                	if(hasBackStopAll && IsBackStop) {
		                		backStopFlag = "_1";
		                	}
		                	// A match needs both the stop id to equal location_direction[_1] and
		                	// the route id, without its first three characters, to equal the route
		                	// number.
		                	if(stopId.equals(stopLocationId + "_" + GoBack + backStopFlag) && rno.equals(routeId.substring(3))) {
		                		int TimeId = pathJSON.getInt("TimeId");
			                	String CarNo = pathJSON.getString("CarNo");
			                	String Time = "";
			                	try {
			                		Time = pathJSON.getString("Time");
			                		// A time with no ":" is discarded, and a TimeId of -1 that
			                		// still has a usable time is recorded as -98.
			                		if(!Time.contains(":")) {
			                			Time = "";
			                		}
			                		if(!Time.isEmpty() && TimeId==-1) {
			                			TimeId = -98;
			                		}
			                	} catch (Exception e) {
			                	}
			                	EstimateItem ei = new EstimateItem(stopInfo.stopId, TimeId, Time, CarNo, "", 1);
			                	etiList.add(ei);
		                		// Only the first matching path entry in each location record is
		                		// used.
		                		break;
		                	}
	                	}
                	} catch (Exception e) {
                	}
                }
                // Each route is cleared only once per call, even when no estimates were found for
                // it, so its old estimates do not survive the call.
                if(!stopClearList.contains(routeId)) {
                	EstimateTimeInfo.clear(routeId);
                	stopClearList.add(routeId);
                }
                if(etiList.size() > 0) {
                	insertEstimates(routeId, etiList, false, false, true);
                }
            }
		} catch (Exception e) {
			return true;
		}
		return true;
	}

	/**
	 * A null list throws inside the try, so this returns false.
	 */
	public boolean containsStopPrefix(ArrayList stopInfoList, String prefix) {
		try {
			Iterator iterator = stopInfoList.iterator();
			while(iterator.hasNext()) {
				if(((StopInfo) iterator.next()).stopId.startsWith(prefix)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	public HashMap getFares2(String operatorId, String startStopId, String endStopId, String language) {
		HashMap result = new HashMap();
		try {
			if(routeStopCache==null) {
				routeStopCache = new HashMap();
			}
			// A stop map is cached only when it is non-empty, so a failed lookup is attempted
			// again on the next call.
			HashMap stopInfoMap = (HashMap) routeStopCache.get(operatorId);
			if(stopInfoMap==null) {
				stopInfoMap = new HashMap();
				fetchTao6Route(operatorId, "", new HashMap(), new Object(), false, false, null, stopInfoMap, null);
				if(stopInfoMap.size() > 0) {
					routeStopCache.put(operatorId, stopInfoMap);
				}
			}
			// This value and the stop ids are placed in the query unquoted, which only works when
			// they are numeric.
			String routeId = operatorId.substring(3);
			String url = buildHttpUrl(lookupValue("tao", "6") + StringDecoder.decode("ENytyk*denbcursyyhyc*tgurtagpvhiqclo"));
			String startStopCode = startStopId.split("_")[0].substring(3);
			String endStopCode = endStopId.split("_")[0].substring(3);
			String startStopInfoId = (String) stopInfoMap.get(startStopCode);
			String endStopInfoId = (String) stopInfoMap.get(endStopCode);
			// An unmapped stop gives null here, while any exception below leaves an empty map as
			// the result.
			if(startStopInfoId==null || endStopInfoId==null) {
				return null;
			}
			String postdata = "{\"operationName\":\"QUERY_FARES\",\"variables\":{\"routeId\":" + routeId + ",\"fromStopId\":" + startStopInfoId + ",\"toStopId\":" + endStopInfoId + "},\"query\":\"query QUERY_FARES($routeId: Int!, $fromStopId: Int, $toStopId: Int) {  fares(xno: $routeId, from: $fromStopId, to: $toStopId) { edges { node { id goBack from to full eFull reduced eReduce priority ePriority  }  } }}\"}";
			String priceData = requestUrl(url, "", "POST", readFirstInt("tao", "6"), readSecondInt("tao", "6"), 1, postdata, true, "application/json");
			if(priceData==null) {
				if(debug) {
					System.err.println("download fail: " + url);
				}
				return null;
			}
			JSONObject obj = new JSONObject(priceData);
			obj = obj.getJSONObject("data");
			obj = obj.getJSONObject("fares");
			JSONArray arr = obj.getJSONArray("edges");
			// Only the first fare edge is read, and an empty list throws, which also leaves the
			// result empty.
			obj = arr.getJSONObject(0);
			obj = obj.getJSONObject("node");
			String Full = obj.getInt("full") + "";
			String eFull = obj.getInt("eFull") + "";
			String Reduced = obj.getInt("reduced") + "";
			String eReduce = obj.getInt("eReduce") + "";
			String Priority = obj.getInt("priority") + "";
			String ePriority = obj.getInt("ePriority") + "";		
			
			ArrayList arrList = new ArrayList();
			// Any language string that contains "en" anywhere gets the English labels.
			if(language.toLowerCase().contains("en")) {
				arrList.add("000Cash Full_" + Full + "_0_@");
				arrList.add("000Cash Reduced_" + Reduced + "_0_@");
				arrList.add("000Cash Senior_" + Priority + "_0_@");
				arrList.add("000Card Full_" + eFull + "_0_@");
				arrList.add("000Card Reduced_" + eReduce + "_0_@");
				arrList.add("000Card Senior_" + ePriority + "_0_@");
			} else {
				arrList.add("000投現全票_" + Full + "_0_@");
				arrList.add("000投現半票_" + Reduced + "_0_@");
				arrList.add("000投現敬老學生票_" + Priority + "_0_@");
				arrList.add("000刷電子票證全票_" + eFull + "_0_@");
				arrList.add("000刷電子票證半票_" + eReduce + "_0_@");
				arrList.add("000刷電子票證敬老學生票_" + ePriority + "_0_@");
			}
			// Each entry has the form label_price_0_@ and is stored under the end stop id.
			result.put(endStopId, arrList);
		} catch (Exception e) {
		}
		return result;
	}
}
