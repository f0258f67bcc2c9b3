/*
 * Runs GtfsDownloader.downloadCity for several cities against the stub server. Downloaded files
 * are compared byte for byte with the stub's data through assertSameAs, which
 * BusDataDownloaderTest also uses. The cases cover a zipped feed unpacked into a folder named
 * after the city, a feed fetched file by file with one extra file saved under a new name, feeds
 * where only agency.txt is checked, a feed that fails, and an unknown city that returns true
 * without writing a zip.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.Stubs;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GtfsDownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startStub() throws Exception {
		Stubs.start();
	}

	@Test
	public void downloadsAndUnzipsACityFeed() throws Exception {
		String dir = tmp.getRoot().getPath();
		assertTrue(GtfsDownloader.downloadCity("miami", dir));
		assertTrue(new File(dir, "miami.zip").exists());
		assertSameAs("www.miamidade.gov/transit/googletransit/current/google_transit.zip/stop_times.txt", new File(dir, "miami/stop_times.txt"));
	}

	@Test
	public void prefixFormFetchesEveryGtfsFileAndTheNamedExtra() throws Exception {
		String dir = tmp.getRoot().getPath();
		assertTrue(GtfsDownloader.downloadCity("hongkong", dir));
		for (String name : GtfsDownloader.gtfsFileNames) {
			assertSameAs("static.data.gov.hk/td/pt-headway-tc/" + name, new File(dir, "hongkong/" + name));
		}
		// The English routes file is saved as routes_en.txt next to the set fetched from the other
		// prefix.
		assertSameAs("static.data.gov.hk/td/pt-headway-en/routes.txt", new File(dir, "hongkong/routes_en.txt"));
	}

	@Test
	public void headerFormAndFailures() throws Exception {
		String dir = tmp.getRoot().getPath();
		assertTrue(GtfsDownloader.downloadCity("sydney", dir));
		assertTrue(new File(dir, "sydney/agency.txt").exists());
		assertTrue(GtfsDownloader.downloadCity("washington", dir));
		assertTrue(new File(dir, "washington/agency.txt").exists());
		// a feed the host does not have fails after its two tries; an unknown city downloads nothing
		assertFalse(GtfsDownloader.downloadCity("paris", dir));
		// An unknown city counts as success with nothing downloaded, unlike a known city whose
		// download fails.
		assertTrue(GtfsDownloader.downloadCity("atlantis", dir));
		assertFalse(new File(dir, "atlantis.zip").exists());
	}

	static void assertSameAs(String stubFile, File downloaded) throws Exception {
		assertTrue(downloaded.getPath(), downloaded.exists());
		// The stubs/data path is relative to the working directory, so the test must run from the
		// project root.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/" + stubFile).toPath()), Files.readAllBytes(downloaded.toPath()));
	}
}
