package io.dcloud.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of each stream app in this process: 0 idle, 2 downloading.
 */
public class AppStatus {
	private static final Map<String, Integer> sStatus = new HashMap<String, Integer>();

	public static synchronized void setAppStatus(String appid, int status) {
		sStatus.put(appid, status);
	}
}
