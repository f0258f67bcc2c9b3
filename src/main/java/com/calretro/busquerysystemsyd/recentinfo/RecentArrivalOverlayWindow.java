package com.calretro.busquerysystemsyd.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

import java.io.File;

/* 是否显示到站浮动窗口
 * 读取、保存到文件
 */
public class RecentArrivalOverlayWindow {
	
	/**
	 * resetfile rebuilds this path from Config.rootPath, so keep both file names identical.
	 */
	public static String recentLanguageFile = Config.rootPath+"/recentArrivalOverlayWindow.txt";
	
	//当切换到不同系统时，调用
	public static void resetfile()
	{
		recentLanguageFile = Config.rootPath+"/recentArrivalOverlayWindow.txt";
	}
	
	public static String readRecentLanguage()
	{
		String[] languagearray = FileUtil.readLine(recentLanguageFile);
		// Without a saved value the default from the server config counts.
		if(languagearray==null || languagearray.length <= 0)
			return bDefaultShowOverlay ? "1" : "0";
		return languagearray[0];
	}
	
	public static void writeRecentLanguage(String language)
	{
		String[] languagearray = new String[]{ language };
		FileUtil.writeLine(recentLanguageFile, languagearray);
	}
	
	public static void deleteSettingFile()
	{
		try
		{
			File file = new File(recentLanguageFile);
			if(file.exists())
			{
				// A failed delete is silent: the result and any exception are dropped.
				file.delete();
			}
		}catch(Exception e){}
	}
	
	/** Used while the user has chosen nothing, from the server config. */
	public static boolean bDefaultShowOverlay = false;
}
