package com.calretro.busquerysystemsyd;

/** Low-floor bus information: the operator info that the server config sets. */
public class LowFloorBus {
	public static String operatorInfo = null;

	public static void setOperatorInfo(String s) {
		operatorInfo = s;
	}
}
