package io.dcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import io.dcloud.appstream.WebAppSmartUpdater;
import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.streamdownload.utils.AppidUtils;

import org.json.JSONObject;

/**
 * Stand-in for the web-app runtime, a host program that renders the stream apps and is not
 * rebuilt here. It takes the launch intent that StreamAppManager builds, shows the app's name
 * and version (or that it is the splash), shows the download-failure dialog, and runs the
 * smart updater of a stream app, as the runtime does; it renders no page.
 */
public class WebAppActivity extends Activity implements IActivityHandler, IApp {
	private static WebAppActivity sRunning;
	private TextView mScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidResources.initAndroidResources(this);
		DeviceInfo.initPath(this);
		sRunning = this;
		mScreen = new TextView(this);
		setContentView(mScreen);
		if (getIntent().getBooleanExtra("has_stream_splash", false)) {
			showSplash();
		} else {
			applySmartUpdate();
			if (isStreamAppMode()) {
				new WebAppSmartUpdater(this).checkUpdate();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sRunning == this) {
			sRunning = null;
		}
	}

	/** The failure dialog on the running activity: positive retries, negative gives up. */
	public static AlertDialog showDownloadDialog(String appName, DialogInterface.OnClickListener listener) {
		if (sRunning == null) {
			return null;
		}
		AlertDialog dialog = new AlertDialog.Builder(sRunning).setTitle(appName).setMessage("应用下载失败")
				.setPositiveButton("重试", listener).setNegativeButton("放弃", listener).create();
		dialog.show();
		return dialog;
	}

	private JSONObject manifest() {
		try {
			byte[] json = DHFile.readAll(AppidUtils.getWWWFilePathByAppid(obtainAppId()) + "/manifest.json");
			return new JSONObject(json == null ? "{}" : new String(json, "UTF-8"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	@Override
	public boolean isStreamAppMode() {
		return getIntent().getBooleanExtra("is_stream_app", false);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public String obtainAppId() {
		return getIntent().getStringExtra("appid");
	}

	@Override
	public String obtainAppVersionName() {
		return manifest().optString("version");
	}

	@Override
	public String obtainAppName() {
		return manifest().optString("name", getIntent().getStringExtra("name"));
	}

	@Override
	public Intent obtainWebAppIntent() {
		return getIntent();
	}

	/** Reloads the app from its files. */
	@Override
	public void applySmartUpdate() {
		mScreen.setText(obtainAppName() + " " + obtainAppVersionName());
	}

	@Override
	public void showSplash() {
		String name = getIntent().getStringExtra("name");
		mScreen.setText((name != null ? name : obtainAppId()) + " (splash)");
	}

	@Override
	public int getInt(int which) {
		return which == 1 ? getResources().getDisplayMetrics().heightPixels : 0;
	}
}
