package com.calretro.busquerysystemsyd.recentinfo;

/* 自定颜色 */
public class RecentCustomColor {
	
	/** Colour set used while the user has chosen none, from the server config. */
	public static String defaultCustomColorSet = null;
	/** Custom colours offered by the server config. */
	public static String color = null;
	
	public static void setColor(String s)
	{
		color = s;
	}
}
