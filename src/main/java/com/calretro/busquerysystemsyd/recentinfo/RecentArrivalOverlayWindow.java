package com.calretro.busquerysystemsyd.recentinfo;

/* 是否显示到站浮动窗口 */
public class RecentArrivalOverlayWindow {
	
	/** Used while the user has chosen nothing, from the server config. */
	public static boolean bDefaultShowOverlay = false;
}
