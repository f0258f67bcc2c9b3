/*
 * Downloads GTFS transit feeds over HTTP or HTTPS and stores them as GTFS text files in a per-city
 * directory. downloadCity looks up a city in the name/URL pairs of cityFeedUrls. A plain entry
 * goes through downloadHttp as one zip, which ZipUtil then unpacks. An entry containing "*" goes
 * through downloadFeedFiles, which expands it into one request per name in gtfsFileNames. The
 * download methods share the verbose flag and the userAgent header.
 */
package com.calretro.busquery.prepareData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import com.calretro.busquery.util.ZipUtil;

public class GtfsDownloader {
	/**
	 * When true, the download methods also print success, HTTP-error and retry messages; the
	 * "[BUS] Downloading" line is printed either way.
	 */
	public static boolean verbose=false;
	/**
	 * Sent as the User-Agent request header by both download methods on every attempt.
	 */
	private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
	
	/**
	 * The ten GTFS file names appended to a wildcard prefix in downloadFeedFiles; each one must
	 * download, or the whole feed fails.
	 */
	public static String[] gtfsFileNames = {"agency.txt",
		"calendar.txt",
		"calendar_dates.txt",
		"fare_attributes.txt",
		"fare_rules.txt",
		"frequencies.txt",
		"routes.txt",
		"stop_times.txt",
		"stops.txt",
		"trips.txt",
	};
	// pairs of city name and feed url; "url@header:value" adds a request header,
	// "prefix/*" downloads every GTFS file under the prefix, ";" separates several feeds
	public static String[] cityFeedUrls = {
		"vienna",UrlHelper.scheme(1)+"transitfeeds.com/p/stadt-wien/888/latest/download",
		"paris",UrlHelper.scheme(0)+"dataratp.download.opendatasoft.com/RATP_GTFS_FULL.zip",
		"rome",UrlHelper.scheme(0)+"dati.muovi.roma.it/gtfs/rome_static_gtfs.zip",
		"berlin",UrlHelper.scheme(1)+"transitfeeds.com/p/verkehrsverbund-berlin-brandenburg/213/latest/download",
		"chicago",UrlHelper.scheme(0)+"www.transitchicago.com/downloads/sch_data/google_transit.zip",
		"milan",UrlHelper.scheme(0)+"amat-mi.it/it/downloads/data/gtfs/current/Export_OpenDataTPL_Current.zip",
		"perth",UrlHelper.scheme(0)+"www.transperth.wa.gov.au/TimetablePDFs/GoogleTransit/Production/google_transit.zip",
		"madrid",UrlHelper.scheme(1)+"servicios.emtmadrid.es:8443/gtfs/transitemt.zip",
		"sydney",UrlHelper.scheme(1)+"api.transport.nsw.gov.au/v1/publictransport/timetables/complete/gtfs@Authorization:apikey YOUR_NSW_API_KEY",
		"helsingin",UrlHelper.scheme(0)+"dev.hsl.fi/gtfs/hsl.zip",
		"manchester",UrlHelper.scheme(0)+"odata.tfgm.com/opendata/downloads/TfGMgtfsnew.zip",
		"budapest",UrlHelper.scheme(1)+"bkk.hu/gtfs/budapest_gtfs.zip",
		"melbourne",UrlHelper.scheme(0)+"transitfeeds.com/p/ptv/497/latest/download",
		"praha",UrlHelper.scheme(0)+"opendata.iprpraha.cz/DPP/JR/jrdata.zip",
		"nycbronx",UrlHelper.scheme(0)+"web.mta.info/developers/data/nyct/bus/google_transit_bronx.zip",
		"nycbrook",UrlHelper.scheme(0)+"web.mta.info/developers/data/nyct/bus/google_transit_brooklyn.zip",
		"nycmanhattan",UrlHelper.scheme(0)+"web.mta.info/developers/data/nyct/bus/google_transit_manhattan.zip",
		"nycqueens",UrlHelper.scheme(0)+"web.mta.info/developers/data/nyct/bus/google_transit_queens.zip",
		"nycstaten",UrlHelper.scheme(0)+"web.mta.info/developers/data/nyct/bus/google_transit_staten_island.zip",
		"nycbus",UrlHelper.scheme(0)+"web.mta.info/developers/data/busco/google_transit.zip",
		"washington",UrlHelper.scheme(1)+"api.wmata.com/gtfs/bus-gtfs-static.zip@api_key:YOUR_WMATA_API_KEY",
		"washingtonrail",UrlHelper.scheme(1)+"api.wmata.com/gtfs/rail-gtfs-static.zip@api_key:YOUR_WMATA_API_KEY",
		"phonex",UrlHelper.scheme(1)+"phoenixopendata.com/dataset/3eae9a4a-98b9-40c8-8df7-8c00c1756235/resource/28ccc0a5-49c8-495c-b91f-193de5ce2cb7/download/googletransit.zip",
		"rogaland",UrlHelper.scheme(0)+"www.rkt.no/gt/google_transit.zip",
		"warzhawa",UrlHelper.scheme(1)+"mkuran.pl/feed/ztm/ztm-latest.zip",
		"brussel",UrlHelper.scheme(1)+"transitfeeds.com/p/societe-des-transports-intercommunaux-de-bruxelles/527/latest/download",
		"barcelona",UrlHelper.scheme(1)+"api.tmb.cat/v1/static/datasets/gtfs.zip?app_id=YOUR_APP_ID&app_key=YOUR_APP_KEY",
		"hongkong",UrlHelper.scheme(0)+"static.data.gov.hk/td/pt-headway-tc/*;"+UrlHelper.scheme(0)+"static.data.gov.hk/td/pt-headway-en/routes.txt@routes_en.txt",
		"montreal",UrlHelper.scheme(0)+"www.stm.info/sites/default/files/gtfs/gtfs_stm.zip",
		"prahapid",UrlHelper.scheme(1)+"transitfeeds.com/p/prazska-integrovana-doprava/1106/latest/download",
		"hamburger",UrlHelper.scheme(1)+"transitfeeds.com/p/hamburger-verkehrsverbund-gmbh/1010/latest/download",
		"munich",UrlHelper.scheme(1)+"transitfeeds.com/p/m-nchner-verkehrs-und-tarifverbund/1132/latest/download",
		"toulouse",UrlHelper.scheme(1)+"transitfeeds.com/p/tisseo/595/latest/download",
		"leipzig",UrlHelper.scheme(1)+"transitfeeds.com/p/leipziger-verkehrsbetriebe/1127/latest/download",
		"dublin",UrlHelper.scheme(0)+"www.transportforireland.ie/transitData/google_transit_dublinbus.zip",
		"irish",UrlHelper.scheme(1)+"www.transportforireland.ie/transitData/google_transit_irishrail.zip",
		"seattle",UrlHelper.scheme(0)+"developer.onebusaway.org/tmp/sound/gtfs/modified/gtfs_puget_sound_consolidated.zip",
		"austin",UrlHelper.scheme(1)+"data.texas.gov/download/r4v4-vz24/application%2Fzip",
	"houston",UrlHelper.scheme(0)+"www.ridemetro.org/Downloads/google_transit.zip",
	"dallas",UrlHelper.scheme(0)+"www.dart.org/transitdata/latest/google_transit.zip",
	"atlanta",UrlHelper.scheme(1)+"transitfeeds.com/p/marta/65/latest/download",
	"wellington",UrlHelper.scheme(1)+"static.opendata.metlink.org.nz/v1/gtfs/full.zip",
	"vancouver",UrlHelper.scheme(1)+"tlebtsprd01startti.blob.core.windows.net/gtfs/google_transit.zip",
	"boston",UrlHelper.scheme(1)+"cdn.mbta.com/MBTA_GTFS.zip",
	"portland",UrlHelper.scheme(1)+"developer.trimet.org/schedule/gtfs.zip",
	"denver",UrlHelper.scheme(1)+"www.rtd-denver.com/files/gtfs/google_transit.zip",
	"twincities",UrlHelper.scheme(1)+"svc.metrotransit.org/mtgtfs/gtfs.zip",
	"miami",UrlHelper.scheme(0)+"www.miamidade.gov/transit/googletransit/current/google_transit.zip",
	};
	/**
	 * Turns on verbose output and fetches one city, which writes GTFS2/miami.zip and unpacks it
	 * into GTFS2/miami.
	 */
	public static void main(String[] args){
		verbose=true;
		downloadCity("miami", "GTFS2");
	}
	/**
	 * Fetches url into fileName with at most two attempts and returns whether one of them got HTTP
	 * 200 and copied the whole body. Errors are printed, not thrown.
	 */
	public static boolean downloadHttps(String url, String fileName){
		
		boolean isSuccess=false;
		// Attempt budget: one failure leaves nTry at 1 and the loop retries once; a second failure
		// leaves 0 and the method returns false.
		int nTry=2;
		while (nTry>0){

			try{
				System.out.println("[BUS] Downloading ...."+url);
				// Text after the first "@" is treated as a "name:value" request header, for
				// example "Authorization:apikey ..." gives header Authorization with value "apikey
				// ...". Only parts[0] is used as the address.
				String[] parts=url.split("@");
				String myurl=parts[0];
				
				String[] keyValues=null;
				if (parts.length>=2){
					keyValues=parts[1].split(":");
				}
				URL uurl = new URL(myurl);
				// The cast needs an https URL; downloadHttp sends only URLs starting with "https"
				// here.
				HttpsURLConnection con = (HttpsURLConnection) uurl.openConnection();
				con.setRequestMethod("GET");
				con.setRequestProperty("User-Agent", userAgent);
				if (keyValues!=null){
					con.setRequestProperty(keyValues[0], keyValues[1]);
				}
			
				int responseCode = con.getResponseCode();

				// Any other status writes no file and counts as a failed attempt, so the same
				// request is sent once more.
				if (responseCode == HttpsURLConnection.HTTP_OK) { // connection ok
				    // opens input stream from the HTTP connection
				    try (InputStream inputStream = con.getInputStream();
				    		// opens an output stream to save into file
				    		FileOutputStream outputStream = new FileOutputStream(fileName)) {
				    	int bytesRead = -1;
				    	byte[] buffer = new byte[8192];
				    	// read returns -1 at end of stream, which ends the copy. The
				    	// try-with-resources closes both streams before success is recorded.
				    	while ((bytesRead = inputStream.read(buffer)) > 0) {
				    	    outputStream.write(buffer, 0, bytesRead);
				    	}
				    }
				    isSuccess=true;
				     
				    if (verbose){
				    	System.out.println("File downloaded to "+fileName);
				    }
				    isSuccess=true;
				} else {
				    if (verbose){
				    	System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				    }
				}
				con.disconnect();
			} catch(MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// isSuccess is set only after the file has been fully written, so an IOException
			// partway through the copy leads to a retry.
			if (isSuccess){
				break;
			}else{
				nTry--;
				if (verbose){
					System.err.println("Retry downloading http, nTry="+nTry);
				}
				
			}
		}
		return isSuccess;
	}
	/**
	 * Entry point for every download: URLs starting with "https" are handed to downloadHttps, and
	 * all others use the same two-attempt loop over HttpURLConnection.
	 */
	public static boolean downloadHttp(String url,String fileName){
		if (url.startsWith("https")){
			return downloadHttps(url, fileName);
		}else{
			boolean isSuccess=false;
			int nTry=2;
			// Same retry rules as downloadHttps: at most two attempts, stop at the first HTTP 200
			// with the body fully written, otherwise false.
			while (nTry>0){
				
				try{
					System.out.println("[BUS] Downloading ...."+url);
					String[] parts=url.split("@");
					String myurl=parts[0];
					
					String[] keyValues=null;
					if (parts.length>=2){
						keyValues=parts[1].split(":");
					}
					URL uurl = new URL(myurl);
					HttpURLConnection con = (HttpURLConnection) uurl.openConnection();
					con.setRequestMethod("GET");
					con.setRequestProperty("User-Agent", userAgent);
					if (keyValues!=null){
						con.setRequestProperty(keyValues[0], keyValues[1]);
					}
				
					int responseCode = con.getResponseCode();
	
					if (responseCode == HttpURLConnection.HTTP_OK) { // connection ok
					    // opens input stream from the HTTP connection
					    try (InputStream inputStream = con.getInputStream();
					    		// opens an output stream to save into file
					    		FileOutputStream outputStream = new FileOutputStream(fileName)) {
					    	int bytesRead = -1;
					    	byte[] buffer = new byte[8192];
					    	while ((bytesRead = inputStream.read(buffer)) > 0) {
					    	    outputStream.write(buffer, 0, bytesRead);
					    	}
					    }
					    isSuccess=true;
					     
					    if (verbose){
					    	System.out.println("File downloaded to "+fileName);
					    }
					    isSuccess=true;
					} else {
					    if (verbose){
					    	System.out.println("No file to download. Server replied HTTP code: " + responseCode);
					    }
					}
					con.disconnect();
				} catch(MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (isSuccess){
					break;
				}else{
					nTry--;
					if (verbose){
						System.err.println("Retry downloading http, nTry="+nTry);
					}
					
				}
			}
			return isSuccess;
		}
	}
	/*
	 * @param multiple feed files urls, seperate by ;
	 * @param directory name to save the urls
	 * @return true if all of the download process are successful.
	 */
	public static boolean downloadFeedFiles(String feedUrls, String dir){
		
		// Creates dir and any missing parents, so the files can be written directly into it.
		File tmp = new File(dir);
		if (!tmp.exists()){
			tmp.mkdirs();
		}
		String[] feeds=feedUrls.split(";");
		for (int i=0;i<feeds.length;i++){
			String feedUrl=feeds[i];
			// Every "*" is removed, so the text before it must end with "/" for the appended file
			// names to form valid paths.
			if (feedUrl.contains("*")){
				feedUrl=feedUrl.replaceAll("\\*", "");
				for (int j=0;j<gtfsFileNames.length;j++){
					boolean isSuccess=downloadHttp(feedUrl+gtfsFileNames[j], dir+"/"+gtfsFileNames[j]);
					if (!isSuccess){
						return false;
					}
				}
			}else{
				// Here "@" separates the address from the local file name, not a header. Without
				// an "@", pairs[1] does not exist.
				String[] pairs=feedUrl.split("@");
				boolean isSuccess = downloadHttp(pairs[0], dir+"/"+pairs[1]);
				if (!isSuccess){
					return false;
				}
			}
		}
		return true;
	}
	/*
	 * @param name of the city
	 * @param Dir for saving the gtfs files (will unzip if the data are packed in zip)
	 * @return true if the download and unzip process are successful
	 */
	public static boolean downloadCity(String city, String gtfsDir){
		
		// mkdir creates only the last path element, so the parent of gtfsDir must already exist.
		File tmp = new File(gtfsDir);
		if (!tmp.exists()){
			tmp.mkdir();
		}
		
		// Even indexes hold city names and the following odd index holds the feed text. Every pair
		// whose name matches is processed.
		for (int i=0;i<cityFeedUrls.length;i+=2){
			if (cityFeedUrls[i].equals(city)){
				String dir = gtfsDir+"/"+city;
				String fileName=gtfsDir+"/"+city+".zip";
				// A wildcard entry is downloaded file by file into gtfsDir/city; any other entry
				// is fetched as gtfsDir/city.zip and then unpacked.
				if (cityFeedUrls[i+1].contains("*")){
					boolean isSuccess=downloadFeedFiles(cityFeedUrls[i+1], dir);
					if (!isSuccess){
						return false;
					}
				}else{
					boolean isSuccess = downloadHttp(cityFeedUrls[i+1], fileName);
					if (!isSuccess){
						return false;
					}
					// Runs only after a successful download, unpacking gtfsDir/city.zip into
					// gtfsDir/city.
					ZipUtil.unzip(fileName, dir);
				}
				
			}
		}
		// Also reached when no entry matches city; in that case nothing is downloaded and the
		// result is still true.
		return true;
	}

}
