package com.calretro.busquery.prepareData;

import java.util.Date;
import java.util.HashMap;

/**
 * A route's stop id -> next-trip text map and the time it was stored
 * (BusDataFetcher.storeResult, read back by getCachedEstimate).
 */
public class CacheEntry {
	public Date timestamp;
	public HashMap estimates;

	public CacheEntry(HashMap estimates) {
		update(estimates);
	}

	public void update(HashMap estimates) {
		this.estimates = estimates;
		this.timestamp = new Date();
	}
}
