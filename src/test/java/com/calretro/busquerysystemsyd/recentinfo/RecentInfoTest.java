package com.calretro.busquerysystemsyd.recentinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsyd.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class RecentInfoTest {

	/** Every saved setting of recentinfo: one file each under Config.rootPath, read back, then deleted. */
	@Test
	public void settingsAreSavedReadBackAndDeletedUnderRootPath() throws Exception {
		File root = Files.createTempDirectory("recentinfo").toFile();
		Config.rootPath = root.getPath();
		Map<Method, Callable<Object>> writerToReader = new LinkedHashMap<Method, Callable<Object>>();
		ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
		for (String f : new File("src/main/java/com/calretro/busquerysystemsyd/recentinfo").list()) {
			Class<?> c = Class.forName("com.calretro.busquerysystemsyd.recentinfo." + f.replace(".java", ""));
			try {
				c.getMethod("resetfile").invoke(null);
			} catch (NoSuchMethodException e) {
				continue; // only a default from the server config, nothing saved
			}
			classes.add(c);
			for (Method w : c.getMethods()) {
				String name = w.getName();
				if (name.startsWith("write") && Modifier.isStatic(w.getModifiers()) && w.getParameterTypes().length == 1
						&& w.getParameterTypes()[0] == String.class) {
					String suffix = name.substring(5);
					writerToReader.put(w, reader(c, c.getName().endsWith("RecentMode") && suffix.equals("TestingServer")
							? "getTestingServer" : "read" + suffix));
				}
			}
		}
		for (Method w : writerToReader.keySet()) {
			w.invoke(null, w.getDeclaringClass().getSimpleName() + w.getName());
		}
		ArrayList<String> queries = RecentSearchStop.readRecentQuery();
		for (int i = 1; i <= 11; i++) {
			RecentSearchStop.addRecentQuery(queries, "stop" + i);
		}
		// one file per setting: none is shared
		assertEquals(writerToReader.size() + 1, root.list().length);
		for (Map.Entry<Method, Callable<Object>> e : writerToReader.entrySet()) {
			assertEquals(e.getKey().getDeclaringClass().getSimpleName() + e.getKey().getName(), e.getValue().call());
		}
		assertArrayEquals(new String[] {"stop11", "stop10", "stop9", "stop8", "stop7", "stop6", "stop5", "stop4", "stop3", "stop2"},
				RecentSearchStop.readRecentQuery().toArray());
		FileUtil.writeLine(RecentMode.recentLanguageFile, new String[] {"1"});
		assertTrue(RecentMode.isTestingMode());

		for (Class<?> c : classes) {
			c.getMethod("deleteSettingFile").invoke(null);
		}
		assertEquals(0, root.list().length);
		for (Map.Entry<Method, Callable<Object>> e : writerToReader.entrySet()) {
			assertNotEquals(e.getKey().getDeclaringClass().getSimpleName() + e.getKey().getName(), e.getValue().call());
		}
		root.delete();
	}

	/** The class's reader of that name, or, for a setting that is only written, the first line of its file. */
	static Callable<Object> reader(Class<?> c, String name) throws Exception {
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name)) {
				return () -> m.invoke(null);
			}
		}
		return () -> {
			String[] lines = FileUtil.readLine((String) c.getField("recentLanguageFile").get(null));
			return lines == null ? null : lines[0];
		};
	}
}
