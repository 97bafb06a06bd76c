package io.dcloud.streamdownload.utils;

import io.dcloud.common.constant.StringConst;

/**
 * Where each stream app's files stand under the root: apps/<appid>/www/...
 */
public class AppidUtils {
	private static final String FILE_SCHEME = "file://";

	public static String getAppFilePathByAppid(String appid) {
		return StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + appid;
	}

	public static String getWWWFilePathByAppid(String appid) {
		return getAppFilePathByAppid(appid) + "/www";
	}

	/** www + the part of the url after its first "/<appid>/", with the query cut. */
	public static String getFilePathByUrl(String url, String appid) {
		String marker = "/" + appid + "/";
		String relative = url.substring(url.indexOf(marker) + marker.length());
		int query = relative.indexOf('?');
		if (query >= 0) {
			relative = relative.substring(0, query);
		}
		return getWWWFilePathByAppid(appid) + "/" + relative;
	}

	/** The appid of a file under the apps folder; "file://" is allowed before the path. */
	public static String getAppidByFilepath(String filepath) {
		if (filepath.startsWith(FILE_SCHEME)) {
			filepath = filepath.substring(FILE_SCHEME.length());
		}
		String appsPath = StringConst.STREAMAPP_KEY_ROOTPATH + "apps/";
		if (!filepath.startsWith(appsPath)) {
			return null;
		}
		String rest = filepath.substring(appsPath.length());
		int end = rest.indexOf('/');
		return end < 0 ? rest : rest.substring(0, end);
	}
}
