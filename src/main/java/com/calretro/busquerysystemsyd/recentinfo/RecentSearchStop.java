/*
 * Keeps up to ten searched strings, newest first, one per line in a file under Config.rootPath.
 * Callers read the list, hand it to addRecentQuery, which edits that same list in place and writes
 * it back, and may delete the file.
 */
package com.calretro.busquerysystemsyd.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/* 类描述：
 * 记录最近搜索的站点的站名，
 * 目前只记录十个
 * 进行读取、保存到文件
 */
public class RecentSearchStop {

	public static String recentQueryFile = Config.rootPath+"/recentsearchstop.txt";
	
	public static final int MAXRECENTQUERY = 10;
	
	//当切换到不同系统时，调用
	public static void resetfile()
	{
		recentQueryFile = Config.rootPath+"/recentsearchstop.txt";
	}
	
	public static ArrayList<String> readRecentQuery()
	{
		// Arrays.asList gives a fixed-size view, so it is copied into an ArrayList that
		// addRecentQuery can insert into and trim; null lines give an empty list.
		String[] recntQuery = FileUtil.readLine(recentQueryFile);
		if(recntQuery!=null)
			return new ArrayList<String>(Arrays.asList(recntQuery));
		return new ArrayList<String>();
	}
	
	public static void writeRecentQuery(ArrayList<String> recentQuery)
	{
		String[] recentQueryarray = new String[recentQuery.size()];
		for(int i = 0; i < recentQuery.size(); i++)
			recentQueryarray[i] = recentQuery.get(i);
		
		FileUtil.writeLine(recentQueryFile, recentQueryarray);
	}
	
	public static void addRecentQuery(ArrayList<String> recentQuery, String query)
	{
		// A query already present is neither moved to the front nor written again.
		if(recentQuery.contains(query) == true)
			return;
		
		recentQuery.add(0, query);
		
		// 最多记录十条信息,要是超过十条，就把最后一条删除
		if(recentQuery.size()>MAXRECENTQUERY)
			recentQuery.remove(recentQuery.size()-1);
		
		// The whole list overwrites the file after each new query.
		writeRecentQuery(recentQuery);
	}
	
	public static void deleteSettingFile()
	{
		try
		{
			File file = new File(recentQueryFile);
			if(file.exists())
			{
				file.delete();
			}
		}catch(Exception e){}
	}
}
