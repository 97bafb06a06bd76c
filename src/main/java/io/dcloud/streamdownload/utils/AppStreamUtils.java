/*
 * Static helpers for streamed apps: they send the download-finish broadcast, parse an app's
 * appstream.json into an AppInfo tree of PageInfo and ResourceInfo objects, and answer status
 * queries for an app, a page or a single file. The app and page checks first look for the app
 * directory's complete flag and only otherwise parse the JSON through getAppInfo. getAppInfo keeps
 * the last parsed AppInfo in a single static field and refreshes its statuses on every hit. The
 * remaining methods build server URLs and file paths under the app directory.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.NetworkTypeUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.AppInfo;
import io.dcloud.streamdownload.PageInfo;
import io.dcloud.streamdownload.ResourceInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppStream动态模块化工具类
 * 
 *
 */
public class AppStreamUtils implements IReflectAble{
	
	/**
	 * File下载完成广播
	 */
	public static String CONTRACT_BROADCAST_ACTION = ".streamdownload.downloadfinish";
	/**
	 * Extra keys under which sendDownloadFinishBroadcast stores its arguments; status and type are
	 * put as ints, the rest as strings.
	 */
	public static final String CONTRACT_INTENT_EXTRA_STATUS= "status";
	public static final String CONTRACT_INTENT_EXTRA_URL = "url";
	public static final String CONTRACT_INTENT_EXTRA_APPID = "appid";
	public static final String CONTRACT_INTENT_EXTRA_TYPE = "type";
	public static final String CONTRACT_INTENT_EXTRA_FILE= "filepath";
	public static final String CONTRACT_INTENT_EXTRA_FLAG = "flag";
	
	/**文件下载的优先级*/
	public static final int PRIORITY_MIN = 1;
	/**
	 * parseAppJson gives the main page PRIORITY_MIN, named pages PRIORITY_NORMAL and the synthetic
	 * idle page PRIORITY_MAX.
	 */
	public static final int PRIORITY_NORMAL = 100;
	public static final int PRIORITY_MAX = 200;
	
	public static final int PRIORITY_APP_LIST = 0;
	
	/**文件下载的状态*/
	public static final int CONTRACT_STATUS_UNFINISHED=0;
	public static final int CONTRACT_STATUS_SUCCESS=1;
	public static final int CONTRACT_STATUS_FAIL=2;
	/**
	 * Only checkPageStatus returns NOT_FOUND, when no page matches the path;
	 * checkPageOrResourceStatus then falls back to a file check.
	 */
	public static final int CONTRACT_STATUS_NOT_FOUND=3;
	
	public static final int CONTRACT_TYPE_SINGLE_FILE=0;
	/**
	 * ZIP_FILE is the type WgtFileTaskManager broadcasts for package downloads.
	 */
	public static final int CONTRACT_TYPE_ZIP_FILE=1;
	public static final int CONTRACT_TYPE_STREAM_JSON=2;
	public static final int CONTRACT_TYPE_STREAM_PAGE=3;
	public static final int CONTRACT_TYPE_STREAM_MAIN_PAGE=4;
	public static final int CONTRACT_TYPE_STREAM_APP=5;
			
	/**API地址*/
	public static final String URL_ROOT="http://stream.example";

	/**数据缓存*/
	private static AppInfo sAppInfoCache = null;
	
	public static void sendDownloadFinishBroadcast(Context context,String url,String filePath,String appid,String flag,int type,int status){
		// The action string is the context's package name followed by CONTRACT_BROADCAST_ACTION,
		// so receivers must register that same combined string.
		Intent intent = new Intent(context.getPackageName()+AppStreamUtils.CONTRACT_BROADCAST_ACTION);
		intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_STATUS, status);
		intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_URL, url);
		intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_FILE, filePath);
		intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_APPID, appid);
		intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_FLAG,flag);
		intent.putExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_TYPE,type);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Caches one AppInfo. A request for the cached appid calls refreshStatus(true) and returns it.
	 * Any other appid re-parses appstream.json and replaces the cache; a failed parse stores null,
	 * so the next call parses again.
	 */
	private static AppInfo getAppInfo(String appid){
		if (sAppInfoCache != null && appid.equals(sAppInfoCache.getAppid())) {
			sAppInfoCache.refreshStatus(true);
			return sAppInfoCache;
		}
		String jsonFilePath = getJsonFilePath(appid);
		sAppInfoCache = parseAppJson(jsonFilePath, appid);
		return sAppInfoCache;
	}
	
	/**
	 * 判断相对路径是否为有效文件路径，本方法仅针对于动态模块化项目
	 * 
	 * @param filepath 文件路径
	 */
	public static boolean checkFilepathValidity(String filepath) {
		//获取AppInfo信息
		boolean isFilepathEffective = false;
		String appid = AppidUtils.getAppidByFilepath(filepath);
		AppInfo appInfo = getAppInfo(appid);
		if (appInfo == null) {
			return isFilepathEffective;
		}
		//检测文件路径是否为有效路径
		List<ResourceInfo> resourceInfos = appInfo.getResourceInfos();
		if (filepath.startsWith("file://")) {
			filepath = filepath.substring("file://".length());
		}
		// Exact string comparison, so a relative path or one with different separators does not
		// match a resource's file path.
		for (ResourceInfo info : resourceInfos) {
			if (filepath.equals(info.getFilePath())){
				isFilepathEffective = true;
				break;
			}
		}
		return isFilepathEffective;
	}
	
	public static int checkAppStatus(String appid) {
		// The complete flag answers SUCCESS without reading appstream.json.
		if (StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid))) {
			return AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		}
		AppInfo appInfo = getAppInfo(appid);
		if (appInfo == null) {
			//无数据模块，为异常情况
			return AppStreamUtils.CONTRACT_STATUS_FAIL;
		} else {
			int status = appInfo.getStatus();
			// Known statuses pass through; any other value falls through to the FAIL return at the
			// end.
			switch (status) {
				case AppStreamUtils.CONTRACT_STATUS_UNFINISHED:
					return AppStreamUtils.CONTRACT_STATUS_UNFINISHED;
				case AppStreamUtils.CONTRACT_STATUS_SUCCESS:
					return AppStreamUtils.CONTRACT_STATUS_SUCCESS;
				case AppStreamUtils.CONTRACT_STATUS_FAIL:
					return AppStreamUtils.CONTRACT_STATUS_FAIL;
			}
		}
		return AppStreamUtils.CONTRACT_STATUS_FAIL;
	}
	
	public static int checkPageOrResourceStatus(String filePath,String appid) {
		if (filePath.startsWith("file://")) {
			filePath = filePath.substring("file://".length());
		}
		File file = new File(filePath);
		// Existence is checked before the complete flag, so a missing file is FAIL even when the
		// app is complete.
		if (!file.exists()) {
			//文件不存在
			LogUtils.debugStreamMsg("AppStreamUtils#checkPageOrResourceStatus : not exist "+filePath);
			return AppStreamUtils.CONTRACT_STATUS_FAIL;
		}
		//文件已下载
		if (StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid))) {
			return AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		}
		//未下载完所有文件
		int pageStatus = checkPageStatus(filePath, appid);
		if(pageStatus == AppStreamUtils.CONTRACT_STATUS_NOT_FOUND
				|| pageStatus == AppStreamUtils.CONTRACT_STATUS_UNFINISHED){
			LogUtils.debugStreamMsg("AppStreamUtils#checkPageOrResourceStatus : Not a page. Check resource status.");
			pageStatus = checkResourceStatus(filePath);
		}
		return pageStatus;
	}
	
	/**
	 * Returns SUCCESS for a complete app and FAIL when appstream.json cannot be parsed. A matched
	 * page's status is mapped to SUCCESS, UNFINISHED or FAIL, and NOT_FOUND is returned when no
	 * page's file path equals the path.
	 */
	public static int checkPageStatus(String pagePath,String appid) {
		//未下载完所有文件
		if (!StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid))) {
			AppInfo appInfo = getAppInfo(appid);
			if (appInfo == null) {
				//无数据模块，为异常情况
				return AppStreamUtils.CONTRACT_STATUS_FAIL;
			}
			if (pagePath.startsWith("file://")) {
				pagePath = pagePath.substring("file://".length());
			}
			List<PageInfo> pageInfos = appInfo.getPageInfos();
			for(PageInfo pageInfo:pageInfos){
				// Only pages from getPageInfos are searched; the first whose file path equals the
				// stripped path decides the result.
				if(pageInfo.getFilePath().equals(pagePath)){
					//数据模块中存在指定页面的信息
					int status = pageInfo.getStatus();
					switch (status) {
						case AppStreamUtils.CONTRACT_STATUS_SUCCESS:{
							return AppStreamUtils.CONTRACT_STATUS_SUCCESS;
						}
						case AppStreamUtils.CONTRACT_STATUS_UNFINISHED:{
							return AppStreamUtils.CONTRACT_STATUS_UNFINISHED;
						}
					}
					return AppStreamUtils.CONTRACT_STATUS_FAIL;
				}
			}
			return AppStreamUtils.CONTRACT_STATUS_NOT_FOUND;
		}
		return AppStreamUtils.CONTRACT_STATUS_SUCCESS;
	}	
	
	/**
	 * Pure existence check: it never reports UNFINISHED, and any present file counts as SUCCESS.
	 */
	public static int checkResourceStatus(String resourceFilePath){
		if (resourceFilePath.startsWith("file://")) {
			resourceFilePath = resourceFilePath.substring("file://".length());
		}
		File file = new File(resourceFilePath);
		if(file.exists()){
			return AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		}else{
			return AppStreamUtils.CONTRACT_STATUS_FAIL;
		}
	}
	
	/**
	 * Reads appstream.json and builds the AppInfo. The rooturl is prefixed to every href and
	 * resource path by plain concatenation, so rooturl R/ and href a.html give R/a.html. Read
	 * errors and JSON errors are logged, recorded via TestUtil, and make the method return null.
	 */
	public static AppInfo parseAppJson(String appJsonPath,String appid){
		String jsonStr = "";
		try {
			byte[] file = DHFile.readAll(appJsonPath);
			// A null read is only logged; nothing is thrown here, so control continues to the JSON
			// block.
			if (file != null) {
				jsonStr = new String(file);
			}else{
				LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : FileNotFoundException.");
			}
		} catch (Exception e) {
			LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : IOException.");
			e.printStackTrace();
			TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(14, 1);
			TestUtil.PointTime.addErrorInfo(errorInfo);
			return null;
		}
		try {
			JSONObject jsonRoot = new JSONObject(jsonStr);
			// getString makes rooturl mandatory: without it a JSONException turns the whole parse
			// into null.
			String urlRoot = jsonRoot.getString("rooturl");
			AppInfo appInfo = new AppInfo(urlRoot, appid);
			appInfo.setAppid(appid);
			
			//主页
			JSONObject jsonHash = jsonRoot.optJSONObject("index");
			// The main page gets no title and is attached through setMainPageInfo rather than
			// addPageInfo.
			PageInfo mainPageInfo = jsonHash == null ? null : parsePageJson(jsonHash, urlRoot,appid);
			if(mainPageInfo != null){
				appInfo.setMainPageInfo(mainPageInfo);
				mainPageInfo.setAppInfo(appInfo);
				mainPageInfo.setPriority(PRIORITY_MIN);
				mainPageInfo.setMainPage(true);
				// isNull is true for a missing key or a JSON null, so the zip URL is set only when
				// a value is present.
				if(!jsonHash.isNull("zip")){
					mainPageInfo.setZipUrl(jsonHash.optString("zip"));
				}
			}
			//其他页面
			JSONObject jsonPages = jsonRoot.optJSONObject("pages");
			if(jsonPages != null){
				Iterator<String> pageTitles=jsonPages.keys();
				while(pageTitles.hasNext()){
					String pageTitle = pageTitles.next();
					// getJSONObject throws if a page entry is not an object, failing the whole
					// parse. Entries without href are skipped instead.
					jsonHash = jsonPages.getJSONObject(pageTitle);
					PageInfo pageInfo = parsePageJson(jsonHash,urlRoot,appid);
					if(pageInfo == null){
						continue;
					}
					pageInfo.setTitle(pageTitle);
					pageInfo.setAppInfo(appInfo);
					pageInfo.setPriority(PRIORITY_NORMAL);
					
					appInfo.addPageInfo(pageInfo);
				}
			}
			//闲时下载
			JSONObject jsonIdles = jsonRoot.optJSONObject("idle");
			if(jsonIdles != null){
				// The idle entry becomes a synthetic page titled idle, with URL rooturl plus idle,
				// holding resources that belong to no real page.
				PageInfo idlePageInfo = new PageInfo(urlRoot + "idle",appid);
				JSONArray jsonIdle = jsonIdles.optJSONArray("resources");
				if (jsonIdle != null) {
					for(int i=0;i<jsonIdle.length();i++){
						String urlIdle = jsonIdle.optString(i);
						if(!urlIdle.equals("")){
							urlIdle = urlRoot + urlIdle;
							ResourceInfo resourceInfo = new ResourceInfo(urlIdle,appid);
							// Idle resources are pre-marked SUCCESS when already on disk, like the
							// href resource in parsePageJson.
							if(StorageUtils.checkFileExist(AppidUtils.getFilePathByUrl(urlIdle, appid))){
								resourceInfo.setStatus(AppStreamUtils.CONTRACT_STATUS_SUCCESS);
							}
							idlePageInfo.addResourceInfo(resourceInfo);
							resourceInfo.setPageInfo(idlePageInfo);
						}
					}
				}
				idlePageInfo.setTitle("idle");
				idlePageInfo.setAppInfo(appInfo);
				idlePageInfo.setPriority(PRIORITY_MAX);

				appInfo.addPageInfo(idlePageInfo);
			}
			
			// Called once every page is attached, so the recursive refresh reaches all of them.
			appInfo.refreshStatus(true);
			return appInfo;
		} catch (JSONException e) {
			LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : JSONException.");
			TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(14, 1);
			TestUtil.PointTime.addErrorInfo(errorInfo);
			return null;
		}
	}
	
	/**
	 * Returns null when href is missing or empty, and callers then skip the page. The href itself
	 * becomes the page's first resource; the listed resources start UNFINISHED without a disk
	 * check here.
	 */
	private static PageInfo parsePageJson(JSONObject jsonHash,String urlRoot,String appid) throws JSONException{
		PageInfo pageInfo;
		String urlHref = jsonHash.optString("href");
		if(urlHref.equals("")){
			return null;
		}
		urlHref=urlRoot+urlHref;
		pageInfo= new PageInfo(urlHref,appid);
		//href
		ResourceInfo hrefResourceInfo = new ResourceInfo(urlHref,appid);
		String hrefFilePath = AppidUtils.getFilePathByUrl(urlHref, appid);
		if(StorageUtils.checkFileExist(hrefFilePath)){
			hrefResourceInfo.setStatus(AppStreamUtils.CONTRACT_STATUS_SUCCESS);
		}
		pageInfo.addResourceInfo(hrefResourceInfo);
		hrefResourceInfo.setPageInfo(pageInfo);
		
		//resources
		JSONArray jsonResources = jsonHash.optJSONArray("resources");
		if (jsonResources != null) {
			for(int i=0;i<jsonResources.length();i++){
				String urlResource = jsonResources.optString(i);
				if(!urlResource.equals("")){
					urlResource=urlRoot+urlResource;
					ResourceInfo resourceInfo = new ResourceInfo(urlResource,appid);
					
					pageInfo.addResourceInfo(resourceInfo);
					resourceInfo.setPageInfo(pageInfo);
				}
			}
		}
		
		//refer 
		JSONArray jsonRefers = jsonHash.optJSONArray("refer");
		if (jsonRefers != null) {
			for(int i = 0;i<jsonRefers.length();i++){
				String pageTitle = jsonRefers.optString(i);
				if(!pageTitle.equals("")){
					pageInfo.addReferPage(pageTitle);
				}
			}
		}
		
		//priority
		int priority = jsonHash.optInt("priority",PRIORITY_MIN);
		pageInfo.setReferPriority(priority);
		
		return pageInfo;
	}

	/**
	 * Builds the stream JSON request URL. appid and IMEI are appended as they are and the model is
	 * URL-encoded; if encoding fails, md stays null and string concatenation writes it as null.
	 */
	public static String getJsonUrl(String appid,Context context){
		TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei="";
		// Without a TelephonyManager the imei parameter is empty.
		if(tm!=null){
			imei=tm.getDeviceId();
		}
		String md=null;
		try {
			md = URLEncoder.encode(Build.MODEL, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String jsonUrl=AppStreamUtils.URL_ROOT+"/resource/stream?appid="+appid+"&imei="+imei+
				"&net="+NetworkTypeUtil.getNetworkType(context)+
				"&vb="+TestUtil.PointTime.getBaseVer(context)+
				"&md="+md+
				"&os="+Build.VERSION.SDK_INT;
	
		return jsonUrl;
	}
	
	public static String getJsonFilePath(String appid){
		String appFilePath=AppidUtils.getAppFilePathByAppid(appid);
		return appFilePath+"/"+"appstream.json";
	}
	
	/**
	 * Both paths sit directly in the app directory; index.zip is the archive
	 * PageInfo.checkDownloadFile unpacks.
	 */
	public static String getIndexZipFilePath(String appid){
		String appFilePath = AppidUtils.getAppFilePathByAppid(appid);
		return appFilePath+"/"+"index.zip";
	}
	
}
