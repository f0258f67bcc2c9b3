/*
 * Saves one string to recentRewardAds.txt under Config.rootPath and reads its first line back, or
 * null when the file is missing or empty; it also keeps the reward duration from the config.
 */
package com.calretro.busquerysystemsyd.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

/* 是否显示奖励广告
 * 读取、保存到文件
 */
public class RecentRewardAds {
	
	/**
	 * Fixed when the class loads, so Config.rootPath must be set first.
	 */
	public static String recentLanguageFile = Config.rootPath+"/recentRewardAds.txt";
	
	public static String readEnable()
	{
		String[] languagearray = FileUtil.readLine(recentLanguageFile);
		if(languagearray==null || languagearray.length <= 0)
			return null;
		return languagearray[0];
	}
	
	public static void writeEnable(String language)
	{
		String[] languagearray = new String[]{ language };
		FileUtil.writeLine(recentLanguageFile, languagearray);
	}
	
	/** Seconds that a watched reward ad lasts, from the server config. */
	public static String rewardDuration = null;
	
	public static void setRewardDuraton(String s)
	{
		rewardDuration = s;
	}
}
