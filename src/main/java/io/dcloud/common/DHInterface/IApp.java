package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Intent;

/**
 * A running web app, as the runtime hands it to its plug-ins.
 */
public interface IApp {
	Activity getActivity();

	String obtainAppId();

	String obtainAppVersionName();

	String obtainAppName();

	/** The intent the app was started with. */
	Intent obtainWebAppIntent();

	/** Restarts the app on the files an applied update left. */
	void applySmartUpdate();

	void showSplash();

	/** 1: the height of the app's screen. */
	int getInt(int which);
}
