/*
 * Static entry points the rest of the app calls for transit data from many cities, each building a
 * fresh fetcher or calling a static fetcher method and forwarding the arguments. Most
 * estimate-time methods pass the route id with two null arguments and return nothing, leaving any
 * effect to the fetcher. The vehicle methods return the map the fetcher produces. The setter
 * methods push tokens, language and flags into static state of other classes, so the change
 * applies to every later fetch and must be made before the fetches that need it.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class Pd {
    public static String getMap(String routeId, String co) {
        return MapHelper.buildMap(routeId, co);

    }

    /**
     * fetchVehicles fills vehicles, whose entries are keyed by stop id. With stopId null the whole
     * map is reduced by summarize; otherwise only that stop's entry is returned, cast to HashMap,
     * or null if the stop has no entry. busArrivals is the caller's list, handed straight to
     * fetchVehicles.
     */
    public static HashMap downloadCTAStopArrivalTime(String routeId, String stopId, ArrayList busArrivals) {
        CtaDataFetcher ctaFetcher = new CtaDataFetcher();
        HashMap vehicles = new HashMap();
        ctaFetcher.fetchVehicles(routeId, stopId, busArrivals, vehicles);
        if (stopId == null) {
            return ctaFetcher.summarize(vehicles);
        }
        return (HashMap) vehicles.get(stopId);
    }

    /**
     * Fetches every vehicle on the route (stopId null), summarizes per stop and copies each
     * summary into the caller's routeStops, casting values to Integer, so routeStops is filled as
     * a side effect. The return value is what fetchVehicles returns, not the summary.
     */
    public static HashMap downloadCTARouteVehicle(String routeId, HashMap routeStops) {
        try {
            CtaDataFetcher ctaFetcher = new CtaDataFetcher();
            ArrayList busArrivals = new ArrayList();
            HashMap vehicles = new HashMap();
            HashMap plateNumMapInfo = ctaFetcher.fetchVehicles(routeId, null, busArrivals, vehicles);
            HashMap summVehicles = ctaFetcher.summarize(vehicles);
            for (String stopId : (Set<String>) summVehicles.keySet()) {
                routeStops.put(stopId, (Integer) summVehicles.get(stopId));
            }
            return plateNumMapInfo;

        } catch (Exception e) {
            return new HashMap();
        }
    }

    // Edinburgh
    public static HashMap downloadEDBRouteVehicle(String routeId, HashMap routeStops) {
        HashMap plateNumMapInfo = new HashMap();
        // A static call that fills plateNumMapInfo in place; the method returns that same map.
        EdinburghDataFetcher.fetchVehicles(routeId, plateNumMapInfo);
        return plateNumMapInfo;
    }

    public static void downloadEstimateTimeCTARouteId(String routeId) {
        CtaDataFetcher fetcher = new CtaDataFetcher();
        fetcher.fetchEstimate(routeId, null, null);
    }

    public static void downloadEstimateTimeEDBRouteId(String routeId) {
        EdinburghDataFetcher fetcher = new EdinburghDataFetcher();

        // The source is chosen by the static DownloadEstimateTime.downloadSourceTypeEdinburgh: 0
        // calls fetchEstimate, 1 fetchEstimateSecondary, 2 fetchEstimateTertiary; any other value
        // fetches nothing.
        if (DownloadEstimateTime.downloadSourceTypeEdinburgh == 0) {
            fetcher.fetchEstimate(routeId, null, null);
        } else if (DownloadEstimateTime.downloadSourceTypeEdinburgh == 1) {
            fetcher.fetchEstimateSecondary(routeId, null, null);
        } else if (DownloadEstimateTime.downloadSourceTypeEdinburgh == 2) {
            fetcher.fetchEstimateTertiary(routeId, null, null);
        }
    }

    public static String downloadEstimateTimeSinRouteId(String routeId, String stopId) {
        SingaporeFetcher singaporeFetcher = new SingaporeFetcher();
        // Unlike the other estimate methods, this one returns the fetcher's result.
        return singaporeFetcher.fetchEstimate(routeId, null, null);
    }

    public static void downloadEstimateTimeCTALTrainRouteId(String routeId) {
        CtaLTrainFetcher fetcher = new CtaLTrainFetcher();
        fetcher.fetchEstimate(routeId, null, null);
    }

    public static HashMap downloadPortlandRouteVehicle(String routeId) {
        PortlandFetcher fetcher = new PortlandFetcher();
        return fetcher.fetchVehicles(routeId);
    }

    /**
     * Identical to downloadEstimateTimeDUBRouteId: both call fetchEstimate on a new
     * DublinEstimateFetcher.
     */
    public static void downloadEstimateTimeIRERouteId(String routeId) {
        DublinEstimateFetcher dfetcher = new DublinEstimateFetcher();
        dfetcher.fetchEstimate(routeId, null, null);
    }

    public static void downloadEstimateTimeBruRouteId(String routeId) {
        BruEstimateFetcher fetcher = new BruEstimateFetcher();
        fetcher.fetchEstimate(routeId, null, null);

    }

    public static void downloadEstimateTimeSydRouteId(String routeId) {
        SydneyFetcher fetcher = new SydneyFetcher();
        fetcher.fetchEstimate(routeId, null, null);

    }
    public static void downloadEstimateTimeHONRouteId(String routeId) {
        HonoluluFetcher fetcher = new HonoluluFetcher();
        fetcher.fetchEstimate(routeId, null, null);

    }

    public static HashMap downloadNYCRouteVehicle(String routeId, HashMap routeStops) {
        NycFetcher fetcher = new NycFetcher();
        // Here routeStops is forwarded to the fetcher together with the route id.
        return fetcher.fetchVehicles(routeId, routeStops);
    }    
    

    public static void downloadEstimateTimeNYCRouteId(String routeId) {
        NycFetcher fetcher = new NycFetcher();
        fetcher.fetchEstimate(routeId, null, null);

    }

    public static void downloadEstimateTimeDUBRouteId(String routeId) {
        DublinEstimateFetcher fetcher = new DublinEstimateFetcher();
        fetcher.fetchEstimate(routeId, null, null);
    }

    public static void downloadEstimateTimeWDCRouteId(String routeId) {
        WdcFetcher fetcher = new WdcFetcher();
        fetcher.fetchEstimate(routeId, null, null);
    }

    public static HashMap downloadWDCRouteVehicle(String routeId) {
        WdcFetcher fetcher = new WdcFetcher();
        // Passes null as the second argument, so no per-stop map is supplied.
        return fetcher.fetchVehicles(routeId, null);
    }
    
    public static void downloadEstimateTimeWDTRouteId(String routeId) {
        WdtFetcher fetcher = new WdtFetcher();
        fetcher.fetchEstimate(routeId, null, null);
    }

    public static void downloadEstimateTimeOCTRouteId(String routeId) {
        OctFetcher fetcher = new OctFetcher();
        fetcher.fetchEstimate(routeId, null, null);
    }
    
    // London Tube
    public static void getLondonTubeData(String regionRoute) {
        LondonTubeFetcher fetcher = new LondonTubeFetcher();
        // regionRoute goes in as the route argument, with the same two nulls as the other estimate
        // calls.
        fetcher.fetchEstimate(regionRoute, null, null);
    }

    // TOU
    public static void downloadEstimateTimeTOURouteId(String routeId) {
        TouFetcher fetcher = new TouFetcher();
        fetcher.fetchEstimate(routeId, null, null);
    }

    /**
     * Returns a fresh map filled by fetchVehicles. routeStops is not passed to the fetcher.
     */
    public static HashMap downloadHonRouteVehicle(String routeId, HashMap routeStops) {
        HashMap plateNumMapInfo = new HashMap();
        HonoluluFetcher fetcher = new HonoluluFetcher();
        fetcher.fetchVehicles(routeId, plateNumMapInfo);
        return plateNumMapInfo;
    }
    public static void downloadEstimateTimeBarRouteId(String routeId) {
        BarEstimateFetcher fetcher = new BarEstimateFetcher();
        fetcher.fetchEstimate(routeId, null, null);
    }

    /**
     * This and the setters below write static configuration in other classes; the change is global
     * and lasts for all later fetches.
     */
    public static void setUseHts(boolean isUseHts) {
        BusDataConfig.setUseHts(isUseHts);
    }
    
    public static void setRetryHtp(boolean isRetryHtp) {
        BusDataConfig.setRetryHtp(isRetryHtp);
    }

    public static boolean isNYCGroupCity(String city) {
        return DownloadEstimateTime.isNYCGroupCity(city);
    }

    public static boolean isLOSGroupCity(String city) {
        return DownloadEstimateTime.isLOSGroupCity(city);
    }

    public static void setIREServerFlag(String tk) {
        // Assigns the public static field directly, so the next DublinEstimateFetcher fetch uses
        // it.
        DublinEstimateFetcher.ireServerFlag = tk;
    }

    public static String getValue1(String key) {
        return BusDataConfig.value1();
    }

    public static String getValue2(String key) {
        return BusDataConfig.value2();
    }

    public static String getTK() {
        return BusDataConfig.token();
    }

    public static void setBusData(String data) {
        BusDataConfig.setData(data);
    }

    public static void setBusData2(String data2) {
        // Despite the setBusData naming, this configures LondonStopArrivalFetcher, not
        // BusDataConfig.
        LondonStopArrivalFetcher.setData(data2);
    }
    
    public static void setSGLanguage(String lang) {
        SingaporeFetcher.setLanguage(lang);
    }

    public static void setRouteFare(String faretk) {
        RouteFareConfig.setData(faretk);
    }

    public static void setRouteInfo(String routeTk) {
        // The route info token is stored in GetParkingLot.
        GetParkingLot.setRouteInfo(routeTk);
    }

    public static ArrayList downloadTrafficCongestion() {
        // A new TrafficCongestionFetcher is built for each call, and its list is returned as is.
        return (new TrafficCongestionFetcher()).fetchCongestion();
    }
    
    public static String downloadFontFile(String extension) {
        // This and the traffic image, HK traffic, speed camera and MOTC bike methods below all
        // delegate to static methods of GetTpeNtpTrafficImageData and return its string.
        return GetTpeNtpTrafficImageData.downloadFontFile(extension);
    }
    
    public static HashMap downloadLonStopArrivalTime(String routeId, String stopID, ArrayList busArrivals) {
        LondonStopArrivalFetcher fetcher = new LondonStopArrivalFetcher();
        return fetcher.fetchStopArrivals(routeId, stopID, busArrivals);
        
    }
    
    public static String downloadTrafficImageData(String imgFolder) {
        return GetTpeNtpTrafficImageData.downloadTrafficImageFile(imgFolder);
    }

    public static String downloadHKTrafficData(String tk) {
        return GetTpeNtpTrafficImageData.downloadHKTrafficFile(tk);
    }

    public static String downloadSpeedCameraData(String speedTk) {
        return GetTpeNtpTrafficImageData.downloadSpeedCameraFile(speedTk);
    }

    public static String downloadMOTCBikeData(String tk) {
        return GetTpeNtpTrafficImageData.downloadMOTCBikeFile(tk);
    }
    
    public static StopInfo downloadCTAVehicleStopInfo(String routeId, String vehicleIds) {
        CtaDataFetcher fetcher = new CtaDataFetcher();
        // vehicleIds is passed as given to findStopInfo, which yields the StopInfo returned here.
        return fetcher.findStopInfo(routeId, vehicleIds);
    }
    
    // HKLRT
    public static HashMap downloadHKLRTStopArrivalTime(String routeId, String stopID, ArrayList busArrivals) {
        HklrtStopArrivalFetcher fetcher = new HklrtStopArrivalFetcher();
        // Each call builds a new fetcher, so nothing is kept between calls here.
        return fetcher.fetchStopArrivals(routeId, stopID, busArrivals);
    }
}
