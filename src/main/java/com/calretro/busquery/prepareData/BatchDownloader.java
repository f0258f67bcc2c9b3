package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * Estimates for a whole batch of routes from one batch source. The source's address and reply
 * format are not in this code, so no batch is handled here: downloadBatch answers false, and
 * BusDataFetcher.processBatch's callers then fetch the routes one by one.
 */
public class BatchDownloader {
	public boolean debug;

	public boolean downloadBatch(String routeIds, String headers, HashMap resultMap, Object lock, int tries) {
		if (debug)
			System.out.println("No batch source for " + routeIds);
		return false;
	}
}
