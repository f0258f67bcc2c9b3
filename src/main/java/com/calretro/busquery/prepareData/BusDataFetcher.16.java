package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {
	public static final String UTF8_BOM = "\ufeff";
	static Pattern estimateRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	static Pattern minutePattern = Pattern.compile("(\\d+)\u5206");
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	static HashMap cache = new HashMap();
	
	public static boolean debug = false;
	
	public boolean running = false;
	public String lastMessage = "";
	public HashMap resultMap = new HashMap();
	public Object lock = new Object();
	
	/**
	 * The route may list several ids joined by "@", each starting with a three-character prefix.
	 * When locs is given, only bus positions are gathered and nothing is stored. A failed download
	 * or a missing route array returns false at once, which also skips the rest of the list.
	 */
	public boolean fetchEstimates(String route, String lang, HashMap sequenceMap, Object eLock, boolean isFull, boolean isAutoAttachStopID, ArrayList locs, HashMap batchQuery){
		// Only plain estimate calls rebind resultMap and lock. Location and auto-attach calls keep
		// the instance's existing targets.
		if(!isAutoAttachStopID && locs==null){
			this.resultMap = sequenceMap;
			this.lock = eLock;
		}
		
		// A batch is tried only for two or more entries, using the first three characters of the
		// whole route string as prefix. If the batch returns false, each route is fetched one by
		// one.
		if(batchQuery!=null && batchQuery.size()>1) {
			boolean batchResult = this.processBatch(route.substring(0, 3), batchQuery, sequenceMap, eLock, isFull, "1");
			if(batchResult) {
				return true;
			}
		}
		
		String[] routeArray = route.split("@");
		boolean isSuccess = true;
		for(String route2 : routeArray){
			try{
				String prex = route2.substring(0,3);
				String rid = route2.substring(3);
				ArrayList all = ReadStopInfo.getStopInfoByRouteId(route2);
				ArrayList goBackList = new ArrayList();
				// Smallest sequence number among direction "1" stops, used to shift that
				// direction's feed numbers onto the stop list. If there are no direction "1" stops
				// it stays 99999.
				int startSeqNo = 99999;
				for(int i=0 ;i<all.size();i++){
					StopInfo si = (StopInfo)all.get(i);
					if(si.sequenceNo < startSeqNo && si.goBack.equals("1")){
						startSeqNo = si.sequenceNo;
					}
					if(si.goBack.equals("0") && !goBackList.contains("0")){
						goBackList.add("0");
					}
					if(si.goBack.equals("1") && !goBackList.contains("1")){
						goBackList.add("1");
					}
					if(si.goBack.equals("0")){
						
					}
					if(si.goBack.equals("1")){
						
					}
				}
				
				String url = "";
				int cTimeOut =0;
				int rTimeOut =0;
				int c = 1;
				if(prex.equals("kin")){
					url = decodeAddress(String.valueOf(getHandlerUrl("kin", "1")) + "yy*apizz*routezz*" + rid + "zz*estimate");
					cTimeOut = getConnectTimeOut("kin", "1");
					rTimeOut = getReadTimeOut("kin", "1");
					if (!isFull) {
						int cTimeOutFull = getConnectTimeOutFull("kin", "1");
						if (cTimeOutFull != 0) {
							cTimeOut = cTimeOutFull;
						}
						c = getRetryTimeOutFull("kin", "1");
					}					
				}else if(prex.equals("tao")){
					url = decodeAddress(String.valueOf(getHandlerUrl("tao", "1")) + "yy*OPD-iozz*bus4zz*GetEstimateTime.json?routeIds" + LondonStopArrivalFetcher.getParamSuffix() + "=" + rid);
					new Date();
					cTimeOut = getConnectTimeOut("tao", "1");
					rTimeOut = getReadTimeOut("tao", "1");
					if (!isFull) {
						int cTimeOutFull = getConnectTimeOutFull("tao", "1");
						if (cTimeOutFull != 0) {
							cTimeOut = cTimeOutFull;
						}
						c = getRetryTimeOutFull("tao", "1");
					}
				}else if(prex.equals("ksn")){
					url = decodeAddress(String.valueOf(getHandlerUrl("ksn", "1")) + "yy*xmlbuszz*GetEstimateTime.json?routeIds" + LondonStopArrivalFetcher.getParamSuffix() + "=" + rid);
					new Date();
					cTimeOut = getConnectTimeOut("ksn", "1");
					rTimeOut = getReadTimeOut("ksn", "1");
					if (!isFull) {
						int cTimeOutFull = getConnectTimeOutFull("ksn", "1");
						if (cTimeOutFull != 0) {
							cTimeOut = cTimeOutFull;
						}
						c = getRetryTimeOutFull("ksn", "1");
					}
				}else if(prex.equals("tch")){
					
					url = decodeAddress(String.valueOf(getHandlerUrl("tch", "1")) + "zz*cmsyy*apiyy*routeyy*"+LondonStopArrivalFetcher.getParamSuffix()+ rid + "zz*estimate");
					cTimeOut = getConnectTimeOut("tch", "1");
					rTimeOut = getReadTimeOut("tch", "1");
					if (!isFull) {
						int cTimeOutFull = getConnectTimeOutFull("tch", "1");
						if (cTimeOutFull != 0) {
							cTimeOut = cTimeOutFull;
						}
						c = getRetryTimeOutFull("tch", "1");
					}		
				}

				// The read timeout is capped at 3000 ms whatever the configuration says.
				if(rTimeOut>3000){
					rTimeOut = 3000;
				}
				
				String result = this.findValueAtIndex(url, lang, "GET", cTimeOut, rTimeOut , c);

				if(result==null){
					if(BusDataFetcher.debug){
						System.err.println("download fail: "+url);
					}
					return false;
				}
				
				JSONObject jo = null;
				JSONArray ja = null;
				// tch and kin answer with a bare array, the others with an object keyed by route id
				if(prex.equals("tch") || prex.equals("kin")) {
					ja = new JSONArray(result);
				} else {
					jo = new JSONObject(result);
					if(BusDataFetcher.debug){
						System.out.println(jo);
					}
					try{
						ja = jo.getJSONArray(rid);
					}catch(Exception ex){
					}
					if(ja==null){
						return false;
					}
				}
				
				// Old estimates are cleared only after the response has parsed, so a failed
				// download leaves the previous ones in place.
				if(!isAutoAttachStopID && locs==null){
					EstimateTimeInfo.clear(route2);
				}
				ArrayList ei_list = new ArrayList();
				HashMap stopEsmation = new HashMap<String, String>();
				HashMap stopMsg = new HashMap<String, String>();
				HashSet finishedCarIdSet = new HashSet();
				for(int i=0;i<ja.length();i++){
					JSONObject eReult = ja.getJSONObject(i);
					
					String stopName = "";
					try {
						stopName = eReult.getString("StopName");
					} catch(Exception ex) {
						
					}

					int goBack = 0;
					try {
						// GoBack arrives 1-based and is shifted to 0/1. If it is missing, the
						// direction is 0.
						goBack = eReult.getInt("GoBack")-1;
					} catch(Exception ex) {
						
					}					
					
					double lat = 0;
					double lng = 0;
					String carId = "";
					String comeTime = "";
					String etaResult = "";
					int seqNo = 0;
					int eta = -1;
					// The id keeps the prefix, so a missing StopId/SID leaves just the prefix.
					String stopId = prex;
					if(prex.equals("kin")){
						try{
							stopId += eReult.get("StopId").toString();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					} else {
						try{
							stopId += eReult.get("SID").toString();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					
					// These reads are not guarded. A missing key throws, and the outer catch marks
					// the route as failed.
					if(locs!=null){
						if(prex.equals("tch") || prex.equals("kin")) {
							carId = eReult.getString("CarId");
							seqNo = eReult.getInt("SeqNo");
						} else {
							carId = eReult.getString("carId");
							seqNo = eReult.getInt("seqNo");
						}
					}else{
						String comeTime1 = "";
						String value = null;
						if(prex.equals("tch") || prex.equals("kin")){
							comeTime = eReult.getString("ComeTime");
							comeTime1 = eReult.getString("ComeCarId");
							carId = eReult.getString("CarId");
							try{ value = eReult.get("Value").toString(); } catch(Exception ex3){}
							seqNo = eReult.getInt("SeqNo");
							try{
								etaResult = buildStopList(stopId, stopMsg, eReult, comeTime1, comeTime, carId, value, "ESTs", "CarId", "est", false);
							}catch(Exception ex3){}
						}else{
							comeTime = eReult.getString("comeTime");
							comeTime1 = eReult.getString("comeCarid");
							carId = eReult.getString("carId");
							try{ value = eReult.get("Value").toString(); } catch(Exception ex3){}
							seqNo = eReult.getInt("seqNo");
							try{
								etaResult = buildStopList(stopId, stopMsg, eReult, comeTime1, comeTime, carId, value, "ests", "carid", "est", false);
							}catch(Exception ex3){}
						}		
						
						// Positive minutes become seconds, so 4 becomes 240. Zero and negative
						// codes pass through unchanged, and an unparsable value stays -1.
						if (value != null && !value.equals("null") && !value.isEmpty()) {
							try {
								eta = Integer.parseInt(value);
							} catch (Exception ex) {
								;
							}
							if (eta>0) {
								eta *= 60;								
							}	
						} else {
							// a come time without an estimate is stored as -98
							if (comeTime != null && !comeTime.isEmpty()) {
								eta = -98;
							} else {
								eta = -1;
							}
						}
					}
					
					if(carId==null){
						carId = "";
					}
					// Candidate id forms: kin looks the stop up by sequence, tao/tch give
					// "tch123_1", and the rest append the sequence, as in "ksn123_0_5".
					String candidateId;
					if (prex.equals("kin")) {
						int kinSeqNo = goBack==1 ? startSeqNo-1+seqNo : seqNo;
						candidateId = findStopIdBySequence(all, String.valueOf(goBack), kinSeqNo);
					} else if (prex.equals("tao") || prex.equals("tch")) {
						candidateId = stopId + "_" + goBack;
					} else {
						candidateId = stopId + "_" + goBack + "_" + seqNo;
					}
					
					String stopId_new = candidateId;
					// Fallback order is a name match in the same direction, then direction plus
					// raw id, then the candidate anyway. Without a StopName the candidate is used
					// unchecked.
					if(!containsStopId(all, candidateId) && !stopName.isEmpty()) {
						stopId_new = findStopIdByDirectionAndName(all, String.valueOf(goBack), stopName);
						if (stopId_new==null) {
							stopId_new = findStopIdByGoBack (all, String.valueOf(goBack), stopId);
							if (stopId_new==null) {
								stopId_new = candidateId;
							}
						}
					}
					
					if(locs==null){
						stopEsmation.put(stopId_new, etaResult);
						// buildStopList keys its message by the raw stop id. It is moved here to
						// the resolved id.
						String t2 = (String) stopMsg.get(stopId);
						if(t2!=null){
							stopMsg.put(stopId_new, t2);
							stopMsg.remove(stopId);
						}

						if (goBack==1) {
							// Applied after resolution because the kin lookup already computes its
							// own offset. With direction "1" stops starting at 21, feed seqNo 3
							// becomes 23.
							seqNo = seqNo + startSeqNo-1;
						}
						EstimateItem ei = new EstimateItem(stopId_new,eta,comeTime,carId,"",seqNo);
						ei.estimateText = etaResult;
						ei_list.add(ei);
					}else{
						try{
							if(carId!=null){
								if(!carId.isEmpty()){
									// One position per car. The first entry for a car in feed
									// order wins.
									if(!finishedCarIdSet.contains(carId)){
										finishedCarIdSet.add(carId);
										StopInfo si = this.findStopByGoBackAndPrefix(all, String.valueOf(goBack), stopId_new);
										if(si!=null){
											lat= si.lat();
											lng= si.log();
											locs.add(new BusLocationInfo(carId, lat, lng, goBack, "0", "0"));
										}
									}
								}
							}
						}catch(Exception ex){
							
						}
					}
				}
				// In location mode only the first route of an "@" list is read.
				if(locs!=null){
					return true;
				}
				if(!isAutoAttachStopID){
					this.insertEstimates(route2, ei_list, false, false, true);
				}
				
				storeResult(route2, stopEsmation);
				
				// Plates are cleared before setting, so stops that no longer report a plate lose
				// their old one.
				EstimateTimeInfo.clearEstimatePlateNum(route2); 
				EstimateTimeInfo.setEstimatePlateNum(route2, stopMsg);
			}catch(Exception ex){
				ex.printStackTrace();
				isSuccess = false;
			}
			// This runs even when the route threw, but not after an early return false.
			if(!isAutoAttachStopID){
				this.markStopSeen(route2);
			}
			
		}
		
		return isSuccess;
	}

	/**
	 * Every stop gets code -6, with its list position as sequence number.
	 */
	public boolean clearEstimates(String route, HashMap sequenceMap, Object eLock){
		this.resultMap = sequenceMap;
		this.lock = eLock;
		if(BusDataFetcher.debug){
			System.out.println("Process Mute Download RouteID:"+route);
		}
		String[] routeArray = route.split("@");
		boolean isSuccess = true;
		for(String route2 : routeArray){
			try{
				ArrayList all = ReadStopInfo.getStopInfoByRouteId(route2);
				ArrayList ei_list = new ArrayList();
				int i = 0;
				for(Iterator ite= all.iterator();ite.hasNext();){
					StopInfo si = (StopInfo)ite.next();
					ei_list.add(new EstimateItem(si.stopId,-6,"","","",i));
					i++;
				}
				this.insertEstimates(route2, ei_list, false, false, true);
			}catch(Exception ex){
				ex.printStackTrace();
				isSuccess = false;
			}
			this.markStopSeen(route2);
		}
		
		return isSuccess;
	}

	/**
	 * route2 holds "@"-separated entries of the form routeUid&stopUid. One request is made per
	 * stop name. It always returns true, and failures are swallowed.
	 */
	public boolean fetchTanEstimates(String route2, HashMap sequenceMap, Object eLock, boolean isFull){
		this.resultMap = sequenceMap;
		this.lock = eLock;
		
		try{
			String urlbase = decodeAddress(String.valueOf(getHandlerUrl("tan", "6")) + StringDecoder.decode("EN/xNdetwvTiNwBouqsxAyPrIp_iVo2z/yAzPqIe/rClrlotsjsdRgobuitzeosmVp2v.maasjhoxe"));
			int cTimeOut = getConnectTimeOut("tan", "6");
			int rTimeOut = getReadTimeOut("tan", "6");
			int c = 1;

			if (!isFull) {
				int cTimeOutFull = getConnectTimeOutFull("tan", "6");
				if (cTimeOutFull != 0) {
					cTimeOut = cTimeOutFull;
				}
				c = getRetryTimeOutFull("tan", "6");

			}
			
			// Index 5 holds the HTTP method. POST is used when it is absent.
			String method = findEncodedValue("tan", "6", 5);
			if(method==null){
				method = "POST";
			}

			String reqParam = findEncodedValue("tan", "6", 6);
			String[] routeArray = route2.split("@");
			HashSet nameSet = this.parseStopNames (route2);
			HashSet routeSet = new HashSet ();
			
			if(BusDataFetcher.debug){
				System.out.println("StopNameList: " + nameSet);				
			}
			ReadBusInfoDB.log("TanStopNameList: " + nameSet);
			
			HashMap all = new HashMap ();

			for(Iterator ite = nameSet.iterator(); ite.hasNext();){
				String stopName = (String) ite.next();
				String reqParam0 = "stopnamecht" +"="+ URLEncoder.encode (stopName)+"&Lang=cht&Types=1";
				if(BusDataFetcher.debug){
					System.out.println (reqParam0);
				}					
					
				ReadBusInfoDB.log(reqParam0);
				
				String r3 = urlbase + "?" + reqParam0;
				
				String result = null;
				if(BusDataFetcher.debug){
					// In debug mode a saved response file is read first, and every non-empty
					// response is written back to it.
					result = FileUtil.read(stopName+".json", "UTF-8");
				}
				if(result==null){
					if (method.equals("POST")) {
						result = this.requestUrl(urlbase, reqParam, "POST", cTimeOut, rTimeOut , c, reqParam0, false, "application/x-www-form-urlencoded");	
					} else {
						result = this.findValueAtIndex(r3, reqParam, method, cTimeOut, rTimeOut , c);					
					}
				}
				if(BusDataFetcher.debug){
					if(result!=null && !result.isEmpty()){
						FileUtil.writeFile(stopName+".json", result);					
					}
				}
				
				if(result==null){
					if(BusDataFetcher.debug){
						System.err.println("download fail: "+urlbase);
					}
				} else {
					try{
						JSONArray ja = new JSONArray(result);
						for (int y=0; y<ja.length(); y++) {
							JSONObject jo = ja.getJSONObject(y);
							JSONArray infoList = jo.getJSONArray("info");
							for (int x=0; x<infoList.length(); x++) {
								JSONObject jo2 = infoList.getJSONObject(x);
								String rid = jo2.getString("RouteID");
								String goBack = jo2.get("GoBack").toString();
								String stopId = jo2.get("StopID").toString();
								// The lookup below uses rid_ plus the stopUid without its prefix.
								// So that tail must read stopId_goBack to match.
								String idx = rid + "_" + stopId + "_" + goBack; 
								all.put(idx, jo2);
							}
						}					
					}catch(Exception ex){
					}
				}
									
			}

			for(String route3 : routeArray){
				String[] attr = route3.split("&");
				String preId = attr[0];
				String stopUid = attr[1];			
				String stopId = stopUid.substring(3);
				
				ArrayList estList = new ArrayList();
				
				JSONObject routeObj = (JSONObject) all.get(preId.substring(3) + "_" + stopId) ;
				if(routeObj!=null){
					try{
						// Minutes become seconds when non-negative. A -1 with a clock-style Time
						// becomes -98, and a Time without ":" is dropped.
						int timeId = routeObj.getInt("TimeId");
						if (timeId>=0) {
							timeId = timeId * 60;
						}
						String carId = routeObj.get("CarId").toString();
						String time = "";
						try {
							time = routeObj.getString("Time");
							if (!time.contains(":")) {
								time = "";
							} else {
								if (!time.isEmpty() && timeId == -1) {
									timeId = -98;
								}								
							}
						} catch(Exception ex) {
							
						}
						EstimateItem ett = new EstimateItem(stopUid,timeId,time,carId,"",1);
						estList.add(ett);
					}catch(Exception ex2){
						
					}

					// Each route is cleared once per call, even when several of its stops are
					// listed.
					if(!routeSet.contains(preId)){
						EstimateTimeInfo.clear(preId);
						routeSet.add(preId);
					}

					if(estList.size()>0){
						this.insertEstimates(preId, estList, false, false, true);
					}
					// Marking needs both a lock and a result map.
					if(this.lock!=null && this.resultMap!=null){
						this.markStopSeen(preId);
					}
				}
			}
		}catch(Exception ex){
			;
		}
		
		return true;
	}

	/**
	 * Returns null when the download fails and an empty map when parsing fails. Otherwise dest
	 * maps to four "000label_fare_0_@" entries. Timeouts are fixed at 1000/2000 ms with one try.
	 */
	public HashMap fetchFareTable2 (String routeUID, String orig, String dest, String lang) {
		HashMap resultMap = new HashMap ();
		try {
			String routeId = routeUID.substring(3);
			String urlbase = decodeAddress(String.valueOf(getHandlerUrl("tan", "3")) + "yy*NewTNBusAPI_V2yy*APIyy*FareV1.ashx");
			String result = this.findValueAtIndex(urlbase + "?pathid=" + routeId + "&sname=" + orig + "&ename=" + dest+ "&Lang=cht", "f.base", "GET", 1000, 2000, 1);
			if(result==null){
				if(BusDataFetcher.debug){
					System.err.println("download fail: "+urlbase);
				}
				return null;
			}
			
			JSONObject jo = new JSONObject (result);
			int fare = jo.getInt("fareCash");
			int fareIc = jo.getInt("fareIc");
			int fareCashHalf = jo.getInt("fareCashHalf");
			int fareIcHalf = jo.getInt("fareIcHalf");
			ArrayList fareArray = new ArrayList ();
			// This is a substring check, so "en-US" also selects English labels.
			if(lang.toLowerCase().contains("en")) {
				fareArray.add("000Cash Full_"+fare+"_0_@");
				fareArray.add("000Cash Reduced_"+fareCashHalf+"_0_@");
				fareArray.add("000Card Full_"+fareIc+"_0_@");
				fareArray.add("000Card Reduced_"+fareIcHalf+"_0_@");
			} else {
				fareArray.add("000投現全票_"+fare+"_0_@");
				fareArray.add("000投現半票_"+fareCashHalf+"_0_@");
				fareArray.add("000刷卡全票_"+fareIc+"_0_@");
				fareArray.add("000刷卡半票_"+fareIcHalf+"_0_@");			
			}
			resultMap.put(dest, fareArray);
		} catch (Exception ex) {
			;
		}
		return resultMap;
	}
	
	
}
