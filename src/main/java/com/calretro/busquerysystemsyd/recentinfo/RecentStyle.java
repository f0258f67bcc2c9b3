/*
 * Writes one string as the only line of recentStyle.txt under Config.rootPath, a path fixed when
 * the class loads. Nothing here reads it back.
 */
package com.calretro.busquerysystemsyd.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

/* 主画面的样式
 * 保存到文件
 */
public class RecentStyle {
	
	public static String recentLanguageFile = Config.rootPath+"/recentStyle.txt";
	
	public static void writeRecentLanguage(String language)
	{
		String[] languagearray = new String[]{ language };
		FileUtil.writeLine(recentLanguageFile, languagearray);
	}
	
}
