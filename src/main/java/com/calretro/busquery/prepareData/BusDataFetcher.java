package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class BusDataFetcher
{
	public static boolean debug;
	
	private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
	public static final String byteOrderMark = "\uFEFF";
	/**
	 * Matches one outbound row (class "ttego" plus digits): group 1 is the link text in the first
	 * cell, group 2 the content of the second cell. "." does not match line breaks, so a row split
	 * over several lines is not matched.
	 */
	static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	/**
	 * Same layout as routeRowPattern, for rows with class "tteback" plus digits.
	 */
	static Pattern backRowPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
	/**
	 * Captures the digits before 分, e.g. "12分" gives group 1 = "12".
	 */
	static Pattern minutesPattern = Pattern.compile("(\\d+)分");
	/**
	 * Lazy match, so each find stops at the nearest closing font tag and yields that element's
	 * inner text.
	 */
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

	public static HashMap resultCache = new HashMap();
	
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
	
	static Object cacheLock = new Object();
	static HashMap cacheTimes = new HashMap();
	static HashMap cache = new HashMap();
	static HashMap cacheTimestamps = new HashMap();
	static HashMap cacheData = new HashMap();
	/**
	 * 30000 ms is 30 seconds.
	 */
	static int timeoutMillis = 30000;
	/**
	 * Codes here are separated by "@", while supportedCityCodes uses ",", so any lookup must split
	 * each string on its own separator.
	 */
	static String cacheCityCodes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";
	public static HashMap routeStopCache = new HashMap();
	public static String token = null;
	public static Long lastRequestTime = null;
	public static Object lock2 = new Object();
	public static boolean printEnabled = true;
	public static HashMap estimateCache = new HashMap();
	public static ArrayList cachedRoutes = null;
	public static Long cacheTime = null;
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
		try
		{
			String prefix = key + segment + "#";
			// Every entry is decoded again on each call. The first entry that has the prefix and
			// enough fields wins.
			for (int i = 0; i < lookupEntries.length; i++)
			{
				String decoded = Decoder.decode(lookupEntries[i]);
				if (decoded.startsWith(prefix))
				{
					// idx 0 is the text right after "#".
					String rest = decoded.substring(prefix.length());
					// split drops trailing empty strings, so an empty last field counts as missing
					// and the search moves on.
					String[] parts = rest.split("@");
					// An entry with the prefix but too few fields is skipped rather than ending
					// the search.
					if (parts.length > idx)
						return parts[idx];
				}
			}
			return null;
		}
		catch (Exception ex)
		{
			// Any exception, including from Decoder.decode or a negative idx reaching parts[idx],
			// gives the same null as "not found".
			;
		}
		return null;
	}

	private String findValue(String url, String pattern, String defaultVal)
	{
		return requestWithCookies(url, pattern, defaultVal, null, false);
	}

	private String findValueAt(String url, String pattern, String defaultVal, int connTimeout)
	{
		// Uses index 0 and group 1; findValueAtOffset fixes only the group, and findValueAtIndex
		// passes both through.
		return requestWithRetry(url, pattern, defaultVal, null, false, connTimeout, 0, 1);
	}

	private String findValueAtOffset(String url, String pattern, String defaultVal, int connTimeout, int index)
	{
		return requestWithRetry(url, pattern, defaultVal, null, false, connTimeout, index, 1);
	}

	private String findValueAtIndex(String url, String pattern, String defaultVal, int connTimeout, int index, int group)
	{
		return requestWithRetry(url, pattern, defaultVal, null, false, connTimeout, index, group);
	}
}
