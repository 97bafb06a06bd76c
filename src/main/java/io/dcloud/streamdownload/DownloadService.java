/*
 * A bound service through which the launcher queues downloads over the IDownloadService binder:
 * single files, whole stream apps, wgt packages and statistics reports. Every download goes
 * through DownloadTaskListManager.schedule, and each result is announced by broadcast with the
 * caller's flag and a contract type. AppTask fetches a stream app as a chain of callbacks:
 * appstream.json, then the main page's index.zip and its missing resources, then the remaining
 * resources. When everything succeeds it ends with a completion marker and saved statistics data.
 * onCreate sets the stream-app root path before any binder call can use it.
 */
package io.dcloud.streamdownload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs every download the launcher asks for and tells each finish by
 * AppStreamUtils.sendDownloadFinishBroadcast, with the flag the caller gave.
 */
public class DownloadService extends Service {
	/**
	 * Flag used only for the appstream.json broadcast; every later step of an app uses
	 * FLAG_APPSTREAM.
	 */
	private static final String FLAG_APPSTREAM_JSON = "appstreamjson";
	private static final String FLAG_APPSTREAM = "appstream";
	private static final String STATISTIC_URL = AppStreamUtils.URL_ROOT + "/collect/startup";

	private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {
		@Override
		public void addSimpleFileTask(String url, int priority, String filePath, String flag) {
			// A plain file: its result is broadcast with no appid and the single-file type.
			schedule(url, filePath, priority, flag, new DownloadTaskCallback() {
				@Override
				public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
					AppStreamUtils.sendDownloadFinishBroadcast(DownloadService.this, url, filePath, null, flag,
							AppStreamUtils.CONTRACT_TYPE_SINGLE_FILE, status);
				}
			});
		}

		@Override
		public void scheduleAppTask(String appid) {
			// Each call builds a fresh AppTask that holds only the appid; its progress lives in
			// the callbacks it schedules.
			new AppTask(appid).start();
		}

		@Override
		public void addWgtFileTask(String appid, String url, int priority, String flag) {
			// A new WgtFileTaskManager for each request, with this service as its context.
			new WgtFileTaskManager(DownloadService.this).scheduleTask(appid, url, priority, flag);
		}

		@Override
		public void removeAppTask(String appid) {
			DownloadTaskListManager.getInstance().removeAppTask(appid);
		}

		@Override
		public void commitPointData(String appid, String page, String url, int type, String code, String msg) {
			// Free-text values are URL-encoded and the numeric type is added as it is; commit then
			// appends the timer and the launcher version.
			commit("appid=" + encode(appid) + "&type=" + type + "&page=" + encode(page) + "&url=" + encode(url)
					+ "&code=" + encode(code) + "&msg=" + encode(msg));
		}

		@Override
		public void commitPointData0(String appid, int action, int result, String msg) {
			commit("appid=" + encode(appid) + "&action=" + action + "&result=" + result + "&msg=" + encode(msg));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before the binder is used, since commit builds its file path on the root folder
		// set here.
		DeviceInfo.initPath(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void schedule(String url, String filePath, int priority, String flag, DownloadTaskCallback callback) {
		DownloadTaskListManager.schedule(this, url, filePath, priority, flag, callback);
	}

	private static String encode(String value) {
		try {
			// Null becomes an empty parameter instead of the text null.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/** Sends the start timers with the given query to the statistics server. */
	private void commit(String query) {
		TestUtil.PointTime points = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
		// A missing timer sends an empty points value; e.g. slots {5, 0} add &points=5%2C0.
		String url = STATISTIC_URL + "?" + query + "&points=" + encode(points == null ? "" : points.toString())
				+ "&vb=" + encode(TestUtil.PointTime.getBaseVer(this));
		// The request matters only for its side effect: the response is saved at the lowest
		// priority and deleted when the download ends.
		schedule(url, StringConst.STREAMAPP_KEY_ROOTPATH + "statistic.json", AppStreamUtils.PRIORITY_MIN, "statistic",
				new DownloadTaskCallback() {
					@Override
					public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
						new File(filePath).delete();
					}
				});
	}

	/**
	 * One stream download of an app: appstream.json, then the main page (its index.zip and the
	 * resources still missing), then the other pages and idle resources, queued by priority.
	 */
	private class AppTask {
		private final String mAppid;

		AppTask(String appid) {
			mAppid = appid;
		}

		void start() {
			// When StorageUtils reports the app folder complete, nothing is downloaded and success
			// is broadcast for the www folder at once.
			if (StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(mAppid))) {
				broadcast(null, AppidUtils.getWWWFilePathByAppid(mAppid), FLAG_APPSTREAM,
						AppStreamUtils.CONTRACT_TYPE_STREAM_APP, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
				return;
			}
			schedule(AppStreamUtils.getJsonUrl(mAppid, DownloadService.this), AppStreamUtils.getJsonFilePath(mAppid),
					AppStreamUtils.PRIORITY_MIN, FLAG_APPSTREAM_JSON, new DownloadTaskCallback() {
						@Override
						public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
							// The json result is broadcast whatever its status; only success moves
							// on to the main page.
							broadcast(url, filePath, flag, AppStreamUtils.CONTRACT_TYPE_STREAM_JSON, status);
							if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
								startMainPage(url, filePath);
							}
						}
					});
		}

		private void startMainPage(String jsonUrl, String jsonPath) {
			final AppInfo appInfo = AppStreamUtils.parseAppJson(jsonPath, mAppid);
			// getPageInfos puts the main page first, so index 0 holds it when one was set; a
			// failed parse or an empty page list also ends in a main-page failure.
			final PageInfo mainPage = appInfo == null || appInfo.getPageInfos().isEmpty() ? null
					: appInfo.getPageInfos().get(0);
			if (mainPage == null || !mainPage.isMainPage()) {
				broadcast(jsonUrl, jsonPath, FLAG_APPSTREAM, AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE,
						AppStreamUtils.CONTRACT_STATUS_FAIL);
				return;
			}
			// With no index.zip, each of the main page's resources is downloaded on its own.
			if (mainPage.getZipUrl() == null) {
				fetch(mainPage.getResourceInfos(), appInfo, mainPage);
				return;
			}
			schedule(mainPage.getZipUrl(), AppStreamUtils.getIndexZipFilePath(mAppid), AppStreamUtils.PRIORITY_MIN,
					FLAG_APPSTREAM, new DownloadTaskCallback() {
						@Override
						public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
							if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
								// fetch gets the list that checkDownloadFile returns and still
								// skips anything already on disk.
								fetch(mainPage.checkDownloadFile(), appInfo, mainPage);
							} else {
								// A failed zip download reports its status for the main page and
								// ends the chain.
								broadcast(url, mainPage.getFilePath(), FLAG_APPSTREAM,
										AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE, status);
							}
						}
					});
		}

		/**
		 * Downloads the resources not on disk yet, each url once, then calls resourcesDone with
		 * mainPage, or with null for the rest of the app.
		 */
		private void fetch(List<ResourceInfo> resources, final AppInfo appInfo, final PageInfo mainPage) {
			// Keyed by url, so a resource listed twice is downloaded once; a later duplicate
			// replaces the earlier entry but keeps its place in the order.
			final Map<String, ResourceInfo> missing = new LinkedHashMap<String, ResourceInfo>();
			for (ResourceInfo resource : resources) {
				if (!StorageUtils.checkFileExist(resource.getFilePath())) {
					missing.put(resource.getUrl(), resource);
				}
			}
			// Everything is already on disk, so finish at once with success.
			if (missing.isEmpty()) {
				resourcesDone(appInfo, mainPage, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
				return;
			}
			// Single-element arrays let the anonymous callbacks change the counter and the result;
			// left also serves as the lock that guards both.
			final int[] left = {missing.size()};
			final int[] result = {AppStreamUtils.CONTRACT_STATUS_SUCCESS};
			for (final ResourceInfo resource : missing.values()) {
				schedule(resource.getUrl(), resource.getFilePath(), resource.getPriority(), FLAG_APPSTREAM,
						new DownloadTaskCallback() {
							@Override
							public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
								// The resource learns its own result before the shared counter is
								// updated.
								resource.onDownloadFinish(status);
								boolean done;
								synchronized (left) {
									if (status != AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
										// A failure is never undone: e.g. with three resources
										// where the second fails, left goes 3, 2, 1, 0 and
										// resourcesDone gets the failure even though the third
										// succeeded.
										result[0] = status;
									}
									// Decrement and test happen under the lock, so only the
									// callback that brings left to zero calls resourcesDone.
									done = --left[0] == 0;
								}
								if (done) {
									resourcesDone(appInfo, mainPage, result[0]);
								}
							}
						});
			}
		}

		private void resourcesDone(AppInfo appInfo, PageInfo mainPage, int status) {
			if (mainPage != null) {
				if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
					// Saved before the broadcast, so a receiver that checks the installed flag
					// already sees it.
					TestUtil.PointTime.saveData(DownloadService.this, mAppid, "installed", "true");
				}
				broadcast(mainPage.getUrl(), mainPage.getFilePath(), FLAG_APPSTREAM,
						AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE, status);
				if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
					List<ResourceInfo> rest = appInfo.getResourceInfos();
					// rest is a new list built by getResourceInfos, so removing the main page's
					// entries leaves appInfo unchanged.
					rest.removeAll(mainPage.getResourceInfos());
					// A null mainPage marks this second round, which finishes in the else branch
					// below.
					fetch(rest, appInfo, null);
				}
			} else if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
				// Written only when every remaining resource succeeded; a failed second round
				// neither broadcasts nor marks anything.
				StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(mAppid));
				TestUtil.PointTime.saveData(DownloadService.this, mAppid, "download_completed", "true");
			}
		}

		private void broadcast(String url, String filePath, String flag, int type, int status) {
			// Every AppTask broadcast carries this task's appid.
			AppStreamUtils.sendDownloadFinishBroadcast(DownloadService.this, url, filePath, mAppid, flag, type, status);
		}
	}
}
