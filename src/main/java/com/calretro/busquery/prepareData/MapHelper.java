package com.calretro.busquery.prepareData;

import java.util.Date;

public class MapHelper {
	public static boolean verbose = false;

	/** Whole minutes from b to a: positive when a is later than b. */
	public static int minutesBetween(Date a, Date b) {
		return (int) ((a.getTime() - b.getTime()) / 60000);
	}
}
