package com.calretro.busquerysystemsyd;

/** Settings of the settings screen that the server config sets (the screen is not part of this code). */
public class SettingActivity {
	public static String useMergedDiffZipDB = null;

	public static void setUseMergedDiffZipDB(String s) {
		useMergedDiffZipDB = s;
	}
}
