package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// This file holds one section of the BusDataFetcher class: the HTTP download with retries,
// plus helpers that search stop lists and load bus locations. The other sections hold the rest.
// Members used here but declared in other sections:
//   private String requestWithRetry(String s, String s1, String s2, List list, int i, int i1, int i2, List list1)
//   private String findValueAtIndex(String s, String s1, String s2, int i, int i1, int i2)
//   private int readFirstInt(String s, String s1)
//   private int readSecondInt(String s, String s1)
//   private String lookupValue(String s, String s1)
//   private String buildHttpUrl(String s)
//   private void applyHttpRequestHeaders(HttpURLConnection connection, String s)
//   private String stackTraceToString(Throwable t)
public class BusDataFetcher {
	public static final String byteOrderMark="\uFEFF";
	public static boolean debug = false; // default off
		static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
		static HashMap cache = new HashMap();
	public boolean running=false;
	public String lastMessage="";

	/**
	 * Serves a cached body first. Any URL containing "https" goes to requestWithRetry, and other
	 * URLs get up to periodInOneRetry tries. The result is null when every try fails, or at once
	 * when periodInOneRetry is 0 or less and nothing is cached.
	 */
	public String downloadWithRetries(String linkUrl,String title,String action,List headers,boolean noCache,int timeoutMs,int totalWaitTimeoutMs,int periodInOneRetry,List getcookie) {
	String onlineContent = null;
	String tmpContent = HttpCache.get(linkUrl);
	if (tmpContent!=null) {
		onlineContent = tmpContent;
		return onlineContent;
	} 	
	// The check is case-insensitive and looks anywhere in the string, so an http URL with "https"
	// in its query also takes this path.
	if (linkUrl.toLowerCase().contains("https")) {
		onlineContent = requestWithRetry(linkUrl, title,action, headers, timeoutMs, totalWaitTimeoutMs, periodInOneRetry, getcookie);
		if (onlineContent!=null) {HttpCache.put(linkUrl, onlineContent);}
		return onlineContent;
	}
	

	int j = 0;
	while (j < periodInOneRetry) {
	// This random number only ties the request and result lines together in the log.
	int sid = (int) (Math.random()*10000);
        try {	
			if (debug) System.out.println("[BUS] Downloading ...."+linkUrl);

        ReadBusInfoDB.log("[HTTPDOWNLOAD ID#"+sid+"] "+timeoutMs+" "+totalWaitTimeoutMs+" "+ linkUrl);
          URL url = new URL(linkUrl);
           HttpURLConnection hc = (HttpURLConnection) url.openConnection();        		   
		// A value of 0 leaves the connection's default timeout in place.
		if (timeoutMs!=0)  hc.setConnectTimeout(timeoutMs);
		if (totalWaitTimeoutMs!=0)  hc.setReadTimeout(totalWaitTimeoutMs);
		// send the given cookies, name=value part only
		if( headers!= null){
        try {			  
	          Iterator itcookie = headers.iterator();
	    	  while (itcookie.hasNext()) {
	    			String cookie = (String) itcookie.next();
	    			try {
	    				// Only the name=value part is sent, so "a=1; Path=/" becomes "a=1". A
	    				// failure on one entry stops any further cookies being added.
	    				hc.addRequestProperty("Cookie", cookie.split(";", 2)[0]);		       
	    			} catch (Exception e) {break;}
	    	  }
        	}catch(Exception e) {}
		}
        
    	  // Any action containing "GET", such as "GETNOTRUST", is sent as a plain GET.
    	  if (action.equals("GETNOTRUST")) { action="GET";} 
    	  if (action.contains("GET")) {action="GET";} 

          if (title!= null) {applyHttpRequestHeaders(hc,title);}
    	  hc.setRequestMethod(action);
          hc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36");
          hc.setRequestProperty("Accept-Encoding", "gzip");    		  
          if (noCache) {
        	  hc.setRequestProperty("Pragma", "no-cache");
        	  hc.setRequestProperty("X-Requested-With", "XMLHttpRequest");
          }
          int responseCode = hc.getResponseCode(); 
			  if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
					  || responseCode == HttpURLConnection.HTTP_MOVED_PERM
					  ) {
			  	String downloadPathHeader = hc.getHeaderField("Location");
			  	if (downloadPathHeader != null) {
						String newUrl = downloadPathHeader;
						// A redirect starts a new download with the same arguments, so the new URL
						// gets its own full set of tries. If Location is missing, the body stays
						// null and the attempt counts as failed.
						return downloadWithRetries(newUrl,title,action,headers,noCache,timeoutMs,totalWaitTimeoutMs,periodInOneRetry,getcookie);
			  	}
			  }
          else if (responseCode == HttpURLConnection.HTTP_OK) {
        		  // Set-Cookie values are added unchanged to the caller's list, attributes
        		  // included.
        		  try {if (getcookie!=null) {
        			  List cookieList = (List) hc.getHeaderFields().get("Set-Cookie");
        			  if (cookieList != null) {
        				  Iterator itcookie = cookieList.iterator();	    	    	
        		    	  while (itcookie.hasNext()) {
        		    			String cookie = (String) itcookie.next();      		    			
        		    			getcookie.add(cookie);
        		    		  }
        			  }
        		  	}}catch(Exception E) {}
		// the body may come gzip-compressed
        InputStream inputStream = hc.getInputStream();
        String contentEncoding = hc.getContentEncoding();
        GZIPInputStream gzis = null;
        if (contentEncoding!=null) {
	     if ( "gzip".equals(contentEncoding)) {gzis = new GZIPInputStream(inputStream);
        	} 
        }
		ByteArrayOutputStream bos=null;
		bos = new ByteArrayOutputStream();
		int bytesRead = -1;
		byte[] buffer = new byte[8192];
		if (gzis!=null) { 
			// Reading stops when read returns 0 or -1.
			while (((bytesRead = gzis.read(buffer)) > 0)) {bos.write(buffer,0,bytesRead);	}}
		else {
			while (((bytesRead = inputStream.read(buffer)) > 0)) {bos.write(buffer,0,bytesRead);		}
		}
		byte[] bytes = bos.toByteArray();

		// The body is decoded as UTF-8 whatever charset the server declares.
		onlineContent =  new String(bytes,"UTF-8");		
		bos.close();
		
		if(gzis != null)gzis.close();
        inputStream.close();
		// Only successful 200 responses are cached, so a failure is fetched again next time.
		HttpCache.put(linkUrl, onlineContent);
		if (ReadBusInfoDB.enableLog) {
			try{ReadBusInfoDB.log("[HTTPRESULT ID#"+sid+"] "+onlineContent.substring(0,onlineContent.length()>300? 300:onlineContent.length()) );}catch(Exception e) {}
			}
      } else {
	 	    if (debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
       }
           
         
         hc.disconnect();
      } catch (MalformedURLException me) {
         me.printStackTrace();         
      } catch (IOException ioe) {       
         ioe.printStackTrace();
        if (ReadBusInfoDB.enableLog) {ReadBusInfoDB.log(stackTraceToString( ioe ) );}
      } catch (Exception e) {
	      e.printStackTrace();
	      if (ReadBusInfoDB.enableLog) ReadBusInfoDB.log(stackTraceToString( e ) );     
      }
      // Any non-200 reply or exception leaves the body null and counts as one failed try.
      if (onlineContent!=null) break;
      	ReadBusInfoDB.log("[HTTPRESULT ID#"+sid+"] Failed!!");
      	j++;
    	  // Returning here skips the 500 ms pause after the last try.
    	  if (j==periodInOneRetry) break;
      	  try{ Thread.sleep(500); }catch(Exception e) {}
      	  ReadBusInfoDB.log("Retry: "+j);
      
     }
    return onlineContent;
 }

	/**
	 * Returns the first match in list order, or null if there is none or any entry throws.
	 */
	public String findStopIdByPrefix(ArrayList infoList, String idprefix){ try {
		Iterator iter = infoList.iterator();

		while (iter.hasNext()) {
			StopInfo p = (StopInfo) iter.next();
			if (p.stopId.startsWith(idprefix)) {
				return p.stopId;
			}
		}
	}catch(Exception E) {}
		return null;
	}


	/**
	 * The index is zero-based and counts only stops in the given direction, so 2 means the third
	 * stop with that goBack. A negative index returns null.
	 */
	public String getStopIdByDirectionIndex(ArrayList infoList, String dirone, int dironeindex)  { try {
		ArrayList aList = new ArrayList();
		for (int i = 0; i < infoList.size(); i++) {
			if ( ((StopInfo) infoList.get(i)).goBack.equals(dirone)) {
				aList.add( (StopInfo) infoList.get(i));
			}
		}
		if (dironeindex < aList.size()) {
			return ((StopInfo) aList.get(dironeindex)).stopId;
		}
	}catch(Exception E) {}
		return null;
	}



	public String findStopIdByDirectionAndName(ArrayList infoList, String dirone, String stopName) {
		Iterator iter = infoList.iterator();

		while (iter.hasNext()) {
			StopInfo p = (StopInfo) iter.next();
			if (p.goBack.equals(dirone) && p.nameSrc().equals(stopName)) {
				return p.stopId;
			}
		}
		return null;
	}
	/**
	 * Stop ids in excludeSet are skipped, so a repeated stop name can resolve to a different stop.
	 */
	public String findStopIdExcluding(ArrayList infoList, String dirone, String stopName, HashSet excludeSet) {
		Iterator iter = infoList.iterator();

		while (iter.hasNext()) {
			StopInfo p = (StopInfo) iter.next();
			if (p.goBack.equals(dirone) && p.nameSrc().equals(stopName) && !excludeSet.contains(p.stopId)) {
				return p.stopId;
			}
		}
		return null;
	}

	/**
	 * Results are appended to the caller's list. If a failure occurs partway, null is returned,
	 * even though earlier entries may already have been added.
	 */
	public ArrayList loadBusLocations(String id, String section, ArrayList busLocationInfoList){

		try {
			// The first three characters of id are dropped, and an id shorter than that returns
			// null.
			String url = lookupValue("ksn", "1") +"yy*busyy*NewAPIyy*RealRoute.ashx?"
					+ "type=GetBusInfo&"
					+ "Data="+id.substring(3)+"&"
					+ "Lang=Cht";
			url = buildHttpUrl(url);
			if (section!=null && section.equals( "11" )) { 
			String url1 = lookupValue("ksn", "1")+"yy*xmlbusyy*GetBusData.json?";
					url1 +="routeids="+id.substring(3);
			url = buildHttpUrl(url1);
			}
			String busPage = findValueAtIndex(url, "","GET", readFirstInt("ksn", "1") , readSecondInt("ksn", "1") , 1);
			JSONArray busArray = new JSONArray(busPage);
			for (int i = 0; i < busArray.length(); i++) {
				JSONObject json_data = busArray.getJSONObject(i);
				try {
					String busId = json_data.getString("BusID");
					String doorStatus ="";
					String lat = json_data.getString("Latitude");
					String lon = json_data.getString("Longitude");
					String directionA = json_data.getString("Azimuth");
					String goBack = json_data.getString("GoBack");
					// GoBack is shifted to zero-based, so "1" becomes 0 and "2" becomes 1.
					int intgoBack = Integer.parseInt(goBack) - 1;
					BusLocationInfo bsLocationInfo = new BusLocationInfo(busId,
							Double.parseDouble(lat), Double.parseDouble(lon),
							intgoBack, doorStatus,directionA);
					// An entry with a missing or unparsable field is skipped without affecting the
					// others.
					busLocationInfoList.add(bsLocationInfo);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
			return null;
		}
		return busLocationInfoList;
	}
}
