/*
 * Puts AdaptorStopScheduleChoiceOne rows into a measured ListView for types 1, 2 and 5, and checks
 * their texts and background colours. A colour is read from the top-left pixel of the row's
 * background bitmap.
 */
package com.calretro.busquerysystemsyd.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystemsyd.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptorStopScheduleChoiceOneTest {
	/**
	 * These are ARGB values as getPixel returns them, with the alpha byte in the top eight bits.
	 */
	static final int BLUE = 0xFFBBDEFB, PURPLE = 0xFFE1BEE7, RED = 0xFFFFCDD2;

	/** Rows of each type in a ListView: the texts, the sequence numbers, and the selected (purple) and go-back (red) rows. */
	@Test
	public void rowsOfEachTypeShowTextsAndColours() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(activity);
		activity.setContentView(list);
		// Each type gets a fresh adaptor over the same four stops, with row 0 selected and row 1
		// marked as go-back.
		for (int type : new int[] {1, 2, 5}) {
			AdaptorStopScheduleChoiceOne adaptor = new AdaptorStopScheduleChoiceOne(activity, activity,
					new ArrayList<String>(Arrays.asList("<b>Town Hall</b>", "Central", "Wynyard", "Circular QuayE")), "en");
			adaptor.setType(type);
			adaptor.setSelectedIndex(0);
			adaptor.setGoBackIndex(1);
			list.setAdapter(adaptor);
			// Without a measure and a layout pass, the ListView creates no child rows and
			// getChildCount stays 0.
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);

			assertEquals(4, list.getChildCount());
			assertEquals(PURPLE, colour(list.getChildAt(0)));
			assertEquals(RED, colour(list.getChildAt(1)));
			// Type 5 leaves unmarked rows without a background and shows the HTML tags removed
			// from the text.
			if (type == 5) {
				assertNull(list.getChildAt(2).findViewById(R.id.llAdaptorStopScheduleChoiceOne).getBackground());
				assertEquals("Town Hall", text(list.getChildAt(0), R.id.tvAdaptorStopScheduleChoiceOne));
			} else {
				assertEquals(BLUE, colour(list.getChildAt(2)));
				assertEquals("<b>Town Hall</b>", text(list.getChildAt(0), R.id.tvAdaptorStopScheduleChoiceOne));
			}
			// Type 2 shows "-" in the last row's text and the 1-based number "4" in its sequence
			// field.
			assertEquals(type == 2 ? "-" : "Circular QuayE", text(list.getChildAt(3), R.id.tvAdaptorStopScheduleChoiceOne));
			if (type == 2) {
				assertEquals("4", text(list.getChildAt(3), R.id.tvAdaptorStopScheduleChoiceOneSeq));
			}
		}
	}

	static int colour(View row) {
		Drawable d = row.findViewById(R.id.llAdaptorStopScheduleChoiceOne).getBackground();
		// The cast fails with a ClassCastException if the background is not a BitmapDrawable.
		return ((BitmapDrawable) d).getBitmap().getPixel(0, 0);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
