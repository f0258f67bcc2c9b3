package com.calretro.busquery.dbinfo;

/** One stop of one route and direction, as loaded by ReadBusInfoDB. */
public class StopInfo {
	public String stopId;
	public String goBack;
	public int sequenceNo;
	/** Live estimate in seconds (negative: status code), filled in from EstimateTimeInfo by ReadStopInfo. */
	public int estimateTime = -1;

	String name;
	String nameSrc;
	Double lat;
	Double lon;

	public String name() {
		return name;
	}

	public String nameSrc() {
		return nameSrc;
	}

	public Double lat() {
		return lat;
	}

	/** Longitude. */
	public Double log() {
		return lon;
	}
}
