/*
 * Drives StreamAppMainActivity under Robolectric against a StubServer, covering the app list,
 * taps, the star, starts by appid or link, failed downloads, dialogs, the back key and start
 * counts. Each test opens the list or an intent through StreamAppLauncher.launch, then clicks
 * rows, presses dialog buttons or switches server.offline. It polls with runUntil for work that
 * finishes off the main thread. idle starts the activities the code asked for and drains the main
 * looper, so a click's effects are in place before the next assertion. Results are read from files
 * under the stream app root path, the started WebAppActivity intents, recorded broadcasts and
 * PointTime data.
 */
package io.dcloud.appstream;

import static io.dcloud.stubs.StreamAppLauncher.close;
import static io.dcloud.stubs.StreamAppLauncher.launch;
import static io.dcloud.stubs.StreamAppLauncher.row;
import static io.dcloud.stubs.StreamAppLauncher.runFor;
import static io.dcloud.stubs.StreamAppLauncher.runUntil;
import static io.dcloud.stubs.StreamAppLauncher.startRequestedActivities;
import static io.dcloud.stubs.StreamAppLauncher.webApps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.dcloud.RInformation;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TestUtil.PointTime;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.stubs.StubServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The launcher's jobs, each through StreamAppMainActivity as the launcher joins it. */
@RunWith(RobolectricTestRunner.class)
public class StreamAppJobsTest {
	private Application app;
	/**
	 * Tests set offline to drive the download failure paths and clear it again before they retry.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = StubServer.start();
		// Every test starts with the server online.
		server.offline = false;
		// a new process: the static state onDestroy would have reset
		StreamAppMainActivity.bHasAppList = true;
		StreamAppManager.mCurrentStartAppid = null;
	}

	private StreamAppMainActivity listScreen() throws Exception {
		StreamAppMainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		// The list counts as ready only once the manager holds all three apps the stub serves.
		// runUntil returns false after 10 s, which fails the assertTrue.
		assertTrue(runUntil(() -> StreamAppManager.getInstance().getAllApplicationCount() == 3, 10000));
		return activity;
	}

	private static Intent withAppid(String appid) {
		// The appid extra makes the launcher start that one app rather than only show the list.
		return new Intent(Intent.ACTION_MAIN).putExtra("appid", appid);
	}

	private static void click(StreamAppMainActivity activity, String appid, int part) {
		// part chooses the view of the row to click: the left part starts the app, and the star
		// stores or unstores it.
		row(activity, appid).findViewById(part).performClick();
		idle();
	}

	/** Starts the activities asked for, as the system would, then runs what the main looper has queued. */
	private static void idle() {
		// Activities are started on both sides of the looper run, because queued work can ask for
		// further activities that the first pass did not see.
		startRequestedActivities();
		shadowOf(Looper.getMainLooper()).idle();
		startRequestedActivities();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static boolean complete(String appid) {
		// Reads the same flag file that StorageUtils keeps in an app's folder.
		return StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid));
	}

	private static void awaitComplete(String appid) throws Exception {
		assertTrue(runUntil(() -> complete(appid), 10000));
	}

	private static JSONObject savedApp(String appid) throws Exception {
		File info = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "streamAppList.info");
		// the launcher's timer truncates the file before it writes it: read again until the text parses
		for (long deadline = System.currentTimeMillis() + 3000; ; Thread.sleep(20)) {
			try {
				// Only the saved object of one appid is returned. getJSONObject also throws when
				// that appid is not written yet, so that case is retried too.
				return new JSONObject(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8)).getJSONObject(appid);
			} catch (JSONException notWrittenYet) {
				// After the 3 s deadline the last parse error is rethrown, so a file that never
				// parses fails the test instead of looping forever.
				if (System.currentTimeMillis() > deadline) {
					throw notWrittenYet;
				}
			}
		}
	}

	/**
	 * With true, collects the starts flagged as showing the stream splash; with false, the others.
	 * A missing extra counts as false.
	 */
	private static List<String> startedAppids(boolean splash) {
		List<String> appids = new ArrayList<String>();
		for (io.dcloud.WebAppActivity webApp : webApps) {
			if (webApp.getIntent().getBooleanExtra("has_stream_splash", false) == splash) {
				appids.add(webApp.getIntent().getStringExtra("appid"));
			}
		}
		return appids;
	}

	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Keeps the last matching broadcast, so after a second click the newest shortcut
			// intent is checked. The result is null when none matched.
			last = action.equals(intent.getAction()) ? intent : last;
		}
		return last;
	}

	private static AlertDialog shownAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as none, so runUntil polls wait for one that is actually
		// showing.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void listShowsTheServersAppsWithTheirIcons() throws Exception {
		StreamAppMainActivity activity = listScreen();
		String[] names = {"Calculator", "Notes", "Weather"};
		for (int i = 0; i < names.length; i++) {
			// Rows are built from the adapter by position, so the test checks both the titles and
			// their order.
			View row = activity.mApplicationList.getAdapter().getView(i, null, activity.mApplicationList);
			assertEquals(names[i], ((TextView) row.findViewById(RInformation.STREAMAPP_LIST_ITEM_APPTITLE)).getText());
		}
		assertEquals("Shows the forecast for today", ((TextView) row(activity, "weather")
				.findViewById(RInformation.STREAMAPP_LIST_ITEM_APPSUMMARY)).getText());
		// Icons download in the background, so the check polls until both paths are known.
		assertTrue(runUntil(() -> StreamAppManager.getAppIconByAppid("notes") != null
				&& StreamAppManager.getAppIconByAppid("calc") != null, 10000));
		// the appid of a finished icon download is read from its url
		assertEquals("notes", activity.GetAppidFromeURL("http://service.example/resource/icon?appid=notes"));
		// A url whose query is empty gives null, not an empty appid.
		assertNull(activity.GetAppidFromeURL("http://service.example/resource/icon?"));
	}

	@Test
	public void tapShowsSplashDownloadsAndStartsTheApp() throws Exception {
		StreamAppMainActivity activity = listScreen();
		click(activity, "notes", RInformation.STREAMAPP_LIST_ITEM_LEFTPART);
		// The splash start happens right after the tap and its idle, before any download has
		// finished.
		assertEquals(List.of("notes"), startedAppids(true));
		assertTrue(runUntil(() -> startedAppids(false).contains("notes"), 10000));
		// The newest web app is the real start. Its intent carries the display name and the stream
		// app flag.
		Intent start = webApps.get(webApps.size() - 1).getIntent();
		assertEquals("Notes", start.getStringExtra("name"));
		assertTrue(start.getBooleanExtra("is_stream_app", false));
		assertTrue(StreamAppUtil.checkAppisInstalledByID("notes"));
		assertEquals(3, savedApp("notes").getInt("InstallState"));
		// The real start does not wait for every resource, so the complete flag is awaited on its
		// own.
		awaitComplete("notes");
	}

	@Test
	public void onWifiASmallAppComesAsOnePackageAndAFailureAsksToRetry() throws Exception {
		// An active Wi-Fi connection lets NetworkUtils.getDownloadType choose the whole package
		// for a small app.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		StreamAppMainActivity activity = listScreen();
		// Going offline before the tap makes the package download fail.
		server.offline = true;
		click(activity, "calc", RInformation.STREAMAPP_LIST_ITEM_LEFTPART);
		// the launcher's own failure dialog, not the self-update dialog that may show as well
		assertTrue(runUntil(() -> activity.mErrorAlert != null && activity.mErrorAlert.isShowing(), 8000));
		server.offline = false;
		// The positive button retries, now with the server back online.
		press(activity.mErrorAlert, AlertDialog.BUTTON_POSITIVE);
		assertTrue(runUntil(() -> startedAppids(false).contains("calc"), 10000));
		assertTrue(complete("calc"));
		// The package puts the pages under www and leaves no appstream.json in the app folder, the
		// file the page-by-page path reads first.
		assertTrue(new File(AppidUtils.getWWWFilePathByAppid("calc"), "about.html").exists());
		assertFalse(new File(AppidUtils.getAppFilePathByAppid("calc"), "appstream.json").exists());
	}

	@Test
	public void installedAppStartsAtOnceOrIsDownloadedAgainAfterASmartUpdate() throws Exception {
		StreamAppMainActivity activity = listScreen();
		click(activity, "notes", RInformation.STREAMAPP_LIST_ITEM_LEFTPART);
		// The first tap installs notes; the test waits for both the real start and the complete
		// flag.
		assertTrue(runUntil(() -> startedAppids(false).contains("notes") && complete("notes"), 10000));
		// Clearing webApps leaves only the starts caused by the next tap.
		webApps.clear();
		click(activity, "notes", RInformation.STREAMAPP_LIST_ITEM_LEFTPART);
		assertEquals(List.of("notes"), startedAppids(false));
		// An installed, complete app starts at once, with no splash start.
		assertTrue(startedAppids(true).isEmpty());

		// an incomplete app with an update flag is downloaded again
		String appPath = AppidUtils.getAppFilePathByAppid("notes");
		// Removing the flag and one page makes the app incomplete, so the download must bring
		// about.html back.
		new File(appPath, ".complete").delete();
		new File(appPath, "www/about.html").delete();
		// Sets the smart_update flag for notes; the tap must consume it, as the next line checks.
		PlatformUtil.setBundleData(PlatformUtil.getOrCreateBundle("smart_update"), "notes_need_update", "true|0|u|1|2");
		webApps.clear();
		click(activity, "notes", RInformation.STREAMAPP_LIST_ITEM_LEFTPART);
		assertNull(PlatformUtil.getBundleData("smart_update", "notes_need_update"));
		assertEquals(List.of("notes"), startedAppids(true));
		assertTrue(runUntil(() -> startedAppids(false).contains("notes"), 10000));
		awaitComplete("notes");
		assertTrue(new File(appPath, "www/about.html").exists());
	}

	@Test
	public void starStoresWithAShortcutAndUnstoresDeletingTheFiles() throws Exception {
		StreamAppMainActivity activity = listScreen();
		// Storing moves the app to the top of the list, broadcasts an install-shortcut intent and
		// downloads its files.
		click(activity, "weather", RInformation.STREAMAPP_LIST_ITEM_STOREUP);
		assertTrue(StreamAppManager.getInstance().getAppInfoByAppid("weather").bIsStoreUp);
		assertEquals("weather", StreamAppManager.getInstance().getAppIDByIndex(0));
		assertEquals("Weather", lastBroadcast("com.android.launcher.action.INSTALL_SHORTCUT")
				.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		awaitComplete("weather");
		// The saved file lags the in-memory flag, so it is polled.
		assertTrue(runUntil(() -> savedApp("weather").getBoolean("StoreUp"), 3000));

		click(activity, "weather", RInformation.STREAMAPP_LIST_ITEM_STOREUP);
		assertFalse(StreamAppManager.getInstance().getAppInfoByAppid("weather").bIsStoreUp);
		// Unstoring moves weather to index 2, the end of the three-app list, broadcasts the
		// uninstall intent and deletes the app's files.
		assertEquals("weather", StreamAppManager.getInstance().getAppIDByIndex(2));
		assertEquals("Weather", lastBroadcast("com.android.launcher.action.UNINSTALL_SHORTCUT")
				.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		File apps = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps");
		// Deletion is not done before the click returns, so the apps folder is polled until it is
		// empty.
		assertTrue(runUntil(() -> apps.list().length == 0, 3000));
		assertTrue(runUntil(() -> !savedApp("weather").getBoolean("StoreUp"), 3000));
	}

	@Test
	public void aStoredAppWhoseIconIsMissingKeepsItsStarAndStateOnTheNextStart() throws Exception {
		StreamAppMainActivity activity = listScreen();
		click(activity, "weather", RInformation.STREAMAPP_LIST_ITEM_STOREUP);
		awaitComplete("weather");
		// Both the star and the install state must reach the saved file before the screen closes.
		assertTrue(runUntil(() -> savedApp("weather").getBoolean("StoreUp") && savedApp("weather").getInt("InstallState") == 3, 3000));
		File icon = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "icons/weather.png");
		assertTrue(runUntil(icon::exists, 10000));
		// the screen saves its list as it closes, which would fetch a missing icon at once
		close();
		// The next start must cope with a stored app whose icon file is gone.
		icon.delete();

		StreamAppMainActivity again = listScreen();
		AppInfoNode weather = StreamAppManager.getInstance().getAppInfoByAppid("weather");
		assertTrue(weather.bIsStoreUp);
		// The restarted list keeps the star and install state read from the saved file, although
		// the icon is missing.
		assertEquals(3, weather.nInstallState);
		click(again, "weather", RInformation.STREAMAPP_LIST_ITEM_LEFTPART);
		assertEquals(List.of("weather"), startedAppids(false));
		assertTrue(startedAppids(true).isEmpty());
		// The tap starts weather directly without a splash, and the missing icon is fetched again.
		assertTrue(runUntil(icon::exists, 10000));
	}

	@Test
	public void startByAppidOrLink() throws Exception {
		// A manifest under www is enough for the launcher to start calc without a download.
		File manifest = new File(app.getFilesDir(), "streamapp/apps/calc/www/manifest.json");
		manifest.getParentFile().mkdirs();
		Files.write(manifest.toPath(), "{\"name\":\"Calculator\"}".getBytes(StandardCharsets.UTF_8));
		StreamAppMainActivity installed = launch(withAppid("calc"));
		// Started by appid, an installed app is launched directly and the launcher activity
		// finishes.
		assertTrue(installed.isFinishing());
		assertEquals(List.of("calc"), startedAppids(false));
		assertTrue(startedAppids(true).isEmpty());

		// The link carries the appid weather in its path and a query after it.
		StreamAppMainActivity linked = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("streamapp://s/weather/about.html?from=mail")));
		assertFalse(StreamAppMainActivity.bHasAppList);
		// A link start clears bHasAppList and leaves the list without an adapter.
		assertNull(linked.mApplicationList.getAdapter());
		assertEquals(List.of("weather"), startedAppids(true));
		assertTrue(runUntil(() -> linked.isFinishing() && startedAppids(false).contains("weather"), 10000));
		// Only the link's query, from=mail, is handed to the started web app, under the streamapp
		// scheme.
		assertEquals("streamapp://from=mail", webApps.get(1).getIntent().getDataString());
		awaitComplete("weather");
	}

	@Test
	public void anAppidSentToTheOpenListIsDownloadedAndStarted() throws Exception {
		StreamAppMainActivity list = listScreen();
		// An appid sent to a list that is already open takes the same path as a start by appid:
		// splash start, download, real start, and the list finishes.
		list.onNewIntent(withAppid("notes"));
		idle();
		assertEquals(List.of("notes"), startedAppids(true));
		assertTrue(runUntil(() -> list.isFinishing() && startedAppids(false).contains("notes"), 10000));
		awaitComplete("notes");
	}

	@Test
	public void failedDownloadRetriesThenAsksToRetryOrGiveUp() throws Exception {
		// Offline from the first request, so the start by appid fails.
		server.offline = true;
		StreamAppMainActivity first = launch(withAppid("calc"));
		// failures within 5 s are retried without a word
		assertFalse(runUntil(() -> shownAlert() != null, 2000));
		// Once the silent window ends, the retry dialog must show within 8 s.
		assertTrue(runUntil(() -> shownAlert() != null, 8000));
		server.offline = false;
		press(shownAlert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(runUntil(() -> first.isFinishing() && startedAppids(false).contains("calc"), 10000));
		awaitComplete("calc");

		// a failure once the app was installed asks at once; giving up closes and reports it
		server.offline = true;
		// PointTime data marks weather as installed, which selects the path that asks at once.
		PointTime.saveData(app, "weather", "installed", "true");
		// Clearing the recorded statistics leaves only this start's report to match.
		server.statistics.clear();
		StreamAppMainActivity second = launch(withAppid("weather"));
		// Here the dialog shows within 2 s, with no silent retries first.
		assertTrue(runUntil(() -> shownAlert() != null, 2000));
		server.offline = false;
		// The negative button gives up the start.
		press(shownAlert(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(second.isFinishing());
		// The report arrives after the activity finishes, so it is polled for up to 5 s.
		assertTrue(runUntil(() -> server.statistics.toString().contains("action=2&result=1"), 5000));
		assertTrue(startedAppids(false).isEmpty());
	}

	@Test
	public void launcherUpdateDialogCancelIsRemembered() throws Exception {
		listScreen();
		// The launcher's self-update dialog shows on its own once the list opens.
		assertTrue(runUntil(() -> shownAlert() != null, 5000));
		assertEquals("Faster start of stream apps", shadowOf(shownAlert()).getMessage());
		// For this dialog, the positive button is the one that records the offered version as the
		// last cancelled one in StreamappUpdata.info.
		press(shownAlert(), AlertDialog.BUTTON_POSITIVE);
		File info = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "StreamappUpdata.info");
		assertEquals("1.1.0", new JSONObject(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8))
				.getString(Streamapp_updataer.UPDATAINFO_LASTCANCELVERSION));

		// With the latest dialog reset, a second list start must show no dialog within 1.5 s,
		// since the cancelled version is not offered again.
		ShadowAlertDialog.reset();
		listScreen();
		runFor(1500);
		assertNull(shownAlert());
	}

	@Test
	public void backRemovesTheSplashOrFinishes() throws Exception {
		StreamAppMainActivity list = listScreen();
		// A splash view and a current appid are set by hand to make the activity look mid-start.
		FrameLayout splash = new FrameLayout(list);
		list.layout.addView(splash);
		list.mSplashrelateLayout = splash;
		StreamAppManager.mCurrentStartAppid = "notes";
		// Back with a splash open consumes the key, removes the splash and clears the current
		// appid, but keeps the list open.
		assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(splash.getParent());
		assertNull(StreamAppManager.mCurrentStartAppid);
		assertFalse(list.isFinishing());

		server.offline = true;
		// A launcher started for one appid finishes on back, here while its download cannot
		// succeed.
		StreamAppMainActivity single = launch(withAppid("notes"));
		single.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(single.isFinishing());
	}

	@Test
	public void startStatisticsCountStarts() throws Exception {
		StreamAppMainActivity activity = listScreen();
		click(activity, "notes", RInformation.STREAMAPP_LIST_ITEM_LEFTPART);
		// Each start from a tap adds one to the count kept in PointTime.
		assertEquals("1", PointTime.getData(activity, "notes", "stream_app_start_times"));
		click(activity, "notes", RInformation.STREAMAPP_LIST_ITEM_LEFTPART);
		assertEquals("2", PointTime.getData(activity, "notes", "stream_app_start_times"));
		// The completion point time is a number whose first digit is not zero.
		assertTrue(PointTime.getPointTime("stream_app_completed").toString().matches("[1-9].*"));

		PointTime.saveData(activity, "weather", "stream_app_start_times", "4");
		// A stored count of 4 becomes 5.
		activity.pointStreamApp("weather");
		assertEquals("5", PointTime.getData(activity, "weather", "stream_app_start_times"));
		PointTime.saveData(activity, "calc", "stream_app_start_times", "many");
		// A count that does not parse restarts at 1.
		activity.pointStreamApp("calc");
		assertEquals("1", PointTime.getData(activity, "calc", "stream_app_start_times"));
		// once downloaded, only a stored count goes on
		PointTime.saveData(activity, "done", "download_completed", "true");
		// done has no stored count, so none is written.
		activity.pointStreamApp("done");
		assertNull(PointTime.getData(activity, "done", "stream_app_start_times"));

		// With statistics off, pointStreamApp writes no count at all.
		BaseInfo.sStreamAppStatistic = false;
		activity.pointStreamApp("off");
		assertNull(PointTime.getData(activity, "off", "stream_app_start_times"));
		awaitComplete("notes");
	}

	@Test
	public void iconAndSplashFilesAndUpdateCheck() throws Exception {
		listScreen();
		assertTrue(runUntil(() -> StreamAppManager.getAppIconByAppid("calc") != null, 10000));
		File icon = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "new_icon.png");
		Files.write(icon.toPath(), new byte[] {1, 2, 3});
		// Saving an icon takes in the source file, which is gone afterwards. The stored copy keeps
		// its three bytes and becomes the app's sIconPath.
		StreamAppManager.savaAppIconFile("calc", icon.getPath());
		assertFalse(icon.exists());
		String saved = StreamAppManager.getAppIconByAppid("calc");
		assertEquals(3, new File(saved).length());
		assertEquals(saved, StreamAppManager.getInstance().getAppInfoByAppid("calc").sIconPath);

		File splash = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "new_splash.png");
		Files.write(splash.toPath(), new byte[] {4});
		// No splash is stored for calc until SaveAppSplashFiles puts one under splash/calc.png in
		// the root path; removeAppSplash clears it again.
		assertNull(StreamAppManager.getAppSplashByAppid("calc"));
		StreamAppManager.SaveAppSplashFiles("calc", splash.getPath());
		assertEquals(StringConst.STREAMAPP_KEY_ROOTPATH + "splash/calc.png", StreamAppManager.getAppSplashByAppid("calc"));
		StreamAppManager.removeAppSplash("calc");
		assertNull(StreamAppManager.getAppSplashByAppid("calc"));

		AppInfoNode calc = StreamAppManager.getInstance().getAppInfoByAppid("calc");
		// needUpdata tracks the local version against the listed one: once sLocalVersion equals
		// sVersion, no update is needed.
		assertTrue(StreamAppManager.getInstance().needUpdata("calc"));
		calc.sLocalVersion = calc.sVersion;
		assertFalse(StreamAppManager.getInstance().needUpdata("calc"));
	}
}
