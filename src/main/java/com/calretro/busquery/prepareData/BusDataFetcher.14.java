package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.ZipUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;


public class BusDataFetcher
{
	public static final String BOM   = "\ufeff";
	static Pattern routeRowPattern   = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern minutesPattern    = Pattern.compile("(\\d+)分");
	static Pattern fontPattern       = Pattern.compile("<font.*?>(.*?)<\\/font>");
	static HashMap cache             = new HashMap();
	public static boolean debug      = false;
	public static boolean printEnabled = true;

	public boolean running    = false;
	public String lastMessage = "";

	public HashMap resultMap = new HashMap();
	public Object lock       = new Object();


	/**
	 * Each entry is "name,longitude,latitude,x"; entries without exactly four fields are skipped.
	 */
	public HashMap matchNearestStops(ArrayList stopList, String[] stops, String goBack) {
		HashMap rv = new HashMap();
		try{
			for (int x = 0; x < stops.length; x++)
			{
				if(stops[x].isEmpty())
					continue;
				String[] data = stops[x].split(",");
				if(data == null || data.length != 4)
					continue;

				String stopId = null;
				String stopName = data[0];
				double stopLat = Double.parseDouble(data[2]);
				double stopLog = Double.parseDouble(data[1]);
				// Sentinel larger than any real distance, so the first matching stop always wins.
				double min = 999999999999d;
				// pick the closest stop of the requested direction
				for(Iterator iter = stopList.iterator(); iter.hasNext();){
					StopInfo si = (StopInfo)iter.next();
					if (!si.goBack.equals(goBack))
						continue;
					Double distance = GPSDistance.GetDistance(stopLat, stopLog, si.lat(), si.log());
					if (distance < min){
						min = distance;
						stopId = si.stopId;
					} 
				}
				// The same nearest stop for two entries keeps the later name.
				if(stopId != null)
					rv.put(stopId, stopName);
			}				
		}
		catch(Exception ex){
		}
		// A parse error stops the scan and returns the stops matched so far.
		return rv;
	}
	
	public boolean fetchKinEstimates(String routeId, String refererUrl, HashMap resultMap, Object lock, boolean isPassenger) {
		this.resultMap = resultMap;
		this.lock = lock;
		boolean ret = true;

		// Several route ids may be joined with "@"; each begins with a three-character source
		// prefix.
		String[] routeIds = routeId.split("@");
		
		
		for (String rId : routeIds)
		{
			try
			{
				// Ids shorter than three characters throw here and count as a failed route.
				String prefix = rId.substring(0, 3);
				String id = rId.substring(3);
				String url;
				{

					String myHost = lookupValue("kin", "1")+"yy*apizz*routezz*"+id+"zz*estimate";
					url = buildHttpUrl(myHost);
				}
				int retryNum = readFirstInt("kin", "1");
				int sleepAfterFail = readSecondInt("kin", "1");
				int sleepSkip = 1;
				// Passenger calls keep the default retry settings; other calls use the fourth
				// value as the retry count unless it is zero.
				if(!isPassenger){
					int overrideNum = readFourthInt("kin", "1");
					if(overrideNum != 0)
						retryNum = overrideNum;
					sleepSkip = readThirdIntOrOne("kin", "1");
				}
				

				ArrayList sl = ReadStopInfo.getStopInfoByRouteId(rId);

				String html = findValueAtIndex(url, refererUrl, "GET", retryNum, sleepAfterFail, sleepSkip);
				if (html == null){
					if (BusDataFetcher.debug)
					{
						System.err.println("download fail: " + url);
					}
					// A failed download ends the whole call, skipping any later route ids.
					return false;
				}
					
				JSONArray json = new JSONArray(html);
				if(BusDataFetcher.debug){
					System.out.println(json);
				}
				int minSequenceNo = 99999;
				ArrayList goBackList = new ArrayList();
				int goBackCount0 = 0;
				int goBackCount1 = 0;
				for(Iterator iter = sl.iterator(); iter.hasNext();){
					StopInfo si = (StopInfo)iter.next();
					if(si.sequenceNo < minSequenceNo && si.goBack.equals("1"))
						minSequenceNo = si.sequenceNo;
					if(si.goBack.equals("0") && !goBackList.contains("0"))
						goBackList.add("0");
					if(si.goBack.equals("1") && !goBackList.contains("1"))
						goBackList.add("1");
					if(si.goBack.equals("0"))
						goBackCount0++;
					if(si.goBack.equals("1"))
						goBackCount1++;

				}
				// the service must return one entry per stop of both directions
				if(json.length() != goBackCount0 + goBackCount1 )
					return false;

				ArrayList estimateList = new ArrayList();
				HashMap plateNumbers = new HashMap();
				
				boolean needClear = true;
				for(int y=0;y<json.length();y++){
					JSONObject j = json.getJSONObject(y);
					j.getString("StopId"); 
					int sequenceNo = j.getInt("SeqNo");
					String etimestr = j.getString("ComeTime");
					String goBack = "0";
					try	{
						// The service's GoBack is 1-based; subtracting 1 gives the "0"/"1" used by
						// StopInfo, and a missing field leaves direction "0".
						goBack =  j.getInt("GoBack" ) - 1 +"";
					}
					catch(Exception ex){
					}
					Integer value = null; 
					try	{
						value = j.getInt("Value"); 
					}
					catch(Exception ex){
					}
					int etime2;
					if(value!=null){
						// Minutes become seconds, e.g. 3 gives 180; a missing value gives -1.
						if(value>=0)
							etime2 = value * 60;
						else
							etime2 = -1;
						// negative values are status codes and are kept as they are
						if(value==-3)
							etime2 = -3;
						else if(value==-2)
							etime2 = -2;
						else if(value==-4)
							etime2 = -4;
						else if(value==-5)
							etime2 = -5;
					}
					else
						etime2 = -1;
					String carId = "";
					try	{
						carId = j.getString("CarId");
					}
					catch(Exception ex){
					}
					// A car id is kept only when there is a non-negative minute estimate.
					if(!carId.isEmpty() && (value==null || value <0)){
						carId = "";
					}
					// -98 marks a stop with no estimate but with a come-time text to show instead.
					if(etime2==-1 && !etimestr.isEmpty())
						etime2 = -98;


					// Back-direction sequence numbers from the service restart at 1, so they are
					// shifted onto the stop list's numbering: if the lowest back-direction stop is
					// 20, SeqNo 1 becomes 20.
					if(goBack.equals("1"))
						sequenceNo += (minSequenceNo-1);

					String stopIdAndGoBack = findStopIdBySequence(sl, "" + goBack, sequenceNo);

					String ComeCarId = j.getString("ComeCarId");
					
					String multipleTripETimeInfo = "";	
					try {	
						 multipleTripETimeInfo = buildStopList(prefix + stopIdAndGoBack, plateNumbers, j, ComeCarId, etimestr, carId, "" + value, "ESTs", "CarId", "est", false);
					}
					catch(Exception ex){
					}

					// Old estimates are cleared only once a first entry has been read, so a
					// response with no entries keeps the previous data.
					if (needClear){
						EstimateTimeInfo.clear(rId);
						needClear = false;
					}
					if(stopIdAndGoBack != null)
					{
						EstimateItem ei = new EstimateItem(stopIdAndGoBack, etime2, etimestr, carId, "", sequenceNo);
						if(multipleTripETimeInfo!=null && !multipleTripETimeInfo.isEmpty())
							ei.multipleTripInfo = multipleTripETimeInfo;
						estimateList.add(ei);
					}
				}
				storeEstimateList(rId, estimateList);

			} catch (Exception e)
			{
				// A parse failure only marks the result as failed; the loop goes on and this route
				// is still marked as seen.
				ret = false;
			}
			markStopSeen(rId);			
		}
		return ret;
	}

	public boolean fetchTchEstimates(String routeId, String refererUrl, HashMap resultMap, Object lock, boolean showPlateNo, boolean ignoreStatusHandling, ArrayList busLocationList, HashMap estimatePlateNumbers) {
		// Only a normal estimate run adopts the caller's map and lock; status-only and
		// bus-location runs leave the instance fields as they were.
		if(!ignoreStatusHandling && busLocationList==null){
			this.resultMap = resultMap;
			this.lock = lock;
		}
		boolean ret = true;

		
		if(debug)
			System.out.println("TCH6 Process RouteID:"+routeId);
		// with more than one known plate number, try the combined lookup first
		if(estimatePlateNumbers != null && estimatePlateNumbers.size() > 1 && scrapePlateNumbers("tch", estimatePlateNumbers, resultMap, lock, showPlateNo))
			return true;

		ReadBusInfoDB.log("TCH6 Process Using Single Route:"+routeId);

		String[] rIds = routeId.split("@");
		for (String rId : rIds)
		{
			try
			{
				String prefix = rId.substring(0, 3);
				String id = rId.substring(3);
				
				ArrayList sl = ReadStopInfo.getStopInfoByRouteId(rId);

				String myHost = lookupValue("tch", "5")+StringDecoder.decode("ENypyc*wexblubsvybyq*lgkrxakpuhnqtll");
				String url = buildHttpUrl(myHost);

				String postBodyStr = "{\"operationName\":\"QUERY_DYNAMIC_ROUTE_DATA\",\"variables\":{\"routeId\":" + id
						+ ",\"lang\":\"zh\"},\"query\":\"query QUERY_DYNAMIC_ROUTE_DATA($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    estimateTimes {\\n      ...estimateTimesInfoFragment\\n      __typename\\n    }\\n    buses {\\n      ...busesFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment estimateTimesInfoFragment on EstimateTimeConnection {\\n  edges {\\n    node {\\n      id\\n      sid\\n      comeTime\\n      goBack\\n      isOperationDay\\n      isSuspended\\n      isConstruction\\n      isEvent\\n      etas {\\n        isLast\\n        busId\\n        etaTime\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment busesFragment on RouteBusConnection {\\n  edges {\\n    goBack\\n    node {\\n      id\\n      lat\\n      lon\\n      azimuth\\n      type\\n      driverId\\n      dataTime\\n      status\\n      provider {\\n        id\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";
				if(BusDataFetcher.debug)
					System.out.println(postBodyStr);

				int retryNum = readFirstInt("tch", "5");
				int sleepAfterFail = readSecondInt("tch", "5");
				int sleepSkip = 3;
				if(!showPlateNo){
					int overrideNum = readFourthInt("tch", "5");
					if(overrideNum != 0)
						retryNum = overrideNum;
					sleepSkip = readThirdIntOrOne("tch", "5");
				}
			
				String html = requestUrl(url, "", "POST", retryNum, sleepAfterFail, sleepSkip, postBodyStr, true, "application/json");
				if (html == null)
				{
					if (BusDataFetcher.debug)
					{
						System.err.println("download fail: " + url);
					}
					return false;
				}
				JSONObject json = new JSONObject(html);
				if(BusDataFetcher.debug)
					System.out.println(json);

				String cat = "estimateTimes";
				// With a location list the "buses" edges are read instead of the estimate times.
				if(busLocationList != null)
					cat = "buses";

				JSONArray jsonList = null;
				try	{
					jsonList = json.getJSONObject("data").getJSONObject("route").getJSONObject(cat).getJSONArray("edges");
				}
				catch(Exception ex){
				}					
				if (jsonList == null) {
					return false;
				}
				if(!ignoreStatusHandling && busLocationList==null){
					EstimateTimeInfo.clear(rId);	
				}
				ArrayList estimateList = new ArrayList();
				HashMap estimatePlateNumbersN = new HashMap();
				HashMap estimateMap = new HashMap();
				int count = 1;
				for(int y=0;y<jsonList.length();y++){
					JSONObject j2 = jsonList.getJSONObject(y).getJSONObject("node");
					if(busLocationList != null){
						try	{
							String lisBusId = j2.getString("id");
							double lat = j2.getDouble("lat");
							double lon = j2.getDouble("lon");
							// For buses the direction sits on the edge, not on the node.
							int goBack = Integer.parseInt(jsonList.getJSONObject(y).get("goBack").toString()) - 1;
							String azimuth = j2.get("azimuth").toString();
							busLocationList.add(new BusLocationInfo(lisBusId, lat, lon, goBack, "0", azimuth));
						}
						catch(Exception ex){
						}
						continue;
					}
					int goBack = 0;
					try	{
						goBack = j2.getInt("goBack") - 1;
					}
					catch(Exception ex){
					}					
					
					String sid = "" ;
					try	{
						sid= j2.get("sid").toString();
					}
					catch(Exception ex){
					}
					String nextId = "";
					String nextEtime = null;
					try	{
						JSONArray list = j2.getJSONArray("etas");
						if(list.length()>0){
							JSONObject j3 = list.getJSONObject(0);
							nextId = j3.getString("busId");
							nextEtime = j3.get("etaTime").toString();
						}
					}
					catch(Exception ex){
					}
	
					String comeTime = j2.getString("comeTime");
					int time = -1;
					try	{
						// A suspended stop gets -3 and an empty come time only while printing is
						// enabled.
						if(j2.getBoolean("isSuspended") && printEnabled){
							time = -3;
							comeTime = "";
						}
						else
							time = -1;
						// the operation day is only checked when the stop is not suspended
						if(time==-1 && !j2.getBoolean("isOperationDay"))
							time = -4;
					}
					catch(Exception ex){
					}
					String ets;	
					try {
						ets = buildStopList(prefix + sid, estimatePlateNumbersN, j2, "", comeTime, nextId, nextEtime, "etas", "busId", "etaTime", false);
					}
					catch(Exception ex){
						ets = "";
					}
					// org.json turns a JSON null into the text "null", which is treated as no
					// estimate.
					if(nextEtime!=null && !nextEtime.equals("null") && !nextEtime.isEmpty()){
						try	{
							time =  Integer.parseInt(nextEtime);
						}
						catch(Exception ex){
						}
						// Only positive minutes become seconds; 0 and status codes stay as they
						// are.
						if(time>0)
							time = time * 60;
					}
					else if(comeTime!=null && !comeTime.isEmpty())
						time = -98;

					String busId = nextId == null ? "" : nextId;
					String key = prefix + sid + "_" + goBack;

					containsStopId(sl, key);	
					estimateMap.put(key, ets);

					// move the plate number from the stop id to the stop id with direction
					String lastBusId = (String) estimatePlateNumbersN.get(prefix + sid);
					if (lastBusId != null)
					{
						estimatePlateNumbersN.put(key, lastBusId);
						estimatePlateNumbersN.remove(prefix + sid);
					}
					EstimateItem ei = new EstimateItem(key, time, comeTime, busId, "", count);
					ei.multipleTripInfo = ets;
					estimateList.add(ei);
					count++;
				}
				
				// Bus-location runs return after the first route id.
				if(busLocationList != null)
					return true;
				
				if(!ignoreStatusHandling){
					insertEstimates(rId, estimateList, false, false, true);	
				}
				storeResult (rId, estimateMap);	
				EstimateTimeInfo.clearEstimatePlateNum(rId);
				EstimateTimeInfo.setEstimatePlateNum(rId, estimatePlateNumbersN);

			} catch (Exception e)
			{
				e.printStackTrace();
				ret = false;
			}
			if(!ignoreStatusHandling && this.lock != null && this.resultMap != null)
			{
				markStopSeen(rId);
			}					
		}
		return ret;
	}

	public boolean fetchNtpEstimates(String routeId, HashMap resultMap, Object lock) {
		this.resultMap = resultMap;
		this.lock = lock;
		boolean ret = false;

		String prefix = routeId.substring(0, 3);
		{
			String html = null;
			// At most two attempts, each first checking the HTTP cache.
			for (int x = 2;x > 0;x--){
				String url = "";
				if (prefix.equals("ntp"))
				{
					url = UrlHelper.getUrlPrefix(1) + "data.ntpc.gov.tw/api/datasets/07F7CCB3-ED00-43C4-966D-08E9DAB24E95/csv/zip";
				}
				ReadBusInfoDB.log("Downloading ..."+url);
				html = HttpCache.getHtml(url);
				if(html==null)
				{
					// not cached: download the zip and read the first extracted file
					try{
						if (BusDataFetcher.debug)
						{
							System.out.println("Downloading "+url);
						}	
						String des = DownloadEstimateTime.tmpDownloadFolder+"/"+"ntpestimatetime.zip";
						String extraFolderPath = DownloadEstimateTime.tmpDownloadFolder+"/"+ "ntp31";
						
						boolean succ = BusDataConfig.download(url, des, 0);
						if (succ)
						{
							FileUtil.delete(extraFolderPath, true);
							ZipUtil.unzip(des, extraFolderPath);
							File[] lst = (new File(extraFolderPath)).listFiles();
							// An empty archive ends the call with false, without a second attempt.
							if(lst.length == 0)
								return ret;
							html = FileUtil.read(lst[0].getAbsolutePath(), "UTF-8");
							if (html != null)
								HttpCache.putHtml(url, html);
						}

					}catch(Exception ex){
						html = null;
					}					
					
				}
				if(html != null)
					break;
			}
			
			if(html == null)
				return ret;
			
		
			String[] rIds = routeId.split("@");
			for (String curRouteId : rIds)
			{
				try{
					boolean needClear = true; 
					String cliptRouteId = curRouteId.substring(3);
					ArrayList sl = ReadStopInfo.getStopInfoByRouteId(curRouteId);				
					String[] lines = html.split("\n");
					// the first line is the csv header
					for(int x = 1;x<lines.length; x++){
						String[] arrs = lines[x].replace("\"", "").split(",");
						String rd  = arrs[0];
						String goBack = arrs[1];
						String stopId = arrs[2];
						if(!rd.equals(cliptRouteId)){
							continue;
						}
						// Rows are attached to the first stop whose id starts with the prefix,
						// direction and "_".
						String stopIdAndGoBack = findStopIdByPrefix(sl, prefix + goBack + "_");
						if(stopIdAndGoBack == null)
							continue;
						int sequence = -1;
						try	{
							// A non-numeric stop number gives sequence -1.
							sequence = Integer.parseInt(stopId);
						}
						catch(Exception ex){
						}					

						if(needClear){
							EstimateTimeInfo.clear(curRouteId);
							needClear = false;
						}
						
						EstimateTimeInfo.insertLondonEstimateTime(curRouteId, stopIdAndGoBack, "", "", "", sequence, null);
						ret = true;						
					}
				}catch(Exception ex){
					ret = false;
				}
				// A route is marked as seen only when it produced a row.
				if(ret)
					markStopSeen(curRouteId);
			}
		}
		return ret;
	}
}
