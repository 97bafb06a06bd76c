package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Stream resource status: the runtime's status calls over an appstream.json. */
@RunWith(RobolectricTestRunner.class)
public class AppStreamUtilsTest {
	private static final int UNFINISHED = AppStreamUtils.CONTRACT_STATUS_UNFINISHED;
	private static final int SUCCESS = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
	private static final int FAIL = AppStreamUtils.CONTRACT_STATUS_FAIL;
	private static final int NOT_FOUND = AppStreamUtils.CONTRACT_STATUS_NOT_FOUND;

	/**
	 * Creates the parent folders first, since the www and json locations do not exist in a fresh
	 * Robolectric file system.
	 */
	private static String write(String path, String text) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	public void statusFollowsTheFilesOnDisk() throws Exception {
		DeviceInfo.initPath(RuntimeEnvironment.getApplication());
		String app = "j11";
		String www = AppidUtils.getWWWFilePathByAppid(app);
		// Index page index.html with resource app.js, page about.html, and idle resource
		// img/logo.png.
		write(AppStreamUtils.getJsonFilePath(app), "{\"rooturl\":\"http://stream.example/files/j11/\","
				+ "\"index\":{\"href\":\"index.html\",\"resources\":[\"app.js\"]},"
				+ "\"pages\":{\"about\":{\"href\":\"about.html\"}},\"idle\":{\"resources\":[\"img/logo.png\"]}}");
		String index = www + "/index.html";
		String script = www + "/app.js";

		// With nothing on disk, the app and its listed main page are UNFINISHED. An unlisted page
		// is NOT_FOUND. A missing resource is FAIL, and checkPageOrResourceStatus gives FAIL for
		// the missing page as well.
		assertEquals(UNFINISHED, AppStreamUtils.checkAppStatus(app));
		assertEquals(UNFINISHED, AppStreamUtils.checkPageStatus("file://" + index, app));
		assertEquals(NOT_FOUND, AppStreamUtils.checkPageStatus(www + "/other.html", app));
		assertEquals(FAIL, AppStreamUtils.checkResourceStatus(script));
		assertEquals(FAIL, AppStreamUtils.checkPageOrResourceStatus(index, app));
		// Validity depends only on whether the path is listed: an index resource and an idle
		// resource are valid with or without the prefix, and an unlisted file is not.
		assertTrue(AppStreamUtils.checkFilepathValidity("file://" + script));
		assertTrue(AppStreamUtils.checkFilepathValidity(www + "/img/logo.png"));
		assertFalse(AppStreamUtils.checkFilepathValidity(www + "/other.js"));

		write(index, "<html></html>");
		write(script, "var a;");
		assertEquals(SUCCESS, AppStreamUtils.checkPageStatus(index, app));
		assertEquals(SUCCESS, AppStreamUtils.checkPageOrResourceStatus("file://" + index, app));
		assertEquals(SUCCESS, AppStreamUtils.checkPageOrResourceStatus(script, app));
		assertEquals(SUCCESS, AppStreamUtils.checkResourceStatus("file://" + script));
		// The main page and its resource now exist, but about.html and logo.png do not, so the app
		// as a whole is still UNFINISHED.
		assertEquals(UNFINISHED, AppStreamUtils.checkAppStatus(app));

		write(www + "/about.html", "<html></html>");
		write(www + "/img/logo.png", "png");
		assertEquals(SUCCESS, AppStreamUtils.checkAppStatus(app));
		StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(app));
		// Once the marker is written, the unlisted page that gave NOT_FOUND above reports SUCCESS.
		assertEquals(SUCCESS, AppStreamUtils.checkPageStatus(www + "/other.html", app));

		write(AppStreamUtils.getJsonFilePath("broken"), "{not json");
		// Unparsable json gives FAIL for the app and for any page of it, not NOT_FOUND.
		assertEquals(FAIL, AppStreamUtils.checkAppStatus("broken"));
		assertEquals(FAIL, AppStreamUtils.checkPageStatus(www + "/index.html", "broken"));
	}

	@Test
	public void pagesWithoutHrefAreLeftOutAndAMissingIndexZipLeavesThePageToFetch() throws Exception {
		DeviceInfo.initPath(RuntimeEnvironment.getApplication());
		String www = AppidUtils.getWWWFilePathByAppid("nohref");
		// Neither the index nor page help has an href. The app still counts as UNFINISHED, and
		// about.html is still reported as a page.
		write(AppStreamUtils.getJsonFilePath("nohref"), "{\"rooturl\":\"http://stream.example/files/nohref/\","
				+ "\"index\":{\"resources\":[\"app.js\"]},\"pages\":{\"about\":{\"href\":\"about.html\"},\"help\":{}}}");
		assertEquals(UNFINISHED, AppStreamUtils.checkAppStatus("nohref"));
		assertEquals(UNFINISHED, AppStreamUtils.checkPageStatus(www + "/about.html", "nohref"));

		String app = "nozip";
		write(AppStreamUtils.getJsonFilePath(app), "{\"rooturl\":\"http://stream.example/files/nozip/\","
				+ "\"index\":{\"href\":\"index.html\",\"resources\":[\"app.js\"],\"zip\":\"http://stream.example/z\"}}");
		write(AppidUtils.getWWWFilePathByAppid(app) + "/app.js", "var a;");
		// The first PageInfo is the main page. app.js is already on disk and index.html is not, so
		// despite the index zip, only index.html is listed to fetch.
		PageInfo main = AppStreamUtils.parseAppJson(AppStreamUtils.getJsonFilePath(app), app).getPageInfos().get(0);
		List<ResourceInfo> missing = main.checkDownloadFile();
		assertEquals(1, missing.size());
		assertEquals(AppidUtils.getWWWFilePathByAppid(app) + "/index.html", missing.get(0).getFilePath());
	}
}
