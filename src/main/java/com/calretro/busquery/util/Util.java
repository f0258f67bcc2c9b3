/*
 * Formats the current clock time for a fixed whole-hour UTC offset.
 */
package com.calretro.busquery.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Util {

	/** The current time as "HH:mm" at UTC+utcOffsetHours. */
	public static String getCurTimeWithTimeZone(int utcOffsetHours) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		// Offset 8 builds "GMT+08:00", -5 builds "GMT-05:00".
		format.setTimeZone(TimeZone.getTimeZone(String.format("GMT%+03d:00", utcOffsetHours)));
		return format.format(new Date());
	}
}
