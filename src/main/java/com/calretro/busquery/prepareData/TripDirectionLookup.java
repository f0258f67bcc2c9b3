package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * Asks the project's trip-direction service for the directions of some trips of a route.
 */
public class TripDirectionLookup {

	/** trip id -> direction ("0"/"1") for the comma-separated trip ids; empty when the answer does not fit. */
	public static HashMap getTripDirection(String routeId, String tripIds) {
		HashMap tripMap = new HashMap();
		RealtimeFeed.fetchDirections(tripMap, routeId, tripIds);
		return tripMap;
	}
}
