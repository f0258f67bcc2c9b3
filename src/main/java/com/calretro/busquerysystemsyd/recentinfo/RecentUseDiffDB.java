package com.calretro.busquerysystemsyd.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

import java.io.File;

/* 是否使用差异数据库
 * 保存到文件
 */
public class RecentUseDiffDB {
	
	/**
	 * resetfile rebuilds this path from Config.rootPath, so keep both file names identical.
	 */
	public static String recentLanguageFile = Config.rootPath+"/recentUseDiffDB.txt";
	
	//当切换到不同系统时，调用
	public static void resetfile()
	{
		recentLanguageFile = Config.rootPath+"/recentUseDiffDB.txt";
	}
	
	public static void writeRecentMode(String language)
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
	
}
