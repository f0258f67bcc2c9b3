/*
 * Checks that FontUploader reads a console answer and acts on GetTpeNtpTrafficImageData.fontDir.
 * Answering "y" zips only the .ttf and .otf files into font/font.zip on the file server, and
 * answering "n" leaves the server's font/ listing as it was. fontDir is a static shared by other
 * code, so each test instance saves it before use and restore puts it back after every test.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calretro.busquery.Stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FontUploaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Read before any test changes the static, so restore can hand later tests the configured
	 * folder.
	 */
	private final String fontDir = GetTpeNtpTrafficImageData.fontDir;

	@BeforeClass
	public static void startStub() throws Exception {
		Stubs.start();
	}

	@After
	public void restore() {
		GetTpeNtpTrafficImageData.fontDir = fontDir;
	}

	/** A font of this machine, or some bytes when it has none. */
	static byte[] someFont() throws Exception {
		try (Stream<Path> fonts = Files.walk(Paths.get("/usr/share/fonts"))) {
			// The smallest .ttf is picked to keep the upload small. An empty stream gives an empty
			// Optional, and orElse(null) then leads to the fallback bytes.
			Path f = fonts.filter(p -> p.toString().endsWith(".ttf")).min((a, b) -> Long.compare(a.toFile().length(), b.toFile().length())).orElse(null);
			return f == null ? "font".getBytes() : Files.readAllBytes(f);
		} catch (java.io.IOException e) {
			return "font".getBytes();
		}
	}

	@Test
	public void yesUploadsTheTtfAndOtfFilesAsFontZipAndNoUploadsNothing() throws Exception {
		File dir = tmp.newFolder("font");
		byte[] font = someFont();
		Files.write(new File(dir, "a.ttf").toPath(), font);
		Files.write(new File(dir, "b.otf").toPath(), font);
		// A non-font file that must stay out of the zip.
		Files.write(new File(dir, "readme.txt").toPath(), "not a font".getBytes());
		GetTpeNtpTrafficImageData.fontDir = dir.getPath();
		// The font/ listing is taken before the "n" run so that answer can be shown to upload
		// nothing.
		String held = TrafficDataCollectorTest.fileServer("font/");

		TrafficDataCollectorTest.runMain(FontUploader::main, "n\n");
		assertEquals(held, TrafficDataCollectorTest.fileServer("font/"));

		TrafficDataCollectorTest.runMain(FontUploader::main, "y\n");
		TreeMap<String, byte[]> entries = new TreeMap<String, byte[]>();
		byte[] zip = GetTpeNtpTrafficImageData.get(GetTpeNtpTrafficImageData.fileServer() + "font/font.zip", null);
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), in.readAllBytes());
			}
		}
		// TreeMap keeps entry names sorted, so the expected listing is in order and has no
		// readme.txt.
		assertEquals("[a.ttf, b.otf]", entries.keySet().toString());
		assertArrayEquals(font, entries.get("b.otf"));
	}
}
