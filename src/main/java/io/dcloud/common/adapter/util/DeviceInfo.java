package io.dcloud.common.adapter.util;

import android.content.Context;

import io.dcloud.common.constant.StringConst;

public class DeviceInfo {
	/** Sets the stream-app root to the app's files folder + "/streamapp/". */
	public static void initPath(Context context) {
		StringConst.STREAMAPP_KEY_ROOTPATH = context.getFilesDir().getPath() + "/streamapp/";
	}
}
