/*
 * Loads the remote configuration for the first city in Config.cityId, copies its many keys into
 * static settings across the app, and shows the resulting event and status text as scrolling
 * banners. showEventAndSetDownloadSourceType starts TrafficEventAndDownloadSourceTypeTask: its
 * doInBackground calls downloadConfig, and its onPostExecute updates the main screen.
 * downloadConfigOnly runs the same load on the calling thread, with no UI. The static fields
 * mContext, mActivity2 and mCurVersion are shared with startScrollText, logout and clickUpgrade.
 * bInitialized is cleared when a load starts and set once it ends.
 */
package com.calretro.busquerysystemsyd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.StreetViewAPI;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystemsyd.recentinfo.HostList;
import com.calretro.busquerysystemsyd.recentinfo.NextServer;
import com.calretro.busquerysystemsyd.recentinfo.RecentArrivalOverlayWindow;
import com.calretro.busquerysystemsyd.recentinfo.RecentBoldFace;
import com.calretro.busquerysystemsyd.recentinfo.RecentConfig;
import com.calretro.busquerysystemsyd.recentinfo.RecentCustomColor;
import com.calretro.busquerysystemsyd.recentinfo.RecentFontSize;
import com.calretro.busquerysystemsyd.recentinfo.RecentHpt;
import com.calretro.busquerysystemsyd.recentinfo.RecentMode;
import com.calretro.busquerysystemsyd.recentinfo.RecentNotificationSound;
import com.calretro.busquerysystemsyd.recentinfo.RecentRewardAds;
import com.calretro.busquerysystemsyd.recentinfo.RecentShowMask;
import com.calretro.busquerysystemsyd.recentinfo.RecentShowPnameHint;
import com.calretro.busquerysystemsyd.recentinfo.RecentStyle;
import com.calretro.busquerysystemsyd.recentinfo.RecentUseDiffDB;
import com.calretro.busquerysystemsyd.traininfo.TrainActivity;
import com.calretro.busquerysystemsyd.traininfo.TrainnoActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowEventAndMotcSourceType {
	/**
	 * Static, so every instance shares it. Each showEventAndSetDownloadSourceType call sets it,
	 * and logout and clickUpgrade read it later.
	 */
	public static Context mContext = null;
	/**
	 * Activity of the last showEventAndSetDownloadSourceType call. The static startScrollText
	 * looks up its banner views here, so it does nothing useful before that call.
	 */
	public static Activity mActivity2 = null;
	/**
	 * False while a load runs. It becomes true when the task's onPostExecute ends, when there is
	 * no city to load, or when downloadConfigOnly finishes without an exception.
	 */
	public static boolean bInitialized = false;	
	/**
	 * Installed versionName, filled by checkNewPackage or downloadConfigOnly before downloadConfig
	 * sends it with the config request; logout sends it too.
	 */
	public static String mCurVersion = "";
	/**
	 * Set by downloadConfig when the server's playstoreversion is newer than the installed one and
	 * checkpackageversion is not "0". onPostExecute then makes the banner open the store page.
	 */
	public boolean hasNewVersion = false;
	/**
	 * Set true by the task constructor and rewritten from the initialads key; onPostExecute
	 * initializes ads only while it is true.
	 */
	public boolean mInitialMobileAds = false;
	public MainActivity mMainActivity = null; // refreshed after the config has been loaded
	/**
	 * Stored from the five-argument overload; it is null when the four-argument overload is used.
	 */
	public RewardAdsDialog mRewardAdsDlg = null;
	
	  /**
	   * Convenience overload that passes a null reward-ads dialog to the full version below.
	   */
	  public void showEventAndSetDownloadSourceType(Context context, Activity activity, int appType, String language)
	  {
		  showEventAndSetDownloadSourceType(context, activity, appType, language , null);
	  }
	  
	
	  /**
	   * Starts an asynchronous load for the first entry of Config.cityId. The call returns at
	   * once: the config is read in the task's doInBackground, and the UI changes in
	   * onPostExecute, which also sets bInitialized. The 0, 0, 7000 arguments fill the task's lat,
	   * log and radius fields.
	   */
	  public void showEventAndSetDownloadSourceType(Context context, Activity activity, int appType, String language, RewardAdsDialog rewardAdsDlg)
	  {
		  // These statics must be set before the task runs, because clickUpgrade, startScrollText
		  // and logout read them afterwards.
		  mContext = context;
		  mActivity2 = activity;
		  
		  
		  // Cleared first, so anything checking bInitialized sees the new load as pending until
		  // the task or the else branch below sets it again.
		  bInitialized = false;
		  mRewardAdsDlg = rewardAdsDlg;
		  
		  
		  try {
			  // Only the first city is loaded. A null or empty list has nothing to fetch, so
			  // initialization is marked done at once.
			  if (Config.cityId != null && Config.cityId.size() > 0)
			  {
				  String cityId = Config.cityId.get(0);
		
				  (new TrafficEventAndDownloadSourceTypeTask(context, activity, appType, cityId, 0, 0, 7000, language))
				  	.execute();
			  }
			  else
			  {
				  // No task is started on this path, so nothing else would ever set the flag.
				  bInitialized = true;
			  }
		  } catch (Exception ex)
		  {
			  
		  }
	  }
	  
	  
	  //////////////////////////////////////////////////////////////////////
	  public boolean checkNewPackage(Context context)
	  {
		  // Records the installed versionName in mCurVersion for the config request. It returns
		  // false on every path, so doInBackground resets hasNewVersion to false before
		  // downloadConfig decides it again. A failed package lookup leaves mCurVersion unchanged.
		  try
		  {			  
			  String packageName = context.getPackageName();
		      
		      PackageInfo info = context.getPackageManager().getPackageInfo(
		    		  packageName, 0 );	    
		      mCurVersion = info.versionName;
		  } // end of try		    
		  catch (Exception ex)
		  {
		  }		      
		  return false;
	  }

	
	/////////////////////////////////////////////////
	public int getDownloadSourceType(Context context, JSONObject json, String 
			key)
	{
		 // Reads one numeric source type from the config. The value under key is used, unless the
		 // showads resource is "0" or testing mode is on and key + "developer" exists; then that
		 // entry wins. Example: {"motctype":"3","motctypedeveloper":"5"} gives 5 in such a build
		 // and 3 otherwise. A missing, empty or non-numeric value, or a null json (has throws and
		 // the outer catch runs), yields -1.
		 Integer type = null;
		 try {
			 
			 String s = null;
			 if (json.has(key))
			 {
			     s = json.getString(key);
			 }
			 
			 // in developer builds or testing mode a "<key>developer" entry overrides the value
			 try {
			 String showAds = context.getResources().getString(R.string.showads);
				 if (showAds.equals("0") || RecentMode.isTestingMode())
			     {
			         if (json.has(key + "developer"))
			         {
			             s = json.getString(key + "developer");
			         }
			     }
				 
			 } catch (Exception ex)
			 {
				 
			 }
			 
			 if (s != null && !s.isEmpty())
			 {
			     // parseInt accepts a sign, so "-2" returns -2. Callers accept only values of 0
			     // and up, so they treat it like a missing key.
			     type = Integer.parseInt(s);
			 }
		 }
		 catch (Exception ex) {}
		 
		 return (type == null) ? -1 : type;
	}
	
		
	/////////////////////////////////////////////////
	//  get API
	public void setAPI(JSONObject json)
	{		
		// Passes each non-empty API string from the config to its matching setter. An absent or
		// empty key leaves the earlier setting in place. All four keys share one try, so an
		// exception on one key skips the keys after it.
		try 
		{
		    if (json != null && json.has("placeapi"))
		    {
		        String s = json.getString("placeapi");
		        if (s != null && ! s.isEmpty())
		        {
		            NearbyAPI.setAPI(s, true);
		        }
		    }   
		    
		    if (json != null && json.has("directionapi"))
		    {
		        String s = json.getString("directionapi");
		        if (s != null && ! s.isEmpty())
		        {
		            QueryDirection.setAPI(s, true);
		        }
		    }
		    
			if (json != null && json.has("streetviewapi"))
			{
				String s = json.getString("streetviewapi");
				if (s != null && !s.isEmpty())
				{
					StreetViewAPI.setAPI(s, true);
				}
			}
			

			if (json != null && json.has("sgapi"))
			{
				String s = json.getString("sgapi");
				if (s != null && !s.isEmpty())
				{
					Gr.setSingaporeAPI(s);
				}
			}
		}
		catch (Exception ex) {}			
	}
	
	/////////////////////////////////////////////////
	public String setDownloadSourceType(Context context, JSONObject json)
	{
		// Copies thirteen motctype keys into the DownloadEstimateTime source-type fields. Each
		// goes through getDownloadSourceType, so the developer override applies, and any result
		// below 0 keeps the current field. For example, a config without motctypeks leaves
		// downloadSourceTypeKs unchanged. The method returns null on every path.
		try {
			// set download type
			int type = getDownloadSourceType(context, json, "motctype");
			if (type >= 0)
				DownloadEstimateTime.downloadSourceType = type;

			type = getDownloadSourceType(context, json, "motctypetao");
			if (type >= 0)
				DownloadEstimateTime.downloadSourceTypeTao = type;
			
			type = getDownloadSourceType(context, json, "motctypeks");
			if (type >= 0)
				DownloadEstimateTime.downloadSourceTypeKs = type;
			
			type = getDownloadSourceType(context, json, "motctypetch");
			if (type >= 0)
				DownloadEstimateTime.downloadSourceTypeTch = type;
			
			type = getDownloadSourceType(context, json, "motctypekee");
			if (type >= 0)
				DownloadEstimateTime.downloadSourceTypeKee = type;
			
            type = getDownloadSourceType(context, json, "motctypetpe");
            if (type >= 0)
                DownloadEstimateTime.downloadSourceTypeTpe = type;
			
			type = getDownloadSourceType(context, json, "motctypentp");
			if (type >= 0)
				DownloadEstimateTime.downloadSourceTypeNtp = type;
			
			type = getDownloadSourceType(context, json, "motctypetan");
			if (type >= 0)
				DownloadEstimateTime.downloadSourceTypeTan = type;

            type = getDownloadSourceType(context, json, "motctypekin");
            if (type >= 0)
                DownloadEstimateTime.downloadSourceTypeKin = type;
			
			type = getDownloadSourceType(context, json, "motctypetrain");
			if (type >= 0)
				DownloadEstimateTime.downloadSourceTypeTrain = type;
			
            type = getDownloadSourceType(context, json, "motctypesch");
            if (type >= 0)
                DownloadEstimateTime.downloadSourceTypeSchedule = type;
            
            type = getDownloadSourceType(context, json, "motctypepen");
            if (type >= 0)
                DownloadEstimateTime.downloadSourceTypePen = type;    
            
            type = getDownloadSourceType(context, json, "motctypemrt");
            if (type >= 0)
                DownloadEstimateTime.downloadSourceTypeMRT = type;
            
		} catch (Exception ex) {}
		
        return null;
	}
	
	/////////////////////////////////////////////////
	public String downloadConfig(Context context, String city, int appType, String language, ArrayList<String> cityEvent)
	{
	    // Fetches the config for city, applies it, and returns the banner HTML for
	    // llTrafficAccident, or null when there is nothing to show. The text is built from the
	    // real-time event, a package-name hint, test notes and a new-version notice; each later
	    // note goes in front. Events for the second banner go into cityEvent. appType -1 marks a
	    // caller without UI: it sends "Service" as the package name and skips events. An exception
	    // outside the inner catches returns null.
	    try {
	        String showAds = context.getResources().getString(R.string.showads);
	        // True when the showads resource is "0"; the two testing checks below also force it
	        // true. It is sent with both config requests.
	        boolean isShowAds = showAds.equals("0");
	        
	        if (RecentMode.isTestingMode())
	            isShowAds = true;
	        
	        if (RecentMode.getTestingServer() != null)
	            isShowAds = true; 
	        
	        
	        // A missing stored language is sent as an empty string, not null.
	        String recentLanguage = RecentFontSize.readRecentLanguage2();
	        if (recentLanguage == null) recentLanguage = "";
	        
	        // Starts empty, so if the first request throws, json has length 0 and the stored copy
	        // below is used instead.
	        JSONObject json = new JSONObject();

            // the first read is timed; a slow or empty answer is read again below
	        try
	        {	        
	            long startTime = System.currentTimeMillis();
	            String packageName = getPackageName(context);
	            // Callers without UI send the fixed name "Service" instead of the package name;
	            // either way Config.aName is appended.
	            if (appType == -1)
	            	packageName = "Service";
	            
	            json = Cc.getConfigAndWriteLog(city, mCurVersion, Config.mSerialNo, 1, 
					Config.dbMainFile, Config.sn, packageName + Config.aName, isShowAds, recentLanguage,
					Config.getRouteCountList(), Config.getRouteTagList());
	            long endTime = System.currentTimeMillis();
	            
	            // Defaults to 2000 ms; the reply's own "timeout" value replaces it when that value
	            // parses as an integer.
	            int readHostTimeout = 2000;
	            if (json != null && json.has("timeout"))
	            {
	                try {
	                    readHostTimeout = Integer.parseInt(json.get("timeout").toString());
	                } catch (Exception ex) {}
	            }
	            // Example: with the default 2000 ms, a first read that takes 2500 ms triggers the
	            // second read even if it returned data. A read of 800 ms with a non-empty reply is
	            // kept.
	            int diff = (int)(endTime - startTime);
				
				ReadBusInfoDB.log("ReadHostMonster: " + diff + " --> Timeout for read HostMonster: " + readHostTimeout);
	            if (diff >= readHostTimeout || json == null || json.length() == 0)
	            {
					// empty result or read took too long: read with getConfigAndWriteLogCorrectOne
	                json = Cc.getConfigAndWriteLogCorrectOne(city, mCurVersion, Config.mSerialNo, 1,
	        					Config.dbMainFile, Config.sn, packageName + Config.aName, isShowAds, recentLanguage,
								Config.getRouteCountList(), Config.getRouteTagList());
	            }	            
	        }
	        catch (Exception ex)
	        {
	        }
	        
	        try 
	        {
	            // A non-empty reply is stored through RecentConfig. An empty reply is replaced by
	            // the last stored one, so a failed request still applies the previous settings. If
	            // json is null here, the NullPointerException is caught and json stays null, which
	            // the json != null checks further down allow for.
	            if (json.length() > 0)
	            {
	                RecentConfig.writeRecentLanguage(json.toString());
	            }
	            else
	            {
	                String configJson = RecentConfig.readRecentLanguage();
	                if (configJson != null)
	                    json = new JSONObject(configJson);
	            }
	        } catch (Exception ex) {}
	        
	        // Runs before the other keys, so source types are set even if a later step returns
	        // early.
	        setDownloadSourceType(context, json);	        
	        String s = null;

            if (appType != -1) // service don't read event
            {
                // The main banner's event text comes from the config through Cc.getRealTimeEvent,
                // chosen by appType and language.
                s = Cc.getRealTimeEvent(json, appType, language);
            
                if (s != null && s.isEmpty())
                    s = null; // 表示不顯示
                
                // Adds events for the second banner: "eventen" when the lowercased language
                // contains "en", and "eventtw" when it contains "tw". Example: "zh_TW" adds only
                // eventtw. A language containing both adds two entries, but showCityEvent shows
                // only the first. A failure here returns s before any of the later keys are
                // applied.
                try 
                {
                    // 英文 or 繁體等事件
                    if (json.has("eventen") && language.toLowerCase().contains("en"))
                    {
                        cityEvent.add(json.getString("eventen"));
                    }
                    if (json.has("eventtw") && language.toLowerCase().contains("tw"))
                    {
                        cityEvent.add(json.getString("eventtw"));
                    }	 
                } catch (Exception ex) { return s; }

            } // end of !=service	   
	        
	         
	        // show packageName
	        try 
	        {
	            // A stored package-name hint replaces the event text entirely instead of being
	            // added in front of it.
	            String pnameHint = RecentShowPnameHint.readRecentLanguage();
	            if (pnameHint != null)
	            {
	                s = "Pname: " + pnameHint;
	            }

	            // Developer builds and testing mode add a blue note in front. Outside testing mode
	            // the note shows downloadSourceType, which setDownloadSourceType has already set
	            // above.
	            if (context.getResources().getString(R.string.showads).equals("0") || 
	                    RecentMode.isTestingMode())
	            {
	                String type = "";
	                 if (RecentMode.isTestingMode())
	                     type = "<font color=\"#0000aa\">TestingMode On</font>";	                 
	                 else
	                     type = "<font color=\"#0000aa\">No ShowADS, DownloadSource: " + DownloadEstimateTime.downloadSourceType + "</font>";	                 
	                 
	                 // Notes are joined with four non-breaking spaces, and each new note goes in
	                 // front of the text built so far.
	                 if (s == null)
	                     s = type;
	                 else
	                     s = type + "&nbsp;&nbsp;&nbsp;&nbsp;" + s;
	            }
	        } catch (Exception ex) { return s; }
	        
	        
	        try
	        {
	            // When a testing server is set, its name from Cc.getSvr() goes in front of
	            // everything built so far.
	            if (RecentMode.getTestingServer() != null)
	            {
	                String svr = Cc.getSvr();
	                if (s == null)
	                    s = "testSvr:" + svr;
	                else
	                    s = "testSvr:" + svr + "&nbsp;&nbsp;&nbsp;&nbsp;" + s;
	            }
	        } catch (Exception ex) {}
	        
	        
	        try 
	        {
	            // Compares the store version from the config with the installed versionName. Only
	            // a strictly newer store version sets hasNewVersion; an equal or older one leaves
	            // the flag as it was.
	            if (json != null && json.has("playstoreversion"))
	            {
	                String packageName = context.getPackageName();
	                String ver = context.getPackageManager().getPackageInfo(
	                    packageName, 0 ).versionName;	               
	                String newVer = json.getString("playstoreversion");
	                if (newVer != null && !newVer.isEmpty() && ver != null && !ver.isEmpty())
	                {
	                    // Compared part by part; a part with more digits is the larger, so "1.10"
	                    // is newer than "1.9".
	                    String[] newParts = newVer.split("\\."), parts = ver.split("\\.");
	                    // Example: newVer "2.0.1" against ver "2.0" compares equal on both shared
	                    // parts, and the extra part makes it newer. "1.9" against installed "1.10"
	                    // gives lengths 1 minus 2 = -1, so no update. Parts of equal length are
	                    // compared as strings.
	                    int cmp = 0;
	                    for (int k = 0; cmp == 0 && k < Math.min(newParts.length, parts.length); k++)
	                        cmp = newParts[k].length() != parts[k].length() ? newParts[k].length() - parts[k].length() : newParts[k].compareTo(parts[k]);
	                    if (cmp > 0 || (cmp == 0 && newParts.length > parts.length))
	                        hasNewVersion = true;
	                }             
	            }
	        } // end of try		    
	        catch (Exception ex)
	        {
	            // An exception here returns s before any config key is applied.
	            return s;
	        }
	        
            // checkPackageVersion prior to playstoreversion
            // this one has higher priority
	        try 
	        {
	            // A "0" clears the flag even when playstoreversion has just set it.
	            if (json != null && json.has("checkpackageversion"))
	            {
	                String s2 = json.getString("checkpackageversion"); 
	                if (s2.equals("0"))
	                {
	                    hasNewVersion = false;
	                }
	            }
	        } catch (Exception ex){ return s; }
	        
	        try 
	        {
	            if (hasNewVersion)
	            {
	                // 搜尋去除掉
	                if (s != null)
	                {
	                    // Removes the first <tag>...</tag> span, tags included; index2 + 6 steps
	                    // past the six characters of "</tag>". Example: "a<tag>b</tag>c" becomes
	                    // "ac". An unclosed <tag> is left in place.
	                    int index = s.indexOf("<tag>");
	                    if (index >= 0)
	                    {
	                        int index2 = s.indexOf("</tag>" , index);
	                        if (index2 >= 0)
	                        {
	                            s = s.substring(0, index) + s.substring(index2+6);
	                        }
	                    }
	                }	   
	                
	                
	                // The English notice is used only when language equals "en" ignoring case, so
	                // "en_US" gets the Chinese text. With every note present, the order is:
	                // notice, test server, mode note, then the Pname hint.
	                String newVersion = "<font color=\"#ffffff\"><b>App有新版本! 可按此進行更新</b></font>";
	                if (language.toLowerCase().equals("en"))
	                    newVersion = "<font color=\"#ffffff\"><b>App has new version! Press here to upgrade.</b></font>";
	                
	                if (s == null)
	                    s = newVersion;
	                else
	                    s = newVersion + "&nbsp;&nbsp;&nbsp;&nbsp;" + s;
	            }
	            
	            // This key can only turn ads off; any value other than "0" leaves Config.SHOWADS
	            // as it was.
	            if (json != null && json.has("showads"))
                {
                    String s2 = json.getString("showads");
                    if (s2.equals("0"))
                    {
                        Config.SHOWADS = false;
                    }
                }
	            
	            
	            if (json != null && json.has("busdata"))
                {
                    Pd.setBusData(json.getString("busdata"));
                }
	            
                if (json != null && json.has("motcroot2"))
                {
                    DownloadEstimateTime.setMOTCRoot(json.getString("motcroot2"));
                }
                
                if (json != null && json.has("motcroottraffic"))
                {
                    DownloadEstimateTime.setMOTCRootTraffic(json.getString("motcroottraffic"));
                }
                
                
                if (json != null && json.has("defaultneedsignature"))
                {
                    Cc.setDefaultNeedSignature( (json.getString("defaultneedsignature").equals("1")) );
                }
                
                if (json != null && json.has("gettokenfromhostserver"))
                {
                	Cc.setGetTokenFromHostServer( (json.getString("gettokenfromhostserver").equals("1")) );
                }
                
                
                // set db info
                String finished = "0";
                // finished defaults to "0" and is passed with the dbinfo array to
                // Config.updateDBStatus. It is read first, so the order of keys in the reply does
                // not matter.
                if (json != null && json.has("finished"))
                {
                     finished = json.getString("finished");
                }
                
                if (json != null && json.has("dbinfo"))
                {                    
                    JSONArray jsonArrayDBInfo = json.getJSONArray("dbinfo");
                    
                    Config.updateDBStatus(jsonArrayDBInfo, finished);
                }
                
                // use diff db
                if (json != null && json.has("usediffdb"))
                {
                    RecentUseDiffDB.writeRecentMode(json.getString("usediffdb"));
                }
                
                if (json != null && json.has("dbdiff"))
                {
                    JSONArray jsonArrayDBDiffInfo = json.getJSONArray("dbdiff");
                    
                    Config.updateDBDiffStatus(jsonArrayDBDiffInfo);
                }
                
                // citydiffzipdb
                if (json != null && json.has("citydiffzipdb"))
                {
                    SettingActivity.setUseMergedDiffZipDB(json.getString("citydiffzipdb"));                      
                }




                
                // nextserver
                if (json != null && json.has("nextserver"))
                {
                    // The raw value is stored through NextServer. When the key is absent, the
                    // current Cc.getNextSvr() value is stored instead, turned into a string by the
                    // + "" concatenation.
                    String nextServerString = json.get("nextserver").toString(); 
                    NextServer.write(nextServerString);                   
                }
                else
                {
                    NextServer.write(Cc.getNextSvr() + "");
                }
                
                if (json != null && json.has("ddlist"))
                {
                    // The raw space-separated list is stored through HostList before the suffix is
                    // added, so the stored copy has no "yy*". Example: "h1 h2" becomes {"h1yy*",
                    // "h2yy*"} for Cc.resetHosts. Two spaces in a row yield an empty entry, which
                    // becomes "yy*" on its own.
                    String ddlistString = json.get("ddlist").toString(); 
                    HostList.write(ddlistString);
                    
                    String[] ddHostList = ddlistString.split(" ");
                                                            
                    // 加上一個結尾字
                    for (int i = 0; i < ddHostList.length; i++)
                        ddHostList[i] = ddHostList[i] + "yy*";

                    Cc.resetHosts(ddHostList);
                }
                
                if (json != null && json.has("server"))
                {
                	// The server name is turned into an index. An unknown name gives -1 and keeps
                	// the current server.
                	String svr = json.getString("server");
                	if (svr != null)
                	{
                		int v = Cc.getSvrIndex(svr);
                		if (v != -1)
                			Cc.setSvr(v);
                	}
                }

                
                if (json != null)
                {
                	// The whole config text is kept in Config.configString only when the showads
                	// resource is "0".
                	if (context.getResources().getString(R.string.showads).equals("0"))
                	{
                		Config.configString = json.toString();
                	}
                }
                
                // get api
                setAPI(json);
                
                if (json != null && json.has("fareroute"))
                {
                    Config.setFareRoutes(json.getString("fareroute"));
                }
                
                if (json != null && json.has("enableapi"))
                {
                    // Only "0" and "1" change the API switch; any other value leaves it unchanged.
                    String s2 =  json.getString("enableapi");                    
                    if (s2.equals("0"))
                    {
                        Config.enableAPI(false);
                    }
                    else if (s2.equals("1"))
                    {
                        Config.enableAPI(true);
                    }
                }
                
                if (json != null && json.has("googlemaptype"))
                {
                    // These three keys have no inner try. A non-numeric googlemaptype,
                    // googledirectiontype or googlestreetviewtype throws to the outer catch, which
                    // returns s and skips every later key and Config.setStatus.
                    Config.setGoogleMapType(Integer.parseInt(json.getString("googlemaptype")));                   
                }
                
                if (json != null && json.has("googledirectiontype"))
                {
                    Config.setGoogleDirectionType(Integer.parseInt(json.getString("googledirectiontype")));                    
                }
                
                if (json != null && json.has("googlestreetviewtype"))
                {
                    Config.setGoogleStreetViewType(Integer.parseInt(json.getString("googlestreetviewtype")));                    
                }
                
                if (json != null && json.has("forceupdatedb"))
                {
                    // This key can only raise the force flag; "0" or a missing key does not clear
                    // an earlier true.
                    if (json.getString("forceupdatedb").equals("1"))
                    {
                        Config.forceUpdateDBSync = true;
                    }
                }
                
                if (json != null && json.has("rinfo"))
                {
                    // rinfo is also parsed as an integer further down for Cc.GetCityBusInfo; here
                    // the raw text is passed even when it is not numeric.
                    Config.setRInfo(json.getString("rinfo"));
                }
                
                if (json != null && json.has("extramotckey"))
                {
                    String strExtraMotcKey = json.getString("extramotckey");
                    Cc.appendKey(strExtraMotcKey);                    
                }
                
                if (json != null && json.has("hostkey"))
                {
                    String strHostKey = json.getString("hostkey");
                    Cc.setHostKey(strHostKey);                    
                }
                
                if (json != null && json.has("extractakey"))
                {
                    String strExtractaKey = json.getString("extractakey");
                    Cc.appendCTAKey(strExtractaKey);
                }
                
                // update button text
                try
                {                                             
                    if (json != null && json.has("routebuttontext"))
                    {
                        String routeButtonText = json.getString("routebuttontext");                        
                        // From here on, most keys catch their own exception with return s, which
                        // ends the method at once: later keys are not applied and Config.setStatus
                        // does not run. Keys whose catch block is empty skip only themselves.
                        Translation.updateDict(routeButtonText);
                    }
                } catch (Exception ex) { return s; }
                
                try 
                {
                    if (json != null && json.has("newsv"))
                    {
                        String newSV = json.getString("newsv");
                        Cc.setSVInfo(newSV);
                    }
                } 
                catch (Exception ex) { return s; }
                
                try 
                {
                    if (json != null && json.has("dns"))
                    {
                        String dns = json.getString("dns");
                        
                        Cc.setDNSTable(dns);
                    }
                } 
                catch (Exception ex) { return s; }                
                
                 
                if (json != null && json.has("traversion"))
                {
                    String traVer = json.getString("traversion");                       
                    // Train and flight basic-info versions are stored under an id. The airline
                    // uses Config.airlineId rather than a fixed string.
                    GetTRAInfo.setBasicInfoVersion("TRA", traVer);
                }
                
                if (json != null && json.has("thsrversion"))
                {
                    String thsrVer = json.getString("thsrversion");                       
                    GetTRAInfo.setBasicInfoVersion("THSR", thsrVer);
                }
                
                if (json != null && json.has("airlineversion"))
                {
                    String airlineVer = json.getString("airlineversion");
                
                    GetTRAInfo.setBasicInfoVersion(Config.airlineId, airlineVer);
                }
                
                
                if (json != null && json.has("writelog"))
                {
                    // Any value other than "0" turns logging on, so the key can switch it either
                    // way.
                    String writeLog = json.getString("writelog");
                    if (writeLog.equals("0"))
                        Cc.setWriteLogFlag(false);
                    else
                        Cc.setWriteLogFlag(true);
                    
                }
                
                if (json != null && json.has("extrabusdata"))
                {
                    Pd.setBusData2(json.getString("extrabusdata"));
                }				
                
                if (json != null && json.has("shownextbus"))
                {
                    Config.showNextBus = json.getString("shownextbus");
                }				
                
                if (json != null && json.has("smartguessnextbus"))
                {
                    Config.smartGuessNextBus = json.getString("smartguessnextbus");
                }				
                				
                if (json != null && json.has("showhorizontalhint"))
                {
                    Config.showHorizontalHint = json.getString("showhorizontalhint");
                }
                
                if (json != null && json.has("adjustplatenum"))
                {
                    DownloadEstimateTime.AdjustPlateNum = json.getString("adjustplatenum");
                }

				if (json != null && json.has("supporttimedestimatetime"))
				{
					DownloadEstimateTime.SupportTimedEstimateTime = json.getString("supporttimedestimatetime");
				}

                
                try 
                {                    
                    if (json != null && json.has("nextbusmingap"))
                    {
                        String s2 = json.getString("nextbusmingap");
                        try {
                            // The inner catch ignores a non-numeric gap, so the outer return s is
                            // reached only if has or getString fails.
                            Config.nextBusMinGap = Integer.parseInt(s2);
                        } catch (Exception ex2) {}
                    }
                } catch(Exception ex) { return s; }
                				
                if (json != null && json.has("enableintercitysmartguessnextbus"))
                {
                    Config.enableIntercitySmartGuessNextBus = json.getString("enableintercitysmartguessnextbus");
                }				
                
                if (json != null && json.has("showstaticschedule"))
                {
                    Config.showStaticSchedule = json.getString("showstaticschedule");
                }				
                
                if (json != null && json.has("showstaticscheduleroutes"))
                {
                    Config.setShowStaticScheduleRoute(json.getString("showstaticscheduleroutes"));
                }				
                
                if (json != null && json.has("defaultfontindex"))
                {                    
                    try {
                        RecentFontSize.defaultIndex = Integer.parseInt(json.getString("defaultfontindex"));
                    } catch (Exception ex) {}
                }
                
                // Read after defaultfontindex, so this value wins when both keys are present.
                if (json != null && json.has("defaultfontindexv0124"))
                {                    
                    try {
                        RecentFontSize.defaultIndex = Integer.parseInt(json.getString("defaultfontindexv0124"));
                    } catch (Exception ex) {}
                }
                
                if (json != null && json.has("defaulthkfontindex"))
                {                    
                    try {
                        RecentFontSize.defaultHkWholeRouteIndex = Integer.parseInt(json.getString("defaulthkfontindex"));
                    } catch (Exception ex) {}
                }
                
                
                if (json != null && json.has("hkwholerouteid"))
                {                    
                    try {
                        Gr.setHKWholeRouteId(json.getString("hkwholerouteid"));
                    } catch (Exception ex) {}
                }    
                
                if (json != null && json.has("showhkarrivaltime"))
                {                    
                    try {
                        // True only for "1"; any other value sets it false.
                        Config.bShowHKArrivalTime = json.getString("showhkarrivaltime").equals("1");
                    } catch (Exception ex) {}
                }                
                
                if (json != null && json.has("defaultfontfaceindex"))
                {                    
                    try {
                    	FontFace.setDefaultFontFaceIndex(json.getString("defaultfontfaceindex"));
                    } catch (Exception ex) {}
                }
                
                
                
                if (json != null && json.has("defaultfontname"))
                {                    
                    try {
                    	FontFace.setDefaultFontName(json.getString("defaultfontname"));
                    } catch (Exception ex) { return s; }
                }
                
                
                
                if (json != null && json.has("motctraversion"))
                {                    
                    try {
                        Cc.setMOTCTRAVersion(json.getString("motctraversion"));
                    } catch (Exception ex) { return s; }
                }
               
                if (json != null && json.has("fullscreendialog"))
                {                    
                    try {
                        // Any value other than "1" turns the full-screen dialog off, so this key
                        // can switch it both ways.
                        String bFull = json.getString("fullscreendialog");
                        if (bFull.equals("1"))
                        {                            
                            Config.bFullScreenDialog = true;
                        }
                        else
                        {
                            Config.bFullScreenDialog = false;
                        }
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("buslocsrc"))
                {                  
                    try {
                        // A non-numeric buslocsrc is ignored, and the current value and the rest
                        // of the processing continue.
                        int v = Integer.parseInt(json.getString("buslocsrc"));
                        DownloadEstimateTime.downloadBusPosFromMOTCTpeNtp = v;
                    } catch (Exception ex) {}
                }     
                				
                
                if (json != null && json.has("rinfo"))
                {                      
                    try {
                        // Second use of rinfo. Only a numeric value reaches Cc.GetCityBusInfo;
                        // other text is skipped by the empty catch without ending the method.
                        int v = Integer.parseInt(json.getString("rinfo"));
                        Cc.GetCityBusInfo(v);
                    } catch (Exception ex) {}
                }
                
                if (json != null && json.has("extraoctkey"))
                {                      
                    try { 
                        String key = json.getString("extraoctkey");
                        Cc.appendOCTKey(key);
                    } catch (Exception ex) { return s; }
                    
                }

                if (json != null && json.has("extrasydkey"))
                {                      
                    try { 
                        String key = json.getString("extrasydkey");
                        Cc.appendSYDKey(key);
                    } catch (Exception ex) { return s; }
                }

                if (json != null && json.has("extratoukey"))
                {                      
                    try {
                        String key = json.getString("extratoukey");
                        Cc.appendTOUKey(key);
                    } catch (Exception ex) { return s; }
                }

                if (json != null && json.has("ireserver"))
                {                      
                    try {
                        String flag = json.getString("ireserver");
                        Pd.setIREServerFlag(flag);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("useaddress"))
                {                      
                    try {
                        String useAddress = json.getString("useaddress");
                        if (useAddress.equals("1"))
                        {
                            Config.bUseAddressInGoogleMap = true;
                        }
                        else
                        {
                            Config.bUseAddressInGoogleMap = false;
                        }                        
                    } catch (Exception ex) { return s; }
                }

                if (json != null && json.has("routemapfromserver"))
                {                      
                    try {
                        String flag = json.getString("routemapfromserver");
                        Config.setRouteMapServerFlag(flag);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("routeschedulefromserver"))
                {                      
                    try {
                        String flag = json.getString("routeschedulefromserver");
                        Config.setRouteScheduleServerFlag(flag);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("refreshtimelist"))
                {                      
                    try {
                        String list = json.getString("refreshtimelist");
                        Config.setRrefreshTime(list);                        
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("enablegtfsrealtimetripupdate"))
                {                      
                    try {
                        String flag = json.getString("enablegtfsrealtimetripupdate");
                        Gr.enableGTFSRealtimeTripUpdate(flag.equals("1"));                        
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("enablegtfsrealtimevehicleupdate"))
                {                      
                    try {
                        String flag = json.getString("enablegtfsrealtimevehicleupdate");
                        Gr.enableGTFSRealtimeVehicleUpdate(flag.equals("1"));                        
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("boldface"))
                {                      
                    try {
                        String style = json.getString("boldface");
                        RecentBoldFace.setDefaultBoldFace(style);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("adsrdp"))
                {                      
                    try {
                        String rdp = json.getString("adsrdp");
                        Config.rdp = rdp;
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("trainairusecsv"))
                {                      
                    try {
                        String s2 = json.getString("trainairusecsv");
                        GetTRAInfo.setUseCsv(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("showtpentptraffic"))
                {                      
                    try {
                        String s2 = json.getString("showtpentptraffic");
                        Config.showTpeNtpTraffic = s2.equals("1");
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("tratimeout"))
                {                      
                    try {
                        String s2 = json.getString("tratimeout");
                        Gr.setTraTimeOut(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("motcdownload"))
                {                      
                    try {
                        // motcdownload is a nested object and is passed whole. If it is not an
                        // object, the error is ignored and processing continues.
                        JSONObject resultJSON = json.getJSONObject("motcdownload");
                        
                        Config.setDownloadEnableFlag(resultJSON);
                    } catch (Exception ex) {}
                }
                
                if (json != null && json.has("nearstopsource"))
                {                      
                    try {
                        String s2 = json.getString("nearstopsource");
                        Gr.setNearStopUseOpenSource(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("buslocationsource"))
                {                      
                    try {
                        String s2 = json.getString("buslocationsource");
                        Gr.setBusLocationUseOpenSource(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("buslocationupdateinterval"))
                {                      
                    try {
                        String s2 = json.getString("buslocationupdateinterval");
                        Gr.setBusLocationUpdateInterval(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("trabasicformat"))
                {                      
                    try {
                        String s2 = json.getString("trabasicformat");
                        GetTRAInfo.setTrainBasicInfoFormat(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("skipdefaultappkey"))
                {                      
                    try {
                        String s2 = json.getString("skipdefaultappkey");
                        Cc.setSkipDefaultAppKey(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("skipdefaultctaappkey"))
                {                      
                    try {
                        String s2 = json.getString("skipdefaultctaappkey");
                        Cc.setSkipDefaultCTAAppKey(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("enablemask"))
                {                      
                    try {
                        String s2 = json.getString("enablemask");
                        RecentShowMask.writeRecentLanguage(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("maskdownloadsource"))
                {                      
                    try {
                        String s2 = json.getString("maskdownloadsource");
                        Gr.setMaskDownloadSource(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("maskversion"))
                {                      
                    try {
                        String s2 = json.getString("maskversion");
                        Gr.setMaskVersion(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("openwalkkey"))
                {                      
                    try {
                        String s2 = json.getString("openwalkkey");
                        Gr.setOpenRouteKey(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("enableopenroute"))
                {                      
                    try {
                        String s2 = json.getString("enableopenroute");
                        // Any value other than "0", including empty text, turns
                        // Config.enableMapQuest on.
                        if (s2.equals("0"))
                            Config.enableMapQuest = false;
                        else
                            Config.enableMapQuest = true;
                    } catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("customcolor"))
                {                      
                    try {
                        String s2 = json.getString("customcolor");
                        RecentCustomColor.setColor(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("limittedads"))
                {                      
                    try {
                        String s2 = json.getString("limittedads");
                        Config.setLimittedAds(s2);
                    } catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("defaultshowrouteschedule"))
                {                      
                    try {
                        String s2 = json.getString("defaultshowrouteschedule");                        
                        Config.setDefaultShowRouteSchedule(s2);
                    } catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("rewardads"))
                {                      
                    try {
                        String s2 = json.getString("rewardads");        
                        // The reward-ads flag is both applied and written through RecentRewardAds.
                        // onPostExecute later reads that written copy with readEnable to decide
                        // whether to hide the reward-ads button.
                        Config.setRewardAdsEnable(s2);
                        RecentRewardAds.writeEnable(s2);
                    } catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("rewardsec"))
                {                      
                    try {
                        String s2 = json.getString("rewardsec");                        
                        RecentRewardAds.setRewardDuraton(s2);                        
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("initialads"))
                {                      
                    try {
                        String s2 = json.getString("initialads");                        
                        // Overrides the true set by the task constructor: only "1" keeps ad
                        // initialization on in onPostExecute.
                        if (s2 != null && s2.equals("1"))
                        	mInitialMobileAds = true;
                        else
                        	mInitialMobileAds = false;
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("directreloaddb"))
                {                      
                    try {
                        String s2 = json.getString("directreloaddb");                        
                        if (s2 != null && s2.equals("1"))
                        	Config.bDirectlyReloadDB = true;
                        else
                        	Config.bDirectlyReloadDB = false;
                    } catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("nextbustimebadserver"))
                {                      
                    try {
                        String s2 = json.getString("nextbustimebadserver");                        
                        Gr.setNextBusTimeBadServer(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("nousemotcasbackupcity"))
                {                      
                    try {
                        String s2 = json.getString("nousemotcasbackupcity");
                        DownloadEstimateTime.setNoUseMOTCBackupCity(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("seatstatusversion"))
                {                      
                    try {
                        String s2 = json.getString("seatstatusversion");
                        GetTRAInfo.setSeatStatusVersion(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("speechrecognitionhint"))
                {                      
                    try {
                        String s2 = json.getString("speechrecognitionhint");
                        RouteInputActivity.setSpeechRecognitionHint(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("badlocationserver"))
                {                      
                    try {
                        String s2 = json.getString("badlocationserver");
                        if (s2 != null && s2.equals("1"))
                        	Config.bBadLocationServer = true;
                        else
                        	Config.bBadLocationServer = false;
                    } catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("enablestoparrivaltime"))
                {                      
                    try {
                        String s2 = json.getString("enablestoparrivaltime");
                        if (s2 != null && s2.equals("1"))
                        	Config.bEnableStopArrivalTime = true;
                        else
                        	Config.bEnableStopArrivalTime = false;
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("buslocationuseestimatetime"))
                {                      
                    try {
                        String s2 = json.getString("buslocationuseestimatetime");
                        Gr.setCityBusLocationUseEstimateTime(s2);
                    } catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("defaultcustomcolorset"))
                {                      
                    try {
                        String s2 = json.getString("defaultcustomcolorset");
                        RecentCustomColor.defaultCustomColorSet = s2;
                    } catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("supportedestimateddepart"))
                {                      
                    try {
                        String s2 = json.getString("supportedestimateddepart");
                        Config.setSupportedEstimatedDepartRoute(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("notificationhintpic"))
                {                      
                    try {
                        String s2 = json.getString("notificationhintpic");
                        Config.notificationHintPicture = s2;
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("introvideo"))
                {                      
                    try {
                        String s2 = json.getString("introvideo");
                        Config.introducationVideo = s2;
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("notificationsound"))
                {                      
                    try {
                        String s2 = json.getString("notificationsound");
                        RecentNotificationSound.writeRecentMode(s2);                        
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("cachetime"))
                {                      
                    try {
                        String s2 = json.getString("cachetime");
                        DownloadEstimateTime.setUseCachedArrivalTimeTW(s2);                        
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("directionroute"))
                {                      
                    try {
                        String s2 = json.getString("directionroute");
                        DownloadEstimateTime.setDirectionRoute(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("issuspendedislastbus"))
                {                      
                    try {
                        String s2 = json.getString("issuspendedislastbus");
                        Cc.setIsSuspendedAsIsLastBus(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("gobackcirclearrival"))
                {                      
                    try {
                        String s2 = json.getString("gobackcirclearrival");
                        Config.setbShowGoBackCircleArrivalTime(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("gobackcirclenearstop"))
                {                      
                    try {
                        String s2 = json.getString("gobackcirclenearstop");
                        Config.setbShowGoBackCircleNearStop(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("customfontsize2"))
                {                      
                    try {
                        String s2 = json.getString("customfontsize2");
                        RecentFontSize.setCustomFontSize(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("customtrainfontsize2"))
                {                      
                    try {
                        String s2 = json.getString("customtrainfontsize2");
                        RecentFontSize.setCustomTrainFontSize(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("customtimedigitfontsize2"))
                {                      
                    try {
                        String s2 = json.getString("customtimedigitfontsize2");
                        RecentFontSize.setCustomTimeDigitFontSize(s2);
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("custombuttonfontsize2"))
                {                      
                    try {
                        String s2 = json.getString("custombuttonfontsize2");
                        RecentFontSize.setCustomButtonFontSize(s2);                                             
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("customcircledigitfontsize2"))
                {                      
                    try {
                        String s2 = json.getString("customcircledigitfontsize2");
                        RecentFontSize.setCustomCircleDigitFontSize(s2);                                             
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("customcolorcarinfo"))
                {                      
                    try {
                        String s2 = json.getString("customcolorcarinfo");
                        
                        boolean b = false;
                        if (s2 != null && s2.equals("1"))
                            b = true;
                        
                        Config.bShowCustomColorInCarInfo = b;
                                             
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("maxintercityatnearstop"))
                {                      
                    try {
                        String s2 = json.getString("maxintercityatnearstop");
                        Config.setMaxIntercityAtNearStop(s2);
                                             
                    } catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("downloadsourceedinburgh"))
                {                      
                    try {
                        String s2 = json.getString("downloadsourceedinburgh");
                        // Parsed directly; a non-numeric value is skipped without ending the
                        // method.
                        DownloadEstimateTime.downloadSourceTypeEdinburgh = Integer.parseInt(s2);
                                             
                    } catch (Exception ex) {}
                }  
                
                if (json != null && json.has("setedbrewritedestinationset"))
                {                      
                    try {
                        String s2 = json.getString("setedbrewritedestinationset");
                        Cc.setEDBRewriteDestinationSet(s2);
                                             
                    } catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("maxdbupdateatonetime"))
                {                      
                    try {
                        String s2 = json.getString("maxdbupdateatonetime");
                        
                        // A non-numeric limit keeps the current Config.maxDBUpdateAtOneTime, and
                        // processing continues.
                        Config.maxDBUpdateAtOneTime = Integer.parseInt(s2);
                                             
                    } catch (Exception ex) {}
                } 
                
                if (json != null && json.has("preloadrouteestimatetime"))
                {                      
                    try {
                        String s2 = json.getString("preloadrouteestimatetime");
                        
                        Config.preLoadRouteEstimateTime = s2;
                                             
                    } catch (Exception ex) {}
                } 
                
                if (json != null && json.has("directlyshowdeparturescheduledialog"))
                {                      
                    try {
                        String s2 = json.getString("directlyshowdeparturescheduledialog");
                        
                        Config.directlyShowDepartureScheduleDialog = s2;
                                             
                    } catch (Exception ex) {}
                }
                
                if (json != null && json.has("mapsearchtext"))
                {                      
                	try {
                		String s2 = json.getString("mapsearchtext");
                		// Turns each two-character backslash-n sequence into a real line break.
                		// Example: a value holding a, a backslash, n and b becomes two lines, "a"
                		// and "b".
                		Config.mapSearchText = s2.replace("\\n" , "\n");
                	} catch (Exception ex) {}
                }
                
                
                if (json != null && json.has("mapsearchtexten"))
                {                      
                	try {
                		String s2 = json.getString("mapsearchtexten");
                		Config.mapSearchTextEn = s2.replace("\\n" , "\n");
                	} catch (Exception ex) {}
                }
        		                
                if (json != null && json.has("sinurlroot"))
                {                      
                	try {
                		String s2 = json.getString("sinurlroot");
                		Gr.setSinURLRoot(s2);
                	} catch (Exception ex) { return s; }
                }
                
				if (json != null && json.has("showsinglesgvehicle"))
				{
					try {
						String s2 = json.getString("showsinglesgvehicle");
						Config.bShowSingleSGVehicle = s2.equals("1");
					} catch (Exception ex) { return s; }
				}

				if (json != null && json.has("allowsgshowallroutestops"))
				{
					try {
						String s2 = json.getString("allowsgshowallroutestops");
						Config.bAllowSGShowAllRouteStops = s2.equals("1");
					} catch (Exception ex) { return s; }
				}
                
        		                
                if (json != null && json.has("usetimertodownloadbuslocation"))
                {                      
                	try {
                		String s2 = json.getString("usetimertodownloadbuslocation");
                		Config.useTimerDownloadBusLocationRoutes = s2;
                	} catch (Exception ex) { return s; }
                }
                
        		                
                if (json != null && json.has("gtfsapikey"))
                {                      
                	try {
                		String s2 = json.getString("gtfsapikey");
                		Cc.setGTFSApiKey(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("hknetworktimeout"))
                {                      
                	try {
                		String s2 = json.getString("hknetworktimeout");
                		Cc.setHKNetworkTimeout(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("gtfsrtfillallstopupdate"))
                {                      
                	try {
                		String s2 = json.getString("gtfsrtfillallstopupdate");
                		Gr.setFillAllStopUpdate(s2);
                	} catch (Exception ex) { return s; }
                }
                                
                if (json != null && json.has("flashplatenum"))
                {                      
                	try {
                		String s2 = json.getString("flashplatenum");
                		Config.flashPlateNum = s2.equals("1");
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("showoctgroupseq"))
                {                      
                	try {
                		String s2 = json.getString("showoctgroupseq");
                		Config.showOCTGroupSeq = s2.equals("1");
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("enablearrivaltimeoffset"))
                {                      
                	try {
                		String s2 = json.getString("enablearrivaltimeoffset");
                		Gr.setEnableArrivalTimeOffset(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("intusehostmonsterschedule"))
                {                      
                	try {
                		String s2 = json.getString("intusehostmonsterschedule");
                		// Stored as a boolean that is true only for "1".
                		Gr.setIntUseHostSchedule(s2.equals("1"));
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("estimatetimeserver"))
                {                      
                	try {
                		String s2 = json.getString("estimatetimeserver");
                		Gr.setHB(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("supportedodbike"))
                {                      
                	try {
                		String s2 = json.getString("supportedodbike");
                		Gr.setSupportedODBike(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("supportedsamebatchstoplistcity"))
                {                      
                	try {
                		String s2 = json.getString("supportedsamebatchstoplistcity");
                		Cc.setSupportedSameBatchStopListCity(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("useserverfare"))
                {                      
                	try {
                		String s2 = json.getString("useserverfare");
                		if (s2 != null && s2.equals("1"))
                			Cc.setUseServerFare(true);
                		else
                			Cc.setUseServerFare(false);
                	} catch (Exception ex) { return s; }
                }

				if (json != null && json.has("motctimeout"))
				{
					try {
						String s2 = json.getString("motctimeout");
						Cc.setMOTCTimeOutParam(s2);
					} catch (Exception ex) { return s; }
				}


                if (json != null && json.has("trainfontname"))
                {                      
                	try {
                		String s2 = json.getString("trainfontname");
                		TrainActivity.setTrainFontName(s2);
                	} catch (Exception ex) { return s; }
                }

				if (json != null && json.has("stationselection"))
				{
					try {
						String s2 = json.getString("stationselection");
						TrainActivity.setTrainSelectionFontSize(s2);
					} catch (Exception ex) { return s; }
				}
                
     
                if (json != null && json.has("httpconfig"))
                {                      
                	try {
                		String s2 = json.getString("httpconfig");
                		RecentHpt.setHptConfig(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("gmapstyle"))
                {                      
                	try {
                		String s2 = json.getString("gmapstyle");
                		Config.setGMapStyleMap(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("enablewriteroutelog"))
                {                      
                	try {
                		String s2 = json.getString("enablewriteroutelog");
                		Config.bEnableWriteRouteLog = s2.equals("1");
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("mainstyle"))
                {                      
                	try {
                		String s2 = json.getString("mainstyle");
                		RecentStyle.writeRecentLanguage(s2);
                	} catch (Exception ex) { return s; }
                }                
                
                if (json != null && json.has("enableopenroutewalkpathplanmap"))
                {                      
                	try {
                		String s2 = json.getString("enableopenroutewalkpathplanmap");
                		Config.enableWalkPathPlanMap = s2.equals("1");
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("enableopenroutewalkpathplanbike"))
                {                      
                	try {
                		String s2 = json.getString("enableopenroutewalkpathplanbike");
                		Config.enableWalkPathPlanBike = s2.equals("1");
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("urlcache"))
                {                      
                	try {
                		String s2 = json.getString("urlcache");
                		Gr.setUrlCacheEnableAndCacheTime(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("delayinfo"))
                {                      
                	try {
                		String s2 = json.getString("delayinfo");
                		Gr.setDownloadDelayInfoServer(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("appendctagroup"))
                {                      
                	try {
                		String s2 = json.getString("appendctagroup");
                		DownloadEstimateTime.appendCTAGroup(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("appendhkgroup"))
                {                      
                	try {
                		String s2 = json.getString("appendhkgroup");
                		DownloadEstimateTime.appendHKGroup(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("showoperatorinfo"))
                {                      
                	try {
                		String s2 = json.getString("showoperatorinfo");
                		Config.bShowOperatorInfo = s2.equals("1");
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("comparerouteshortname"))
                {                      
                	try {
                		String s2 = json.getString("comparerouteshortname");
                		Config.bCompareRouteShortName = s2.equals("1");
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("showroutefiltertab"))
                {                      
                	try {
                		String s2 = json.getString("showroutefiltertab");
                		Config.showRouteFilterTab = s2;
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("routefiltersortbycompanyname"))
                {                      
                	try {
                		String s2 = json.getString("routefiltersortbycompanyname");
                		Config.routeFilterSortByCompanyName = s2;
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("setcitycoderouteid5"))
                {                      
                	try {
                		String s2 = json.getString("setcitycoderouteid5");
                		DownloadEstimateTime.setCityCodeRouteId5(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("directtrainticketorderfromofficial"))
                {                      
                	try {
                		String s2 = json.getString("directtrainticketorderfromofficial");
						TrainnoActivity.directTrainTicketOrderFromOfficial = s2.equals("1");
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("traorderticketurl"))
                {                      
                	try {
                		String s2 = json.getString("traorderticketurl");
						TrainnoActivity.traOrderTicketURL = s2;
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("thsrorderticketurl"))
                {                      
                	try {
                		String s2 = json.getString("thsrorderticketurl");
						TrainnoActivity.thsrOrderTicketURL = s2;
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("downloadroutemapruldontusemotc"))
                {                      
                	try {
                		String s2 = json.getString("downloadroutemapruldontusemotc");
						Gr.setDownloadRouteMapUrlDontUseMOTC(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("operatorinfo"))
                {                      
                	try {
                		String s2 = json.getString("operatorinfo");
						LowFloorBus.setOperatorInfo(s2);
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("railstationupdate"))
                {                      
                	try {
                		String s2 = json.getString("railstationupdate");
						TrainActivity.setRailStationUpdate(s2);
                	} catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("enablefavoritetrainstop"))
                {                      
                	try {
                		String s2 = json.getString("enablefavoritetrainstop");
						TrainActivity.bEnableFavoriteTrainStop = s2.equals("1");
                	} catch (Exception ex) { return s; }
                }  
                
                if (json != null && json.has("presetadsheight"))
                {                      
                	try {
                		String s2 = json.getString("presetadsheight");
						ShowDetailInfo.preSetADSHeight = s2;
                	} catch (Exception ex) { return s; }
                }  
                
                if (json != null && json.has("showfullalertdialog"))
                {                      
                	try {
                		String s2 = json.getString("showfullalertdialog");
						Config.bShowFullAlertDialog = s2.equals("1");
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("replatenum"))
                {                      
                	try {
                		String s2 = json.getString("replatenum");
						RouteInputActivity.rePlateNum = s2;
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("hknlbserver"))
                {                      
                	try {
                		String s2 = json.getString("hknlbserver");
						// The value must be an integer. Text such as "abc" makes parseInt throw,
						// and the catch returns s, ending the method.
						Gr.setHKNLBServer(Integer.parseInt(s2));
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("hkctbnwfbserver"))
                {                      
                	try {
                		String s2 = json.getString("hkctbnwfbserver");
						Gr.setHKCTBNWFBServer(Integer.parseInt(s2));
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("hknlbaccessdelay"))
                {                      
                	try {
                		String s2 = json.getString("hknlbaccessdelay");
						Gr.setHKNLBAccessDelayTime(Integer.parseInt(s2));
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("defaultshowoverlay"))
                {                      
                	try {
                		String s2 = json.getString("defaultshowoverlay");
						RecentArrivalOverlayWindow.bDefaultShowOverlay = s2.equals("1");
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("showoverlayradiogroup"))
                {                      
                	try {
                		String s2 = json.getString("showoverlayradiogroup");
						Config.bShowRadioGroupShowOverlay = s2.equals("1");
                	} catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("tks"))
                {                      
                	try {
                		String s2 = json.getString("tks");
                		Cc.setTks(s2);
                	} catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("countdowntimerstopmusic"))
                {                      
                	try {
                		String s2 = json.getString("countdowntimerstopmusic");
						Config.countDownTimerStopMusic = Integer.parseInt(s2);
                	} catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("notificationbackground"))
                {                      
                	try {
                		String s2 = json.getString("notificationbackground");
                		Config.notificationBackgroundColor = s2;
                	} catch (Exception ex) { return s; }
                }
                                
                if (json != null && json.has("mutedownloadroutes"))
                {                      
                	try {
                		String s2 = json.getString("mutedownloadroutes");
                		DownloadEstimateTime.setMuteDownloadRoutes(s2);
                	} catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("hostusetimestamp"))
                {                      
                	try {
                		String s2 = json.getString("hostusetimestamp");
                		DownloadEstimateTime.setHostServerUseTimeStamp(s2.equals("1"));
                	} catch (Exception ex) { return s; }
                }
                
                
                if (json != null && json.has("motcbuslocationfromhost"))
                {                      
                	try {
                		String s2 = json.getString("motcbuslocationfromhost");
                		Gr.setDownloadMOTCBusLocationFromHost(s2.equals("1"));
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("motcbikefromhost"))
                {                      
                	try {
                		String s2 = json.getString("motcbikefromhost");
                		Gr.setDownloadMOTCBikeFromHost(s2.equals("1"));
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("motcairfromhost"))
                {                      
                	try {
                		String s2 = json.getString("motcairfromhost");
                		Gr.setDownloadMOTCAirFromHost(s2.equals("1"));
                	} catch (Exception ex) { return s; }
                }
                if (json != null && json.has("motcnearstopfromhost"))
                {                      
                	try {
                		String s2 = json.getString("motcnearstopfromhost");
                		Gr.setDownloadMOTCNearStopFromHost(s2.equals("1"));
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("motcrouteshapefromhost"))
                {                      
                	try {
                		String s2 = json.getString("motcrouteshapefromhost");
                		Gr.setDownloadMOTCRouteShapeFromHost(s2.equals("1"));
                	} catch (Exception ex) { return s; }
                }
                
                if (json != null && json.has("motcmrtestfromhost"))
                {                      
                	try {
                		String s2 = json.getString("motcmrtestfromhost");
                		Gr.setDownloadMOTCMRTEstimateTimeFromHost(s2.equals("1"));
                	} catch (Exception ex) { return s; }
                }
                
               
                if (json != null && json.has("motcroutemapurlfromhost"))
                {                      
                	try {
                		String s2 = json.getString("motcroutemapurlfromhost");
                		Gr.setDownloadMOTCRouteMapURLFromHost(s2.equals("1"));
                	} catch (Exception ex) { return s; }
                }
                                          
            }
            catch (Exception ex)
            {
                return s;
            }
	        
	        try {
	            // Reached only when no step above returned early. Config.setStatus gets the same
	            // json, which may be the server reply, the stored copy, or null.
	            Config.setStatus(json);
	        } 
	        catch (Exception ex) {}
	        
	        // Null means no event and no note applied, which onPostExecute handles by hiding the
	        // main banner.
	        return s;
	        
	    }
	    catch (Exception ex)
	    {
	    	// An exception outside the inner catches, such as a missing showads resource, ends
	    	// here with no banner.
	    	return null;
	    }
	}

	/////////////////////////////////////////////////
	public void downloadConfigOnly(final Context context, final String language)
	{
	    try
	    { 
	        // Variant for callers without UI. It runs downloadConfig on the calling thread with
	        // appType -1, so no events are read and the package name sent is "Service".
	        bInitialized = false;
	        
	        PackageInfo info = null;
	        PackageManager pm = context.getPackageManager();
	        info = pm.getPackageInfo(context.getPackageName(), 0);
	        // Sets mCurVersion itself, because checkNewPackage is only called from the task.
	        mCurVersion = info.versionName;	        
	        
	        // Reset, so only this load's playstoreversion and checkpackageversion decide the flag.
	        hasNewVersion = false;
	        
	        // The event list is discarded, since appType -1 adds nothing to it, and the returned
	        // banner text is ignored. An empty Config.cityId throws here and leaves bInitialized
	        // false.
	        downloadConfig(context, Config.cityId.get(0), -1, language, new ArrayList<String>());
	        
            bInitialized = true;
	    }
	    catch (Exception ex)
	    {
	        
	    }	         
	}
	
	/////////////////////////////////////////////////
	public void showCityEvent(Activity activity, ArrayList<String> cityEvent)
	{
	    // Shows only the first entry of cityEvent in the llTrafficAccidentSrc banner, and hides
	    // that banner when the list is null or empty.
	    try {
            // set new scrolling text
            LinearLayout l = (LinearLayout) activity.findViewById(R.id.llTrafficAccidentSrc);
            
            if (cityEvent == null || cityEvent.size() == 0)
            {
                l.setVisibility(View.GONE);
                return;
            }
            
            String s = cityEvent.get(0);
            
            
            l.setVisibility(View.VISIBLE);          
            HorizontalScrollView sv = (HorizontalScrollView) 
                    activity.findViewById(R.id.svTrafficAccidentSrc);
            sv.setVisibility(View.VISIBLE);
            
            TextView tv = (TextView) activity.findViewById(R.id.tvTrafficAccidentSrc);           
            
            // Entries are rendered as HTML, in the form the config supplies them.
            tv.setText(Html.fromHtml(s));
               
            Animation a = AnimationUtils.loadAnimation(activity, R.anim.longlefttoright);
            // longer text scrolls for a longer time
            int len = s.length() - 15;
            if (len < 0)
                len = 0;
            

            // Example: a 65-character string gives len 50 and 50 * 200 + 10000 = 20000 ms. Any
            // string of 15 characters or fewer runs for 10000 ms.
            a.setDuration(len * 200 + 10000);    
            tv.startAnimation(a);
               
              
        } catch (Exception ex) {}     
	}
	
    /////////////////////////////////////////////////////
    public static void startScrollText(String s)
    {
        // Static helper that scrolls s in mActivity2's llTrafficAccident banner. Null or empty
        // text returns without changing visibility. A null mActivity2 fails on the first lookup,
        // and the caught exception is printed.
        try {            


            LinearLayout l = (LinearLayout) mActivity2.findViewById(R.id.llTrafficAccident);
            if (s == null || s.isEmpty())
            {
                return;
            }
            
            l.setVisibility(View.VISIBLE);          
            HorizontalScrollView sv = (HorizontalScrollView) 
                    mActivity2.findViewById(R.id.svTrafficAccident);
            sv.setVisibility(View.VISIBLE);
            
            TextView tv = (TextView) mActivity2.findViewById(R.id.tvTrafficAccident);           
            
            tv.setText(Html.fromHtml(s));
               
            Animation a = AnimationUtils.loadAnimation(mActivity2, R.anim.longlefttoright);
            int len = s.length() - 15;
            if (len < 0)
                len = 0;
            

            // Uses a 3000 ms base instead of the task's 10000 ms. Example: 25 characters give len
            // 10 and 10 * 200 + 3000 = 5000 ms.
            a.setDuration(len * 200 + 3000);    
            tv.startAnimation(a);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }    
    }
   ///////////////////////////////////////////////////////////////////////////     
    private class TrafficEventAndDownloadSourceTypeTask extends AsyncTask<Void, Void, String>
    {
        String mCityCode;
        double mLat, mLog, mRadius;
        int mAppType;
        String mLanguage;
        /**
         * Inside the task this field hides the outer static mContext; doInBackground and
         * onPostExecute use this copy.
         */
        Context mContext;
        Activity mActivity;
        /**
         * Filled by downloadConfig in the background and read by showCityEvent in onPostExecute.
         * Each task gets a fresh list, so events from different loads do not mix.
         */
        ArrayList<String> cityEvent; 
        
          public TrafficEventAndDownloadSourceTypeTask(Context context, Activity activity, int appType, String cityCode, double lat, double log, double radius, String language) 
          {
              mCityCode = cityCode;
              mLat = lat;
              mLog = log;
              mRadius = radius;
              mAppType = appType;
              mLanguage = language;
              mContext = context;
              mActivity = activity;
              
              // Writes the outer instance field, so ads are initialized by default unless the
              // config's initialads key says otherwise.
              mInitialMobileAds = true;
              
              cityEvent = new ArrayList<String>();
          }
          
          @Override
          protected String doInBackground(Void... voids) 
          {
              // Runs off the UI thread, as AsyncTask's doInBackground does. It first resets
              // hasNewVersion through checkNewPackage, which also records mCurVersion, then loads
              // the config. An exception returns null, which onPostExecute treats as no banner.
              String s = null;
              try {
                  hasNewVersion = checkNewPackage(mContext);
                  
                  s = downloadConfig(mContext, mCityCode, mAppType, mLanguage, cityEvent);                           
              } catch (Exception ex)
              {
                   
              }   

              return s;
          }

      @Override
      protected void onPostExecute(String s) 
      {              
          // Runs on the UI thread after the load. An exception skips the remaining UI steps, but
          // bInitialized is still set at the end.
          try {   
	          // Without an activity there is no UI to update, so the load only marks itself done.
	          if (mActivity == null)
	          {
	              bInitialized = true;
	              return;
	          }
	          
	          // Static call on MainActivity, made before the config-driven ad and button changes;
	          // updateUI below needs the mMainActivity instance instead.
	          MainActivity.changeMenuIcon();

              try 
              { 
            	 
                  // True unless the config had an initialads key whose value was not "1".
                  if (mInitialMobileAds)
                  {
                      RewardAdsDialog.initialAds(mContext);
                  }
                  
                  
                  // check reward ads usable city
                  if (MainActivity.supportedRewardAdsCity(Config.cityId.get(0)))
                  {
                      // For cities that support reward ads, the button is hidden when
                      // RewardAdsDialog.enableRewardAds is false or the written enable flag is
                      // "0". A null flag counts as enabled. This code never makes the button
                      // visible.
                      Button btnFuncMask = (Button)mActivity.findViewById(R.id.btnMainSubFuncMask);
                      
                      String rewardAdsEnable = RecentRewardAds.readEnable();
                      
                      if (!RewardAdsDialog.enableRewardAds || (rewardAdsEnable != null && rewardAdsEnable.equals("0")))
                      {
                          btnFuncMask.setVisibility(View.GONE);
                      }
                  }
                  
                  
                  // refresh the main UI with the loaded config
                  if (mMainActivity != null)
                  {
                      // Refreshes the main screen only if the caller assigned mMainActivity before
                      // the task finished.
                      mMainActivity.updateUI();
                  }
              }
              catch (Exception ex) {}
              
              // show event
              showCityEvent(mActivity, cityEvent);
              
              
              // The main banner gets the text returned by downloadConfig. Null or empty text hides
              // it and marks the load done early, so the upgrade click is not attached.
              LinearLayout l = (LinearLayout) mActivity.findViewById(R.id.llTrafficAccident);
              
              if (s == null || s.isEmpty())
              {
                  l.setVisibility(View.GONE);
                  bInitialized = true;
                  return;
              }
              
              l.setVisibility(View.VISIBLE);          
              HorizontalScrollView sv = (HorizontalScrollView) 
                      mActivity.findViewById(R.id.svTrafficAccident);
              sv.setVisibility(View.VISIBLE);
              
              TextView tv = (TextView) mActivity.findViewById(R.id.tvTrafficAccident);           
              
              // Renders the font, bold and &nbsp; markup built in downloadConfig.
              tv.setText(Html.fromHtml(s));
                 
              Animation a = AnimationUtils.loadAnimation(mActivity, R.anim.longlefttoright);
              int len = s.length() - 15;
              if (len < 0)
                  len = 0;
              

              // Same timing as showCityEvent: 10000 ms plus 200 ms for each character beyond 15.
              a.setDuration(len * 200 + 10000);    
              tv.startAnimation(a);
              
              // a tap opens the store page when a new version exists
              if (hasNewVersion)
              {                   
                  // Attached only when downloadConfig found a newer store version, so a tap on the
                  // scrolling text opens the store page.
                  tv.setOnClickListener(clickUpgrade);
              }
          }
          catch (Exception ex) {}
          
          // Also reached after a caught exception, so the flag is set even if the UI update
          // failed.
          bInitialized = true;
      }

      @Override
      protected void onPreExecute() 
      {    
      }      
   } // end of class
   ///////////////////////////////////////////////////////////////////////////

   static public void logout()
   {
       // Sends one request through Cc.getConfigAndWriteLog with 0 where downloadConfig passes 1,
       // with false for isShowAds and empty strings for the language and route lists; the reply is
       // ignored. It uses the static mContext and mCurVersion from an earlier load, and does
       // nothing without a city.
       try
       {
           if (Config.cityId != null && Config.cityId.size() > 0)
           {
               String city = Config.cityId.get(0);
               String packageName = getPackageName(mContext);
               Cc.getConfigAndWriteLog(city, mCurVersion, Config.mSerialNo, 0, Config.dbMainFile, Config.sn,
                        packageName + Config.aName, false, "", "", "");
           }
       } catch (Exception ex) {}
   }

   /////////////////////////////////////////////////
   public static String getPackageName(Context context)
   {
       // A stored package-name hint overrides context.getPackageName(). With no hint and a null
       // context, the exception is caught and "" is returned.
       String packageName = "";
       try 
       {
           String pnameHint = RecentShowPnameHint.readRecentLanguage();  
           if (pnameHint == null)
           {
               packageName = context.getPackageName();
           }
           else
           {
               packageName = pnameHint;
           }
       } catch (Exception ex) {}
       
       return packageName;
   }
   
   /**
    * Opens this package's store listing through a market: URI, using the static mContext from the
    * last showEventAndSetDownloadSourceType call.
    */
   View.OnClickListener clickUpgrade = new View.OnClickListener() {
       @Override
       public void onClick(View v) 
       {                
           Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName()));
           mContext.startActivity(intent);               
       }
   };
}
