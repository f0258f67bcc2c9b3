/*
 * Reads the first line of recentFontSize2.txt under Config.rootPath, or null when the file is
 * missing or empty, and holds the default size numbers and custom size strings that the server
 * config hands in through the setters below.
 */
package com.calretro.busquerysystemsyd.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

/* 字体大小
 * 读取文件
 */
public class RecentFontSize {
	
	/**
	 * Fixed when the class loads, so Config.rootPath must be set first; nothing in this class
	 * writes the file.
	 */
	public static String recentLanguageFile = Config.rootPath+"/recentFontSize2.txt";
	
	public static String readRecentLanguage2()
	{
		String[] languagearray = FileUtil.readLine(recentLanguageFile);
		if(languagearray==null || languagearray.length <= 0)
			return null;
		return languagearray[0];
	}
	
	/** Font size numbers used while the user has chosen none, from the server config. */
	public static int defaultIndex = 0;
	public static int defaultHkWholeRouteIndex = 0;
	/** Custom sizes offered by the server config. */
	public static String customFontSize = null;
	/**
	 * Each custom size string is kept exactly as given, without parsing, and stays null until the
	 * config sets it.
	 */
	public static String customTrainFontSize = null;
	public static String customTimeDigitFontSize = null;
	public static String customButtonFontSize = null;
	public static String customCircleDigitFontSize = null;
	
	public static void setCustomFontSize(String s)
	{
		customFontSize = s;
	}
	
	public static void setCustomTrainFontSize(String s)
	{
		customTrainFontSize = s;
	}
	
	public static void setCustomTimeDigitFontSize(String s)
	{
		customTimeDigitFontSize = s;
	}
	
	public static void setCustomButtonFontSize(String s)
	{
		customButtonFontSize = s;
	}
	
	public static void setCustomCircleDigitFontSize(String s)
	{
		customCircleDigitFontSize = s;
	}
}
