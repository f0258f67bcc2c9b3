package com.calretro.busquery.util;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * UTF-8 text file helpers. None of them throws: a missing or unreadable file reads as null.
 */
public class FileUtil {

	/** All lines of the file, or null when it is missing or unreadable. */
	public static String[] readLine(String path) {
		try {
			List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
			return lines.toArray(new String[0]);
		} catch (Exception e) {
			return null;
		}
	}

	/** Overwrites the file with one element per line. */
	public static void writeLine(String path, String[] lines) {
		writeFile(path, lines.length == 0 ? "" : String.join("\n", lines) + "\n");
	}

	/** The whole file in the given encoding, or null when it is missing. */
	public static String read(String path, String encoding) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), Charset.forName(encoding));
		} catch (Exception e) {
			return null;
		}
	}

	/** Overwrites the file with the text in UTF-8, creating its folder if needed. */
	public static void writeFile(String path, String content) {
		try {
			File f = new File(path);
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Deletes a file, or a whole folder tree when recursive is true. A missing path is no error. */
	public static boolean delete(String path, boolean recursive) {
		return delete(new File(path), recursive);
	}

	private static boolean delete(File f, boolean recursive) {
		File[] children = f.listFiles();
		if (recursive && children != null) {
			for (File c : children) {
				delete(c, true);
			}
		}
		return f.delete();
	}
}
