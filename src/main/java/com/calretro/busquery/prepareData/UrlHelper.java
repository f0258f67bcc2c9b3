package com.calretro.busquery.prepareData;

/**
 * The scheme put in front of every outside host. 0 gives "http://", 1 gives "https://".
 * <p>
 * The system property busquery.stub (for example http://127.0.0.1:8900/) points every outside
 * host at a stand-in on this machine: the scheme is then that address, so the host becomes the
 * first part of the path. It is read when a URL is built, and the classes that build their URLs
 * in static fields read it when they load, so it must be set before they are used.
 */
public class UrlHelper {
	public static final String STUB_PROPERTY = "busquery.stub";

	public static String getScheme(int secure) {
		String stub = System.getProperty(STUB_PROPERTY);
		if (stub != null && stub.length() > 0) {
			return stub.endsWith("/") ? stub : stub + "/";
		}
		return secure == 1 ? "https://" : "http://";
	}

	public static String scheme(int secure) {
		return getScheme(secure);
	}

	public static String getUrlPrefix(int secure) {
		return getScheme(secure);
	}

	/**
	 * The project's service host with no scheme (the caller adds "http://"): the current server of
	 * the list that the server config hands in (Cc, "ddlist"), in its placeholder form without the
	 * https mark; "" while there is none. With busquery.stub set, the stand-in's host:port, so the
	 * service's path arrives at the stand-in as its first part.
	 */
	public static String getServiceHost() {
		String stub = System.getProperty(STUB_PROPERTY);
		if (stub != null && stub.length() > 0) {
			return stub.replaceFirst("^[a-zA-Z]+://", "").replaceAll("/+$", "");
		}
		java.util.ArrayList<String> hosts = Cc.hosts;
		if (hosts.isEmpty()) {
			return "";
		}
		String host = hosts.get(Cc.svr % hosts.size());
		return host.startsWith("s^") ? host.substring(2) : host;
	}
}
