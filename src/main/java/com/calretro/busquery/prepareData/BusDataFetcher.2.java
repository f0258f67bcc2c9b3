package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {
	public static boolean debug = false;
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	public static final String byteOrderMark = "\uFEFF";
	static HashMap cacheTimes = new HashMap();
	
	static int timeoutMillis = 30000;
	
	// Downloads the URL, trying up to numRetries times; returns null when every try failed.
	// A method containing "NOTRUST" installs a trust-all certificate check before connecting.
	private String requestWithRetry(String sUrl,  String additionalHeaders, String method, List cookies, int connectTimeout, int readTimeout, int numRetries, List retCookies) {
		String result = null;
		URL url;
		int i = 0;
		while (i < numRetries) {
			int requestId = (int)(Math.random() * 10000);
			try {
				if (debug) System.out.println("[BUS] Downloading ...." + sUrl); 
				ReadBusInfoDB.log("[HTTPSDOWNLOAD ID#" + requestId + "] " +connectTimeout + " " + readTimeout + " " + sUrl);
				url = new URL(sUrl);
				ByteArrayOutputStream outputBuffer = null;
				byte [] byteBuffer = null;
				String responseUTF8 = null;
				if (method.contains("NOTRUST")) trustAllCertificates();
				if (method.equals("GETNOTRUST")) method = "GET";
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				if (connectTimeout != 0) conn.setConnectTimeout(connectTimeout);
				if (readTimeout != 0) conn.setReadTimeout(readTimeout);
				conn.setRequestMethod(method);
				
				if (additionalHeaders != null)
					applyHttpsRequestHeaders(conn, additionalHeaders);
				
				conn.setRequestProperty("Accept-Encoding", "gzip");
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36");
				try {
					if (cookies != null) {
						for (Object objS: cookies) {
							String cookieS = (String)objS;
							conn.addRequestProperty("Cookie", cookieS.split(";", 2)[0]);
						}
					} 
				} catch (Exception e) {
				}
			
				if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
					if (debug) System.out.println("No file to download. Server replied HTTP code: ");
				} else {
					try {
						List cookiesSet = (List) conn.getHeaderFields().get("Set-Cookie");
						if (retCookies != null && cookiesSet != null) 
						for (Object objM: cookiesSet) 
							retCookies.add((String)objM);
					} catch (Exception e) {
					}
					InputStream rawInputStream = conn.getInputStream();
					GZIPInputStream gzipInputStream = null;
					String content_encode = conn.getContentEncoding();
					
					if (content_encode != null && "gzip".equals(content_encode)) {
					    gzipInputStream = new GZIPInputStream(rawInputStream);
					}
					 
		            outputBuffer = new ByteArrayOutputStream();
		            byteBuffer = new byte[8192];
					if (gzipInputStream == null) {
					    int bytesRead;
					    while ((bytesRead = rawInputStream.read(byteBuffer)) > 0) {
					        outputBuffer.write(byteBuffer, 0, bytesRead);
					    }
					} else {
					    int bytesRead;
					    while ((bytesRead = gzipInputStream.read(byteBuffer)) > 0) {
					        outputBuffer.write(byteBuffer, 0, bytesRead);
					    }
					}
					byteBuffer = outputBuffer.toByteArray();
		            responseUTF8 = new String(byteBuffer, "UTF-8");
					result = responseUTF8;
					outputBuffer.close();
					if (gzipInputStream != null) gzipInputStream.close();
					rawInputStream.close();
					if (ReadBusInfoDB.enableLog)
						try {
							int minLen = Math.min(300, result.length());
							ReadBusInfoDB.log("[HTTPSRESULT ID#" + requestId + "] "+ result.substring(0, minLen));
						} catch (Exception e) {
						}
				}
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
			if (result != null) break;
			ReadBusInfoDB.log("[HTTPSRESULT ID#" + requestId + "] Failed!!");
			i++;
			if (i == numRetries) break;
			try {
				Thread.sleep(500);
			} catch (Exception ex) {}
			ReadBusInfoDB.log("Retry: " + i);
		}
		return result;
	}
	private String requestWithCookies(String sUrl,String additionalHeaders, String method, List cookies, boolean useTimeouts) {
		String result = downloadWithRetry(sUrl, additionalHeaders, method, cookies, useTimeouts, 0, 0, 1);
		return result;
	}
	
 
	private String requestWithoutCookies(String sUrl, String additionalHeaders, String method, boolean useTimeouts) {
		String result = requestWithCookies(sUrl, additionalHeaders, method, null, useTimeouts);
		return result;
	}
	
    public static String buildStopList(String sourceStop, HashMap stopMap, JSONObject json, String removedStop, String removedTime, String goingSN, String goBackSN, 
	 String payloadName , String youbikeName, String youbikeStatus, boolean isTimeInSecond) {
		StringBuilder sb = new StringBuilder();
		try {
			JSONArray vehicles = json.getJSONArray(payloadName);
			HashSet<String> stopDouble = new HashSet<String>();	
			for (int j = 0; j < vehicles.length(); j++) {
				JSONObject vehicle = vehicles.getJSONObject(j);
				String name = vehicle.getString(youbikeName);
				String estimateTime = "";
				try {
					if (isTimeInSecond) {
						int estimateTimeI = vehicle.getInt(youbikeStatus);
						estimateTimeI /= 60;
						estimateTime = String.valueOf(estimateTimeI);
					} else {
						estimateTime = vehicle.get(youbikeStatus).toString();
					}
				} catch (Exception e) {
				}
				    
				if (goingSN.equals(name)) {
					String oldStopList = (String)stopMap.get(sourceStop);
					if (oldStopList != null) 
						name = oldStopList + "$" + name;
					stopMap.put(sourceStop, name);
				}
				else if (!estimateTime.isEmpty()) {
					if (!sb.toString().isEmpty())
						sb.append("@@");
					sb.append(name + "@" + estimateTime);
					stopDouble.add(name);
				}
			}
			if (vehicles.length() > 0 && removedStop != null && !removedStop.equals("null") && ! removedStop.isEmpty() 
				&& !removedTime.isEmpty() 
				&& goBackSN != null && !goBackSN.equals("null") && !goBackSN.isEmpty()) {				
					if (!stopDouble.contains(removedStop)) {
						if (!removedStop.equals(goingSN)) {
							if (!sb.toString().isEmpty())
								sb.append("@@");
							sb.append(removedStop + "@" + removedTime);
						}
					}
			}
		} catch (Exception ex) {
		}
		return sb.toString();	
	}
	
	private String stackTraceToString(Throwable e) {
		String ans = "";
		 
	   try {
	        StringBuilder sb = new StringBuilder();
	        for (StackTraceElement element : e.getStackTrace()) {
	            sb.append(element);
	            sb.append("\n");
	        }
	        ans = sb.toString();
	   } catch (Exception ex) {}
        return ans;
    }
    
    private String findStopId(ArrayList<StopInfo> stopInfos, String isGoBack, String source_sn, String destination_sn) {
    	try {
			source_sn = DBBusInfoToApiAi.removeSpecialChar(source_sn);
			destination_sn  = DBBusInfoToApiAi.removeSpecialChar(destination_sn);
			for (StopInfo stopInfo: stopInfos) {
				String stopSN = stopInfo.name();
				if (stopSN.endsWith("返")) stopSN = stopSN.substring(0, stopSN.length() - 1);
                if (isGoBack.equals(stopInfo.goBack) && (stopSN.equals(source_sn) || stopSN.toLowerCase().equals(destination_sn.toLowerCase()))) 
                    return stopInfo.stopId;
            }
		} catch (Exception ex) {

		}
		return null;
	}
 	
	public static void printAllRoutes() {
		File tmp = new File("tmp");
	    if (!tmp.exists()) tmp.mkdirs();
	    ArrayList cityDBs = new ArrayList();
		cityDBs.add("citydb/bustaichungdb");
		ReadBusInfoDB.initialize(cityDBs, "Zh_tw");
			
			ArrayList fail_route = new ArrayList();
			
				for(String allRouteId : (HashSet<String>) ReadBusInfoDB.allRouteIdList) {
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(allRouteId);
			    	System.out.println(ri.name + " " + allRouteId);
					BusDataFetcher bf = new BusDataFetcher();
					bf.debug = true;
					EstimateTimeInfo.printEstimateTime();
					EstimateTimeInfo.clear(allRouteId);
				}
			System.out.println("Falied Route: " + fail_route);
 
 	}

 	
	public static String codeNames = "tch,ksn,tao,tch1,ksn1,tao1,int,hsn,hsc,yil,yun,chc,cyi,cyc,nan,mia,hua,tai,pin,tan,kin,kee,tpe,ntp";
	
	public static HashMap batchSizes = new HashMap();
	public static void setHostList(String codeNames0) {
		codeNames = codeNames0;
		try {
			batchSizes.clear();
			String[] tokens = codeNames.split(",");
			for (int i = 0; i < tokens.length; i++) {
				String[] parts = tokens[i].replace("host", "").replace("motc", "").split("=");
				if (parts.length > 1) {
					batchSizes.put(parts[0], Integer.parseInt(parts[1]));
				}
			}
		} catch (Exception ex) {}
	}
	
	private void insertEstimates(String routeId, ArrayList list, boolean ignoreDupStop, boolean ignoreDupRoute, boolean ajustNumber) {
		try {
			Collections.sort(list, new StopOrderComparator(this));
			HashSet<String> plateNums = new HashSet<String>();
			HashSet<String> dedup = new HashSet<String>();
			HashSet<String> dedup_stop = new HashSet<String>();

			String lastCarNumber = "";
			for (int i = 0; i < list.size(); i++) {
				EstimateItem item = (EstimateItem)list.get(i);
				if (ignoreDupRoute && dedup.contains(item.routeKey)) continue;
				if (ignoreDupStop && dedup_stop.contains(item.stopId)) continue;
				String vehicleNo = item.plateNumb;
				// consecutive entries of the same vehicle show the plate only once
				if (lastCarNumber.equals(item.plateNumb)) vehicleNo = null;
				plateNums.add(item.plateNumb);
				lastCarNumber = item.plateNumb;
				try {
					if (ajustNumber && DownloadEstimateTime.AdjustPlateNum != null && DownloadEstimateTime.AdjustPlateNum.equals("1")) 
						vehicleNo = EstimateTimeInfo.modifyStopPlateNum(plateNums, vehicleNo, item.remark, item.estimateSeconds / 60);
					if (item.remark != null && ! item.remark.isEmpty()) {
						String prefix = null;
						if (vehicleNo == null || !vehicleNo.isEmpty())
							prefix = vehicleNo;
						vehicleNo = prefix + "<>" + item.remark;
					}
				} catch (Exception ex) {}
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, item.stopId, vehicleNo, item.arrivalTime, item.arrivalTime, item.estimateSeconds, item.detail);
				dedup.add(item.routeKey);
				dedup_stop.add(item.stopId);
			}
		} catch (Exception ex){}
	}
	
	public static Object lock2 = new Object();
	public static HashMap estimateCache = new HashMap();
	
	public static void storeResult(String apiName, HashMap result) {
		synchronized(lock2) {
			CacheEntry hc = (CacheEntry) estimateCache.get(apiName);
			if (hc != null) {
				hc.update(result);
			} else {
				hc = new CacheEntry(result);
				estimateCache.put(apiName, hc);
			}
		}
	}
	
	public boolean running = false;
	public String lastMessage = "";
	
	public static void main(String[] args) {
		fetchRunPrediction();
		ReadBusInfoDB.initialize("citydb2/busdb", "Zh_tw");
		BusDataFetcher bfParent = new BusDataFetcher();
		bfParent.debug = true;
		ArrayList cityDBs = new ArrayList();
		cityDBs.add("citydb/bustainan");
		ReadBusInfoDB.initialize(cityDBs, "Zh_tw");
		bfParent.fetchTanRoutes("tan10164&tan15917_1&1@tan10168&tan11145_0&0@tan10160&tan10122_1&1", null, null, false);
		EstimateTimeInfo.printEstimateTime();
	} 
	
	private String lookupValue(String allFont, String prefix) {
		try {
			String dec = lookupDecodedValue(allFont + prefix + "s#");
			if (dec == null || dec.isEmpty())
				return lookupDecodedValue(allFont + prefix + "#");
			else return "s^" + dec;
		} catch (Exception ex) {

		}
		return "";
	}
	
	
	private String requestWithFallback(String URL, String additionalHeaders, String method, int timeout, int retry) {
		String result = null;
		
		while (retry > 0) {
			if (retry == 1) timeout = 3000;
			try {
				result = downloadWithRetry(URL, additionalHeaders, method, null, false, timeout, 2000, 1);
				if (result == null) {
					retry--;
					continue;
				}
			} catch (Exception ex) {
				
			}
			break;
		}
		return result;
	}
	
	private String findStopIdBySequence(ArrayList<StopInfo> stopInfos, String isGoBack, int sequenceNo) {
		for (StopInfo stopInfo: stopInfos) {
            if (stopInfo.goBack.equals(isGoBack) && stopInfo.sequenceNo == sequenceNo) 
                    return stopInfo.stopId;
        }
        return null;
	}
	
}
