package com.calretro.busquerysystemsyd;

import android.content.Context;

/**
 * Stand-in for the reward-ads dialog of a mobile ads service, which is not part of this project:
 * it shows no ad and initialises nothing. It keeps the switch the config sets.
 */
public class RewardAdsDialog {
	public static boolean enableRewardAds = false;

	public static void initialAds(Context c) {
	}
}
