/*
 * Downloads route, route-stop, stop and company files from the public transport data server into a
 * local directory, one file per URL. downloadAllTo creates the directory, stores it in the static
 * outputDir and calls downloadAll. downloadAll walks the three parallel URL arrays one mode at a
 * time, then fetches the shared stops file and the company file. Each fetch goes through
 * downloadInto, which derives the local file name and removes any old copy. It then calls
 * downloadFile, which hands https URLs to downloadHttps and follows 301/302 redirects by calling
 * itself again. URL and I/O errors are printed and reported as false.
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

public class BusDataDownloader {
    /**
     * Every URL is the result of UrlHelper.scheme(0) followed by host and path, so the https
     * prefix check in downloadFile sees whatever prefix that call returns.
     */
    String companyXmlUrl = UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/COMPANY_CODE.xml"; 

    String stopsTxtUrl = UrlHelper.scheme(0) + "static.data.gov.hk/td/pt-headway-en/stops.txt";
    
    /**
     * The three arrays are parallel: index i is the same mode in each, by the suffixes BUS, GMB,
     * FERRY, PTRAM, TRAM. downloadAll indexes all three with the bounds of routeXmlUrls, so they
     * must keep the same length and order.
     */
    String[] stopBusXmlUrls = {UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/STOP_BUS.xml",
                                UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/STOP_GMB.xml",
                                UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/STOP_FERRY.xml",
                                UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/STOP_PTRAM.xml",
                                UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/STOP_TRAM.xml"
                               };
    String[] routeXmlUrls = {UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/ROUTE_BUS.xml",
                                UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/ROUTE_GMB.xml",
                                UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/ROUTE_FERRY.xml",
                                UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/ROUTE_PTRAM.xml",
                                UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/ROUTE_TRAM.xml"
                               };
    String[] routeStopXmlUrls = {UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/RSTOP_BUS.xml",
                                UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/RSTOP_GMB.xml",
                                UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/RSTOP_FERRY.xml",
                                UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/RSTOP_PTRAM.xml",
                                UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/RSTOP_TRAM.xml"
                               };

    /**
     * Sent as the User-Agent header on every request made by both download methods.
     */
    private final static String USER_AGENT = "Mozilla/5.0";
    public static final String byteOrderMark = "\uFEFF";

    /**
     * Static, so every instance shares it: downloadAllTo overwrites it and downloadAll reads it.
     */
    public static String outputDir = "HKBusDataXML";

    public boolean debugMode = false, verbose = false;

    /**
     * Downloads into HKBusDataXML relative to the working directory, with verbose progress output.
     */
    public static void main(String[] args) {
        BusDataDownloader p = new BusDataDownloader();
        p.verbose = true;
        p.downloadAllTo("HKBusDataXML");
    }

    /**
     * Returns the text after the last '/', e.g. a URL ending in /routes-fares-xml/ROUTE_BUS.xml
     * gives ROUTE_BUS.xml. String.split drops trailing empty strings, so a URL ending in '/'
     * yields the segment before it, and a URL with no '/' is returned whole.
     */
    public String fileNameOf(String url) {
        String[] tokens = url.split("/");
        return tokens[tokens.length - 1];
    }

    /**
     * Per mode, the order is routes, then route stops, then stops. The shared stops.txt and the
     * company file follow. Returns false if any file failed.
     */
    public boolean downloadAll() {
        // Combined with &= rather than &&, so every file is still attempted after an earlier
        // failure and ok only records whether any failed.
        boolean ok = true;
        for (int i = 0; i < routeXmlUrls.length; i++) {
            ok &= downloadInto(outputDir, routeXmlUrls[i]);
            ok &= downloadInto(outputDir, routeStopXmlUrls[i]);
            ok &= downloadInto(outputDir, stopBusXmlUrls[i]);
        }
        ok &= downloadInto(outputDir, stopsTxtUrl);
        // The company download is the left operand of &&, so it runs even when ok is already
        // false.
        return downloadCompanyXml(outputDir) && ok;        
    }

/**
 * Same flow as the plain HTTP branch of downloadFile but over HttpsURLConnection. The cast needs
 * rawUrl to open an https connection, which downloadFile ensures by checking the prefix first.
 */
public boolean downloadHttps(String rawUrl, String filePath) {
        // Plus signs become %20 before opening, e.g. ROUTE+A.xml becomes ROUTE%20A.xml, so a
        // literal plus in a path is also turned into a space.
        String url = rawUrl.replace("+", "%20");
        boolean success = false;
        try {
            if (verbose) System.out.println("[BUS] Downloading ...." + url);

            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int responseCode = connection.getResponseCode();
            // Only 301 and 302 are followed. The Location target goes back through downloadFile,
            // so a redirect between http and https picks the matching connection type, and each
            // hop is a new recursive call writing to the same filePath. With no Location header
            // the method falls through and returns false.
            if (responseCode == 301 || responseCode == 302) {
                // redirected
                String newUrl = connection.getHeaderField("Location");
                if (newUrl != null) return downloadFile(newUrl, filePath);
            } else if (responseCode == connection.HTTP_OK) {
                // try-with-resources closes both streams before success is set, so true means the
                // file was fully written and closed.
                try (InputStream inputStream = connection.getInputStream();
                        FileOutputStream outputStream = new FileOutputStream(filePath)) {
                    int bytesRead = -1;
                    byte[] buffer = new byte[8*1024];
                    // read returns -1 at end of stream, ending the loop; copying in 8 KiB chunks
                    // means the whole file is never held in memory.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                if (verbose) System.out.println("File downloaded to " + filePath);
                success = true;

            } else {
                if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            }
            connection.disconnect();
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return success;
    }
    
    /**
     * Writes COMPANY_CODE.xml under the given directory and can also be called on its own.
     */
    public boolean downloadCompanyXml(String outputDir) {
        return downloadInto(outputDir, companyXmlUrl);
    }

    /**
     * Entry point for a single URL: the case-sensitive "https" prefix check routes secure URLs to
     * downloadHttps, and anything else opens an HttpURLConnection. Returns true only after an HTTP
     * 200 body has been written to filePath.
     */
    public boolean downloadFile(String rawUrl, String filePath) {
        if (rawUrl.startsWith("https")) return downloadHttps(rawUrl, filePath);
        String url = rawUrl.replace("+", "%20");
        boolean success = false;
        try {
            if (verbose) System.out.println("[BUS] Downloading ...." + url);

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int responseCode = connection.getResponseCode();
            if (responseCode == 301 || responseCode == 302) {
                // redirected
                String newUrl = connection.getHeaderField("Location");
                if (newUrl != null) return downloadFile(newUrl, filePath);
            } else if (responseCode == connection.HTTP_OK) {
                try (InputStream inputStream = connection.getInputStream();
                        FileOutputStream outputStream = new FileOutputStream(filePath)) {
                    int bytesRead = -1;
                    byte[] buffer = new byte[8*1024];
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                if (verbose) System.out.println("File downloaded to " + filePath);
                success = true;

            } else {
                // Any other status, e.g. 404, writes nothing and returns false; the message
                // appears only when verbose is set.
                if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            }
            connection.disconnect();
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return success;
    }

    /**
     * Fetches only index 0 of routeXmlUrls, the ROUTE_BUS file, and ignores the success flag.
     */
    public void downloadBusRouteXml(String outputDir) {
        downloadInto(outputDir, routeXmlUrls[0]);
    }

    /**
     * The path is outputDir + "/" + file name, so the directory must already exist; downloadAllTo
     * creates it. The existing file is deleted first, so after a failed download no earlier copy
     * remains at that path. This progress line prints even when verbose is false.
     */
    public boolean downloadInto(String outputDir, String url) {
        String fileName = fileNameOf(url);
        System.out.println("Downloading " + fileName + " from " + url);
        String filePath = outputDir + "/" + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        return downloadFile(url, filePath);
    }

    /**
     * Setting the shared static outputDir means later calls on any instance also use dir. mkdir
     * creates only the last level, so the parent of dir must exist for files to be written.
     */
    public void downloadAllTo(String dir) {
        outputDir = dir;
        File outputDirF = new File(outputDir);
        if (!outputDirF.exists()) {
            outputDirF.mkdir();
        }
        System.out.println("Downloading XML Files");
        // The message depends on the flag from downloadAll, which is false if any single file
        // failed.
        if (downloadAll())
            System.out.println("All HKBus Data are downloaded and processed into " + outputDir);
        else
            System.out.println("Some HKBus Data could not be downloaded into " + outputDir);
    }
}
