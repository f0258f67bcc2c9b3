package com.calretro.busquerysystemsyd;

/** Texts for the route buttons, as the server config sends them ("routebuttontext"). */
public class Translation {
	public static String routeButtonText = null;

	public static void updateDict(String s) {
		routeButtonText = s;
	}
}
