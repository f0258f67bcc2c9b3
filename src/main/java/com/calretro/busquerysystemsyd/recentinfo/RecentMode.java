package com.calretro.busquerysystemsyd.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

/* 测试模式 ("1") 与测试服务器
 * 读取、保存到文件
 */
public class RecentMode {
	
	public static String recentLanguageFile = Config.rootPath+"/recentMode.txt";
	/**
	 * Base URL of the host server to use instead of the server list, for example a stand-in on
	 * this machine; none is saved by default, and an empty line clears it.
	 */
	public static String testingServerFile = Config.rootPath+"/recentTestingServer.txt";
	
	public static String readRecentMode()
	{
		String[] languagearray = FileUtil.readLine(recentLanguageFile);
		// Returns null if readLine gives null or an empty array. Only the first line counts.
		if(languagearray==null || languagearray.length <= 0)
			return null;
		return languagearray[0];
	}
	
	public static boolean isTestingMode()
	{
		String mode = readRecentMode();
		return mode != null && mode.equals("1");
	}
	
	public static String getTestingServer()
	{
		String[] serverarray = FileUtil.readLine(testingServerFile);
		if(serverarray==null || serverarray.length <= 0 || serverarray[0].isEmpty())
			return null;
		return serverarray[0];
	}
	
	public static void writeTestingServer(String server)
	{
		FileUtil.writeLine(testingServerFile, new String[]{ server });
	}
}
