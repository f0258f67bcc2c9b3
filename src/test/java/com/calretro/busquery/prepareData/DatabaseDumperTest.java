/*
 * Creates a two-row table in a local database over JDBC, then checks that
 * DatabaseDumper.dumpDatabase writes one timestamped SQL dump per table and zips it. It also
 * checks that a table that cannot be dumped leaves no zip file and keeps the zip path out of the
 * result. For a good run, the returned list is read by position: table name, dump path, zip path.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs the local MariaDB with the database and account that DatabaseDumper names (.ci/run makes them). */
public class DatabaseDumperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dumpsEachTableAndZipsTheDumps() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/sample_db", "sample_user", "YOUR_DB_PASSWORD");
				Statement st = conn.createStatement()) {
			// Dropping the table first lets the test run again on a database left from an earlier
			// run, where CREATE TABLE would fail on the existing table.
			st.execute("DROP TABLE IF EXISTS dump_route");
			st.execute("CREATE TABLE dump_route (route_id VARCHAR(16) PRIMARY KEY, name VARCHAR(32))");
			try (PreparedStatement insert = conn.prepareStatement("INSERT INTO dump_route VALUES (?, ?)")) {
				for (String[] row : new String[][] {{"tan1010", "0左"}, {"tan1020", "1路"}}) {
					insert.setString(1, row[0]);
					insert.setString(2, row[1]);
					insert.executeUpdate();
				}
			}
			// countRows gives the count as a String, so the expected value is "2" and not the
			// number 2.
			assertEquals("2", DatabaseDumper.countRows(conn, "dump_route"));
		}

		String root = tmp.getRoot().getPath();
		ArrayList<String> result = DatabaseDumper.dumpDatabase(root, "_x", new String[] {"dump_route"}, "db.zip");

		assertEquals(3, result.size());
		assertEquals("dump_route", result.get(0));
		// The dump name is the table, an underscore, a 14-digit stamp and the suffix passed in, so
		// "_x" gives dump_route_ followed by 14 digits and _x.sql.
		assertTrue(result.get(1).matches(".*/dump_route_\\d{14}_x\\.sql"));
		assertEquals(root + "/db.zip", result.get(2));
		try (ZipFile zip = new ZipFile(result.get(2))) {
			// Entries are stored under the bare file name that getFileName takes from the dump
			// path, not under the full path.
			ZipEntry entry = zip.getEntry(DatabaseDumper.getFileName(result.get(1)));
			String sql = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(sql, sql.contains("INSERT INTO `dump_route` VALUES"));
			// Both rows go into one multi-row INSERT, joined by CRLF line ends, with the non-ASCII
			// names read back as UTF-8.
			assertTrue(sql, sql.contains("('tan1010','0左'),\r\n('tan1020','1路');\r\n"));
			assertEquals(1, zip.size());
		}
	}

	@Test
	public void aFailedDumpIsNotZippedNorReported() {
		String root = tmp.getRoot().getPath();
		ArrayList<String> result = DatabaseDumper.dumpDatabase(root, "_x", new String[] {"no_such_table"}, "db.zip");
		assertFalse(result.toString(), result.contains(root + "/db.zip"));
		assertFalse(new File(root, "db.zip").exists());
	}
}
