/*
 * Points Config.rootPath at a fresh temporary folder, writes two language settings and a run of
 * recent stop queries, then reads everything back through the same helpers.
 */
package com.calretro.busquerysystemsyd.recentinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calretro.busquerysystemsyd.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class RecentInfoTest {

	/** Settings are saved under Config.rootPath and read back; the recent stops keep the ten newest, each once. */
	@Test
	public void settingsAreSavedAndReadBackUnderRootPath() throws Exception {
		File root = Files.createTempDirectory("recentinfo").toFile();
		Config.rootPath = root.getPath();
		// The resets come after rootPath is set, so they act on the temporary folder.
		RecentSayStopName.resetfile();
		RecentSortPlateNum.resetfile();
		RecentSearchStop.resetfile();
		RecentSayStopName.writeRecentLanguage("1");
		RecentSortPlateNum.writeRecentLanguage("0");
		ArrayList<String> queries = RecentSearchStop.readRecentQuery();
		for (int i = 1; i <= 11; i++) {
			RecentSearchStop.addRecentQuery(queries, "stop" + i);
		}
		// Adding stop5 again must not change the order: the expected array keeps stop5 in its
		// place, and stop1, the oldest of eleven, is gone.
		RecentSearchStop.addRecentQuery(queries, "stop5");

		assertEquals(3, root.list().length);
		assertEquals("1", RecentSayStopName.readRecentLanguage());
		assertEquals("0", RecentSortPlateNum.readRecentLanguage());
		assertArrayEquals(new String[] {"stop11", "stop10", "stop9", "stop8", "stop7", "stop6", "stop5", "stop4", "stop3", "stop2"},
				RecentSearchStop.readRecentQuery().toArray());
	}
}
