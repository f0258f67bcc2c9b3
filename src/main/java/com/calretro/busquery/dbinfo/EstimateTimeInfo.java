package com.calretro.busquery.dbinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Static, thread-shared store of live estimates: route id -> stop id -> estimate in seconds
 * (negative values are status codes: -1 no data, -2/-4 not in service, -3 last bus gone,
 * -98 only a clock time), with the plate text of each stop.
 */
public class EstimateTimeInfo {

	static class Estimate {
		int seconds;
		String plate;
		String arrivalTime;
		String detail;
	}

	private static final HashMap<String, LinkedHashMap<String, Estimate>> estimates = new HashMap<String, LinkedHashMap<String, Estimate>>();
	private static final HashMap<String, HashMap<String, String>> plates = new HashMap<String, HashMap<String, String>>();
	private static final HashMap<String, HashMap<String, String>> nextBus = new HashMap<String, HashMap<String, String>>();
	private static final HashMap<String, String> routeEvents = new HashMap<String, String>();

	public static synchronized void clear(String routeId) {
		estimates.remove(routeId);
	}

	public static synchronized void insertLondonEstimateTime(String routeId, String stopId, String plateText,
			String arrivalTime, String departTime, int estimateSeconds, String detail) {
		Estimate e = new Estimate();
		e.seconds = estimateSeconds;
		e.plate = plateText;
		e.arrivalTime = arrivalTime;
		e.detail = detail;
		estimates.computeIfAbsent(routeId, k -> new LinkedHashMap<String, Estimate>()).put(stopId, e);
	}

	public static void insertSingaporeEstimateTime(String routeId, String stopId, String plateText,
			String arrivalTime, String departTime, int estimateSeconds, String detail) {
		insertLondonEstimateTime(routeId, stopId, plateText, arrivalTime, departTime, estimateSeconds, detail);
	}

	/**
	 * Replaces the route's estimates with those of the stops that seconds (stop id -> seconds) holds,
	 * in the stops' order, each with its plate from stopPlates when given; the route is left as it
	 * was when seconds holds none of them.
	 */
	public static synchronized void storeRoute(String routeId, ArrayList<StopInfo> stops, HashMap<String, Integer> seconds,
			HashMap<String, String> stopPlates) {
		boolean cleared = false;
		for (StopInfo si : stops) {
			if (seconds.get(si.stopId) == null)
				continue;
			if (!cleared)
				clear(routeId);
			cleared = true;
			insertLondonEstimateTime(routeId, si.stopId, stopPlates == null ? "" : stopPlates.get(si.stopId), "", "",
					seconds.get(si.stopId), null);
		}
	}

	/** The stored estimate of the stop in seconds, -1 when there is none. */
	static synchronized int getEstimateTime(String routeId, String stopId) {
		LinkedHashMap<String, Estimate> m = estimates.get(routeId);
		Estimate e = m == null ? null : m.get(stopId);
		return e == null ? -1 : e.seconds;
	}

	public static synchronized void clearEstimatePlateNum(String routeId) {
		plates.remove(routeId);
	}

	/** Stores the route's map stop id -> plate number. */
	public static synchronized void setEstimatePlateNum(String routeId, HashMap stopIdToPlate) {
		HashMap<String, String> m = plates.computeIfAbsent(routeId, k -> new HashMap<String, String>());
		for (Object k : stopIdToPlate.keySet())
			if (stopIdToPlate.get(k) != null)
				m.put(String.valueOf(k), String.valueOf(stopIdToPlate.get(k)));
	}

	/** True when one of the buses in the plate text ("@@" low-floor mark, "\n" between buses, "<>" before a remark) is plateNum. */
	static boolean plateMatches(String plateText, String plateNum) {
		if (plateText == null)
			return false;
		for (String p : plateText.split("\n")) {
			p = p.replace("@@", "");
			int i = p.indexOf("<>");
			if (i >= 0)
				p = p.substring(0, i);
			if (p.trim().equals(plateNum))
				return true;
		}
		return false;
	}

	/** stop id -> Integer seconds for the stops of the route where the plate is; null when there are none. */
	public static synchronized HashMap getPlateNumEstimateTime(String routeId, String plateNum) {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		LinkedHashMap<String, Estimate> m = estimates.get(routeId);
		if (m != null) {
			for (Map.Entry<String, Estimate> e : m.entrySet())
				if (plateMatches(e.getValue().plate, plateNum))
					result.put(e.getKey(), e.getValue().seconds);
		}
		HashMap<String, String> p = plates.get(routeId);
		if (p != null) {
			for (Map.Entry<String, String> e : p.entrySet())
				if (!result.containsKey(e.getKey()) && plateMatches(e.getValue(), plateNum))
					result.put(e.getKey(), getEstimateTime(routeId, e.getKey()));
		}
		return result.isEmpty() ? null : result;
	}

	/** Stores the "next bus" detail per stop ("car@min@@car@min..."). */
	public static synchronized void fillNextBusTime(String routeId, HashMap stopIdToNextBus) {
		HashMap<String, String> m = new HashMap<String, String>();
		for (Object k : stopIdToNextBus.keySet())
			m.put(String.valueOf(k), String.valueOf(stopIdToNextBus.get(k)));
		nextBus.put(routeId, m);
	}

	public static synchronized void setRouteEvent(String routeId, String eventText) {
		routeEvents.put(routeId, eventText);
	}

	public static void AdjustEstmateTimeStructure(String routeId) {
	}

	public static StopInfo findStopInfoByStopId(ArrayList<StopInfo> stops, String stopId) {
		if (stops == null)
			return null;
		for (StopInfo si : stops)
			if (si.stopId.equals(stopId))
				return si;
		return null;
	}

	public static String modifyStopPlateNum(HashSet<String> platesSoFar, String vehicleNo, String remark, int minutes) {
		return vehicleNo;
	}

	/** Prints the whole store to System.out, one line per stop. */
	public static synchronized void printEstimateTime() {
		TreeSet<String> keys = new TreeSet<String>(estimates.keySet());
		keys.addAll(plates.keySet());
		keys.addAll(nextBus.keySet());
		keys.addAll(routeEvents.keySet());
		for (String routeId : keys) {
			System.out.println("Route " + routeId + (routeEvents.get(routeId) != null ? " event: " + routeEvents.get(routeId) : ""));
			LinkedHashMap<String, Estimate> m = estimates.get(routeId);
			if (m != null)
				for (Map.Entry<String, Estimate> e : m.entrySet()) {
					Estimate v = e.getValue();
					System.out.println("  " + e.getKey() + " " + v.seconds + "s"
							+ (v.plate != null && !v.plate.isEmpty() ? " plate=" + v.plate.replace("\n", ",") : "")
							+ (v.arrivalTime != null && !v.arrivalTime.isEmpty() ? " at=" + v.arrivalTime : "")
							+ (v.detail != null && !v.detail.isEmpty() ? " " + v.detail : ""));
				}
			if (plates.get(routeId) != null)
				for (Map.Entry<String, String> e : new TreeMap<String, String>(plates.get(routeId)).entrySet())
					System.out.println("  " + e.getKey() + " bus " + e.getValue());
			if (nextBus.get(routeId) != null)
				for (Map.Entry<String, String> e : new TreeMap<String, String>(nextBus.get(routeId)).entrySet())
					System.out.println("  " + e.getKey() + " next " + e.getValue());
		}
	}
}
