package com.calretro.busquerysystemsyd;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/** The font faces the user can choose from, by number, and the defaults the server config sets. */
public class FontFace {
	static final Typeface[] FACES = { Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.SERIF, Typeface.MONOSPACE };
	public static int defaultFontFaceIndex = 0;
	public static String defaultFontName = null;

	public static void setDefaultFontFaceIndex(String s) {
		defaultFontFaceIndex = Integer.parseInt(s);
	}

	public static void setDefaultFontName(String s) {
		defaultFontName = s;
	}

	/** Draws the text in font face #index; a number without a face leaves the text as it is. */
	public static void setFont(Context c, TextView tv, int index) {
		if (index >= 0 && index < FACES.length) {
			tv.setTypeface(FACES[index]);
		}
	}
}
