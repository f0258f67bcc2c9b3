package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusDataFetcher {
  public static final String byteOrderMark = "\uFEFF"; //BOM
  public static boolean debug ;
  static Pattern pattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
  static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

  static HashMap cache = new HashMap() ;
  // cookies collected from the last page load
  public static ArrayList  cachedRoutes = null  ;
  public static Long cacheTime = null ;
  public static String  cachedToken = null ;
  public boolean running = false ;
  public String lastMessage = "" ;
  
  public HashMap resultMap = new HashMap() ;
  public Object lock = new Object(); 
  
  public boolean updateEstimateTimes(String routeIdTotal,String lineToDo,HashMap resultMap,Object lock, boolean backup, ArrayList busLocations) {
    if( busLocations == null ) {
      this.resultMap = resultMap ;
      this.lock = lock ;
    }
    // Several route ids may be joined with "@". Each one is processed in turn.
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
        // Backup runs use a fixed 3 retries and keep the first timeout. Otherwise a nonzero fourth
        // value overrides the timeout.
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
        // Session cookies and the verification token are reused for 300*1000 ms (5 minutes), and
        // are fetched again only when missing or older than that.
        if( cachedRoutes==null || cacheTime==null || (time-cacheTime)>=300*1000 ) {
          String  routeListAndRTURL = lookupValue("tpe", "5");
          String dataUrl = buildHttpUrl(routeListAndRTURL);
          List sbList = new ArrayList();
          line = downloadWithRetries(dataUrl,"","GET",null,false,timeOut,timeOut2,
                                   3,sbList);
          if( line!=null ) {
            for( Iterator i=sbList.iterator(); i.hasNext();) cookie.add(i.next());
            Pattern secondTokenPatter = Pattern.compile("input name=\""+"__RequestVerificationToken"+"\".*?value=\"(.*?)\"");
            Matcher m4token = secondTokenPatter.matcher(line) ;
            if( m4token.find(0)) {
              secondToken = "&__RequestVerificationToken="+m4token.group(1);
            }
            cacheTime = (new Date()).getTime();
            // The cache is refreshed only when the page download succeeded. Otherwise the POSTs
            // below go out with an empty cookie list and no token.
            cookie = cachedRoutes = cookie ;
            cachedToken = secondToken ;
            if( debug )
              System.out.println(sbList+"\n"+cachedToken);
          }
          
        } else {
          cookie = cachedRoutes ;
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
          // Directions are listed once each, in first-seen order. This order fixes the order of
          // the POST requests and of their responses.
          if( si.goBack.equals("0") && !myGBArray.contains("0")) myGBArray.add("0");  
          if( si.goBack.equals("1") && !myGBArray.contains("1")) myGBArray.add("1");
          if( si.goBack.equals("0") ) countGoBack0++;
          if( si.goBack.equals("1") ) countgoback1++;
        }
        
        HashMap stopMessages = new HashMap() ;
        String laptId = (String) ReadBusInfoDB.londonLaptIdStopId.get(routeId) ;
        if( laptId==null ) return false ;
            
        ArrayList jsonResultArray = new ArrayList();
        boolean ok = true;
        for( Iterator i1=myGBArray.iterator(); i1.hasNext();) {
          String gb = (String)(i1.next());
          String data = null ;
          // The token is already prefixed with "&", or is empty.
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
          // Responses were stored in myGBArray order, and the request loop stops on any failure,
          // so callIdx pairs each direction with its own response.
          jo = new JSONArray((String)jsonResultArray.get(callIdx++));
          if( debug ) {
            System.out.println(jo);
          }
          boolean newWay = false ;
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
              // Name-based ids are used only if the map page lists exactly as many stops as the
              // response, so sn lookups stay aligned.
              if( clearText.size()!=jo.length() )
                assistMap = null ;
            }            
          }

          HashMap stopIdTitleMap = new HashMap() ;    
          for( int i=0; i<jo.length(); i++) {
            JSONObject jOne = jo.getJSONObject(i);   
            int sn = jOne.getInt("sn") ;  
          
            JSONArray jFoo = null ;
            try {
              for( String bt: new String[]{"bo", "bi"}) { 
                jFoo = null;
                // A stop without this list is treated as having no buses there.
                try { 
                  jFoo = jOne.getJSONArray(bt) ;              
                } catch( Exception e ) {jFoo=null;}          
  
                if( jFoo!=null ) {
                  for( int ii=0;ii<jFoo.length(); ii++) {
                    JSONObject jFoo1 = jFoo.getJSONObject(ii) ;
                    String bn = jFoo1.getString("bn").trim() ;
                    if( !bn.isEmpty() ) {
                      // The done set spans both directions and both "bo"/"bi" lists of this route,
                      // so a bus number is shown only at the first stop where it appears. The
                      // check uses the name before circled digits are removed.
                      if( !done.contains(bn) ) {
                        bn=bn.replaceAll("\u24ea|\u2460|\u2461|\u2462|\u2463|\u2464|\u2465|\u2466|\u2467|\u2468",""); //remove circle num...
                        String btype = "";
                        try {
                          Object o = jFoo.getJSONObject(ii).get("bt");
                          if( o!=null ) btype = o.toString();
                        } catch( Exception e) {};
                        String buble = "";
                        if( !btype.isEmpty() ) 
                          if( btype.equals("1"))  {
                            // "@@" marks buses whose bt is "1". It is stripped for stopMessages
                            // and bus locations but kept in the text passed to
                            // insertLondonEstimateTime.
                            buble = "@@" ;
                          }                        
                        // Several buses at the same sn are joined with newlines.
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
              // Consecutive zero etas become 0, 15, 30 seconds, and so on.
              eta += 15*callSec++;
            } else {
              // Positive etas are minutes, so 5 becomes 300 seconds. Negative status codes pass
              // through unchanged.
              if( eta>0 ) eta *= 60 ;
            }
            
            // Any nonzero raw eta restarts the 15-second spacing at 0.
            callSec = (rawEta!=0 ? 0:callSec) ;

            String stopId = null ;
            gb.equals("1");
            if( assistMap!=null ) {
              stopId = (String)assistMap.get(sn) ;
            } else {
              stopId = getAvailableStopIdByDirection(stopArray, gb, sn);
            }
                                        
            if( stopId==null )
              continue ;
            
            if( busLocations==null ) {
              // Old estimates for the route are cleared once, just before the first insert. If no
              // stop id resolves, they are left as they were.
              if( !cleared ) {
                EstimateTimeInfo.clear(routeId);          
                cleared = true;
              }
              if( st!=null && !st.isEmpty()) {                
                stopMessages.put(stopId,st.replace("@@",""));
              }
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
        if( busLocations != null ) {
          return true ;
        }      
          
      } catch( Exception e2) {
        // A failure marks the overall result false, but the remaining routes are still processed.
        ret = false ;
      }
      // Reached only by routes that finished or threw, not by those that returned early.
      markStopSeen( routeId ) ;
    }
    return ret ;
  }
    
}
