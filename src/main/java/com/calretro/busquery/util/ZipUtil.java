package com.calretro.busquery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/** Extracts every entry of the zip under destDir. Returns false when the zip cannot be read. */
	public static boolean unzip(String zipPath, String destDir) {
		File dest = new File(destDir);
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath))) {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File out = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					Files.copy(zin, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Writes the listed files into a new zip, each under its base name. */
	public static boolean zipFiles(ArrayList<String> files, String zipPath) {
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (String path : files) {
				File f = new File(path);
				zout.putNextEntry(new ZipEntry(f.getName()));
				try (InputStream in = new FileInputStream(f)) {
					in.transferTo(zout);
				}
				zout.closeEntry();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
