package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {
	public static boolean debug=false;	
	public static final String byteOrderMark="\ufeff";
	static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>"); 
	static Pattern minutesPattern = Pattern.compile("(\\d+)分"); 
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>"); 
	static HashMap cache = new HashMap ();
	public static boolean printEnabled=true;
	public boolean running=false;
	public String lastMessage="";
	public HashMap resultMap=new HashMap();
	public Object lock=new Object();
	/**
	 * Has three modes: with locationList set it only collects bus positions and returns true; with
	 * readingLocation set it parses estimates but does not insert them or clear old ones;
	 * otherwise it replaces the stored estimates for each route.
	 */
	public boolean fetchTch5Route(String routeIDString,String cacheId, HashMap stopETA, Object lock, boolean forceNewAPI,boolean readingLocation,ArrayList locationList,HashMap routeMap)
	{
		boolean bResult=true;
		// The caller's map and lock become instance state only in the plain estimate mode, and
		// markStopSeen later checks that state.
		if (!readingLocation&&(locationList==null)) {
			this.resultMap=stopETA;
			this.lock=lock;
		}
		if (debug)
			System.out.println("TCH5 Process RouteID:"+routeIDString);
	    // The bulk load is tried only when routeMap holds more than one route. A single entry, or
	    // a failed bulk load, falls through to one request per route.
	    if ((routeMap!=null)&&(routeMap.size()>1)){
	    	if (loadEstimateTimesFor("tch",routeMap,stopETA,lock,forceNewAPI)){
				return true;
	    	}
	    }
		ReadBusInfoDB.log("TCH5 Process Using Single Route:"+routeIDString);
		
		// Route ids are joined with "@". An exception in one route sets the result to false and
		// moves on to the next route, but a failed download or a missing edges array returns false
		// at once and skips the rest.
		String[] routeIds=routeIDString.split("@");
		for (String routeID:routeIds) {
			try {
				// The first three characters are the prefix and the rest is the numeric id. That
				// id goes into the JSON unquoted, so it must parse as an Int for the query.
				String busStr=routeID.substring(0,3);
				String busId=routeID.substring(3);
				ArrayList stopList=ReadStopInfo.getStopInfoByRouteId(routeID);	
				String newUrl=lookupValue("tch", "5")+ StringCipher.decode("ENypyc*wclmbsvybyq*lgkrxakpuhnqtll");
				String url=buildHttpUrl(newUrl);
				String str="{\"operationName\":\"Route\",\"variables\":{\"routeId\":"+busId+",\"lang\":\"zh\"},\"query\":\"query Route($routeId: Int!, $lang: String!) {   route(xno: $routeId, lang: $lang) {     id     name   estimateStops {       ...estimateStopsInfo  }   busInfos {       ...busInfosInfo   }   }   }   fragment estimateStopsInfo on EstimateStopConnection {   edges {     node {       id       carId eta sid   carId comeCarId    stopName       comeTime       goBack       lat       lon       isOperationDay       isSuspended       isConstruction       isEvent       etas {   carId      eta    }   }   }  }  fragment busInfosInfo on RouteBusConnection {   edges {     goBack     node {       id       providerId       lat       lon       azimuth       carType       driverId       dataTime       busStatus    }    }  } \"}";
				if (debug)
					System.out.println(str);
				// With forceNewAPI the first and second settings are used with a delay of 3.
				// Otherwise a nonzero fourth setting replaces the retry count and the third
				// setting sets the delay.
				int maxtimes=readFirstInt("tch", "5"),retrySecond=readSecondInt("tch", "5"),delay=3;
				if (!forceNewAPI) {
					int altTimes=readFourthInt("tch", "5");
					if (altTimes!=0)
						maxtimes=altTimes;
					delay=readThirdIntOrOne("tch", "5");
				}
				String result=requestUrl(url,"", "POST", maxtimes, retrySecond, delay, str, true, "application/json");
				if (result==null) {
					if (debug)
						System.err.println("download fail: "+url);
					return false;
				}
									
				JSONObject jObject= new JSONObject(result);
				if (debug)
					System.out.println(jObject);
				String jsonId="estimateStops";
				if (locationList!=null)
					jsonId="busInfos";
				JSONArray jsonarray =null;
				try{
					  jsonarray = jObject.getJSONObject("data").getJSONObject("route").getJSONObject(jsonId).getJSONArray("edges"); //有可能不存在
				}catch (Exception e){
					
				}
				if (jsonarray==null){
					return false;
				}
				
				// Old estimates are cleared only after a response has parsed, so a failed request
				// keeps the previous data.
				if ((!readingLocation)&&(locationList==null))
					EstimateTimeInfo.clear(routeID);
				ArrayList etaObject =  new ArrayList ();
				HashMap busPlates = new HashMap();
				HashMap stopResults = new HashMap();
				HashSet resultNames=new HashSet();
				int index=1;
				for (int i=0; i<jsonarray.length(); i++) { 
					JSONObject node = jsonarray.getJSONObject(i).getJSONObject("node"); 
					if (locationList!=null){
						try {
							String ido=node.getString("id");
							double lat=node.getDouble("lat");
							double lon=node.getDouble("lon");
							// Here goBack is read from the edge, not the node, and is made
							// zero-based: 1 becomes 0, 2 becomes 1. A bus with any field missing
							// is skipped without notice.
							int backId=Integer.parseInt(jsonarray.getJSONObject(i).get("goBack").toString())-1;
							String azimuth=node.get("azimuth").toString();
							locationList.add(new BusLocationInfo(ido,lat,lon,backId,"0",azimuth));
						}catch(Exception e ) {
							
						}
						continue;
					}
					
					String stopName="";
					try {
						stopName=node.getString("stopName");
					}catch(Exception e) {
						
					}
					// A missing goBack leaves the direction at 0.
					int backId=0;
					try {
						backId=node.getInt("goBack")-1;
					}catch(Exception e) {
						
					}
					String stopID="";
					try {
						stopID=node.get("sid").toString();
					}catch(Exception e) {
						
					}
					
					// -1 means neither eta nor comeTime, and -98 means only comeTime. Otherwise
					// eta is in minutes and becomes seconds, so "5" gives 300. Zero or negative
					// values are kept as they are, and an unparsable eta leaves -1.
					int mytime=-1;
					// comeTime, comeCarId and carId are required. If any is missing, the exception
					// drops the whole route into the outer catch.
					String etaTime=node.getString("comeTime");
					String comeCar=node.get("comeCarId").toString();
					String car=node.get("carId").toString();
					String etaTime2=null;
					try {
						etaTime2=node.get("eta").toString();
					}catch(Exception e) {
						
					}

					String oldStr="";
					try {
						oldStr=buildStopList(busStr+stopID,busPlates,node,comeCar,etaTime,car,etaTime2,"etas","carId","eta",false);
					}catch(Exception e) {
						
					}

					if ((etaTime2==null)||(etaTime2.equals("null"))||(etaTime2.isEmpty())){
						if ((etaTime==null)||etaTime.isEmpty())
							mytime=-1;
						else
							mytime=-98;
					}else{
						try {
							mytime=Integer.parseInt(etaTime2);
						}catch (Exception e) {
							
						}
						if (mytime>0) {
							mytime=mytime*60;
						}
					}
					
					if (car==null)
						car="";
					// The id is prefix + stop id + "_" + direction. If stopList lacks it and a
					// stop name is present, it is looked up by direction and name, then by
					// direction and raw id, and otherwise the built id is kept.
					String id=busStr+stopID+"_"+backId;
					if (!containsStopId(stopList,id)&&!stopName.isEmpty()) {
						id=findStopIdByDirectionAndName(stopList,backId+"",stopName);
						if (id==null) {
							id=findStopIdByGoBack(stopList,backId+"",busStr+stopID);
							if (id==null)
								id=busStr+stopID+"_"+backId;
						}
					}
					stopResults.put(id, oldStr);
					
					// A plate entry stored under prefix + stop id is moved to the resolved id, so
					// plates and estimates share the same keys.
					String oldID=(String)busPlates.get(busStr+stopID);
					if (oldID!=null) {
						busPlates.put(id, oldID);
						busPlates.remove(busStr+stopID);
					}
					
					// The index is the 1-based position of the stop in the response order.
					EstimateItem ei=new EstimateItem(id,mytime,etaTime,car,"",index);
					ei.etaDetail=oldStr;
					etaObject.add(ei);
					index++;
				}
				if (locationList!=null)
					return true;
				// In readingLocation mode the detail strings and plate numbers are still stored,
				// but the estimates are not inserted.
				if (!readingLocation)
					insertEstimates(routeID, etaObject,false,false,true); 
				storeResult(routeID, stopResults);
				EstimateTimeInfo.clearEstimatePlateNum(routeID);
				EstimateTimeInfo.setEstimatePlateNum(routeID, busPlates);
			}catch (Exception e){
				e.printStackTrace();
				bResult=false;
			}
			// This runs even when the route threw an exception, but not after an early return
			// false.
			if (!readingLocation&&(this.lock!=null)&&(this.resultMap!=null))
				markStopSeen(routeID);
		}
		return bResult;
	}	

	/**
	 * With busMapIds set it only fills a sid-to-id map and returns true after the first route. In
	 * that mode the caller's map and lock are not adopted.
	 */
	public boolean fetchTao6Route(String routeIDString,String cacheId, HashMap stopETA, Object lock, boolean forceNewAPI,boolean readingLocation,ArrayList locationList, HashMap busMapIds, HashMap routeMap)
	{
		boolean bResult=true;
		if (!readingLocation&&(locationList==null)&&busMapIds==null) {
			this.resultMap=stopETA;
			this.lock=lock;
		}
		if (debug)
			System.out.println("TAO6 Process RouteID:"+routeIDString);
	    if ((routeMap!=null)&&(routeMap.size()>1)){
	    	// The bulk-load key is the first three characters of the whole id string, so it
	    	// assumes every joined id has the same prefix.
	    	if (loadEstimateTimesFor(routeIDString.substring(0,3),routeMap,stopETA,lock,forceNewAPI)){
				return true;
	    	}
	    }
		
		String[] routeIds=routeIDString.split("@");
		
		for (String routeID:routeIds) {
			try {
				String busStr=routeID.substring(0,3);
				String busId=routeID.substring(3);
				
				ArrayList stopList=ReadStopInfo.getStopInfoByRouteId(routeID);	
				String url=buildHttpUrl(lookupValue("tao", "6")+StringCipher.decode("ENykyp*vesbwugspyjyk*ygtrqanpghgqllq"));
				String str="{\"operationName\":\"QUERY_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"routeId\":"+busId+"},\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    id\\n    departure\\n    destination\\n    buses {\\n      ...busesInEstimateTimeFragment\\n      __typename\\n    }\\n    estimateTimes {\\n      ...estimateTimesFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment busesInEstimateTimeFragment on RouteBusConnection {\\n  edges {\\n    goBack node {\\n      id\\n  lat\\n lon\\n azimuth\\n    type\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment estimateTimesFragment on EstimateTimeConnection {\\n  edges {\\n    node {\\n      id\\n  sid\\n    goBack\\n      comeTime\\n  isSuspended\\n      isConstruction\\n      isEvent\\n      isOperationDay\\n      etas {\\n        busId\\n        etaTime\\n  isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";
				// Routes with the "ksn" prefix use their own endpoint, query and settings group.
				// For "tao" and "ksn", forceNewAPI uses a delay of 4.
				if (busStr.equals("ksn")) {												
					url=buildHttpUrl(lookupValue("ksn", "5")+StringCipher.decode("ENyryi*riwbauxsqyeya*nglrhapprhkqglo"));
					str="{\"operationName\":\"QUERY_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"routeId\":"+busId+"},\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    departure\\n    destination\\n    estimateTimes {\\n      ...estimateTimesFragment\\n      __typename\\n    }\\n  buses {\\n      ...busesFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment estimateTimesFragment on EstimateTimeConnection {\\n  edges {\\n    node {\\n      id\\n  sid\\n    goBack\\n      comeTime\\n      isSuspended\\n      clogType\\n      isOperationDay\\n      etas {\\n        busId\\n        etaTime\\n        isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment busesFragment on RouteBusConnection {\\n  edges {\\n    goBack\\n    node {\\n      id\\n      type\\n      lat\\n      lon\\n      type\\n      azimuth\\n      status\\n      capacity\\n      isCrowded\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";
				}
				
				ReadBusInfoDB.log(str);
				int maxtimes,retrySecond,delay;
				if (busStr.equals("ksn")) {
					maxtimes=readFirstInt("ksn", "5");
					retrySecond=readSecondInt("ksn", "5");
					if (!forceNewAPI) {
						int altTimes=readFourthInt("ksn", "5");
						if (altTimes!=0)
							maxtimes=altTimes;
						delay=readThirdIntOrOne("ksn", "5");
					}else {
						delay=4;
					}
				}else {				
					maxtimes=readFirstInt("tao", "6");
					retrySecond=readSecondInt("tao", "6");
					if (!forceNewAPI) {
						int altTimes=readFourthInt("tao", "6");
						if (altTimes!=0)
							maxtimes=altTimes;
						delay=readThirdIntOrOne("tao", "6");
					}else {
						delay=4;
					}

				}
				String result=requestUrl(url,"", "POST", maxtimes, retrySecond, delay, str, true, "application/json");
				if (result==null) {
					if (debug)
						System.err.println("download fail: "+url);
					return false;
				}
									
				JSONObject jObject= new JSONObject(result);
				if (debug)
					System.out.println(jObject);
				String jsonId="estimateTimes";
				if (locationList!=null)
					jsonId="buses";
				JSONArray jsonarray =null;
				try{
					  jsonarray = jObject.getJSONObject("data").getJSONObject("route").getJSONObject(jsonId).getJSONArray("edges"); //有可能不存在
				}catch (Exception e){
					
				}
				if (jsonarray==null){
					return false;
				}
				
				if (busMapIds!=null) {
					for (int i=0; i<jsonarray.length(); i++) { 
						JSONObject node;
						try {
							node = jsonarray.getJSONObject(i).getJSONObject("node"); 
						}catch (Exception e) {
							continue;
						}
					    try
					    {
					    	node.getInt("goBack");
					    }
					    catch (Exception e)
					    {
					    }
					    try {
					    	busMapIds.put(node.get("sid").toString(), node.get("id").toString());
					    }catch (Exception e) {
					    	
					    }
					}
				    return true;
				}
				if ((!readingLocation)&&(locationList==null))
					EstimateTimeInfo.clear(routeID);
				ArrayList etaObject =  new ArrayList ();
				HashMap busPlates = new HashMap();
				HashMap stopResults = new HashMap();
				HashSet resultNames=new HashSet();
				int index=1;
				for (int i=0; i<jsonarray.length(); i++) { 

					JSONObject node = jsonarray.getJSONObject(i).getJSONObject("node"); 
					if (locationList!=null){
						try {
							String ido=node.getString("id");
							double lat=node.getDouble("lat");
							double lon=node.getDouble("lon");
							int backId=Integer.parseInt(jsonarray.getJSONObject(i).get("goBack").toString())-1;
							String azimuth=node.get("azimuth").toString();
							locationList.add(new BusLocationInfo(ido,lat,lon,backId,"0",azimuth));
						}catch(Exception e ) {
							
						}
						continue;
					}

					int backId=0;
					try
					{
						backId=node.getInt("goBack")-1;
					}
					catch (Exception e)
					{
					}  
					String sid="";
					try {
						sid=node.get("sid").toString();		
					}catch (Exception e) {
						
					}
					
					String etaTime=node.getString("comeTime");
					// -3: suspended, -4: not an operation day
					int mytime;
					try {
						if (node.getBoolean("isSuspended")&&printEnabled) {
							mytime=-3;
							etaTime="";
						}else {
							mytime=-1;
						}
						if (mytime == -1) {
							try {
								if (!node.getBoolean("isOperationDay"))
									mytime=-4;
							}catch(Exception e) {
								
							}	
						}
					}catch(Exception e) {
						mytime=-1;
					}
					
					String car="";
					String etaTime2=null;
					try {
						// Only the first etas entry supplies the bus id and the eta. An empty
						// array leaves the car empty and the eta null.
						JSONArray eta = node.getJSONArray("etas");
						if (eta.length()>0) {
							JSONObject etaNode = eta.getJSONObject(0);					        		
							car=etaNode.getString("busId");
							try {
								etaTime2=etaNode.get("etaTime").toString();
							}catch(Exception e) {
								
							}
						}
					}catch(Exception e) {
						
					}

					String oldStr="";
					try {
						oldStr=buildStopList(busStr+sid,busPlates,node,"",etaTime,car,etaTime2,"etas","busId","etaTime",false);
					}catch(Exception e) {
						
					}

					// Unlike the tch parser, a stop with no eta and no comeTime keeps its -1, -3
					// or -4 status, while any parsed eta replaces that status.
					if ((etaTime2==null)||(etaTime2.equals("null"))||(etaTime2.isEmpty())){
						if ((etaTime!=null)&&(!etaTime.isEmpty()))
							mytime=-98;
					}else{
						try {
							mytime=Integer.parseInt(etaTime2);
						}catch (Exception e) {
							
						}
						if (mytime>0) {
							mytime=mytime*60;
						}
					}
					
					if (car==null)
						car="";
					String idStr=busStr+sid+"_"+backId;
					String id;
					// Non-"ksn" routes always use the built id. "ksn" routes look it up by
					// direction with an empty name, then by direction and raw id, and otherwise
					// fall back to the built id.
					if (!busStr.equals("ksn")) {
						containsStopId(stopList,idStr);
						id=idStr;
					}else{
						id=findStopIdByDirectionAndName(stopList,backId+"","");
						if (id==null) {
							id=findStopIdByGoBack(stopList,backId+"",busStr+sid);
							if (id==null)
								id=idStr;
						}
					}
					stopResults.put(id, oldStr);

					String oldID=(String)busPlates.get(busStr+sid);
					if (oldID!=null) {
						busPlates.put(id, oldID);
						busPlates.remove(busStr+sid);
					}
					
					EstimateItem ei=new EstimateItem(id,mytime,etaTime,car,"",index);
					ei.etaDetail=oldStr;
					etaObject.add(ei);
					index++;
				}
				if (locationList!=null)
					return true;
				if (!readingLocation)
					insertEstimates(routeID, etaObject,false,false,true); 
				storeResult(routeID, stopResults);						
				EstimateTimeInfo.clearEstimatePlateNum(routeID);
				EstimateTimeInfo.setEstimatePlateNum(routeID, busPlates);
			}catch (Exception e){
				e.printStackTrace();
				bResult=false;
			}
			if (!readingLocation&&(this.lock!=null)&&(this.resultMap!=null))
				markStopSeen(routeID);
		}
		return bResult;
	}	

	
}
