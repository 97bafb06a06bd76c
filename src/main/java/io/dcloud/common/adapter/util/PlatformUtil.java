package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named bundles of string data kept in SharedPreferences.
 */
public class PlatformUtil {
	public static SharedPreferences getOrCreateBundle(String name) {
		return AndroidResources.mApplicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static void setBundleData(SharedPreferences sp, String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	/** Returns null when the key is absent. */
	public static String getBundleData(String name, String key) {
		return getOrCreateBundle(name).getString(key, null);
	}

	public static void removeBundleData(String name, String key) {
		getOrCreateBundle(name).edit().remove(key).commit();
	}
}
