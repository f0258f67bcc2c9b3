package com.calretro.busquerysystemsyd;

import android.app.Activity;
import android.os.Bundle;

import java.util.Locale;

/**
 * The start screen: sets where the settings live and the city, shows the event bars and starts
 * the config load (ShowEventAndMotcSourceType), which calls back the three members below.
 */
public class MainActivity extends Activity {
	/** The kind of app sent to Cc.getRealTimeEvent: 0 is the bus app. */
	static final int APP_TYPE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Config.rootPath == null) {
			Config.rootPath = getFilesDir().getPath();
		}
		if (Config.cityId.isEmpty()) {
			Config.cityId.add("syd");
		}
		setContentView(R.layout.activity_main);
		ShowEventAndMotcSourceType se = new ShowEventAndMotcSourceType();
		se.mMainActivity = this;
		String language = Locale.getDefault().getLanguage().equals("zh") ? "Zh_tw" : "en";
		se.showEventAndSetDownloadSourceType(this, this, APP_TYPE, language);
	}

	/** Leaving the app sends the logout record, off the main thread, where the network may be used. */
	@Override
	protected void onDestroy() {
		if (isFinishing()) {
			new Thread(ShowEventAndMotcSourceType::logout).start();
		}
		super.onDestroy();
	}

	/** The app has no options menu, so there is no icon to change. */
	public static void changeMenuIcon() {
	}

	/** Reward ads may be offered in every city. */
	public static boolean supportedRewardAdsCity(String city) {
		return city != null && !city.isEmpty();
	}

	public void updateUI() {
		getWindow().getDecorView().invalidate();
	}
}
