/*
 * Downloads real-time bus arrival estimates, bus positions and fares from many city transit
 * services, and writes the parsed results into EstimateTimeInfo, either one route at a time or in
 * batches. Each fetcher builds its endpoint from lookupEntries through lookupValue and
 * buildHttpUrl and reads its timeouts, tries and HTTP method from the same entries. It downloads
 * through downloadWithRetries or the POST-capable requestWithRetry, both backed by HttpCache, then
 * maps the service's stops onto ReadStopInfo stop ids by id, sequence number, name or distance.
 * Entry methods store the caller's result map and lock in resultMap and lock, and most of them
 * call markStopSeen after each route, so those fields must be set first. With more than one
 * pending query, processBatch first tries to serve a whole city in one request, while static maps
 * guarded by cacheLock, lock2 and batchLock hold recent responses, per-route details and batch
 * start times shared by all instances.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher
{
	/**
	 * When true, request and parse steps print to the console, and the kee and tan stop-name
	 * fetchers read a saved "<stop name>.json" before downloading and write each non-empty
	 * response back to that file.
	 */
	public static boolean debug;
	
	private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
	public static final String byteOrderMark = "\uFEFF";
	/**
	 * Matches one outbound row (class "ttego" plus digits): group 1 is the link text in the first
	 * cell (the stop name), group 2 the content of the second cell (the time cell). "." does not
	 * match line breaks, so a row split over several lines is not matched.
	 */
	static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	/**
	 * Same row shape as routeRowPattern, but for the return rows (class "tteback" plus digits).
	 * updateRouteEstimates picks one of the two patterns by direction "0" or "1".
	 */
	static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	/**
	 * Captures the digits before 分. updateRouteEstimates multiplies them by 60, so "12分" becomes
	 * 720 seconds.
	 */
	static Pattern minutesPattern = Pattern.compile("(\\d+)分");
	/**
	 * Captures the text inside each font tag of a time cell. For menu 13 these texts become the
	 * plate numbers shown at a stop.
	 */
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

	public static HashMap resultCache = new HashMap();
	
	/**
	 * Encoded settings. Once decoded, an entry starts with a key (city code plus segment) followed
	 * by "#", or by "s#" for https, and then "@"-separated fields. Field 0 is the base URL read by
	 * lookupDecodedValue. Fields 1 to 4 are read by readFirstInt, readSecondInt, readThirdIntOrOne
	 * and readFourthInt. Field 5 is the HTTP method and field 6 a header string, both read through
	 * findEncodedValue. updateRouteList can rebuild the whole array.
	 */
	public static String[] lookupEntries = new String[]
	{
		"ENtkpges1q2s#sptdtaixsxf*x5j2w8z4fxixd*ggnolvqxvxu*utsakicpeesiq@x1h0j0q@m2y0s0l0q@f1t@n0j@qGdEjTuNaObTkRvUtSsTy","ENtqpveq1z3x#kptdqaxxexd*l5z2y8d4wxexu*xgjohvexkxq*ithafibpdezij@j1l0h0y@x2n0u0e0e@v1r@t0w@cGrEbToNzOoTwRcUvSlTt","ENtkpeew1i4s#hpcdrahxzxu*r5l2b8j4uxwxy*rgtoivhxjxn*ttxamikpmeqip@v1n0h0a@a2s0o0j0x@d1s@o0e@lGoEnTkNwOtTaRaUzSpTh","ENtepeeu1t5l#tpldlapxkxt*n5t2e8e4uxgxn*bgvovvexzxa*htpacihpqeqij@k1v0n0k@v2i0k0k0x@l1c@n0a@hGyEjTdNaOjTvRgUlStTh","ENkfexel1z#aexbeufskbnbu-ukhlicpbxamxzxi*pgzosvjawal+rtlwd@o5b0r0u@d2g0t0r0e","ENifnytz1b#bwowewbacaa+ntbatiqwhapnpbduhsjxaxx*stmwf@i5i0m0q@q2z0u0w0e@j1h@h0p@vGeEkTeNtOgTxRrUjSqTq","ENtzcvha3p#yceiztnyqbrutswaaam+jtqakiecghtuznugybvbt-aghorvtxgxw*atvwg@l1i0p0x0w@a3g0q0c0o@p4r@r1l0m0f0l",
		"ENtjcdhu4i#e1s1a7uavaz+b5k6takai+d1s0zbabx-p1l9v6u","ENtschhr5v#kchistaycbmuasgaaar+ztcauidcdhquynqghbqbr-qgjolvoaxae+ytfwg@z1q0u0o0a@v3x0u0j0q@j4l@c1i0o0e0r","ENtdcqhd1d#kcgirtwyfbluosaayav+xtuayiscbhfumnxgqbjbs-dgiolvgxtxz*ctpwt@s1o0x0w0o@o3s0p0n0z@w4g@y1e0c0j0e","ENtyppem1z1x#ywmwzwixqxa*ktgamiqpaevihbbuhsrxlxi*ogqoxvkxvxp*utmasiapwenit","ENnotopt1q#krmozuntveqsuxvxh*o5g2o8v4vxvxd*mcaoammxgxl*otgwl","ENtypcep1q#gwvwvwsajai+yet-qbwuyslbabt-vgborvdxpxk*qteayirpneoin","ENtxprep5f#kebbhulsnajac+sglovvwbzbs-ktuapiopdeeii@d5h0p0r@n2p0v0k0a@y3x@c5u0l0l@uGxEvTjNnOvTwRbUoSzTw","ENthpiew5tst#wejbkuvsbadak+zgtomvsbbbj-ztdaiicpkelid",
		"ENkaihnu1d#nenbauasvxsxg*ckeignpmnefniakay+ggtogvxbwbe-ntjwl@y5u0g0i@v2y0s0r0d@t3j@n5f0m0n","ENkgsqnd3l#nicbmumsrxrxk*ntcbjkzcuaham+bgposvnxexs*ftiwb","ENknszno3ism#liibpunskxyxk*ctobekicnatap+egnocvwxmxo*ytkwy","ENknszno5ism#liibpunskxyxk*ctobekicnatap+egnocvwxmxo*ytkwy","ENtuaknj1p#g2s3m8s4vxmxe*ettawitnjaunybjbu-ngsodvubcbs-ttnwg@t5h0j0j@n2z0g0c0g@w3g@c5a0l0p@hGiEmTzNgOkThRhUzSzTo","ENtbahnu3psv#z2l3p8v4zxfxg*stlasifnqaqnrbgbq-hgeorvgbubo-ltnwi@j5y0r0b@a2a0v0a0m@r3i@x5t0s0l@wGzErTnNbOhTxRrUfSmTw","ENtuapnm4osu#n2q3o8i4dxsxh*utuamidnealngbsbi-lgvouvfbkbn-stqwc@l5p0u0z@y2r0n0t0z","ENtgatoc1b#uacpaiudnalthajxgxi*ntsyrcxggxsxc*fgzolvyabau+utlwf@o1s0d0t0i@k5q0p0d0i@s1h@o1c0l0y0x","ENtbapog3y#o1r1c7qxfxu*b5p6oxlxu*m1n5m1valac+t2e4l0c@w5j0t0k@x2j0q0c0d@b3o@n5y0q0t",
		"ENtmajop4i#lerbuudsvazac+mthytccgebsbl-rgjokvyaiax+ltrwo@a5p0l0s@l2k0p0e0r@p3h@n5u0g0n","ENtuavor5j#gesbpuosyaraj+atxydcygsbbbs-vgpotvzaeat+ztkwi@x5d0m0s@q2d0s0g0o@b3j@y5s0v0x","ENtgaiod6l#aesblutsuacao+vtwyzcjgqbaba-oghocvrafaz+htbwt@b1x0e0v0g@z3e0u0t0g@q4a@a1a0b0g0a","ENkxsbnc1x#wiobpuhssxmxr*ptlbhklccxexi*zgnojvmxpxw*ttzww@a1k0s0z0s@h5o0i0g0m@p3k@a1d0d0q0h@ugjzeijpp","ENkesanv1lsj#eizbqussexkxu*ttpbikachxsxr*qgyoovsxwxu*pthwk","ENignmtm1hsi#pwbwdwpamat+xtqaciswzaknibtuqskxfxt*pthwf",
		"ENtcpsew1i2psx#zpsdoawxixe*b5w2p8j4uxwxf*ygxouvixdxz*dtrabirpzejie","ENtwpqer1s3hsl#apudjaaxtxj*u5o2k8d4dxgxx*ygjobvxxwxz*stjapiqpmewic","ENtopjec1b4usi#vpwdlagxdxx*n5q2x8t4fxuxp*ogaohvkxfxn*ztcatiwplecii","ENtnpweh1r5tsn#dpsdoaoxpxh*u5l2j8h4gxxxm*ngdosvwxfxm*otuamicpiefic","ENitnqtk3i#owjwjwhayao+xtmamiawtaqnrbpuwsbbobo-atkwj@u5w0p0i@g2o0k0y0o@z3w@t0w@lGbEiTsNaOmTrRcUvSaTb","ENitnzth3msm#swvwswyasas+mtoacirwmahnwbbupstbrbp-stcwy","ENtwatok6isv#reebluhslaiab+fttyucmglbobk-bgwolvmavaj+xtpwj",
		"ENtcpoed3y0zsu#fticpgxbsuwsafqstaual+lbblsolbkbebg-dcmozrzeaanap+qwciknjdqoxwksibfbo-jneexth","ENtucbhu3esg#kckicthyxbtuksuasaa+ntuavilcxhgutnbgsbqbv-tgsoyvtxaxt*dtfww","ENtkcphl4ysk#j1p1k7ranau+s5h6napaq+m1o0rbdba-u1t9i6e","ENtscxhl5ism#yciiktfyobcunsqataa+wtnayizcnhiuynegqbubf-dgqoxvhaxam+itmwc","ENtpcyhq1rso#rcdiztlysbguqsuarax+itxaviucrhyuenugxbjby-qgaonvzxnxo*ftdwp","ENtbalnq1qsq#z2t3i8i4vxdxk*xtoaaixnqaonxbkbf-cgnoivrbibv-gtiwp","ENkyegem4y#peubnursvxaxa*bkulbcebxaybibk-qgroovbabai+htrwn@d5s0k0j@j8z0y0g0y@p1d@g5o0d0k@iGjExTlNwOjTxRhUjSnTp@dReehfdetryesrn:j:ohvtjtjpdsm:p/z/oeybbuqss.hkilhcgbzan.qgzoqvq.ztnwa/rKlLiBmumsuRvWoDlWzebbd/lswtjogpeIxnlfvon.vhptfmplp","ENkfebes4ssu#teqbxuasuxzxx*mkzlzcsbvambfbm-egeolvqadar+itwwt",
		"ENttagnm6gsx#p2l3l8c4zxzxd*atyaciznvagnxbgbs-hgnolvkbybk-mtzwa","ENtbabnz6b#n2h3g8e4sxdxv*ftjaoiunhannrbobz-hgzoivabcbi-vtewt@d5z0f0i@u1o0j0f0i0o@n3k@w5n0q0r@dPfOpSfTq@xRzeefxerruevre:v:dhwtgtcprsy:c/z/i2c3f8s4j.ktmabimnhalnm.pgyomvx.vtaws/cNbeiwwTpNwBxugssWzefbx/zsbtfocpvIonzfhoi.ahftsmely?kLzaunxgj=qcthrtc"
	};
	
	/**
	 * Guards the two response caches below. Each of those maps is read and written only inside
	 * blocks synchronized on this object.
	 */
	static Object cacheLock = new Object();
	/**
	 * Time each response in cache was stored, keyed by route id plus "_" plus direction. Used by
	 * the loadEstimates overload that reads "data" and "cars".
	 */
	static HashMap cacheTimes = new HashMap();
	/**
	 * Response text stored under the same keys as cacheTimes.
	 */
	static HashMap cache = new HashMap();
	/**
	 * Store time per route-direction key for the other loadEstimates overload, paired with
	 * cacheData.
	 */
	static HashMap cacheTimestamps = new HashMap();
	static HashMap cacheData = new HashMap();
	/**
	 * Maximum cache age in milliseconds for both response caches. loadConfig replaces it with a
	 * "cachetime" value.
	 */
	static int timeoutMillis = 30000;
	/**
	 * Cities whose responses may be cached. The test is String.contains, so a code counts if it
	 * appears anywhere in this "@"-joined text.
	 */
	static String cacheCityCodes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";
	/**
	 * Per-route map from stop sid to the service's stop node id. fetchTao6Route fills it and
	 * getFares2 reuses it, so the lookup runs once per route.
	 */
	public static HashMap routeStopCache = new HashMap();
	public static String token = null;
	public static Long lastRequestTime = null;
	/**
	 * Guards estimateCache in storeResult and getCachedEstimate.
	 */
	public static Object lock2 = new Object();
	/**
	 * Set by setDebugEnabled. Besides output, it gates the suspended check in fetchTao6Route and
	 * fetchTchEstimates: only while it is true does a suspended stop get -3 with its come time
	 * cleared.
	 */
	public static boolean printEnabled = true;
	/**
	 * Route id to the CacheEntry holding the per-stop detail strings that storeResult saved.
	 */
	public static HashMap estimateCache = new HashMap();
	/**
	 * Time the session cookies and verification token in cachedCookies and cachedToken were
	 * fetched. updateEstimateTimes fetches them again once this is 300000 ms old.
	 */
	public static Long cacheTime = null;
	/**
	 * Form suffix "&__RequestVerificationToken=<value>" that is appended to the POST body. It is
	 * empty when the start page had no token.
	 */
	public static String cachedToken = null;
	public static boolean primaryEnabled = true;
	public static boolean secondaryEnabled = true;
	public static HashMap sharedDataMap = new HashMap();
	public static Object sharedDataLock = new Object();
	public static String supportedCityCodes = "tch,ksn,tao,tch1,ksn1,tao1,int,hsn,hsc,yil,yun,chc,cyi,cyc,nan,mia,hua,tai,pin,tan,kin,kee,tpe,ntp";
	public static HashMap cityDataMap = new HashMap();
	public boolean stateFlag = false;
	public boolean secondStateFlag = false;
	public String resultText = "";
	public HashMap instanceMap = new HashMap();
	public Object instanceLock = new Object();

	// Finds the decoded entry starting with key + segment + "#" and returns its idx-th "@"-separated field.
	private String findEncodedValue(String key, String segment, int idx)
	{
		// Decodes every entry in order. The first entry that has the prefix and also enough fields
		// wins; an entry with the prefix but too few fields is passed over. For a decoded entry
		// shaped like "ab1#base@3000@5000", idx 1 yields "3000" and idx 5 yields null.
		try
		{
			String prefix = key + segment + "#";
			for (int i = 0; i < lookupEntries.length; i++)
			{
				String decoded = Decoder.decode(lookupEntries[i]);
				if (decoded.startsWith(prefix))
				{
					String rest = decoded.substring(prefix.length());
					String[] parts = rest.split("@");
					if (parts.length > idx)
						return parts[idx];
				}
			}
			return null;
		}
		catch (Exception ex)
		{
			;
		}
		return null;
	}

	/**
	 * One try, with no connect or read timeout set on the connection.
	 */
	private String findValue(String url, String additionalHeaders, String method)
	{
		return requestWithCookies(url, additionalHeaders, method, null, false);
	}

	private String findValueAt(String url, String additionalHeaders, String method, int connectTimeout)
	{
		// Read timeout 0 and one try; findValueAtOffset fixes only the tries, and findValueAtIndex
		// passes both through.
		return requestWithCookies(url, additionalHeaders, method, null, false, connectTimeout, 0, 1);
	}

	private String findValueAtOffset(String url, String additionalHeaders, String method, int connectTimeout, int readTimeout)
	{
		return requestWithCookies(url, additionalHeaders, method, null, false, connectTimeout, readTimeout, 1);
	}

	private String findValueAtIndex(String url, String additionalHeaders, String method, int connectTimeout, int readTimeout, int numTries)
	{
		return requestWithCookies(url, additionalHeaders, method, null, false, connectTimeout, readTimeout, numTries);
	}

	// Downloads the URL, trying up to numRetries times; returns null when every try failed.
	// A method containing "NOTRUST" first resets the JVM's default TLS factory, which keeps the
	// platform's certificate checks (see resetDefaultSslFactory).
	private String requestWithRetry(String sUrl,  String additionalHeaders, String method, List cookies, int connectTimeout, int readTimeout, int numRetries, List retCookies) {
		// result is only set by a successful read, so the loop ends at the first 200 reply. With
		// numRetries of 0 or less no request is made at all.
		String result = null;
		URL url;
		int i = 0;
		while (i < numRetries) {
			// Random id from 0 to 9999 that ties the download log line to its result or failure
			// line.
			int requestId = (int)(Math.random() * 10000);
			HttpsURLConnection conn = null;
			try {
				if (debug) System.out.println("[BUS] Downloading ...." + sUrl); 
				ReadBusInfoDB.log("[HTTPSDOWNLOAD ID#" + requestId + "] " +connectTimeout + " " + readTimeout + " " + sUrl);
				url = new URL(sUrl);
				ByteArrayOutputStream outputBuffer = null;
				byte [] byteBuffer = null;
				String responseUTF8 = null;
				// Only the exact method "GETNOTRUST" becomes "GET". Because method keeps that new
				// value, later tries in this call skip the factory reset.
				if (method.contains("NOTRUST")) resetDefaultSslFactory();
				if (method.equals("GETNOTRUST")) method = "GET";
				conn = (HttpsURLConnection) url.openConnection();
				// A value of 0 leaves the connection's own default timeout in place.
				if (connectTimeout != 0) conn.setConnectTimeout(connectTimeout);
				if (readTimeout != 0) conn.setReadTimeout(readTimeout);
				conn.setRequestMethod(method);
				
				if (additionalHeaders != null)
					applyHttpsRequestHeaders(conn, additionalHeaders);
				
				// Asks for gzip. The body is unzipped below only when the reply says
				// Content-Encoding "gzip".
				conn.setRequestProperty("Accept-Encoding", "gzip");
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36");
				try {
					if (cookies != null) {
						for (Object objS: cookies) {
							String cookieS = (String)objS;
							// Each stored Set-Cookie line is cut at its first ";", so only
							// name=value is sent and attributes such as Path are dropped.
							conn.addRequestProperty("Cookie", cookieS.split(";", 2)[0]);
						}
					} 
				} catch (Exception e) {
				}
			
				// Any status but 200 leaves result null, which counts as a failed try.
				if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
					if (debug) System.out.println("No file to download. Server replied HTTP code: ");
				} else {
					try {
						// Set-Cookie lines of a 200 reply are handed back through retCookies.
						// fetchRunPrediction and updateEstimateTimes use them to keep a session.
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
					    // read returns -1 at end of stream, and the loop also stops on a 0-byte
					    // read.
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
		            // The body is always decoded as UTF-8, whatever charset the server names.
		            responseUTF8 = new String(byteBuffer, "UTF-8");
					result = responseUTF8;
					outputBuffer.close();
					if (gzipInputStream != null) gzipInputStream.close();
					rawInputStream.close();
					if (ReadBusInfoDB.enableLog)
						try {
							// Logs at most the first 300 characters of the body.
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
			} finally {
				// a read that throws still releases the connection
				if (conn != null) conn.disconnect();
			}
			// A body ends the loop at once. Otherwise the failure is logged and, unless that was
			// the last try, the next try starts after 500 ms.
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
	/**
	 * Five-argument form with no timeouts and one try. useTimeouts ends up as the noCache flag of
	 * downloadWithRetries, which only adds the no-cache request headers.
	 */
	private String requestWithCookies(String sUrl,String additionalHeaders, String method, List cookies, boolean useTimeouts) {
		String result = requestWithCookies(sUrl, additionalHeaders, method, cookies, useTimeouts, 0, 0, 1);
		return result;
	}
	
	/**
	 * Same as requestWithCookies, without cookies.
	 */
	private String requestWithoutCookies(String sUrl, String additionalHeaders, String method, boolean useTimeouts) {
		String result = requestWithCookies(sUrl, additionalHeaders, method, null, useTimeouts);
		return result;
	}
	
    /**
     * Builds the "plate@estimate" list for one stop from the vehicles array under payloadName,
     * joined with "@@". Every vehicle whose id equals carId is recorded in stopMap under
     * sourceStop instead, joined with "$". isTimeInSecond turns seconds into whole minutes, so 150
     * becomes "2". Any parse failure returns what was built so far.
     */
    public static String buildStopList(String sourceStop, HashMap stopMap, JSONObject json, String comeCarId, String comeTime, String carId, String eta, 
	 String payloadName , String carIdKey, String etaKey, boolean isTimeInSecond) {
		StringBuilder sb = new StringBuilder();
		try {
			JSONArray vehicles = json.getJSONArray(payloadName);
			HashSet<String> stopDouble = new HashSet<String>();	
			for (int j = 0; j < vehicles.length(); j++) {
				JSONObject vehicle = vehicles.getJSONObject(j);
				String name = vehicle.getString(carIdKey);
				String estimateTime = "";
				try {
					if (isTimeInSecond) {
						int estimateTimeI = vehicle.getInt(etaKey);
						estimateTimeI /= 60;
						estimateTime = String.valueOf(estimateTimeI);
					} else {
						estimateTime = vehicle.get(etaKey).toString();
					}
				} catch (Exception e) {
				}
				    
				// The vehicle already shown as the stop's main bus goes to stopMap instead of the
				// list. Example: vehicles A (eta 5) and B (eta 12) with carId "A" give
				// stopMap[sourceStop] = "A" and the list "B@12".
				if (carId.equals(name)) {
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
			// The incoming bus (comeCarId at comeTime) is added last. This happens only when the
			// array is non-empty, every field is present and is not the text "null", and that bus
			// is neither listed already nor the main bus. With comeCarId "C" and comeTime "14:05",
			// the list above becomes "B@12@@C@14:05".
			if (vehicles.length() > 0 && comeCarId != null && !comeCarId.equals("null") && ! comeCarId.isEmpty() 
				&& !comeTime.isEmpty() 
				&& eta != null && !eta.equals("null") && !eta.isEmpty()) {				
					if (!stopDouble.contains(comeCarId)) {
						if (!comeCarId.equals(carId)) {
							if (!sb.toString().isEmpty())
								sb.append("@@");
							sb.append(comeCarId + "@" + comeTime);
						}
					}
			}
		} catch (Exception ex) {
		}
		return sb.toString();	
	}
	
	/**
	 * Joins the stack frames one per line, without the exception message, for ReadBusInfoDB.log.
	 */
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
    
    /**
     * Matches a stop of the given direction by name after both inputs pass through
     * DBBusInfoToApiAi.removeSpecialChar. A stored name ending in 返 is compared without that last
     * character. source_sn is compared exactly and destination_sn ignoring case. Returns the first
     * match in list order, or null on no match or any error.
     */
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
 	
	/**
	 * Loads one city database, then for every route id prints its name and id, prints the stored
	 * estimates and clears them for that route. No download is made.
	 */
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

	/**
	 * Stores the list in codeNames and rebuilds batchSizes from "name=number" items after "host"
	 * and "motc" are removed. So "tchhost=3,ksn=5" gives tch→3 and ksn→5, while codeNames keeps
	 * the markers for processBatch. Items without "=" add no size. A number that fails to parse
	 * ends the loop, keeping the sizes read before it.
	 */
	public static void setHostList(String hostList) {
		codeNames = hostList;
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
	
	/**
	 * Sorts the items with StopOrderComparator, then writes each one through
	 * EstimateTimeInfo.insertSingaporeEstimateTime. With either ignore flag set, only the first
	 * item per stop id after sorting is written. Any exception ends the loop and leaves the items
	 * already written in place.
	 */
	private void insertEstimates(String routeId, ArrayList list, boolean ignoreDupStop, boolean ignoreDupRoute, boolean ajustNumber) {
		try {
			Collections.sort(list, new StopOrderComparator(this));
			HashSet<String> plateNums = new HashSet<String>();
			HashSet<String> dedup_stop = new HashSet<String>();

			String lastCarNumber = "";
			for (int i = 0; i < list.size(); i++) {
				EstimateItem item = (EstimateItem)list.get(i);
				if ((ignoreDupStop || ignoreDupRoute) && dedup_stop.contains(item.stopId)) continue;
				String vehicleNo = item.plateNumb;
				// consecutive entries of the same vehicle show the plate only once
				if (lastCarNumber.equals(item.plateNumb)) vehicleNo = null;
				// plateNums collects every plate seen so far, including ones hidden as repeats.
				// The plate adjustment below receives this set.
				plateNums.add(item.plateNumb);
				lastCarNumber = item.plateNumb;
				try {
					// Plate adjustment runs only when the caller asks for it and
					// DownloadEstimateTime.AdjustPlateNum is "1". It gets the estimate in whole
					// minutes, so 150 seconds is passed as 2.
					if (ajustNumber && DownloadEstimateTime.AdjustPlateNum != null && DownloadEstimateTime.AdjustPlateNum.equals("1")) 
						vehicleNo = EstimateTimeInfo.modifyStopPlateNum(plateNums, vehicleNo, item.remark, item.estimateSeconds / 60);
					// A non-empty remark is joined after "<>" to whatever plate text is left.
					if (item.remark != null && ! item.remark.isEmpty()) {
						String prefix = null;
						if (vehicleNo == null || !vehicleNo.isEmpty())
							prefix = vehicleNo;
						vehicleNo = prefix + "<>" + item.remark;
					}
				} catch (Exception ex) {}
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, item.stopId, vehicleNo, item.arrivalTime, item.arrivalTime, item.estimateSeconds, item.detail);
				// Recorded after the write, so the duplicate check only affects later items.
				dedup_stop.add(item.stopId);
			}
		} catch (Exception ex){}
	}
	
	/**
	 * Replaces or creates the cache entry for apiName while holding lock2. getCachedEstimate later
	 * compares entry.timestamp with the clock.
	 */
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
	
	/**
	 * Manual run. It fetches the run-prediction sample, loads two city databases, downloads one
	 * sample tan batch of three route&stop&direction entries and prints the stored estimates.
	 */
	public static void main(String[] args) {
		fetchRunPrediction();
		ReadBusInfoDB.initialize("citydb2/busdb", "Zh_tw");
		BusDataFetcher bfParent = new BusDataFetcher();
		bfParent.debug = true;
		ArrayList cityDBs = new ArrayList();
		cityDBs.add("citydb/bustainan");
		ReadBusInfoDB.initialize(cityDBs, "Zh_tw");
		bfParent.fetchTanEstimates("tan10164&tan15917_1&1@tan10168&tan11145_0&0@tan10160&tan10122_1&1", null, null, false);
		EstimateTimeInfo.printEstimateTime();
	} 
	
	/**
	 * Looks up the base URL for city code plus segment. An entry under key + "s#" wins and is
	 * returned with "s^" in front, which buildHttpUrl turns into an https scheme. Otherwise the
	 * plain "#" entry is used. Returns "" when neither entry exists.
	 */
	String lookupValue(String cityCode, String segment) {
		try {
			String dec = lookupDecodedValue(cityCode + segment + "s#");
			if (dec == null || dec.isEmpty())
				return lookupDecodedValue(cityCode + segment + "#");
			else return "s^" + dec;
		} catch (Exception ex) {

		}
		return "";
	}
	
	/**
	 * Tries up to retry times, one request each with a 2000 ms read timeout, and the last try
	 * always uses a 3000 ms connect timeout. With retry 3 and timeout 800 the connect timeouts are
	 * 800, 800 and 3000. With retry 0 or less it returns null without a request.
	 */
	private String requestWithFallback(String URL, String additionalHeaders, String method, int timeout, int retry) {
		String result = null;
		
		while (retry > 0) {
			if (retry == 1) timeout = 3000;
			try {
				// A non-null body reaches the break below and ends the loop.
				result = requestWithCookies(URL, additionalHeaders, method, null, false, timeout, 2000, 1);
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
	
	/**
	 * First stop in list order with this direction and sequence number, or null.
	 */
	private String findStopIdBySequence(ArrayList<StopInfo> stopInfos, String isGoBack, int sequenceNo) {
		for (StopInfo stopInfo: stopInfos) {
            if (stopInfo.goBack.equals(isGoBack) && stopInfo.sequenceNo == sequenceNo) 
                    return stopInfo.stopId;
        }
        return null;
	}

	/**
	 * Returns the id of the first stop in the direction whose id starts with prefix, so "tch123"
	 * finds "tch123_0" or "tch123_0_2".
	 */
	private String findStopIdByGoBack(ArrayList<StopInfo> stops, String goBack, String prefix) {
		Iterator i = stops.iterator();
		while (i.hasNext()) {
			StopInfo stop = (StopInfo)i.next();
			if (goBack.equals(stop.goBack) &&
				stop.stopId.startsWith(prefix)) {
				return stop.stopId;
			}
		}
		return null;
	}

	/**
	 * Manual check of one intercity route. It downloads the route's estimates, prints the lookup
	 * for one plate and then prints all stored estimates.
	 */
	public static void testEstimateTime() {
		File tmp = new File("tmp");
		if (!tmp.exists()) {
			tmp.mkdirs();
		}
		ArrayList dbNames = new ArrayList();
		dbNames.add("citydb/busintercity");
		ReadBusInfoDB.initialize(dbNames, "Zh_tw");
		ArrayList routes = new ArrayList();
		BusDataFetcher fetcher = new BusDataFetcher();
		debug = true;
		boolean ok = fetcher.loadEstimates("int53500" , "tmp" + "/estimateTimelon.json", new HashMap(), new Object(), false, null, new HashSet());
		HashMap result = EstimateTimeInfo.getPlateNumEstimateTime("int53500", "677-U7");
		System.out.println(result);
		if (!ok) {
			System.out.println("Failed");
		}
		EstimateTimeInfo.printEstimateTime();
	}

	/**
	 * Reads comma-separated "key:value" items, such as "cachetime:20000, city:int@tai".
	 * "cachetime" sets timeoutMillis, "city" sets cacheCityCodes and other keys are ignored. A bad
	 * number or an item without ":" stops the parse and keeps the items already applied.
	 */
	public static void loadConfig(String configText) {
		try {
			String[] parts = configText.split(",");
			for (int i = 0; i < parts.length; ++i) {
				String part = parts[i];
				String[] keyValue = part.trim().split(":");
				if (keyValue[0].trim().equals("cachetime")) {
					timeoutMillis = Integer.parseInt(keyValue[1].trim());
				} else if (keyValue[0].trim().equals("city")) {
					cacheCityCodes = keyValue[1].trim();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes the items with duplicate stops dropped and no plate adjustment.
	 */
	private void fetchInto(String city, ArrayList output) {
		insertEstimates(city, output, false, true, false);
	}

	/**
	 * Field 1 of the settings entry as an int, or 0 when it is missing or not a number. Callers
	 * use it as the connect timeout, and the GET path leaves 0 unset.
	 */
	private int readFirstInt(String pattern, String text) {
		try {
			String value = findEncodedValue(pattern, text, 1);
			if (value != null) {
				return Integer.parseInt(value);
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Same match as findStopIdByGoBack, but returns the StopInfo. Callers use its coordinates to
	 * place a bus at that stop.
	 */
	private StopInfo findStopByGoBackAndPrefix(ArrayList<StopInfo> stops, String goBack, String prefix) {
		Iterator i = stops.iterator();
		while (i.hasNext()) {
			StopInfo stop = (StopInfo)i.next();
			if (goBack.equals(stop.goBack) &&
				stop.stopId.startsWith(prefix)) {
				return stop;
			}
		}
		return null;
	}

	/**
	 * Manual test of a session-based request. The first download only serves to fill headers with
	 * the start page's Set-Cookie lines. A fixed prediction query is then sent with the picked
	 * cookies and the reply is printed.
	 */
	public static void fetchRunPrediction() {
		BusDataFetcher fetcher = new BusDataFetcher();
		List headers = new ArrayList();
		String method = "GET";
		String city = "";
		String url = UrlHelper.getUrlPrefix(1) + "e-landbus.tw/eLandBus/";
		fetcher.downloadWithRetries(url, city, method, null, false, 1000, 3000, 1, headers);

		// Collect the session cookie first, then the verification token
		StringBuilder cookieBuilder = new StringBuilder();
		Iterator i = headers.iterator();
		while (i.hasNext()) {
			String header = (String)i.next();
			String[] cookies = header.split(";");
			int j = 0;
			while (j < cookies.length) {
				String cookie = cookies[j];
				if (cookie.contains("ASP.NET_SessionId")) {
					if (!cookieBuilder.toString().isEmpty()) {
						cookieBuilder.append("; ");
					}
					cookieBuilder.append(cookie);
				}
				++j;
			}
		}

		i = headers.iterator();
		while (i.hasNext()) {
			String header = (String)i.next();
			String[] cookies = header.split(";");
			int j = 0;
			while (j < cookies.length) {
				String cookie = cookies[j];
				if (cookie.contains("__RequestVerificationToken")) {
					if (!cookieBuilder.toString().isEmpty()) {
						cookieBuilder.append("; ");
					}
					cookieBuilder.append(cookie);
				}
				++j;
			}
		}

		System.out.println(cookieBuilder);
		headers.clear();
		// The joined text replaces the collected headers as the single cookie entry for the second
		// request.
		headers.add(cookieBuilder.toString());
		String apiUrl = UrlHelper.getUrlPrefix(1) + "e-landbus.tw/eLandBus/Map/time/ws/getRunPredictionTime.ashx?hash=224469558&run_id=10709";
		String response = fetcher.requestWithCookies(apiUrl, city, method, headers, false);
		System.out.println(response);
	}

	/**
	 * printEnabled becomes true only for the exact text "1"; null or any other text turns it off.
	 */
	public static void setDebugEnabled(String enabled) {
		printEnabled = enabled != null && enabled.equals("1");
	}

	/**
	 * The first three characters of stopId pick the city. In a city listed in
	 * mergeVisitToStopIdMap, "tch123_0" also matches a stored "tch123_0_2"; in other cities only
	 * the exact id matches.
	 */
	private boolean containsStopId(ArrayList<StopInfo> stops, String stopId) {
		String cityCode = stopId.substring(0, 3);
		// Cities with merged stops match by prefix instead of the exact id
		boolean allowMergedPrefix = ReadBusInfoDB.mergeVisitToStopIdMap.get(cityCode) != null;
		Iterator i = stops.iterator();
		while (i.hasNext()) {
			StopInfo stop = (StopInfo)i.next();
			String id = stop.stopId;
			if (allowMergedPrefix) {
				if (id.startsWith(stopId)) {
					return true;
				}
			} else if (id.equals(stopId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Field 2 of the settings entry, used as the read timeout, or 0 when it is missing.
	 */
	private int readSecondInt(String pattern, String text) {
		try {
			String value = findEncodedValue(pattern, text, 2);
			if (value != null) {
				return Integer.parseInt(value);
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Compares the part of each stop id between the 3-character city code and the first "_". So
	 * stop "tpe1234_0" matches xno "1234".
	 */
	private StopInfo findStopByXno(ArrayList<StopInfo> stops, String xno) {
		Iterator i = stops.iterator();
		while (i.hasNext()) {
			StopInfo stop = (StopInfo)i.next();
			String stationId = stop.stopId.split("_")[0];
			if (stationId.substring(3).equals(xno)) {
				return stop;
			}
		}
		return null;
	}

	/**
	 * Installs a TLS context built with the default key and trust managers, which is what the null
	 * arguments select. It becomes the factory for every HttpsURLConnection opened afterwards
	 * anywhere in the JVM.
	 */
	private static void resetDefaultSslFactory() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Field 4, an alternate connect timeout. Callers use it only when it is non-zero.
	 */
	private int readFourthInt(String pattern, String text) {
		try {
			String value = findEncodedValue(pattern, text, 4);
			if (value != null) {
				return Integer.parseInt(value);
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Exact id match; the first match in list order wins.
	 */
	private StopInfo findStopById(ArrayList<StopInfo> stops, String stopId) {
		Iterator i = stops.iterator();
		while (i.hasNext()) {
			StopInfo stop = (StopInfo)i.next();
			if (stop.stopId.equals(stopId)) {
				return stop;
			}
		}
		return null;
	}

	/**
	 * Field 3, the number of tries. It defaults to 1 rather than 0, so a missing value still makes
	 * one request.
	 */
	private int readThirdIntOrOne(String pattern, String text) {
		try {
			String value = findEncodedValue(pattern, text, 3);
			if (value != null) {
				return Integer.parseInt(value);
			}
		} catch (Exception ex) {
		}
		return 1;
	}

	/**
	 * Turns a batch string of "route&stop&direction" entries into the JSON targets list of the
	 * station query. Example: "tch123&tch456_1&1" looks up "tch123&456&2" in stopIdStationIdMap
	 * and, if that gives 789, adds {"xno":123,"stationId":789,"goBack":2}. Entries without a
	 * station are dropped, and null means none remained. Values are written unquoted, so they must
	 * be numbers for the JSON to parse.
	 */
	public static String buildStationJson(String query) {
		String[] parts = query.split("@");
		StringBuilder json = new StringBuilder();
		int i = 0;
		while (i < parts.length) {
			String[] fields = parts[i].split("&");
			int goBack = Integer.parseInt(fields[2]) + 1;
			String stopKey = fields[1].split("_")[0].substring(3);
			String key = fields[0] + "&" + stopKey + "&" + goBack;
			String stationId = (String)ReadBusInfoDB.stopIdStationIdMap.get(key);
			if (stationId != null) {
				String item = "{\"xno\":" + fields[0].substring(3) +
					",\"stationId\":" + stationId +
					",\"goBack\":" + (Integer.parseInt(fields[2]) + 1) + "}";
				if (!json.toString().isEmpty()) {
					json.append(",");
				}
				json.append(item);
			}
			++i;
		}

		String result = null;
		if (!json.toString().isEmpty()) {
			result = "[" + json.toString() + "]";
			if (debug) {
				System.out.println(result);
			}
		}
		return result;
	}

	// Cached estimates expire after 45 seconds
	public static HashMap getCachedEstimate(String city) {
		// Also returns null for a missing entry or any failure, not only for an expired one.
		synchronized (lock2) {
			try {
				CacheEntry entry = (CacheEntry)estimateCache.get(city);
				if (entry != null) {
					Date cacheTime = entry.timestamp;
					if (new Date().getTime() - cacheTime.getTime() > 45000L) {
						return null;
					}
					return entry.estimates;
				}
			} catch (Exception ex) {
				return null;
			}
			return null;
		}
	}

	/**
	 * For each "@"-separated route id with a fresh cache entry, passes the cached per-stop details
	 * to EstimateTimeInfo.fillNextBusTime. Expired or missing entries are skipped.
	 */
	public static void fillCachedEstimates(String cities) {
		try {
			String[] cityArray = cities.split("@");
			int i = 0;
			while (i < cityArray.length) {
				String city = cityArray[i];
				HashMap estimates = getCachedEstimate(city);
				if (estimates != null) {
					EstimateTimeInfo.fillNextBusTime(city, estimates);
				}
				++i;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns field 0, the base URL part, of the first decoded entry that starts with prefix.
	 * Returns "" when none matches or decoding fails.
	 */
	private String lookupDecodedValue(String prefix) {
		try {
			int i = 0;
			while (i < lookupEntries.length) {
				String decoded = StringDecoder.decode(lookupEntries[i]);
				if (decoded.startsWith(prefix)) {
					decoded = decoded.substring(prefix.length());
					return decoded.split("@")[0];
				}
				++i;
			}
		} catch (Exception ex) {
		}
		return "";
	}

	// An "s^" prefix selects https; the placeholder tokens stand for '.' and '/'
	static String buildHttpUrl(String url) {
		// Example: "hostxx*twyy*api" becomes scheme 0 + "host.tw/api", and "s^hostxx*tw" goes to
		// buildHttpsUrl. Tokens are replaced throughout, including in any query text joined before
		// the call.
		if (url != null && url.startsWith("s^")) {
			return buildHttpsUrl(url.substring(2));
		}
		String scheme = UrlHelper.getScheme(0);
		return (scheme + url)
			.replace("xx*", ".")
			.replace("yy*", "/")
			.replace("aa+", ".")
			.replace("bb-", ".")
			.replace("zz*", "/");
	}

	/**
	 * Same replacements with scheme 1. It is reached only through the "s^" prefix.
	 */
	private static String buildHttpsUrl(String url) {
		String scheme = UrlHelper.getScheme(1);
		return (scheme + url)
			.replace("xx*", ".")
			.replace("yy*", "/")
			.replace("aa+", ".")
			.replace("bb-", ".")
			.replace("zz*", "/");
	}

	/**
	 * Public entry to the POST-capable download, without cookies.
	 */
	public String requestUrl(String url, String additionalHeaders, String method, int connectTimeout, int readTimeout, int numTries, String postData, boolean followRedirect, String contentType) {
		return requestWithRetry(url, additionalHeaders, method, connectTimeout, readTimeout, numTries, postData, followRedirect, contentType, null);
	}

    /**
     * Downloads with any HTTP method and an optional body, trying up to nTry times with no pause
     * between tries. A cached response for the same URL and body is returned first, and a
     * successful body is cached under url + "@" + postData. authToken is turned into request
     * headers by parseKeyValues. Returns null when every try fails.
     */
    public String requestWithRetry(String url, String authToken, String method, int connectTimeOut, int readTimeOut,int nTry,
                                       final String postData, boolean followRedirect, final String contentType, ArrayList<String> cookies) {
        String cacheKey = url + "@" + postData;

        String retStr = HttpCache.get(cacheKey);
        if(retStr!=null)
            return retStr;

        // With nTry of 0 or less the loop is skipped and the result is whatever the cache gave,
        // which is null here.
        while (nTry > 0) {
            int traceID = (int)( Math.random() * 10000.0);
            try {
                // A URL starting with "https" selects the HttpsURLConnection branch and its cast.
                boolean isHttps = url.startsWith("https");

                if (debug)
                    System.out.println("[BUS] Downloading ...." + url);

                ReadBusInfoDB.log("[HTTPPOST ID#"+traceID+"] "+url+" "+postData);

                URL urlObj = new URL(url);

                int responseCode = 0;

                // getBytes() uses the platform default charset, and Content-Length is taken from
                // those same bytes.
                byte[] postDataBytes = null;
                int postDataLength = 0;
                if(postData != null) {
                    postDataBytes = postData.getBytes();
                    postDataLength = postDataBytes.length;
                }

                boolean readit = false;
                HttpURLConnection connection = null;
                HttpsURLConnection sslconnection = null;

                if(!isHttps) {
                    connection = (HttpURLConnection) urlObj.openConnection();

                    connection.setRequestMethod(method);

                    // Both timeouts are set even when 0, which HttpURLConnection treats as no
                    // timeout.
                    connection.setConnectTimeout(connectTimeOut);
                    connection.setReadTimeout(readTimeOut); // set the TCP read timeout.
                    connection.setRequestProperty("accept", "application/json");
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setRequestProperty("charset", "utf-8");
                    connection.setRequestProperty("Accept-Encoding", "gzip");

                    if (authToken != null) {
                        applyHttpRequestHeaders(connection, authToken);
                    }

                    connection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36" );

                    // Cookies are sent whole, each followed by ";". The GET paths send only the
                    // name=value part.
                    if(cookies != null) {
                        try {
                            StringBuilder csb = new StringBuilder();
                            for (String str : cookies) {
                                csb.append(str + ";");
                            }
                            connection.addRequestProperty("Cookie", csb.toString());
                        } catch (Exception e) {} // ignore
                    }

                    if(postDataBytes!=null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Length", "" + postDataLength);
                        connection.getOutputStream().write(postDataBytes);
                    }

                    // Only 200 marks the body for reading. Any other code leaves retStr null and
                    // counts as a failed try.
                    responseCode = connection.getResponseCode();

                    if(responseCode == HttpURLConnection.HTTP_OK){
                        readit = true;
                    }

                }
                else {

                    sslconnection = (HttpsURLConnection) urlObj.openConnection();
                    sslconnection.setRequestMethod(method);
                    sslconnection.setConnectTimeout(connectTimeOut);
                    sslconnection.setReadTimeout(readTimeOut); // set the TCP read timeout.
                    sslconnection.setRequestProperty("accept", "application/json");
                    sslconnection.setRequestProperty("Content-Type", contentType);
                    sslconnection.setRequestProperty("charset", "utf-8");
                    sslconnection.setRequestProperty("Accept-Encoding", "gzip");

                    if (authToken != null) {
                        applyHttpRequestHeaders(sslconnection, authToken);
                    }

                    sslconnection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36" );

                    if(cookies != null) {
                        try {
                            StringBuilder csb = new StringBuilder();
                            for (String str : cookies) {
                                csb.append(str + ";");
                            }
                            sslconnection.addRequestProperty("Cookie", csb.toString());
                        } catch (Exception e) {} // ignore
                    }

                    if(postDataBytes!=null) {
                        sslconnection.setDoOutput(true);
                        sslconnection.setRequestProperty("Content-Length", "" + postDataLength);
                        sslconnection.getOutputStream().write(postDataBytes);
                    }

                    responseCode = sslconnection.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK){
                        readit = true;
                    }

                }
                if (readit) {

                    InputStream fileIn = null;
                    if(isHttps)
                        fileIn = sslconnection.getInputStream();
                    else
                        fileIn = connection.getInputStream();

                    String encoding = "";
                    if(isHttps)
                        encoding = sslconnection.getContentEncoding();
                    else
                        encoding = connection.getContentEncoding();

                    GZIPInputStream zipStream = null;
                    // Unzips only when the reply says exactly "gzip".
                    if (encoding != null && "gzip".equals(encoding)) {
                        zipStream = new GZIPInputStream(fileIn);
                    }

                    ByteArrayOutputStream bao = new ByteArrayOutputStream();

                    //write output to string

                        byte[] ret = new byte[8192];

                        if(zipStream!=null){
                            while (true) {
                                int r = zipStream.read(ret);
                                if (r >0) {
                                    bao.write(ret, 0, r);
                                } else {
                                    break;
                                }
                            }
                        }else{
                            while (true) {
                                int r = fileIn.read(ret);
                                if (r >0) {
                                    bao.write(ret, 0, r);
                                } else {
                                    break;
                                }
                            }
                        }
                        byte[] bufForStr = bao.toByteArray();

                    // Decoded as UTF-8, regardless of the reply's charset.
                    retStr = new String(bufForStr,"UTF-8");

                    bao.close();
                    if(zipStream!=null)
                        zipStream.close();
                    fileIn.close();

                        // Cached before logging, so the next call with the same URL and body is
                        // served without a request.
                        HttpCache.put(cacheKey, retStr);

                    if (ReadBusInfoDB.enableLog) {
                        try {
                            int outputLen = retStr.length();
                            if (outputLen > 300)
                                outputLen = 300;
                            ReadBusInfoDB.log("[HTTPPOSTRESULT ID#"+traceID+"] " + retStr.substring(0, outputLen));
                        } catch (Exception e) {}

                    }

                } else {
                    if (debug)
                        System.out.println("No file to download. Server replied HTTP code: " + responseCode);

                }
                if(isHttps)
                    sslconnection.disconnect();
                else
                    connection.disconnect();

            } catch (MalformedURLException e) {
                // new URL() failed
                e.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // a non-200 reply or a failure before the body was read leaves retStr null and retries
            if (retStr != null)
                break;

            ReadBusInfoDB.log("[HTTPPOST ID#"+traceID+"] Failed");

            --nTry;
            if(debug)
                System.err.println("Retry downloading http, nTry=" + nTry);
        }
        return retStr;

    }

    /**
     * Adapter to downloadWithRetries. followRedirect becomes its noCache flag, and no Set-Cookie
     * list is collected.
     */
    public String requestWithCookies(String url, String authToken, String method, List cookies, boolean followRedirect, final int connectTimeOut, final int readTimeOut,int nTry) {
        return downloadWithRetries(url, authToken, method, cookies, followRedirect, connectTimeOut, readTimeOut, nTry, null);
    }

	/**
	 * Serves a cached body first. Any URL starting with "https" goes to requestWithRetry, and other
	 * URLs get up to numTries tries. The result is null when every try fails, or at once
	 * when numTries is 0 or less and nothing is cached.
	 */
	public String downloadWithRetries(String linkUrl,String additionalHeaders,String action,List cookies,boolean noCache,int timeoutMs,int readTimeoutMs,int numTries,List getcookie) {
	// The cache is checked by URL alone, so a cached body is returned whatever headers, cookies or
	// method this call carries.
	String onlineContent = null;
	String tmpContent = HttpCache.get(linkUrl);
	if (tmpContent!=null) {
		onlineContent = tmpContent;
		return onlineContent;
	} 	
	// The check is case-insensitive and looks at the scheme only.
	if (linkUrl.toLowerCase().startsWith("https")) {
		// The https path collects Set-Cookie lines into getcookie, and its body is cached here
		// under the URL.
		onlineContent = requestWithRetry(linkUrl, additionalHeaders,action, cookies, timeoutMs, readTimeoutMs, numTries, getcookie);
		if (onlineContent!=null) {HttpCache.put(linkUrl, onlineContent);}
		return onlineContent;
	}
	
	// Plain http: up to numTries requests, 500 ms apart.
	int j = 0;
	while (j < numTries) {
	int sid = (int) (Math.random()*10000);
	HttpURLConnection hc = null;
        try {	
			if (debug) System.out.println("[BUS] Downloading ...."+linkUrl);

        ReadBusInfoDB.log("[HTTPDOWNLOAD ID#"+sid+"] "+timeoutMs+" "+readTimeoutMs+" "+ linkUrl);
          URL url = new URL(linkUrl);
           hc = (HttpURLConnection) url.openConnection();        		   
		// A value of 0 keeps the connection's default.
		if (timeoutMs!=0)  hc.setConnectTimeout(timeoutMs);
		if (readTimeoutMs!=0)  hc.setReadTimeout(readTimeoutMs);
		// send the given cookies, name=value part only
		if( cookies!= null){
        try {			  
	          Iterator itcookie = cookies.iterator();
	    	  while (itcookie.hasNext()) {
	    			String cookie = (String) itcookie.next();
	    			try {
	    				hc.addRequestProperty("Cookie", cookie.split(";", 2)[0]);		       
	    			} catch (Exception e) {break;}
	    	  }
        	}catch(Exception e) {}
		}
        
    	  // Any action containing "GET" is sent as GET, which also covers "GETNOTRUST". No TLS
    	  // reset happens on this http path.
    	  if (action.equals("GETNOTRUST")) { action="GET";} 
    	  if (action.contains("GET")) {action="GET";} 

          // Extra headers are set before the fixed User-Agent and Accept-Encoding, so those two
          // replace any extra header with the same name.
          if (additionalHeaders!= null) {applyHttpRequestHeaders(hc,additionalHeaders);}
    	  hc.setRequestMethod(action);
          hc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36");
          hc.setRequestProperty("Accept-Encoding", "gzip");    		  
          if (noCache) {
        	  hc.setRequestProperty("Pragma", "no-cache");
        	  hc.setRequestProperty("X-Requested-With", "XMLHttpRequest");
          }
          int responseCode = hc.getResponseCode(); 
			  // A 301 or 302 with a Location header restarts the whole download on the new URL
			  // with the same settings and returns that result. This lets an http address move to
			  // https, which HttpURLConnection does not follow by itself. Without Location, the
			  // try ends with nothing read.
			  if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
					  || responseCode == HttpURLConnection.HTTP_MOVED_PERM
					  ) {
			  	String downloadPathHeader = hc.getHeaderField("Location");
			  	if (downloadPathHeader != null) {
						String newUrl = downloadPathHeader;
						return downloadWithRetries(newUrl,additionalHeaders,action,cookies,noCache,timeoutMs,readTimeoutMs,numTries,getcookie);
			  	}
			  }
          else if (responseCode == HttpURLConnection.HTTP_OK) {
        		  // Set-Cookie lines are copied only from 200 replies, and only when getcookie is
        		  // given.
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
			while (((bytesRead = gzis.read(buffer)) > 0)) {bos.write(buffer,0,bytesRead);	}}
		else {
			while (((bytesRead = inputStream.read(buffer)) > 0)) {bos.write(buffer,0,bytesRead);		}
		}
		byte[] bytes = bos.toByteArray();

		onlineContent =  new String(bytes,"UTF-8");		
		bos.close();
		
		if(gzis != null)gzis.close();
        inputStream.close();
		// Cached under the URL only after a full read.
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
      } finally {
	      // a read that throws still releases the connection
	      if (hc != null) hc.disconnect();
      }
      if (onlineContent!=null) break;
      	ReadBusInfoDB.log("[HTTPRESULT ID#"+sid+"] Failed!!");
      	j++;
    	  // Breaking out here skips the 500 ms pause after the last try.
    	  if (j==numTries) break;
      	  try{ Thread.sleep(500); }catch(Exception e) {}
      	  ReadBusInfoDB.log("Retry: "+j);
      
     }
    return onlineContent;
 }

	/**
	 * First stop id starting with idprefix, or null. Callers pass prefixes such as city code +
	 * stop sid + "_".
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
	 * Treats dironeindex as a 0-based position among the stops of direction dirone, in list order.
	 * With stops go A, back B, go C, index 1 in direction "0" gives C. An index past the end gives
	 * null.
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

	/**
	 * Exact match on direction and source name; the first match in list order wins.
	 */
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
	 * Same as findStopIdByDirectionAndName, but skips ids in excludeSet. Callers add each returned
	 * id to the set, so a name that appears twice on a route maps first to one stop and then to
	 * the other.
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
	 * Fetches ksn bus positions for one route and appends them to busLocationInfoList. Section
	 * "11" switches to the JSON bus-data address. Returns null when the download or the JSON array
	 * fails. A bus with a missing or bad field is skipped.
	 */
	public ArrayList loadBusLocations(String id, String section, ArrayList busLocationInfoList){

		try {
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
					// The service counts directions from 1, and the stored direction is 0-based.
					int intgoBack = Integer.parseInt(goBack) - 1;
					BusLocationInfo bsLocationInfo = new BusLocationInfo(busId,
							Double.parseDouble(lat), Double.parseDouble(lon),
							intgoBack, doorStatus,directionA);
					busLocationInfoList.add(bsLocationInfo);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
			return null;
		}
		return busLocationInfoList;
	}

	public HashMap resultMap = new HashMap();
	public Object lock = new Object();

	/**
	 * Fetches tan bus positions for one route into result. GoBack is stored as the service sends
	 * it, and the speed goes into the slot that the ksn overload fills with door status. Returns
	 * null when the request or the parse fails.
	 */
	public ArrayList loadBusLocations(String routeId, ArrayList result) {
		try {
			String value = findValueAtIndex(buildHttpUrl(lookupValue("tan", "3") + "yy*"
					+ "NewTNBusWebyy*APIsyy*CarInfo.ashx?pathId=" + routeId.substring(3)),
					"", "GET", readFirstInt("tan", "3"), readSecondInt("tan", "3"), 1);
			JSONArray array = new JSONArray(value);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				try {
					String plateNum = object.getString("No");
					String lat = object.getString("Lat");
					String lng = object.getString("Lon");
					String speed = object.getString("Speed");
					String direction = object.getString("Angle");
					String goBack = object.getString("GoBack");
					result.add(new BusLocationInfo(plateNum, Double.parseDouble(lat), Double.parseDouble(lng),
							Integer.parseInt(goBack), speed, direction));
				} catch (Exception e) {
				}
			}
			return result;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Reads the stop names of one direction from the city's map page and maps each name's 1-based
	 * page position, as a string, to a stop id. Only ntp, kee and tpe routes get an address.
	 * Returns null on a failed download or when no name matched.
	 */
	public HashMap getStopNamesByRoute(String routeId, String goBack) {
		HashMap result = new HashMap();
		try {
			ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
			String html = "";
			int it = 0, et = 0;
			if (routeId.startsWith("ntp")) {
				html = buildHttpUrl(lookupValue("ntp", "1") + "yy*"
						+ "ntpcebusyy*Twyy*Map?" + "rid=" + LondonStopArrivalFetcher.getPrefix() + routeId.substring(3)
						+ "&sec=" + goBack);
				it = readFirstInt("ntp", "1");
				et = readSecondInt("ntp", "1");
			} else if (routeId.startsWith("kee")) {
				html = buildHttpUrl(lookupValue("kee", "1") + "zz*"
						+ "klebusyy*dmapzz*twyy*map?" + "rid=" + LondonStopArrivalFetcher.getPrefix() + routeId.substring(3)
						+ "&sec=" + goBack);
				it = readFirstInt("kee", "1");
				et = readSecondInt("kee", "1");
			} else if (routeId.startsWith("tpe")) {
				html = buildHttpUrl(lookupValue("tpe", "1") + "yy*"
						+ "newmapzz*Twyy*Map?" + "rid=" + LondonStopArrivalFetcher.getPrefix() + routeId.substring(3)
						+ "&sec=" + goBack);
				it = readFirstInt("tpe", "1");
				et = readSecondInt("tpe", "1");
			}
			new Date();
			html = findValueAtOffset(html, "", "GET", it, et);
			if (html == null)
				return null;
			int index = 1;
			HashSet stopIds = new HashSet();
			// A name missing from the database still advances index, so positions stay aligned
			// with the page.
			Matcher m = Pattern.compile("<div class=\"stopName\"><span.*?>(.*?)</span></div>").matcher(html);
			while (m.find()) {
				String stopName = m.group(1);
				String stopId = findStopIdExcluding(stopInfos, goBack, stopName, stopIds);
				if (stopId != null) {
					result.put("" + index, stopId);
					stopIds.add(stopId);
				}
				index++;
			}
		} catch (Exception e) {
		}
		if (result.size() == 0)
			return null;
		return result;
	}

	/**
	 * Queries the tch fare service for one route and a pair of stops, and reads the first edge
	 * only. Stop ids are cut to the digits between the city code and "_", so "tch456_0" sends 456.
	 * The six fare lines go under the end stop id. Returns null when the download fails and an
	 * empty map on any other error.
	 */
	public HashMap getFares(String routeId, String start, String end, String lang) {
		HashMap result = new HashMap();
		try {
			String id = routeId.substring(3);
			String url = buildHttpUrl(lookupValue("tch", "5")
					+ StringDecoder.decode("ENywyd*vcimdspybyk*aglrxafpqhpqblg"));
			String query = "{\"operationName\":\"QUERY_FARES\",\"variables\":{\"routeId\":" + id
					+ ",\"fromStopId\":" + start.split("_")[0].substring(3) + ",\"toStopId\":"
					+ end.split("_")[0].substring(3) + "},\"query\":"
					+ "\"query QUERY_FARES($routeId: Int!, $fromStopId: Int, $toStopId: Int)"
					+ " {  fares(xno: $routeId, fromStopId: $fromStopId, toStopId: $toStopId) {"
					+ " edges { node { id goBack fromStopId toStopId "
					+ "full eFull reduced eReduced priority ePriority"
					+ " boardingEFull  boardingEReduce  boardingEPriority   }  } }}\"}";
			String data = requestUrl(url, "", "POST", readFirstInt("tch", "5"), readSecondInt("tch", "5"), 1, query,
					true, "application/json");
			if (data == null) {
				if (debug)
					System.err.println("download fail: " + url);
				return null;
			}
			JSONObject json = new JSONObject(data);
			JSONObject node = json.getJSONObject("data").getJSONObject("fares").getJSONArray("edges").getJSONObject(0)
					.getJSONObject("node");
			int f = node.getInt("full");
			int ef = node.getInt("eFull");
			int hf = node.getInt("reduced");
			int ehf = node.getInt("eReduced");
			int pf = node.getInt("priority");
			int epf = node.getInt("ePriority");
			ArrayList fares = new ArrayList();
			if (lang.toLowerCase().contains("en")) {
				// Line format is "000<label>_<amount>_0_@". With full fare 15 the first line is
				// "000Cash Full_15_0_@".
				fares.add("000Cash Full_" + f + "_0_@");
				fares.add("000Cash Reduced_" + hf + "_0_@");
				fares.add("000Cash Priority_" + pf + "_0_@");
				fares.add("000Card Full_" + ef + "_0_@");
				fares.add("000Card Reduced_" + ehf + "_0_@");
				fares.add("000Card Priority_" + epf + "_0_@");
			} else {
				fares.add("000投現全票_" + f + "_0_@");
				fares.add("000投現半票_" + hf + "_0_@");
				fares.add("000投現優待票_" + pf + "_0_@");
				fares.add("000刷電子票證全票_" + ef + "_0_@");
				fares.add("000刷電子票證半票_" + ehf + "_0_@");
				fares.add("000刷電子票證優待票_" + epf + "_0_@");
			}
			result.put(end, fares);
		} catch (Exception e) {
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	public HashMap updateEstimateTimes(String joinedRouteIds, String additionalHeaders, HashMap result, Object input,
			boolean mafRouteGroup) {
		resultMap = result;
		lock = input;
		String[] routeIds = joinedRouteIds.split("@");
		HashMap allClearPlateMap = new HashMap();
		for (String routeId : routeIds) {
			try {
				String url = "";
				HashMap plateNumMap = new HashMap();
				String routeName = ReadBusInfoDB.getRouteInfo(routeId).getNameSrc();
				int tpeTimeout = readFirstInt("tpe", "11");
				if (routeId.startsWith("tpe") || routeId.startsWith("ntp")) {
					// Names ending in 跳蛙 are queried without those two characters.
					if (routeName.endsWith("跳蛙"))
						routeName = routeName.substring(0, routeName.length() - 2);
					String encodedName = URLEncoder.encode(routeName);
					url = buildHttpUrl(lookupValue("tpe", "11") + "zz*"
							+ "Aspxzz*dybuszz*dybusRoute.aspx?" + "route=" + LondonStopArrivalFetcher.getPrefix()
							+ encodedName.replace(" ", "%20") + "&lang=cht");
				}
				if (url.isEmpty())
					return null;
				ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
				int minSeqNo = 99999;
				ArrayList gobackStr = new ArrayList();
				for (Iterator stopInfoIterator = stopInfoList.iterator(); stopInfoIterator.hasNext();) {
					StopInfo stopInfo = (StopInfo) stopInfoIterator.next();
					if (stopInfo.sequenceNo < minSeqNo && stopInfo.goBack.equals("1"))
						minSeqNo = stopInfo.sequenceNo;
					// Directions are queried in the order they first appear in the stop list.
					if (stopInfo.goBack.equals("0") && !gobackStr.contains("0"))
						gobackStr.add("0");
					if (stopInfo.goBack.equals("1") && !gobackStr.contains("1"))
						gobackStr.add("1");
				}
				ArrayList resultList = new ArrayList();
				boolean isSuccess = true;
				for (Iterator gobackIterator = gobackStr.iterator(); gobackIterator.hasNext(); ) {
					String goback = (String) gobackIterator.next();
					String gobackUrl = url + "&goback=" + goback;
					int random = (int) (Math.random() * 99999999);
					// The random ts value keeps caches from answering with an old page. The
					// direction digit is appended to additionalHeaders before that text is parsed
					// into headers.
					String html = findValueAt(gobackUrl + "&ts=" + random, additionalHeaders + goback, "GET", tpeTimeout);
					if (html == null) {
						isSuccess = false;
						break;
					}
					resultList.add(html);
				}
				if (!isSuccess)
					return null;
				int index = 0;
				boolean estimateCleared = false;
				for (Iterator gobackIterator = gobackStr.iterator(); gobackIterator.hasNext(); ) {
					String goback = (String) gobackIterator.next();
					if (debug)
						System.out.println((String) resultList.get(index));
					// The body holds plates before "@_|" and stop estimates after it.
					String[] estimateData = ((String) resultList.get(index)).split("@_\\|");
					index++;
					HashMap plateNumIndexMap = new HashMap();
					String[] plateNumAndTotalStop = estimateData[0].split("\\|");
					// a malformed plate entry ends the plate list
					try {
						for (String plateNumData : plateNumAndTotalStop) {
							// A plate item reads "plate,kind,index,direction". Kind "l" adds the
							// "@@" mark, index is the 0-based stop position, and only items for
							// this direction are kept. Example: "ABC-123,l,4,0" puts "@@ABC-123"
							// at position 4 of direction 0.
							String[] plateNumDataList = plateNumData.split(",");
							if (plateNumDataList.length >= 4) {
								String plateNumber = plateNumDataList[0];
								String isBus = plateNumDataList[1];
								int plateStopindex = Integer.parseInt(plateNumDataList[2]);
								String go = plateNumDataList[3];
								if (go.equals(goback)) {
									String plateLabel = plateNumber;
									if (isBus.equals("l"))
										plateLabel = "@@" + plateNumber;
									plateNumIndexMap.put(plateStopindex, plateLabel);
								}
							}
						}
					} catch (Exception e) {
					}
					HashSet usedStopId = new HashSet();
					String[] estimateTimes = estimateData[1].split("\\|");
					int stopIndex = 0;
					for (String estimateTime1 : estimateTimes) {
						try {
							// Stop item fields are separated by "_,". Field 0 before "_" is the
							// stop name, and field 2 before "_" is the number passed on with it.
							// Items with fewer than three fields still count as a position.
							String[] estimateTimeInfo = estimateTime1.split("_,");
							if (estimateTimeInfo.length < 3) {
								stopIndex++;
								continue;
							}
							String stopName = estimateTimeInfo[0].split("_")[0];
							int stopSequenceNo = Integer.parseInt(estimateTimeInfo[2].split("_")[0]);
							stopIndex++;
							// Plates are matched to stops by position, not by name.
							String plate = (String) plateNumIndexMap.get(stopIndex - 1);
							if (plate == null)
								plate = "";
							String stopId = findStopIdExcluding(stopInfoList, goback, stopName, usedStopId);
							if (stopId == null)
								continue;
							usedStopId.add(stopId);
							// Estimates are cleared once per route, right before its first write.
							if (!mafRouteGroup) {
								if (!estimateCleared) {
									EstimateTimeInfo.clear(routeId);
									estimateCleared = true;
								}
								if (plate != null && !plate.isEmpty())
									plateNumMap.put(stopId, plate);
								EstimateTimeInfo.insertLondonEstimateTime(routeId, stopId, plate, "", "",
										stopSequenceNo, null);
							} else {
								// Group mode collects each stop's plates without the "@@" mark and
								// writes nothing.
								if (!plate.isEmpty()) {
									plate = plate.replace("@@", "");
									HashSet buses = (HashSet) allClearPlateMap.get(stopId);
									if (buses == null) {
										buses = new HashSet();
										allClearPlateMap.put(stopId, buses);
									}
									buses.add(plate);
								}
							}
						} catch (Exception e) {
						}
					}
				}
				// Runs even when nothing matched, so the route's plates are replaced by
				// plateNumMap, which stays empty in group mode.
				EstimateTimeInfo.clearEstimatePlateNum(routeId);
				EstimateTimeInfo.setEstimatePlateNum(routeId, plateNumMap);
			} catch (Exception e) {
			}
			// In group mode routes are not marked.
			if (!mafRouteGroup)
				markStopSeen(routeId);
		}
		return allClearPlateMap;
	}

	/**
	 * Maps each name's 0-based position in stopNames, as an Integer, to a stop of direction goback
	 * that has that name and whose sequence number is not used yet, so repeated names take
	 * successive stops. Example: names A, B, A with stops A seq 1, B seq 2, A seq 5 give {0: A1,
	 * 1: B, 2: A5}. Names with no stop are left out.
	 */
	public HashMap mapStopIdsByName(ArrayList stopInfoList, String goback, ArrayList stopNames) {
		HashMap stopIdMap = new HashMap();
		try {
			HashSet stopSequence = new HashSet();
			for (int i = 0; i < stopNames.size(); i++) {
				for (Iterator stopInfoIterator = stopInfoList.iterator(); stopInfoIterator.hasNext();) {
					StopInfo stopInfo = (StopInfo) stopInfoIterator.next();
					if (stopInfo.goBack.equals(goback) && 
					!stopSequence.contains(stopInfo.sequenceNo) && 
					stopInfo.nameSrc().equals(stopNames.get(i))) {
						stopIdMap.put(i, stopInfo.stopId);
						stopSequence.add(stopInfo.sequenceNo);
						break;
					}
				}
			}
			return stopIdMap;
		} catch (Exception e) {
		}
		return stopIdMap;
	}

	/**
	 * Matches each 5-field "_,"-separated entry to the nearest stop of direction goback, reading
	 * latitude from field 3 and longitude from field 2. The result maps that stop id to the
	 * entry's field 0. Entries of other lengths are skipped, and when two entries are nearest the
	 * same stop the later one wins.
	 */
	public HashMap mapStopIdsByCoordinates(ArrayList stopInfoList, String[] stopInfoStr, String goback) {
		HashMap stopIdMap = new HashMap();
		try {
			for (int b = 0; b < stopInfoStr.length; b++) {
				String[] stopInfo = stopInfoStr[b].split("_,");
				if (stopInfo != null && stopInfo.length == 5) {
					String stopIndex = stopInfo[0];
					double stopLat = Double.parseDouble(stopInfo[3]);
					double stopLng = Double.parseDouble(stopInfo[2]);
					double min = 999999999999d;
					String stopId = null;
					for (Iterator stopInfoIterator = stopInfoList.iterator(); stopInfoIterator.hasNext();) {
						StopInfo stop = (StopInfo) stopInfoIterator.next();
						if (!stop.goBack.equals(goback))
							continue;
						double d = GPSDistance.GetDistance(stopLat, stopLng, stop.lat(), stop.log());
						if (d < min) {
							min = d;
							stopId = stop.stopId;
						}
					}
					if (stopId != null)
						stopIdMap.put(stopId, stopIndex);
				}
			}
			return stopIdMap;
		} catch (Exception e) {
		}
		return stopIdMap;
	}

	/**
	 * Downloads schedules for the comma-separated ids and fills two maps keyed by each service's
	 * "d" value. runTimeMap gets the time of the stop flagged s=1. routeScheduleMap gets a map
	 * from city code + stop "i" + "_" + "d" to that stop's time. The city code is the first three
	 * characters of the whole id list. The loadEstimates methods read these maps back with
	 * direction strings "0" and "1". A failure leaves the maps partly filled.
	 */
	public void downloadRouteSchedule(String serviceIds, HashMap runTimeMap, HashMap routeScheduleMap) {
		try {
			if (debug)
				System.out.println("Download route schedule...ser");
			ReadBusInfoDB.log("Download route schedule...ser");
			String[] ids = serviceIds.split(",");
			String prefix = serviceIds.substring(0, 3);
			JSONArray serviceList = BusDataConfig.downloadSchedule(ids, null, null, null, null, null);
			for (int i = 0; i < serviceList.length(); i++) {
				JSONObject service = serviceList.getJSONObject(i);
				String routeId = service.get("d").toString();
				JSONArray stops = service.getJSONArray("s");
				for (int j = 0; j < stops.length(); j++) {
					JSONObject stop = stops.getJSONObject(j);
					String arrivalTimeStr = stop.getString("t");
					String stopId = stop.getString("i");
					int isStart = stop.getInt("s");
					if (isStart == 1)
						runTimeMap.put(routeId, arrivalTimeStr);
					HashMap arrivalTimeMap = (HashMap) routeScheduleMap.get(routeId);
					if (arrivalTimeMap == null) {
						arrivalTimeMap = new HashMap();
						arrivalTimeMap.put(prefix + stopId + "_" + routeId, arrivalTimeStr);
						routeScheduleMap.put(routeId, arrivalTimeMap);
					} else {
						arrivalTimeMap.put(prefix + stopId + "_" + routeId, arrivalTimeStr);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sets each "name::value" pair from value as a request header. setRequestProperty replaces an
	 * earlier header with the same name.
	 */
	public void applyHttpRequestHeaders(HttpURLConnection connection, String value) {
		try {
			HashMap header = parseKeyValues(value);
			for (Iterator ite = header.keySet().iterator(); ite.hasNext();) {
				String headerName = (String) ite.next();
				String headerValue = (String) header.get(headerName);
				connection.setRequestProperty(headerName, headerValue);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same as applyHttpRequestHeaders, for an HttpsURLConnection.
	 */
	public void applyHttpsRequestHeaders(HttpsURLConnection connection, String value) {
		try {
			HashMap header = parseKeyValues(value);
			for (Iterator ite = header.keySet().iterator(); ite.hasNext();) {
				String headerName = (String) ite.next();
				String headerValue = (String) header.get(headerName);
				connection.setRequestProperty(headerName, headerValue);
			}
		} catch (Exception e) {
		}
	}

    /**
     * Fetches tpe route estimates from the page chosen by menu and writes them per stop. With
     * busLocationInfo given and menu 14 or 15, bus positions are collected instead. Returns true
     * only when some estimate was written, at least one was not -3 or the JSON path succeeded, and
     * no route threw. A failed download returns false at once.
     */
    public boolean updateRouteEstimates(String userId, String additionalHeaders, HashMap stopNameMap, Object lock,
            String menu, ArrayList busLocationInfo, HashMap outerCache) {
        if (busLocationInfo == null) {
            // The caller's map and lock are taken only outside location mode, so a positions call
            // leaves the previous ones in place.
            resultMap = stopNameMap;
            this.lock = lock;
        }
        boolean needToLoadFromAz = false;
        // With more than one pending query, the batch path may serve the whole request.
        if ((outerCache != null) && (outerCache.size() > 1)) {
            if (loadEstimateTimesFor(userId.substring(0, 3), outerCache, stopNameMap, lock, needToLoadFromAz)) {
                return true;
            }
        }
        String userIds[] = userId.split("@");
        boolean hasError = false;
        boolean isAllLastBus = true;
        boolean isResultReturn = false;
        int retryCount;
        HashMap<String, Pattern> gobackRouteTable = new HashMap<String, Pattern>();
        gobackRouteTable.put("0", routeRowPattern);
        gobackRouteTable.put("1", backRowPattern);
        for (String currentUserId : userIds) {
            RouteInfo ri;
            try {
                ri = ReadBusInfoDB.getRouteInfo(currentUserId);
                if (ri == null) {
                    continue;
                }
                // Up to three passes over the same route. A pass that wrote data, or a successful
                // JSON parse, ends them, and each pass downloads again with requestWithFallback's
                // own three tries.
                retryCount = 3;
                String responseStr = null;
                while (retryCount > 0) {
                    try {

                        String routeName = ri.nameSrc;

                        if (routeName.endsWith("跳蛙")) {
                            routeName = routeName.substring(0, routeName.length() - 2);
                        }
                        routeName = URLEncoder.encode(routeName);
                        routeName = LondonStopArrivalFetcher.getPrefix() + routeName.replace(" ", "%20");

                        String rootUrl = buildHttpUrl(lookupValue("tpe", menu) + "zz*MQSzz*businfo2.jsp?routeId="
                                + routeName
                                + "&routename=" + routeName);

                        // Menus 14 and 15 use the JSON route endpoint with a nocache timestamp
                        // instead of the HTML page.
                        if ((menu.equals("14")) || (menu.equals("15"))) {
                            String routeId = currentUserId.substring(3);
                            long now = new Date().getTime();
                            rootUrl = buildHttpUrl(
                                    lookupValue("tpe", menu) + "zz*MQSzz*RouteDyna?routeid=" + routeId + "&nocache="
                                            + now);
                        }

                        int connectTimeout = readFirstInt("tpe", menu);
                        // Field 5 of the settings entry is the HTTP method, and GET is used when
                        // it is missing.
                        String requestMethodString = findEncodedValue("tpe", menu, 5);
                        if (requestMethodString == null) {
                            requestMethodString = "GET";
                        }

                        ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(currentUserId);

                        int lastStopSeq = 99999;
                        ArrayList<String> goBackList = new ArrayList<String>();

                        for (StopInfo s : stopInfoList) {
                            if ((s.sequenceNo < lastStopSeq) && (s.goBack.equals("1"))) {
                                lastStopSeq = s.sequenceNo;
                            }
                            if ((s.goBack.equals("0")) && (goBackList.contains("0") == false)) {
                                goBackList.add("0");
                            }
                            if ((s.goBack.equals("1")) && (goBackList.contains("1") == false)) {
                                goBackList.add("1");
                            }
                        }

                        responseStr = requestWithFallback(rootUrl, additionalHeaders, requestMethodString, connectTimeout, 3);
                        if (responseStr == null) {
                            return false;
                        }
                        if (debug) {
                            System.out.println(responseStr);
                        }
                        if ((menu.equals("14")) || (menu.equals("15"))) {
                            if (parseStopAndBusJson(stopInfoList, currentUserId, responseStr, busLocationInfo)) {
                                isAllLastBus = false;
                                isResultReturn = true;
                                break;
                            }
                        } else {
                            boolean hasData = false;
                            boolean isClear = false;

                            Iterator<String> goIter = goBackList.iterator();
                            while (goIter.hasNext()) {
                                String go = goIter.next();
                                Pattern p = gobackRouteTable.get(go);
                                Matcher matcher = p.matcher(responseStr);
                                HashSet<String> stopSeen = new HashSet<String>();
                                boolean isAlreadyService = false;

                                while (matcher.find()) {

                                    String stopName = matcher.group(1);
                                    String timeString = matcher.group(2);
                                    int minutes = -1;

                                    // Time cell text maps to codes: 未發車 -1, 不停 -2, 末班 -3, 未營運 -4,
                                    // 進站中 15 seconds, and "N分" N × 60 seconds. Text that matches
                                    // none of these keeps -1.
                                    if (timeString.contains("未發車") == true) {
                                        minutes = -1;
                                    } else if (timeString.contains("不停") == true) {
                                        minutes = -2;
                                    } else if (timeString.contains("末班") == true) {
                                        minutes = -3;
                                    } else if (timeString.contains("未營運") == true) {
                                        minutes = -4; // not running
                                    } else if (timeString.contains("將到站") == true) {
                                        minutes = 29;
                                        if (isAlreadyService == true) {
                                            minutes = 60;
                                        }
                                        isAlreadyService = true;
                                    } else if (timeString.contains("進站中") == true) {
                                        minutes = 15;
                                    } else {
                                        Matcher match = minutesPattern.matcher(timeString);
                                        if (match.find()) {
                                            minutes = Integer.parseInt(match.group(1));
                                            minutes *= 60;
                                        }
                                    }
                                    // Any other text ends the run of 將到站 rows.
                                    if (timeString.contains("將到站") == false) {
                                        isAlreadyService = false;
                                    }
                                    // Rows whose name has no unused stop of that name in this
                                    // direction are skipped.
                                    String stopId = findStopIdExcluding(stopInfoList, go, stopName, stopSeen);
                                    if (stopId == null) {
                                        continue;
                                    } else {
                                        stopSeen.add(stopId);
                                    }

                                    String plateNo = "";
                                    // 13有特殊車號
                                    if (menu.equals("13")) {
                                        // Only time cells with a bus image carry plates. Each font
                                        // text has its inner tags stripped, the first plate gets
                                        // "@@" when the cell mentions "bus1", and plates are
                                        // joined with newlines.
                                        if (timeString.contains("<img") && timeString.contains("bus")) {
                                            Matcher m = fontPattern.matcher(timeString);
                                            try {
                                                while (m.find()) {
                                                    String t = m.group(1);
                                                    t = t.replaceAll("<.*?>.*?<\\/.*?>", "");
                                                    if (timeString.contains("bus1") && (plateNo.isEmpty() == true)) {
                                                        t = "@@" + t;
                                                    }
                                                    if (plateNo.isEmpty() == false) {
                                                        plateNo += "\n";
                                                    }
                                                    plateNo += t;
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }

                                    hasData = true;
                                    // Estimates are cleared once per pass, right before the first
                                    // write.
                                    if (isClear == false) {
                                        isClear = true;
                                        EstimateTimeInfo.clear(currentUserId);
                                    }

                                    EstimateTimeInfo.insertLondonEstimateTime(currentUserId, stopId, plateNo, "", "", minutes, null);

                                    if (minutes != -3) {
                                        isAllLastBus = false;
                                    }
                                    isResultReturn = true;
                                }
                            }
                            // Data from either direction ends the passes for this route.
                            if (hasData) {
                                break;
                            }
                        }

                    } catch (Exception e) {
                        hasError = true;
                        break;
                    }
                    retryCount--;
                } // retryCount
            } catch (Exception e) {
                hasError = true;
            }
            // In estimate mode every route reaching here is marked, including one that threw.
            if (busLocationInfo == null) {
                markStopSeen(currentUserId);
            }
        } // end of routes

        if (isAllLastBus == true) {
            System.err.println("ALl Last Bus ");
        }

        if ((isResultReturn == true) && (isAllLastBus == false)) {
            return !hasError;
        }
        return false;

    }

    // ----------------------------------------------------------------------------------------------
    public boolean loadRouteEstimates(String userId, String additionalHeaders, HashMap stopNameMap, Object lock,
            ArrayList busLocationInfo, HashMap outerCache) {
        // Fetches ntp, kee or tpe route estimates as JSON, one request per direction, and writes
        // them per stop. With busLocationInfo given it collects bus positions at their stops and
        // returns after the first route. Returns false at once for a route of another city or a
        // failed download; otherwise false only when a route threw.
        if (busLocationInfo == null) {
            resultMap = stopNameMap;
            this.lock = lock;
        }
        boolean needToLoadFromAz = false;
        // With more than one pending query, the batch path may serve the whole request.
        if ((outerCache != null) && (outerCache.size() > 1)) {
            if (loadEstimateTimesFor(userId.substring(0, 3), outerCache, stopNameMap, lock, needToLoadFromAz)) {
                return true;
            }
        }
        String userIds[] = userId.split("@");
        boolean hasError = false;

        for (String currentUserId : userIds) {
            try {

                String rid = "";
                int connectTimeout = 0;
                int readTimeout = 0;
                if (currentUserId.startsWith("ntp")) {
                    rid = buildHttpUrl(lookupValue("ntp", "1") + "yy*ntpcebusyy*Jsyy*RouteInfo?rid="
                            + LondonStopArrivalFetcher.getPrefix()
                            + currentUserId.substring(3));
                    connectTimeout = readFirstInt("ntp", "1");
                    readTimeout = readSecondInt("ntp", "1");
                } else if (currentUserId.startsWith("kee")) {
                    rid = buildHttpUrl(lookupValue("kee", "1")
                            + "zz*klebusyy*dmapzz*Jsyy*RouteInfo?rid="
                            + LondonStopArrivalFetcher.getPrefix()
                            + currentUserId.substring(3));
                    connectTimeout = readFirstInt("kee", "1");
                    readTimeout = readSecondInt("kee", "1");
                } else if (currentUserId.startsWith("tpe")) {
                    rid = buildHttpUrl(lookupValue("tpe", "1")
                            + "yy*newmapzz*Jsyy*RouteInfo?rid="
                            + LondonStopArrivalFetcher.getPrefix()
                            + currentUserId.substring(3));
                    connectTimeout = readFirstInt("tpe", "1");
                    readTimeout = readSecondInt("tpe", "1");
                }

                if (rid.isEmpty()) {
                    return false;
                }

                ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(currentUserId);
                int lastStopSeq = 99999;
                ArrayList<String> goBackList = new ArrayList<String>();
                int goBack0Count = 0;
                int goBack1Count = 0;
                for (StopInfo s : stopInfoList) {
                    if ((s.sequenceNo < lastStopSeq) && (s.goBack.equals("1"))) {
                        lastStopSeq = s.sequenceNo;
                    }
                    // Directions are requested in the order they first appear in the stop list,
                    // and the stop count per direction is checked against the Etas length below.
                    if ((s.goBack.equals("0")) && (goBackList.contains("0") == false)) {
                        goBackList.add("0");
                    }
                    if ((s.goBack.equals("1")) && (goBackList.contains("1") == false)) {
                        goBackList.add("1");
                    }
                    if (s.goBack.equals("0")) {
                        goBack0Count++;
                    }
                    if (s.goBack.equals("1")) {
                        goBack1Count++;
                    }
                }

                ArrayList<String> responseStrList = new ArrayList<String>();

                boolean noError = true;
                for (String goBack : goBackList) {
                    String rid2 = rid + "&sec=" + goBack;
                    long now = new Date().getTime();
                    // The timestamp parameter keeps caches from answering, and the direction digit
                    // is appended to the header string.
                    String responseStr = findValueAtOffset(rid2 + "&_=" + now, additionalHeaders + goBack, "GET",
                            connectTimeout, readTimeout);
                    if (responseStr != null) {
                        responseStrList.add(responseStr);
                    } else {
                        noError = false;
                        break;
                    }

                }
                if (noError == false) {
                    return false;
                }

                int minutes = 0;
                boolean isClear = false;
                int rsCount = 0;
                for (String goBack : goBackList) {
                    JSONObject jobj = new JSONObject(responseStrList.get(rsCount));
                    rsCount++;
                    if (debug) {
                        System.out.println(jobj);
                    }

                    JSONArray buses = new JSONArray();
                    HashMap<Integer, String> busNoList = new HashMap<Integer, String>();
                    try {
                        // A missing Buses array leaves no plates, but estimates are still read.
                        buses = jobj.getJSONArray("Buses");
                    } catch (Exception e) {
                    }

                    // Buses are keyed by their "idx" stop index, and "fl" equal to "l" marks the
                    // plate with "@@".
                    for (int i = 0; i < buses.length(); i++) {
                        String busNo = buses.getJSONObject(i).getString("bn");
                        int busIndex = buses.getJSONObject(i).getInt("idx");
                        String fl = "";
                        try {
                            fl = buses.getJSONObject(i).getString("fl");
                        } catch (Exception e) {
                        }
                        if (fl.equals("l")) {
                            busNo = "@@" + busNo;
                        }

                        busNoList.put(busIndex, busNo);
                    }

                    JSONArray times = jobj.getJSONArray("Etas");
                    HashMap<String, String> stopSeqTable = null;
                    // When the Etas count differs from the database count for this direction,
                    // stops are found by their position on the map page instead of by sequence
                    // number.
                    if ((goBack.equals("0")) && (times.length() != goBack0Count)) {
                        stopSeqTable = getStopNamesByRoute(currentUserId, goBack);
                    }
                    if ((goBack.equals("1")) && (times.length() != goBack1Count)) {
                        stopSeqTable = getStopNamesByRoute(currentUserId, goBack);
                    }

                    int isLastBusStatus = 0;
                    for (int i = 0; i < times.length(); i++) {
                        JSONObject jsonobj = times.getJSONObject(i);
                        int stopSeq = jsonobj.getInt("idx");
                        int time = jsonobj.getInt("eta");

                        // Codes: 0xff → -1, 0xfe → -3, 0xfd → -2, 0xfc → -4, 0xfb → -5, and
                        // anything else from 0xf2 up → -99. Value 1 gives 29 seconds, or 60 when
                        // the previous stop was also 1. Other values are minutes, so 7 gives 420.
                        if (time == 0xff) {
                            minutes = -1;
                        } else if (time == 0xfe) {
                            minutes = -3;
                        } else if (time == 0xfd) {
                            minutes = -2;
                        } else if (time == 0xfc) {
                            minutes = -4;
                        } else if (time == 0xfb) {
                            minutes = -5;
                        } else if (time >= 0xf2) {
                            minutes = -99;
                        } else if (time == 1) {
                            minutes = 29;
                            if (isLastBusStatus > 0) {
                                minutes = 60;
                            }
                            isLastBusStatus = time;
                        } else {
                            minutes = time * 60;
                        }
                        // Any value but 1 ends the run of 1s.
                        if (time != 1) {
                            isLastBusStatus = 0;
                        }

                        String plateNo = busNoList.get(stopSeq);

                        // return-direction indexes are offset by the first return stop's sequence
                        if (goBack.equals("1")) {
                            // With the first return stop at sequence 20, idx 0 becomes 20 and idx
                            // 3 becomes 23.
                            stopSeq += lastStopSeq;
                        } else {
                            // The go direction's 0-based idx becomes a 1-based sequence number, so
                            // idx 0 is stop 1.
                            stopSeq++;
                        }

                        String stopId = null;
                        if (stopSeqTable != null) {
                            stopId = stopSeqTable.get(stopSeq + "");
                        } else {
                            stopId = findStopIdBySequence(stopInfoList, goBack, stopSeq);
                        }
                        if (stopId == null) {
                            continue;
                        }

                        // Estimates are cleared once per route, right before its first write.
                        if (busLocationInfo == null) {
                            if (isClear == false) {
                                isClear = true;
                                EstimateTimeInfo.clear(currentUserId);
                            }
                            EstimateTimeInfo.insertLondonEstimateTime(currentUserId, stopId, plateNo, "", "", minutes, null);
                        } else if ((plateNo != null) && (plateNo.isEmpty() == false)) {
                            try {
                                plateNo = plateNo.replace("@@", "");
                                StopInfo si = findStopByGoBackAndPrefix(stopInfoList, goBack, stopId);
                                if (si != null) {
                                    busLocationInfo.add(new BusLocationInfo(plateNo, si.lat(), si.log(), Integer.parseInt(goBack), "0", "0"));
                                }
                            } catch (Exception e) {
                            }
                        }
                    } // end of etas
                } // end of gobacks

                // Location mode returns after the first route.
                if (busLocationInfo != null) {
                    return true;
                }
            } catch (Exception e) {
                hasError = true;
            }
            // Reached by routes that completed or threw. Routes that returned early are not
            // marked.
            markStopSeen(currentUserId);
        }

        return !hasError;

    }
// ----------------------------------------------------------------------------------------------

  static Pattern pattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");

  // cookies collected from the last page load
  public static ArrayList  cachedCookies = null  ;
  
  /**
   * Fetches tpe estimates by POST, one request per direction, using session cookies and a
   * verification token taken from the start page and shared by all instances for 300000 ms. backup
   * fixes the tries at 3; otherwise field 3 sets the tries and a non-zero field 4 replaces the
   * connect timeout. With busLocations given, positions are collected and the method returns after
   * the first route. Returns false at once when a direction download fails.
   */
  public boolean updateEstimateTimes(String routeIdTotal,String lineToDo,HashMap resultMap,Object lock, boolean backup, ArrayList busLocations) {
    // The caller's map and lock are taken only outside location mode.
    if( busLocations == null ) {
      this.resultMap = resultMap ;
      this.lock = lock ;
    }
    String[] routeIds=routeIdTotal.split("@");
    boolean ret = true ;
    
    for( String routeId: routeIds ) {
      try {
        HashSet done = new HashSet() ;
        String getStopIdUrl = lookupValue("tpe", "5") + StringDecoder.decode("ENyryn*iErBrufspysyh*dGcectbSwtookpaDqyfnhse");
        getStopIdUrl = buildHttpUrl(getStopIdUrl);

        int timeOut = readFirstInt("tpe","5");
        int timeOut2 = readSecondInt("tpe","5");
        int retryTimes ;
        if( !backup ) {
          int timeOut1 = readFourthInt("tpe","5");
          if (timeOut1 !=0 )
            timeOut = timeOut1; 
          retryTimes = readThirdIntOrOne("tpe","5");
        } else {
          retryTimes = 3 ;
        }
        long time = (new Date()).getTime();
        ArrayList cookie = new ArrayList();
        String line=null, secondToken = "";
        // The session is fetched again when none is stored or it is 300000 ms old or older. A
        // failed fetch keeps the stored values, and this call then sends no cookies and no token.
        if( cachedCookies==null || cacheTime==null || (time-cacheTime)>=300*1000 ) {
          String  routeListAndRTURL = lookupValue("tpe", "5");
          String dataUrl = buildHttpUrl(routeListAndRTURL);
          List sbList = new ArrayList();
          line = downloadWithRetries(dataUrl,"","GET",null,false,timeOut,timeOut2,
                                   3,sbList);
          if( line!=null ) {
            for( Iterator i=sbList.iterator(); i.hasNext();) cookie.add(i.next());
            // The token is read from the hidden form input of that name and sent as a form field.
            Pattern secondTokenPatter = Pattern.compile("input name=\""+"__RequestVerificationToken"+"\".*?value=\"(.*?)\"");
            Matcher m4token = secondTokenPatter.matcher(line) ;
            if( m4token.find(0)) {
              secondToken = "&__RequestVerificationToken="+m4token.group(1);
            }
            cacheTime = (new Date()).getTime();
            // The fresh list becomes the shared cachedCookies for later calls.
            cookie = cachedCookies = cookie ;
            cachedToken = secondToken ;
            if( debug )
              System.out.println(sbList+"\n"+cachedToken);
          }
          
        } else {
          cookie = cachedCookies ;
          secondToken = cachedToken ;
        }    
        
        ArrayList stopArray = ReadStopInfo.getStopInfoByRouteId(routeId);
        int minSeqGoBack1 = 99999 ;
        int countGoBack0=0;
        int countgoback1=0 ;
        ArrayList myGBArray = new ArrayList() ;
        for( Iterator i1=stopArray.iterator(); i1.hasNext();) {
          StopInfo si = (StopInfo)(i1.next());
          if( si.sequenceNo < minSeqGoBack1 )
            if( si.goBack.equals("1") )
              minSeqGoBack1 = si.sequenceNo ;
          // Directions are requested in the order they first appear, and the stop counts per
          // direction are compared with each reply's length below.
          if( si.goBack.equals("0") && !myGBArray.contains("0")) myGBArray.add("0");  
          if( si.goBack.equals("1") && !myGBArray.contains("1")) myGBArray.add("1");
          if( si.goBack.equals("0") ) countGoBack0++;
          if( si.goBack.equals("1") ) countgoback1++;
        }
        
        HashMap stopMessages = new HashMap() ;
        // Routes with no id in londonLaptIdStopId are skipped, are not marked, and make the result
        // false.
        String laptId = (String) ReadBusInfoDB.londonLaptIdStopId.get(routeId) ;
        if( laptId==null ) { ret = false ; continue ; }
            
        ArrayList jsonResultArray = new ArrayList();
        boolean ok = true;
        for( Iterator i1=myGBArray.iterator(); i1.hasNext();) {
          String gb = (String)(i1.next());
          String data = null ;
          // Form body is "routeid=<id>&gb=<direction>" followed by the token field.
          String postData = "routeid="+laptId+"&gb="+gb+secondToken ;
          data = requestWithRetry(getStopIdUrl,"","POST",timeOut,timeOut2,
                                   retryTimes,postData,false,"application/x-www-form-urlencoded",cookie);
          if( data==null ) {
            ok = false ;
            break ;
          } else {
            jsonResultArray.add(data);
            continue ;
          }
        }
        
        if( !ok ) {
          return false ;
        }
        
        int callIdx = 0 ;
        boolean cleared = false;
        
        for( Iterator iD=myGBArray.iterator(); iD.hasNext();) {
          String gb = (String)(iD.next());
          JSONArray jo = null ;
          jo = new JSONArray((String)jsonResultArray.get(callIdx++));
          if( debug ) {
            System.out.println(jo);
          }
          boolean newWay = false ;
          // A stop count that differs from the database for this direction switches to name
          // matching through the simple map page.
          if( (gb.equals("0") && jo.length()!=countGoBack0)  ||
              (gb.equals("1") && jo.length()!=countgoback1))
            newWay = true ;

          HashMap assistMap = null ;
          if( newWay ) { // stop counts differ: read the stop names from the map page
            String urlMap = buildHttpUrl(lookupValue("tpe", "5")+"yy*EBusyy*VsSimpleMap?")+"routeid="+laptId+"&gb="+gb ;
            String mapString = requestUrl(urlMap, "", "GET", timeOut, timeOut2, retryTimes, null, true, "application/html");
            if( mapString!=null ) {
              ArrayList clearText = extractDataStops(mapString) ;
              assistMap = mapStopIdsByName(stopArray, gb, clearText);
              // If the page's name count also differs from the estimate count, name matching is
              // dropped and stops are found by position.
              if( clearText.size()!=jo.length() )
                assistMap = null ;
            }            
          }

          HashMap stopIdTitleMap = new HashMap() ;    
          for( int i=0; i<jo.length(); i++) {
            JSONObject jOne = jo.getJSONObject(i);   
            int sn = jOne.getInt("sn") ;  
          
            JSONArray busArray = null ;
            try {
              // Plates are read from both the "bo" and "bi" arrays of each stop.
              for( String bt: new String[]{"bo", "bi"}) { 
                busArray = null;
                try { 
                  busArray = jOne.getJSONArray(bt) ;              
                } catch( Exception e ) {busArray=null;}          
  
                if( busArray!=null ) {
                  for( int ii=0;ii<busArray.length(); ii++) {
                    JSONObject busJson = busArray.getJSONObject(ii) ;
                    String bn = busJson.getString("bn").trim() ;
                    if( !bn.isEmpty() ) {
                      // Plates already in done, which spans both directions of the route, are not
                      // added again. Circled digits U+24EA and U+2460 to U+2468 are stripped, "bt"
                      // equal to "1" adds the "@@" mark, and several plates at one stop are joined
                      // with newlines.
                      if( !done.contains(bn) ) {
                        bn=bn.replaceAll("\u24ea|\u2460|\u2461|\u2462|\u2463|\u2464|\u2465|\u2466|\u2467|\u2468",""); //remove circle num...
                        String btype = "";
                        try {
                          Object o = busArray.getJSONObject(ii).get("bt");
                          if( o!=null ) btype = o.toString();
                        } catch( Exception e) {};
                        String buble = "";
                        if( !btype.isEmpty() ) 
                          if( btype.equals("1"))  {
                            buble = "@@" ;
                          }                        
                        String orig = (String)stopIdTitleMap.get(sn) ;
                        if( orig==null ) orig="" ;
                        else orig += "\n" ;
                        
                        String buff = orig+buble+bn;
                        stopIdTitleMap.put(sn, buff);
                        done.add(bn);
                      }
                    }
                  }
                }
              }
            } catch( Exception e ) {}
          }                
          
          int callSec = 0;
          for( int ii=0; ii<jo.length(); ii++) {
            JSONObject jOne = jo.getJSONObject(ii);   
            int sn = jOne.getInt("sn") ; 
            String st = (String)stopIdTitleMap.get(sn) ; 
            if( st==null )
              st = "" ;
            int rawEta = jOne.getInt("eta") ;
            int eta = rawEta ;
            
            // swap the -2 and -3 status codes
            if( eta==-2) {
              eta = -3 ;
            } else {
              if( eta==-3 ) {
                eta = -2 ;
              }
            }
            
            if( eta==0 ) { // buses arriving now are spread 15 seconds apart
              eta += 15*callSec++;
            } else {
              if( eta>0 ) eta *= 60 ;
            }
            
            // The spacing count restarts after any stop whose raw value is non-zero. Example: raw
            // values 0, 0, 0, 5 give 0, 15, 30 and 300 seconds.
            callSec = (rawEta!=0 ? 0:callSec) ;

            String stopId = null ;
            gb.equals("1");
            if( assistMap!=null ) {
              stopId = (String)assistMap.get(sn) ;
            } else {
              // Without a name map, sn is the stop's 0-based position among the direction's stops.
              stopId = getStopIdByDirectionIndex(stopArray, gb, sn);
            }
                                        
            if( stopId==null )
              continue ;
            
            if( busLocations==null ) {
              if( !cleared ) {
                EstimateTimeInfo.clear(routeId);          
                cleared = true;
              }
              if( st!=null && !st.isEmpty()) {                
                stopMessages.put(stopId,st.replace("@@",""));
              }
              // The plate text is written with its "@@" marks kept.
              EstimateTimeInfo.insertLondonEstimateTime(routeId, stopId, st, "", "", eta,null );
            } else {
              if( st==null ) continue ;
              try {
                if( st.isEmpty() ) continue ;
                st = st.replace("@@","") ;
                StopInfo one = findStopByGoBackAndPrefix(stopArray, gb, stopId) ;
                if( one!=null )
                  busLocations.add(new BusLocationInfo(st,one.lat().doubleValue(),one.log().doubleValue(),Integer.parseInt(gb),"0","0"));
              } catch( Exception e ) {}
            }
          } // jo loop     
        }
        // Location mode returns after the first route.
        if( busLocations != null ) {
          return true ;
        }      
          
      } catch( Exception e2) {
        ret = false ;
      }
      // Reached only by routes that finished or threw, not by those skipped or returned early.
      markStopSeen( routeId ) ;
    }
    return ret ;
  }

    public static final String UTF8_BOM = "\ufeff";

    public static boolean cacheEnabled = true;
    public static boolean estimateEnabled = true;

    public boolean busy = false;
    public String message = "";

    /**
     * Fetches estimates as JSON per direction for each "@"-separated route, maps each item's
     * sequence number to a stop and writes the items through insertEstimates. With buses given it
     * collects bus positions and returns after the first route. reduce lowers the tries from 4 to
     * 3, and a non-empty goBackFilter limits the directions queried. Returns false at once on a
     * failed download or a response without stopInfo; otherwise false only when a route threw.
     */
    public boolean loadEstimates(String routeId, String referer, HashMap map, Object lock, boolean reduce, ArrayList buses, HashSet goBackFilter) {

        // The caller's map and lock are taken only outside location mode.
        if(buses == null) {

            this.resultMap = map;

            this.lock = lock;
        }

        int numTries = 4;
        if(reduce) {

            numTries = 3;
        }

        String[] routeIdList = routeId.split("@");

        HashMap<String, String> queryHistoryNameMap = new HashMap<String, String>();
        HashMap<String, HashMap> queryHistoryPlateMap = new HashMap<String, HashMap>();

        // The route schedule feeds the clock-time replacement below, and it is not downloaded in
        // location mode.
        if(cacheEnabled && estimateEnabled && buses == null) {

            downloadRouteSchedule(routeId, queryHistoryNameMap, queryHistoryPlateMap);
        }

        boolean result = true;

        int i = 0;
        while ( true ) {

            ///每個routeId查詢
            if(i >= routeIdList.length) {

                break;
            }

            try {

                routeId = routeIdList[i];

                HashMap<String, String> estimateItemsPlateNum = new HashMap<String, String>(); ///stopId -> 車號

                ///id: cityCode(3碼) + route(4碼) + branch
                String cityCode = routeId.substring(0, 3);
                String tempId = routeId.substring(3);

                String[] routeAndBranch = {tempId, "0"};

                // When CityCodeLookup.indexOf finds the city, the id holds a 4-character route
                // number followed by a branch, so "abc12345" gives route "1234" and branch "5".
                // Other cities send the whole id with branch "0".
                if(-1 != CityCodeLookup.indexOf(cityCode)) {

                    String routeNo = tempId.substring(0, 4);
                    String branchNo = tempId.substring(4);

                    routeAndBranch[0] = routeNo;
                    routeAndBranch[1] = branchNo;
                }

                String baseUrl = lookupValue("int", "1");
                baseUrl += "yy*app_apizz*";
                baseUrl += StringScrambler.unscramble("ENSwPg_gPvrdeqdfidcstkiaownjTwivmyej_jVt3h.uahschoxx?wrlozuwtbepNcop=u");
                baseUrl += LondonStopArrivalFetcher.getPrefix();
                baseUrl += routeAndBranch[0] + "&branch=" + routeAndBranch[1] + "&Lang=&Source=w";
                baseUrl = buildHttpUrl(baseUrl);

                // Location mode switches to the car-position endpoint, built the same way.
                if(buses != null) {

                    String locationUrl = lookupValue("int", "1");
                    locationUrl += "yy*app_apizz*";
                    locationUrl += StringScrambler.unscramble("ENCxaorgPkofsridseipomna.ravsbhhxs?drwokuwtieoNqod=i");
                    locationUrl += LondonStopArrivalFetcher.getPrefix();
                    locationUrl += routeAndBranch[0] + "&routeBranch=" + routeAndBranch[1] + "&Lang=&Source=w";
                    baseUrl = buildHttpUrl(locationUrl);
                }

                int connectTimeout = readFirstInt("int", "1");
                int readTimeout = readSecondInt("int", "1");

                String method = findEncodedValue("int", "1", 5);  ///HTTP method
                if(null == method) {

                    method = "GET";
                }

                ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);

                ///goBack是指，0:往程, 1:返程
                ArrayList<String> indexs = new ArrayList<String>();

                ///不指定往返程
                boolean allowGo = (goBackFilter == null || goBackFilter.size() == 0 || goBackFilter.contains("0"));
                ///不指定往返程
                boolean allowBack = (goBackFilter == null || goBackFilter.size() == 0 || goBackFilter.contains("1"));

                int lastNo = 99999; ///返程最小站序

                Iterator itr_stopInfo = stopInfoList.iterator();
                while(itr_stopInfo.hasNext()) {

                    StopInfo info = (StopInfo)itr_stopInfo.next();
                    if(info.sequenceNo < lastNo && info.goBack.equals("1")) {

                        lastNo = info.sequenceNo;
                    }

                    if(info.goBack.equals("0") && !indexs.contains("0") && allowGo) {

                        indexs.add("0");
                    }

                    if(info.goBack.equals("1") && !indexs.contains("1") && allowBack) {

                        indexs.add("1");
                    }

                    info.goBack.equals("0");
                    info.goBack.equals("1");
                }

                boolean success = true;
                ArrayList<String> responses = new ArrayList<String>();
                Iterator itr_goBack = indexs.iterator();
                while(itr_goBack.hasNext()) {

                    String goBack = (String)itr_goBack.next();

                    ///呼叫查詢網頁
                    String queryUrl = baseUrl + "&goBack=" + (Integer.parseInt(goBack) + 1);

                    String queryText = null;
                    boolean tryCache = false;

                    Date cacheDate = null;
                    {
                        String cacheKey = routeId + "_" + goBack;
                        // The store time and the text are read in separate locked blocks, so the
                        // text can have been replaced between the two reads.
                        synchronized(cacheLock) {

                            cacheDate = (Date)cacheTimestamps.get(cacheKey);
                        }

                        ///限定城市使用快取
                        if(cacheCityCodes.contains(cityCode) && cacheDate != null &&
                            (new Date().getTime() - cacheDate.getTime() < timeoutMillis)) {

                            synchronized (cacheLock) {

                                queryText = (String)cacheData.get(cacheKey);
                            }
                            // A stored time without stored text still falls through to a download.
                            tryCache = (null != queryText);

                            if(debug) {

                                System.out.println("UseCache: " + cacheDate); ///印出快取日期
                            }
                        }
                    }

                    if(!tryCache) {

                        Date startTime = new Date(); ///下載開始時間

                        // The direction digit is appended to referer, which is then parsed as the
                        // header string.
                        queryText = findValueAtIndex(queryUrl, referer + goBack, method, connectTimeout, readTimeout, numTries);
                        if(null == queryText) {

                            if(debug) {

                                System.err.println("download fail: " + queryUrl);
                            }
                            success = false;
                            break;
                        }

                        ///把查詢到的文字放入快取
                        if(cacheCityCodes.contains(cityCode)) {

                            synchronized(cacheLock) {

                                String cacheKey = routeId + "_" + goBack;
                                cacheData.put(cacheKey, queryText);
                                cacheTimestamps.put(cacheKey, new Date());
                            }
                        }
                    }

                    responses.add(queryText);
                }

                if(!success) {

                    return false;
                }

                ///處理查詢結果，見goBack是指，0:往程, 1:返程
                boolean cleared = false;
                int k = 0;
                Iterator itr_responses = indexs.iterator();
                while(itr_responses.hasNext()) {

                    ///往程或返程 index
                    String goBack = (String)itr_responses.next();

                    int j = k;
                    k++;

                    String textTmp = responses.get(j);

                    ///預估接近時間表
                    JSONArray array = new JSONArray(textTmp);
                    ///format: [{"alertInfo":..., "stopInfo":[{"seq", "carNo", "predictionTime", "carLow"}, ...]}]

                    if(debug) {

                        System.out.println(array);
                    }

                    if(buses != null) {

                        // Positions come from car_no, direction, lat and lon, and an item missing
                        // any of them is skipped.
                        for(int n=0; n<array.length(); n++) {

                            JSONObject json = null;
                            try {

                                json = array.getJSONObject(n);

                                String carNo = json.getString("car_no");
                                String direction = json.getString("direction");
                                String lat = json.getString("lat");
                                String lon = json.getString("lon");

                                BusLocationInfo info = new BusLocationInfo(carNo, Double.parseDouble(lat), Double.parseDouble(lon), Integer.parseInt(goBack), "0", direction);
                                buses.add(info);
                            }
                            catch (Exception e) {}
                        }

                        continue;
                    }

                    String alertInfo = null;
                    JSONArray stopInfo = null;

                    try {

                        alertInfo = array.getJSONObject(0).getString("alertInfo");
                    }
                    catch (Exception ex) {}

                    if(alertInfo != null && !alertInfo.isEmpty()) {

                        int stop = 1;
                    }

                    try {

                        // Estimates are read from the first element's stopInfo array only. Without
                        // it the whole call returns false.
                        stopInfo = array.getJSONObject(0).getJSONArray("stopInfo");
                    }
                    catch (Exception ex) {}

                    if(stopInfo == null) {

                        return false;
                    }

                    ArrayList<EstimateItem> estimateItemArray = new ArrayList<EstimateItem>(); ///每個站的預估到站時間
                    HashMap<String, Integer> visitMap = new HashMap<String, Integer>();
                    HashSet<String> duplicateMap = new HashSet<String>();

                    // Schedule values for this direction: the first-stop time and a map from stop
                    // id to scheduled time.
                    String lastName = queryHistoryNameMap.get(goBack);
                    HashMap<String, String> lastPlateNum = queryHistoryPlateMap.get(goBack);

                    // Schedule replacement is possible only when the schedule has both a
                    // first-stop time and a stop map for this direction.
                    boolean allowEstimate = (cacheEnabled && estimateEnabled && lastName != null && lastPlateNum != null);

                    int index = 0;
                    for(int l=0; l<stopInfo.length(); l++) {

                        JSONObject item = stopInfo.getJSONObject(l);

                        int targetSequenceNo = item.getInt("seq");  ///站序
                        String initialEstimateTime = item.getString("predictionTime"); ///預估時間(或文字)
                        String c = item.getString("carNo"); ///車號
                        String carLow = "";
                        try {

                            ///Y/N 低地板車
                            carLow = item.getString("carLow");
                        }
                        catch (Exception ex) {}
                        if(carLow.equals("Y")) {

                            c = "@@" + c;  ///低地板車前面加上@@
                        }

                        ///status: 1 即將進站, 0 其他
                        ///elapsedTime: 預估到站秒數
                        int elapsedTime = -1;
                        int status = 0;
                        // Text maps to seconds or codes: 末班 -3, 未發車 -1, 進站中 15, and clock times
                        // -98 with the text kept.
                        if(initialEstimateTime.contains("末班")) {

                            ///末班駛離
                            initialEstimateTime = "";
                            elapsedTime = -3;
                        }
                        else if(initialEstimateTime.equals("未發車")) {

                            initialEstimateTime = "";
                            elapsedTime = -1;
                        }
                        else if(initialEstimateTime.equals("即將進站")) {

                            ///連續即將進站的站, 每站多加5秒
                            elapsedTime = index + 35;
                            index += 5;

                            initialEstimateTime = "";
                            status = 1;
                        }
                        else if(initialEstimateTime.equals("進站中")) {

                            initialEstimateTime = "";
                            elapsedTime = 15;
                        }
                        else if(initialEstimateTime.contains(":")) {

                            ///保留發車時間文字
                            initialEstimateTime = initialEstimateTime.replace("發車", "");
                            elapsedTime = -98;
                        }
                        else {

                            elapsedTime = -98;

                            // Hour and minute text such as "1時5分" gives 3900 seconds and "12分"
                            // gives 720. Empty text also matches and gives 0. Text that does not
                            // match keeps -98 and its content.
                            Pattern pattern = Pattern.compile("^((\\d+)時)?((\\d+)分)?$");
                            Matcher m = pattern.matcher(initialEstimateTime);
                            if (m.find()) {

                                try {

                                    String hourText = m.group(2);
                                    String minText = m.group(4);

                                    int hour = 0;
                                    if (hourText != null) {

                                        hour = Integer.parseInt(hourText);
                                    }

                                    int min = 0;
                                    if (minText != null) {

                                        min = Integer.parseInt(minText);
                                    }

                                    elapsedTime = (hour * 3600) + (min * 60);
                                    initialEstimateTime = "";
                                }
                                catch(Exception ex) {

                                    initialEstimateTime = "";
                                    elapsedTime = -1;
                                }
                            }
                        }

                        ///非即將進站時重設累計秒數
                        if(0 == status) {

                            index = 0;
                        }

                        ///另一個方向
                        if(goBack.equals("1")) {

                            //lastNo是返程起點站的編號
                            targetSequenceNo += (lastNo - 1);
                        }

                        ///找出站名 goBack:0=往程, 1=返程
                        String stopId = findStopIdBySequence(stopInfoList, goBack + "", targetSequenceNo);
                        // Return-direction sequence numbers were shifted by the first return
                        // stop's number minus 1, so with that stop at 20 a seq of 1 looks up 20.
                        // An unknown sequence skips the item.
                        if(stopId == null) {

                            continue;
                        }

                        // A stop seen again in the same response gets "_1", then "_2", while the
                        // first visit keeps the plain id, so a loop route keeps all its visits.
                        Integer count = visitMap.get(stopId);
                        if(count != null) {

                            visitMap.put(stopId, count+1);
                            stopId += "_" + (count + 1);
                        }
                        else {

                            visitMap.put(stopId, 0);
                        }

                        if(!cleared) {

                            EstimateTimeInfo.clear(routeId);

                            cleared = true;
                        }

                        // Schedule replacement applies only to clock-time items. If the very first
                        // item is a clock time that differs from the schedule's first-stop time,
                        // replacement is switched off for the rest of this direction. Later
                        // clock-time items take the scheduled time stored for their stop id when
                        // there is one.
                        if(allowEstimate && elapsedTime == -98 && !initialEstimateTime.isEmpty()) {

                            if(l == 0) {

                                ///首站查詢歷史為基準
                                if(lastName == null || !lastName.equals(initialEstimateTime)) {

                                    allowEstimate = false;
                                }
                            }

                            if(allowEstimate && lastPlateNum != null && l > 0) {

                                ///從查詢歷史取得此站時間
                                String estimate = lastPlateNum.get(stopId);
                                if(estimate != null) {

                                    initialEstimateTime = estimate;
                                }
                            }
                        }

                        EstimateItem estimateItem = new EstimateItem(stopId, elapsedTime, initialEstimateTime, c, "", targetSequenceNo);
                        estimateItemArray.add(estimateItem);

                        // The last non-empty plate per stop id is kept for setEstimatePlateNum.
                        if(c != null && !c.isEmpty()) {

                            estimateItemsPlateNum.put(stopId, c);
                        }
                    }

                    boolean ignoreDupStop = true;
                    boolean ignoreDupRoute = true;
                    boolean adjustNumber = false;

                    ///查詢到預估後, 更新預估資料
                    insertEstimates(routeId, estimateItemArray, ignoreDupStop, ignoreDupRoute, adjustNumber);
                }

                if(buses != null) {

                    return true;
                }

                // The route's plates are replaced even when the map is empty.
                EstimateTimeInfo.clearEstimatePlateNum(routeId);
                EstimateTimeInfo.setEstimatePlateNum(routeId, estimateItemsPlateNum);
            }
            catch(Exception e) {

                result = false;
            }

            // Marked after success or failure; early returns skip it.
            markStopSeen(routeId);

            i++;
        }

        return result;
    }

	static Pattern minutePattern = Pattern.compile("(\\d+)分");
	static Pattern fontTagPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	public boolean active = false;
	public String statusText = "";

	/**
	 * Fetches estimates from the "data" and "cars" JSON of a route endpoint, one request per
	 * direction, with the same response cache and schedule replacement as the other overload. kee
	 * routes use their londonLaptIdStopId id instead of a route number and branch. isForConfirm
	 * lowers the tries from 4 to 3. Returns false at once when a download fails, and false at the
	 * end when any direction produced no items or a route threw.
	 */
	public boolean loadEstimates(String stopId, String additionalHeaders, HashMap cacheMap, Object cacheMapLock,
			boolean isForConfirm, ArrayList busLocation, HashSet enableDirectionSet,
			HashMap stopInfoMap) {

		// The caller's map and lock are taken only outside location mode.
		if (busLocation == null) {
			this.resultMap = cacheMap;
			this.lock = cacheMapLock;
		}

		if (stopInfoMap != null && stopInfoMap.size() > 1) {
			String cityId = stopId.substring(0, 3);
			boolean canUseCache = loadEstimateTimesFor(cityId, stopInfoMap, cacheMap, cacheMapLock, isForConfirm);
			if (canUseCache) {
				return true;
			}
		}

		int numTries;
		if (isForConfirm) {
			numTries = 3;
		} else {
			numTries = 4;
		}
		String[] stopIdGroup = stopId.split("@");

		// previous estimates per direction, used to fill in clock-time entries
		HashMap estimateMapByGoBack = new HashMap();
		HashMap firstEstimateByGoBack = new HashMap();
		if (cacheEnabled && estimateEnabled && busLocation == null) {
			downloadRouteSchedule(stopId, firstEstimateByGoBack, estimateMapByGoBack);
		}

		boolean allLoaded = true;
		for (String loopStopId : stopIdGroup) {

			try {
				HashMap carNoToPlateMap = new HashMap();
				String cityId = loopStopId.substring(0, 3);
				String tokenUID = loopStopId.substring(3);
				String token;

				// Listed cities send a 4-character route number plus branch. Others send the id
				// and branch "0", so "abc5678" sends "5678" followed by "0".
				if (CityCodeLookup.indexOf(cityId) != -1) {
					token = tokenUID.substring(4);
					tokenUID = tokenUID.substring(0, 4);
				} else {
					token = "0";
				}
				// A route with no mapping is skipped entirely, and markStopSeen is not called
				// for it.
				if (cityId.equals("kee")) {
					token = "";
					tokenUID = (String) ReadBusInfoDB.londonLaptIdStopId.get(loopStopId);
					if (tokenUID == null) {
						continue;
					}
				}

				String url = buildHttpUrl(String.valueOf(lookupValue("int", "3"))
						+ StringDecoder.decode(
								"ENyfye*betBbUpSrPbanggezydyg*iQquuenrpyiycyu*bwrsfyuyr*bgjegtcRxDaadtoas.ualsohkxh?otnybpved=z4f&fkdeuyi=y")
						+ tokenUID + token);

				int connectTimeout = readFirstInt("int", "3");

				int readTimeout = readSecondInt("int", "3");

				String urlHttpMethod = findEncodedValue("int", "3", 5);

				if (urlHttpMethod == null) {
					urlHttpMethod = "GET";
				}

				ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(loopStopId);
				ArrayList goBackList = new ArrayList();
				// An empty or absent filter allows both directions.
				boolean goBack0 = enableDirectionSet == null
						|| ((enableDirectionSet.size() == 0) || (enableDirectionSet.contains("0")));
				boolean goBack1 = enableDirectionSet == null
						|| ((enableDirectionSet.size() == 0) || (enableDirectionSet.contains("1")));

				Iterator it = stopInfos.iterator();
				int firstSeqNoOfGoBack1 = 99999;
				while (it.hasNext()) {
					StopInfo stopInfo = (StopInfo) it.next();
					if (stopInfo.sequenceNo < firstSeqNoOfGoBack1) {
						if (stopInfo.goBack.equals("1")) {
							firstSeqNoOfGoBack1 = stopInfo.sequenceNo;
						}
					}

					if ((stopInfo.goBack.equals("0")) && (!goBackList.contains("0")) && (goBack0)) {
						goBackList.add("0");
					}
					if ((stopInfo.goBack.equals("1")) && (!goBackList.contains("1")) && (goBack1)) {
						goBackList.add("1");
					}
				}

				boolean isSuccess = true;
				ArrayList resultDataList = new ArrayList();

				Iterator goBackListIt = goBackList.iterator();
				while (goBackListIt.hasNext()) {
					String goBack = (String) goBackListIt.next();
					// The direction number, counted from 1, is appended straight after the route
					// text.
					String fullUrl = url + (Integer.parseInt(goBack) + 1);
					String key = loopStopId + "_" + goBack;

					String response = null;
					boolean useCache = false;
					Date cacheUpdateTime;
					// The store time and the text are read in separate locked blocks, so the text
					// can have been replaced between the two reads.
					synchronized (cacheLock) {
						cacheUpdateTime = (Date) cacheTimes.get(key);
					}

					// responses are cached only for the listed cities
					if ((cacheCityCodes.contains(cityId)) &&
							(cacheUpdateTime != null) &&
							(new Date().getTime() - cacheUpdateTime.getTime() < timeoutMillis)) {
						synchronized (cacheLock) {
							response = (String) cache.get(key);
						}
						useCache = response != null;
						if (debug) {
							System.out.println("UseCache: " + cacheUpdateTime);
						}
					}

					if (!useCache) {
						response = findValueAtIndex(fullUrl, additionalHeaders + goBack, urlHttpMethod,
								connectTimeout, readTimeout, numTries);
						if (response == null) {
							if (debug) {
								System.err.println("download fail: " + fullUrl);
							}
							isSuccess = false;
							break;
						}
						if ((cacheCityCodes.contains(cityId))) {
							synchronized (cacheLock) {
								cache.put(key, response);
								cacheTimes.put(key, new Date());
							}
						}
					}

					resultDataList.add(response);
				}

				if (!isSuccess) {
					return false;
				}

				int resultDataIdx = 0;
				boolean estimateCleared = false;

				Iterator goBackIterator2 = goBackList.iterator();
				while (goBackIterator2.hasNext()) {

					String goBack = (String) goBackIterator2.next();
					String resultJson = (String) resultDataList.get(resultDataIdx++);

					JSONObject resultJsonObj = new JSONObject(resultJson);
					JSONArray routeArray = resultJsonObj.getJSONArray("data");

					if (debug) {
						System.out.println(routeArray);
					}

					// In location mode each car's "dir" value d becomes the heading (d - 1) × 45,
					// so "3" gives "90". A non-numeric value is passed on as it is.
					if (busLocation != null) {
						JSONArray carDetails = resultJsonObj.getJSONArray("cars");
						for (int carCount = 0; carCount < carDetails.length(); carCount++) {
							try {
								JSONObject carInfo = carDetails.getJSONObject(carCount);

								String plateNo = carInfo.getString("car");
								String dirId = carInfo.getString("dir");
								try {
									dirId = (Integer.parseInt(dirId) - 1) * 45 + "";
								} catch (Exception e) {
								}
								String latStr = carInfo.getString("lat");
								String lonStr = carInfo.getString("lon");

								double lat = Double.parseDouble(latStr);
								double lon = Double.parseDouble(lonStr);
								int goBackIdx = Integer.parseInt(goBack);
								String batStatus = "0";
								busLocation.add(
										new BusLocationInfo(plateNo, lat, lon, goBackIdx, batStatus, dirId));
							} catch (Exception e) {
							}
						}
						continue;
					}

					StringBuilder routeEvent = new StringBuilder();
					ArrayList statusList = new ArrayList();
					HashMap replaceMap = new HashMap();
					HashSet carIdSet = new HashSet();
					ArrayList parsedDataList = new ArrayList();
					String prevFirstEstimate = (String) firstEstimateByGoBack.get(goBack);
					HashMap prevEstimateMap = (HashMap) estimateMapByGoBack.get(goBack);
					boolean usePreviousEstimate = cacheEnabled && estimateEnabled && prevFirstEstimate != null
							&& prevEstimateMap != null;

					// consecutive rows of the same stop are merged into its "nextbus" array
					String lastSid = null;
					JSONObject lastRow = null;
					int lastIdx = -1;
					for (int routeElementIdx = 0; routeElementIdx < routeArray.length(); routeElementIdx++) {

						JSONObject parsedData = routeArray.getJSONObject(routeElementIdx);
						int sequenceNo = parsedData.getInt("idx");
						String sid = parsedData.getString("sid");
						// Example: rows (idx 5, sid A, car X) and (idx 5, sid A, car Y) become one
						// row for car X whose nextbus array holds car Y and its ptime.
						if ((lastIdx != -1) && (sequenceNo == lastIdx) && (sid.equals(lastSid))) {
							JSONObject jsonobj = new JSONObject();
							jsonobj.put("car", parsedData.getString("car"));
							jsonobj.put("ptime", parsedData.getString("ptime"));
							JSONArray existingArray = null;
							try {
								existingArray = lastRow.getJSONArray("nextbus");
							} catch (Exception e) {
							}
							if (existingArray == null) {
								JSONArray nextbusArray = new JSONArray();
								nextbusArray.put(jsonobj);
								lastRow.put("nextbus", nextbusArray);
							} else {
								existingArray.put(jsonobj);
							}
						} else {
							parsedDataList.add(parsedData);
							lastRow = parsedData;
							lastIdx = sequenceNo;
							lastSid = sid;
						}
					}

					// consecutive "arriving soon" stops get increasing estimates
					int approachingOffset = 0;
					for (int parsedDataIdx = 0; parsedDataIdx < parsedDataList.size(); parsedDataIdx++) {

						JSONObject rowData = (JSONObject) parsedDataList.get(parsedDataIdx);
						int rowSequenceNo = rowData.getInt("idx");
						String estimateTime = rowData.getString("ptime");
						String carNo = rowData.getString("car");
						try {
							if (routeEvent.length() == 0)
								routeEvent.append(rowData.getString("alert"));
						} catch (Exception e) {
						}

						String stopKey;
						try {
							stopKey = cityId + rowData.getString("sid") + "_" + goBack;
						} catch (Exception e) {
							stopKey = null;
						}

						int timeAmount;
						boolean isApproaching = false;
						// Codes as in the other overload: 末班 -3, 未發車 -1, 即將進站 35 then +5 per
						// consecutive stop, 進站中 15, clock times -98 with 發車 removed, and hour and
						// minute text converted to seconds.
						if (estimateTime.contains("末班")) {
							timeAmount = -3;
							estimateTime = "";
						} else if (estimateTime.contains("未發車")) {
							estimateTime = "";
							timeAmount = -1;
						} else if (estimateTime.equals("即將進站")) {
							timeAmount = approachingOffset + 35;
							approachingOffset += 5;
							estimateTime = "";
							isApproaching = true;
						} else if (estimateTime.equals("進站中")) {
							timeAmount = 15;
							estimateTime = "";
						} else if (estimateTime.contains(":")) {
							timeAmount = -98;
							estimateTime = estimateTime.replace("發車", "");
						} else {
							Pattern anyDigitPattern = Pattern
									.compile("^((\\d+)時)?((\\d+)分)?$");
							Matcher anyDigitMatcher = anyDigitPattern.matcher(estimateTime);
							// Empty text matches and gives 0. Text that fails the pattern keeps
							// -98 and its content.
							if (anyDigitMatcher.find()) {
								try {
									String ttStr = anyDigitMatcher.group(2);
									ttStr = ttStr != null ? ttStr : "0";
									int tt = Integer.parseInt(ttStr);
									String ppStr = anyDigitMatcher.group(4);
									ppStr = ppStr != null ? ppStr : "0";
									int pp = Integer.parseInt(ppStr);
									timeAmount = (tt * 60 * 60) + (pp * 60);
									estimateTime = "";
								} catch (Exception e) {
									estimateTime = "";
									timeAmount = -1;
								}
							} else {
								timeAmount = -98;
							}
						}
						if (!isApproaching) {
							approachingOffset = 0;
						}

						// Return-direction numbers are shifted, so the service's 1 becomes the
						// first return stop's sequence.
						if (goBack.equals("1")) {
							rowSequenceNo += firstSeqNoOfGoBack1 - 1;
						}

						// When the built id (city + sid + "_" + direction) is unknown, the stop is
						// found by its Chinese or English name, and no match skips the row.
						if (!containsStopId(stopInfos, stopKey)) {
							String stopNa = rowData.getString("na");
							String stopEna = rowData.getString("ena");
							stopKey = findStopId(stopInfos, goBack + "", stopNa, stopEna);
						}

						StringBuilder nextBusDetail = new StringBuilder();
						if (stopKey == null) {
							continue;
						}

						// the same stop appearing again gets a numbered key
						Integer lastCount = (Integer) replaceMap.get(stopKey);

						if (lastCount != null) {
							replaceMap.put(stopKey, lastCount + 1);
							stopKey = stopKey + "_" + (lastCount + 1);
						} else {
							replaceMap.put(stopKey, 0);
						}

						// A row's own plate is shown only if no earlier row used it. Following
						// cars from nextbus are added on new lines, each only once, and the detail
						// string lists them as "car@time" joined by "@@", with 分 and 發車 removed
						// from the times.
						StringBuilder carPlateBuilder = new StringBuilder();
						if ((carNo != null) && (!carNo.isEmpty())
								&& (!carIdSet.contains(carNo))) {
							carPlateBuilder.append(carNo);
						}

						try {
							JSONArray nextBusArr = rowData.getJSONArray("nextbus");
							for (int nextBusIdx = 0; nextBusIdx < nextBusArr.length(); nextBusIdx++) {
								String nextCarNo = nextBusArr.getJSONObject(nextBusIdx).getString("car");
								if (!carIdSet.contains(nextCarNo)) {
									carPlateBuilder.append("\n" + nextCarNo);
									carIdSet.add(nextCarNo);
								}
								String nextTime = nextBusArr.getJSONObject(nextBusIdx).getString("ptime");
								if (!nextBusDetail.toString().isEmpty()) {
									nextBusDetail.append("@@");
								}
								try {
									nextTime = nextTime.replace("分", "").replace("發車", "");
								} catch (Exception e) {
								}
								nextBusDetail.append(nextCarNo + "@" + nextTime);
							}
						} catch (Exception e) {
						}

						// clock-time entries take the previous estimate once the first stop still matches it
						if (usePreviousEstimate && (timeAmount == -98)) {
							if (!estimateTime.isEmpty()) {
								if (parsedDataIdx == 0
										&& (prevFirstEstimate == null || !prevFirstEstimate.equals(estimateTime))) {
									usePreviousEstimate = false;
								}
								if (usePreviousEstimate && (prevEstimateMap != null) && (parsedDataIdx > 0)) {
									String caltime = (String) prevEstimateMap.get(stopKey);
									if (caltime != null) {
										estimateTime = caltime;
									}
								}
							}
						}

						EstimateItem estimateItem = new EstimateItem(stopKey, timeAmount, estimateTime,
								carPlateBuilder.toString(), "", rowSequenceNo);
						statusList.add(estimateItem);
						estimateItem.detail = nextBusDetail.toString();

						// The plate is recorded after the row's text is built, so it is skipped
						// only on later rows.
						if ((carNo != null) && (!carNo.isEmpty())) {
							carNoToPlateMap.put(stopKey, carNo);
							carIdSet.add(carNo);
						}
					}

					// Clears only when this direction has items, so an empty response keeps the
					// earlier estimates; any empty direction also makes the result false.
					if (!estimateCleared && statusList.size() > 0) {
						EstimateTimeInfo.clear(loopStopId);
						estimateCleared = true;
					}
					if (statusList.size() == 0) {
						allLoaded = false;
					}
					insertEstimates(loopStopId, statusList, true, true, false);
					if (!routeEvent.toString().isEmpty()) {
						EstimateTimeInfo.setRouteEvent(loopStopId, routeEvent.toString());
					}
				}

				if (busLocation != null) {
					return true;
				}
				EstimateTimeInfo.clearEstimatePlateNum(loopStopId);
				EstimateTimeInfo.setEstimatePlateNum(loopStopId, carNoToPlateMap);
				EstimateTimeInfo.AdjustEstmateTimeStructure(loopStopId);

			} catch (Exception err) {
				allLoaded = false;
			}

			// Reached for completed or failed routes; kee routes without an id skip it.
			markStopSeen(loopStopId);
		}

		return allLoaded;
	}

	/**
	 * Fetches one tch route through the GraphQL Route query and returns either estimates per stop
	 * or, with locationList given, bus positions; in location mode it returns after the first
	 * route. readingLocation suppresses the clear and the write, but the detail and plate maps are
	 * still stored. Returns false at once when a download fails or the expected edges are missing.
	 */
	public boolean fetchTch5Route(String routeIDString,String cacheId, HashMap stopETA, Object lock, boolean forceNewAPI,boolean readingLocation,ArrayList locationList,HashMap routeMap)
	{
		boolean bResult=true;
		// The caller's map and lock are taken only when estimates are being written.
		if (!readingLocation&&(locationList==null)) {
			this.resultMap=stopETA;
			this.lock=lock;
		}
		if (debug)
			System.out.println("TCH5 Process RouteID:"+routeIDString);
	    // With more than one pending query, the batch path may serve the route instead.
	    if ((routeMap!=null)&&(routeMap.size()>1)){
	    	if (loadEstimateTimesFor("tch",routeMap,stopETA,lock,forceNewAPI)){
				return true;
	    	}
	    }
		ReadBusInfoDB.log("TCH5 Process Using Single Route:"+routeIDString);
		
		String[] routeIds=routeIDString.split("@");
		for (String routeID:routeIds) {
			try {
				String busStr=routeID.substring(0,3);
				String busId=routeID.substring(3);
				ArrayList stopList=ReadStopInfo.getStopInfoByRouteId(routeID);	
				String newUrl=lookupValue("tch", "5")+ StringCipher.decode("ENypyc*wclmbsvybyq*lgkrxakpuhnqtll");
				String url=buildHttpUrl(newUrl);
				String str="{\"operationName\":\"Route\",\"variables\":{\"routeId\":"+busId+",\"lang\":\"zh\"},\"query\":\"query Route($routeId: Int!, $lang: String!) {   route(xno: $routeId, lang: $lang) {     id     name   estimateStops {       ...estimateStopsInfo  }   busInfos {       ...busInfosInfo   }   }   }   fragment estimateStopsInfo on EstimateStopConnection {   edges {     node {       id       carId eta sid   carId comeCarId    stopName       comeTime       goBack       lat       lon       isOperationDay       isSuspended       isConstruction       isEvent       etas {   carId      eta    }   }   }  }  fragment busInfosInfo on RouteBusConnection {   edges {     goBack     node {       id       providerId       lat       lon       azimuth       carType       driverId       dataTime       busStatus    }    }  } \"}";
				if (debug)
					System.out.println(str);
				// With forceNewAPI the first and second settings are the timeouts, with 3 tries.
				// Otherwise a nonzero fourth setting replaces the connect timeout and the third
				// setting sets the tries.
				int connectTimeout=readFirstInt("tch", "5"),readTimeout=readSecondInt("tch", "5"),tries=3;
				if (!forceNewAPI) {
					int altTimeout=readFourthInt("tch", "5");
					if (altTimeout!=0)
						connectTimeout=altTimeout;
					tries=readThirdIntOrOne("tch", "5");
				}
				String result=requestUrl(url,"", "POST", connectTimeout, readTimeout, tries, str, true, "application/json");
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
				
				if ((!readingLocation)&&(locationList==null))
					EstimateTimeInfo.clear(routeID);
				// Per-route collections: items to write, plates by stop, and detail strings by
				// stop for storeResult.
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
							// Positions take the direction from the edge, not from the node, and
							// shift it to 0-based.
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
					
					int mytime=-1;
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
						// The detail string lists the other buses at this stop. The stop's main
						// bus is recorded in busPlates under city code + sid.
						oldStr=buildStopList(busStr+stopID,busPlates,node,comeCar,etaTime,car,etaTime2,"etas","carId","eta",false);
					}catch(Exception e) {
						
					}

					// With no eta the value is -98 when a come time exists and -1 otherwise. A
					// numeric eta is minutes, so 4 gives 240, while 0 and negative codes are kept.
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
					// When the built id is unknown and the node has a name, the stop is found by
					// direction and name, then by id prefix, and otherwise the built id is kept.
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
					
					// The plate recorded under the bare city + sid key moves to the final stop id.
					String oldID=(String)busPlates.get(busStr+stopID);
					if (oldID!=null) {
						busPlates.put(id, oldID);
						busPlates.remove(busStr+stopID);
					}
					
					EstimateItem ei=new EstimateItem(id,mytime,etaTime,car,"",index);
					ei.detail=oldStr;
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
			// Routes are marked only when a caller map and lock are set and the call is not in
			// reading mode.
			if (!readingLocation&&(this.lock!=null)&&(this.resultMap!=null))
				markStopSeen(routeID);
		}
		return bResult;
	}	

	/**
	 * Fetches one tao or ksn route through the QUERY_ESTIMATE_TIMES GraphQL query, and ksn routes
	 * use their own address, query and settings. It has three outputs. With busMapIds it only
	 * fills sid → node id and returns. With locationList it collects positions and returns.
	 * Otherwise it writes estimates and stores the per-stop details and plates. Returns false at
	 * once when the download fails or the edges are missing.
	 */
	public boolean fetchTao6Route(String routeIDString,String cacheId, HashMap stopETA, Object lock, boolean forceNewAPI,boolean readingLocation,ArrayList locationList, HashMap busMapIds, HashMap routeMap)
	{
		boolean bResult=true;
		// The caller's map and lock are taken only when estimates are being written.
		if (!readingLocation&&(locationList==null)&&busMapIds==null) {
			this.resultMap=stopETA;
			this.lock=lock;
		}
		if (debug)
			System.out.println("TAO6 Process RouteID:"+routeIDString);
	    if ((routeMap!=null)&&(routeMap.size()>1)){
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
				// For "tao" and "ksn", forceNewAPI uses 4 tries.
				if (busStr.equals("ksn")) {												
					url=buildHttpUrl(lookupValue("ksn", "5")+StringCipher.decode("ENyryi*riwbauxsqyeya*nglrhapprhkqglo"));
					str="{\"operationName\":\"QUERY_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"routeId\":"+busId+"},\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    departure\\n    destination\\n    estimateTimes {\\n      ...estimateTimesFragment\\n      __typename\\n    }\\n  buses {\\n      ...busesFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment estimateTimesFragment on EstimateTimeConnection {\\n  edges {\\n    node {\\n      id\\n  sid\\n    goBack\\n      comeTime\\n      isSuspended\\n      clogType\\n      isOperationDay\\n      etas {\\n        busId\\n        etaTime\\n        isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment busesFragment on RouteBusConnection {\\n  edges {\\n    goBack\\n    node {\\n      id\\n      type\\n      lat\\n      lon\\n      type\\n      azimuth\\n      status\\n      capacity\\n      isCrowded\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";
				}
				
				ReadBusInfoDB.log(str);
				int connectTimeout,readTimeout,tries;
				if (busStr.equals("ksn")) {
					connectTimeout=readFirstInt("ksn", "5");
					readTimeout=readSecondInt("ksn", "5");
					if (!forceNewAPI) {
						int altTimeout=readFourthInt("ksn", "5");
						if (altTimeout!=0)
							connectTimeout=altTimeout;
						tries=readThirdIntOrOne("ksn", "5");
					}else {
						tries=4;
					}
				}else {				
					connectTimeout=readFirstInt("tao", "6");
					readTimeout=readSecondInt("tao", "6");
					if (!forceNewAPI) {
						int altTimeout=readFourthInt("tao", "6");
						if (altTimeout!=0)
							connectTimeout=altTimeout;
						tries=readThirdIntOrOne("tao", "6");
					}else {
						tries=4;
					}

				}
				String result=requestUrl(url,"", "POST", connectTimeout, readTimeout, tries, str, true, "application/json");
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
				
				// getFares2 uses this mode to translate stop sids into the node ids that the fare
				// query needs.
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
						// The operation-day check runs only when the stop is not counted as
						// suspended. A missing isSuspended field leaves -1.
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
						// Only the first eta gives the main plate and time.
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

					// Without an eta time, a come time gives -98; otherwise the -1, -3 or -4 from
					// above stays. A numeric eta is minutes.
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
					// Non-ksn routes keep the built id city + sid + "_" + direction.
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
					ei.detail=oldStr;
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

	/**
	 * Downloads the whole-city gz estimate file for tpe or ntp, both through the tpe segment 30
	 * entry, and writes the rows of each "@"-separated route. EstimateTime is written as sent,
	 * without converting minutes. Returns isMatch as it stands after the last key, and false when
	 * nothing was downloaded.
	 */
	public boolean loadEstimateTimes(String busKey, HashMap<String, ArrayList<EstimateItem>> resultMap, Object lock)
	{
		this.resultMap = resultMap;
		this.lock = lock;
		
		boolean isSuccess = false;
		boolean needDownload = false;
		
		int retryCount = 2;
		JSONArray resultArray = new JSONArray();
		
		String urlStr = "";
		String cityCode = busKey.substring(0, 3);
		
		// Up to two downloads. An empty reply, an empty BusInfo array or a parse error each use
		// one up.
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
			// The same downloaded array is scanned once for every route key.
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
							String findKey = cityCode + sid + "_";
							// Stops are found by the prefix city code + StopID + "_", so the first
							// direction variant in list order wins.
							String stopId = findStopIdByPrefix(readBuffer, findKey);
	
							if (stopId != null)
							{
								int rTime = -1;
								try {
									rTime = Integer.parseInt(remainTime);
								}
								catch (Exception e)
								{
									// not a number: keep -1
								}
								if (!clear) {
									EstimateTimeInfo.clear(individualBusKey);
									clear = true;
								}
								EstimateTimeInfo.insertLondonEstimateTime(individualBusKey, stopId, "", "", "", rTime, null);
								isMatch = true;
							}
						}
					}
				}
				catch (Exception e) {
					isMatch = false;
				}
				
				// A key is marked whenever isMatch is true at this point, which includes keys with
				// no rows after an earlier match.
				if (isMatch) {
					markStopSeen(individualBusKey);
				}
			}
			
			isSuccess = isMatch;
		}		
		
		return isSuccess;
	}

	// Parses the estimate tables of the monitor page; onlyFront allows a single request attempt only.
	public boolean scrapePlateNumbers(String busKey, HashMap<String, ArrayList<EstimateItem>> resultMap, Object lock, boolean onlyFront)
	{
		// Downloads a fixed monitor page and reads every table with class "table table-striped".
		// Each row of 5 or 6 cells gives up to two items, keyed city code + the text in
		// parentheses of an end cell + "_" + table index, each with a time and a station text.
		// Each table's items go through insertEstimates, and the station texts are stored as
		// plates. Any failure prints the stack, yet the key is still marked and true is returned.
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
			// Group 2 holds the number before " 分鐘"; otherwise group 3 holds the whole cell text.
			Pattern estimateTimePattern = Pattern.compile("<div.*?>((.*?) \u5206\u9418|(.*?))<\\/div>");
			Pattern matchStationPattern = Pattern.compile("<div.*?>(.*?)<\\/div>");
			
			String urlStr = "trainsmonitorxx*ntmetroxx*comxx*tw/";
			urlStr = buildHttpUrl(urlStr);
			
			int timeConnect = 3000;
			int timeRead = 3000;
			String responseStr = findValueAtIndex(urlStr, "", "GET", timeConnect, timeRead, retryCount);
			
			String tableRegex = "<table class=\"table table-striped\"";
			String tableEndRegex = "</table>";
						
			int tableIndex = 0;
			boolean needDelete = false;
			
			int startIndex = 0;
			int endIndex = 0;
			
			// Scans table by table, and startIndex moves past each closing tag.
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
				startIndex = endIndex+1;
				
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
						
						// Cell layout: 5 cells are end, station, time, station, end, and the one
						// time serves both ends. 6 cells are end, station, time, time, station,
						// end.
						if (listCount == 5 && (i == 0 || i==4)
						||  listCount == 6 && (i == 0 || i==5))
						{
							String detail = infoList.get(i);
							
							Matcher plateNumMatcher = plateNumPattern.matcher(detail);
							if (plateNumMatcher.find()) {
								
								// The parenthesised text of an end cell forms the key, so
								// "Line(12)" in the first table of city "xyz" gives "xyz12_0".
								String route = plateNumMatcher.group(2);
								if (i == 4 || i == 5) {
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
								// 即將進站 gives 29 and a number N gives N × 60. Other text keeps the
								// value of the previous time cell in the row, which is -1 at
								// first.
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
										minutes = Integer.parseInt(enter) * 60;
									}
									catch (Exception e) {
										// not a number: keep the previous value
									}
								}
								
								if (i == 2) {
									estimateTime = minutes;
									// a five-cell row's one time serves both plates
									if (listCount == 5)
										estimateTime2 = minutes;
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

							// Spaces are removed from the station text, and in the first table a
							// direction label is added on a new line.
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
					
					// Estimates for the key are cleared once per call, before the first row.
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
						// When both ends give the same key, only one item is written, and it takes
						// the other end's station if its own is empty.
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
					// Each table's items are written separately, with duplicate stops dropped.
					insertEstimates(busKey, estimates, true, true, false);
				}
				tableIndex++;
			}
			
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
	
	/**
	 * Batch entry without a company code; see processBatch.
	 */
	public boolean loadEstimateTimesFor(String selectedBusKey, HashMap<String, String> resultMap, HashMap<String, ArrayList<EstimateItem>> sourceResultMap, Object lock, boolean isFrontOnly)
	{
		return processBatch(selectedBusKey, resultMap, sourceResultMap, lock, isFrontOnly, null);
	}

	public static HashMap batchTimes = new HashMap();
	public static Object batchLock = new Object();
	public static String codeNames = "tch,ksn,tao,tch1,ksn1,tao1,int,hsn,hsc,yil,yun,chc,cyi,cyc,nan,mia,hua,tai,pin,tan,kin,kee,tpe,ntp";
	public static HashMap batchSizes = new HashMap();
	
	/**
	 * Tries to serve all pending queries of one city in one batch. queries maps query keys to
	 * "route&stop&direction" entries, and the entries whose key starts with type are joined with
	 * "@". It returns false when the type is not allowed, too few queries exist or the city check
	 * finds no saving. A batch with the same text stamped under 6000 ms ago is reported as done.
	 * Otherwise the result comes from the downloader chosen by type.
	 */
	public boolean processBatch(String type, HashMap queries, HashMap resultMap, Object lock, boolean downloadTimeout, String companyCode){
		String batchType = type;
		if (companyCode != null)
			batchType = type + companyCode;
		// Membership is a substring test on the whole list, so a batch type counts as allowed if
		// its text appears anywhere in it.
		if (!codeNames.contains(batchType))
			return false;

		// isLocal sends the batch to the external downloaders below.
		boolean isLocal = false;
		if (codeNames.contains("usemotc=1"))
			isLocal = true;
		if (codeNames.contains(batchType + "motc"))
			isLocal = true;
		if (codeNames.contains(batchType + "host"))
			isLocal = true;
		
		StringBuilder sameBatch = new StringBuilder();
		HashSet sameBatchRouteIds = new HashSet();
		// Keys are taken in HashMap order, which sets the order of the joined text used as the
		// dedup key.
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
		
		// Fewer queries than the type's minimum, 2 by default, are left to the single-route path.
		if (sameBatchRouteIds.size() < minBatchSize)
			return false;
		
		String sameBatchStr = sameBatch.toString();
		if (sameBatchStr.isEmpty())
			return false;

		boolean sameBatchProcessed = false;
		String stationJson = null;
		synchronized (batchLock) {
			// The batch time is stamped inside the lock before any work, so a second caller with
			// the same batch within 6000 ms does no request. The checks below and the tch/tao/ksn
			// request remove the stamp when they fail, so the batch can run again.
			Date lastTime = (Date) batchTimes.get(sameBatchStr);
			if (lastTime != null){
				long diff = (new Date()).getTime() - lastTime.getTime();
				if (diff < 6000){
					sameBatchProcessed = true;
					if (debug)
						System.out.println("sameBatch been processed: " + diff + " " + sameBatchStr);
				}
			}
			
			if (!sameBatchProcessed){
				batchTimes.put(sameBatchStr, new Date()); // set batch process time
			}

			// tch, tao and ksn need station targets, and a batch none of whose entries maps to a
			// station is refused.
			if (!isLocal && companyCode==null && (type.equals("tch") || type.equals("tao") || type.equals("ksn"))){
				stationJson = buildStationJson(sameBatchStr);
				if (stationJson == null){
					batchTimes.remove(sameBatchStr);
					return false;
				}
			}
			
			// kee and tan ask once per stop name, so the batch runs only if there are fewer names
			// than queries.
			if (!isLocal && companyCode==null && (type.equals("kee") || type.equals("tan"))){
				HashSet stopNames = parseStopNames(sameBatchStr);
				if (stopNames.size() >= sameBatchRouteIds.size()){
					String msg = "no process batch: kee/tan stopname list size >= routeId size: " + stopNames + "," + sameBatchStr;
					ReadBusInfoDB.log(msg);
					if (debug)
						System.out.println(msg);
					batchTimes.remove(sameBatchStr);
					return false;
				}
			}

			// tpe and ntp ask once per station, so the batch runs only if there are fewer stations
			// than queries.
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
			// The external downloaders get the query keys, not the route&stop entries.
			StringBuilder sameBatchOnlyRouteIdStr = new StringBuilder();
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
			this.resultMap = resultMap;
			this.lock = lock;
			
			JSONArray edges = null;
			try {
				String taoUrl = "";
				String lang = "zh";
				int connectTimeout = 0, readTimeout = 0, retry = 0, isApp = 0;
				
				String prefix = sameBatchStr.substring(0, 3);
				if (prefix.equals("tch")){
					taoUrl = lookupValue("tch", "5") + StringDecoder.decode("ENytyk*denbcursyyhyc*tgurtagpvhiqclo");
					taoUrl = this.buildHttpUrl(taoUrl);
					connectTimeout = this.readFirstInt("tch", "5");
					readTimeout = this.readSecondInt("tch", "5");
					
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
				
				// One station query covers every target of the batch.
				String requestBody = "{\"operationName\":\"QUERY_PASSED_ROUTES_ESTIMATE_TIMES\",\"variables\":{\"lang\":\""+lang+"\",\"targets\":"+stationJson+"},\"query\":\"query QUERY_PASSED_ROUTES_ESTIMATE_TIMES($targets: [EstimateStationInput!]!) {\\n  stationEstimates(targets: $targets) {\\n    ...estimateTimesFragment\\n    __typename\\n  }\\n}\\n\\nfragment estimateTimesFragment on StationEstimateConnection {\\n  edges {\\n    node {\\n      id\\n   sid\\n  xno\\n   goBack\\n      comeTime\\n      isSuspended\\n      isConstruction\\n      isEvent\\n      isOperationDay\\n      etas {\\n        etaTime\\n        isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";
				
				if (debug)
					System.out.println(requestBody);
				
				ReadBusInfoDB.log(requestBody);
				isApp = (!prefix.equals("ksn")) ? 1 : 0;
				String jsonStr = this.requestUrl(taoUrl, "", "POST", connectTimeout, readTimeout, retry, requestBody, (isApp != 0), "application/json");
				boolean success = jsonStr != null;
				
				if (!success){
					if (debug)
						System.err.println("download fail: " + taoUrl);
					synchronized (batchLock) {
						batchTimes.remove(sameBatchStr);
					}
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

				if (edges == null) {
					synchronized (batchLock) {
						batchTimes.remove(sameBatchStr);
					}
					return false;
				}
			}
			catch (Exception e){
				// stored estimates stay as they were, and a retry of the batch is not skipped
				synchronized (batchLock) {
					batchTimes.remove(sameBatchStr);
				}
				return false;
			}
			
			HashSet parsedBusIdSids = new HashSet();
			boolean result = true;
			// Each batch entry "route&stop&direction" is matched against every returned edge by
			// xno, sid and 0-based direction.
			for (String batch: sameBatchStr.split("@")){
				try {
					String[] batchs = batch.split("&");
					String routeId = batchs[0];
					String prefix = routeId.substring(0, 3);
					String xno = routeId.substring(3);

					String stopId = batchs[1];
					String strSid = stopId.split("_")[0].substring(3);
					String entryGoBack = batchs[2];

					// Clears each route once, before its first entry.
					if (!parsedBusIdSids.contains(routeId)){
						EstimateTimeInfo.clear(routeId);
						parsedBusIdSids.add(routeId);
					}
					
					ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
					int count = 1;
					// Items collected for this entry only, numbered from 1 in edge order.
					ArrayList inserts = new ArrayList();
					HashMap etaMap = new HashMap();
					// a failure on any edge stops this route's processing
					for (int i = 0; i < edges.length(); i++){
						JSONObject f = edges.getJSONObject(i);
						JSONObject node = f.getJSONObject("node");
						
						int edgeDirection = 0;
						try { edgeDirection = node.getInt("goBack") - 1; } catch (Exception e){}
						String edgeGoBack = edgeDirection + "";
						
						String sid = "";
						try {
							sid = node.get("sid").toString();
						}
						catch (Exception e){}
						
						if (node.get("xno").toString().equals(xno) && sid.equals(strSid) && edgeGoBack.equals(entryGoBack)){

							int eti = -1;
							String comeTime = "";
							try { comeTime = node.getString("comeTime"); } catch (Exception e){}
							
							Boolean isSuspended = null;
							try { isSuspended = node.getBoolean("isSuspended"); } catch (Exception e){}
							
							String et = null;
							JSONArray etas = node.getJSONArray("etas");
							// isLast on the first eta turns its time into -3. A suspended stop
							// with no eta and no come time also gets -3.
							if (etas.length() > 0){
								JSONObject eta = etas.getJSONObject(0);
								et = eta.get("etaTime").toString();
								Boolean el = eta.getBoolean("isLast");
								if (el)
									et = "-3";									
							}
							if (et == null && comeTime.isEmpty() && isSuspended != null && isSuspended){
								et = "-3";
							}
							
							// With no eta the value is -98 when a come time exists and -1
							// otherwise. Numeric etas are minutes, so 3 gives 180.
							if (et == null || et.equals("null") || et.isEmpty()){
								if (comeTime == null || comeTime.isEmpty())
									eti = -1;
								else
									eti = -98;
							}
							else {
								try { eti = Integer.parseInt(et);} catch (Exception e){}
								if (eti > 0)
									eti = eti * 60;
							}
							
							String registerid = prefix + sid + "_" + edgeDirection;
							
							// ksn stop ids may carry more than city + sid + "_" + direction, so
							// the full id is looked up by prefix.
							if (prefix.equals("ksn")){
								StopInfo stopInfo = findStopByGoBackAndPrefix(stops, edgeGoBack, registerid);
								if (stopInfo != null)
									registerid = stopInfo.stopId;
							}
							
							String route_id = (String) etaMap.get(prefix + sid);
							if (route_id != null){
								etaMap.put(registerid, route_id);
								etaMap.remove(prefix + sid);
							}
							
							EstimateItem item = new EstimateItem(registerid, eti, comeTime, "", "", count);
							item.remark = "";
							inserts.add(item);
							
							count++;
						}
					}

					if (inserts.size() > 0)
						insertEstimates(routeId, inserts, false, false, true);

					// Routes are marked only when a caller map and lock are set.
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
	 * Parses the tpe RouteDyna JSON. "Bus" items give plates per stop, or positions in location
	 * mode, where the method returns true right after them. "Stop" items give the seconds to each
	 * stop, rounded down to the minute. Returns true when at least one stop was written.
	 */
	public boolean parseStopAndBusJson(ArrayList stops, String routeId, String jsonStr, ArrayList busLocations){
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
					
					// A bus is skipped when field 3 of a1 or a2 is "2" or field 4 is "99". Its
					// stop comes from field 7 of a2, matched by findStopByXno.
					if (bupdata1[3].equals("2") || bupdata1[4].equals("99") || bupdata2[3].equals("2") || bupdata2[4].equals("99"))
						continue;
	
					StopInfo stopInfo = findStopByXno(stops, bupdata2[7]);
					if (stopInfo == null)
						continue;
					
					String stopId = stopInfo.stopId;
					String busNo = busJson.getString("num");
					String busType = busJson.getString("type");
					if (busType.equals("1"))
						busNo = "@@" + busNo;
					
					String busStr = (String) stopBuses.get(stopId);
					String prev = busStr != null ? busStr+"\n" : "";
					stopBuses.put(stopId, prev + busNo);
					
					try {
						// The position uses field 8 of a1 as latitude and field 7 as longitude.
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
					// Field 1 of n1 identifies the stop and field 7 holds seconds, so 125 becomes
					// 120. An empty value gives -1.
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
					
					// Cleared once, before the first stop item, even if that item matches no stop.
					if (!insertedRouteId){
						EstimateTimeInfo.clear(routeId);
						insertedRouteId = true;
					}
					
					StopInfo stopInfo = findStopByXno(stops, stopSeq);
					if (stopInfo != null){
						String stopId = stopInfo.stopId;
						String busStr = (String) stopBuses.get(stopId);
						if (busStr == null)
							busStr = "";
	
						EstimateTimeInfo.insertLondonEstimateTime(routeId, stopId, busStr, "", "", tick, null);
						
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
	 * Queries the tao fare endpoint for a stop pair and returns six fare lines under stopId2.
	 * "f.base" has no "::", so parseKeyValues makes no header from it. Returns null when the
	 * download fails and an empty map on any other error.
	 */
	public HashMap fetchFareTable(String routeId, String stopId1, String stopId2, String lang){
		HashMap result = new HashMap();
		
		try {
			String routeIdWithoutPrefix = routeId.substring(3);
			
			String taoUrl = lookupValue("tao", "5") + "yy*NewTaoyuanyy*NewAPIyy*APIyy*Fare_V2.ashx";
			taoUrl = this.buildHttpUrl(taoUrl);
			int connectTimeout = this.readFirstInt("tao", "5");
			int readTimeout = this.readSecondInt("tao", "5");
			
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

	public static final String BOM   = "\ufeff";

	/**
	 * Maps the nearest stop of direction goBack to each entry with exactly four comma fields,
	 * reading the name from field 0, longitude from field 1 and latitude from field 2. Empty or
	 * differently sized entries are skipped, and a later entry nearest the same stop replaces the
	 * earlier name.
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
				if(stopId != null)
					rv.put(stopId, stopName);
			}				
		}
		catch(Exception ex){
		}
		return rv;
	}
	
	/**
	 * Fetches kin route estimates as one JSON array covering both directions and writes them with
	 * duplicate stops dropped. Returns false at once when a download fails or the array size
	 * differs from the route's stop count.
	 */
	public boolean fetchKinEstimates(String routeId, String refererUrl, HashMap resultMap, Object lock, boolean isPassenger) {
		this.resultMap = resultMap;
		this.lock = lock;
		boolean ret = true;

		String[] routeIds = routeId.split("@");
		
		for (String rId : routeIds)
		{
			try
			{
				String prefix = rId.substring(0, 3);
				String id = rId.substring(3);
				String url;
				{

					String myHost = lookupValue("kin", "1")+"yy*apizz*routezz*"+id+"zz*estimate";
					url = buildHttpUrl(myHost);
				}
				int connectTimeout = readFirstInt("kin", "1");
				int readTimeout = readSecondInt("kin", "1");
				int tries = 1;
				// Passenger calls keep the first timeout and one try; other calls use the fourth
				// value as the connect timeout unless it is zero, and the third as the tries.
				if(!isPassenger){
					int altTimeout = readFourthInt("kin", "1");
					if(altTimeout != 0)
						connectTimeout = altTimeout;
					tries = readThirdIntOrOne("kin", "1");
				}
				
				// The route's stops give the first return sequence number and the stop count per
				// direction.
				ArrayList sl = ReadStopInfo.getStopInfoByRouteId(rId);

				String html = findValueAtIndex(url, refererUrl, "GET", connectTimeout, readTimeout, tries);
				if (html == null){
					if (BusDataFetcher.debug)
					{
						System.err.println("download fail: " + url);
					}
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
					// Throws, failing the route, when an item has no StopId.
					j.getString("StopId"); 
					int sequenceNo = j.getInt("SeqNo");
					String etimestr = j.getString("ComeTime");
					String goBack = "0";
					try	{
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
					// A Value of 0 or more is minutes, so 3 gives 180. -2, -3, -4 and -5 are kept,
					// any other negative becomes -1, and a missing Value gives -1.
					if(value!=null){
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
					// A plate is shown only with a non-negative Value.
					if(!carId.isEmpty() && (value==null || value <0)){
						carId = "";
					}
					// -1 with a come time becomes -98.
					if(etime2==-1 && !etimestr.isEmpty())
						etime2 = -98;

					if(goBack.equals("1"))
						sequenceNo += (minSequenceNo-1);

					// Return-direction sequence numbers are shifted by the first return stop's
					// number minus 1.
					String stopIdAndGoBack = findStopIdBySequence(sl, "" + goBack, sequenceNo);

					String ComeCarId = j.getString("ComeCarId");
					
					String multipleTripETimeInfo = "";	
					try {	
						 // The detail list comes from the "ESTs" array with keys CarId and est,
						 // using the values as sent.
						 multipleTripETimeInfo = buildStopList(prefix + stopIdAndGoBack, plateNumbers, j, ComeCarId, etimestr, carId, "" + value, "ESTs", "CarId", "est", false);
					}
					catch(Exception ex){
					}

					if (needClear){
						EstimateTimeInfo.clear(rId);
						needClear = false;
					}
					if(stopIdAndGoBack != null)
					{
						EstimateItem ei = new EstimateItem(stopIdAndGoBack, etime2, etimestr, carId, "", sequenceNo);
						if(multipleTripETimeInfo!=null && !multipleTripETimeInfo.isEmpty())
							ei.detail = multipleTripETimeInfo;
						estimateList.add(ei);
					}
				}
				fetchInto(rId, estimateList);

			} catch (Exception e)
			{
				ret = false;
			}
			markStopSeen(rId);			
		}
		return ret;
	}

	/**
	 * Fetches one tch route through QUERY_DYNAMIC_ROUTE_DATA and returns estimates per stop or,
	 * with busLocationList given, bus positions; in that mode it returns after the first route.
	 * ignoreStatusHandling skips the clear, the write and the marking, but details and plates are
	 * still stored. showPlateNo is passed to the batch path and fixes the tries at 3.
	 */
	public boolean fetchTchEstimates(String routeId, String refererUrl, HashMap resultMap, Object lock, boolean showPlateNo, boolean ignoreStatusHandling, ArrayList busLocationList, HashMap estimatePlateNumbers) {
		if(!ignoreStatusHandling && busLocationList==null){
			this.resultMap = resultMap;
			this.lock = lock;
		}
		boolean ret = true;

		if(debug)
			System.out.println("TCH6 Process RouteID:"+routeId);
		// with more than one known plate number, try the combined lookup first
		if(estimatePlateNumbers != null && estimatePlateNumbers.size() > 1 && loadEstimateTimesFor("tch", estimatePlateNumbers, resultMap, lock, showPlateNo))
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

				int connectTimeout = readFirstInt("tch", "5");
				int readTimeout = readSecondInt("tch", "5");
				int tries = 3;
				if(!showPlateNo){
					int altTimeout = readFourthInt("tch", "5");
					if(altTimeout != 0)
						connectTimeout = altTimeout;
					tries = readThirdIntOrOne("tch", "5");
				}
			
				// Returns false at once when the download fails.
				String html = requestUrl(url, "", "POST", connectTimeout, readTimeout, tries, postBodyStr, true, "application/json");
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
					JSONObject node = jsonList.getJSONObject(y).getJSONObject("node");
					if(busLocationList != null){
						try	{
							String lisBusId = node.getString("id");
							double lat = node.getDouble("lat");
							double lon = node.getDouble("lon");
							int goBack = Integer.parseInt(jsonList.getJSONObject(y).get("goBack").toString()) - 1;
							String azimuth = node.get("azimuth").toString();
							busLocationList.add(new BusLocationInfo(lisBusId, lat, lon, goBack, "0", azimuth));
						}
						catch(Exception ex){
						}
						continue;
					}
					int goBack = 0;
					try	{
						goBack = node.getInt("goBack") - 1;
					}
					catch(Exception ex){
					}					
					
					String sid = "" ;
					try	{
						sid= node.get("sid").toString();
					}
					catch(Exception ex){
					}
					String nextId = "";
					String nextEtime = null;
					try	{
						JSONArray list = node.getJSONArray("etas");
						if(list.length()>0){
							JSONObject firstEta = list.getJSONObject(0);
							nextId = firstEta.getString("busId");
							nextEtime = firstEta.get("etaTime").toString();
						}
					}
					catch(Exception ex){
					}
	
					String comeTime = node.getString("comeTime");
					int time = -1;
					try	{
						if(node.getBoolean("isSuspended") && printEnabled){
							time = -3;
							comeTime = "";
						}
						else
							time = -1;
						// the operation day is only checked when the stop is not suspended
						if(time==-1 && !node.getBoolean("isOperationDay"))
							time = -4;
					}
					catch(Exception ex){
					}
					String ets;	
					try {
						ets = buildStopList(prefix + sid, estimatePlateNumbersN, node, "", comeTime, nextId, nextEtime, "etas", "busId", "etaTime", false);
					}
					catch(Exception ex){
						ets = "";
					}
					// A numeric eta overrides the status codes and is minutes. Without one, a come
					// time gives -98.
					if(nextEtime!=null && !nextEtime.equals("null") && !nextEtime.isEmpty()){
						try	{
							time =  Integer.parseInt(nextEtime);
						}
						catch(Exception ex){
						}
						if(time>0)
							time = time * 60;
					}
					else if(comeTime!=null && !comeTime.isEmpty())
						time = -98;

					String busId = nextId == null ? "" : nextId;
					// Stop ids are built as city + sid + "_" + direction, with no fallback lookup.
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
					ei.detail = ets;
					estimateList.add(ei);
					count++;
				}
				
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

	/**
	 * Downloads the ntp estimate zip, or takes it from HttpCache, extracts it and reads the first
	 * file as CSV, with two tries. For each route, rows whose first column equals the route number
	 * are written to the first stop whose id starts with city + second column + "_", and the third
	 * column is parsed as the number written. Returns true if any row was written, but an error on
	 * a later route sets it back to false.
	 */
	public boolean fetchNtpEstimates(String routeId, HashMap resultMap, Object lock) {
		this.resultMap = resultMap;
		this.lock = lock;
		boolean ret = false;

		String prefix = routeId.substring(0, 3);
		{
			String html = null;
			// Two tries. A success stores the text in HttpCache, so later calls skip the download.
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
						// The zip and the extraction folder live under
						// DownloadEstimateTime.tmpDownloadFolder, and the folder is emptied before
						// each unzip.
						String des = DownloadEstimateTime.tmpDownloadFolder+"/"+"ntpestimatetime.zip";
						String extraFolderPath = DownloadEstimateTime.tmpDownloadFolder+"/"+ "ntp31";
						
						boolean succ = BusDataConfig.download(url, des, 0);
						if (succ)
						{
							FileUtil.delete(extraFolderPath, true);
							ZipUtil.unzip(des, extraFolderPath);
							File[] lst = (new File(extraFolderPath)).listFiles();
							// An empty extraction ends the call with false.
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
				boolean needClear = true; 
				try{
					String cliptRouteId = curRouteId.substring(3);
					ArrayList sl = ReadStopInfo.getStopInfoByRouteId(curRouteId);				
					// The first line is skipped as the header, and quotes are removed before
					// splitting on commas.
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
						String stopIdAndGoBack = findStopIdByPrefix(sl, prefix + goBack + "_");
						if(stopIdAndGoBack == null)
							continue;
						int sequence = -1;
						try	{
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
				// Only routes with at least one written row are marked.
				if(!needClear)
					markStopSeen(curRouteId);
			}
		}
		return ret;
	}

	/**
	 * Fetches kee estimates by stop name: one request per distinct stop name in the batch, with
	 * all "data" items pooled. Each "route&stop&flag" entry then picks the pooled item for its
	 * stop and the path entry for its route. ignoreFail keeps field 1 as the connect timeout with
	 * one try. Returns false only when an unexpected error escapes; a stop whose request failed is
	 * just left without estimates.
	 */
	public boolean fetchEstimates(String routeStopUID, HashMap resultMap, Object lock, boolean ignoreFail) {
		this.resultMap = resultMap;
		this.lock = lock;
		try {
			String url = buildHttpUrl(lookupValue("kee", "4") + StringDecoder.decode("EN/oIkMpPp/zjzsipp/wruwldb_sacppik/valjkalxb_nrwopuqtzecFzrboymxSitpoqppIydi.qjasapw?u"));
			int timeout = readFirstInt("kee", "4");
			int readTimeout = readSecondInt("kee", "4");
			int tries = 1;
			if(!ignoreFail) {
				int altTimeout = readFourthInt("kee", "4");
				if(altTimeout!=0)
					timeout = altTimeout;
				tries = readThirdIntOrOne("kee", "4");
			}
			String method = findEncodedValue("kee", "4", 5);
			if(method==null) {
				method = "GET";
			}
			String additionalHeaders = findEncodedValue("kee", "4", 6);
			String[] routeStopUIDsArr = routeStopUID.split("@");
			HashSet stopNameList = parseStopNames(routeStopUID);
			HashSet stopClearList = new HashSet();
			if(debug) {
				System.out.println("StopNameList: " + stopNameList);
			}
			ReadBusInfoDB.log("KeeStopNameList: " + stopNameList);
            long time = 0L;
            String stopData;
            JSONArray stopDataArr = new JSONArray();
            Iterator<String> it = stopNameList.iterator();
            while(it.hasNext()) {                
                String stopName = it.next();
                Date date = new Date();
    			time = date.getTime();
    			double random = Math.random();
                // Random and time parameters make each request URL unique.
                String query = "stopName=" + URLEncoder.encode(stopName) + "&Lang=cht&apiParam=0&r=" + random + "&_=" + time;
                if(debug) {
                	System.out.println(query);
                }
                ReadBusInfoDB.log(query);
                String stopUrl = url + query;
                stopData = null;
                // In debug mode a saved "<stop name>.json" is used instead of downloading.
                if(debug) {
                	stopData = FileUtil.read(stopName + ".json", "UTF-8");                	
                }
                if(stopData==null) {
	                stopData = findValueAtIndex(stopUrl, additionalHeaders, method, timeout, readTimeout, tries);
                }
                if(debug && stopData!=null && !stopData.isEmpty()) {
                	FileUtil.writeFile(stopName + ".json", stopData);
                }
                if(stopData==null) {
                    if(debug) {
                    	System.err.println("download fail: " + url);
                    }                    
                    continue;
                }
                try {
                	JSONObject obj = new JSONObject(stopData);
                    JSONArray stopDataItemArr = obj.getJSONArray("data");
                    for(int i=0;i<stopDataItemArr.length();i++) {
                    	stopDataArr.put(stopDataItemArr.getJSONObject(i));
                    }
                } catch (Exception e) {
                }
            }
            // Each batch entry reads "route&stop&flag".
            for(int k=0;k<routeStopUIDsArr.length;k++) {
                String[] arr = routeStopUIDsArr[k].split("&");
                String routeId = arr[0];
                String backFlag = arr[2];
                ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
                if(stopInfoList==null) {                	
                    continue;
                }
                StopInfo stopInfo = findStopById(stopInfoList, arr[1]);
                if(stopInfo==null) {                	
                	continue;
                }
                // stopId drops the city code, so "kee123456_0" gives "123456_0". A three-part id
                // such as "kee123456_0_1" gives stopId_ "kee123456_0".
                String stopId = stopInfo.stopId.substring(3);
                String[] stopIdArr = stopInfo.stopId.split("_");
                String stopId_ = stopInfo.stopId;
				if (stopIdArr.length == 3){
                	stopId_ = stopIdArr[0] + "_" + stopIdArr[1];
				}
                // hasBackStopAll is true when the route has a stop id extending stopId_ with "_",
                // so back stops then match with a "_1" suffix.
                boolean hasBackStopAll = containsStopPrefix(stopInfoList, stopId_ + "_");
                ArrayList etiList = new ArrayList();
                for(int i=0;i<stopDataArr.length();i++) {
                	JSONObject etaJSON = stopDataArr.getJSONObject(i);
                	Object obj = etaJSON.get("StopLocationId");
                	String stopLocationId = obj.toString();
                	// only the last six digits of the location id are compared
                	if(stopLocationId.length() > 6){
						stopLocationId = stopLocationId.substring(stopLocationId.length() - 6);
					}
	                // stopId must start with those digits.
	                if(!stopId.startsWith(stopLocationId)) {
	                	continue;
	                }
                	try {
	                	JSONArray pathInfo = etaJSON.getJSONArray("pathInfo");
	                	for(int j=0;j<pathInfo.length();j++) {	                	
	                		JSONObject pathJSON = pathInfo.getJSONObject(j);
	                		String rno = pathJSON.getString("RouteId");	                		
	                		// the last character of the route id carries the direction
	                		String lastStr = rno.substring(rno.length()-1);
	                		String routeGoBack = "0";
	                		// A RouteId ending in "2" is the return direction, and that digit is
	                		// removed before the route number is compared.
	                		if(lastStr.equals("2")) {
	                			routeGoBack = "1";
	                		}
	                		rno = rno.substring(0, rno.length()-1);
	                		String GoBack = pathJSON.get("GoBack").toString();
	                		// With a flag other than "0", the direction comes from the route id
	                		// rather than from GoBack.
	                		if(!backFlag.equals("0")) {
	                			GoBack = routeGoBack;
	                		}
	                		boolean IsBackStop = pathJSON.getBoolean("IsBackStop");
	                		String backStopFlag = "";
		                	if(hasBackStopAll && IsBackStop) {
		                		backStopFlag = "_1";
		                	}
		                	// Example: location 123456, direction 0 and a back stop, on a route
		                	// with back variants, match stopId "123456_0_1".
		                	if(stopId.equals(stopLocationId + "_" + GoBack + backStopFlag) && rno.equals(routeId.substring(3))) {
		                		int TimeId = pathJSON.getInt("TimeId");
			                	String CarNo = pathJSON.getString("CarNo");
			                	String Time = "";
			                	try {
			                		Time = pathJSON.getString("Time");
			                		// Time counts only when it is a clock time, and TimeId -1
			                		// together with one becomes -98. TimeId is written as sent.
			                		if(!Time.contains(":")) {
			                			Time = "";
			                		}
			                		if(!Time.isEmpty() && TimeId==-1) {
			                			TimeId = -98;
			                		}
			                	} catch (Exception e) {
			                	}
			                	EstimateItem ei = new EstimateItem(stopInfo.stopId, TimeId, Time, CarNo, "", 1);
			                	etiList.add(ei);
		                		break;
		                	}
	                	}
                	} catch (Exception e) {
                	}
                }
                // Each route is cleared once, even when no path entry matched.
                if(!stopClearList.contains(routeId)) {
                	EstimateTimeInfo.clear(routeId);
                	stopClearList.add(routeId);
                }
                if(etiList.size() > 0) {
                	insertEstimates(routeId, etiList, false, false, true);
                }
            }
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * True when any stop id starts with prefix; false on no match or an error.
	 */
	public boolean containsStopPrefix(ArrayList stopInfoList, String prefix) {
		try {
			Iterator iterator = stopInfoList.iterator();
			while(iterator.hasNext()) {
				if(((StopInfo) iterator.next()).stopId.startsWith(prefix)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Queries tao fares for a stop pair. The fare query needs the service's node ids, so the
	 * route's sid → node id map is fetched once through fetchTao6Route and cached in
	 * routeStopCache when non-empty. Returns null when either stop has no node id or the download
	 * fails, and an empty map on other errors.
	 */
	public HashMap getFares2(String operatorId, String startStopId, String endStopId, String language) {
		HashMap result = new HashMap();
		try {
			if(routeStopCache==null) {
				routeStopCache = new HashMap();
			}
			HashMap stopInfoMap = (HashMap) routeStopCache.get(operatorId);
			if(stopInfoMap==null) {
				stopInfoMap = new HashMap();
				fetchTao6Route(operatorId, "", new HashMap(), new Object(), false, false, null, stopInfoMap, null);
				if(stopInfoMap.size() > 0) {
					routeStopCache.put(operatorId, stopInfoMap);
				}
			}
			String routeId = operatorId.substring(3);
			String url = buildHttpUrl(lookupValue("tao", "6") + StringDecoder.decode("ENytyk*denbcursyyhyc*tgurtagpvhiqclo"));
			String startStopCode = startStopId.split("_")[0].substring(3);
			String endStopCode = endStopId.split("_")[0].substring(3);
			String startStopInfoId = (String) stopInfoMap.get(startStopCode);
			String endStopInfoId = (String) stopInfoMap.get(endStopCode);
			if(startStopInfoId==null || endStopInfoId==null) {
				return null;
			}
			String postdata = "{\"operationName\":\"QUERY_FARES\",\"variables\":{\"routeId\":" + routeId + ",\"fromStopId\":" + startStopInfoId + ",\"toStopId\":" + endStopInfoId + "},\"query\":\"query QUERY_FARES($routeId: Int!, $fromStopId: Int, $toStopId: Int) {  fares(xno: $routeId, from: $fromStopId, to: $toStopId) { edges { node { id goBack from to full eFull reduced eReduce priority ePriority  }  } }}\"}";
			String priceData = requestUrl(url, "", "POST", readFirstInt("tao", "6"), readSecondInt("tao", "6"), 1, postdata, true, "application/json");
			if(priceData==null) {
				if(debug) {
					System.err.println("download fail: " + url);
				}
				return null;
			}
			JSONObject obj = new JSONObject(priceData);
			obj = obj.getJSONObject("data");
			obj = obj.getJSONObject("fares");
			JSONArray arr = obj.getJSONArray("edges");
			obj = arr.getJSONObject(0);
			obj = obj.getJSONObject("node");
			String Full = obj.getInt("full") + "";
			String eFull = obj.getInt("eFull") + "";
			String Reduced = obj.getInt("reduced") + "";
			String eReduce = obj.getInt("eReduce") + "";
			String Priority = obj.getInt("priority") + "";
			String ePriority = obj.getInt("ePriority") + "";		
			
			ArrayList arrList = new ArrayList();
			if(language.toLowerCase().contains("en")) {
				arrList.add("000Cash Full_" + Full + "_0_@");
				arrList.add("000Cash Reduced_" + Reduced + "_0_@");
				arrList.add("000Cash Senior_" + Priority + "_0_@");
				arrList.add("000Card Full_" + eFull + "_0_@");
				arrList.add("000Card Reduced_" + eReduce + "_0_@");
				arrList.add("000Card Senior_" + ePriority + "_0_@");
			} else {
				arrList.add("000投現全票_" + Full + "_0_@");
				arrList.add("000投現半票_" + Reduced + "_0_@");
				arrList.add("000投現敬老學生票_" + Priority + "_0_@");
				arrList.add("000刷電子票證全票_" + eFull + "_0_@");
				arrList.add("000刷電子票證半票_" + eReduce + "_0_@");
				arrList.add("000刷電子票證敬老學生票_" + ePriority + "_0_@");
			}
			result.put(endStopId, arrList);
		} catch (Exception e) {
		}
		return result;
	}

	static Pattern estimateRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	
	/**
	 * Fetches per-route estimates for kin, tao, ksn or tch from the city's estimate endpoint. A
	 * batchQuery with more than one entry first tries processBatch with company code "1". With
	 * locs given it collects one position per car at its stop and returns after the first route.
	 * isAutoAttachStopID skips the clear, the write and the marking. Returns false at once when a
	 * download fails or the route's array is missing.
	 */
	public boolean fetchEstimates(String route, String lang, HashMap sequenceMap, Object eLock, boolean isFull, boolean isAutoAttachStopID, ArrayList locs, HashMap batchQuery){
		// The caller's map and lock are taken only when estimates are written.
		if(!isAutoAttachStopID && locs==null){
			this.resultMap = sequenceMap;
			this.lock = eLock;
		}
		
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
				// The route's stops give the first return sequence number, used to shift kin
				// lookups and return-side ordering.
				ArrayList all = ReadStopInfo.getStopInfoByRouteId(route2);
				ArrayList goBackList = new ArrayList();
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
					url = buildHttpUrl(String.valueOf(lookupValue("kin", "1")) + "yy*apizz*routezz*" + rid + "zz*estimate");
					cTimeOut = readFirstInt("kin", "1");
					rTimeOut = readSecondInt("kin", "1");
					if (!isFull) {
						int cTimeOutFull = readFourthInt("kin", "1");
						if (cTimeOutFull != 0) {
							cTimeOut = cTimeOutFull;
						}
						c = readThirdIntOrOne("kin", "1");
					}					
				}else if(prex.equals("tao")){
					url = buildHttpUrl(String.valueOf(lookupValue("tao", "1")) + "yy*OPD-iozz*bus4zz*GetEstimateTime.json?routeIds" + LondonStopArrivalFetcher.getPrefix() + "=" + rid);
					new Date();
					cTimeOut = readFirstInt("tao", "1");
					rTimeOut = readSecondInt("tao", "1");
					if (!isFull) {
						int cTimeOutFull = readFourthInt("tao", "1");
						if (cTimeOutFull != 0) {
							cTimeOut = cTimeOutFull;
						}
						c = readThirdIntOrOne("tao", "1");
					}
				}else if(prex.equals("ksn")){
					url = buildHttpUrl(String.valueOf(lookupValue("ksn", "1")) + "yy*xmlbuszz*GetEstimateTime.json?routeIds" + LondonStopArrivalFetcher.getPrefix() + "=" + rid);
					new Date();
					cTimeOut = readFirstInt("ksn", "1");
					rTimeOut = readSecondInt("ksn", "1");
					if (!isFull) {
						int cTimeOutFull = readFourthInt("ksn", "1");
						if (cTimeOutFull != 0) {
							cTimeOut = cTimeOutFull;
						}
						c = readThirdIntOrOne("ksn", "1");
					}
				}else if(prex.equals("tch")){
					
					url = buildHttpUrl(String.valueOf(lookupValue("tch", "1")) + "zz*cmsyy*apiyy*routeyy*"+LondonStopArrivalFetcher.getPrefix()+ rid + "zz*estimate");
					cTimeOut = readFirstInt("tch", "1");
					rTimeOut = readSecondInt("tch", "1");
					if (!isFull) {
						int cTimeOutFull = readFourthInt("tch", "1");
						if (cTimeOutFull != 0) {
							cTimeOut = cTimeOutFull;
						}
						c = readThirdIntOrOne("tch", "1");
					}		
				}

				// The read timeout is capped at 3000 ms.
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
					
					// Location mode reads only the car and its sequence number.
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
						// tch and kin use capitalised keys and the "ESTs"/"CarId" detail arrays.
						// tao and ksn use lower-case keys with "comeCarid", "ests" and "carid".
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
						
						// Value is minutes, so 5 gives 300, and 0 and codes below it are kept.
						// With no Value, a come time gives -98.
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
					String candidateId;
					// Stop ids are built per city: kin by sequence, with the return side shifted
					// by the first return stop's number minus 1; tao and tch as city + sid + "_" +
					// direction; others with "_" + sequence appended.
					if (prex.equals("kin")) {
						int kinSeqNo = goBack==1 ? startSeqNo-1+seqNo : seqNo;
						candidateId = findStopIdBySequence(all, String.valueOf(goBack), kinSeqNo);
					} else if (prex.equals("tao") || prex.equals("tch")) {
						candidateId = stopId + "_" + goBack;
					} else {
						candidateId = stopId + "_" + goBack + "_" + seqNo;
					}
					
					String stopId_new = candidateId;
					// An unknown id with a stop name falls back to direction and name, then to id
					// prefix, and otherwise keeps the built id.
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
						// The main plate recorded under city + sid moves to the final stop id.
						String t2 = (String) stopMsg.get(stopId);
						if(t2!=null){
							stopMsg.put(stopId_new, t2);
							stopMsg.remove(stopId);
						}

						// Return-side sequence numbers are shifted for ordering.
						if (goBack==1) {
							seqNo = seqNo + startSeqNo-1;
						}
						EstimateItem ei = new EstimateItem(stopId_new,eta,comeTime,carId,"",seqNo);
						ei.detail = etaResult;
						ei_list.add(ei);
					}else{
						try{
							if(carId!=null){
								if(!carId.isEmpty()){
									// Each car is placed once, at the first stop where it appears.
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
				if(locs!=null){
					return true;
				}
				if(!isAutoAttachStopID){
					this.insertEstimates(route2, ei_list, false, false, true);
				}
				
				storeResult(route2, stopEsmation);
				
				EstimateTimeInfo.clearEstimatePlateNum(route2); 
				EstimateTimeInfo.setEstimatePlateNum(route2, stopMsg);
			}catch(Exception ex){
				ex.printStackTrace();
				isSuccess = false;
			}
			if(!isAutoAttachStopID){
				this.markStopSeen(route2);
			}
			
		}
		
		return isSuccess;
	}

	/**
	 * Writes -6 for every stop of each route, in list order, through insertEstimates, then marks
	 * the route.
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
	 * routeStops holds "@"-separated entries of the form routeUid&stopUid. One request is made per
	 * stop name. It always returns true, and failures are swallowed.
	 */
	public boolean fetchTanEstimates(String routeStops, HashMap sequenceMap, Object eLock, boolean isFull){
		// Settings come from the tan 6 entry: field 5 is the method, POST by default, and field 6
		// is the header string. Each stop name's reply is an array whose "info" items are pooled
		// under "RouteID_StopID_GoBack".
		this.resultMap = sequenceMap;
		this.lock = eLock;
		
		try{
			String urlbase = buildHttpUrl(String.valueOf(lookupValue("tan", "6")) + StringDecoder.decode("EN/xNdetwvTiNwBouqsxAyPrIp_iVo2z/yAzPqIe/rClrlotsjsdRgobuitzeosmVp2v.maasjhoxe"));
			int cTimeOut = readFirstInt("tan", "6");
			int rTimeOut = readSecondInt("tan", "6");
			int c = 1;

			if (!isFull) {
				int cTimeOutFull = readFourthInt("tan", "6");
				if (cTimeOutFull != 0) {
					cTimeOut = cTimeOutFull;
				}
				c = readThirdIntOrOne("tan", "6");

			}
			
			String method = findEncodedValue("tan", "6", 5);
			if(method==null){
				method = "POST";
			}

			String reqParam = findEncodedValue("tan", "6", 6);
			String[] routeArray = routeStops.split("@");
			HashSet nameSet = this.parseStopNames (routeStops);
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
					result = FileUtil.read(stopName+".json", "UTF-8");
				}
				if(result==null){
					// POST sends the query as a form body; any other method puts it in the URL.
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
				
				// Example: entry "tan10164&tan15917_1" looks up "10164_15917_1", that is RouteID
				// 10164, StopID 15917 and GoBack 1. Entries without a matching item are left
				// untouched and unmarked.
				JSONObject routeObj = (JSONObject) all.get(preId.substring(3) + "_" + stopId) ;
				if(routeObj!=null){
					try{
						// TimeId of 0 or more is minutes, so 2 gives 120. A clock Time with TimeId
						// -1 becomes -98, and non-clock Time text is dropped.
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

					// Clears each route once, before its first write.
					if(!routeSet.contains(preId)){
						EstimateTimeInfo.clear(preId);
						routeSet.add(preId);
					}

					if(estList.size()>0){
						this.insertEstimates(preId, estList, false, false, true);
					}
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
	 * Queries tan fares by stop names with fixed 1000 and 2000 ms timeouts, and the four lines go
	 * under the destination name. Returns null on a failed download and an empty map on other
	 * errors.
	 */
	public HashMap fetchFareTable2 (String routeUID, String orig, String dest, String lang) {
		HashMap resultMap = new HashMap ();
		try {
			String routeId = routeUID.substring(3);
			String urlbase = buildHttpUrl(String.valueOf(lookupValue("tan", "3")) + "yy*NewTNBusAPI_V2yy*APIyy*FareV1.ashx");
			String result = this.findValueAtIndex(urlbase + "?pathid=" + routeId + "&sname=" + URLEncoder.encode(orig, "UTF-8") + "&ename=" + URLEncoder.encode(dest, "UTF-8") + "&Lang=cht", "f.base", "GET", 1000, 2000, 1);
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

	/**
	 * Edits lookupEntries from comma-separated "key#rest" items. Each item removes the first entry
	 * whose decoded text starts with key + "#" and, unless rest is "empty", adds the item itself.
	 * The array is rebuilt from the decoded texts of the kept entries plus the new items. Items
	 * that do not split into exactly two parts on "#" are skipped, and any error leaves the array
	 * unchanged.
	 */
	public void updateRouteList(String busIds) {
		try {
			ArrayList l = new ArrayList();
			for (int i = 0; i < lookupEntries.length; i++)
				l.add(RouteCodec.decode(lookupEntries[i]));

			String[] ss = busIds.split(",");
			for (int i = 0; i < ss.length; i++) {
				String s = ss[i];
				String[] ss2 = s.split("\\#");
				if (ss2.length != 2)
					continue;

				String routeId = ss2[0];
				String type = ss2[1];

				for (int j = 0; j < l.size(); j++) {
					String s2 = (String) l.get(j);
					if (s2.startsWith(routeId + "#")) {
						l.remove(j);
						break;
					}
				}

				if (!type.equals("empty")) {
					l.add(s);
				}
			}

			lookupEntries = new String[l.size()];
			for (int i = 0; i < lookupEntries.length; i++)
				lookupEntries[i] = (String) l.get(i);
		} catch (Exception ex) {
		}
	}

	/**
	 * Fetches tao or ksn estimates for several routes in one request, with the route numbers
	 * joined by commas; the reply is an object keyed by route number. With busLocationList given,
	 * one position per car is collected and the method returns after the first route found.
	 * ignoreEstimateTime skips the clear, the write and the marking. Returns false when the
	 * download or parse fails; otherwise false only if a route threw.
	 */
	public boolean fetchEstimates2(String routeIds, String routeToken, HashMap resultMap, Object lock, boolean isFirstRun, boolean ignoreEstimateTime,
			ArrayList busLocationList, HashMap stopIdCache) {
		// The caller's map and lock are taken only when estimates are written.
		if (ignoreEstimateTime == false) {
			if (busLocationList == null) {
				this.resultMap = resultMap;
				this.lock = lock;
			}
		}

		String[] routes = routeIds.split("@");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < routes.length; i++) {
			if (!sb.toString().isEmpty()) {
				sb.append(",");
			}
			sb.append(routes[i].substring(3));
		}
		String rids = sb.toString();

		String type = routeIds.substring(0, 3);
		String baseUrl = null;
		int readTimeout = 0;
		int connectTimeout = 0;
		int retryPolicy = 1;

		if (type.equals("tao")) {
			baseUrl = buildHttpUrl(lookupValue("tao", "1") + "yy*OPD-iozz*bus4zz*GetEstimateTime.json?routeIds" + LondonStopArrivalFetcher.getPrefix()
					+ "=" + rids);
			connectTimeout = readFirstInt("tao", "1");
			readTimeout = readSecondInt("tao", "1");
			findEncodedValue("tao", "1", 5);
			// After the first run a non-zero field 4 replaces the connect timeout and field 3 sets
			// the tries.
			if (!isFirstRun) {
				int t = readFourthInt("tao", "1");
				if (t != 0)
					connectTimeout = t;
				retryPolicy = readThirdIntOrOne("tao", "1");
			}
		}

		if (type.equals("ksn")) {
			baseUrl = buildHttpUrl(lookupValue("ksn", "1") + "yy*xmlbuszz*GetEstimateTime.json?routeIds" + LondonStopArrivalFetcher.getPrefix() + "="
					+ rids);
			new Date();
			connectTimeout = readFirstInt("ksn", "1");
			readTimeout = readSecondInt("ksn", "1");
			findEncodedValue("ksn", "1", 5);
			if (!isFirstRun) {
				int t = readFourthInt("ksn", "1");
				if (t != 0)
					connectTimeout = t;
				retryPolicy = readThirdIntOrOne("ksn", "1");
			}
		}

		// A single-route request caps the read timeout at 3000 ms.
		if (routes.length == 1 && readTimeout > 3000)
			readTimeout = 3000;

		String output = findValueAtIndex(baseUrl, routeToken, "GET", connectTimeout, readTimeout, retryPolicy);
		boolean success = true;
		if (output == null) {
			if (debug)
				System.err.println("download fail: " + baseUrl);
			success = false;
		}

		if (success == false)
			return false;

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(output);
		} catch (Exception e) {
			return false;
		}

		if (debug)
			System.out.println(jsonObject);

		boolean ok = true;
		for (String nodeInDb : routes) {
			String nodeInJson = null;
			JSONArray estimatesJson = null;
			try {
				type = nodeInDb.substring(0, 3);
				nodeInJson = nodeInDb.substring(3);
				try {
					estimatesJson = jsonObject.getJSONArray(nodeInJson);
				} catch (Exception ex) {
				}
				// Routes missing from the reply are skipped and not marked.
				if (estimatesJson == null) {
					continue;
				}

				ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(nodeInDb);
				ArrayList tmp = new ArrayList();
				// lowest sequence number of the return direction
				int k = 99999;
				// k becomes the lowest return-direction sequence number, which is used to shift
				// kin lookups and return-side ordering.
				for (Iterator iterator = stopList.iterator(); iterator.hasNext();) {
					StopInfo stopInfo = (StopInfo) iterator.next();
					if (stopInfo.sequenceNo < k && stopInfo.goBack.equals("1"))
						k = stopInfo.sequenceNo;

					if (stopInfo.goBack.equals("0")) {
						if (!tmp.contains("0"))
							tmp.add("0");
					}
					if (stopInfo.goBack.equals("1")) {
						if (!tmp.contains("1"))
							tmp.add("1");
					}
				}

				if (ignoreEstimateTime == false) {
					if (busLocationList == null) {
						EstimateTimeInfo.clear(nodeInDb);
					}
				}

				ArrayList estimateList = new ArrayList();
				HashMap tmpEstimatePlateNum = new HashMap();
				HashMap stopEstimates = new HashMap();
				HashSet haveCarId = new HashSet();

				for (int i = 0; i < estimatesJson.length(); i++) {
					JSONObject stop = estimatesJson.getJSONObject(i);
					String stopName = "";
					String vehicleId2 = "";
					String estimateText = "";
					String etaDisplay = "";
					String vehicleId = "";
					int seqNo = 0;

					try {
						stopName = stop.getString("StopName");
					} catch (Exception e) {
					}
					int goback = 0;
					try {
						goback = stop.getInt("GoBack") - 1;
					} catch (Exception e) {
					}
					String stopId;
					if (type.equals("kin")) {
						try {
							stopId = stop.get("StopId").toString();
						} catch (Exception e) {
							e.printStackTrace();
							stopId = "";
						}
					} else {
						try {
							stopId = stop.get("SID").toString();
						} catch (Exception e) {
							e.printStackTrace();
							stopId = "";
						}
					}

					int eta1 = -1;
					if (busLocationList != null) {
						if (type.equals("tch") || type.equals("kin")) {
							vehicleId = stop.getString("CarId");
							seqNo = stop.getInt("SeqNo");
						} else {
							vehicleId = stop.getString("carId");
							seqNo = stop.getInt("seqNo");
						}
					} else {
						String value1 = null;
						if (type.equals("tch") || type.equals("kin")) {
							etaDisplay = stop.getString("ComeTime");
							vehicleId2 = stop.getString("ComeCarId");
							vehicleId = stop.getString("CarId");

							try {
								value1 = stop.get("Value").toString();
							} catch (Exception e) {
							}

							seqNo = stop.getInt("SeqNo");

							try {
								estimateText = buildStopList(type + stopId, tmpEstimatePlateNum, stop, vehicleId2, etaDisplay, vehicleId, value1,
										"ESTs", "CarId", "est", false);
							} catch (Exception e) {
							}
						} else {
							etaDisplay = stop.getString("comeTime");
							vehicleId2 = stop.getString("comeCarid");
							vehicleId = stop.getString("carId");
							try {
								value1 = stop.get("Value").toString();
							} catch (Exception e) {
							}

							seqNo = stop.getInt("seqNo");

							try {
								estimateText = buildStopList(type + stopId, tmpEstimatePlateNum, stop, vehicleId2, etaDisplay, vehicleId, value1,
										"ests", "carid", "est", false);
							} catch (Exception e) {
							}
						}

						if (value1 == null || value1.equals("null") || value1.isEmpty()) {
							if (etaDisplay == null || etaDisplay.isEmpty()) {
								eta1 = -1;
							} else {
								eta1 = -98;
							}
						} else {
							try {
								eta1 = Integer.parseInt(value1);
							} catch (Exception e) {
							}
							if (eta1 > 0)
								eta1 *= 60;
						}
					}

					if (vehicleId == null)
						vehicleId = "";

					String mappedId = "";

					if (type.equals("kin")) {
						int realStopIdx = seqNo;
						if (goback == 1)
							realStopIdx = k - 1 + seqNo;

						mappedId = findStopIdBySequence(stopList, goback + "", realStopIdx);
					} else if (type.equals("tao") || type.equals("tch")) {
						mappedId = type + stopId + "_" + goback;
					} else {
						mappedId = type + stopId + "_" + goback + "_" + seqNo;
					}

					boolean foundInList = containsStopId(stopList, mappedId);

					// fall back to lookup by stop name, then by stop id prefix
					if (!foundInList && !stopName.isEmpty()) {
						String nameMapped = findStopIdByDirectionAndName(stopList, goback + "", stopName);

						if (nameMapped != null) {
							mappedId = nameMapped;
						} else {
							String prefix = type + stopId;
							String suffixMapped = findStopIdByGoBack(stopList, goback + "", prefix);
							if (suffixMapped != null) {
								mappedId = suffixMapped;
							}
						}
					}

					if (busLocationList == null) {
						stopEstimates.put(mappedId, estimateText);
						EstimateItem item = null;

						String pid = (String) tmpEstimatePlateNum.get(type + stopId);
						if (pid != null) {
							tmpEstimatePlateNum.put(mappedId, pid);
							tmpEstimatePlateNum.remove(type + stopId);
						}

						// Return-side sequence numbers are shifted for ordering.
						if (goback == 1) {
							seqNo += k - 1;
						}
						item = new EstimateItem(mappedId, eta1, etaDisplay, vehicleId, "", seqNo);

						item.detail = estimateText;
						estimateList.add(item);
					} else {
						if (vehicleId != null) {
							try {
								if (!vehicleId.isEmpty() && haveCarId.contains(vehicleId) == false) {
									haveCarId.add(vehicleId);
									StopInfo info0 = findStopByGoBackAndPrefix(stopList, goback + "", mappedId);
									if (info0 != null) {
										BusLocationInfo info = new BusLocationInfo(vehicleId, info0.lat().doubleValue(), info0.log().doubleValue(),
												goback, "0", "0");
										busLocationList.add(info);
									}
								}
							} catch (Exception e) {
							}
						}
					}

				}

				if (busLocationList != null)
					return true;

				if (ignoreEstimateTime == false) {
					insertEstimates(nodeInDb, estimateList, false, false, true);
				}

				storeResult(nodeInDb, stopEstimates);
				EstimateTimeInfo.clearEstimatePlateNum(nodeInDb);
				EstimateTimeInfo.setEstimatePlateNum(nodeInDb, tmpEstimatePlateNum);
			} catch (Exception ex2) {
				ex2.printStackTrace();
				ok = false;
			}
			if (ignoreEstimateTime == false)
				markStopSeen(nodeInDb);
		}
		return ok;
	}

	/**
	 * Serves a tpe/ntp batch by station. One StopLocationDyna request is made per station, and
	 * each "Stop" item's n1 gives the route (field 2), the stop (field 1) and seconds (field 7),
	 * stored under "route_stop". Each batch entry then looks up its route number and stop digits,
	 * rounds the seconds down to the minute (95 → 60) and writes to the stop id from the entry.
	 * Always returns true, and stations with no reply are skipped.
	 */
	public boolean fetchStationBatch(String stationBatchId, HashMap map, Object lock) {
		resultMap = map;
		this.lock = lock;

		try {
			HashSet stations = parseStationIds(stationBatchId);
			if (debug)
				System.out.println("Processing Tpe/Ntp StationBatch: " + stations);
			ReadBusInfoDB.log("Processing Tpe/Ntp StationBatch: " + stations);

			HashMap meta = new HashMap();

			for (Iterator iterator = stations.iterator(); iterator.hasNext();) {
				String station = (String) iterator.next();
				long time = new Date().getTime();

				int connectTimeout = 0;
				int retryPolicy = 2;
				String baseUrl = null;

				baseUrl = buildHttpUrl(lookupValue("tpe", "14") + "zz*MQSzz*StopLocationDyna?" + "stoplocationid=" + station + "&nocache=" + time);

				connectTimeout = readFirstInt("tpe", "14");
				String method = findEncodedValue("tpe", "14", 5);
				if (method == null)
					method = "GET";

				// retryPolicy 2 means two tries, the second with a 3000 ms connect timeout.
				String output = requestWithFallback(baseUrl, "", method, connectTimeout, retryPolicy);

				JSONArray estimatesJson = null;
				try {
					estimatesJson = new JSONObject(output).getJSONArray("Stop");
				} catch (Exception ex) {
				}
				if (estimatesJson == null) {
					continue;
				}

				for (int i = 0; i < estimatesJson.length(); i++) {
					try {
						JSONObject stop = estimatesJson.getJSONObject(i);
						String n1 = stop.getString("n1");
						String[] tmp = n1.split(",");
						String stopNumber = tmp[1];
						String routeNumber = tmp[2];
						String stopMinute = tmp[7];
						String key = routeNumber + "_" + stopNumber;
						meta.put(key, stopMinute);
					} catch (Exception ex2) {
					}
				}
			}

			String[] routes = stationBatchId.split("@");
			HashSet clearedBits = new HashSet();
			for (String s : routes) {
				String[] parts = s.split("&");
				String bitInDb = parts[0];
				String bitInUrl = parts[1];
				String stopIdTail = bitInUrl.substring(3);
				String[] stopIdParts = stopIdTail.split("_");
				String stopKey = stopIdParts[0];
				String routeNumber = bitInDb.substring(3);
				String dbKey = routeNumber + "_" + stopKey;

				String stopMinute = (String) meta.get(dbKey);
				if (stopMinute == null) {
					continue;
				}
				int estimateSec = -1;
				try {
					if (!stopMinute.isEmpty())
						estimateSec = Integer.parseInt(stopMinute);
				} catch (Exception ex9) {
				}

				int estimateSec2 = estimateSec;
				if (estimateSec2 >= 0)
					estimateSec2 = (int) (Math.floor(estimateSec / 60) * 60);

				// Each route is cleared once, before its first write.
				if (clearedBits.contains(bitInDb) == false) {
					EstimateTimeInfo.clear(bitInDb);
					clearedBits.add(bitInDb);
				}

				EstimateTimeInfo.insertLondonEstimateTime(bitInDb, bitInUrl, "", "", "", estimateSec2, null);
				if (this.lock != null && this.resultMap != null)
					markStopSeen(bitInDb);
			}
		} catch (Exception ex) {
			return true;
		}
		return true;
	}

	/**
	 * Parses "name::value" pairs separated by ";", so "A::1;B::2" gives {A: 1, B: 2}. Pairs
	 * without exactly one "::" are skipped, so "f.base" yields an empty map, and null or empty
	 * input also gives an empty map. A repeated name keeps its last value.
	 */
	public HashMap parseKeyValues(String input) {
		HashMap result = new HashMap();
		if (input == null || input.isEmpty())
			return result;
		try {
			String[] tmp = input.split(";");
			for (int i = 0; i < tmp.length; i++) {
				String tmp2 = tmp[i];
				String[] tmp3 = tmp2.split("::");
				if (tmp3.length == 2) {
					result.put(tmp3[0], tmp3[1]);
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Queries ksn fares for a stop pair from the first array element and returns full and
	 * discounted lines under toStopUid. Returns null on a failed download and an empty map on
	 * other errors.
	 */
	public HashMap fetchFare(String routeUid, String fromStopUid, String toStopUid, String lang) {
		HashMap result = new HashMap();
		try {
			String nodeInDb = routeUid;
			nodeInDb = nodeInDb.substring(3);
			String baseUrl = null;

			baseUrl = buildHttpUrl(lookupValue("ksn", "1") + "yy*busyy*NewAPIyy*Fare.ashx");

			String[] tmp = fromStopUid.split("_");
			String stopId = tmp[0];
			stopId = stopId.substring(3);

			tmp = toStopUid.split("_");
			String toStopId = tmp[0];
			toStopId = toStopId.substring(3);

			String uri = baseUrl + "?route=" + nodeInDb + "&fromstopid=" + stopId + "&tostopid=" + toStopId + "&type=bus";

			int connectTimeout = readFirstInt("ksn", "1");
			int readTimeout = readSecondInt("ksn", "1");
			int retry = 1;
			String output = findValueAtIndex(uri, "f.base", "GET", connectTimeout, readTimeout, retry);
			if (output == null) {
				if (debug)
					System.err.println("download fail: " + baseUrl);
				return null;
			}

			JSONArray fareJson = new JSONArray(output);
			JSONObject fareZero = fareJson.getJSONObject(0);

			int fare1 = fareZero.getInt("fare");
			int fare2 = fareZero.getInt("discountfare");

			ArrayList list = new ArrayList();
			if (lang.toLowerCase().contains("en")) {
				list.add("000Full_" + fare1 + "_0_@");
				list.add("000Reduced_" + fare2 + "_0_@");
			} else {
				list.add("000全票_" + fare1 + "_0_@");
				list.add("000優待票_" + fare2 + "_0_@");
			}

			result.put(toStopUid, list);
		} catch (Exception ex) {
		}
		return result;
	}

    /**
     * Collects every data-stop attribute value in page order.
     */
    public ArrayList<String> extractDataStops(String content) {
        ArrayList<String> ans = new ArrayList<>();
        try {
            Pattern pattern = Pattern.compile("data-stop=\"(.*?)\"");
            Matcher matcher = pattern.matcher(content);

            while (matcher.find()) {
                ans.add(matcher.group(1));
            }

            return ans;

        } catch (Exception e) {
        }

        return ans;
    }

    // Only ids already present in the map are marked.
    public void markStopSeen(String id) {
        // Synchronizing on a null lock throws, which is why the callers that may run without a
        // caller map check lock and resultMap first.
        synchronized (lock) {
            if (resultMap.get(id) != null) {
                resultMap.put(id, 1);
            }
        }
    }

    /**
     * Removes line breaks, then returns the link texts of the list items between the first " 跳蛙"
     * text and the next closing section tag. Returns an empty set when either marker is missing.
     */
    public HashSet<String> parseExpressStops(String content) {
        HashSet<String> ans = new HashSet<>();
        try {
            content = content.replace("\r\n", "");
            content = content.replace("\n", "");
            String expressBlock = " \u8df3\u86d9";

            int sta = content.indexOf(expressBlock);
            if (sta >= 0) {
                int end = content.indexOf("</section>", sta);
                if (end >= 0) {
                    String blockContent = content.substring(sta, end);

                    Pattern pattern = Pattern.compile("<li><a.*?>(.*?)<\\/a><\\/li>");
                    Matcher matcher = pattern.matcher(blockContent);

                    while (matcher.find()) {
                        String name = matcher.group(1);
                        ans.add(name);
                    }

                    return ans;
                }
            }

        } catch (Exception e) {

        }

        return ans;
    }

    /**
     * Collects the source names of the stops named in "route&stop" entries, each looked up by
     * exact id. Unknown routes or stops add nothing, and a malformed entry ends the scan with the
     * names found so far.
     */
    public HashSet<String> parseStopNames(String skey) {
        HashSet<String> stopNameSet = new HashSet<>();
        try {
            String splits[] = skey.split("@");
            for (String eachDir : splits) {

                String dirSplits[] = eachDir.split("&");
                String routeId = dirSplits[0];
                String stopId = dirSplits[1];

                ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);

                if (stops != null) {
                    StopInfo stopInfo = findStopById(stops, stopId);
                    if (stopInfo != null) {
                        String stopName = stopInfo.nameSrc();
                        stopNameSet.add(stopName);
                    }
                }

            }

            return stopNameSet;
        } catch (Exception e) {

        }

        return stopNameSet;
    }

    /**
     * Maps each entry's stop id, cut before the first "_", to a station through stopIdStationIdMap
     * and collects the distinct stations. Here the map is keyed by the bare stop id, not by the
     * "route&stop&direction" keys that buildStationJson uses.
     */
    public HashSet<String> parseStationIds(String skey) {
        HashSet<String> stationIds = new HashSet<>();
        try {
            String splits[] = skey.split("@");
            for (String eachDir : splits) {

                String dirSplits[] = eachDir.split("&");
                String stopId = dirSplits[1];

                String stopIdS[] = stopId.split("_");
                stopId = stopIdS[0];

                String stationId = (String) ReadBusInfoDB.stopIdStationIdMap.get(stopId);
                if (stationId != null) {
                    if (!stationIds.contains(stationId)) {
                        stationIds.add(stationId);
                    }
                }

            }

            return stationIds;
        } catch (Exception e) {

        }

        return stationIds;
    }

    /**
     * Loads one database and runs each route through its city's fetcher with a fresh map and lock,
     * printing a line for every failure.
     */
    public void runRouteTests(String root) {
        ArrayList<String> routeFolder = new ArrayList<>();
        routeFolder.add(root);
        ReadBusInfoDB.initialize(routeFolder, "Zh_tw");

        HashSet<String> routes = ReadBusInfoDB.allRouteIdList;

        System.out.println("Total " + routes.size() + " routes");
        for (String routeId : routes) {
            RouteInfo info = ReadBusInfoDB.getRouteInfo(routeId);
            System.out.println("Testing : " + routeId + " " + info.nameSrc);

            String cityIdMain = routeId.substring(0, 3);
            // Routes of cities without a handler count as good.
            boolean res = true;

            if (routeId.startsWith("tpe") || routeId.startsWith("ntp")) {
                // Taipei routes are checked against a fixed sample route.
                ArrayList<String> stops = new ArrayList<>();
                res = updateRouteEstimates("tpe11156", "", new HashMap<>(), new Object(), "14", stops, null);
                if (!res) {
                    System.err.println("No good!!");
                }

                continue;
            }

            if (routeId.startsWith("kee")) {
                res = loadRouteEstimates(routeId, "", new HashMap<>(), new Object(), null, null);
            } else if (routeId.startsWith("kin")) {
                res = fetchKinEstimates(routeId, "", new HashMap<>(), new Object(), true);
            } else if (routeId.startsWith("tan")) {
                res = loadTanGoAndBackEstimates(routeId, "", new HashMap<>(), new Object(), 1, true, null, null);
            } else if (routeId.startsWith("tch") || routeId.startsWith("tao") || routeId.startsWith("ksn")) {
                res = fetchEstimates(routeId, "", new HashMap<>(), new Object(), false, false, null, null);
            } else if ( cityIdMain.equals("int") || cityIdMain.equals("tai") || cityIdMain.equals("hua") || cityIdMain.equals("yil")
                    || cityIdMain.equals("nan") || cityIdMain.equals("chc") || cityIdMain.equals("cyc") || cityIdMain.equals("cyi")
                    ||  cityIdMain.equals("yun") || cityIdMain.equals("mia") || cityIdMain.equals("hsn") || cityIdMain.equals("hsc")
                    || cityIdMain.equals("pin")) {
                res = loadEstimates(routeId, "", new HashMap<>(), new Object(), false, null, new HashSet<>(), null);
            }

            if (!res) {
                System.err.println("No Good!");
            }

        }
    }

	static Pattern rowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	public boolean flag = false;
	public String text = "";

	/**
	 * Fetches ksn estimates as one JSON array with one element per direction. Each element's
	 * cometime list must have as many items as the route has stops in that direction. Returns
	 * false at once on a failed download, a missing goback or a count mismatch, possibly after the
	 * route was already cleared; otherwise false only if a route threw.
	 */
	public boolean loadKsnEstimates(String routeInfoString, String tag_postfix,
			HashMap stopIndexLoaderMap, Object threadLocker) {
		resultMap = stopIndexLoaderMap;
		lock = threadLocker;
		boolean result = true;
		String[] sArray = routeInfoString.split("@");
		String routeNo = "";
		for (String r : sArray) {

			try {
				r.substring(0, 3);
				routeNo = r.substring(3);

				String remoteAddress = buildHttpUrl(lookupValue("ksn", "3")
						+ "yy*buszz*newAPIyy*GetEstimateTime.ashx?type=web&routeid="
						+ LondonStopArrivalFetcher.getPrefix() + routeNo + "&lang=Cht");
				int connectTimeout = readFirstInt("ksn", "3");

				ArrayList<StopInfo> stopInfoList = ReadStopInfo
						.getStopInfoByRouteId(r);
				int counter = 0;
				int minSq = 99999;
				ArrayList<String> goBackList = new ArrayList<String>();
				// success in get StopInfo
				for (StopInfo s : stopInfoList) {
					if (s.sequenceNo < minSq && s.goBack.equals("1")) {
						minSq = s.sequenceNo;
					}
					if (s.goBack.equals("0") && !goBackList.contains("0")) {
						goBackList.add("0");
					}
					if (s.goBack.equals("1") && !goBackList.contains("1")) {
						goBackList.add("1");
					}
					if (s.goBack.equals("0")) {
						counter++;
					}
				}
				int counter2 = 0;
				for (StopInfo s : stopInfoList) {
					if (s.goBack.equals("1")) {
						counter2++;
					}
				}
				// Read timeout 0 and a single try.
				String rawJSONString = findValueAt(remoteAddress,
						tag_postfix, "GET", connectTimeout);
				if (rawJSONString == null) {
					if (debug)
						System.err.println("download fail: " + remoteAddress);
					return false;
				}
				JSONArray jArray = new JSONArray(rawJSONString);
				if (debug)
					System.out.println(jArray);
				boolean bClearEstimateTime = false;
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject j = jArray.getJSONObject(i);
					JSONArray cometimeArr = j.getJSONArray("cometime");
					int seq = 0;
					String cometime = "";
					String lastInfo = null;
					try {
						String lastInfo0 = j.getString("lastInfo");
						lastInfo = lastInfo0;
					} catch (Exception e) {
					}
					// When lastInfo says 末班車已駛離, 未發車 items become -3 instead of -1.
					boolean bLastInfoIsZhongMoRunOut = lastInfo != null
							&& lastInfo.equals("末班車已駛離");
					String carID = "";
					String goback2 = null;
					try {
						String tmp = j.getString("goback");
						goback2 = (Integer.parseInt(tmp) - 1) + "";
					} catch (Exception e) {
					}
					if (goback2 == null)
						return false;
					if (goback2.equals("0") && cometimeArr.length() != counter)
						return false;
					if (goback2.equals("1") && cometimeArr.length() != counter2)
						return false;
					// Cleared once per route, before the first direction's items.
					if (!bClearEstimateTime) {
						EstimateTimeInfo.clear(r);
					}
					bClearEstimateTime = true;
					ArrayList<EstimateItem> estimateList = new ArrayList<EstimateItem>();
					boolean bContinueSoon = false;
					int curIndexContinueSoon = 0;
					for (int k = 0; k < cometimeArr.length(); k++) {
						JSONObject jj = cometimeArr.getJSONObject(k);
						seq = Integer.parseInt(jj.getString("seq"));
						cometime = jj.getString("cometime");
						carID = jj.getString("carid");
						int estimateTimeCounter = -99;
						// Items map to seconds or codes: 末班 -3, 即將進站 35 then +5 per consecutive
						// near item, and 進站中 15 at the start of a run or offset + 35 inside one,
						// so 即將進站 then 進站中 give 35 and 40. A bare number N gives N × 60, and clock
						// times and other text give -98 with the text kept.
						if (cometime.contains("末班")) {
							cometime = "";
							estimateTimeCounter = -3;
							bContinueSoon = false;
						} else if (cometime.equals("未發車")) {
							cometime = "";
							if (bLastInfoIsZhongMoRunOut) {
								estimateTimeCounter = -3;
								bContinueSoon = false;
							} else {
								estimateTimeCounter = -1;
								bContinueSoon = false;
							}
						} else if (cometime.equals("即將進站")) {
							cometime = "";
							estimateTimeCounter = curIndexContinueSoon+35;
							curIndexContinueSoon += 5;
							bContinueSoon = true;
						} else if (cometime.equals("進站中")) {
							cometime = "";
							estimateTimeCounter = curIndexContinueSoon == 0 ? 15
									: curIndexContinueSoon + 35;
							curIndexContinueSoon += 5;
							bContinueSoon = true;
						} else if (cometime.contains(":")) { // 23:15
							estimateTimeCounter = -98;
							bContinueSoon = false;
						} else {
							Pattern pat = Pattern.compile("^(\\d+)$");
							Matcher mat = pat.matcher(cometime);
							if (mat.find()) {
								try {
									String minuteStr = mat.group(1);
									int min = minuteStr != null ? Integer
											.parseInt(minuteStr) : 0;
									estimateTimeCounter = min * 60;
								} catch (Exception e) {
									estimateTimeCounter = -1;
								}
								cometime = "";
								bContinueSoon = false;
							} else {
								estimateTimeCounter = -98;
								bContinueSoon = false;
							}
						}
						if (!bContinueSoon)
							curIndexContinueSoon = 0;
						// Return-side sequence numbers are shifted by the first return stop's
						// number minus 1 before the stop lookup.
						if(goback2.equals("1"))
							seq = seq + minSq - 1;
						String stopID = findStopIdBySequence(stopInfoList, goback2+"", seq); // find
																		// stopid
																		// by
																		// seq
																		// &
																		// goback
						if(stopID != null)
							estimateList.add(new EstimateItem(stopID,
								estimateTimeCounter, cometime, carID, "", seq));

					}
					fetchInto(r, estimateList);
				}
			} catch (Exception e) {
				result = false;
			}
			markStopSeen(r);
		}
		return result;
	}
	
	/**
	 * Fetches tan estimates through the route-info proxy, one request per direction with the
	 * direction digit appended to the header string. Every stop is written directly with its
	 * status, without the sorting and dedup of insertEstimates. Returns false at once when a
	 * download fails.
	 */
	public boolean loadTanRouteInfoEstimates(String routeInfoString,
			String tag_postfix, HashMap stopIndexLoaderMap, Object threadLocker, int timeout, boolean bForceToUseNewTNBusQueryTime) {
		resultMap = stopIndexLoaderMap;
		lock = threadLocker;
		boolean result = true;
		String[] sArray = routeInfoString.split("@");
		String companyShortName = "";
		String routeNo = "";
		for (String r : sArray) {

			try {
				companyShortName = r.substring(0, 3);
				routeNo = r.substring(3);

				String remoteAddress = buildHttpUrl(lookupValue("tan", "4")
						+ "yy*NewTNBusWebyy*impProxy.aspx?targetUrl=ajax_routeinfo.jsp&id="
						+ LondonStopArrivalFetcher.getPrefix() + routeNo + "&lang=cht");
				int connectTimeout = readFirstInt("tan", "4");
				int readTimeout = readSecondInt("tan", "4");
				int tries;
				if (!bForceToUseNewTNBusQueryTime) {
					// A non-zero fourth setting overrides the connect timeout. Forcing the new query
					// time skips it and fixes the third setting at 1.
					int altTimeout  = readFourthInt("tan", "4");
					if(altTimeout != 0)
						connectTimeout = altTimeout;
					tries = readThirdIntOrOne("tan", "4");
				} else
					tries = 1;

				ArrayList<StopInfo> stopInfoList = ReadStopInfo
						.getStopInfoByRouteId(r);
				int minSq = 99999;
				ArrayList<String> goBackList = new ArrayList<String>();
				// success in get StopInfo
				for (StopInfo s : stopInfoList) {
					if (s.sequenceNo < minSq && s.goBack.equals("1")) {
						minSq = s.sequenceNo;
					}
					if (s.goBack.equals("0") && !goBackList.contains("0")) {
						goBackList.add("0");
					}
					if (s.goBack.equals("1") && !goBackList.contains("1")) {
						goBackList.add("1");
					}
				}
				ArrayList<String> responseList = new ArrayList<String>();
				// Directions are requested in the order they first appear in the stop list.
				for (String tmpGoback : goBackList) {
						String tmpAddr1 = remoteAddress + "&goback="
								+ Integer.parseInt(tmpGoback);
						String tmpAddr2 = tag_postfix + tmpGoback;
						String rawJSONString = findValueAtIndex(tmpAddr1,
								tmpAddr2, "GET", connectTimeout, readTimeout, tries);
						if (rawJSONString != null) {
							responseList.add(rawJSONString);

						} else {
							if (debug)
								System.err.println("download fail: " + tmpAddr1);
							return false;
						}
					
				}
				{
					int jIndex = 0;
					boolean bClearEstimateTime = false;
					for (String g : goBackList) {
						JSONObject jObject = new JSONObject(responseList.get(jIndex++));
						// The stop id is built as city + "id" + "_" + direction.
						JSONArray jArray = jObject.getJSONArray("data");
						if (debug)
							System.out.println(jArray);
						if (jArray != null) {
						} else {
							return false;
						}
						HashSet<String> hash1 = new HashSet<String>();
						int counter35 = 0;
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject j = jArray.getJSONObject(i);

							String stopid = j.get("id").toString();
							
							stopid = companyShortName + stopid + "_"+g;	

							String stopstaus = null;
			
							String busNo = null;
							int tmpIntt = -1;
							int estimateTimeCounter = -1;
							boolean containsMinutes = false;
							{
								stopstaus = j.getString("stopStatus");
								// Status text maps to codes: 即將進站 gives 25, then +15 per
								// consecutive stop (25, 40, 55). 不停靠 -2, "N分鐘" N × 60, 未營運 -4, 末班
								// -3, 未發車 -1, and anything else -1.
								if (stopstaus.equals("即將進站")) {
									estimateTimeCounter = 25 + counter35;
									counter35 += 15;
									containsMinutes = true;
								}
								else if (stopstaus.contains("不停靠")  ) {
									estimateTimeCounter = -2;
								} else if (stopstaus.endsWith("分鐘")) {
									tmpIntt = Integer
											.parseInt(stopstaus.replace("分鐘",""));
									estimateTimeCounter = tmpIntt * 60;
								} 
								else if (stopstaus.contains("未營運")  ) {
									estimateTimeCounter = -4;
								} else if (stopstaus.contains("末班")) {
									estimateTimeCounter = -3;
								} else if (stopstaus.contains("未發車")) {
									estimateTimeCounter = -1;
								} 
								if(!containsMinutes)
									counter35 = 0;
								busNo = "";
								try{busNo = j.getString("busNo");}catch (Exception e9) {}
								// The text "null" counts as no plate, and a plate already shown in
								// this direction is blanked.
								if ( busNo != null) {
									if( busNo.equals("null") )
										busNo = null;
								}if(busNo == null)
									busNo = "";
								
								if(hash1.contains(busNo))
									busNo = "";
								if(!busNo.isEmpty())
									hash1.add(busNo);
								
								// Cleared once per route, before its first write.
								if (!bClearEstimateTime) {
									EstimateTimeInfo.clear(r);
								}
								bClearEstimateTime = true;
								
								EstimateTimeInfo.insertSingaporeEstimateTime(r,
										stopid, busNo, "",
										"", estimateTimeCounter, "");
							}
						}
					}
				}
			} catch (Exception e) {
				result = false;
			}
			markStopSeen(r);
		}
		return result;
	}

	/**
	 * Fetches tan estimates for both directions in one request, and timeout selects the endpoint
	 * version, 1 or 3. Rows give the stop id city + StopId + "_" + GoBack, TimeId in minutes and
	 * the plate, marked "@@" when CarType is "1". With vehicleInfo given, plated buses are placed
	 * at their stops and the method returns after the first route. More than one entry in
	 * stopInfoAll tries the batch path first.
	 */
	public boolean loadTanGoAndBackEstimates(String routeInfoString,
			String tag_postfix, HashMap stopIndexLoaderMap, Object threadLocker, int timeout, boolean bForceToUseNewTNBusQueryTime, ArrayList<BusLocationInfo> vehicleInfo, 	HashMap stopInfoAll) {
		// The caller's map and lock are taken only outside location mode.
		if (vehicleInfo == null) {
			resultMap = stopIndexLoaderMap;
			lock = threadLocker;
		}
		if (stopInfoAll != null && stopInfoAll.size() > 1) {
			String companyShortName = routeInfoString.substring(0, 3);
			boolean bSuccess = loadEstimateTimesFor(companyShortName, stopInfoAll,
					stopIndexLoaderMap, threadLocker, bForceToUseNewTNBusQueryTime);
			if (bSuccess) {
				return true;
			}
		}
		boolean result = true;
		String[] sArray = routeInfoString.split("@");
		String companyShortName = "";
		String routeNo = "";
		for (String r : sArray) {

			try {
				companyShortName = r.substring(0, 3);
				routeNo = r.substring(3);

				String remoteAddress = "";
				int version = timeout;
				// Only versions 1 and 3 build an address.
				if (version == 1) {
					remoteAddress = lookupValue("tan", "1")
							+ "yy*NewTNBusAPIyy*APIzz*GoAndBackWithTime.ashx?id="
							+ LondonStopArrivalFetcher.getPrefix() + routeNo;
					remoteAddress = buildHttpUrl(remoteAddress);
				}
				 else if (version == 3) {
					remoteAddress = lookupValue("tan", "3")
							+ "yy*NewTNBusAPI_V2yy*APIzz*GoAndBackWithTimeV2.ashx?id="
							+ LondonStopArrivalFetcher.getPrefix() + routeNo + "&Lang=cht";
					remoteAddress = buildHttpUrl(remoteAddress);
				}
				String stopid = null; // stopid
				String carType = "";
				int connectTimeout = readFirstInt("tan", "1");
				int readTimeout = readSecondInt("tan", "1");
				int tries;
				if (!bForceToUseNewTNBusQueryTime) {
					int altTimeout  = readFourthInt("tan", "1");
					if(altTimeout != 0)
						connectTimeout = altTimeout;
					tries = readThirdIntOrOne("tan", "1");
				} else
					tries = 1;

				ArrayList<StopInfo> stopInfoList = ReadStopInfo
						.getStopInfoByRouteId(r);
				int minSq = 99999;
				// success in get StopInfo
				ArrayList<String> goBackList = new ArrayList<String>();
				for (StopInfo s : stopInfoList) {
					if (s.sequenceNo < minSq && s.goBack.equals("1")) {
						minSq = s.sequenceNo;
					}
					if (s.goBack.equals("0") && !goBackList.contains("0")) {
						goBackList.add("0");
					}
					if (s.goBack.equals("1") && !goBackList.contains("1")) {
						goBackList.add("1");
					}
				}
				ArrayList<String> responseList = new ArrayList<String>();
				{
						String tmpGoback = "";
						String tmpAddr1 = remoteAddress + tmpGoback;
						String tmpAddr2 = tag_postfix + tmpGoback;
						String rawJSONString = findValueAtIndex(tmpAddr1,
								tmpAddr2, "GET", connectTimeout, readTimeout, tries);
						if (rawJSONString != null) {
							responseList.add(rawJSONString);

						} else {
							if (debug)
								System.err.println("download fail: " + tmpAddr1);
							// A failed download ends the call with false.
							return false;
						}
					
				}
				
				// One response covers both directions, and each row carries its own GoBack.
				for (String g2 : responseList) {
						JSONArray jArray = new JSONArray(g2);
						if (debug)
							System.out.println(jArray);
						boolean bClearEstimateTime = false;
						String goback2 = "";
						int estimateTimeCounter = -99;
						HashSet<String>  hash = new HashSet<String>();
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject j = jArray.getJSONObject(i);
							int seq = -1;
							try {
								seq = Integer.parseInt(j.getString("Seq"));
							} catch (Exception e) {
							}

							goback2 = j.getString("GoBack");
							stopid = j.getString("StopId");
							stopid = companyShortName + stopid + "_"+goback2;	
							String tmpIntt = "-1";
							estimateTimeCounter = -1;
							// TimeId is minutes when it is 0 or more (4 → 240). Negative codes are
							// kept, and a non-numeric TimeId gives -1.
							tmpIntt = j.getString("TimeId");
								try{estimateTimeCounter = Integer.parseInt(tmpIntt);}catch (Exception e9) {}
								String busNo = "";
								try{busNo = j.getString("CarId");}catch (Exception e11) {}
								if ( busNo != null) {
									if( busNo.equals("null") )
										busNo = null;
								}if(busNo == null)
									busNo = "";
								// A plate already seen in this response is blanked, so each bus
								// shows only at its first row in array order.
								if(hash.contains(busNo))
									busNo = "";
								if(!busNo.isEmpty())
									hash.add(busNo);
								if(vehicleInfo != null)
								{
									try{
										if (busNo != null && !busNo.isEmpty())
									{
										StopInfo s = findStopByGoBackAndPrefix(stopInfoList, goback2, stopid);
										if(s != null)
											vehicleInfo.add(new BusLocationInfo(busNo, s.lat(), s.log(), Integer.parseInt(goback2), "0", "0"));
									}
									}catch (Exception e) {}
								}
								else
								{
								carType = "";
								try{carType = j.getString("CarType");}catch (Exception e10) {}
								if ( carType != null) {
									if( carType.equals("1") )
									{
										if(busNo != null && !busNo.isEmpty())
											busNo = "@@"+busNo;
									}
								}
								if(estimateTimeCounter >=0)
									estimateTimeCounter *= 60;
								if (!bClearEstimateTime) {
									EstimateTimeInfo.clear(r);
								}
								bClearEstimateTime = true;
								EstimateTimeInfo.insertSingaporeEstimateTime(r,
										stopid, busNo, "",
										"", estimateTimeCounter, "");
								}
						}
					if (vehicleInfo != null)
						return true;
				}
			} catch (Exception e) {
				result = false;
			}
			markStopSeen(r);
		}
		return result;
	}
}
