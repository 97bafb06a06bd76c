/*
 * Writes debug lines to the Android log, under one of two fixed tags.
 */
package io.dcloud.streamdownload.utils;

import android.util.Log;

public class LogUtils {
	public static void debugDownloadMsg(String msg) {
		Log.d("streamdownload", msg);
	}

	public static void debugStreamMsg(String msg) {
		Log.d("appstream", msg);
	}
}
