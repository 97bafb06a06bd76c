package io.dcloud.streamdownload.utils;

import android.content.Context;

import io.dcloud.common.util.NetworkTypeUtil;

public class NetworkUtils {
	/** Apps up to this size come as one package over Wi-Fi. */
	private static final long MAX_PACKAGE_SIZE = 2 * 1024 * 1024;

	/** 1: the whole package (Wi-Fi and a known size up to 2 MB); 0: page by page. */
	public static int getDownloadType(Context context, long size) {
		boolean wifi = NetworkTypeUtil.getNetworkType(context) == NetworkTypeUtil.NETWORK_TYPE_WIFI;
		return wifi && size > 0 && size <= MAX_PACKAGE_SIZE ? 1 : 0;
	}
}
