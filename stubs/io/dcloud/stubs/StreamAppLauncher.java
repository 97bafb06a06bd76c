package io.dcloud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import io.dcloud.RInformation;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.AppInfoNode;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.streamdownload.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start of the program: does the host's part for StreamAppMainActivity under Robolectric.
 * It starts the server stand-in, creates DownloadService and registers its binder for
 * bindService, starts the launcher from an intent, lets the main looper run while downloads
 * finish, starts the WebAppActivity runs the app asks for, and prints what the screen shows.
 * Run: mvn -q test -Dtest=StreamAppLauncher [-Dappid=ID | -Dlink=streamapp://s/ID/path?q]
 * [-Dtap=ID] [-Dstar=ID] [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class StreamAppLauncher {
	/** The WebAppActivity runs started so far, in order. */
	public static final List<WebAppActivity> webApps = new ArrayList<WebAppActivity>();
	private static ActivityController<StreamAppMainActivity> sLauncher;

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (System.getProperty("link") != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
		}
		if (System.getProperty("appid") != null) {
			intent.putExtra("appid", System.getProperty("appid"));
		}
		final StreamAppMainActivity activity = launch(intent);
		long seconds = Long.parseLong(System.getProperty("seconds", "4"));
		runFor(seconds * 1000);
		for (String action : new String[] {"tap", "star"}) {
			String appid = System.getProperty(action);
			if (appid != null && !activity.isFinishing()) {
				System.out.println("> " + action + " " + appid);
				View row = row(activity, appid);
				row.findViewById(action.equals("tap") ? RInformation.STREAMAPP_LIST_ITEM_LEFTPART
						: RInformation.STREAMAPP_LIST_ITEM_STOREUP).performClick();
				runFor(seconds * 1000);
			}
		}
		printScreen(activity);
	}

	/**
	 * Starts the server stand-in and the launcher from intent, as the host does; the screen of
	 * an earlier launch is closed first.
	 */
	public static StreamAppMainActivity launch(Intent intent) throws Exception {
		StubServer.start();
		webApps.clear();
		close();
		Application app = RuntimeEnvironment.getApplication();
		Intent service = new Intent(app, DownloadService.class);
		DownloadService downloadService = Robolectric.buildService(DownloadService.class, service).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				downloadService.onBind(service));
		intent.setComponent(new ComponentName(app, StreamAppMainActivity.class));
		sLauncher = Robolectric.buildActivity(StreamAppMainActivity.class, intent).setup();
		startRequestedActivities();
		return sLauncher.get();
	}

	/** Closes the screen of an earlier launch, as the system does when the user leaves it. */
	public static void close() {
		if (sLauncher != null && sLauncher.get().getApplication() == RuntimeEnvironment.getApplication()) {
			sLauncher.pause().stop().destroy();
		}
		sLauncher = null;
	}

	/**
	 * Lets the main looper and the downloads run until done answers true; false on time-out. As
	 * the system does, the activities asked for start before the looper runs on.
	 */
	public static boolean runUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			startRequestedActivities();
			if (done.call()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	public static void runFor(long ms) throws Exception {
		runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, ms);
	}

	/** Starts each WebAppActivity the app asked for, in the order asked, as the system would. */
	public static void startRequestedActivities() {
		List<Intent> started = new ArrayList<Intent>();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			started.add(0, next);
		}
		for (Intent intent : started) {
			System.out.println("started " + intent.getComponent() + " " + intent.getExtras() + " data=" + intent.getData());
			if (intent.getComponent() != null
					&& WebAppActivity.class.getName().equals(intent.getComponent().getClassName())) {
				webApps.add(Robolectric.buildActivity(WebAppActivity.class, intent).setup().get());
			}
		}
	}

	/** The list row of appid, bound by the launcher's own adapter. */
	public static View row(StreamAppMainActivity activity, String appid) {
		ListView list = activity.mApplicationList;
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (appid.equals(StreamAppManager.getInstance().getAppIDByIndex(i))) {
				return adapter.getView(i, null, list);
			}
		}
		throw new IllegalArgumentException("no row for " + appid);
	}

	private static void printScreen(StreamAppMainActivity activity) {
		System.out.println("== StreamAppMainActivity" + (activity.isFinishing() ? " (finished)" : ""));
		Adapter adapter = activity.mApplicationList == null ? null : activity.mApplicationList.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, activity.mApplicationList);
			AppInfoNode node = StreamAppManager.getInstance().getAppInfoByAppid(StreamAppManager.getInstance().getAppIDByIndex(i));
			System.out.println("  [" + (node.bIsStoreUp ? "*" : " ") + "] "
					+ ((TextView) row.findViewById(RInformation.STREAMAPP_LIST_ITEM_APPTITLE)).getText() + " - "
					+ ((TextView) row.findViewById(RInformation.STREAMAPP_LIST_ITEM_APPSUMMARY)).getText());
		}
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing()) {
			System.out.println("== dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != alert && dialog.isShowing()) {
			System.out.println("== dialog: " + texts(dialog.getWindow().getDecorView()));
		}
		for (WebAppActivity webApp : webApps) {
			System.out.println("== WebAppActivity" + (webApp.isFinishing() ? " (finished)" : "") + ": "
					+ texts(webApp.getWindow().getDecorView()));
		}
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}
}
