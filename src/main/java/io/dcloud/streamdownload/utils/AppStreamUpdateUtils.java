/*
 * Builds the update-check URL from URL_ROOT, with appid, version and the device IMEI appended as
 * query parameters without URL encoding.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;

public class AppStreamUpdateUtils {
	public static final int CONTRACT_UPDATE_TYPE_WGT=0;
	public static final int CONTRACT_UPDATE_TYPE_WGTU=1;

	public static String getCheckUpdateUrl(Context context,String appid,String version){
		StringBuilder sb=new StringBuilder();
		sb.append(AppStreamUtils.URL_ROOT).
		append("/check/update").
		append("?appid=").append(appid).
		append("&version=").append(version).
		append("&imei=").append(TelephonyUtil.getIMEI(context));
		return sb.toString();
	}
	
}
