/*
 * Runs a smart update in three steps that the caller chains. requestCheckUpdate downloads the
 * server's answer into a temporary file and reports it. downloadUpdateFile fetches the package and
 * records its path and type in the stream_update_file SharedPreferences bundle. implementUpdate
 * then unpacks that recorded file into the app's www folder and clears the record. The bundle is
 * the only state the steps share, so an update downloaded in one run can be applied in a later
 * one. Both downloads go through DownloadTaskListManager and report back on the activity's main
 * thread.
 */
package io.dcloud.streamdownload;

import android.app.Activity;
import android.content.SharedPreferences;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.streamdownload.utils.AppStreamUpdateUtils;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Smart update of an installed stream app: asks the server for a newer version, downloads its
 * update file, and applies it to the app's www folder.
 */
public class AppStreamUpdateManager {
	/** appid -> the file of a downloaded update not applied yet; appid_type -> its type. */
	private static final String UPDATE_BUNDLE = "stream_update_file";

	public interface CheckUpdateCallback {
		void onCheckUpdate(boolean needUpdate, int type, String url, String oldVersion, String updateVersion);
	}

	public interface UpdateFileDownloadCallback {
		void onUpdateFileDownload(boolean downloadSucceed, String updateFilePath);
	}

	/**
	 * Asks the server; the answer {"status":1,"type":..,"url":..,"version":..} means an update.
	 * The callback runs on the main thread.
	 */
	public static void requestCheckUpdate(final Activity activity, String appid, final String version,
			final CheckUpdateCallback callback) {
		// The answer is written inside the app's folder and deleted once it has been read.
		String checkFile = AppidUtils.getAppFilePathByAppid(appid) + "/update_check.json";
		DownloadTaskListManager.schedule(activity, AppStreamUpdateUtils.getCheckUpdateUrl(activity, appid, version),
				checkFile, AppStreamUtils.PRIORITY_NORMAL, null, new DownloadTaskCallback() {
					@Override
					public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
						// Starts empty, so an absent, unreadable or malformed answer reads as
						// status 0, which means no update, instead of throwing.
						JSONObject answer = new JSONObject();
						try {
							byte[] body = DHFile.readAll(filePath);
							if (body != null) {
								answer = new JSONObject(new String(body, "UTF-8"));
							}
						} catch (IOException e) {
							LogUtils.debugDownloadMsg("update check unreadable: " + e);
						} catch (JSONException e) {
							LogUtils.debugDownloadMsg("update check unreadable: " + e);
						}
						// Deleted whether or not it parsed, so no answer file is left on disk.
						new File(filePath).delete();
						final JSONObject result = answer;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The version that was asked about comes back as oldVersion. A
								// missing key gives 0 for type and an empty string for url and
								// version.
								callback.onCheckUpdate(result.optInt("status") == 1, result.optInt("type"),
										result.optString("url"), version, result.optString("version"));
							}
						});
					}
				});
	}

	/** Downloads the update file of the given type; the callback runs on the main thread. */
	public static void downloadUpdateFile(final Activity activity, final String appid, String url, String oldVersion,
			String updateVersion, final int type, final UpdateFileDownloadCallback callback) {
		// Only the wgtu type gets .wgtu, and every other type is saved as .wgt; e.g. version 1.2
		// of type wgtu goes to the app folder's update/1.2.wgtu.
		String suffix = type == AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGTU ? ".wgtu" : ".wgt";
		String updateFile = AppidUtils.getAppFilePathByAppid(appid) + "/update/" + updateVersion + suffix;
		DownloadTaskListManager.schedule(activity, url, updateFile, AppStreamUtils.PRIORITY_NORMAL, null,
				new DownloadTaskCallback() {
					@Override
					public void onDownloadFinish(String url, final String filePath, String flag, int status, int code) {
						final boolean succeed = status == AppStreamUtils.CONTRACT_STATUS_SUCCESS;
						if (succeed) {
							// Recorded only on success, so a failed download never marks an update
							// as pending.
							SharedPreferences sp = PlatformUtil.getOrCreateBundle(UPDATE_BUNDLE);
							PlatformUtil.setBundleData(sp, appid, filePath);
							PlatformUtil.setBundleData(sp, appid + "_type", String.valueOf(type));
						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onUpdateFileDownload(succeed, filePath);
							}
						});
					}
				});
	}

	/** Whether a downloaded update waits to be applied. */
	public static boolean needImplementUpdate(String appid) {
		// Pending means a path is recorded under the appid and that file still exists.
		return StorageUtils.checkFileExist(PlatformUtil.getBundleData(UPDATE_BUNDLE, appid));
	}

	/** wgt replaces the app's www with the package; wgtu unpacks over it. */
	public static boolean implementUpdate(String appid) {
		if (!needImplementUpdate(appid)) {
			return false;
		}
		// The type was stored as a decimal string, so it is compared below as a string.
		String type = PlatformUtil.getBundleData(UPDATE_BUNDLE, appid + "_type");
		File updateFile = new File(PlatformUtil.getBundleData(UPDATE_BUNDLE, appid));
		String www = AppidUtils.getWWWFilePathByAppid(appid);
		try {
			// A full package first deletes the old www folder so no stale files remain; any other
			// type keeps the folder and overwrites the files the archive holds.
			if (String.valueOf(AppStreamUpdateUtils.CONTRACT_UPDATE_TYPE_WGT).equals(type)) {
				StorageUtils.delete(new File(www));
			}
			ZipUtils.upZipFile(updateFile, www + "/");
		} catch (IOException e) {
			LogUtils.debugDownloadMsg("update not applied: " + e);
			// The record and the file stay in place, so needImplementUpdate still reports the
			// update and a later call tries it again.
			return false;
		}
		// Cleared only after a successful unzip, so each downloaded update is applied once.
		updateFile.delete();
		PlatformUtil.removeBundleData(UPDATE_BUNDLE, appid);
		PlatformUtil.removeBundleData(UPDATE_BUNDLE, appid + "_type");
		return true;
	}
}
