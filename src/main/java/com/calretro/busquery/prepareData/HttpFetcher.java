package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * GET with retries for whole data files. A file whose name ends in ".gz" (or a gzip-encoded
 * reply) is inflated before it is returned.
 */
public class HttpFetcher {

	/** The body as UTF-8, or null when every try failed; headers as "Name::Value;Name::Value". */
	public String download(String url, String headers, int tries) {
		for (int i = 0; i < tries; i++) {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				for (String h : headers == null ? new String[0] : headers.split(";")) {
					String[] kv = h.split("::");
					if (kv.length == 2)
						con.setRequestProperty(kv[0], kv[1]);
				}
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
					continue;
				InputStream in = con.getInputStream();
				if (url.split("\\?")[0].endsWith(".gz") || "gzip".equals(con.getContentEncoding()))
					in = new GZIPInputStream(in);
				try (InputStream body = in) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					body.transferTo(out);
					return out.toString("UTF-8");
				}
			} catch (Exception e) {
			}
		}
		return null;
	}
}
