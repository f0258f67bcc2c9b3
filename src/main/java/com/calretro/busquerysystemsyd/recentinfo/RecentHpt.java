package com.calretro.busquerysystemsyd.recentinfo;

/* http 连接的设定 */
public class RecentHpt {
	
	/** The http setting of the server config. */
	public static String hptConfig = null;
	
	public static void setHptConfig(String s)
	{
		hptConfig = s;
	}
}
