/*
 * Hosts the stream-app entry screen: it reads an app id from the launching intent, either as an
 * extra or from the URI scheme, and starts the app at once when it is already installed. Otherwise
 * it starts and binds the download service and either shows the app list or, once an intent has
 * carried an id, runs in a splash-only mode tracked by the static bHasAppList.
 * downloadApplicationSucessed launches the app whose id matches
 * StreamAppManager.mCurrentStartAppid, and downloadApplicationFailed offers a retry dialog.
 * onDestroy unregisters the service operator, saves app data and resets the static mode so the
 * next launch opens in list mode.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.dcloud.WebAppActivity;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.TestUtil.PointTime;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class StreamAppMainActivity extends Activity implements IReflectAble
{
	/**
	 * Static, so the mode survives across instances and onNewIntent calls; it becomes false when
	 * an intent brings an app id and returns to true only in onDestroy_StreamApp.
	 */
	public static boolean bHasAppList = true;
	public FrameLayout layout = null;
	public FrameLayout mSplashrelateLayout = null;
	public StreamAppManager mStreamAppManager;
	/**
	 * Icon URLs gathered by AddDownLoadIconTask; the list is not cleared here, so each call passes
	 * every URL added so far.
	 */
	public ArrayList<String> mDwIconUrl = null;
	/**
	 * Set in onCreate_StreamApp and cleared in onDestroy_StreamApp, which lets the static
	 * closeSplashPage reach the live activity.
	 */
	private static StreamAppMainActivity mInstance = null;

	public ListView mApplicationList;
	public AlertDialog mErrorAlert = null;
	//------------------------------------------------------------------------------------
	private StreamApp_ServiceOperator mServiceOperator = null;
	private StreamApp_ListItemAdapter mListViewAdapter = null;
	/**
	 * Filled once by initVisableRect from the root layout's on-screen bounds; later calls keep the
	 * first value.
	 */
	public Rect mVisableRect;
	public AlphaAnimation mHideAnimation = null;
	public AlphaAnimation mShowAnimation = null;
	public TranslateAnimation mListAnimation = null;

	/**
	 * Runs only the platform onCreate, without the stream-app setup done in onCreate_StreamApp.
	 */
	protected void onCreate_Super(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	/**
	 * Resources, base info, paths and the logger are set up before super.onCreate and before
	 * initMainActivity, since the manager and service code used there read them.
	 */
	protected void onCreate_StreamApp(Bundle savedInstanceState){
		StreamAppUtil.printTimeLine("OnCreate");
		AndroidResources.initAndroidResources(this);
		// 初始化base 应用信息
		BaseInfo.parseControl(null, null);
		DeviceInfo.initPath(getApplicationContext());
		Logger.initLogger(getApplicationContext());
		mInstance = this;
		Intent intentflag = getIntent();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		InvokeExecutorHelper.QHPushHelper.invoke("create", new Class[]{ Context.class}, getApplicationContext());
		super.onCreate(savedInstanceState);

		/**
		 * 初始化MainActivity
		 */
		initMainActivity( intentflag );
	}
	/**
	 * Delegates so that all creation work goes through onCreate_StreamApp.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate_StreamApp(savedInstanceState);
	}
	/**
	 * Shared by onCreate and onNewIntent, so every step is guarded by a null check and can run
	 * again on a live activity without rebuilding views or binding the service twice.
	 */
	private void initMainActivity( final Intent intentflag ){
		if(mStreamAppManager == null ) {
			mStreamAppManager = new StreamAppManager(this, StringConst.STREAMAPP_KEY_ROOTPATH);
		}
		/**
		 * 分享解析出来的appid , 或者URL scheme中的Intent getStringExtra(appidflag) 获取的scheme的Appid
		 */
		String _appid = intentflag.getStringExtra("appid");
		// The extra wins; the scheme is parsed only when no extra is present and the intent
		// carries data.
		if(_appid == null && intentflag.getData() != null) {
			_appid = StreamAppUtil.getAppidFromScheme(intentflag);
		}
		final String sAppid = _appid;

		// An installed app is launched and the activity finishes at once; a missing app falls
		// through to the download logic below.
		if (sAppid != null){
			pointStreamApp(sAppid);
			InvokeExecutorHelper.QHPushHelper.invoke("statisticStreamApp",sAppid);
			/**
			 * 流应用桌面图标启动通知栏, // 收到 «有 Appid» 的Intent 证明 不是桌面图标intent.
			 */
			bHasAppList = false;
			/**
			 * 检查 Appid 的应用 是 是否已经安装
			 */
			if( StreamAppUtil.checkAppisInstalledByID( sAppid ) ){
				/**
				 * 应用已经安装, 直接启动.
				 */
				mStreamAppManager.startStreamAppByID( sAppid, false , false);
				StreamAppUtil.printTimeLine("no applist StartApp By ID:" + sAppid);
				finish();
				return;
			}
		}
		/**
		 * 应用未安装, 继续以 «有Appid» 的逻辑下载应用.
		 */
		if ( !bHasAppList ) {
			/**
			 * 无Applist, 没有图标, 不需要后续处理
			 */
			if (mServiceOperator == null) {
				mServiceOperator = new StreamApp_ServiceOperator();
				if( sAppid != null) {
					/**
					 * 已经取得Appid, 直接添加到需要启动的Appid 内.
					 * 等待下载成功, 及进行启动操作.
					 * 交给 DownLoadService下载
					 */
					StreamAppManager.mCurrentStartAppid = sAppid;
					mServiceOperator.msSingleAppID = sAppid;
				}
				
				/**
				 * 开启 DownloadService.
				 * 开启服务成功后, ServiceOperator 会得到回调通知:..
				 */
				Intent intent = new Intent(this,DownloadService.class);
				// The service is started before it is bound with flags 0, which does not
				// auto-create it, so the earlier startService is what brings it into being.
				getApplicationContext().startService(intent);
				getApplicationContext().bindService(intent, mServiceOperator, 0);
				mServiceOperator.regServiceOperator(this);
				// A bare ListView is made even in splash-only mode; it is never added to a layout
				// here, but other methods still reference it.
				if(mApplicationList == null){
					mApplicationList = new ListView(getApplicationContext());
				}
			} else if (sAppid != null) {
				// The service is bound already (list screen open, or an earlier appid): download here.
				StreamAppManager.mCurrentStartAppid = sAppid;
				mServiceOperator.msSingleAppID = sAppid;
				mServiceOperator.startDownloadAppTaskByID(sAppid);
			}
		} else {
			/**
			 * 显示AppList
			 */
			StreamAppUtil.printTimeLine("Show AppList");
			if(mServiceOperator == null) {
				mServiceOperator = new StreamApp_ServiceOperator();
				Intent intent = new Intent(this, DownloadService.class);
				getApplicationContext().startService(intent);
				getApplicationContext().bindService(intent, mServiceOperator, 0);
				mServiceOperator.regServiceOperator(this);
			}

			// The adapter and list are built together, so mListViewAdapter stays null in any
			// instance that skipped list mode.
			if(mApplicationList == null) {
				mListViewAdapter = new StreamApp_ListItemAdapter(this);
				mApplicationList = new ListView(getApplicationContext());
				mApplicationList.setAdapter(mListViewAdapter);
				mApplicationList.setBackgroundColor(Color.WHITE);
				mApplicationList.setDivider( new ColorDrawable(Color.WHITE));
				mApplicationList.setDividerHeight(0);
				mApplicationList.setFadingEdgeLength(0);
			}
			if(layout == null) {
				FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				layout = new FrameLayout(getApplicationContext());
				layout.setLayoutParams(fillParams);
				LinearLayout linLayout = new LinearLayout(getApplicationContext());
				linLayout.setOrientation(LinearLayout.VERTICAL);
				linLayout.setBackgroundColor(Color.WHITE);

				LinearLayout titleLinLayout = new LinearLayout(getApplicationContext());
				titleLinLayout.setBackgroundColor(0xFF8B8989);

				TextView TitleView = new TextView(getApplicationContext());
				TextView tilleMargin = new TextView(getApplicationContext());
				titleLinLayout.addView(tilleMargin, new
						ViewGroup.LayoutParams(StreamAppUtil.getDeivceSuitablePixel(this , 15), ViewGroup.LayoutParams.MATCH_PARENT));
				titleLinLayout.addView(TitleView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				TitleView.setText("流应用");
				TitleView.setGravity(Gravity.CENTER_VERTICAL);
				linLayout.addView(titleLinLayout,new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,StreamAppUtil.getDeivceSuitablePixel(this , 25)));
				linLayout.addView(mApplicationList, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				layout.addView(linLayout,new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				layout.setBackgroundColor(Color.WHITE);
				// requestWindowFeature must precede setContentView or Android throws, which is why
				// it sits right before the content is set.
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(layout);
			}
		}
		if(!bHasAppList){
			/**
			 * 如果没有 applist, 也就是 有 桌面图标.
			 * 则显示一个splash 覆盖桌面.
			 */
			showSplashPage( sAppid ); 
		}
		// mApplicationList is non-null here because the list-mode branch above creates it; the 300
		// ms delay lets the list draw before the waiting view is shown over it.
		if( bHasAppList && StreamAppManager.getInstance().getAllApplicationCount() == 0) {
			// 当没有任何stream应用时会出现短时间的白屏，显示一个等待框
			mApplicationList.postDelayed(new Runnable() {
				@Override
				public void run() {
					StreamAppWaiting.showWaiting(StreamAppMainActivity.this, mApplicationList);
				}
			}, 300);
		}
	}

	/**
	 * Records statistics only when stream-app statistics are enabled, and increments a per-app
	 * start counter stored as a string.
	 */
	public void pointStreamApp(String sAppid) {
		if(BaseInfo.useStreamAppStatistic(this)) {
			if (!PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
				// 7条数据
				PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
			}
			// For an app not yet marked as download completed, three timing series are created if
			// absent and each gets the current time at index 0.
			if (!PointTime.hasStreamAppStatus(this, sAppid, "download_completed")) {
				if(!PointTime.hasPointTime("stream_app_cache_pages")) {
					// 3条数据
					PointTime.createPointTime("stream_app_cache_pages", 3);
				}
				PointTime.getPointTime("stream_app_cache_pages").point(0, System.currentTimeMillis());
				if(!PointTime.hasPointTime("stream_app_start_times_activate")) {
					PointTime.createPointTime("stream_app_start_times_activate", 1);
				}
				PointTime.getPointTime("stream_app_start_times_activate").point(0, System.currentTimeMillis());
				if(!PointTime.hasPointTime("stream_app_completed")) {
					PointTime.createPointTime("stream_app_completed", 3);
				}
				PointTime.getPointTime("stream_app_completed").point(0, System.currentTimeMillis());
				String s_times = PointTime.getData(this, sAppid, "stream_app_start_times");
				// The counter starts at 1 and adds the stored value: a stored "4" saves "5", while
				// an empty or unparsable value saves "1".
				int i_times = 1;
				if (!TextUtils.isEmpty(s_times)) {
					try {
						i_times += Integer.parseInt(s_times);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				PointTime.saveData(this, sAppid, "stream_app_start_times", i_times + "");
			} else {
				String s_times = PointTime.getData(this, sAppid, "stream_app_start_times");
				// Once the download has completed, the counter is bumped only if a value was
				// already stored; with nothing stored, nothing is saved.
				if (!TextUtils.isEmpty(s_times)) {
					int i_times = 1;
					try {
						i_times += Integer.parseInt(s_times);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					PointTime.saveData(this, sAppid, "stream_app_start_times", i_times + "");
				}
			}
		}
	}

	/**
	 * layout must already exist, which holds only after initMainActivity ran in list mode.
	 */
	private void initVisableRect(){
		if(mVisableRect == null) {
			mVisableRect = new Rect();
			layout.getGlobalVisibleRect(mVisableRect);
		}
	}
	/**
	 * Reads a per-app flag from bundle data, for example key "A1_need_update" under "smart_update"
	 * for app id A1, to decide between starting the installed copy and downloading it again.
	 */
	private void checkApplicationUpdataAndStart(final String sAppid ) {
		/** 检查应用是否需要更新 */
		AppInfoNode appnode = mStreamAppManager.getAppInfoByAppid(sAppid);
		// 使用 "smart_update" 内的标识取出 是否需要删除重下的标志
		String sNeedUpdate = PlatformUtil.getBundleData("smart_update" , sAppid + "_" + "need_update");
		/** appid的应用需要更新 */
		if ( !TextUtils.isEmpty(sNeedUpdate) ) {
			// Even with the flag set, an app whose status check reports success is started as
			// installed.
			if(AppStreamUtils.checkAppStatus(sAppid) == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
				mStreamAppManager.startStreamApp(appnode, true, false);
			} else {
				//使用线程删除文件夹，加速启动过程  			
				mServiceOperator.removeDownloadAppTaskByID(sAppid);
				appnode.nInstallState = 2;
				final String sNewPath = mStreamAppManager.renameInstalledApplication(appnode.sAppid);
				new Thread(){
					@Override
					public void run() {
						mStreamAppManager.removeInstalledApplication(sNewPath);
					}
				}.start();
				showSplashPage(sAppid);
				mServiceOperator.startDownloadAppTaskByID(sAppid);
			}			
		} else {
			mStreamAppManager.startStreamApp(appnode, true, false);
		}
		// The flag is cleared on every path, so the update check runs once per flag written.
		PlatformUtil.removeBundleData(
				"smart_update" , sAppid + "_" + "need_update");
	}
	// OnClick and drop event----------------------------------------
	/**
	 * 图标拖拽事件, 以及状态改变
	 * @param sAppid
     */
	public void stroeUpApplication(String sAppid){
		// Toggles the stored-up state: storing starts a download and adds a desktop shortcut,
		// unstoring cancels the download, resets run count and state, removes the shortcut and
		// deletes local files.
		AppInfoNode streamAppItem = mStreamAppManager.getAppInfoByAppid(sAppid);

		if (!streamAppItem.bIsStoreUp ) {
			/**
			 * 当前应用之前没有被收藏.
			 */
			mServiceOperator.startDownloadAppTaskByID( sAppid );
			streamAppItem.bIsStoreUp = true;
			streamAppItem.nInstallState = 2;
			// 排序
			mStreamAppManager.resortAppList();
			// 创建桌面的快捷方式
			mStreamAppManager.createShortcutToDeskTop(sAppid, streamAppItem.sAppName);
		} else {
			/**
			 *  当前应用已经被收藏.
			 */
			mServiceOperator.removeDownloadAppTaskByID( sAppid );
			streamAppItem.bIsStoreUp = false;
			streamAppItem.lAppRunTimes = 0;
			streamAppItem.nInstallState = 0;
			// 排序
			mStreamAppManager.resortAppList();
			// 删除桌面快捷方式
			mStreamAppManager.removeShortcutFromDeskTop(streamAppItem.sAppid, streamAppItem.sAppName);
			/**
			 *  删除存储到本地的文件
			 *  修改文件名称后删除, 加速取消下载的时间.
			 */
			final String sNewPath = mStreamAppManager.renameInstalledApplication(streamAppItem.sAppid);
			new Thread() {
				@Override
				public void run() {
					mStreamAppManager.removeInstalledApplication(sNewPath);
				}
			}.start();
		}
		/**
		 * 更新.
		 */
		mListViewAdapter.notifyDataSetChanged();
	}
	/**
	 * 点击图标直接启动应用.
	 */
	public void startApplicationUnStoreup( String sAppid ){
		// Set first so that downloadApplicationSucessed, which compares ids against this field,
		// launches this app once its download completes.
		StreamAppManager.mCurrentStartAppid = sAppid;
		AppInfoNode streamAppItem = mStreamAppManager.getAppInfoByAppid(sAppid);
		pointStreamApp(sAppid);
		// Any install state other than 3 takes the download path with a splash; state 3 goes
		// through the update check before starting.
		if( streamAppItem.nInstallState != 3 ){
			Log.d("download_manager", "stream_act startApplicationUnStoreup sAppid=" + sAppid);
			TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + sAppid);
			/**
			 *  应用此处点击, 是没有存储的应用, 没有下载的应用
			 *  如果没有splash 则显示一个 Splash
			 *  交给 DownLoadService下载
			 */
			showSplashPage(sAppid);
			streamAppItem.nInstallState = 2;
			mServiceOperator.startDownloadAppTaskByID(sAppid);
		} else {
			/** 应用启动 需要检查应用的是否需要更新*/
			checkApplicationUpdataAndStart( sAppid );
		}
	}
	//==========================================================================
	// 解析URL 中的Appid
	public String GetAppidFromeURL(String url){
		String sAppid = null;
		//例: ...?appid=WEATHER&spage=aa&epage=bb
		if (url.contains("?")) {
			String StringArray[] = url.split("\\?");
			//output:appid=WEATHER&spage=aa&epage=bb
			if (StringArray.length > 1) {
				String Arguments[] = StringArray[1].split("&");
				//output:appid=WEATHER
				if (Arguments[0].contains("=")) {
					String Appid[] = Arguments[0].split("=");
					sAppid = Appid[1];
				}
			}
		}
		return sAppid;
	}

	/** 下载应用成功 */
	public void downloadApplicationSucessed(final String sAppid ) {
		StreamAppUtil.printTimeLine("AppDownLoad Sucess id:"+sAppid);
		// In splash-only mode the app starts at once and the activity finishes; in list mode the
		// start is posted 200 ms later on the list view.
		if ( !bHasAppList ) {
			/**
			 *  没有 applist.
			 * 有 splash 有icon;
			 */
			StreamAppUtil.printTimeLine("Start App no applist:" + sAppid);
			mStreamAppManager.startStreamAppByID(sAppid, true, true);
			/**
			 * 应用下载成功, 直接finish.
			 * 否则会显示 桌面, 显示外界应用的图标.
			 */
			finish();
		} else {
			mApplicationList.postDelayed(new Runnable() {
				@Override
				public void run() {
					StreamAppUtil.printTimeLine("Start App has applist:" + sAppid);
					boolean isStartNow = false;
					// Only the app the user last asked to start is launched now; other completed
					// downloads are saved without starting, since compareTo returns 0 only for
					// equal strings.
					if (StreamAppManager.mCurrentStartAppid != null && StreamAppManager.mCurrentStartAppid.compareTo(sAppid) == 0) {
						isStartNow = true;
					}
					//更新并刷新应用状态，并移除上一个任务，重新保存appinfo数据以及创建新的任务
					StreamAppManager.getInstance().saveAppInfoAndStart(sAppid, isStartNow, true);
				}
			}, 200);
		}
		Log.v("StreamApp","Start APP Byid:"+sAppid);
	}

	/** 下载应用失败 */
	public void downloadApplicationFailed( final String sAppname ,final String appid) {
		StreamAppUtil.printTimeLine("downloadApplicationFailed");
		// Run on the UI thread: a post through mApplicationList would wait forever in no-list mode,
		// where that view is never attached. A dialog already showing suppresses another, so
		// repeated failures do not stack alerts.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mErrorAlert == null || !mErrorAlert.isShowing()){
					try {
						// The failure is reported to the service before the dialog is shown, once
						// per dialog shown.
						mServiceOperator.getIDownloadService().commitPointData(appid, null, null, 4, "", "");
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					mErrorAlert = WebAppActivity.showDownloadDialog(sAppname, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Positive retries via tryDownloadApp, which also dismisses this
							// dialog; negative records statistics, closes the splash and drops the
							// dialog; other buttons do nothing here.
							if(whichButton == DialogInterface.BUTTON_POSITIVE) {
								tryDownloadApp();
								mServiceOperator.start_download_app_time = System.currentTimeMillis();
							} else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
								// The abandon point is committed only when statistics are enabled,
								// the series exists, appid is present and checkCommitEnv agrees;
								// any exception from the commit is swallowed.
								if(BaseInfo.useStreamAppStatistic(mInstance) && PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
									if(appid != null) {
										PointTime.getPointTime(TestUtil.STREAM_APP_POINT).point();
										if(PointTime.checkCommitEnv(StreamAppMainActivity.this, appid, TestUtil.STREAM_APP_POINT)) {
											try {
												mServiceOperator.getIDownloadService().commitPointData0(appid, 2, 1, "");
											} catch (RemoteException e) {
												e.printStackTrace();
											} catch (Exception e) {

											}
										}
										AppStatus.setAppStatus(appid, 0);
									} else {
										Logger.e("downloadApplicationFailed appid 不能为null的");
									}
								}
								// closeSplashPage finishes the activity only in splash-only mode,
								// so in list mode the user stays on the list.
								closeSplashPage(true);
								mErrorAlert.dismiss();
								mErrorAlert = null;
							}
						}
					});
				}
			}
		});
	}

	/**
	 * A TranslateAnimation moves only the drawing, not the layout, so the end listener clears the
	 * animation and lays the view out at the shifted spot, for example left 10 with startX 0 and
	 * endX 100 ends at left 110.
	 */
	public void SlidViewIn(final WebView view, final float startX, final float endX){
		TranslateAnimation animation = new TranslateAnimation(startX, endX, 0, 0);
		// Overshoot carries the view slightly past endX before it settles, over 300 ms.
		animation.setInterpolator(new OvershootInterpolator());
		animation.setDuration(300);
		animation.setStartOffset(0);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation)
			{}
			public void onAnimationEnd(Animation animation)
			{
				int left = view.getLeft() + (int)(endX - startX);
				int top = view.getTop();
				int width = view.getWidth();
				int height = view.getHeight();
				view.clearAnimation();
				view.layout(left,top,left + width, top + height);
			}
		});
		view.startAnimation(animation);
	}
	protected void onNewIntent_Super(Intent intent){
		super.onNewIntent(intent);
	}
	/**
	 * The new intent is passed straight to initMainActivity because getIntent would still return
	 * the original launch intent.
	 */
	protected void onNewIntent_StreamApp(Intent intent){
		StreamAppUtil.printTimeLine("onNewIntent-- ");
		/**
		 * 初始化MainActivity
		 */
		initMainActivity( intent );
		super.onNewIntent(intent);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		onNewIntent_StreamApp(intent);
	}
	//======================================
	// Get and set Animaions
	//======================================
	/**
	 * 获取动画特效 --显示ListView
	 * @param view View
	 * @param duration 持续
	 */
	public void setShowAnimation(View view, int duration) {
		// A negative duration or null view is ignored; zero is allowed and shows the view at once.
		if (view == null || duration < 0) {
			return;
		}
		if(mShowAnimation != null) {
			mShowAnimation.cancel();
		}
		mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
		mShowAnimation.setDuration(duration);
		// Fill-after keeps the view at full opacity once the fade ends instead of snapping back.
		mShowAnimation.setFillAfter(true);
		view.startAnimation(mShowAnimation);
	}
	/**
	 * 更新ListView
	 */
	public void updataEmptyAppList(){
		if(mListViewAdapter != null) {
			mListViewAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 获取动画特效 --隐藏ListView
	 * @param view View
	 * @param duration 持续
	 */
	private void setHideAnimation(View view, int duration) {
		if (view == null || duration < 0) {
			return;
		}
		// Cancelling the previous fade first means only one hide animation is ever tracked in the
		// field.
		if(mHideAnimation != null) {
			mHideAnimation.cancel();
		}
		mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		mHideAnimation.setDuration(duration);  //设置动画的过渡时间
		mHideAnimation.setFillAfter(true);
		view.startAnimation(mHideAnimation);
	}

	/**
	 * 获取本地图片
	 * @param url 路径
	 * @return Bitmap 返回图片
	 */
	public Bitmap getLocalBitmap(String url) {
		// Returns null when the file cannot be opened or read, or when BitmapFactory cannot decode
		// it; the stream is closed in both cases.
		Bitmap retBitmap = null;
		try{
			FileInputStream fis = new FileInputStream(url);
			try {
				retBitmap = BitmapFactory.decodeStream(fis);
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retBitmap;
	}
	/**
	 * 返回更新本地同步app列表
	 * @param sAppinfo
     */
	public void AppStream_UpdataLocalAppInfo(String sAppinfo){
		mStreamAppManager.UpdataLoaclAppListByJson(sAppinfo);
	}

	/**
	 *  更新Applist 对应appid 的图标
	 * @param Appid appid
     */
	public void UpdataApplistIcon(String Appid){
		// The whole list is refreshed; the Appid argument is not used to pick a row.
		if(mListViewAdapter != null){
			mListViewAdapter.notifyDataSetChanged();
		}
	}
	//===============================================================
	// Icon
	//===============================================================
	public void AddDownLoadIconTask(String iconUrl){
		if (mDwIconUrl == null){
			mDwIconUrl = new ArrayList<String>();
		}
		// Duplicate URLs are not filtered, so adding one twice queues it twice.
		mDwIconUrl.add(iconUrl);
		// The saved list is loaded before the service operator exists: the urls wait for a later call.
		if (mServiceOperator != null) {
			mServiceOperator.startDownloadAppIconTask(mDwIconUrl);
		}
	}
	/**
	 * Application Splash page ---------
	 */
	//---------------------------------
	public void StreamApp_RemoveSplashPage()
	{
		// Removes the overlay only if present, makes the list visible again and clears the field
		// so onKeyDown no longer treats the back key as closing a splash.
		if(mSplashrelateLayout != null){
			layout.removeView(mSplashrelateLayout);
			mApplicationList.setVisibility(View.VISIBLE);
			mSplashrelateLayout = null;
		}
	}
	/**
	 * 显示Applist on Desktop icon intent
	 */
	private void showSplashPage( String sAppid ) {
		// The current list-mode flag is passed as the shortcut argument to the manager's splash
		// start.
		boolean isFromShortCut = bHasAppList;
		mStreamAppManager.startStreamappSplash(sAppid, null, null,
				isFromShortCut);
		StreamAppUtil.printTimeLine("showSplashPage By Appid" + sAppid);
	}

	/**
	 * closeSplashpage
	 */
	public static void closeSplashPage( boolean toBack  ){
		// Finishes the activity only in splash-only mode; in list mode, or with no live instance,
		// the call does nothing and toBack is not read.
		if(mInstance != null && !bHasAppList) {
			mInstance.finish();
		}
	}
	//----------------------------End in Applcatin Splash page ---------
	public boolean onKeyDown_Super(int keyCode, KeyEvent event){
		return super.onKeyDown(keyCode, event);
	}
	public boolean onKeyDown_StreamApp(int keyCode, KeyEvent event) {
		// In splash-only mode finish is requested and the key still falls through; with a splash
		// overlay in list mode the key is consumed and the pending start id is cleared.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// 没有applist, 有Icon. 应用退出, 无需响应逻辑.
			if(!bHasAppList){
				finish();
			}
			if( mSplashrelateLayout != null ){
				/**
				 * 有应用显示 在前台直接退出,显示的是Applist
				 */
				StreamAppManager.mCurrentStartAppid = null;
				StreamApp_RemoveSplashPage();
				return true;
			}
		}
		// 无applist 退出应用，或者流应用在前台，按后退返回
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return onKeyDown_StreamApp(keyCode, event);
	}
	//----------------------------------------------------------------
	// Destroy
	//----------------------------------------------------------------
	protected void onDestroy_Super(){
		super.onDestroy();
	}
	/**
	 * The operator is unregistered before app data is saved; the static mode and instance are then
	 * reset for the next launch.
	 */
	protected void onDestroy_StreamApp(){
		super.onDestroy();
		if( mServiceOperator != null ){
			/**
			 *  先 UnRegister. 防止崩溃～
			 */
			mServiceOperator.unregServiceOperator();
		}
		if(mStreamAppManager != null){
			mStreamAppManager.saveCurrentAppData();
		}
		bHasAppList = true;
		mSplashrelateLayout = null;
		mInstance = null;
		StreamAppWaiting.closeWaitting();
	}
	@Override
	protected void onDestroy() {
		onDestroy_StreamApp();
		// Cleared after teardown so a later activity does not launch an app requested by this one.
		StreamAppManager.mCurrentStartAppid = null;
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * The retry series is created on first use and marked at index 0; the main series is updated
	 * if present or created with seven entries.
	 */
	public void tryDownloadApp() {
		if(mErrorAlert != null){
			mErrorAlert.dismiss();
			mErrorAlert = null;
		}
		if (BaseInfo.useStreamAppStatistic(mInstance)) {
			if(PointTime.hasPointTime(TestUtil.START_STREAM_APP_RETRY)) {
				PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
			} else {
				PointTime.createPointTime(TestUtil.START_STREAM_APP_RETRY, 1);
				PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
			}
			if (PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
				PointTime.updatePointTime(TestUtil.STREAM_APP_POINT);
			} else {
				// 7条数据
				PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
			}
		}
		// Retries whichever id mCurrentStartAppid holds, as set by initMainActivity or
		// startApplicationUnStoreup before the failed download.
		mServiceOperator.startDownloadAppTaskByID(StreamAppManager.mCurrentStartAppid);
	}
}
