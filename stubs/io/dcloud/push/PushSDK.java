package io.dcloud.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the push SDK that InvokeExecutorHelper.QHPushHelper calls by reflection. It
 * keeps in memory the apps it is told of and pushes nothing.
 */
public class PushSDK {
	private static Context sContext;
	public static final List<String> registeredApps = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> startedApps = Collections.synchronizedList(new ArrayList<String>());

	public static void create(Context context) {
		sContext = context;
	}

	/** Registers the app for pushes; false before create. */
	public static Boolean registerApp(String appid, boolean silent) {
		if (sContext == null) {
			return false;
		}
		if (!registeredApps.contains(appid)) {
			registeredApps.add(appid);
		}
		return true;
	}

	public static void statisticStreamApp(String appid) {
		startedApps.add(appid);
	}
}
