package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {
	
	public static final String byteOrderMark = "\uFEFF";
	public static boolean debug = false;
	
	public boolean loadEstimateTimes(String busKey, HashMap<String, ArrayList<EstimateItem>> resultMap, Object lock)
	{
		this.resultMap = resultMap;
		this.lock = lock;
		
		boolean isSuccess = false;
		boolean needDownload = false;
		
		int retryCount = 2;
		JSONArray resultArray = new JSONArray();
		
		String urlStr = "";
		// busKey must be at least three characters; the first three are the city code.
		String cityCode = busKey.substring(0, 3);
		
		// Allows two download attempts; an empty response, a parse failure or an empty BusInfo
		// array each uses one up.
		while (retryCount>0)
		{
			if (cityCode.equals("tpe")) {
				urlStr = buildHttpUrl(lookupValue("tpe", "30")) + "/blobbus/GetEstimateTime.gz";
			}
			else if (cityCode.equals("ntp")) {
				urlStr = buildHttpUrl(lookupValue("tpe", "30")) + "/ntpcbus/GetEstimateTime.gz";
			}
		
			try {
				if (debug) {
					System.out.println("Downloading " + urlStr);
				}
				HttpFetcher httpFetcher = new HttpFetcher();		
				String responseStr = httpFetcher.download(urlStr, "", 3);
				
				if (responseStr!=null && !responseStr.isEmpty()) {
					JSONObject jsonRoot = new JSONObject(responseStr);
					resultArray = jsonRoot.getJSONArray("BusInfo");
				}
				else  {
					retryCount=retryCount-1;
					continue;
				}
			}
			catch (Exception ex) {
				resultArray = null;
			}
			
			if (resultArray==null || resultArray.length() == 0) {
				retryCount = retryCount - 1;
			}
			else {
				needDownload = true;
				break;
			}
		}

		if (needDownload) 
		{	
			// Several keys may be joined with '@'; each one carries its own three-character prefix
			// before the route id.
			String[]busKeyArray = busKey.split("@");

			String subRid="";
			// carried over from one bus key to the next unless an error resets it
			boolean isMatch = false;
			for (String individualBusKey : busKeyArray) {
				try {
					subRid = individualBusKey.substring(3);
					ArrayList readBuffer = ReadStopInfo.getStopInfoByRouteId(individualBusKey);
					boolean clear = false;
					
					for(int i=0;i<resultArray.length(); i++)
					{
						JSONObject jObj = resultArray.getJSONObject(i);
						
						String rid = jObj.get("RouteID").toString();
						String sid = jObj.get("StopID").toString();
						String remainTime = jObj.get("EstimateTime").toString();
						
						if (rid.equals(subRid))
						{
							// For example, "tpe" + "1234" + "_" gives "tpe1234_".
							String findKey = cityCode + sid + "_";
							String name = findValueAtIndex(readBuffer, findKey);
	
							if (name != null)
							{
								int rTime = -1;
								try {
									rTime = Integer.parseInt(remainTime);
								}
								catch (Exception e)
								{
									// not a number: keep -1
								}
								// A key's stored estimates are cleared only when its first
								// matching stop is found, so a route with no matches keeps its
								// earlier values.
								if (!clear) {
									EstimateTimeInfo.clear(individualBusKey);
									clear = true;
								}
								EstimateTimeInfo.insertLondonEstimateTime(individualBusKey, name, "", "", "", rTime, null);
								isMatch = true;
							}
						}
					}
				}
				catch (Exception e) {
					isMatch = false;
				}
				
				
				if (isMatch) {
					markStopSeen(individualBusKey);
				}
			}
			
			// The result reflects the match state after the last key only.
			isSuccess = isMatch;
		}		
		
		return isSuccess;
	}

	// Parses the estimate tables of the monitor page; onlyFront allows a single request attempt only.
	public boolean scrapePlateNumbers(String busKey, HashMap<String, ArrayList<EstimateItem>> resultMap, Object lock, boolean onlyFront)
	{
		this.resultMap = resultMap;
		this.lock = lock;
		
		int retryCount = 2;
		if (onlyFront == true) {
			retryCount = 1;
		}

		try {
			HashMap<String, String> estimatePlateNumberMap = new HashMap<String, String>();
			String cityCode = busKey.substring(0, 3);
			Pattern plateNumPattern = Pattern.compile("(.*?)\\((.*?)\\)");
			Pattern estimateTimePattern = Pattern.compile("<div.*?>((.*?) \u5206\u9418|(.*?))<\\/div>");
			Pattern matchStationPattern = Pattern.compile("<div.*?>(.*?)<\\/div>");
			
			String urlStr = "trainsmonitorxx*ntmetroxx*comxx*tw/";
			urlStr = buildHttpUrl(urlStr);
			
			int timeConnect = 3000;
			int timeRead = 3000;
			String responseStr = sendRequest(urlStr, "", "GET", timeConnect, timeRead, retryCount);
			
			String tableRegex = "<table class=\"table table-striped\"";
			String tableEndRegex = "</table>";
						
			int tableIndex = 0;
			boolean needDelete = false;
			
			int startIndex = 0;
			int endIndex = 0;
			
			while (true)
			{
				startIndex = responseStr.indexOf(tableRegex, startIndex);
				if (startIndex<0)
				{
					break;
				}
				
				endIndex = responseStr.indexOf(tableEndRegex, startIndex);
				if (endIndex<0)
				{
					break;
				}
				
				String tableStr = responseStr.substring(startIndex, endIndex);
				// Moves the search past the current table so the next indexOf finds the following
				// table.
				startIndex = endIndex+1;
				
				// Java's '.' does not match line terminators without DOTALL, so newlines are
				// removed before the row and cell patterns run on one table.
				tableStr = tableStr.replace("\r\n", "");
				tableStr = tableStr.replace("\n", "");
				
				String innerList = "<tr.*?>(.*?)<\\/tr>";
				String innerListRegex = innerList;
				
				ArrayList<String> getMatches = null;
				Matcher tableMatcher = Pattern.compile(innerListRegex).matcher(tableStr);
				
				ArrayList<ArrayList<String>> estimateInfos = new ArrayList<ArrayList<String>>();
				ArrayList<EstimateItem> estimates = new ArrayList<EstimateItem>();
				
				while (tableMatcher.find())
				{
					getMatches = new ArrayList<String>();
					Matcher matcher = Pattern.compile("<td.*?>(.*?)<\\/td>").matcher(tableMatcher.group(1));
					
					while (matcher.find())
					{
						getMatches.add(matcher.group(1));
					}
					
					estimateInfos.add(getMatches);
				}
				
				// Numbering restarts at 1 for every table and advances once per added item.
				int orderNum = 1;
				for (ArrayList<String> infoList : estimateInfos)
				{
					Integer estimateTime2 = null;
					Integer estimateTime = null;
					
					int listCount = infoList.size();
					
					String plateCodeA = "";
					String plateCodeB = "";
					
					String matchStationA = null;
					String matchStationB = null;
					
					// kept across the columns of a row
					String station = "";
					int minutes = -1;
					
					for (int i = 0; i < infoList.size(); i++) {
						
						// A 5-cell row holds plates in cells 0 and 4, times in 2, stations in 1
						// and 3; a 6-cell row holds plates in 0 and 5, times in 2 and 3, stations
						// in 1 and 4.
						if (listCount == 5 && (i == 0 || i==4)
						||  listCount == 6 && (i == 0 || i==5))
						{
							String detail = infoList.get(i);
							
							Matcher plateNumMatcher = plateNumPattern.matcher(detail);
							if (plateNumMatcher.find()) {
								
								String route = plateNumMatcher.group(2);
								if (i == 4 || i == 5) {
									// The code joins the city code, the text inside the
									// parentheses and the table index, e.g. "ntp" + "B1" + "_" + 0
									// gives "ntpB1_0".
									plateCodeB = cityCode + route + "_" + tableIndex;
								}
								else
								{
									plateCodeA = cityCode + route + "_" + tableIndex;
								}
							}
						}
						else if (listCount==5 && i == 2 || listCount==6 && (i == 2 || i==3))
						{
							String detail = infoList.get(i);						
							Matcher estimateTimeMatcher = estimateTimePattern.matcher(detail);
							if (estimateTimeMatcher.find())
							{
								// Group 2 is the number before the minute suffix; when the suffix
								// is absent, group 3 holds the whole cell text.
								String enter = estimateTimeMatcher.group(2);
								if (enter==null || enter.isEmpty()) {
									enter = estimateTimeMatcher.group(3);
								}
								
								if (enter.equals("\u5373\u5c07\u9032\u7ad9"))
								{
									minutes = 29;
								}
								else
								{
									try {
										// Minutes are stored as seconds, e.g. "3" becomes 180; the
										// fixed phrase above maps to 29.
										minutes = Integer.parseInt(enter) * 60;
									}
									catch (Exception e) {
										// not a number: keep the previous value
									}
								}
								
								if (i == 2) {
									estimateTime = minutes;
								}
								else {
									estimateTime2 = minutes;
								}
							}
						}
						else if (listCount==5 && (i == 1 || i == 3) || listCount==6 && (i == 1 || i == 4))
						{
							String detail = infoList.get(i);						
	
							Matcher matchStationMatcher = matchStationPattern.matcher(detail);
							if (matchStationMatcher.find())
							{
								station = matchStationMatcher.group(1);
								station = station.replace(" ", "");
							}

							if (!station.isEmpty())
							{
								if (i == 1)
								{
									matchStationA = station+ (tableIndex == 0 ? "\n往崁頂" : "");
								}
								else
								{
									matchStationB = station+ (tableIndex == 0 ? "\n往漁人碼頭" : "");
								}
							}
						}
					}
					
					// Stored estimates for the key are cleared once, at the first row found, so a
					// page with no rows leaves the old ones in place.
					if (needDelete==false) 
					{
						EstimateTimeInfo.clear(busKey);
						needDelete = true;
					}
										
					if (matchStationA == null)
					{
						matchStationA = "";
					}
					
					if (matchStationB == null)
					{
						matchStationB = "";
					}
					
					if (!plateCodeA.isEmpty())
					{
						// When both plate cells give the same code, only one item is added, and it
						// takes station B if station A is empty.
						if (plateCodeB.equals(plateCodeA) && matchStationA.isEmpty() && !matchStationB.isEmpty()) {
							matchStationA = matchStationB;
						}
						
						EstimateItem estimateItem = new EstimateItem(plateCodeA, estimateTime.intValue(), "", matchStationA, "", orderNum);
						estimates.add(estimateItem);
						
						if (matchStationA!=null && !matchStationA.isEmpty()) {
							estimatePlateNumberMap.put(plateCodeA, matchStationA);
						}
						orderNum++;
					}
										
					if (!plateCodeB.isEmpty() && !plateCodeB.equals(plateCodeA))
					{
						EstimateItem estimateItem = new EstimateItem(plateCodeB, estimateTime2.intValue(), "", matchStationB, "", orderNum);
						estimates.add(estimateItem);
						
						if (matchStationB!=null && !matchStationB.isEmpty()) {
							estimatePlateNumberMap.put(plateCodeB, matchStationB);
						}
						orderNum++;
					}	
				}
				
				if (estimates.size() > 0)
				{
					insertEstimates(busKey, estimates, true, true, false);
				}
				tableIndex++;
			}
			
			// The plate-to-station map gathered over all tables replaces the previous one for this
			// key.
			EstimateTimeInfo.clearEstimatePlateNum(busKey);
			EstimateTimeInfo.setEstimatePlateNum(busKey, estimatePlateNumberMap);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		markStopSeen(busKey);
		return true;
		
	}
	
	public boolean loadEstimateTimesFor(String selectedBusKey, HashMap<String, String> resultMap, HashMap<String, ArrayList<EstimateItem>> sourceResultMap, Object lock, boolean isFrontOnly)
	{
		// Passes null as the final argument.
		return processBatch(selectedBusKey, resultMap, sourceResultMap, lock, isFrontOnly, null);
	}
	

	static HashMap cache = new HashMap<>();
	public static HashMap estimateCache = new HashMap<>();
	public static Long cacheTime = null;
	public boolean running = false;
	public String lastMessage = "";
	public HashMap resultMap = new HashMap<>();
	public Object lock = new Object();
}
