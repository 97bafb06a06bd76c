/*
 * Runs WebAppActivity for an installed stream app and checks the smart update it starts. The
 * version check to StubServer leads to a pending-update record in the smart_update bundle store
 * and a dialog. The dialog's first button unpacks the new package into www and removes the
 * records; its second button leaves the record in place. A later failed download shows no new
 * dialog, and an app whose version is not older stores nothing.
 */
package io.dcloud.appstream;

import static io.dcloud.stubs.StreamAppLauncher.runFor;
import static io.dcloud.stubs.StreamAppLauncher.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import io.dcloud.RInformation;
import io.dcloud.WebAppActivity;
import io.dcloud.common.DHInterface.ISmartUpdate;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** WebAppSmartUpdater as the runtime stand-in starts it for a running stream app. */
@RunWith(RobolectricTestRunner.class)
public class WebAppSmartUpdaterTest {
	@Before
	public void setUp() throws Exception {
		// StubServer.start returns one server shared by every test in the JVM, and the failure
		// test leaves it offline, so each test resets the flag.
		StubServer.start().offline = false;
		DeviceInfo.initPath(RuntimeEnvironment.getApplication());
	}

	/** An installed, complete app of the given version, started as StreamAppManager starts it. */
	private static WebAppActivity run(String appid, String version) throws Exception {
		// The manifest name is set to the appid, and the version given here is what the update
		// check compares against.
		File manifest = new File(AppidUtils.getWWWFilePathByAppid(appid), "manifest.json");
		manifest.getParentFile().mkdirs();
		Files.write(manifest.toPath(), ("{\"name\":\"" + appid + "\",\"version\":\"" + version + "\"}")
				.getBytes(StandardCharsets.UTF_8));
		// The completion marker makes the app count as fully downloaded; AppStreamUtilsTest shows
		// it turning even unlisted pages into SUCCESS.
		StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appid));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebAppActivity.class)
				.putExtra("appid", appid).putExtra("is_stream_app", true).putExtra("has_stream_splash", false);
		return Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
	}

	@Test
	public void newerServerVersionIsDownloadedAndAppliedOnRestart() throws Exception {
		run("notes", "1.0.0");
		assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
		// The record joins its fields with "|": a true flag, 0, the package address, then the old
		// and the new version.
		assertEquals("true|0|http://stream.example/resource/wgt?appid=notes|1.0.0|1.2.0",
				PlatformUtil.getBundleData("smart_update", "notes_need_update"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// run() wrote the appid as the app name, so the title equals the appid here.
		assertEquals("notes", ((TextView) dialog.findViewById(R.id.dcloud_dialog_title)).getText().toString());

		dialog.findViewById(RInformation.ID_DCLOUD_DIALOG_BTN1).performClick();
		assertFalse(dialog.isShowing());
		String manifest = new String(Files.readAllBytes(new File(AppidUtils.getWWWFilePathByAppid("notes"),
				"manifest.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(manifest.contains("\"version\": \"1.2.0\""));
		assertTrue(new File(AppidUtils.getWWWFilePathByAppid("notes"), "about.html").exists());
		assertNull(PlatformUtil.getBundleData("smart_update", "notes_need_update"));
		assertNull(PlatformUtil.getBundleData("smart_update", "notes_packge_success"));
	}

	@Test
	public void failedUpdateDownloadOffersNoRestart() throws Exception {
		WebAppActivity notes = run("notes", "1.0.0");
		assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
		Dialog offered = ShadowDialog.getLatestDialog();
		// The second button closes the offer without applying it, so the pending record stays.
		offered.findViewById(RInformation.ID_DCLOUD_DIALOG_BTN2).performClick();

		// the update downloaded before is still waiting when the next download fails
		StubServer.start().offline = true;
		ISmartUpdate.SmartUpdateCallbackParams params = new ISmartUpdate.SmartUpdateCallbackParams();
		params.url = "http://stream.example/resource/wgt?appid=notes";
		params.oldVersion = "1.0.0";
		params.updateVersion = "1.2.0";
		new WebAppSmartUpdater(notes).update(params);
		runFor(1500);
		// No new dialog was created after the failed download, so the latest one is still the
		// offer shown first.
		assertSame(offered, ShadowDialog.getLatestDialog());
	}

	@Test
	public void sameVersionStoresNothing() throws Exception {
		// When StubServer's sample version is not newer than the installed one, it answers status
		// 0, so no record and no dialog are expected.
		run("calc", "1.0.0");
		runFor(1500);
		assertNull(PlatformUtil.getBundleData("smart_update", "calc_need_update"));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
