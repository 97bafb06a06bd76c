/*
 * Keeps start statistics for this process: named PointTime timers in a shared map, each holding a
 * fixed number of millisecond stamps, a list of error codes, and per-app key/value data in the
 * stream_app_data SharedPreferences. A caller creates a timer by name, stamps its slots with
 * point, and reads it back by name. toString turns the slots into the text that
 * DownloadService.commit sends, and checkCommitEnv tells whether such data may go out.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Start statistics: named timers, per-app data and error records.
 */
public class TestUtil {
	/**
	 * Name of the timer whose slots DownloadService.commit sends.
	 */
	public static final String STREAM_APP_POINT = "stream_app_point";
	public static final String START_STREAM_APP = "start_stream_app";
	public static final String START_STREAM_APP_RETRY = "start_stream_app_retry";

	public static void record(String tag, String msg) {
		Logger.d(tag, msg);
	}

	public static class DCErrorInfo {
		public final int code;
		public final int type;

		public DCErrorInfo(int code, int type) {
			this.code = code;
			this.type = type;
		}
	}

	/** A timer with a fixed number of time slots, 0 while not stamped. */
	public static class PointTime {
		private static final String DATA_BUNDLE = "stream_app_data";
		/**
		 * Shared by all threads; every static accessor that touches it is synchronized on the
		 * PointTime class.
		 */
		private static final Map<String, PointTime> sPointTimes = new HashMap<String, PointTime>();
		private static final List<DCErrorInfo> sErrorInfos = new ArrayList<DCErrorInfo>();

		/**
		 * One stamp per slot in milliseconds since the epoch; 0 marks an empty slot.
		 */
		private final long[] mTimes;

		private PointTime(int slots) {
			mTimes = new long[slots];
		}

		/**
		 * Replaces any timer already stored under this name, so its stamps are lost.
		 */
		public static synchronized PointTime createPointTime(String name, int slots) {
			PointTime pt = new PointTime(slots);
			sPointTimes.put(name, pt);
			return pt;
		}

		public static synchronized boolean hasPointTime(String name) {
			return sPointTimes.containsKey(name);
		}

		public static synchronized PointTime getPointTime(String name) {
			return sPointTimes.get(name);
		}

		/** Starts the named timer again with all its slots empty. */
		public static synchronized void updatePointTime(String name) {
			PointTime pt = sPointTimes.get(name);
			if (pt != null) {
				// Puts a new object under the name instead of clearing the old one, so references
				// fetched earlier no longer point at the map's timer.
				createPointTime(name, pt.mTimes.length);
			}
		}

		public synchronized void point(int index, long time) {
			// Indexes out of range are ignored without an error.
			if (index >= 0 && index < mTimes.length) {
				mTimes[index] = time;
			}
		}

		public void point(int index) {
			point(index, System.currentTimeMillis());
		}

		/** Stamps now into the next empty slot. */
		public synchronized void point() {
			for (int i = 0; i < mTimes.length; i++) {
				// The first zero slot takes the stamp; e.g. slots {5, 0, 9} get now at index 1,
				// and a timer with no zero slot takes no stamp.
				if (mTimes[i] == 0) {
					point(i);
					return;
				}
			}
		}

		/** The stamped slots, comma separated. */
		@Override
		public synchronized String toString() {
			StringBuilder sb = new StringBuilder();
			for (long time : mTimes) {
				// Empty slots print as 0 as well; e.g. slots {5, 0, 9} give "5,0,9".
				sb.append(sb.length() == 0 ? "" : ",").append(time);
			}
			return sb.toString();
		}

		private static SharedPreferences data(Context context) {
			return context.getSharedPreferences(DATA_BUNDLE, Context.MODE_PRIVATE);
		}

		public static void saveData(Context context, String appid, String key, String value) {
			// Keys are appid + "_" + key, so one preferences file holds the data of every app;
			// e.g. appid A1 with key installed is stored as A1_installed.
			data(context).edit().putString(appid + "_" + key, value).commit();
		}

		public static String getData(Context context, String appid, String key) {
			return data(context).getString(appid + "_" + key, null);
		}

		/** Whether the download engine has recorded this status ("installed", "download_completed"). */
		public static boolean hasStreamAppStatus(Context context, String appid, String status) {
			// A missing key and a stored empty string both count as not recorded.
			return !TextUtils.isEmpty(getData(context, appid, status));
		}

		/** Point data are sent only with statistics on, the timer stamped and a network up. */
		public static boolean checkCommitEnv(Context context, String appid, String name) {
			// All four must hold: statistics switched on in the manifest meta-data, an appid, a
			// timer created under name, and a connected network.
			return BaseInfo.useStreamAppStatistic(context) && appid != null && hasPointTime(name)
					&& NetworkTypeUtil.getNetworkType(context) != NetworkTypeUtil.NETWORK_TYPE_NONE;
		}

		public static synchronized void addErrorInfo(DCErrorInfo errorInfo) {
			sErrorInfos.add(errorInfo);
			Logger.e("stream error code=" + errorInfo.code + " type=" + errorInfo.type);
		}

		/** The launcher's versionName. */
		public static String getBaseVer(Context context) {
			try {
				// Null when the package manager cannot find this package.
				return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}
	}
}
