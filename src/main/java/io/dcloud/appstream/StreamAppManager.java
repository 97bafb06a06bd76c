/*
 * Keeps the local list of stream apps as a map keyed by appid, saves it to a JSON file, merges
 * server updates into it and launches apps through intents to a web-app activity. The constructor
 * loads the stored JSON into the map. Most changes then make a round trip:
 * matchAppListAndLocalInfo turns the map into JSON, the JSON is edited or merged, and
 * sortAppInfoList clears and refills the map from it. Icons and splash images are kept as
 * appid.png files under icons/ and splash/ of a fixed root, and looking up a missing icon queues a
 * download through the main activity. The constructor stores itself and the activity in static
 * fields, which the static helpers and getInstance read, so it must run before they are used. The
 * JSON round trip, the merge and the save do nothing unless StreamAppMainActivity.bHasAppList is
 * true.
 */
package io.dcloud.appstream;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppManager{
	/**
	 * Set at the end of the constructor; getInstance returns null before any manager is built.
	 */
	private static StreamAppManager mManagerHandle;
	/**
	 * Static so that static helpers such as addIconDownLoadTask and savaAppIconFile can reach the
	 * activity; each new manager replaces it.
	 */
	private static StreamAppMainActivity mCurrentContext;
	/**
	 * Built as the root path joined directly to the file name, so the root path needs its own
	 * trailing separator for the file to land inside that folder.
	 */
	private String mLocalAppInfofilePath = "";
	/**
	 * Null until sortAppInfoList first runs with the list flag set, which is why every getter
	 * checks it first.
	 */
	private StreamApp_SortMap mSortAppList = null;
	/**
	 * Created on first use by needUpdata; an appid is appended on every outdated check, so it can
	 * appear more than once.
	 */
	private ArrayList<String> sUpdataAppidList = null;
	private String mAppRootPath;
	public static String mCurrentStartAppid;
	/**
	 * The paths must be set before initLocalAppsInfo reads the store, and the static handle is
	 * assigned last, so getInstance still returns the previous value during the initial load.
	 */
	StreamAppManager(StreamAppMainActivity AppContext,String sAppRootPath){
		mAppRootPath = sAppRootPath;
		mCurrentContext = AppContext;
		mLocalAppInfofilePath = mAppRootPath + "streamAppList.info";
		initLocalAppsInfo();
		mManagerHandle = this;//save handel
	}
	
	public static StreamAppManager getInstance(){
		return mManagerHandle;
	}
	
	/**
	 * Returns 0 while the map has not been created.
	 */
	public int getAllApplicationCount(){
		int nCounts =0;	
		if(mSortAppList !=null)
			nCounts = mSortAppList.length();
		return nCounts;
	}
	/**
	 * Null when the map is missing or holds no entry for the appid.
	 */
	public AppInfoNode getAppInfoByAppid(String sAppid){
		AppInfoNode tmpInfo = null;
		if(mSortAppList != null)
			tmpInfo = mSortAppList.getObjectByAppid(sAppid);
		return tmpInfo;
	}
	/**
	 * Null while the map is missing; how an out-of-range index is handled is left to
	 * StreamApp_SortMap.
	 */
	public String getAppIDByIndex(int nIndex){
		String sAppid = null;
		if(mSortAppList != null)
			sAppid = mSortAppList.getAppidAtIndex(nIndex);
		return sAppid;
	}
	/**
	 * Returns the stored icon path, or null after queuing a download for the appid; a later call
	 * finds the file once it has been written.
	 */
	public static String getAppIconByAppid(String sAppid){
		String sIconFilePath = CheckIconFileExist(sAppid);
		if(sIconFilePath == null)
			addIconDownLoadTask(sAppid);
		return sIconFilePath;
	}
	
	/**
	 * Null when no entry exists, otherwise the node's name as stored.
	 */
	public String getAppNameByAppid(String sAppid){
		String sAppName = null;
		AppInfoNode tmpInfo = getAppInfoByAppid(sAppid);
		if(tmpInfo != null)
			sAppName = tmpInfo.sAppName;
		return sAppName;
	}
	public static String getAppSplashByAppid(String sAppid){
		return CheckSplashFilePath(sAppid);
	}
	private static String CheckSplashFilePath(String sAppid){
		// Uses the fixed StringConst root, not mAppRootPath, which renameInstalledApplication uses
		// for its splash path.
		String sSplashPath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + sAppid +".png";		
		File hFileHandle = new File(sSplashPath);
		if(!hFileHandle.exists())
			sSplashPath = null;
		return sSplashPath;
	}
	/**
	 * Moves an icon into icons/appid.png. The old destination is deleted, or the folder is
	 * created, and then the source is copied and deleted. Nothing is copied when the source file
	 * is absent.
	 */
	public static void savaAppIconFile(String appid,String iconPath){
		
		
		//判断是否替换图标，首先判断G图标源文件是否存在，不存在则不替换

		
		//删除旧图标文件，不存在图标文件夹则创建
		
		String sFolderPath = StringConst.STREAMAPP_KEY_ROOTPATH + "icons/";
		String sDestIconPath = StringConst.STREAMAPP_KEY_ROOTPATH +"icons/" + appid +".png";
	
		File hDestFileHandle = new File(sDestIconPath);
		// When the old file exists its folder exists too, so the folder is only created in the
		// other branch.
		if(hDestFileHandle.exists()){
			hDestFileHandle.delete();
		}else{
			File hFoder = new File(sFolderPath);
			if(!hFoder.exists()){
				hFoder.mkdirs();
			}			
		}
		
		File hSrcFileHandle = new File(iconPath);
		if(hSrcFileHandle.exists()){
			try {
				DHFile.copyFile(iconPath, sDestIconPath);
				DHFile.deleteFile(iconPath);
			
			// Reached only after a successful copy, so if copying throws the node keeps its old
			// path and the list is not refreshed.
			AppInfoNode ainfo = StreamAppManager.getInstance().getAppInfoByAppid(appid);
			ainfo.sIconPath = sDestIconPath;
			mCurrentContext.updataEmptyAppList();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Saves at once, unlike resortAppList, which waits 500 ms.
	 */
	public void saveCurrentAppData(){
		SaveLoaclAppInfoStorage();
	}
	/**
	 * Holds the pending delayed save, or null when none is scheduled; read and written under this
	 * manager's monitor.
	 */
	private Timer saveDataTimer;
	/**
	 * Same move as savaAppIconFile but into splash/; it updates no node and does not refresh the
	 * list.
	 */
	public static void SaveAppSplashFiles(String sAppid,String splashFile) {
		
		String sFolderPath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/";
		String sDestSplashPath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + sAppid +".png";
	
		File hDestFileHandle = new File(sDestSplashPath);
		if(hDestFileHandle.exists()){
			hDestFileHandle.delete();
		}else{
			File hFoder = new File(sFolderPath);
			if(!hFoder.exists()){
				hFoder.mkdirs();
			}			
		}
		
		File hSrcFileHandle = new File(splashFile);
		if(hSrcFileHandle.exists()){
			try {
				DHFile.copyFile(splashFile, sDestSplashPath);
				DHFile.deleteFile(splashFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
	}
	public static void removeAppSplash(String sAppid) {
		String sDestSplashPath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + sAppid +".png";
		File hSplashFile = new File(sDestSplashPath);
		if(hSplashFile.exists()){
			hSplashFile.delete();
		}
	}
	/**
	 * May launch first. Only for install state 2 does it then set state 3, stamp the install time,
	 * copy the server version to the local version, save, and register the appid with the push
	 * helper. Example: state 2 with version "1.2" becomes state 3 with local version "1.2". Always
	 * returns true.
	 */
	public boolean saveAppInfoAndStart(final String appid,boolean StartNow,boolean justDownload){
		AppInfoNode appInfo = getAppInfoByAppid(appid);
		if(StartNow)
			startStreamApp(appInfo,false,justDownload);
		// appInfo is used without a null check, so the appid must have an entry in the map.
		if(appInfo.nInstallState == 2 ){
			appInfo.nInstallState = 3;
			Date curDate = new Date(System.currentTimeMillis());
			// The same timestamp pattern is used for the folder suffix in
			// renameInstalledApplication.
			appInfo.sInstallData = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").format(curDate);
			appInfo.sLocalVersion = appInfo.sVersion;
			SaveLoaclAppInfoStorage();
			// Registration runs on its own thread so the caller is not held up; its result is not
			// used.
			new Thread(new Runnable(){
				public void run() {
					boolean isRegisterSucceed =  (Boolean) InvokeExecutorHelper.QHPushHelper.invoke("registerApp", appid,false);
				}
			}).start();
		}
		return true;
	}
	/**
	 * Does nothing when the appid or the activity is null, and returns true either way.
	 */
	private static boolean addIconDownLoadTask(String appid){
		if(appid != null && mCurrentContext != null){
			mCurrentContext.AddDownLoadIconTask(appid);
		}
		return true;
	}
	/**
	 * Writes each map entry into a JSON object keyed by appid, using the keys sortAppInfoList
	 * reads back. Returns null when the list flag is off and an empty object when the map is null.
	 * A null local version is written as "0".
	 */
	private JSONObject matchAppListAndLocalInfo(){
		JSONObject jObjectTmp = null; 
		if(StreamAppMainActivity.bHasAppList == true)
		{
			Log.v("StreamApp","matchAppListAndLocalInfo");
			jObjectTmp = new JSONObject(); 
			if(jObjectTmp != null && mSortAppList != null) 
			{
				int nLength = mSortAppList.length();
				for(int index = 0; index < nLength; index++){				
					AppInfoNode appinfoNoe = mSortAppList.getObjectAtIndex(index);
					String pAppid = mSortAppList.getAppidAtIndex(index);
					JSONObject newItem = new JSONObject();
					try {
						// The item is attached before it is filled, so a JSONException partway
						// through leaves a partly filled entry in the result.
						jObjectTmp.put(pAppid,newItem);
						newItem.put("id", appinfoNoe.sAppid);
		        		newItem.put("name", appinfoNoe.sAppName);
		        		newItem.put("summary", appinfoNoe.sAppSummary);
		        		newItem.put("version", appinfoNoe.sVersion);	
		        		newItem.put("url", appinfoNoe.sAppUrl);	
		        		// Checked again on disk, so serializing can queue icon downloads for apps
		        		// that have no icon file.
		        		newItem.put("icon", getAppIconByAppid(pAppid));
		        		newItem.put("InstallState", appinfoNoe.nInstallState);
		        		newItem.put("installdata", appinfoNoe.sInstallData);
		        		newItem.put("runtimes", appinfoNoe.lAppRunTimes);
		        		newItem.put("StoreUp", appinfoNoe.bIsStoreUp);
		        		newItem.put("LastRunDate", appinfoNoe.slastRunData); 
						newItem.put("sortindex", appinfoNoe.sSortIndexes);
						newItem.put("size", appinfoNoe.lApplicationSize);
						if(appinfoNoe.sLocalVersion != null)
							newItem.put("localVersion", appinfoNoe.sLocalVersion);
						else
							newItem.put("localVersion", "0");
					} catch (JSONException e) {
						e.printStackTrace();
					}
			
				}
			}
		}
		return jObjectTmp;
	}
	/**
	 * The icon lookup queues a download when the file is missing; the launch itself goes through
	 * startWebappSplash. Always returns true.
	 */
	public boolean startStreamappSplash(String sAppid,String sAppName,String sExtern,boolean isFromShortCut){
	    String sBitPath = getAppIconByAppid(sAppid);
        startWebappSplash(sAppid,sAppName,sExtern,sBitPath,isFromShortCut);
        return true;
	}
	/**
	 * On a first run, push registration starts on a background thread and the launch goes ahead
	 * without waiting for it; the launch is always flagged as coming from a shortcut.
	 */
	public boolean startStreamAppByID(final String sAppid,boolean isfirstRun,boolean justDownload){
		if(isfirstRun){
			StreamAppUtil.printTimeLine("Reg QH Push Th Start:"+sAppid);
			new Thread(new Runnable(){
				public void run() {
					StreamAppUtil.printTimeLine("Reg QH Push:"+sAppid);
					boolean isRegisterSucceed = (Boolean) InvokeExecutorHelper.QHPushHelper.invoke("registerApp", sAppid,false);
					StreamAppUtil.printTimeLine("Reg QH Push Statue:"+isRegisterSucceed);
				}
			}).start();
		}
		startWebAppActivity(sAppid,true,justDownload);
		return true;
	}
	/**
	 * The run count is raised only in memory and reaches the store with the next save.
	 */
	public boolean startStreamApp(AppInfoNode Appinfo,boolean isFromShortcut,boolean justDownload){
		Log.d("StreamApp","startStreamApp Appinfo="+Appinfo.sAppid) ;
		
		startWebAppActivity(Appinfo.sAppid,isFromShortcut,justDownload);
		Appinfo.lAppRunTimes ++;
		// 启动过后去掉该缓存
		mCurrentStartAppid = null;
		return true;
	}
	/**
	 * Deletes the splash under mAppRootPath and renames apps/<appid> to apps/<appid> followed by
	 * the yyyy-MM-dd-HH.mm.ss stamp. Returns the new path, or null when the rename fails, for
	 * example when the folder does not exist.
	 */
	public String renameInstalledApplication(String sAppid){
		String sSplashPath = mAppRootPath+"splash/" +sAppid+".png";
		DHFile.delete(sSplashPath);
		Date curDate = new Date(System.currentTimeMillis());
		String sData = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").format(curDate);
		
		String sAppPath = mAppRootPath+"apps/"+sAppid;
		String sNewPath = mAppRootPath+"apps/"+sAppid + sData;
		
		File hFileHandle = new File(sAppPath);
		String sNewName  = null;
		if(hFileHandle !=null){
			File hNewFileName = new File(sNewPath);
			if(hFileHandle.renameTo(hNewFileName))
				sNewName = sNewPath;
		}
		return sNewName;
	}
	/**
	 * Hands the path to DHFile.delete and always returns true.
	 */
	public boolean removeInstalledApplication(String sAppPath){
		DHFile.delete(sAppPath);
		return true;
	}
	/**
	 * Rebuilds the list by a JSON round trip, then delays the save by 500 ms. Each call cancels
	 * the pending save, so a burst of calls writes the file once. The field is shared with the
	 * timer thread, so both change it under this manager's lock.
	 */
	public synchronized void resortAppList(){
		// With the list flag off this returns null and sortAppInfoList ignores it; the delayed
		// save still runs but writes nothing.
		JSONObject tmpObject = matchAppListAndLocalInfo();
		sortAppInfoList(tmpObject);
		if(saveDataTimer == null)
			saveDataTimer = new Timer();
		else{
			// a cancelled Timer cannot be scheduled again
			saveDataTimer.cancel();
			saveDataTimer = new Timer();
		}
		// Captured so that the task cancels and compares its own timer, not whatever the field
		// holds when the task fires.
		final Timer timer = saveDataTimer;
		saveDataTimer.schedule(new TimerTask(){
			public void run() {
				saveCurrentAppData();
				// Cancelling ends this timer's thread after its single run; a newer timer stays.
				timer.cancel();
				synchronized (StreamAppManager.this) {
					// Compares identity so that a timer scheduled by a later call is not cleared
					// by an older task.
					if(saveDataTimer == timer)
						saveDataTimer = null;
				}
			}
		}, 500);
		
		
	}
	/**
	 * Copies the activity's launching intent so its extras carry over, and sets a per-appid data
	 * URI only when none was present. Adds the appid, the shortcut flag, the name if it is not
	 * empty, the splash path and the icon path; either path can be null.
	 */
	private Intent createWebAppIntent(String activityName,String appid,String splashPath,boolean isFromShortcut){
		Intent action = new Intent(mCurrentContext.getIntent());
		action.setClassName(mCurrentContext, activityName);
        if (action.getData() == null) {
            Uri content_url = Uri .parse("http://update.appstore.example/apps/" + appid);
            action.setData(content_url);
        }
		action.putExtra("appid", appid);
		action.putExtra("from_short_cut_start", isFromShortcut);
		
		String appName = getAppNameByAppid(appid);
		if (!TextUtils.isEmpty(appName)) {
			action.putExtra("name", appName);
		}
		// setFlags replaces any flags copied from the source intent rather than adding to them.
		action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		action.putExtra("app_splash_path", splashPath);
		
		action.putExtra("app_icon", CheckIconFileExist(appid));
		return action;
	}

	/**
	 * Builds the same target intent as createShortcutToDeskTop, since the uninstall broadcast
	 * identifies the shortcut by its name and target intent. Always returns true.
	 */
	public boolean removeShortcutFromDeskTop(String sAppid,String sAppName)
	{
		Intent shortcut=new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, sAppName);
		shortcut.putExtra("duplicate", false);
		Intent shortcutIntent=new Intent();
		// The target is the current activity class when the list flag is on, otherwise the fixed
		// fake list activity.
		if(StreamAppMainActivity.bHasAppList == true)
			shortcutIntent.setClassName(mCurrentContext, mCurrentContext.getClass().getName());
		else
			shortcutIntent.setClassName("io.dcloud.appstream", "io.dcloud.appstream.StreamAppListFakeActivity");
		shortcutIntent.putExtra("appid", sAppid);
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri content_url = Uri .parse("http://update.appstore.example/apps/" +sAppid);
		shortcutIntent.setData(content_url);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		mCurrentContext.sendBroadcast(shortcut);
		return true;
	}
	/**
	 * Broadcasts an install-shortcut request with the name, the target and a bitmap. The bitmap is
	 * the stored icon if one exists, otherwise the bundled asset image. "duplicate" false asks the
	 * launcher not to add a second copy.
	 */
	public boolean createShortcutToDeskTop(String sAppid,String sAppName)
	{
		Intent shortcut=new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// Looked up first; a missing icon also queues a download, and the asset image is used for
		// this shortcut.
		String iconPath = getAppIconByAppid(sAppid);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, sAppName);
		shortcut.putExtra("duplicate", false);	
		Intent shortcutIntent=new Intent();
		if(StreamAppMainActivity.bHasAppList == true)
			shortcutIntent.setClassName(mCurrentContext, mCurrentContext.getClass().getName());
		else
			shortcutIntent.setClassName("io.dcloud.appstream", "io.dcloud.appstream.StreamAppListFakeActivity");
		shortcutIntent.putExtra("appid", sAppid);
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri content_url = Uri .parse("http://update.appstore.example/apps/" +sAppid);
		shortcutIntent.setData(content_url);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		Bitmap bitmap;
		if(iconPath == null)
			bitmap = StreamAppUtil.getAssetsImage("res/HBuilder.png", mCurrentContext);
		else
			bitmap = BitmapFactory.decodeFile(iconPath);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
		mCurrentContext.sendBroadcast(shortcut);
		return true;
	}
	/**
	 * Clears and refills the map from JSON keyed by appid, adding each node through sortInsert so
	 * the map decides the order. Most fields fall back to defaults through opt* calls. The icon
	 * path is taken again from disk, not from the "icon" key. Does nothing when the list flag is
	 * off.
	 */
	private void sortAppInfoList(JSONObject jsonLocalAppinfo){
        if(StreamAppMainActivity.bHasAppList == true)
        {
    		if(mSortAppList == null)
    			mSortAppList = new StreamApp_SortMap();
    		if(mSortAppList.length() > 0){
    			mSortAppList.clear();
    		}
    		Iterator<String> AllKeys = jsonLocalAppinfo.keys();
    		while(AllKeys.hasNext()){
    			String pAppid = AllKeys.next();
    			try {
    				JSONObject UpdataItem = jsonLocalAppinfo.getJSONObject(pAppid);
    				if(UpdataItem != null){
    					AppInfoNode tmpInfoNode = new AppInfoNode();
    					tmpInfoNode.sAppid = pAppid;
    					tmpInfoNode.sAppName= UpdataItem.optString("name");
    					tmpInfoNode.sAppSummary= UpdataItem.optString("summary");
    					tmpInfoNode.sVersion= UpdataItem.optString("version");
    					tmpInfoNode.sAppUrl= UpdataItem.optString("url");
    					tmpInfoNode.sIconPath = getAppIconByAppid(pAppid);
    					// getInt and getLong throw when the key is absent or not numeric. The
    					// empty catch below then drops that whole entry and goes on with the next
    					// key. A numeric string such as "1024" is accepted for size.
    					tmpInfoNode.nInstallState= UpdataItem.getInt("InstallState");
    					tmpInfoNode.bIsStoreUp = UpdataItem.optBoolean("StoreUp");
    					tmpInfoNode.sInstallData= UpdataItem.optString("installdata");
    					tmpInfoNode.lAppRunTimes= UpdataItem.optLong("runtimes");
    					tmpInfoNode.slastRunData= UpdataItem.optString("LastRunDate");
    					tmpInfoNode.sSortIndexes = UpdataItem.optString("sortindex");
    					// optString returns "" for an absent key, so the local version is never
    					// null after a rebuild.
    					tmpInfoNode.sLocalVersion = UpdataItem.optString("localVersion");
    					tmpInfoNode.lApplicationSize = UpdataItem.getLong("size");
    					mSortAppList.sortInsert(pAppid, tmpInfoNode);
    				}
    			} catch (Exception e) {
    			}
    		}
        }
	}
	/**
	 * Merges a server list into the local one. The current map becomes JSON, or an empty object if
	 * there is no map. Each appid in the update gets its server fields written over an existing
	 * item, or a new item with defaults. Local appids missing from the update are kept. The result
	 * is rebuilt, saved and shown. Returns true on success and false when parsing fails or the
	 * list flag is off.
	 */
	public boolean UpdataLoaclAppListByJson(String pString) {		
        if(StreamAppMainActivity.bHasAppList == true)
        {
            boolean bRet = false;
    		try {
    			String pUpdataString = StreamAppUtil.stringToUnicode(pString);
    			JSONObject updataJson = new JSONObject(pUpdataString);
    			if(updataJson != null)
    			{		
    				Iterator<String> AllKeys = updataJson.keys();
    				JSONObject localJson = null;
    				if(mSortAppList == null){
    					localJson = new JSONObject(); 
    				}else{
    					localJson = matchAppListAndLocalInfo();
    				}
    				while(AllKeys.hasNext()){
    					String pAppid = AllKeys.next();
    					// Throws if an update value is not an object; the outer catch then ends
    					// the whole merge before anything is rebuilt or saved.
    					JSONObject UpdataItem = updataJson.getJSONObject(pAppid);
    					JSONObject newItem = null; 
    					try{
    						// A missing key throws JSONException, which is what signals that a new
    						// entry with defaults is needed.
    						newItem = localJson.getJSONObject(pAppid);
    					}catch(JSONException e){
    						newItem = new JSONObject();
    						localJson.put(pAppid, newItem);
    						newItem.put("id", pAppid);						
    						// A new app starts with state 0, not stored, 0 runs and local version
    						// "0", so needUpdata sees any real version as newer.
    						newItem.put("InstallState", 0);
    						newItem.put("StoreUp", false);
    						newItem.put("installdata", "null");
    						newItem.put("runtimes", 0);
    						newItem.put("LastRunDate", "null");
    						newItem.put("localVersion", "0");
    					}
    					newItem.put("name", UpdataItem.optString("name"));
    					newItem.put("summary", UpdataItem.optString("summary"));
    					newItem.put("version", UpdataItem.optString("version"));
    					newItem.put("url", UpdataItem.optString("url"));
    					newItem.put("icon", getAppIconByAppid(pAppid));

    					newItem.put("sortindex", UpdataItem.optString("sortindex"));
    					// Stored as a string; sortAppInfoList reads it back with getLong, which
    					// parses numeric strings.
    					newItem.put("size", UpdataItem.optString("size"));
    				}
    				sortAppInfoList(localJson);			
    				SaveLoaclAppInfoStorage();
    				mCurrentContext.updataEmptyAppList();
    				bRet = true;
    			}
    		
    		} catch (JSONException e) {
    		}
    		return bRet;
        }
		return false;
	}
	/**
	 * Only checks the disk: it returns the path if the file exists and null otherwise, and unlike
	 * getAppIconByAppid it queues no download.
	 */
	private static String CheckIconFileExist(String sAppid){
		String sIconPath = StringConst.STREAMAPP_KEY_ROOTPATH + "icons/" + sAppid +".png";
		File hFileHandle = new File(sIconPath);
		if(!hFileHandle.exists())
			sIconPath = null;
		return sIconPath;
	}	
	/**
	 * Launch with the stream splash. It adds the app name under two keys and the extern value when
	 * it is not null, and sets has_stream_splash to true.
	 */
	private void startWebappSplash(String sAppID,String sAppName,String sAppExtern,String sAppIconPath, boolean isFromShortCut){
        Intent action = createWebAppIntent("io.dcloud.WebAppActivity", sAppID,getAppSplashByAppid(sAppID),isFromShortCut);
        if (!TextUtils.isEmpty(sAppName)) {
            action.putExtra("app_name", sAppName);
            action.putExtra("name", sAppName);
        }
        if(sAppExtern != null)
            action.putExtra("app_extern", sAppExtern);

        // Defaults to the current activity class and switches to the fake list activity when the
        // BaseInfo check on the activity is true.
        String short_cut_class_name = mCurrentContext.getClass().getName();
        if(BaseInfo.isForQihooHelper(mCurrentContext)){
            short_cut_class_name = "io.dcloud.appstream.StreamAppListFakeActivity";
        }
        action.putExtra("short_cut_class_name", short_cut_class_name);
        action.putExtra("has_stream_splash", true);
        action.putExtra("is_stream_app", true);
        mCurrentContext.startActivity(action);
        // Passing 0 for both animations turns off the activity transition.
        mCurrentContext.overridePendingTransition(0, 0);
	}
	
    /**
     * Like startWebappSplash, but it passes just_download, sets has_stream_splash to false and
     * adds no extern value.
     */
    private void startWebAppActivity(String sAppid,boolean isFromShortcut,boolean justDownload) {        
        String className = "io.dcloud.WebAppActivity";
        Intent action = createWebAppIntent(className, sAppid, getAppSplashByAppid(sAppid), isFromShortcut);
        String appName = getAppNameByAppid(sAppid);
        if (!TextUtils.isEmpty(appName)) {
            action.putExtra("name", appName);
        }
        
        String short_cut_class_name = mCurrentContext.getClass().getName();
        if(BaseInfo.isForQihooHelper(mCurrentContext)){
            short_cut_class_name = "io.dcloud.appstream.StreamAppListFakeActivity";
        }
        action.putExtra("short_cut_class_name", short_cut_class_name);
        action.putExtra("just_download", justDownload);
        action.putExtra("has_stream_splash", false);
        action.putExtra("is_stream_app", true);
        mCurrentContext.startActivity(action);
        mCurrentContext.overridePendingTransition(0, 0);
    }
	/**
	 * When the read returns null, parsing is skipped. A parse error is logged and leaves the map
	 * null, so the getters return empty results.
	 */
	private void initLocalAppsInfo()	{
		String AppInfo = StreamAppUtil.stringToUnicode(ReadLoaclAppInfoStoreage());
		if(AppInfo != null)	{
			try {		
				JSONObject  mLocalAppinfo = new JSONObject(AppInfo);
				sortAppInfoList(mLocalAppinfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}			
	}
	
	/**
	 * Serializes the map and overwrites the store file, creating the root folder and the file when
	 * they are missing. Returns false only when serialization gives null, that is when the list
	 * flag is off. I/O errors are logged and still return true.
	 */
	private boolean SaveLoaclAppInfoStorage(){
		boolean bRet = true;		
		JSONObject jsObj = matchAppListAndLocalInfo();
		if(jsObj != null){			
			String pStorageJsonString = jsObj.toString();
			try {			
				File hFileHandle = new File(mLocalAppInfofilePath);
				if(hFileHandle.exists() == false)	{
					File destDir = new File(mAppRootPath);
					if(destDir.exists() == false){
						destDir.mkdirs();
					}
					hFileHandle.createNewFile();
				}
				FileOutputStream fsave = new FileOutputStream(hFileHandle);
				if(fsave != null)	{				
					// getBytes uses the platform default charset, which on Android is UTF-8,
					// matching the decoding in ReadLoaclAppInfoStoreage.
					byte[] buffer = pStorageJsonString.getBytes();
					try {
						fsave.write(buffer);
					} finally {
						fsave.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Reads the file into one buffer sized by available() and decodes it as UTF-8. Returns null
	 * when the file is missing or any exception is thrown.
	 */
	private String ReadLoaclAppInfoStoreage(){
		try {			
			File f = new File(mLocalAppInfofilePath);
			if(f.exists()){
				FileInputStream fin = new FileInputStream(mLocalAppInfofilePath);
				try {
					byte[] buffer = new byte[fin.available()];
					fin.read(buffer);

					return EncodingUtils.getString(buffer, "UTF-8");
				} finally {
					fin.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Marks an app outdated when its local version comes before the server version by
	 * String.compareTo, and records its appid. Example: a new entry's "0" against "1.2" compares
	 * negative, so it returns true. The node and both versions must be non-null.
	 */
	public boolean needUpdata(String sAppid){
		boolean bRet = false;
		AppInfoNode pAppinfo = getAppInfoByAppid(sAppid);
		int nStates = pAppinfo.sLocalVersion.compareTo(pAppinfo.sVersion);
		if(nStates < 0)	{
			bRet = true;
			if(sUpdataAppidList == null)
				sUpdataAppidList = new ArrayList<String>();	
			sUpdataAppidList.add(sAppid);
		}
		return bRet;
	}
	
}
