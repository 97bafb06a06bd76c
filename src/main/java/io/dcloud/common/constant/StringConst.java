package io.dcloud.common.constant;

public class StringConst {
	/** The one root folder of the stream apps, ending in "/"; set by DeviceInfo.initPath. */
	public static String STREAMAPP_KEY_ROOTPATH = null;
}
