/*
 * Static helpers for a stream-app launcher: they load images and text from assets, scale a value
 * by display density, report screen size and package details, and check whether an app's www
 * folder holds a non-empty manifest.json. They also pull an appid out of an incoming Intent,
 * either from its "url" extra or from its data URI. Both appid parsers rely on getAppidFromString
 * and the "s/" marker. Both also rewrite the Intent as a side effect, so a caller that reads the
 * Intent afterwards sees the trimmed data and, for the extra, its removal.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.util.EncodingUtils;

public class StreamAppUtil {

	/**
	 * Returns null when the asset cannot be opened or cannot be decoded; the stream is closed in
	 * finally even if decoding throws.
	 */
	public static Bitmap getAssetsImage(String resPath,Context mActivity) {

		Bitmap bmReturnVal=null;  
		  
		try {  
			InputStream in = mActivity.getAssets().open(resPath);
			try {
				bmReturnVal = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {  
			e.printStackTrace(); 
		}  
		return bmReturnVal;
	}
	/*获取基于密度的高度值*/
	public static int getDeivceSuitablePixel(StreamAppMainActivity activity,int nInValue ){
		
		DisplayMetrics metric = new DisplayMetrics();  
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);  
		float density  = metric.density;  
		// The cast truncates toward zero: 48 at density 1.5 gives 72, and 10 at density 1.33 gives
		// 13.
		float height = nInValue * density;
		
		return (int)height; 
	}
	
	
	
	//检查应用是否存在
	
	static boolean checkAppisInstalledByID(String sAppid){
		
		boolean bIsInstalled = false;
		
		// An app counts as installed only if the www directory exists and its manifest.json has a
		// length greater than zero, so an empty manifest reads as not installed.
		String sAppPath = StringConst.STREAMAPP_KEY_ROOTPATH + "apps/"+ sAppid +"/www/";
		File hFileHandle = new File (sAppPath);
		
		if (hFileHandle.exists()){
			//检测json文件是否存在
			File hJsonPath = new File (sAppPath+"/manifest.json");
			if (hJsonPath.exists() && hJsonPath.length()>0){
				 bIsInstalled = true;
			}
		}
		
		return bIsInstalled;
	}
	
	
	//获取屏幕宽高的信息
	public static String getDeviceScreenWidth(StreamAppMainActivity actity){
		
		  DisplayMetrics  mDisplayMetrics = new DisplayMetrics();  
		  actity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		  return String.valueOf( mDisplayMetrics.widthPixels );
	}
	
	public static String getDeviceScreenHeight(StreamAppMainActivity actity){
		
		  DisplayMetrics  mDisplayMetrics = new DisplayMetrics();  
		  actity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		  return String.valueOf( mDisplayMetrics.heightPixels );
	}
	
	/**
	 * Decodes the whole asset as UTF-8 and returns null when opening or reading throws.
	 */
	public static String  getAssetsHtmlString(String resPath,Context context) {
		
		String sReturnVal = null;
		
		try {  
			InputStream io = context.getAssets().open(resPath);
			try {
				byte[]  buffer = new byte[io.available()];
				io.read(buffer);
				sReturnVal = EncodingUtils.getString(buffer, "UTF-8");
			} finally {
				io.close();
			}
		} catch (IOException e) {  
			e.printStackTrace(); 
		}  
		
		return sReturnVal;
		
	} 
	
	
	public static  void printTimeLine(String sString){
		
		  // The timestamp is in whole seconds because the milliseconds are integer-divided by
		  // 1000.
		  Logger.d("StreamApp_TimerLine",sString+" TMSTP: "+System.currentTimeMillis()/1000 );
	}
	
	/**
	 * 获取应用信息
	 * 
	 * */
	public static String getAppName(Activity mActivity){
		PackageManager pm = mActivity.getPackageManager();
		//应用信息
		ApplicationInfo ai = mActivity.getApplicationInfo();
		//应用名
		return ai.loadLabel(pm).toString();
	}
	
	/**
	 * Returns null when the package lookup fails.
	 */
	public static String getPackageVersionName(Activity mActivity){
		String pVersionName = null;
		
		try {
			PackageInfo pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			pVersionName = pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return pVersionName;
	}
	
	public static String getPackageName(Activity mActivity){
		return mActivity.getPackageName();
	}
	
	/**
	 * Returns null for null input. The string is encoded as UTF-8, read back through
	 * UnicodeInputStream, and rebuilt with the platform default charset; it yields "" when
	 * encoding or reading fails.
	 */
	public static String stringToUnicode(String sJson){
		if(sJson == null){
			return null;
		}
		String sReturn = "";
		InputStream pConfigIs = null;
		try {
			pConfigIs = new ByteArrayInputStream(sJson.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if(pConfigIs != null){
			try {
				pConfigIs = new UnicodeInputStream(pConfigIs, Charset.defaultCharset().name());
				sReturn = new String(IOUtil.getBytes(pConfigIs));
			} catch (IOException e) {
				e.printStackTrace();
				Logger.e("parseConfig error="+e.getMessage());
			}
		}
		return sReturn;
	}
	
	/**
	 * Marker that comes right before the appid, in both the "url" extra path and the data URI.
	 */
	private static final String PRE_APPID = "s/";
	/**
	 * The hosts are matched with endsWith, so subdomains of these hosts are accepted too.
	 */
	private static final String DCLOUD_IO = "apps-one.example";
	private static final String DCLOUD_NET_CN = "apps-two.example";
	private static final String M3W_CN = "apps-three.example";
	private static final String MOBILE3W_COM = "apps-four.example";
	public static String getAppidString(Intent intent){
		String appid = null;
		String oriUrl = intent.getStringExtra("url");
		if(oriUrl == null){
			return appid;
		}
		// If there is no "//", indexOf gives -1, and adding 2 makes the cut start at index 1.
		String url = oriUrl.substring(oriUrl.indexOf("//")+"//".length());
		int hostUrlPos = url.indexOf("/");
		// A URL with no "/" after the host, or one beginning with "/", leaves appid null.
		if(hostUrlPos>0){
			String hostUrl = url.substring(0, hostUrlPos);
			String subUrl = url.substring(hostUrlPos);
			if(hostUrl.endsWith(DCLOUD_IO) || hostUrl.endsWith(DCLOUD_NET_CN) || hostUrl.endsWith(M3W_CN) || hostUrl.endsWith(MOBILE3W_COM)){
				// 形如 /s/appid/path?a=b
				try{
					appid = getAppidFromString(subUrl);
					if(appid == null){
						return null;
					}
					// The remainder starts after the first occurrence of the appid text inside
					// subUrl.
					subUrl = subUrl.substring(subUrl.indexOf(appid)+appid.length());
					if(subUrl.startsWith("/")){
						subUrl = subUrl.substring(1);
					}
					if(subUrl.startsWith("?")){
						subUrl = subUrl.substring(1);
					}
					if(!TextUtils.isEmpty(subUrl)){
						intent.setData(Uri.parse(subUrl));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		// The extra is removed only for a non-empty appid; the early null return at the parse step
		// skips this, so the url extra stays.
		if(!TextUtils.isEmpty(appid)){ // 已解析出appid，清除url
			intent.removeExtra("url");
		}
		return appid;
	}
	
	/**
	 * Takes the text after the first "s/", up to "?" or the end, then cuts at the first "/". For
	 * example, "/s/abc/page?x=1" gives "abc". A "?" at index 0 is treated as absent. Returns null
	 * when no "s/" comes before the "?".
	 */
	private static String getAppidFromString(String str){
		int p_end = str.indexOf("?");
		int p_start = str.indexOf(PRE_APPID);
		if(p_start < 0 || (p_end > 0 && p_start > p_end)){
			return null;
		}
		String appid;
		if(p_end>0){
			appid = str.substring(p_start+PRE_APPID.length(), p_end);
		}else{
			appid = str.substring(p_start+PRE_APPID.length());
		}
		int p = appid.indexOf("/");
		// Only a "/" after index 0 cuts the appid, so "s//x" gives "/x".
		if(p>0){
			appid = appid.substring(0, p);
		}
		return appid;
	}
	
	/**
	 * 获取APPID，并对URL进行补齐<br>
	 * 如：scheme://s/appid/path?a=b 获取 appid 并将URL处理为 <br>
	 * scheme://a=b <br>
	 * @param intent 调用程序的Intent Uri格式数据
	 */
	public static String getAppidFromScheme(Intent intent){
		String appid = null;
		String uri = intent.getDataString();
		int p_e = uri.indexOf("?");
		int p_s = uri.indexOf(PRE_APPID);
		// When "s/" is absent from the part before "?", the data is left unchanged and null is returned.
		if(p_s >= 0 && (p_e < 0 || p_s < p_e)){
			String queryUrl = ""; // 查询字符串
			if(p_e > 0){
				queryUrl = uri.substring(p_e + 1); // 获取查询字符串
				String subUrl = uri.substring(p_s, p_e+1);
				appid = getAppidFromString(subUrl);
			}else{
				appid = uri.substring(p_s+PRE_APPID.length());
				int p = appid.indexOf("/");
				if(p>0){
					appid = appid.substring(0, p);
				}
			}
			// Without a query, the new URI is just the text before "s/", so the appid and path are
			// dropped.
			String n_uri = uri.substring(0, p_s) + queryUrl;
			intent.setData(Uri.parse(n_uri));
		}
		return appid;
	}
}
