package com.calretro.busquerysystemsyd.recentinfo;

/* 是否使用粗体 */
public class RecentBoldFace {
	
	/** Style used while the user has chosen none, from the server config. */
	public static String defaultBoldFace = null;
	
	public static void setDefaultBoldFace(String s)
	{
		defaultBoldFace = s;
	}
}
