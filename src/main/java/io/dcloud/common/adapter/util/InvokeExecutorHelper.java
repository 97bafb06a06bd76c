package io.dcloud.common.adapter.util;

import java.lang.reflect.Method;

/**
 * Static calls, by reflection, on optional SDKs that may be missing from the build.
 */
public class InvokeExecutorHelper {
	public static final InvokeExecutorHelper QHPushHelper = new InvokeExecutorHelper("io.dcloud.push.PushSDK");

	private final String mClassName;

	InvokeExecutorHelper(String className) {
		mClassName = className;
	}

	/** Calls the static method with these parameter types; null when the SDK or method is missing. */
	public Object invoke(String method, Class[] types, Object... args) {
		try {
			return Class.forName(mClassName).getMethod(method, types).invoke(null, args);
		} catch (Exception e) {
			Logger.d("InvokeExecutorHelper", mClassName + "." + method + ": " + e);
			return null;
		}
	}

	/** Calls the first static method with this name that takes as many arguments. */
	public Object invoke(String method, Object... args) {
		try {
			for (Method m : Class.forName(mClassName).getMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					return m.invoke(null, args);
				}
			}
		} catch (Exception e) {
			Logger.d("InvokeExecutorHelper", mClassName + "." + method + ": " + e);
		}
		return null;
	}
}
