package io.dcloud.common.adapter.util;

import android.content.Context;

public class AndroidResources {
	/** The application context that the helpers use. */
	public static Context mApplicationContext = null;

	public static void initAndroidResources(Context context) {
		mApplicationContext = context.getApplicationContext();
	}
}
