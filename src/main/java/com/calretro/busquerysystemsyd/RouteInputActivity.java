package com.calretro.busquerysystemsyd;

/** Settings of the route input screen that the server config sets (the screen is not part of this code). */
public class RouteInputActivity {
	/** Pattern of plate numbers typed in the route field. */
	public static String rePlateNum = null;
	public static String speechRecognitionHint = null;

	public static void setSpeechRecognitionHint(String s) {
		speechRecognitionHint = s;
	}
}
