package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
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

    public static boolean debug = false;

    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

    static Object cacheLock = new Object();
    static HashMap cache = new HashMap<>();
    static HashMap<String, Date> cacheTimestamps = new HashMap<String, Date>();
    static HashMap<String, String> cacheData = new HashMap<String, String>();
    static int timeoutMillis = 30000;
    static String cacheCityCodes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";

    public static boolean cacheEnabled = true;
    public static boolean estimateEnabled = true;

    public boolean busy = false;
    public String message = "";
    public HashMap resultMap = new HashMap<>();
    public Object lock = new Object();

    /**
     * Loads arrival estimates for one or more route ids joined by "@". A non-null buses list
     * switches to location mode: positions are appended to it, and the call returns true after the
     * first id. Returns false as soon as a download fails or a response lacks stopInfo. An
     * exception inside one id only sets the result to false, and the remaining ids still run.
     */
    public boolean loadEstimates(String routeId, String referer, HashMap map, Object lock, boolean reduce, ArrayList buses, HashSet goBackFilter) {

        // Only estimate mode replaces the shared result map and lock; location mode leaves them as
        // they were.
        if(buses == null) {

            this.resultMap = map;

            this.lock = lock;
        }

        // Passed to findValueAtIndex; reduce lowers it from 4 to 3.
        int numLimits = 4;
        if(reduce) {

            numLimits = 3;
        }

        String[] routeIdList = routeId.split("@");

        HashMap<String, String> queryHistoryNameMap = new HashMap<String, String>();
        HashMap<String, HashMap> queryHistoryPlateMap = new HashMap<String, HashMap>();

        // History is prefetched only in estimate mode with both flags on. Otherwise both maps stay
        // empty, so allowEstimate below is always false.
        if(cacheEnabled && estimateEnabled && buses == null) {

            downloadRouteSchedule(routeId, queryHistoryNameMap, queryHistoryPlateMap);
        }

        boolean result = true;

        int i = 0;
        while ( true ) {

            ///每個routeId查詢
            if(i >= routeIdList.length) {

                break;
            }

            try {

                routeId = routeIdList[i];

                HashMap<String, String> estimateItemsPlateNum = new HashMap<String, String>(); ///stopId -> 車號

                ///id: cityCode(3碼) + route(4碼) + branch
                String cityCode = routeId.substring(0, 3);
                // For codes known to CityCodeLookup, the next four characters are the route and
                // the rest is the branch. For example, "abc12345" gives route "1234" and branch
                // "5". Other codes keep the whole remainder as the route with branch "0". An id
                // shorter than these lengths throws and is counted as a failed id.
                String tempId = routeId.substring(3);

                String[] routeAndBranch = {tempId, "0"};

                if(-1 != CityCodeLookup.indexOf(cityCode)) {

                    String routeNo = tempId.substring(0, 4);
                    String branchNo = tempId.substring(4);

                    routeAndBranch[0] = routeNo;
                    routeAndBranch[1] = branchNo;
                }

                String baseUrl = getBaseUrl("int", "1");
                baseUrl += "yy*app_apizz*";
                baseUrl += StringScrambler.unscramble("ENSwPg_gPvrdeqdfidcstkiaownjTwivmyej_jVt3h.uahschoxx?wrlozuwtbepNcop=u");
                baseUrl += LondonStopArrivalFetcher.getQueryPrefix();
                baseUrl += routeAndBranch[0] + "&branch=" + routeAndBranch[1] + "&Lang=&Source=w";
                baseUrl = formatUrl(baseUrl);

                // Location mode swaps the estimate query for the position query of the same route
                // and branch.
                if(buses != null) {

                    String locationUrl = getBaseUrl("int", "1");
                    locationUrl += "yy*app_apizz*";
                    locationUrl += StringScrambler.unscramble("ENCxaorgPkofsridseipomna.ravsbhhxs?drwokuwtieoNqod=i");
                    locationUrl += LondonStopArrivalFetcher.getQueryPrefix();
                    locationUrl += routeAndBranch[0] + "&routeBranch=" + routeAndBranch[1] + "&Lang=&Source=w";
                    baseUrl = formatUrl(locationUrl);
                }

                int estimateType = getEstimateType("int", "1");
                int packedNum = getPackedNum("int", "1");

                String method = getConfigValue("int", "1", 5);  ///HTTP method
                if(null == method) {

                    method = "GET";
                }

                ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);

                ///goBack是指，0:往程, 1:返程
                ArrayList<String> indexs = new ArrayList<String>();

                ///不指定往返程
                boolean allowGo = (goBackFilter == null || goBackFilter.size() == 0 || goBackFilter.contains("0"));
                ///不指定往返程
                boolean allowBack = (goBackFilter == null || goBackFilter.size() == 0 || goBackFilter.contains("1"));

                // Smallest sequence number among return stops, used to turn return-direction seq
                // values into stop-list numbers. It stays 99999 when the route has no return
                // stops.
                int lastNo = 99999; ///返程最小站序

                Iterator itr_stopInfo = stopInfoList.iterator();
                while(itr_stopInfo.hasNext()) {

                    StopInfo info = (StopInfo)itr_stopInfo.next();
                    if(info.sequenceNo < lastNo && info.goBack.equals("1")) {

                        lastNo = info.sequenceNo;
                    }

                    // Each direction is queried at most once, in the order it is first met in the
                    // stop list. Directions excluded by goBackFilter are never queried.
                    if(info.goBack.equals("0") && !indexs.contains("0") && allowGo) {

                        indexs.add("0");
                    }

                    if(info.goBack.equals("1") && !indexs.contains("1") && allowBack) {

                        indexs.add("1");
                    }

                    info.goBack.equals("0");
                    info.goBack.equals("1");
                }

                boolean success = true;
                ArrayList<String> responses = new ArrayList<String>();
                Iterator itr_goBack = indexs.iterator();
                while(itr_goBack.hasNext()) {

                    String goBack = (String)itr_goBack.next();

                    ///呼叫查詢網頁
                    String queryUrl = baseUrl + "&goBack=" + (Integer.parseInt(goBack) + 1);

                    String queryText = null;
                    boolean tryCache = false;

                    Date cacheDate = null;
                    {
                        // Cached per route id and direction.
                        String cacheKey = routeId + "_" + goBack;
                        synchronized(cacheLock) {

                            cacheDate = (Date)cacheTimestamps.get(cacheKey);
                        }

                        ///限定城市使用快取
                        if(cacheCityCodes.contains(cityCode) && cacheDate != null &&
                            (new Date().getTime() - cacheDate.getTime() < timeoutMillis)) {

                            synchronized (cacheLock) {

                                queryText = (String)cacheData.get(cacheKey);
                            }
                            // A fresh timestamp without stored text falls through to a download.
                            tryCache = (null != queryText);

                            if(debug) {

                                System.out.println("UseCache: " + cacheDate); ///印出快取日期
                            }
                        }
                    }

                    if(!tryCache) {

                        Date startTime = new Date(); ///下載開始時間

                        queryText = findValueAtIndex(queryUrl, referer + goBack, method, estimateType, packedNum, numLimits);
                        if(null == queryText) {

                            if(debug) {

                                System.err.println("download fail: " + queryUrl);
                            }
                            // One failed direction abandons the whole call. Route ids handled
                            // earlier in the loop keep what they already wrote.
                            success = false;
                            break;
                        }

                        ///把查詢到的文字放入快取
                        if(cacheCityCodes.contains(cityCode)) {

                            synchronized(cacheLock) {

                                String cacheKey = routeId + "_" + goBack;
                                cacheData.put(cacheKey, queryText);
                                cacheTimestamps.put(cacheKey, new Date());
                            }
                        }
                    }

                    responses.add(queryText);
                }

                if(!success) {

                    return false;
                }

                ///處理查詢結果，見goBack是指，0:往程, 1:返程
                boolean cleared = false;
                int k = 0;
                // responses was filled in the same order as indexs, and a failure exits before
                // this point, so k stays aligned with goBack.
                Iterator itr_responses = indexs.iterator();
                while(itr_responses.hasNext()) {

                    ///往程或返程 index
                    String goBack = (String)itr_responses.next();

                    int j = k;
                    k++;

                    String textTmp = responses.get(j);

                    ///預估接近時間表
                    JSONArray array = new JSONArray(textTmp);
                    ///format: [{"alertInfo":..., "stopInfo":[{"seq", "carNo", "predictionTime", "carLow"}, ...]}]

                    if(debug) {

                        System.out.println(array);
                    }

                    // Malformed location entries are skipped one by one. continue bypasses all
                    // estimate handling.
                    if(buses != null) {

                        for(int n=0; n<array.length(); n++) {

                            JSONObject json = null;
                            try {

                                json = array.getJSONObject(n);

                                String carNo = json.getString("car_no");
                                String direction = json.getString("direction");
                                String lat = json.getString("lat");
                                String lon = json.getString("lon");

                                BusLocationInfo info = new BusLocationInfo(carNo, Double.parseDouble(lat), Double.parseDouble(lon), Integer.parseInt(goBack), "0", direction);
                                buses.add(info);
                            }
                            catch (Exception e) {}
                        }

                        continue;
                    }

                    String alertInfo = null;
                    JSONArray stopInfo = null;

                    try {

                        alertInfo = array.getJSONObject(0).getString("alertInfo");
                    }
                    catch (Exception ex) {}

                    if(alertInfo != null && !alertInfo.isEmpty()) {

                        int stop = 1;
                    }

                    try {

                        stopInfo = array.getJSONObject(0).getJSONArray("stopInfo");
                    }
                    catch (Exception ex) {}

                    // Returning here abandons the remaining directions and route ids. An earlier
                    // direction may already have been inserted.
                    if(stopInfo == null) {

                        return false;
                    }

                    ArrayList<EstimateItem> estimateItemArray = new ArrayList<EstimateItem>(); ///每個站的預估到站時間
                    HashMap<String, Integer> visitMap = new HashMap<String, Integer>();
                    HashSet<String> duplicateMap = new HashSet<String>();

                    String lastName = queryHistoryNameMap.get(goBack);
                    HashMap<String, String> lastPlateNum = queryHistoryPlateMap.get(goBack);

                    // Reuse of earlier text needs both prefetched maps for this direction.
                    boolean allowEstimate = (cacheEnabled && estimateEnabled && lastName != null && lastPlateNum != null);

                    int index = 0;
                    for(int l=0; l<stopInfo.length(); l++) {

                        JSONObject item = stopInfo.getJSONObject(l);

                        int targetSequenceNo = item.getInt("seq");  ///站序
                        String initialEstimateTime = item.getString("predictionTime"); ///預估時間(或文字)
                        String c = item.getString("carNo"); ///車號
                        String carLow = "";
                        try {

                            ///Y/N 低地板車
                            carLow = item.getString("carLow");
                        }
                        catch (Exception ex) {}
                        if(carLow.equals("Y")) {

                            // The "@@" prefix carries the low-floor flag inside the plate number.
                            c = "@@" + c;  ///低地板車前面加上@@
                        }

                        ///status: 1 即將進站, 0 其他
                        ///elapsedTime: 預估到站秒數
                        int elapsedTime = -1;
                        int status = 0;
                        if(initialEstimateTime.contains("末班")) {

                            ///末班駛離
                            initialEstimateTime = "";
                            elapsedTime = -3;
                        }
                        else if(initialEstimateTime.equals("未發車")) {

                            initialEstimateTime = "";
                            elapsedTime = -1;
                        }
                        else if(initialEstimateTime.equals("即將進站")) {

                            ///連續即將進站的站, 每站多加5秒
                            elapsedTime = index + 35;
                            index += 5;

                            initialEstimateTime = "";
                            status = 1;
                        }
                        else if(initialEstimateTime.equals("進站中")) {

                            initialEstimateTime = "";
                            elapsedTime = 15;
                        }
                        else if(initialEstimateTime.contains(":")) {

                            ///保留發車時間文字
                            initialEstimateTime = initialEstimateTime.replace("發車", "");
                            elapsedTime = -98;
                        }
                        else {

                            elapsedTime = -98;

                            // "1時5分" becomes 3900 s and "12分" becomes 720 s. Text that does not
                            // match keeps -98 and stays as given.
                            Pattern pattern = Pattern.compile("^((\\d+)時)?((\\d+)分)?$");
                            Matcher m = pattern.matcher(initialEstimateTime);
                            if (m.find()) {

                                try {

                                    String hourText = m.group(2);
                                    String minText = m.group(4);

                                    int hour = 0;
                                    if (hourText != null) {

                                        hour = Integer.parseInt(hourText);
                                    }

                                    int min = 0;
                                    if (minText != null) {

                                        min = Integer.parseInt(minText);
                                    }

                                    elapsedTime = (hour * 3600) + (min * 60);
                                    initialEstimateTime = "";
                                }
                                catch(Exception ex) {

                                    initialEstimateTime = "";
                                    elapsedTime = -1;
                                }
                            }
                        }

                        ///非即將進站時重設累計秒數
                        if(0 == status) {

                            index = 0;
                        }

                        ///另一個方向
                        if(goBack.equals("1")) {

                            //lastNo是返程起點站的編號
                            targetSequenceNo += (lastNo - 1);
                        }

                        ///找出站名 goBack:0=往程, 1=返程
                        String stopId = findStopIdBySequence(stopInfoList, goBack + "", targetSequenceNo);
                        if(stopId == null) {

                            // Entries whose sequence is not in the stop list are dropped.
                            continue;
                        }

                        // A stop met again on the same direction gets a suffix: the first visit is
                        // plain, the second "_1", the third "_2".
                        Integer count = visitMap.get(stopId);
                        if(count != null) {

                            visitMap.put(stopId, count+1);
                            stopId += "_" + (count + 1);
                        }
                        else {

                            visitMap.put(stopId, 0);
                        }

                        // Old estimates for this route id are cleared once, at the first stop that
                        // resolves. If no stop resolves, the old estimates stay.
                        if(!cleared) {

                            EstimateTimeInfo.clear(routeId);

                            cleared = true;
                        }

                        // Only kept time text is replaced from history. The first entry must equal
                        // the recorded first-stop text; if it does not, reuse stays off for the
                        // rest of this direction.
                        if(allowEstimate && elapsedTime == -98 && !initialEstimateTime.isEmpty()) {

                            if(l == 0) {

                                ///首站查詢歷史為基準
                                if(lastName == null || !lastName.equals(initialEstimateTime)) {

                                    allowEstimate = false;
                                }
                            }

                            if(allowEstimate && lastPlateNum != null && l > 0) {

                                ///從查詢歷史取得此站時間
                                String estimate = lastPlateNum.get(stopId);
                                if(estimate != null) {

                                    initialEstimateTime = estimate;
                                }
                            }
                        }

                        EstimateItem estimateItem = new EstimateItem(stopId, elapsedTime, initialEstimateTime, c, "", targetSequenceNo);
                        estimateItemArray.add(estimateItem);

                        if(c != null && !c.isEmpty()) {

                            // Plate numbers are collected across both directions and published
                            // after the loop.
                            estimateItemsPlateNum.put(stopId, c);
                        }
                    }

                    boolean upate = true;
                    boolean override = true;
                    boolean verify = false;

                    ///查詢到預估後, 更新預估資料
                    insertEstimates(routeId, estimateItemArray, upate, override, verify);
                }

                // Location mode stops after the first route id, so the remaining ids and
                // markStopSeen are skipped.
                if(buses != null) {

                    return true;
                }

                // The route's plate numbers are replaced as a whole, not merged.
                EstimateTimeInfo.clearEstimatePlateNum(routeId);
                EstimateTimeInfo.setEstimatePlateNum(routeId, estimateItemsPlateNum);
            }
            catch(Exception e) {

                result = false;
            }

            // Also runs for a route id whose processing threw.
            markStopSeen(routeId);

            i++;
        }

        return result;
    }

}
