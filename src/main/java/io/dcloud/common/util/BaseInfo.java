package io.dcloud.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.dcloud.common.adapter.util.AndroidResources;

/**
 * The app's own control settings, read from the manifest's meta-data.
 */
public class BaseInfo {
	/** Start statistics on or off (meta-data streamapp_statistic). */
	public static boolean sStreamAppStatistic = false;
	/** Shortcuts start the fake list activity (meta-data streamapp_for_helper). */
	public static boolean sForQihooHelper = false;

	public static void parseControl(Object unused, Object unused2) {
		Context context = AndroidResources.mApplicationContext;
		try {
			Bundle metaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null) {
				sStreamAppStatistic = metaData.getBoolean("streamapp_statistic", false);
				sForQihooHelper = metaData.getBoolean("streamapp_for_helper", false);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static boolean useStreamAppStatistic(Context context) {
		return sStreamAppStatistic;
	}

	public static boolean isForQihooHelper(Context context) {
		return sForQihooHelper;
	}
}
