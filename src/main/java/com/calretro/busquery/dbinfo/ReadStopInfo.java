package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

public class ReadStopInfo {

	/**
	 * All stops of the route, both directions, ordered by goBack then sequenceNo; an empty list for
	 * an unknown route. estimateTime shows the estimates stored in EstimateTimeInfo.
	 */
	public static ArrayList<StopInfo> getStopInfoByRouteId(String routeId) {
		ArrayList<StopInfo> stops = ReadBusInfoDB.stops.get(routeId);
		if (stops == null)
			return new ArrayList<StopInfo>();
		for (StopInfo si : stops)
			si.estimateTime = EstimateTimeInfo.getEstimateTime(routeId, si.stopId);
		return stops;
	}

	/** The provider's id of a stop: the stop id without its 3-letter city code and its last "_" suffix. */
	public static String providerStopId(String stopId) {
		int u = stopId.lastIndexOf('_');
		return stopId.substring(3, u > 3 ? u : stopId.length());
	}

	/** The first of stops whose provider stop id is id, or null. */
	public static StopInfo findStopInfoByProviderId(ArrayList<StopInfo> stops, String id) {
		for (StopInfo si : stops)
			if (providerStopId(si.stopId).equals(id))
				return si;
		return null;
	}
}
