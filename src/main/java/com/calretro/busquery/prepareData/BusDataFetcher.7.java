package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.net.URLEncoder;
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
    public static final String byteOrderMark = "\uFEFF";
    /**
     * Group 1 is the stop name and group 2 is the time cell. '.' does not match newlines, so a row
     * split across lines is skipped.
     */
    static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern minutesPattern = Pattern.compile("(\\d+)分");
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
    public static boolean debug = false;
    static HashMap cache = new HashMap();
    public boolean running = false;
    public String lastMessage = "";
    public HashMap resultMap = new HashMap();
    public Object lock = new Object();

    /**
     * Fetches estimates for one or more route ids joined by '@'. Returns true only if some row was
     * stored, not every row was -3, and no exception occurred. A null response aborts all
     * remaining ids.
     */
    public boolean updateRouteEstimates(String userId, String url, HashMap stopNameMap, Object lock,
            String menu, ArrayList busLocationInfo, HashMap outerCache) {
        // Only the store-estimates mode (no busLocationInfo) takes over this instance's result map
        // and lock.
        if (busLocationInfo == null) {
            resultMap = stopNameMap;
            this.lock = lock;
        }
        boolean needToLoadFromAz = false;
        if ((outerCache != null) && (outerCache.size() > 1)) {
            // userId must have at least 3 characters, or substring throws. The 3-character prefix
            // is the cache key.
            if (loadEstimateTimesFor(userId.substring(0, 3), outerCache, stopNameMap, lock, needToLoadFromAz)) {
                return true;
            }
        }
        String userIds[] = userId.split("@");
        boolean hasError = false;
        boolean isAllLastBus = true;
        boolean isResultReturn = false;
        int retryCount;
        HashMap<String, Pattern> gobackRouteTable = new HashMap<String, Pattern>();
        gobackRouteTable.put("0", routeRowPattern);
        gobackRouteTable.put("1", backRowPattern);
        for (String currentUserId : userIds) {
            RouteInfo ri;
            try {
                ri = ReadBusInfoDB.getRouteInfo(currentUserId);
                if (ri == null) {
                    continue;
                }
                // Up to 3 tries. Any exception breaks out at once, so only responses that yield no
                // stored rows are retried.
                retryCount = 3;
                String responseStr = null;
                while (retryCount > 0) {
                    try {

                        String routeName = ri.nameSrc;

                        // Drop the two-character suffix before encoding, so the request uses the
                        // base route name.
                        if (routeName.endsWith("跳蛙")) {
                            routeName = routeName.substring(0, routeName.length() - 2);
                        }
                        routeName = URLEncoder.encode(routeName);
                        routeName = LondonStopArrivalFetcher.getPrefix() + routeName.replace(" ", "%20");

                        String rootUrl = buildHttpUrl(lookupValue("tpe", menu) + "zz*MQSzz*businfo2.jsp?routeId="
                                + routeName
                                + "&routename=" + routeName);

                        // Menus 14 and 15 use another endpoint keyed by the id after its
                        // 3-character prefix. The timestamp keeps each request URL unique, and the
                        // reply is parsed as JSON below.
                        if ((menu.equals("14")) || (menu.equals("15"))) {
                            String routeId = currentUserId.substring(3);
                            long now = new Date().getTime();
                            rootUrl = buildHttpUrl(
                                    lookupValue("tpe", menu) + "zz*MQSzz*RouteDyna?routeid=" + routeId + "&nocache="
                                            + now);
                        }

                        int requestMethod = readFirstInt("tpe", menu);
                        String requestMethodString = findEncodedValue("tpe", menu, 5);
                        if (requestMethodString == null) {
                            requestMethodString = "GET";
                        }

                        ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(currentUserId);

                        // Ends as the smallest sequence number among goBack "1" stops, or stays
                        // 99999 if there are none.
                        int lastStopSeq = 99999;
                        ArrayList<String> goBackList = new ArrayList<String>();

                        // Each direction appears at most once, in first-seen order. That order
                        // drives which pattern runs first.
                        for (StopInfo s : stopInfoList) {
                            if ((s.sequenceNo < lastStopSeq) && (s.goBack.equals("1"))) {
                                lastStopSeq = s.sequenceNo;
                            }
                            if ((s.goBack.equals("0")) && (goBackList.contains("0") == false)) {
                                goBackList.add("0");
                            }
                            if ((s.goBack.equals("1")) && (goBackList.contains("1") == false)) {
                                goBackList.add("1");
                            }
                        }

                        responseStr = requestWithFallback(rootUrl, url, requestMethodString, requestMethod, 3);
                        if (responseStr == null) {
                            return false;
                        }
                        if (debug) {
                            System.out.println(responseStr);
                        }
                        if ((menu.equals("14")) || (menu.equals("15"))) {
                            if (parseStopAndBusJson(stopInfoList, currentUserId, responseStr, busLocationInfo)) {
                                isAllLastBus = false;
                                isResultReturn = true;
                                // Leaves only the retry loop. Later route ids are still processed.
                                break;
                            }
                        } else {
                            boolean hasData = false;
                            boolean isClear = false;

                            Iterator<String> goIter = goBackList.iterator();
                            while (goIter.hasNext()) {
                                String go = goIter.next();
                                Pattern p = gobackRouteTable.get(go);
                                Matcher matcher = p.matcher(responseStr);
                                // Scoped per direction, so a stop name listed twice maps to two
                                // different stop ids.
                                HashSet<String> stopSeen = new HashSet<String>();
                                boolean isAlreadyService = false;

                                while (matcher.find()) {

                                    String stopName = matcher.group(1);
                                    String timeString = matcher.group(2);
                                    int minutes = -1;

                                    if (timeString.contains("未發車") == true) {
                                        minutes = -1;
                                    } else if (timeString.contains("不停") == true) {
                                        minutes = -2;
                                    } else if (timeString.contains("末班") == true) {
                                        minutes = -3;
                                    } else if (timeString.contains("未營運") == true) {
                                        minutes = -4; // not running
                                    } else if (timeString.contains("將到站") == true) {
                                        // Consecutive rows with this status get 29 for the first
                                        // and 60 for the rest. Any other row resets the run at the
                                        // check below.
                                        minutes = 29;
                                        if (isAlreadyService == true) {
                                            minutes = 60;
                                        }
                                        isAlreadyService = true;
                                    } else if (timeString.contains("進站中") == true) {
                                        minutes = 15;
                                    } else {
                                        Matcher match = minutesPattern.matcher(timeString);
                                        if (match.find()) {
                                            // Multiplied by 60, so "5分" stores 300.
                                            minutes = Integer.parseInt(match.group(1));
                                            minutes *= 60;
                                        }
                                    }
                                    if (timeString.contains("將到站") == false) {
                                        isAlreadyService = false;
                                    }
                                    String stopId = findStopIdExcluding(stopInfoList, go, stopName, stopSeen);
                                    if (stopId == null) {
                                        continue;
                                    } else {
                                        stopSeen.add(stopId);
                                    }

                                    String plateNo = "";
                                    // 13有特殊車號
                                    if (menu.equals("13")) {
                                        if (timeString.contains("<img") && timeString.contains("bus")) {
                                            Matcher m = fontPattern.matcher(timeString);
                                            try {
                                                while (m.find()) {
                                                    String t = m.group(1);
                                                    t = t.replaceAll("<.*?>.*?<\\/.*?>", "");
                                                    if (timeString.contains("bus1") && (plateNo.isEmpty() == true)) {
                                                        t = "@@" + t;
                                                    }
                                                    if (plateNo.isEmpty() == false) {
                                                        plateNo += "\n";
                                                    }
                                                    plateNo += t;
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }

                                    hasData = true;
                                    // Clearing happens once per route, right before the first
                                    // insert. A fetch that yields no rows leaves the previous
                                    // estimates in place.
                                    if (isClear == false) {
                                        isClear = true;
                                        EstimateTimeInfo.clear(currentUserId);
                                    }

                                    EstimateTimeInfo.insertLondonEstimateTime(currentUserId, stopId, plateNo, "", "", minutes, null);

                                    // One row with any status other than -3 is enough to clear the
                                    // all-last-bus flag.
                                    if (minutes != -3) {
                                        isAllLastBus = false;
                                    }
                                    isResultReturn = true;
                                }
                            }
                            if (hasData) {
                                break;
                            }
                        }

                    } catch (Exception e) {
                        hasError = true;
                        break;
                    }
                    retryCount--;
                } // retryCount
            } catch (Exception e) {
                hasError = true;
            }
            // Only the store-estimates mode marks the route.
            if (busLocationInfo == null) {
                markStopSeen(currentUserId);
            }
        } // end of routes

        if (isAllLastBus == true) {
            System.err.println("ALl Last Bus ");
        }

        if ((isResultReturn == true) && (isAllLastBus == false)) {
            return !hasError;
        }
        return false;

    }

    // ----------------------------------------------------------------------------------------------
    public boolean loadRouteEstimates(String userId, String rootUrl, HashMap stopNameMap, Object lock,
            ArrayList busLocationInfo, HashMap outerCache) {
        // Same contract as updateRouteEstimates. An unknown id prefix or a failed request returns
        // false immediately, skipping any remaining ids. Estimates already stored for earlier ids
        // are kept.
        if (busLocationInfo == null) {
            resultMap = stopNameMap;
            this.lock = lock;
        }
        boolean needToLoadFromAz = false;
        if ((outerCache != null) && (outerCache.size() > 1)) {
            if (loadEstimateTimesFor(userId.substring(0, 3), outerCache, stopNameMap, lock, needToLoadFromAz)) {
                return true;
            }
        }
        String userIds[] = userId.split("@");
        boolean hasError = false;

        for (String currentUserId : userIds) {
            try {

                String rid = "";
                int requestMethod = 0;
                int requestAgent = 0;
                // The 3-character prefix selects the host, request method and agent. Any other
                // prefix leaves rid empty.
                if (currentUserId.startsWith("ntp")) {
                    rid = buildHttpUrl(lookupValue("ntp", "1") + "yy*ntpcebusyy*Jsyy*RouteInfo?rid="
                            + LondonStopArrivalFetcher.getPrefix()
                            + currentUserId.substring(3));
                    requestMethod = readFirstInt("ntp", "1");
                    requestAgent = readSecondInt("ntp", "1");
                } else if (currentUserId.startsWith("kee")) {
                    rid = buildHttpUrl(lookupValue("kee", "1")
                            + "zz*klebusyy*dmapzz*Jsyy*RouteInfo?rid="
                            + LondonStopArrivalFetcher.getPrefix()
                            + currentUserId.substring(3));
                    requestMethod = readFirstInt("kee", "1");
                    requestAgent = readSecondInt("kee", "1");
                } else if (currentUserId.startsWith("tpe")) {
                    rid = buildHttpUrl(lookupValue("tpe", "1")
                            + "yy*newmapzz*Jsyy*RouteInfo?rid="
                            + LondonStopArrivalFetcher.getPrefix()
                            + currentUserId.substring(3));
                    requestMethod = readFirstInt("tpe", "1");
                    requestAgent = readSecondInt("tpe", "1");
                }

                if (rid.isEmpty()) {
                    return false;
                }

                ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(currentUserId);
                int lastStopSeq = 99999;
                ArrayList<String> goBackList = new ArrayList<String>();
                // Counts per direction are compared with the Etas length. A mismatch switches to a
                // name table keyed by sequence.
                int goBack0Count = 0;
                int goBack1Count = 0;
                for (StopInfo s : stopInfoList) {
                    if ((s.sequenceNo < lastStopSeq) && (s.goBack.equals("1"))) {
                        lastStopSeq = s.sequenceNo;
                    }
                    if ((s.goBack.equals("0")) && (goBackList.contains("0") == false)) {
                        goBackList.add("0");
                    }
                    if ((s.goBack.equals("1")) && (goBackList.contains("1") == false)) {
                        goBackList.add("1");
                    }
                    if (s.goBack.equals("0")) {
                        goBack0Count++;
                    }
                    if (s.goBack.equals("1")) {
                        goBack1Count++;
                    }
                }

                ArrayList<String> responseStrList = new ArrayList<String>();

                boolean noError = true;
                // Every direction is fetched before parsing, so a single failed request changes no
                // stored estimates.
                for (String goBack : goBackList) {
                    String rid2 = rid + "&sec=" + goBack;
                    // The timestamp makes each request URL unique.
                    long now = new Date().getTime();
                    String responseStr = findValueAtOffset(rid2 + "&_=" + now, rootUrl + goBack, "GET",
                            requestMethod, requestAgent);
                    if (responseStr != null) {
                        responseStrList.add(responseStr);
                    } else {
                        noError = false;
                        break;
                    }

                }
                if (noError == false) {
                    return false;
                }

                int minutes = 0;
                boolean isClear = false;
                int rsCount = 0;
                for (String goBack : goBackList) {
                    // Indexes line up with goBackList, because parsing is reached only when every
                    // fetch succeeded.
                    JSONObject jobj = new JSONObject(responseStrList.get(rsCount));
                    rsCount++;
                    if (debug) {
                        System.out.println(jobj);
                    }

                    JSONArray buses = new JSONArray();
                    HashMap<Integer, String> busNoList = new HashMap<Integer, String>();
                    try {
                        // A reply without "Buses" leaves the array empty, so every plate lookup
                        // returns null.
                        buses = jobj.getJSONArray("Buses");
                    } catch (Exception e) {
                    }

                    for (int i3 = 0; i3 < buses.length(); i3++) {
                        String busNo = buses.getJSONObject(i3).getString("bn");
                        int busIndex = buses.getJSONObject(i3).getInt("idx");
                        String fl = "";
                        try {
                            fl = buses.getJSONObject(i3).getString("fl");
                        } catch (Exception e) {
                        }
                        // The "@@" mark for "l" buses is stripped again before a BusLocationInfo
                        // is built.
                        if (fl.equals("l")) {
                            busNo = "@@" + busNo;
                        }

                        busNoList.put(busIndex, busNo);
                    }

                    JSONArray times = jobj.getJSONArray("Etas");
                    HashMap<String, String> stopSeqTable = null;
                    if ((goBack.equals("0")) && (times.length() != goBack0Count)) {
                        stopSeqTable = getStopNamesByRoute(currentUserId, goBack);
                    }
                    if ((goBack.equals("1")) && (times.length() != goBack1Count)) {
                        stopSeqTable = getStopNamesByRoute(currentUserId, goBack);
                    }

                    int isLastBusStatus = 0;
                    for (int i4 = 0; i4 < times.length(); i4++) {
                        JSONObject jsonobj = times.getJSONObject(i4);
                        int stopSeq = jsonobj.getInt("idx");
                        int time = jsonobj.getInt("eta");

                        // The exact codes must be tested before the range check. Values from 0xf2
                        // (242) to 0xfa (250) fall through to -99.
                        if (time == 0xff) {
                            minutes = -1;
                        } else if (time == 0xfe) {
                            minutes = -3;
                        } else if (time == 0xfd) {
                            minutes = -2;
                        } else if (time == 0xfc) {
                            minutes = -4;
                        } else if (time == 0xfb) {
                            minutes = -5;
                        } else if (time >= 0xf2) {
                            minutes = -99;
                        } else if (time == 1) {
                            minutes = 29;
                            if (isLastBusStatus > 0) {
                                minutes = 60;
                            }
                            isLastBusStatus = time;
                        } else {
                            // For example, eta 3 stores 180, and eta 0 stores 0.
                            minutes = time * 60;
                        }
                        if (time != 1) {
                            isLastBusStatus = 0;
                        }

                        // Looked up by the raw idx, before the sequence offset below.
                        String plateNo = busNoList.get(stopSeq);

                        // return-direction indexes are offset by the first return stop's sequence
                        if (goBack.equals("1")) {
                            // With a first return stop of 20, idx 0 maps to sequence 20.
                            stopSeq += lastStopSeq;
                        } else {
                            // Outbound idx is zero-based and sequence numbers start at 1, so idx 0
                            // maps to 1.
                            stopSeq++;
                        }

                        String stopId = null;
                        if (stopSeqTable != null) {
                            stopId = stopSeqTable.get(stopSeq + "");
                        } else {
                            stopId = findStopIdBySequence(stopInfoList, goBack, stopSeq);
                        }
                        if (stopId == null) {
                            continue;
                        }

                        // Without busLocationInfo, estimates are replaced. With it, only positions
                        // of plated buses are collected, and stored estimates are left untouched.
                        if (busLocationInfo == null) {
                            if (isClear == false) {
                                isClear = true;
                                EstimateTimeInfo.clear(currentUserId);
                            }
                            EstimateTimeInfo.insertLondonEstimateTime(currentUserId, stopId, plateNo, "", "", minutes, null);
                        } else if ((plateNo != null) && (plateNo.isEmpty() == false)) {
                            try {
                                plateNo = plateNo.replace("@@", "");
                                StopInfo si = findStopByGoBackAndPrefix(stopInfoList, goBack, stopId);
                                if (si != null) {
                                    busLocationInfo.add(new BusLocationInfo(plateNo, si.lat(), si.log(), Integer.parseInt(goBack), "0", "0"));
                                }
                            } catch (Exception e) {
                            }
                        }
                    } // end of etas
                } // end of gobacks

                // In position mode the first id that parses without an exception ends the call.
                // Any remaining ids are not processed.
                if (busLocationInfo != null) {
                    return true;
                }
            } catch (Exception e) {
                hasError = true;
            }
            // Runs even after an exception, so the id is marked either way.
            markStopSeen(currentUserId);
        }

        return !hasError;

    }
// ----------------------------------------------------------------------------------------------

}
