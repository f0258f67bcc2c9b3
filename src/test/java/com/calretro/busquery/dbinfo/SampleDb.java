/*
 * Builds SQLite sample databases for tests and captures printed estimates. load deletes any
 * earlier file so each database starts from the schema, runs schema and data together, then passes
 * every path to ReadBusInfoDB.initialize in one call. printedEstimates swaps System.out for a
 * buffer and restores it in finally, so output returns to the console even when printing throws.
 */
package com.calretro.busquery.dbinfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Test helper: builds each sampledata/NAME.sql with the schema into the SQLite file
 * ${build.dir}/citydb/NAME and loads them all with ReadBusInfoDB.initialize(list, "Zh_tw").
 */
public class SampleDb {

	public static void load(String... names) throws Exception {
		File dir = new File(System.getProperty("build.dir", "target"), "citydb");
		dir.mkdirs();
		String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/dbinfo/schema.sql")), StandardCharsets.UTF_8);
		ArrayList<String> dbs = new ArrayList<String>();
		for (String name : names) {
			File db = new File(dir, name);
			db.delete();
			String data = new String(Files.readAllBytes(Paths.get("sampledata", name + ".sql")), StandardCharsets.UTF_8);
			try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
					Statement st = con.createStatement()) {
				// Schema and data go in one executeUpdate, joined by a newline, so the data
				// statements run after the table definitions.
				st.executeUpdate(schema + "\n" + data);
			}
			dbs.add(db.getPath());
		}
		ReadBusInfoDB.initialize(dbs, "Zh_tw");
	}

	/** What EstimateTimeInfo.printEstimateTime() prints. */
	public static String printedEstimates() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush and UTF-8 keep the Chinese stop names intact when the buffer is turned back
		// into a string.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			EstimateTimeInfo.printEstimateTime();
		} finally {
			System.setOut(old);
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
