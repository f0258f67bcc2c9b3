package com.calretro.busquery.prepareData;

/**
 * The background loader of RealtimeFeed.start2: loads the trip-update and vehicle feeds of each
 * feed id, then waits the interval, until the feed is stopped.
 */
class FeedLoaderThread extends Thread {
	private final RealtimeFeed feed;
	private final String listOfFeeds;
	private final int loadIntervalMinutes;

	FeedLoaderThread(RealtimeFeed feed, String listOfFeeds, int loadIntervalMinutes) {
		this.feed = feed;
		this.listOfFeeds = listOfFeeds;
		this.loadIntervalMinutes = loadIntervalMinutes;
		setDaemon(true);
	}

	public void run() {
		while (!feed.stopped) {
			for (String id : listOfFeeds.split(";")) {
				if (feed.stopped) {
					return;
				}
				feed.loadTripUpdateFeed(id);
				feed.loadVehicleFeed(id);
			}
			// waits in short steps, so stop() ends the thread soon
			long end = System.currentTimeMillis() + loadIntervalMinutes * 60000L;
			while (!feed.stopped && System.currentTimeMillis() < end) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					return;
				}
			}
		}
	}
}
