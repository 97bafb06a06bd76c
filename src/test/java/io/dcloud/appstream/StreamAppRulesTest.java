/*
 * Checks three rules of the stream-app launcher with the real classes under Robolectric. The first
 * is the order StreamApp_SortMap gives its entries. The second is how UpdataLoaclAppListByJson
 * merges a server list into the list StreamAppManager already holds. The third is how
 * StreamAppUtil takes an appid out of a streamapp link or a shared web address and rewrites the
 * intent it read. Only the merge test starts the launcher through StreamAppLauncher.launch, so the
 * manager is filled first; the other tests call static helpers directly.
 */
package io.dcloud.appstream;

import static io.dcloud.stubs.StreamAppLauncher.launch;
import static io.dcloud.stubs.StreamAppLauncher.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the list and the starts rest on: sort order, list merge, appids from links. */
@RunWith(RobolectricTestRunner.class)
public class StreamAppRulesTest {
	/**
	 * Builds a bare list entry that sets only the two fields the sort reads; every other field
	 * keeps AppInfoNode's defaults.
	 */
	private static AppInfoNode node(String sortIndex, boolean stored) {
		AppInfoNode node = new AppInfoNode();
		node.sSortIndexes = sortIndex;
		node.bIsStoreUp = stored;
		return node;
	}

	@Test
	public void storedAppsComeFirstThenBySortIndexIgnoringCase() {
		StreamApp_SortMap map = new StreamApp_SortMap();
		map.sortInsert("a", node("a", false));
		map.sortInsert("b", node("B", true));
		map.sortInsert("d", node("d", false));
		map.sortInsert("c", node("c", true));
		// Key e has sort index "A", which equals "a" when case is ignored, so this entry shows how
		// two tied indexes are placed.
		map.sortInsert("e", node("A", false));
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < map.length(); i++) {
			order.append(map.getAppidAtIndex(i));
		}
		// Stored b ("B") and c ("c") come first, in index order. Unstored a ("a"), e ("A") and d
		// ("d") follow. The tied a and e keep a, inserted first, ahead of e.
		assertEquals("bcaed", order.toString());
	}

	@Test
	public void serverListMergesIntoTheLocalOne() throws Exception {
		StreamAppMainActivity.bHasAppList = true;
		launch(new Intent(Intent.ACTION_MAIN));
		StreamAppManager manager = StreamAppManager.getInstance();
		// runUntil returns false on time-out, so a launch that never reaches three apps within 10
		// s fails here rather than later.
		assertTrue(runUntil(() -> manager.getAllApplicationCount() == 3, 10000));
		AppInfoNode notes = manager.getAppInfoByAppid("notes");
		// These local-only fields are set by hand so the merge below can be shown to keep them
		// while taking the name and version from the server.
		notes.nInstallState = 3;
		notes.lAppRunTimes = 7;
		notes.sLocalVersion = "1.2.0";

		// The text starts with a byte order mark, and entry bad has a non-numeric size. The
		// expected result: notes is merged, maps is added, bad is dropped, and text that is not
		// JSON gives false.
		assertTrue(manager.UpdataLoaclAppListByJson("\uFEFF{\"notes\":{\"name\":\"Notes+\",\"version\":\"1.3.0\",\"size\":\"9\"},"
				+ "\"maps\":{\"name\":\"Maps\",\"sortindex\":\"m\",\"size\":\"5\"},\"bad\":{\"name\":\"Bad\",\"size\":\"big\"}}"));
		notes = manager.getAppInfoByAppid("notes");
		assertEquals("Notes+", notes.sAppName);
		assertEquals(3, notes.nInstallState);
		assertEquals(7, notes.lAppRunTimes);
		// The local version 1.2.0 is older than the merged server version 1.3.0.
		assertTrue(manager.needUpdata("notes"));
		assertEquals(0, manager.getAppInfoByAppid("maps").nInstallState);
		assertEquals("0", manager.getAppInfoByAppid("maps").sLocalVersion);
		assertNull(manager.getAppInfoByAppid("bad"));
		// The three apps from the launch plus maps make four; bad is not counted.
		assertEquals(4, manager.getAllApplicationCount());
		assertFalse(manager.UpdataLoaclAppListByJson("not json"));
	}

	@Test
	public void appidFromSchemeLink() {
		// A link whose path starts with s/ gives the next segment as the appid. The intent data is
		// then cut down to the scheme plus the query, or to the bare scheme when there is no
		// query. Any other first segment gives null and leaves the data untouched, even when s/
		// appears in the query.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("streamapp://s/notes/about.html?a=b"));
		assertEquals("notes", StreamAppUtil.getAppidFromScheme(intent));
		assertEquals("streamapp://a=b", intent.getDataString());
		intent.setData(Uri.parse("streamapp://s/weather"));
		assertEquals("weather", StreamAppUtil.getAppidFromScheme(intent));
		assertEquals("streamapp://", intent.getDataString());
		intent.setData(Uri.parse("streamapp://open/notes"));
		assertNull(StreamAppUtil.getAppidFromScheme(intent));
		assertEquals("streamapp://open/notes", intent.getDataString());
		intent.setData(Uri.parse("streamapp://open/notes?next=s/calc"));
		assertNull(StreamAppUtil.getAppidFromScheme(intent));
		assertEquals("streamapp://open/notes?next=s/calc", intent.getDataString());
	}

	@Test
	public void appidFromSharedWebLink() {
		// For the first host, the s/ segment gives the appid. The url extra is removed, and the
		// data becomes what follows the appid. Another host, or a path without s/, gives null and
		// keeps the extra.
		Intent shared = new Intent().putExtra("url", "http://www.apps-one.example/s/weather/index.html?city=1");
		assertEquals("weather", StreamAppUtil.getAppidString(shared));
		assertNull(shared.getStringExtra("url"));
		assertEquals("index.html?city=1", shared.getDataString());

		Intent other = new Intent().putExtra("url", "http://elsewhere.example/s/weather");
		assertNull(StreamAppUtil.getAppidString(other));
		assertEquals("http://elsewhere.example/s/weather", other.getStringExtra("url"));

		Intent home = new Intent().putExtra("url", "http://www.apps-one.example/about/team.html");
		assertNull(StreamAppUtil.getAppidString(home));
		assertEquals("http://www.apps-one.example/about/team.html", home.getStringExtra("url"));
	}
}
