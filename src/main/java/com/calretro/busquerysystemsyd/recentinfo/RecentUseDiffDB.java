/*
 * Writes one string as the only line of recentUseDiffDB.txt under Config.rootPath, a path fixed at
 * class load. Nothing here reads it back.
 */
package com.calretro.busquerysystemsyd.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

/* 是否使用差异数据库
 * 保存到文件
 */
public class RecentUseDiffDB {
	
	public static String recentLanguageFile = Config.rootPath+"/recentUseDiffDB.txt";
	
	public static void writeRecentMode(String language)
	{
		String[] languagearray = new String[]{ language };
		FileUtil.writeLine(recentLanguageFile, languagearray);
	}
	
}
