package com.calretro.busquerysystemsyd.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

import java.io.File;

/* 服务器列表 (ddlist)
 * 保存到文件
 */
public class HostList {
	
	/**
	 * resetfile rebuilds this path from Config.rootPath, so keep both file names identical.
	 */
	public static String recentLanguageFile = Config.rootPath+"/hostList.txt";
	
	//当切换到不同系统时，调用
	public static void resetfile()
	{
		recentLanguageFile = Config.rootPath+"/hostList.txt";
	}
	
	public static void write(String language)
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
