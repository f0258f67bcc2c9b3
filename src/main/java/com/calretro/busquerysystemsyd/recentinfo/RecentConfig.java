/*
 * Saves one string to recentConfig.txt under Config.rootPath and reads its first line back, or
 * null when the file is missing or empty.
 */
package com.calretro.busquerysystemsyd.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

/* 上一次读到的服务器配置 (JSON), 读不到服务器时使用
 * 读取、保存到文件
 */
public class RecentConfig {
	
	/**
	 * Fixed when the class loads, so Config.rootPath must be set before this class is first used.
	 */
	public static String recentLanguageFile = Config.rootPath+"/recentConfig.txt";
	
	public static String readRecentLanguage()
	{
		String[] languagearray = FileUtil.readLine(recentLanguageFile);
		if(languagearray==null || languagearray.length <= 0)
			return null;
		return languagearray[0];
	}
	
	public static void writeRecentLanguage(String language)
	{
		String[] languagearray = new String[]{ language };
		FileUtil.writeLine(recentLanguageFile, languagearray);
	}
	
}
