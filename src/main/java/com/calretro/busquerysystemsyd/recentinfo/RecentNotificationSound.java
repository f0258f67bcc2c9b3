/*
 * Writes one string as the only line of recentNotificationSound.txt under Config.rootPath, a path
 * fixed when the class loads. Nothing here reads it back.
 */
package com.calretro.busquerysystemsyd.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

/* 通知的声音
 * 保存到文件
 */
public class RecentNotificationSound {
	
	public static String recentLanguageFile = Config.rootPath+"/recentNotificationSound.txt";
	
	public static void writeRecentMode(String language)
	{
		String[] languagearray = new String[]{ language };
		FileUtil.writeLine(recentLanguageFile, languagearray);
	}
	
}
