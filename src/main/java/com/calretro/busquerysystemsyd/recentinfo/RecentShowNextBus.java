/*
 * Stores one setting string as the first line of a file under Config.rootPath, and bShowNextBus
 * turns that stored text into a yes or no answer.
 */
package com.calretro.busquerysystemsyd.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

import java.io.File;

/* 类描述：
 * 上一次是否显示下一班车
 * 读取、保存到文件
 */
public class RecentShowNextBus {

	public static String recentLanguageFile = Config.rootPath+"/recentshownextbus2.txt";
	
	//当切换到不同系统时，调用
	public static void resetfile()
	{
		// Rebuilds the path from the current Config.rootPath, since the initializer above ran only
		// once at class load.
		recentLanguageFile = Config.rootPath+"/recentshownextbus2.txt";
	}
	
	public static String readRecentShowNextBus()
	{
		String[] languagearray = FileUtil.readLine(recentLanguageFile);
		if(languagearray==null || languagearray.length <= 0)
			return null;
		return languagearray[0];
	}
	
	public static void writeRecentShowNextBus(String language)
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
				file.delete();
			}
		}catch(Exception e){}
	}
	
	/**
	 * Returns true only when the stored first line is exactly "1"; a missing value, any other text
	 * such as "0", or a caught Exception gives false.
	 */
	public static boolean bShowNextBus()
	{
		try
		{
			String recentLangStr = RecentShowNextBus.readRecentShowNextBus();
			if(recentLangStr!=null && recentLangStr.equals("1"))
				return true;
		}catch(Exception e){}
		return false;
	}
	
}
