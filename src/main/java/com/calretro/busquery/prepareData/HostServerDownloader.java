package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * Estimates for a whole batch of routes from the project's host server. That server's address
 * and reply format are not in this code, so no batch is handled here: downloadBatch answers false,
 * and BusDataFetcher.processBatch's callers then fetch the routes one by one.
 */
public class HostServerDownloader {

	public boolean downloadBatch(String routeIds, HashMap resultMap, Object lock, int timeoutSeconds, int tries) {
		return false;
	}
}
