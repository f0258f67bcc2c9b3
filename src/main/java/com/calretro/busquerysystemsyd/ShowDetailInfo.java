package com.calretro.busquerysystemsyd;

/** Settings of the detail screen that the server config sets (the screen is not part of this code). */
public class ShowDetailInfo {
	public static String preSetADSHeight = null;
}
