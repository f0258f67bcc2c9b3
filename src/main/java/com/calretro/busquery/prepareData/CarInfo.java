package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

/**
 * One row of the arrival list built by BusArrivalBuilder. type: 0/1 timetable row (alternating
 * per direction), 2 header, 3 live-estimated time, 4 extrapolated time or "-", 5 "Go Back"
 * separator.
 */
public class CarInfo {
	public String seq;
	public String goBack;
	public String name;
	public String time;
	public int type;
	public StopInfo stop;

	public CarInfo(String seq, String goBack, String name, String time, int type, StopInfo stop) {
		this.seq = seq;
		this.goBack = goBack;
		this.name = name;
		this.time = time;
		this.type = type;
		this.stop = stop;
	}
}
