package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyUtil {
	/** The device id, or "" where the phone service has none or refuses it. */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm == null ? null : tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			return "";
		}
	}
}
