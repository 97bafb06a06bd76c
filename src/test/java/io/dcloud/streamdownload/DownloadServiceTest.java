/*
 * Drives DownloadService through its AIDL interface, as a bound client does, against StubServer.
 * Every finished-task broadcast is recorded as "flag type=T status=S", so the tests can check the
 * order and outcome of stream downloads, single-file downloads and whole-package downloads.
 */
package io.dcloud.streamdownload;

import static io.dcloud.stubs.StreamAppLauncher.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.dcloud.common.util.TestUtil.PointTime;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The download service as the launcher binds it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	private final List<String> finished = Collections.synchronizedList(new ArrayList<String>());
	private Application app;
	private IDownloadService service;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		server.offline = false;
		app = RuntimeEnvironment.getApplication();
		DownloadService downloadService = Robolectric.buildService(DownloadService.class).create().get();
		// Stub.asInterface wraps the binder the service itself returns, so the calls reach the
		// service in-process without a real bind.
		service = IDownloadService.Stub.asInterface(downloadService.onBind(new Intent()));
		// The receiver listens only for the package name followed by CONTRACT_BROADCAST_ACTION. A
		// missing extra shows as -1.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished.add(intent.getStringExtra("flag") + " type=" + intent.getIntExtra("type", -1)
						+ " status=" + intent.getIntExtra("status", -1));
			}
		}, new IntentFilter(app.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION));
	}

	@Test
	public void streamDownloadTellsJsonThenMainPageThenCompletes() throws Exception {
		service.scheduleAppTask("notes");
		assertTrue(runUntil(() -> finished.contains("appstream type=4 status=1"), 10000));
		// The json task (type 2) must finish before the main page task (type 4), and no other
		// broadcast may come before that.
		assertEquals(List.of("appstreamjson type=2 status=1", "appstream type=4 status=1"), finished);
		assertTrue(new File(AppidUtils.getWWWFilePathByAppid("notes"), "manifest.json").exists());
		assertTrue(PointTime.hasStreamAppStatus(app, "notes", "installed"));

		String appPath = AppidUtils.getAppFilePathByAppid("notes");
		// The rest of the app keeps downloading after the main page is reported, so the test waits
		// for the completion marker before checking about.html.
		assertTrue(runUntil(() -> StorageUtils.checkDirResourceComplete(appPath), 10000));
		assertTrue(new File(appPath, "www/about.html").exists());
		assertTrue(PointTime.hasStreamAppStatus(app, "notes", "download_completed"));
		service.scheduleAppTask("notes");
		// Scheduling an app that is already complete gives a type 5 broadcast.
		assertTrue(runUntil(() -> finished.contains("appstream type=5 status=1"), 5000));
	}

	@Test
	public void failedDownloadsEndInTheFailStatus() throws Exception {
		service.scheduleAppTask("no-such-app");
		service.addSimpleFileTask("http://service.example/resource/icon?appid=no-such-app", 1,
				AppidUtils.getAppFilePathByAppid("x") + "/icon.png", "icon");
		// StubServer has no unknown-app resources and answers 404, so both tasks end with status
		// 2. Their order is not checked. The simple-file task reports type 0 although 1 was passed
		// in.
		assertTrue(runUntil(() -> finished.size() == 2, 10000));
		assertTrue(finished.contains("appstreamjson type=2 status=2"));
		assertTrue(finished.contains("icon type=0 status=2"));
	}

	@Test
	public void wholePackageIsUnpackedIntoWww() throws Exception {
		// The flag passed here comes back in the broadcast with type 1. The package is unpacked
		// into www, and the completion marker is set.
		service.addWgtFileTask("calc", "http://service.example/resource/wgt?appid=calc", 0, "StreamAppUpdata");
		assertTrue(runUntil(() -> finished.contains("StreamAppUpdata type=1 status=1"), 10000));
		assertTrue(new File(AppidUtils.getWWWFilePathByAppid("calc"), "about.html").exists());
		assertTrue(StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid("calc")));
	}
}
