package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusDataFetcher {

    public static final String byteOrderMark = "\uFEFF";

    /**
     * Each match captures the link text of the first cell and the contents of the second cell of
     * one row.
     */
    static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Object cacheLock = new Object();


    public boolean running = false;
    public String lastMessage = "";

    public HashMap<String, Integer> resultMap = new HashMap<>();
    public Object lock = new Object();


    public ArrayList<String> extractDataStops(String content) {
        ArrayList<String> ans = new ArrayList<>();
        // Null content or any other failure yields the values collected so far, possibly none.
        try {
            // The lazy group stops at the first closing quote. Values come back in document order,
            // with duplicates kept.
            Pattern pattern = Pattern.compile("data-stop=\"(.*?)\"");
            Matcher matcher = pattern.matcher(content);

            while (matcher.find()) {
                ans.add(matcher.group(1));
            }

            return ans;

        } catch (Exception e) {
        }

        return ans;
    }

    // Only ids already present in the map are marked.
    public void markStopSeen(String id) {
        // All access to resultMap should hold this same lock.
        synchronized (lock) {
            if (resultMap.get(id) != null) {
                resultMap.put(id, 1);
            }
        }
    }


    public HashSet<String> parseExpressStops(String content) {
        HashSet<String> ans = new HashSet<>();
        try {
            // Newlines are removed because the default regex dot does not match line breaks, so a
            // link split across lines would be missed.
            content = content.replace("\r\n", "");
            content = content.replace("\n", "");
            String expressBlock = " \u8df3\u86d9";

            int sta = content.indexOf(expressBlock);
            if (sta >= 0) {
                // The block runs from the marker to the first "</section>" after it; if either is
                // missing, the set comes back empty.
                int end = content.indexOf("</section>", sta);
                if (end >= 0) {
                    String blockContent = content.substring(sta, end);

                    Pattern pattern = Pattern.compile("<li><a.*?>(.*?)<\\/a><\\/li>");
                    Matcher matcher = pattern.matcher(blockContent);

                    while (matcher.find()) {
                        String name = matcher.group(1);
                        ans.add(name);
                    }

                    return ans;
                }
            }

        } catch (Exception e) {

        }

        return ans;
    }

    public HashSet<String> parseStopNames(String skey) {
        HashSet<String> stopNameSet = new HashSet<>();
        try {
            // The key holds directions split by "@", each as "routeId&stopId". A part without "&"
            // throws, and only the names gathered before it are returned.
            String splits[] = skey.split("@");
            for (String eachDir : splits) {

                String dirSplits[] = eachDir.split("&");
                String routeId = dirSplits[0];
                String stopId = dirSplits[1];

                ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);

                if (stops != null) {
                    StopInfo stopInfo = findStopById(stops, stopId);
                    if (stopInfo != null) {
                        String stopName = stopInfo.nameSrc();
                        stopNameSet.add(stopName);
                    }
                }

            }

            return stopNameSet;
        } catch (Exception e) {

        }

        return stopNameSet;
    }


    public HashSet<String> parseStationIds(String skey) {
        HashSet<String> stationIds = new HashSet<>();
        try {
            String splits[] = skey.split("@");
            for (String eachDir : splits) {

                String dirSplits[] = eachDir.split("&");
                String stopId = dirSplits[1];

                // Only the part before the first "_" is looked up, so "123_2" and "123" map to the
                // same station.
                String stopIdS[] = stopId.split("_");
                stopId = stopIdS[0];

                String stationId = (String) ReadBusInfoDB.stopIdStationIdMap.get(stopId);
                if (stationId != null) {
                    if (!stationIds.contains(stationId)) {
                        stationIds.add(stationId);
                    }
                }


            }


            return stationIds;
        } catch (Exception e) {

        }

        return stationIds;
    }


    public void runRouteTests(String root) {
        ArrayList<String> routeFolder = new ArrayList<>();
        routeFolder.add(root);
        // The database must be loaded from this single folder before allRouteIdList is read.
        ReadBusInfoDB.initialize(routeFolder, "Zh_tw");

        HashSet<String> routes = ReadBusInfoDB.allRouteIdList;

        System.out.println("Total " + routes.size() + " routes");
        for (String routeId : routes) {
            RouteInfo info = ReadBusInfoDB.getRouteInfo(routeId);
            System.out.println("Testing : " + routeId + " " + info.nameSrc);

            // Route ids are expected to have at least three characters; a shorter one throws here.
            String cityIdMain = routeId.substring(0, 3);
            // Routes of cities without a handler count as good.
            boolean res = true;

            if (routeId.startsWith("tpe") || routeId.startsWith("ntp")) {
                // Taipei routes are checked against a fixed sample route.
                ArrayList<String> stops = new ArrayList<>();
                res = updateRouteEstimates("tpe11156", "", new HashMap<>(), new Object(), "14", stops, null);
                if (!res) {
                    System.err.println("No good!!");
                }

                // This skips the shared report below, so a failure here prints only "No good!!".
                continue;
            }

            if (routeId.startsWith("kee")) {
                res = loadRouteEstimates(routeId, "", new HashMap<>(), new Object(), null, null);
            } else if (routeId.startsWith("kin")) {
                res = fetchKinEstimates(routeId, "", new HashMap<>(), new Object(), true);
            } else if (routeId.startsWith("tan")) {
                res = loadTanGoAndBackEstimates(routeId, "", new HashMap<>(), new Object(), 1, true, null, null);
            } else if (routeId.startsWith("tch") || routeId.startsWith("tao") || routeId.startsWith("ksn")) {
                res = fetchEstimates(routeId, "", new HashMap<>(), new Object(), false, false, null, null);
            } else if ( cityIdMain.equals("int") || cityIdMain.equals("tai") || cityIdMain.equals("hua") || cityIdMain.equals("yil")
                    || cityIdMain.equals("nan") || cityIdMain.equals("chc") || cityIdMain.equals("cyc") || cityIdMain.equals("cyi")
                    ||  cityIdMain.equals("yun") || cityIdMain.equals("mia") || cityIdMain.equals("hsn") || cityIdMain.equals("hsc")
                    || cityIdMain.equals("pin")) {
                res = loadEstimates(routeId, "", new HashMap<>(), new Object(), false, null, new HashSet<>(), null);
            }

            if (!res) {
                System.err.println("No Good!");
            }

        }
    }

}
