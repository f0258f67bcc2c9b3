/*
 * Saves one string to hostList.txt under Config.rootPath and reads back the file's first line, or
 * null when nothing comes back. The path is built when the class loads, so rootPath must already
 * be set.
 */
package com.calretro.busquerysystemsyd.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

/* 服务器列表 (ddlist)
 * 保存到文件
 */
public class HostList {
	
	public static String recentLanguageFile = Config.rootPath+"/hostList.txt";
	
	public static String read()
	{
		String[] languagearray = FileUtil.readLine(recentLanguageFile);
		if(languagearray==null || languagearray.length <= 0)
			return null;
		return languagearray[0];
	}
	
	public static void write(String language)
	{
		String[] languagearray = new String[]{ language };
		FileUtil.writeLine(recentLanguageFile, languagearray);
	}
	
}
