/*
 * Starts MainActivity under Robolectric with city "syd" against the stub server's host server
 * handler, and checks what the start applies. The checks cover the event and upgrade text on
 * screen and the config keys that change static settings such as SHOWADS, downloadSourceType,
 * nextBusMinGap and tripUpdatesEnabled. They also cover a saved config used when no server
 * answers, the login and logout records in the server's log, and the fallback through the server
 * list. setUp resets those static settings, deletes the saved config and points the app at the
 * stub, so each test starts from the same state. start() pumps the main looper until
 * ShowEventAndMotcSourceType reports that it is initialized.
 */
package com.calretro.busquerysystemsyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calretro.busquery.Stubs;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.RealtimeFeed;
import com.calretro.busquerysystemsyd.recentinfo.RecentConfig;
import com.calretro.busquerysystemsyd.recentinfo.RecentMode;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start against the host server stand-in (stubs/handlers/HostServer.java, city "syd"). */
@RunWith(RobolectricTestRunner.class)
public class ShowEventAndMotcSourceTypeTest {
	/**
	 * This is the stub server's base URL. It ends in a slash, as the concatenation with
	 * "hostserver/" shows.
	 */
	String stub;

	@Before
	public void setUp() throws Exception {
		stub = Stubs.start();
		// The root folder is created once and then kept for later tests in the same JVM.
		if (Config.rootPath == null) {
			Config.rootPath = Files.createTempDirectory("busquery-app").toString();
		}
		Config.cityId.clear();
		Config.cityId.add("syd");
		// A fresh serial for each test lets the log checks match only this test's records, because
		// the server log keeps the records of earlier tests.
		Config.mSerialNo = "test" + System.nanoTime();
		Config.SHOWADS = true;
		Config.status = null;
		DownloadEstimateTime.downloadSourceType = 0;
		RealtimeFeed.tripUpdatesEnabled = true;
		// Deleting the saved config makes the app depend on the server's answer, unless a test
		// writes a saved config itself.
		new File(RecentConfig.recentLanguageFile).delete();
		// The testing server is written before the activity starts, so the first config request
		// goes to the stub.
		RecentMode.writeTestingServer(stub + "hostserver/");
	}

	static ActivityController<MainActivity> start() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// This polls for up to 200 rounds of 50 ms. Each round idles the main looper so that work
		// posted from the background can run.
		for (int i = 0; i < 200 && !ShowEventAndMotcSourceType.bInitialized; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ShowEventAndMotcSourceType.bInitialized);
		return c;
	}

	static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The log records the stand-in received, one a line. */
	String standInLog() throws Exception {
		try (InputStream in = new URL(stub + "hostserver/log").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void startShowsEventsAppliesConfigAndOffersUpgrade() throws Exception {
		MainActivity a = start().get();

		assertEquals(View.VISIBLE, a.findViewById(R.id.llTrafficAccident).getVisibility());
		String status = text(a, R.id.tvTrafficAccident);
		// The status line joins the upgrade notice, the testing server in use and the event text,
		// in that order.
		assertTrue(status, status.startsWith("App has new version!"));
		assertTrue(status, status.contains("testSvr:" + stub + "hostserver/"));
		assertTrue(status, status.endsWith("George St closed: routes 389 and 431 detour"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.llTrafficAccidentSrc).getVisibility());
		assertEquals("Sydney stand-in event", text(a, R.id.tvTrafficAccidentSrc));

		// Each expected value is the reverse of what setUp set, so these assertions show that the
		// server's config keys were applied.
		assertFalse(Config.SHOWADS);
		assertEquals(2, DownloadEstimateTime.downloadSourceType);
		assertEquals(3, Config.nextBusMinGap);
		assertFalse(RealtimeFeed.tripUpdatesEnabled);
		assertNotNull("every key applied", Config.status);
		assertEquals(View.GONE, a.findViewById(R.id.btnMainSubFuncMask).getVisibility());
		// The fetched config is saved, which is the file the cached-config test reads back.
		assertTrue(new JSONObject(RecentConfig.readRecentLanguage()).has("realtimeeventen"));
		assertTrue(standInLog().contains("serial=" + Config.mSerialNo + "&login=1&"));

		// Clicking the status must open the app's store page through an ACTION_VIEW intent.
		a.findViewById(R.id.tvTrafficAccident).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.calretro.busquerysystemsyd", store.getDataString());
	}

	/** The stand-in's store version 1.10 is newer than an installed 1.9. */
	@Test
	public void upgradeIsOfferedWhenAVersionPartHasMoreDigits() throws Exception {
		// A plain string comparison would rank "1.10" below "1.9", so this version makes the check
		// compare each part by number.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9";
		String status = text(start().get(), R.id.tvTrafficAccident);
		assertTrue(status, status.startsWith("App has new version!"));
	}

	@Test
	public void cachedConfigIsAppliedWhenTheServerDoesNotAnswer() throws Exception {
		String config = new String(Files.readAllBytes(Paths.get("stubs/data/hostserver/syd.json")), StandardCharsets.UTF_8);
		// The server's own config is saved first, so the same values can be expected without a
		// response.
		RecentConfig.writeRecentLanguage(new JSONObject(config).toString());
		// A port bound and then closed at the end of the try block has nothing listening on it, so
		// every request to it fails at once.
		try (ServerSocket closed = new ServerSocket(0)) {
			RecentMode.writeTestingServer("http://127.0.0.1:" + closed.getLocalPort() + "/hostserver/");
		}
		MainActivity a = start().get();

		assertFalse(Config.SHOWADS);
		assertEquals("Sydney stand-in event", text(a, R.id.tvTrafficAccidentSrc));
		assertTrue(text(a, R.id.tvTrafficAccident).endsWith("George St closed: routes 389 and 431 detour"));
	}

	@Test
	public void downloadConfigOnlyAppliesConfigWithoutScreen() throws Exception {
		// This runs without any activity, yet it still has to set bInitialized and apply the
		// config.
		new ShowEventAndMotcSourceType().downloadConfigOnly(RuntimeEnvironment.getApplication(), "en");

		assertTrue(ShowEventAndMotcSourceType.bInitialized);
		assertFalse(Config.SHOWADS);
		assertEquals(2, DownloadEstimateTime.downloadSourceType);
		// The expected record has empty db and sn values and pkg "Service".
		assertTrue(standInLog().contains("serial=" + Config.mSerialNo + "&login=1&db=&sn=&pkg=Service&"));
	}

	@Test
	public void leavingTheAppSendsALogoutRecord() throws Exception {
		ActivityController<MainActivity> c = start();
		c.get().finish();
		// The logout record is sent only after the activity is destroyed and may arrive later,
		// hence the polling for up to 100 rounds of 50 ms.
		c.pause().stop().destroy();
		String record = "serial=" + Config.mSerialNo + "&login=0&";
		for (int i = 0; i < 100 && !standInLog().contains(record); i++) {
			Thread.sleep(50);
		}
		assertTrue(standInLog().contains(record));
	}

	/** A new start without a testing server asks the server list that the last config saved. */
	@Test
	public void nextStartAsksTheSavedServerList() throws Exception {
		start();
		// With the hosts cleared and the testing server emptied, only the server list saved by the
		// first start can lead back to the stub.
		Cc.resetHosts(new String[0]); // as in a new process: only the saved list is left
		RecentMode.writeTestingServer("");
		Config.mSerialNo = "test" + System.nanoTime();
		start();
		assertTrue(standInLog().contains("serial=" + Config.mSerialNo + "&login=1&"));
	}

	/** Without a testing server, the server list is tried in turn until one answers with a config. */
	@Test
	public void serverListFallsBackToTheServerThatAnswers() throws Exception {
		RecentMode.writeTestingServer("");
		// The first entry gets no config, so the call has to go on to the second entry.
		Cc.resetHosts(new String[] {"nohostyy*", "hostserveryy*"});

		JSONObject json = Cc.getConfigAndWriteLogCorrectOne("syd", "1.0", Config.mSerialNo, 1, "", "", "pkg", false, "en", "", "");

		assertEquals("1", json.getString("shownextbus"));
		// getSvr reports the entry that answered, not the first one in the list.
		assertEquals("hostserveryy*", Cc.getSvr());
	}
}
