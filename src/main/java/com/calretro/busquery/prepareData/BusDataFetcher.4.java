package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class BusDataFetcher {

    public static boolean debug;
    public boolean running = false;

    public String lastMessage = "";

    public final static String byteOrderMark = "\uFEFF";


    public String requestWithRetry(String url, String authToken, String method, int connectTimeOut, int readTimeOut,int nTry,
                                       final String postData, boolean followRedirect, final String contentType, ArrayList<String> cookies) {
        // A null postData still forms a key, "url@null", so the same URL with and without a body
        // gets separate cache entries.
        String cacheKey = url + "@" + postData;

        // A cached body is returned before any network call or retry, so cached results never
        // expire here.
        String retStr = HttpCache.get(cacheKey);
        if(retStr!=null)
            return retStr;

        while (nTry > 0) {
            // The ID, from 0 to 9999, pairs this try's request line with its result or Failed
            // line. It is not guaranteed to be unique.
            int traceID = (int)( Math.random() * 10000.0);
            try {
                // Any occurrence of "https" anywhere in the URL selects the HttpsURLConnection
                // branch and its cast.
                boolean isHttps = url.contains("https");

                if (debug)
                    System.out.println("[BUS] Downloading ...." + url);

                ReadBusInfoDB.log("[HTTPPOST ID#"+traceID+"] "+url+" "+postData);

                URL urlObj = new URL(url);

                int responseCode = 0;

                byte[] postDataBytes = null;
                int postDataLength = 0;
                if(postData != null) {
                    // getBytes uses the platform default charset, and Content-Length counts those
                    // bytes, not characters.
                    postDataBytes = postData.getBytes();
                    postDataLength = postDataBytes.length;
                }

                boolean readit = false;
                HttpURLConnection connection = null;
                HttpsURLConnection sslconnection = null;

                if(!isHttps) {
                    connection = (HttpURLConnection) urlObj.openConnection();


                    connection.setRequestMethod(method);

                    connection.setConnectTimeout(connectTimeOut);
                    connection.setReadTimeout(readTimeOut); // set the TCP read timeout.
                    connection.setRequestProperty("accept", "application/json");
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setRequestProperty("charset", "utf-8");
                    connection.setRequestProperty("Accept-Encoding", "gzip");


                    // Only this plain HTTP branch applies the authToken headers.
                    if (authToken != null) {
                        applyHttpRequestHeaders(connection, authToken);
                    }

                    connection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36" );


                    // Each cookie gets a trailing ";", so ["a=1","b=2"] becomes "a=1;b=2;". If
                    // this fails, the request goes out without a Cookie header.
                    if(cookies != null) {
                        try {
                            StringBuilder csb = new StringBuilder();
                            for (String str : cookies) {
                                csb.append(str + ";");
                            }
                            connection.addRequestProperty("Cookie", csb.toString());
                        } catch (Exception e) {} // ignore
                    }


                    // setDoOutput must come before getOutputStream, and the body must be written
                    // before the response code is read.
                    if(postDataBytes!=null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Length", "" + postDataLength);
                        connection.getOutputStream().write(postDataBytes);
                    }

                    // getResponseCode sends the request. Any code other than 200, including other
                    // 2xx codes, counts as a failed try and leads to a retry.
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
                    // Only a Content-Encoding of exactly "gzip" is decompressed. Any other
                    // encoding is copied raw.
                    if (encoding != null && "gzip".equals(encoding)) {
                        zipStream = new GZIPInputStream(fileIn);
                    }


                    ByteArrayOutputStream bao = new ByteArrayOutputStream();


                    //write output to string

                        byte[] ret = new byte[8192];

                        if(zipStream!=null){
                            while (true) {
                                int r = zipStream.read(ret);
                                // read returns -1 at end of stream. Any result of zero or less
                                // ends the copy.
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

                    // The body is decoded as UTF-8 whatever charset the server declares.
                    retStr = new String(bufForStr,"UTF-8");


                    bao.close();
                    if(zipStream!=null)
                        zipStream.close();
                    fileIn.close();

                        // Only a body from a 200 reply is cached. Failed tries leave nothing in
                        // the cache.
                        HttpCache.put(cacheKey, retStr);

                    if (ReadBusInfoDB.enableLog) {
                        try {
                            // The log keeps at most the first 300 characters of the body.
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
                // Every exception is caught and printed, so any failure costs one try instead of
                // escaping the method.
                ex.printStackTrace();
            }

            // a non-200 reply or a failure before the body was read leaves retStr null and retries
            if (retStr != null)
                break;

            ReadBusInfoDB.log("[HTTPPOST ID#"+traceID+"] Failed");

            // With nTry at zero or below, the loop never runs, and a cache miss returns null
            // without a request.
            --nTry;
            if(debug)
                System.err.println("Retry downloading http, nTry=" + nTry);
        }
        // This is null when every try failed, or the body of the first successful try.
        return retStr;

    }


    public String requestWithCookies(String url, String authToken, String method, List cookies, boolean followRedirect, final int connectTimeOut, final int readTimeOut,int nTry) {
        return sendRequestWithCookies(url, authToken, method, cookies, followRedirect, connectTimeOut, readTimeOut, nTry, null);
    }





}
