package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Batches route requests of one type into one download, and skips a batch string already started
 * within the last 6 seconds.
 */
public class BusDataFetcher {

	public static final String byteOrderMark = "\uFEFF";
	public static boolean debug;

	static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern minutesPattern = Pattern.compile("(\\d+)分");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	
	static HashMap cache = new HashMap();
	public static Long cacheTime = null;
	
	/**
	 * Maps a joined batch string to the time its processing started. Read and written only while
	 * holding batchLock.
	 */
	public static HashMap batchTimes = new HashMap();
	public static Object batchLock = new Object();
	/**
	 * A comma list of types that may be batched. It can also hold "usemotc=1", "<batchType>motc"
	 * or "<batchType>host", which route batches to the batch downloaders.
	 */
	public static String codeNames = "tch,ksn,tao,tch1,ksn1,tao1,int,hsn,hsc,yil,yun,chc,cyi,cyc,nan,mia,hua,tai,pin,tan,kin,kee,tpe,ntp";
	public static HashMap batchSizes = new HashMap();
	
	public boolean running = false;
	public String lastMessage = "";
	public HashMap resultMap = new HashMap();
	public Object lock = new Object();
	
	public boolean processBatch(String type, HashMap queries, HashMap resultMap, Object lock, boolean downloadTimeout, String companyCode){
		String batchType = type;
		if (companyCode != null)
			batchType = type + companyCode;
		// Membership is a substring test on the whole list, so "tch" passes both as itself and
		// inside "tch1".
		if (!codeNames.contains(batchType))
			return false;

		boolean isLocal = false;
		if (codeNames.contains("usemotc=1"))
			isLocal = true;
		if (codeNames.contains(batchType + "motc"))
			isLocal = true;
		if (codeNames.contains(batchType + "host"))
			isLocal = true;
		
		StringBuilder sameBatch = new StringBuilder();
		HashSet sameBatchRouteIds = new HashSet();
		// Each matching value is one "routeId&stopId&goBack" entry. The entries are joined with
		// "@" in key order, and the keys are kept separately.
		for (String key : (Set<String>) queries.keySet()){
			if (!key.startsWith(type))
				continue;
			String routeId = (String) queries.get(key);
			if (!sameBatch.toString().isEmpty())
				sameBatch.append("@");
			sameBatch.append(routeId);
			sameBatchRouteIds.add(key);
		}
		
		Integer minBatchSize = 2;
		if (batchSizes != null)
			minBatchSize = (Integer) batchSizes.get(batchType);
		if (minBatchSize == null)
			minBatchSize = 2;
		
		// Returning false with too few keys (default 2) lets the caller handle the queries one by
		// one.
		if (sameBatchRouteIds.size() < minBatchSize)
			return false;
		
		String sameBatchStr = sameBatch.toString();
		if (sameBatchStr.isEmpty())
			return false;

		boolean sameBatchProcessed = false;
		String stationJson = null;
		synchronized (batchLock) {
			Date lastTime = (Date) batchTimes.get(sameBatchStr);
			if (lastTime != null){
				long diff = (new Date()).getTime() - lastTime.getTime();
				// Example: if the same batch string was stamped 5000 ms ago, this call returns
				// true without downloading.
				if (diff < 6000){
					sameBatchProcessed = true;
					if (debug)
						System.out.println("sameBatch been processed: " + diff + " " + sameBatchStr);
				}
			}
			
			if (!sameBatchProcessed){
				// The stamp is set before downloading, so a concurrent caller with the same batch
				// is skipped while this one runs.
				batchTimes.put(sameBatchStr, new Date()); // set batch process time
			}

			if (!isLocal && companyCode==null && (type.equals("tch") || type.equals("tao") || type.equals("ksn"))){
				stationJson = buildStationJson(sameBatchStr);
				if (stationJson == null){
					// Each rejection below removes the stamp, so a later retry of this batch is
					// not taken for a duplicate.
					batchTimes.remove(sameBatchStr);
					return false;
				}
			}
			
			if (!isLocal && companyCode==null && (type.equals("kee") || type.equals("tan"))){
				HashSet stopNames = parseStopNames(sameBatchStr);
				// Batching goes ahead only when fewer stop names are parsed than there are keys.
				// Example: 3 keys over 3 names falls back.
				if (stopNames.size() >= sameBatchRouteIds.size()){
					String msg = "no process batch: kee/tan stopname list size >= routeId size: " + stopNames + "," + sameBatchStr;
					ReadBusInfoDB.log(msg);
					if (debug)
						System.out.println(msg);
					batchTimes.remove(sameBatchStr);
					return false;
				}
			}

			if (!isLocal && companyCode==null && (type.equals("tpe") || type.equals("ntp"))){
				HashSet stopIds = parseStationIds(sameBatchStr);
				if (stopIds.size() >= sameBatchRouteIds.size()){
					String msg = "no process batch: tpe/ntp stopid list size >= routeId size: " + stopIds + "," + sameBatchStr;
					ReadBusInfoDB.log(msg);
					if (debug)
						System.out.println(msg);
					batchTimes.remove(sameBatchStr);
					return false;
				}
			}
		}
		
		if (sameBatchProcessed){
			if (debug)
				System.out.println("SameBatch the same not processed!!");
			// True tells the caller the batch counts as handled by the earlier run.
			return true;
		}
		
		if (debug)
			System.out.println("Process sameBatch:" + sameBatchStr);
		ReadBusInfoDB.log("Processing sameBatch:" + sameBatchStr);

		// these types, and company code 1 of kin/tch/tao/ksn, go through the batch downloaders
		if (isLocal ||
				(
				type.equals("int") ||
				type.equals("tai") ||
				type.equals("hua") ||
				type.equals("yil") ||
				type.equals("nan") ||
				type.equals("chc") ||
				type.equals("cyc") ||
				type.equals("cyi") ||
				type.equals("yun") ||
				type.equals("mia") ||
				type.equals("hsn") ||
				type.equals("hsc") ||
				(companyCode!=null && companyCode.equals("1") && type.equals("kin")) ||
				(companyCode!=null && companyCode.equals("1") && type.equals("tch")) ||
				(companyCode!=null && companyCode.equals("1") && type.equals("tao")) ||
				(companyCode!=null && companyCode.equals("1") && type.equals("ksn")) ||
				type.equals("pin")
				) 
				){
			StringBuilder sameBatchOnlyRouteIdStr = new StringBuilder();
			// The downloaders receive the query keys, not the "&" entries.
			for (String routeId: (HashSet<String>) sameBatchRouteIds){
				if (!sameBatchOnlyRouteIdStr.toString().isEmpty())
					sameBatchOnlyRouteIdStr.append("@");
				sameBatchOnlyRouteIdStr.append(routeId);
			}

			ReadBusInfoDB.log(codeNames);
			if (codeNames.contains(batchType + "host")){ // use host server
				ReadBusInfoDB.log("Download SameBatch from HostServer" + sameBatchOnlyRouteIdStr);
				HostServerDownloader h = new HostServerDownloader();
				boolean result = h.downloadBatch(sameBatchOnlyRouteIdStr.toString(), resultMap, lock, 2, 1);
				return result;
			}
			else {
				BatchDownloader h = new BatchDownloader();
				h.debug = debug;
				return h.downloadBatch(sameBatchOnlyRouteIdStr.toString(), "", resultMap, lock, 1);
			}
		}
		else if (companyCode == null && type.equals("kee")){
			return fetchEstimates(sameBatchStr, resultMap, lock, downloadTimeout);
		}
		else if (companyCode == null && type.equals("tan")){
			return fetchTanEstimates(sameBatchStr, resultMap, lock, downloadTimeout);
		}
		else if (companyCode == null && (type.equals("tpe") || type.equals("ntp"))){
			return fetchStationBatch(sameBatchStr, resultMap, lock);
		}
		else if (companyCode == null && (type.equals("tch") || type.equals("tao") || type.equals("ksn"))){
			// The fields are kept so that markStopSeen can reach the caller's map and lock.
			this.resultMap = resultMap;
			this.lock = lock;
			
			JSONArray edges = null;
			try {
				String taoUrl = "";
				String lang = "zh";
				int connectTimeout = 0, readTimeout = 0, retry = 0, isApp = 0;
				
				// The first entry's three-letter prefix picks the endpoint and timeout settings.
				String prefix = sameBatchStr.substring(0, 3);
				if (prefix.equals("tch")){
					taoUrl = lookupValue("tch", "5") + StringDecoder.decode("ENytyk*denbcursyyhyc*tgurtagpvhiqclo");
					taoUrl = this.buildHttpUrl(taoUrl);
					connectTimeout = this.readFirstInt("tch", "5");
					readTimeout = this.readSecondInt("tch", "5");
					
					// Under a download timeout, the retry count is fixed at 2 and the base connect
					// timeout is kept. Otherwise a nonzero fourth value replaces the connect
					// timeout, and retries come from the third.
					if (downloadTimeout){
						retry = 2;
					}
					else {
						int val = this.readFourthInt("tch", "5");
						if (val != 0)
							connectTimeout = val;
						retry = this.readThirdIntOrOne("tch", "5");
					}
				}
				else if (prefix.equals("tao")){
					taoUrl = lookupValue("tao", "6") + StringDecoder.decode("ENytyk*denbcursyyhyc*tgurtagpvhiqclo");
					taoUrl = this.buildHttpUrl(taoUrl);
					connectTimeout = this.readFirstInt("tao", "6");
					readTimeout = this.readSecondInt("tao", "6");
					
					if (downloadTimeout){
						retry = 2;
					}
					else {
						int val = this.readFourthInt("tao", "6");
						if (val != 0)
							connectTimeout = val;
						retry = this.readThirdIntOrOne("tao", "6");
					}
				}
				else if (prefix.equals("ksn")){
					taoUrl = lookupValue("ksn", "5") + StringDecoder.decode("ENybys*hicbgugsqybyq*igkrvajpthnqfli");
					taoUrl = this.buildHttpUrl(taoUrl);
					connectTimeout = this.readFirstInt("ksn", "5");
					readTimeout = this.readSecondInt("ksn", "5");
					
					if (downloadTimeout){
						retry = 2;
					}
					else {
						int val = this.readFourthInt("ksn", "5");
						if (val != 0)
							connectTimeout = val;
						retry = this.readThirdIntOrOne("ksn", "5");
					}
				}
				else
					return false;
				
				// stationJson is non-null here, because this branch needs the same conditions
				// under which it was built and checked above.
				String requestBody = "{\"operationName\":\"QUERY_PASSED_ROUTES_ESTIMATE_TIMES\",\"variables\":{\"lang\":\""+lang+"\",\"targets\":"+stationJson+"},\"query\":\"query QUERY_PASSED_ROUTES_ESTIMATE_TIMES($targets: [EstimateStationInput!]!) {\\n  stationEstimates(targets: $targets) {\\n    ...estimateTimesFragment\\n    __typename\\n  }\\n}\\n\\nfragment estimateTimesFragment on StationEstimateConnection {\\n  edges {\\n    node {\\n      id\\n   sid\\n  xno\\n   goBack\\n      comeTime\\n      isSuspended\\n      isConstruction\\n      isEvent\\n      isOperationDay\\n      etas {\\n        etaTime\\n        isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";
				
				if (debug)
					System.out.println(requestBody);
				
				ReadBusInfoDB.log(requestBody);
				// ksn is requested as non-app, tch and tao as app.
				isApp = (!prefix.equals("ksn")) ? 1 : 0;
				String jsonStr = this.requestUrl(taoUrl, "", "POST", connectTimeout, readTimeout, retry, requestBody, (isApp != 0), "application/json");
				boolean success = jsonStr != null;
				
				if (!success){
					if (debug)
						System.err.println("download fail: " + taoUrl);
					return false;
				}
				JSONObject json = new JSONObject(jsonStr);
				
				if (debug)
					System.out.println(json);
				
				try {
					JSONObject data = json.getJSONObject("data");
					JSONObject stationEstimates = data.getJSONObject("stationEstimates");
					edges = stationEstimates.getJSONArray("edges");
				}
				catch (Exception e){
					e.printStackTrace();
					edges = null;
				}

				// If an exception escapes this block, edges stays null, every entry below fails,
				// and the method returns false.
				if (edges == null)
					return false;
			}
			catch (Exception e){
			}
			
			HashSet parsedBusIdSids = new HashSet();
			boolean result = true;
			for (String batch: sameBatchStr.split("@")){
				try {
					String[] batchs = batch.split("&");
					String routeId = batchs[0];
					String prefix = routeId.substring(0, 3);
					String xno = routeId.substring(3);

					String stopId = batchs[1];
					String strSid = stopId.split("_")[0].substring(3);
					String bsgollbackstr = batchs[2];

					// A route's old estimates are cleared once, even when several of its stops
					// share the batch.
					if (!parsedBusIdSids.contains(routeId)){
						EstimateTimeInfo.clear(routeId);
						parsedBusIdSids.add(routeId);
					}
					
					ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
					int count = 1;
					ArrayList inserts = new ArrayList();
					HashMap etaMap = new HashMap();
					// a failure on any edge stops this route's processing
					for (int i = 0; i < edges.length(); i++){
						JSONObject f = edges.getJSONObject(i);
						JSONObject node = f.getJSONObject("node");
						
						int bsgoBack = 0;
						// The service's goBack is one higher than the entry's direction field.
						// Example: goBack 2 matches "1".
						try { bsgoBack = node.getInt("goBack") - 1; } catch (Exception e){}
						String bsgollbackstr1 = bsgoBack + "";
						
						String sid = "";
						try {
							sid = node.get("sid").toString();
						}
						catch (Exception e){}
						
						// An edge belongs to this entry only when route number, stop id and
						// direction all match.
						if (node.get("xno").toString().equals(xno) && sid.equals(strSid) && bsgollbackstr1.equals(bsgollbackstr)){

							int eti = -1;
							String comeTime = "";
							try { comeTime = node.getString("comeTime"); } catch (Exception e){}
							
							Boolean isSuspended = null;
							try { isSuspended = node.getBoolean("isSuspended"); } catch (Exception e){}
							
							String et = null;
							JSONArray etas = node.getJSONArray("etas");
							if (etas.length() > 0){
								JSONObject eta = etas.getJSONObject(0);
								et = eta.get("etaTime").toString();
								Boolean el = eta.getBoolean("isLast");
								// -3 is used when the first eta is the last one, and below for a
								// suspended stop with no eta and no come time.
								if (el)
									et = "-3";									
							}
							if (et == null && comeTime.isEmpty() && isSuspended != null && isSuspended){
								et = "-3";
							}
							
							// With no eta, the result is -1 if there is no come time, or -98 if a
							// come time is given.
							if (et == null || et.equals("null") || et.isEmpty()){
								if (comeTime == null || comeTime.isEmpty())
									eti = -1;
								else
									eti = -98;
							}
							else {
								try { eti = Integer.parseInt(et);} catch (Exception e){}
								// Minutes become seconds, for example 5 gives 300. Zero and
								// negative codes pass through unchanged.
								if (eti > 0)
									eti = eti * 60;
							}
							
							// Example: prefix "tch", sid "123", direction 0 gives "tch123_0". For
							// ksn it is replaced by the matching stop's id when one is found.
							String registerid = prefix + sid + "_" + bsgoBack;
							
							if (prefix.equals("ksn")){
								StopInfo stopInfo = findStopByGoBackAndPrefix(stops, bsgollbackstr1, registerid);
								if (stopInfo != null)
									registerid = stopInfo.stopId;
							}
							
							String route_id = (String) etaMap.get(prefix + sid);
							if (route_id != null){
								etaMap.put(registerid, route_id);
								etaMap.remove(prefix + sid);
							}
							
							// count numbers the matched edges from 1 in response order.
							EstimateItem item = new EstimateItem(registerid, eti, comeTime, "", "", count);
							item.remark = "";
							inserts.add(item);
							
							count++;
						}
					}

					if (inserts.size() > 0)
						insertEstimates(routeId, inserts, false, false, true);

					if (this.lock != null && this.resultMap != null){
						markStopSeen(routeId);
					}
				}
				catch (Exception e){
					e.printStackTrace();
					result = false;
				}
			}
			
			return result;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns true if at least one stop estimate was written. When busLocations is given, it only
	 * fills bus positions and returns true.
	 */
	public boolean parseStopAndBusJson(ArrayList stops, String bus_id, String jsonStr, ArrayList busLocations){
		boolean result = false;
		
		try {
			JSONObject json = new JSONObject(jsonStr);
			JSONArray stopArray = json.getJSONArray("Stop");
			JSONArray busArray = json.getJSONArray("Bus");
	
			HashMap stopBuses = new HashMap();
			// a failure on any bus ends the bus list, stops are still processed
			try {
				for (int i = 0; i < busArray.length(); i++){
					JSONObject busJson = busArray.getJSONObject(i);
					String busd1 = busJson.getString("a1");
					String busd2 = busJson.getString("a2");
	
					String[] bupdata1 = busd1.split(",");
					String[] bupdata2 = busd2.split(",");
					
					// A bus is skipped when field 3 of either record is "2" or field 4 is "99".
					if (bupdata1[3].equals("2") || bupdata1[4].equals("99") || bupdata2[3].equals("2") || bupdata2[4].equals("99"))
						continue;
	
					StopInfo stopInfo = findStopByXno(stops, bupdata2[7]);
					if (stopInfo == null)
						continue;
					
					String stopId = stopInfo.stopId;
					String busNo = busJson.getString("num");
					String busType = busJson.getString("type");
					// The "@@" prefix marks type-1 buses in the stop text. It is removed before
					// the bus is added to the location list.
					if (busType.equals("1"))
						busNo = "@@" + busNo;
					
					String busStr = (String) stopBuses.get(stopId);
					String prev = busStr != null ? busStr+"\n" : "";
					// Several buses at one stop are joined with newlines.
					stopBuses.put(stopId, prev + busNo);
					
					try {
						// Field 8 is latitude and field 7 is longitude.
						double lat = Double.parseDouble(bupdata1[8]);
						double lon = Double.parseDouble(bupdata1[7]);
						
						if (busLocations != null && busNo != null && !busNo.isEmpty()){
							busNo = busNo.replace("@@", "");
							
							busLocations.add(new BusLocationInfo(busNo, lat, lon, Integer.parseInt(stopInfo.goBack), "0", "0"));
						}
					}
					catch (Exception e){
						
					}
				}
			}
			catch (Exception e){
				
			}

			if (busLocations != null)
				return true;
			
			boolean insertedRouteId = false;
			for (int i = 0; i < stopArray.length(); i++){
				try {
					JSONObject stopJson = stopArray.getJSONObject(i);
					String stopString = stopJson.getString("n1");
					String[] splits = stopString.split(",");
					String stopSeq = splits[1];
					String comeTime = splits[7];
	
					int tick = -1;
					if (comeTime.isEmpty()){
						tick = -1;
					}
					else {
						try { tick = Integer.parseInt(comeTime); } catch (Exception e){}
						if (tick >= 0)
							tick = (int) (Math.floor(tick / 60) * 60); 
					}
					
					if (!insertedRouteId){
						// Old estimates are cleared once, just before the first stop that parses.
						EstimateTimeInfo.clear(bus_id);
						insertedRouteId = true;
					}
					
					StopInfo stopInfo = findStopByXno(stops, stopSeq);
					if (stopInfo != null){
						String stopId = stopInfo.stopId;
						String busStr = (String) stopBuses.get(stopId);
						if (busStr == null)
							busStr = "";
	
						EstimateTimeInfo.insertLondonEstimateTime(bus_id, stopId, busStr, "", "", tick, null);
						
						result = true;
					}					
				}
				catch (Exception e){
					
				}
			}
		}
		catch (Exception e){
			
		}
		
		return result;
	}
	
	/**
	 * On success, maps stopId2 to six "000label_price_0_@" entries. Returns null when the download
	 * fails, and an empty map on any other error.
	 */
	public HashMap fetchFareTable(String routeId, String stopId1, String stopId2, String lang){
		HashMap result = new HashMap();
		
		try {
			String routeIdWithoutPrefix = routeId.substring(3);
			
			String taoUrl = lookupValue("tao", "5") + "yy*NewTaoyuanyy*NewAPIyy*APIyy*Fare_V2.ashx";
			taoUrl = this.buildHttpUrl(taoUrl);
			int connectTimeout = this.readFirstInt("tao", "5");
			int readTimeout = this.readSecondInt("tao", "5");
			
			// The stop ids lose their text after "_" and their three-letter prefix.
			String sid1 = stopId1.split("_")[0].substring(3);
			String sid2 = stopId2.split("_")[0].substring(3);
			
			String url = taoUrl + "?RouteId="+routeIdWithoutPrefix+"&FromStopId="+sid1+"&ToStopId="+sid2;
			
			String jsonStr = this.findValueAtIndex(url, "f.base", "GET", connectTimeout, readTimeout, 1);
			boolean success = jsonStr != null;
			
			if (!success){
				if (debug)
					System.err.println("download fail: " + taoUrl);
				return null;
			}
			JSONObject json = new JSONObject(jsonStr);
			
			String normalPriceCash = json.getInt("full") + "";
			String normalPriceCard = json.getInt("e-full") + "";
			String halfPriceCash = json.getInt("reduced") + "";
			String halfPriceCard = json.getInt("e-reduced") + "";
			String elderPriceCash = json.getInt("senior") + "";
			String elderPriceCard = json.getInt("e-senior") + "";
			
			ArrayList al = new ArrayList();
			// Any lang containing "en" gets English labels. Every other value gets Chinese labels.
			if (lang.toLowerCase().contains("en")){
				al.add("000Cash Full_" + normalPriceCash + "_0_@");
				al.add("000Cash Reduced_" + halfPriceCash + "_0_@");
				al.add("000Cash Senior_" + elderPriceCash + "_0_@");
				al.add("000Card Full_" + normalPriceCard + "_0_@");
				al.add("000Card Reduced_" + halfPriceCard + "_0_@");
				al.add("000Card Senior_" + elderPriceCard + "_0_@");
			}
			else {
				al.add("000投現全票_" + normalPriceCash + "_0_@");
				al.add("000投現半票_" + halfPriceCash + "_0_@");
				al.add("000投現敬老票_" + elderPriceCash + "_0_@");
				al.add("000刷電子票證全票_" + normalPriceCard + "_0_@");
				al.add("000刷電子票證半票_" + halfPriceCard + "_0_@");
				al.add("000刷電子票證敬老票_" + elderPriceCard + "_0_@");
			}
			result.put(stopId2, al);
		}
		catch (Exception e){
		}
		
		return result;
	}
}
