/*
 * Checks BusDataDownloader against the stub server. A full run must write 17 files, each
 * byte-equal to the stub's copy. A single download that fails must return false and delete the
 * file already at its target. A run whose folder cannot be made must print the partial-failure
 * message and not the all-done one.
 */
package com.calretro.busquery.prepareData;

import static com.calretro.busquery.prepareData.GtfsDownloaderTest.assertSameAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.Stubs;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BusDataDownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startStub() throws Exception {
		Stubs.start();
	}

	@Test
	public void downloadsEveryModeStopsAndCompanyFile() throws Exception {
		File dir = new File(tmp.getRoot(), "HKBusDataXML");
		new BusDataDownloader().downloadAllTo(dir.getPath());

		String[] names = dir.list();
		// Five modes times three kinds gives 15 files, and COMPANY_CODE.xml and stops.txt make 17,
		// so any extra or missing file changes this count.
		assertEquals(17, names.length);
		for (String mode : new String[] {"BUS", "GMB", "FERRY", "PTRAM", "TRAM"}) {
			for (String kind : new String[] {"ROUTE", "RSTOP", "STOP"}) {
				assertSameAs("static.data.gov.hk/td/routes-fares-xml/" + kind + "_" + mode + ".xml", new File(dir, kind + "_" + mode + ".xml"));
			}
		}
		assertSameAs("static.data.gov.hk/td/routes-fares-xml/COMPANY_CODE.xml", new File(dir, "COMPANY_CODE.xml"));
		assertSameAs("static.data.gov.hk/td/pt-headway-en/stops.txt", new File(dir, "stops.txt"));
	}

	@Test
	public void aFailedFileLeavesNoOldCopyAndIsReported() throws Exception {
		BusDataDownloader downloader = new BusDataDownloader();
		File old = tmp.newFile("ROUTE_MTR.xml");
		// This download is expected to fail, and the next assertion shows that the empty file made
		// beforehand is deleted rather than kept as an old copy.
		assertFalse(downloader.downloadInto(tmp.getRoot().getPath(), UrlHelper.scheme(0) + "static.data.gov.hk/td/routes-fares-xml/ROUTE_MTR.xml"));
		assertFalse(old.exists());
		// downloadFile reports the failure as false, even when the target path names a file that
		// no longer exists.
		assertFalse(downloader.downloadFile(UrlHelper.scheme(0) + "static.data.gov.hk/td/none.xml", old.getPath()));

		// a folder that cannot be made: no file is written, and the run does not claim them all
		String console = TrafficDataCollectorTest.runMain(args -> downloader.downloadAllTo(tmp.getRoot() + "/none/HKBusDataXML"), "");
		assertTrue(console, console.contains("Some HKBus Data could not be downloaded into "));
		assertFalse(console, console.contains("All HKBus Data are downloaded"));
	}
}
