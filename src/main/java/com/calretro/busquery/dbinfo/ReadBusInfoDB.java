/*
 * Loads the route, stop and lookup tables of one or more SQLite files into static maps, which
 * ReadStopInfo and getRouteInfo then read. initialize must run first: it replaces every map with a
 * fresh one, then loads the files in sorted name order. A later file's route row with an id
 * already loaded overwrites the earlier one, while its stops are appended to that route's list. A
 * file that fails is only logged, and rows read from it before the failure stay.
 */
package com.calretro.busquery.dbinfo;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Loads the city databases (one SQLite file each, schema in resources dbinfo/schema.sql) into
 * static maps.
 */
public class ReadBusInfoDB {
	public static boolean enableLog = false;
	public static HashSet<String> allRouteIdList = new HashSet<String>();
	/** route id -> provider route id (route.ext_id) */
	public static HashMap<String, String> londonLaptIdStopId = new HashMap<String, String>();
	/** stop key -> station id (lookup map 'station') */
	public static HashMap<String, String> stopIdStationIdMap = new HashMap<String, String>();
	/** city codes whose stop ids are merged (lookup map 'mergedCity') */
	public static HashMap<String, String> mergeVisitToStopIdMap = new HashMap<String, String>();

	static HashMap<String, RouteInfo> routes = new HashMap<String, RouteInfo>();
	static HashMap<String, ArrayList<StopInfo>> stops = new HashMap<String, ArrayList<StopInfo>>();

	public static void log(String msg) {
		if (enableLog)
			System.out.println(msg);
	}

	public static void initialize(String db, String lang) {
		ArrayList<String> dbs = new ArrayList<String>();
		dbs.add(db);
		initialize(dbs, lang);
	}

	/** Loads every database of the list (a folder stands for all files in it), replacing the previous state. */
	public static synchronized void initialize(ArrayList dbs, String lang) {
		allRouteIdList = new HashSet<String>();
		londonLaptIdStopId = new HashMap<String, String>();
		stopIdStationIdMap = new HashMap<String, String>();
		mergeVisitToStopIdMap = new HashMap<String, String>();
		routes = new HashMap<String, RouteInfo>();
		stops = new HashMap<String, ArrayList<StopInfo>>();
		// A null lang or any casing of "Zh_tw" keeps the Chinese names; "en", for example, turns
		// to the English ones.
		boolean zh = lang == null || lang.equalsIgnoreCase("Zh_tw");
		for (Object o : dbs) {
			File f = new File((String) o);
			// Subfolders are not descended into; load logs and skips them because they are not
			// files.
			File[] files = f.isDirectory() ? f.listFiles() : new File[] { f };
			Arrays.sort(files);
			for (File file : files)
				load(file, zh);
		}
	}

	private static void load(File file, boolean zh) {
		if (!file.isFile()) {
			log("database not found: " + file);
			return;
		}
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
				Statement st = con.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT route_id, name, name_en, name_src, ext_id FROM route");
			while (rs.next()) {
				RouteInfo ri = new RouteInfo();
				ri.routeId = rs.getString(1);
				ri.name = pick(zh, rs.getString(2), rs.getString(3));
				ri.nameSrc = rs.getString(4);
				routes.put(ri.routeId, ri);
				allRouteIdList.add(ri.routeId);
				// Only routes with a non-null ext_id get an entry, so a missing key means no
				// provider id.
				if (rs.getString(5) != null)
					londonLaptIdStopId.put(ri.routeId, rs.getString(5));
			}
			// Sorting here groups each route's list by direction, then sequence, which is the
			// order ReadStopInfo hands on.
			rs = st.executeQuery("SELECT route_id, stop_id, go_back, seq_no, name, name_en, name_src, lat, lon"
					+ " FROM stop ORDER BY route_id, go_back, seq_no");
			while (rs.next()) {
				StopInfo si = new StopInfo();
				si.stopId = rs.getString(2);
				si.goBack = rs.getString(3);
				si.sequenceNo = rs.getInt(4);
				si.name = pick(zh, rs.getString(5), rs.getString(6));
				si.nameSrc = rs.getString(7);
				// getDouble gives 0 for SQL NULL, so getObject is checked first to keep a missing
				// coordinate null rather than 0.0.
				si.lat = rs.getObject(8) == null ? null : rs.getDouble(8);
				si.lon = rs.getObject(9) == null ? null : rs.getDouble(9);
				stops.computeIfAbsent(rs.getString(1), k -> new ArrayList<StopInfo>()).add(si);
			}
			rs = st.executeQuery("SELECT map, k, v FROM lookup");
			while (rs.next()) {
				// A mergedCity row with a null value is stored as "1", so every listed city maps
				// to a non-null value.
				if ("station".equals(rs.getString(1)))
					stopIdStationIdMap.put(rs.getString(2), rs.getString(3));
				else if ("mergedCity".equals(rs.getString(1)))
					mergeVisitToStopIdMap.put(rs.getString(2), rs.getString(3) == null ? "1" : rs.getString(3));
			}
		} catch (Exception e) {
			log("cannot read database " + file + ": " + e);
		}
	}

	private static String pick(boolean zh, String name, String nameEn) {
		// English is used only when it is asked for and present: zh false with nameEn null still
		// gives name.
		return zh || nameEn == null ? name : nameEn;
	}

	/** null for an unknown route id */
	public static RouteInfo getRouteInfo(String routeId) {
		return routes.get(routeId);
	}
}
