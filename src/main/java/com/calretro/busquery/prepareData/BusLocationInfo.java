package com.calretro.busquery.prepareData;

/**
 * One vehicle's position on a route.
 */
public class BusLocationInfo {
	public String plateNum;
	public double lat;
	public double lon;
	/** 0 outbound, 1 return. */
	public int goBack;
	public String speed;
	public String direction;
	public String tripId;
	public String routeId;
	/** The stop the vehicle is at or heading to, when known. */
	public String stopId;
	public Boolean bHasDirection;

	public BusLocationInfo(String plateNum, double lat, double lon, int goBack, String speed, String direction) {
		this(plateNum, lat, lon, goBack, speed, direction, null);
	}

	public BusLocationInfo(String plateNum, double lat, double lon, int goBack, String speed, String direction, String tripId) {
		this.plateNum = plateNum;
		this.lat = lat;
		this.lon = lon;
		this.goBack = goBack;
		this.speed = speed;
		this.direction = direction;
		this.tripId = tripId;
	}
}
