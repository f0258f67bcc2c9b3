package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.FileUtil;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Hong Kong's traffic snapshot cameras, from the Transport Department's camera lists. */
public class HkTrafficImageExporter {

	/**
	 * Writes path, one line per camera of the English list: key, district (Chinese), Chinese
	 * description, English description, latitude, longitude, image URL. The lists end each
	 * description with "[key]"; that is left out.
	 */
	public void exportCsv(String path) {
		Map<String, String[]> en = read("En"), tc = read("Tc");
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String[]> e : en.entrySet()) {
			String[] c = e.getValue(), t = tc.getOrDefault(e.getKey(), c);
			sb.append(GetTpeNtpTrafficImageData.csv(e.getKey(), t[0], t[1], c[1], c[2], c[3], c[4]));
		}
		FileUtil.writeFile(path, sb.toString());
	}

	/** key -> {district, description, latitude, longitude, url} of one language's list; empty when it cannot be had. */
	static Map<String, String[]> read(String lang) {
		Map<String, String[]> cams = new LinkedHashMap<String, String[]>();
		String xml = GetTpeNtpTrafficImageData.downloadHKTrafficFile(lang);
		if (xml == null) {
			return cams;
		}
		try {
			NodeList images = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getElementsByTagName("image");
			for (int i = 0; i < images.getLength(); i++) {
				Element im = (Element) images.item(i);
				cams.put(text(im, "key"), new String[] {text(im, "district"), text(im, "description").replaceAll("\\s*\\[[^\\]]*\\]$", ""),
						text(im, "latitude"), text(im, "longitude"), text(im, "url")});
			}
		} catch (Exception e) {
			System.out.println("HK camera list " + lang + ": " + e);
		}
		return cams;
	}

	private static String text(Element e, String tag) {
		NodeList n = e.getElementsByTagName(tag);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
	}
}
