/*
 * Thin wrappers over android.util.Log at debug and error level, with the fixed tag DCloud when the
 * caller gives none.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.util.Log;

public class Logger {
	private static final String TAG = "DCloud";

	public static void initLogger(Context context) {
		Log.d(TAG, "logger ready for " + context.getPackageName());
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
