/*
 * Binds to a download service and drives app-stream downloads through it. When the binder arrives,
 * it either schedules one app's download or queues the app list and a platform update check.
 * Results come back as broadcasts whose "flag" extra routes each one to a handler, which reads the
 * downloaded file or reports success or failure to the main activity. regServiceOperator must run
 * before the service connects, because onServiceConnected and every handler use the activity it
 * stores, and unregServiceOperator undoes its receiver registration. start_download_app_time is
 * shared by startDownloadAppTaskByID and two failure handlers, which retry only within 5 seconds
 * of the first scheduling.
 */
package io.dcloud.appstream;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetworkTypeUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.IDownloadService;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.TelephonyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class StreamApp_ServiceOperator implements ServiceConnection {

	private final static String TAG = StreamApp_ServiceOperator.class
			.getSimpleName();

	public String msSingleAppID = null;// 要启动的appid
	private String sAppListPath = null;// applist.json 路径
	private String sUpdataJson = null;// updata.json路径 拼Url
	private StreamAppMainActivity mActivity = null;// MainActivity对象
	private IDownloadService mdownloadService = null;
	/**
	 * Counts app-list re-requests made by ProcessappListTask; once it reaches 10, further failures
	 * are no longer re-queued, and nothing shown resets it.
	 */
	private int nListTimes = 0;// applist.json的请求次数 不能超过10次 需后期优化
	private Streamapp_updataer mUpdReceiver = null;// 升级检测核心对象

	public StreamApp_ServiceOperator() {
		// Starts with no download timer running, so the first startDownloadAppTaskByID call
		// records its start time.
		start_download_app_time = UNSTART;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Every other method that talks to the service uses this proxy, so nothing can be queued
		// before the connection is made.
		mdownloadService = IDownloadService.Stub.asInterface(service);

		try {
			// Without an app list only the requested app is fetched; with one, the list and the
			// update check are queued instead.
			if (StreamAppMainActivity.bHasAppList == false) {
				startDownloadAppTaskByID(msSingleAppID);
			} else {

				String sUpdataUrl = null;

				// The path is set once per object, and a file left from an earlier run is deleted
				// before the new download writes there.
				if (sAppListPath == null) {
					// applist.json 存储到本地的路径
					sAppListPath = StringConst.STREAMAPP_KEY_ROOTPATH
							+ "applist.json";
					File FileHandle = new File(sAppListPath);
					if (FileHandle.exists()) {
						FileHandle.delete();
					}
				}

				// sUpdataUrl is built only inside this block, so it stays null on any later
				// connection of the same object and the update check is queued at most once.
				if (sUpdataJson == null) {
					String sVersionCode = null;
					try {

						PackageInfo pm = mActivity.getPackageManager()
								.getPackageInfo(mActivity.getPackageName(), 0);
						// If the package lookup fails, sVersionCode stays null and the
						// concatenation puts the text "null" into the version parameter.
						sVersionCode = pm.versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					sUpdataUrl = "http://service.example/check/update?appid="
							+ mActivity.getPackageName()
							+ "&version="
							+ sVersionCode
							+ "&type=native&imei="
							+ TelephonyUtil.getIMEI(mActivity);
					// updata.json 存储的本地路径
					sUpdataJson = StringConst.STREAMAPP_KEY_ROOTPATH
							+ "updata.json";
					File FileHandle = new File(sUpdataJson);
					if (FileHandle.exists()) {
						FileHandle.delete();
					}
				}
				// 获取应用列表 存储在 sAppListPath
				mdownloadService.addSimpleFileTask("http://service.example/apps/list", AppStreamUtils.PRIORITY_APP_LIST, sAppListPath,
						"appList");
				if (mUpdReceiver == null)
					mUpdReceiver = new Streamapp_updataer(mActivity);

				// 获取版本信息
				if (mUpdReceiver.checkLocakDownloadedAPK() == false && sUpdataUrl != null) {
					mdownloadService.addSimpleFileTask(sUpdataUrl, AppStreamUtils.PRIORITY_MIN,
							sUpdataJson, "BaseUpdata");
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// 获取应用icon
	public void startDownloadAppIconTask(ArrayList<String> mDwIconUrl) {

		if (mdownloadService == null || mDwIconUrl == null
				|| mDwIconUrl.size() < 1)
			return;

		// mDwIconUrl 由 StreamAppMainActivity对象维护
		int nLength = mDwIconUrl.size();
		// Walking from the end means removing the current element never shifts the entries still
		// to be visited. Each queued URL is removed from the caller's list, so after a
		// RemoteException the entries not yet queued stay in the list for a later call.
		int index = nLength - 1;
		while (index >= 0) {
			String UrlItem = mDwIconUrl.get(index);
			try {
				if (mdownloadService != null) {
					// 添加icon下载任务
					mdownloadService.addSimpleFileTask(getIconImageUrl(UrlItem),
							AppStreamUtils.PRIORITY_MIN, getIconLoaclPath(UrlItem), "icon");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return;
			}
			mDwIconUrl.remove(index);
			index--;
		}

	}

	/**
	 * 删除app下载任务
	 * 
	 * @param sappid
	 */
	public void removeDownloadAppTaskByID(String sappid) {
		try {

			if (mdownloadService != null) {
				// 删除文件任务
				mdownloadService.removeAppTask(sappid);
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public IDownloadService getIDownloadService() {
		return mdownloadService;
	}

	/**
	 * 注销下载结果广播接收器
	 */
	public void unregServiceOperator() {
		Log.d("download_manager",
				"download StreamApp_ServiceOperator unregServiceOperator");
		// Must follow regServiceOperator, which creates the receiver and stores the activity used
		// here.
		mActivity.unregisterReceiver(mMyBroadcastReceiver);
	}

	/**
	 * 由于该类继承了ServiceConnection 对象需要调用此方法配置一下
	 * 
	 * @param mActy
	 */
	public void regServiceOperator(StreamAppMainActivity mActy) {
		mActivity = mActy;
		// The action is the package name plus a fixed suffix, so only broadcasts sent for this
		// package's action reach the receiver.
		IntentFilter filter = new IntentFilter(mActy.getPackageName()
				+ AppStreamUtils.CONTRACT_BROADCAST_ACTION);
		mMyBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// flag carries the label given to addSimpleFileTask or addWgtFileTask when the
				// task was queued. Intents without one are dropped, and unknown flags match no
				// branch.
				String flag = intent.getStringExtra("flag");
				if (flag == null) {
					return;
				}
				// This status is used only for the timeline log; each handler reads it again
				// itself.
				int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
				StreamAppUtil.printTimeLine("OnReceive Flag :" + flag
						+ ";status=" + status);
				if (flag.compareTo("BaseUpdata") == 0) {
					ProcessBaseUpdata(intent);// 处理平台升级信息文件
				} else if (flag.compareTo("appList") == 0) {
					ProcessappListTask(intent);// 处理获取applist任务
				} else if (flag.compareTo("appstreamjson") == 0) {
					ProcessAppStreamJsonTask(intent);// 处理获取组件信息json
				} else if (flag.compareTo("appstream") == 0
						|| flag.compareTo("StreamAppWgt") == 0) {
					ProcessAppStreamTask(intent);// 处理下载组件任务
				} else if (flag.compareTo("icon") == 0) {
					ProcessIconTask(intent);// 处理获取应用icon任务
				} else if (flag.compareTo("StreamAppUpdata") == 0) {
					ProcessWgtTask(intent);// 处理更新组件版本
				}

			}
		};
		mActivity.registerReceiver(mMyBroadcastReceiver, filter);
	}

	// 拼接icon下载地址 参数: appid width
	private String getIconImageUrl(String sAppid) {
		return "http://service.example/resource/icon?appid=" + sAppid
				+ "&width=" + StreamAppUtil.getDeviceScreenWidth(mActivity);
	}

	// 拼接icon路径
	private String getIconLoaclPath(String sAppid) {
		// Icons are stored as icons/<appid>.png under the stream root, and the download URL also
		// carries the appid, so ProcessIconTask can recover it from the URL.
		return StringConst.STREAMAPP_KEY_ROOTPATH + "icons/" + sAppid + ".png";
	}

	// 处理平台升级信息文件下载结果
	private void ProcessBaseUpdata(Intent intent) {
		if (intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL) == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			// Only a successful download is parsed; a failed update check is not retried.
			ProcessUpdataStreamBaseJson(sUpdataJson);
		}
	}

	// 读取updata.json 检测平台版本升级
	private void ProcessUpdataStreamBaseJson(String sFilePath) {
		File hFileHandle = new File(sFilePath);
		if (hFileHandle.exists()) {
			byte[] readByte = null;

			FileInputStream fin = null;
			try {
				fin = new FileInputStream(hFileHandle);
				readByte = new byte[fin.available()];
				fin.read(readByte);
				fin.close();
				// The file is deleted right after it is read, so the next check starts from a
				// fresh download.
				hFileHandle.delete();// 删除本地updata.json
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {

				String sPlatUpdataJson = new String(readByte, "UTF-8");
				if (mUpdReceiver != null) {
					mUpdReceiver.CheckStreamPlatformUpdata(sPlatUpdataJson,
							mActivity);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	private BroadcastReceiver mMyBroadcastReceiver;

	// 处理组件下载结果
	private void ProcessAppStreamTask(Intent intent) {
		int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		// A missing type defaults to -1, which matches neither success type, so such an intent
		// always takes the failure path.
		int type = intent.getIntExtra("type", -1);
		String sAppid = intent.getStringExtra("appid");
		// Success needs both a success status and a main-page or stream-app type; for example, a
		// success status with any other type is still handled as a failure.
		if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS
				&& (type == AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE || type == AppStreamUtils.CONTRACT_TYPE_STREAM_APP)) {
			StreamAppUtil.printTimeLine("Start App BY id:" + sAppid);
			Logger.d("download_manager", "download MAIN_PAGE nAppid=" + sAppid);
			mActivity.downloadApplicationSucessed(sAppid);
		} else {

			Logger.d("StreamApp",
					"Failed File URL" + intent.getStringExtra("url"));
			// Only a main-page failure for the app currently being started is retried or reported;
			// any other failure just clears the timer.
			if (StreamAppManager.mCurrentStartAppid != null
					&& StreamAppManager.mCurrentStartAppid.compareTo(sAppid) == 0
					&& AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE == type) {
				// Example: scheduled at 1000 ms and failing at 4000 ms gives 3000 < 5000, so the
				// download is tried again; failing at 7000 ms reports the failure. With the timer
				// at UNSTART the difference is huge, so the failure is reported at once.
				if (!TestUtil.PointTime.hasStreamAppStatus(mActivity,
						StreamAppManager.mCurrentStartAppid, "installed")
						&& System.currentTimeMillis() - start_download_app_time < 5000) {
					Logger.d("ProcessAppStreamJsonTask ProcessAppStreamTask "
							+ (System.currentTimeMillis() - start_download_app_time));
					mActivity.tryDownloadApp();
				} else {
					Logger.d(
							"StreamApp",
							"ProcessAppStreamTask Failed File URL"
									+ intent.getStringExtra("url"));
					AppInfoNode appinfo = StreamAppManager.getInstance()
							.getAppInfoByAppid(sAppid);
					if (appinfo != null) {
						mActivity.downloadApplicationFailed(appinfo.sAppName,
								sAppid);
					} else {
						mActivity.downloadApplicationFailed(null, sAppid);
					}
				}
			} else {
				// Clearing the timer lets the next startDownloadAppTaskByID call open a new
				// 5-second window.
				start_download_app_time = UNSTART;
			}
		}
	}

	/**
	 * Set by startDownloadAppTaskByID and cleared by the handlers; the retry checks compare the
	 * current time against it.
	 */
	public long start_download_app_time;// 启动下载组件job的时间
	/**
	 * currentTimeMillis never returns -1 for a real clock, so this sentinel cannot be mistaken for
	 * a start time.
	 */
	public final long UNSTART = -1;// 没启动状态值 ProcessAppStreamJsonTask
								// ProcessAppStreamTask 这2个回调中有用到超时操作

	// 更新完组件信息后 按type进行下一步操作
	private void ProcessAppStreamJsonTask(Intent intent) {

		int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		int type = intent.getIntExtra("type", -1);
		// 更新组件信息
		if (type == AppStreamUtils.CONTRACT_TYPE_STREAM_JSON) {
			String sAppid = intent.getStringExtra("appid");
			if (status != AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
				// 下载应用json组件文件失败后，5秒内重新尝试下载
				if (StreamAppManager.mCurrentStartAppid != null
						&& StreamAppManager.mCurrentStartAppid.compareTo(sAppid) == 0) {
					if (!TestUtil.PointTime.hasStreamAppStatus(mActivity,
							StreamAppManager.mCurrentStartAppid, "installed")
							&& System.currentTimeMillis()
									- start_download_app_time < 5000) {
						Logger.d("ProcessAppStreamJsonTask tryDownloadApp "
								+ (System.currentTimeMillis() - start_download_app_time));
						mActivity.tryDownloadApp();
					} else {
						Logger.d(
								"StreamApp",
								"ProcessAppStreamJsonTask Failed File URL"
										+ intent.getStringExtra("url"));
						AppInfoNode appinfo = StreamAppManager.getInstance()
								.getAppInfoByAppid(sAppid);
						if (appinfo != null) {
							mActivity.downloadApplicationFailed(
									appinfo.sAppName, sAppid);
						} else {
							mActivity.downloadApplicationFailed(null, sAppid);
						}
					}
				}
			} else {// 当组件文件下载完成之后
				// After the json succeeds the timer is cleared, so a later main-page failure falls
				// outside the window and is reported rather than retried.
				start_download_app_time = UNSTART;
			}
		}
	}

	private void ProcessWgtTask(Intent intent) {
		int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		int type = intent.getIntExtra("type", -1);
		String sAppid = intent.getStringExtra("appid");
		// Success is reported whatever the type; failure is reported only when it is the current
		// app and the type is a zip file.
		if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {// 更新wgt 成功
			StreamAppUtil.printTimeLine("Start App BY id:" + sAppid);
			mActivity.downloadApplicationSucessed(sAppid);

		} else {// 更新wgt 失败
			Log.v("StreamApp",
					"Failed File URL" + intent.getStringExtra("url"));
			if (StreamAppManager.mCurrentStartAppid != null
					&& StreamAppManager.mCurrentStartAppid.compareTo(sAppid) == 0
					&& AppStreamUtils.CONTRACT_TYPE_ZIP_FILE == type) {
				Logger.d("StreamApp",
						"ProcessWgtTask Failed File URL"
								+ intent.getStringExtra("url"));
				AppInfoNode appinfo = StreamAppManager.getInstance()
						.getAppInfoByAppid(sAppid);
				if (appinfo != null) {
					mActivity.downloadApplicationFailed(appinfo.sAppName, sAppid);
				} else {
					mActivity.downloadApplicationFailed(null, sAppid);
				}
			}
		}

	}

	// 处理icon下载完成事件
	private void ProcessIconTask(Intent intent) {
		int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			// The activity recovers the appid from the icon URL built by getIconImageUrl.
			String sAppID = mActivity.GetAppidFromeURL(intent
					.getStringExtra("url"));
			mActivity.UpdataApplistIcon(sAppID);
		} else {
			Log.v("StreamApp", "ICONDownLoad Failed");
		}
	}

	// 解析applist.json 由于网络问题 有可能失败 需要再次尝试获取 但次数有限
	private void ProcessappListTask(Intent intent) {

		int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {// 下载成功
			ProcessUpdataAppListJson(sAppListPath);
		} else {
			try {
				// 尝试多次获取 可能是网络原因导致失败 多次尝试 但是总次数有限制
				if (nListTimes < 10) {
					mdownloadService.addSimpleFileTask(
							"http://service.example/apps/list", AppStreamUtils.PRIORITY_APP_LIST,
							sAppListPath, "appList");
					nListTimes++;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	public void addAppUpdataTaskByID(String sAppid) {
		try {
			TelephonyManager telephonyMgr = (TelephonyManager) mActivity
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SERVICE);
			String imei = "";
			// imei stays empty when no telephony manager is available; getDeviceId itself may also
			// return null.
			if (telephonyMgr != null) {
				imei = telephonyMgr.getDeviceId();
			}
			String swgtUrl = "http://service.example/resource/wgt?appid="
					+ sAppid + "&imei=" + imei + "&net="
					+ NetworkTypeUtil.getNetworkType(mActivity);
			// The "StreamAppUpdata" flag routes this task's result to ProcessWgtTask.
			mdownloadService.addWgtFileTask(sAppid, swgtUrl, 0,
					"StreamAppUpdata");
		} catch (RemoteException e) {
		}
	}

	/**
	 * 下载app资源，根据类型判断启动整包下载或者json下载
	 * 
	 * @param sappid
	 */
	public void startDownloadAppTaskByID(String sappid) {
		// 状态机AppStatus -> Download
		AppStatus.setAppStatus(sappid, 2);
		StreamAppUtil.printTimeLine("Down load App: " + sappid);
		boolean isPackageDownload = false;
		// The whole-package path is chosen only when the app list is present and getDownloadType,
		// given the app size and the current network, returns 1.
		if (StreamAppMainActivity.bHasAppList) {
			AppInfoNode pAppInfo = mActivity.mStreamAppManager
					.getAppInfoByAppid(sappid);
			/*
			 * 根据安装包大小和网络决定是否走整包下载
			 */
			if (NetworkUtils.getDownloadType(mActivity,
					pAppInfo.lApplicationSize) == 1) {// 走整包下载
				addAppUpdataTaskByID(sappid);
				isPackageDownload = true;
			}
		}
		try {
			// The json-based task is scheduled only when no whole-package download was queued and
			// the service is bound.
			if (!isPackageDownload && mdownloadService != null) {
				Logger.d("download_manager", "start stream.json " + sappid);
				if (BaseInfo.useStreamAppStatistic(mActivity)) {
					TestUtil.PointTime pt = TestUtil.PointTime
							.getPointTime(TestUtil.STREAM_APP_POINT);
					if (pt != null) {
						pt.point(0);
					}
				}
				// Repeated calls before a reset keep the first timestamp, so the 5-second retry
				// window counts from the first attempt, not from each retry.
				if (start_download_app_time == UNSTART) {
					start_download_app_time = System.currentTimeMillis();
				}
				Logger.d("startDownloadAppTaskByID " + sappid);
				// 发起任务添加命令
				mdownloadService.scheduleAppTask(sappid);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// 解析applist.json 更新本地应用列表
	private void ProcessUpdataAppListJson(String sFilePath) {

		// The file is read whole, sized by available(), deleted, then decoded as UTF-8 and handed
		// to the manager to rebuild the local app list.
		File hFileHandle = new File(sFilePath);

		byte[] readByte = null;

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(hFileHandle);
			readByte = new byte[fin.available()];
			fin.read(readByte);
			fin.close();
			hFileHandle.delete();// 删除本地applist.json 缓存
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {

			String sAppList = new String(readByte, "UTF-8");
			StreamAppManager.getInstance().UpdataLoaclAppListByJson(
					sAppList);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

}
