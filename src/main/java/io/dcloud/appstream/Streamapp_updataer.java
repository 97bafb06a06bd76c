/*
 * Handles a platform update offered by a server JSON reply. It prompts the user, downloads the APK
 * through the system DownloadManager and launches the package installer when the file is ready. It
 * remembers which version was cancelled, downloaded or installed in a small JSON file. The
 * constructor stores the instance in the static updataHandle and loads that file.
 * CheckStreamPlatformUpdata posts the JSON to the static handler, which shows the dialog and
 * reaches every piece of state through updataHandle, so an instance must be constructed before any
 * check is posted. Both onReceive and checkLocakDownloadedAPK resolve the downloaded file from a
 * task ID, start the installer and then persist the installed version.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import io.dcloud.common.constant.StringConst;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理应用更新请求
 */
public class Streamapp_updataer extends BroadcastReceiver {

    /**
     * The static handler reads and writes state only through this reference, so the most recently
     * constructed instance is the one every dialog and download uses.
     */
    public static Streamapp_updataer updataHandle=null; //只能存在一个updataer
    /**
     * These four strings are the JSON keys of the config file; ReadUpdataConfig and
     * getNewUpdataJsonObj must use the same keys or saved values are lost.
     */
    public static String UPDATAINFO_LASTCANCELVERSION = "lastCancleVer";
    public static String UPDATAINFO_CURRENTUPDVER="CurUPDVer";
    public static String UPDATAINFO_DOWNLOADTASKID="CurDownTaskID";
    public static String UPDATAINFO_LASTINSTALLVER="LastInstallVer";

    /*
    内部处理事件ID
     */
    private static final int TASK_BEGIN = 1;

    /**
     * Used for dialogs, system services, registering this receiver and starting the installer;
     * CheckStreamPlatformUpdata replaces it with the caller's activity.
     */
    public Activity mCurrentContext=null;
    /**
     * Held only in memory, starting at 0 after every launch; onReceive matches completion
     * broadcasts against it, while the persisted copy is mDownloadTaskId.
     */
    public long currentDownTaskID=0;   //当前downloader任务ID

    //最后一次安装的版本
    public String mLastInstallVersion=null;
    //最后取消的版本
    public String mLastCancleVersion=null;
    //当前更新到的版本信息
    public String mCurrentUpdVersion=null;

    /**
     * Persisted across launches so checkLocakDownloadedAPK can find an APK that finished
     * downloading in an earlier run.
     */
    public long mDownloadTaskId=0;                        //当前更新版本的下载任务ID
    public String mUpdataConfigFile="StreamappUpdata.info";       //更新配置文件信息，如最后一次取消更新的版本
    public String mAppRootPath=null;
    /**
     * Built by plain concatenation of the root path and the file name, with no separator inserted
     * between them.
     */
    public String mLocalAppUpdatafilePath=null;                   //更新配置文件存储路径

    /**
     * Only TASK_BEGIN is acted on; its obj is the raw update JSON string, and the dialog it builds
     * uses updataHandle.mCurrentContext as read when the message is processed.
     */
    static Handler  mHandler = new Handler() {

        // 从str1中删除str2包含的所有字符
        private String removeString(String str1, String str2) {
            // Puts each character of str2 into a lookup map, then compacts chs1 in place, keeping
            // the characters not found; for example "a\b\c" with "\" gives "abc".
            char[] chs1 = str1.toCharArray();
            HashMap<String, String> hm = new HashMap<String, String>();
            for (int i = 0; i < str2.length(); i++) {
                hm.put("" + str2.charAt(i), "");
            }
            int counter = 0, tmp = 0;
            for (int i = 0; i < chs1.length; i++) {
                String s = "" + chs1[i];
                String v = hm.get(s);
                if (v != null) {
                    tmp++;
                } else {
                    // counter never passes i, so writing in place only overwrites slots that have
                    // already been read.
                    chs1[counter++] = chs1[i];
                }
            }
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < counter; j++) {
                sb.append(chs1[j]);
            }
            return sb.toString();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                /*
                更新基座版本
                 */
                case TASK_BEGIN:
                    try {
                        // Fields read are status, url, desc and version; the opt methods give 0 or
                        // an empty string for a missing field instead of throwing.
                        String sPlatUpdataJson=(String)msg.obj;
                        JSONObject updJson = new JSONObject(sPlatUpdataJson);
                        if (updJson != null) {
                            // Any status other than 1 means no update and no dialog.
                            if(updJson.optInt("status")==1) {
                                final String sStreamPlatformUpdUrl = updJson.optString("url");
                                String sStreamPlatformUpdDesc = updJson.optString("desc");
                                final String sStreamPlatformNewVersion = updJson.optString("version");
                                //记录的上次取消更新或已安装的版本和现在一致的话，那么就不显示了
                                if((updataHandle.mLastCancleVersion!=null&&sStreamPlatformNewVersion.compareTo(updataHandle.mLastCancleVersion)==0)
                                        ||(updataHandle.mLastInstallVersion!=null&&updataHandle.mLastInstallVersion.compareTo(sStreamPlatformNewVersion)==0)){
                                    // Versions are compared by exact string equality, so "1.0" and
                                    // "1.00" count as different; returning here also skips
                                    // super.handleMessage.
                                    return;
                                }
                                AlertDialog pUpdAlert = new AlertDialog.Builder(updataHandle.mCurrentContext).create();
                                if (pUpdAlert != null) {
                                    pUpdAlert.setTitle("更新");
                                    pUpdAlert.setMessage(sStreamPlatformUpdDesc);
                                    // The neutral button starts the download or opens the URL; the
                                    // positive button, labelled cancel, only records the
                                    // cancellation.
                                    pUpdAlert.setButton(DialogInterface.BUTTON_NEUTRAL, "下载安装", new DialogInterface.OnClickListener() {

                                        @Override
                                        @SuppressLint("InlinedApi")
                                        public void onClick(DialogInterface dialog, int which) {
                                            pUpdAlert.dismiss();
                                            // Devices newer than Gingerbread (API 9) download
                                            // through DownloadManager; older ones hand the URL to
                                            // whatever app handles ACTION_VIEW.
                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                                                DownloadManager downlaodermanager = (DownloadManager) updataHandle.mCurrentContext.getSystemService(Context.DOWNLOAD_SERVICE);
                                                Uri uri = Uri.parse(sStreamPlatformUpdUrl);
                                                DownloadManager.Request request = new DownloadManager.Request(uri);
                                                request.setTitle(StreamAppUtil.getAppName(updataHandle.mCurrentContext)+" "+sStreamPlatformNewVersion);

                                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                                                request.setVisibleInDownloadsUi(true);

                                                //不允许在漫游状态下下载
                                                request.setAllowedOverRoaming(false);
                                                //设置文件类型
                                                request.setMimeType("application/vnd.android.package-archive");
                                                //保存到下载目录，文件名取自URL
                                                int start=sStreamPlatformUpdUrl.lastIndexOf("/");
                                                // Takes everything after the last '/', so
                                                // ".../pkg/app-2.1.apk" gives "app-2.1.apk"; with no
                                                // slash, lastIndexOf returns -1 and the whole URL is
                                                // used.
                                                String sFileName=sStreamPlatformUpdUrl.substring(start+1);
                                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName);
                                                long id = downlaodermanager.enqueue(request);
                                                IntentFilter filter = new IntentFilter();
                                                filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                                                // This is the only place the receiver is registered;
                                                // onReceive unregisters it once the matching task
                                                // finishes.
                                                updataHandle.mCurrentContext.registerReceiver(updataHandle,filter);
                                                //记录当前正在更新的版本

                                                //保存配置
                                                updataHandle.mCurrentUpdVersion=sStreamPlatformNewVersion;
                                                updataHandle.mDownloadTaskId=id;
                                                updataHandle.SaveUpdataConfig();
                                                // The in-memory ID lets onReceive ignore completion
                                                // broadcasts from unrelated downloads.
                                                updataHandle.setCurrentTaskId(id);
                                            } else {
                                                String url = removeString(sStreamPlatformUpdUrl, "\\");
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.setData(Uri.parse(url));
                                                updataHandle.mCurrentContext.startActivity(i);
                                            }
                                        }
                                    });
                                    pUpdAlert.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            pUpdAlert.dismiss();
                                            // Saving this version makes the early return above
                                            // skip future prompts for the same version, including
                                            // after a restart.
                                            updataHandle.mLastCancleVersion=sStreamPlatformNewVersion;
                                            updataHandle.SaveUpdataConfig();
                                        }
                                    });
                                    pUpdAlert.show();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /*
    app 启动的时候调用，实例化更新类，从配置文件读取配置信息
     */
    public Streamapp_updataer(Activity mact){
        // Setting updataHandle here is what gives the static handler access to this instance;
        // ReadUpdataConfig then overwrites the default fields only if the config file exists.
        mCurrentContext=mact;
        updataHandle=this;
        mAppRootPath=StringConst.STREAMAPP_KEY_ROOTPATH;
        mLocalAppUpdatafilePath=mAppRootPath+mUpdataConfigFile;
        //读取本地的配置信息，如果没有则保持默认
        ReadUpdataConfig();
    }

    /*
      检查有没有已下载未安装的APK，如果有，则安装。
     */
    public boolean checkLocakDownloadedAPK(){
        // Returns true only when the installer was launched for a file left by an earlier
        // download.
        boolean bRet=false;
        //如果还没有更新过的话
        if(mCurrentUpdVersion==null){
            return bRet;
        }
        String sCurVersion=StreamAppUtil.getPackageVersionName(mCurrentContext);
        //当前版本不是更新版本且更新版本还没安装过，就安装，并更新配置
        if((sCurVersion.compareTo(mCurrentUpdVersion)!=0)&&(mLastInstallVersion==null||mLastInstallVersion.compareTo(mCurrentUpdVersion)!=0)){
            String sApkPath=getDownloadedFilePathByID(mDownloadTaskId);
            // A null path means the task is unknown, still running or failed, and the config is
            // left unchanged so a later launch can try again.
            if(sApkPath!=null){
                installAPK(sApkPath,mCurrentContext);
                mLastInstallVersion=mCurrentUpdVersion;
                SaveUpdataConfig();
                bRet=true;
            }
        }
        return bRet;
    }

    /*
    设置当前的任务ID
     */
    public void setCurrentTaskId(long lTaskID){
            currentDownTaskID=lTaskID;
    }

    /*
    实现BroadcastReceiver的收到系统通知回调。现在只用于下载管理器的通知。需要注册意图后才有效
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        String sAction=intent.getAction();
        if(sAction!=null&&sAction.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
           // The download ID defaults to 0 when the broadcast carries no ID extra.
           long  id=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
           //当前通知的task 正是上次对应task
            if (id==currentDownTaskID) {
                String sApkPath=getDownloadedFilePathByID(id);
                //安装apk
                if(sApkPath!=null) {
                installAPK(sApkPath,mCurrentContext);
                mLastInstallVersion=mCurrentUpdVersion;
                SaveUpdataConfig();
                }
                // Unregisters even when no file was found, so a failed download ends listening;
                // broadcasts for other tasks leave the receiver registered.
                mCurrentContext.unregisterReceiver(this);
            }
        }
    }

    /*
    从配置文件获取配置信息
     */
    private void ReadUpdataConfig(){
        try {
            File hFileHandle=new File(mLocalAppUpdatafilePath);
            if(hFileHandle.exists()) {
                FileInputStream fin = new FileInputStream(hFileHandle);
                if(fin!=null) {
                    // The file is read in one buffer sized by available() and decoded as UTF-8
                    // before JSON parsing.
                    int length = fin.available();
                    byte[] buffer = new byte[length];
                    fin.read(buffer);
                    String AppinfoString = EncodingUtils.getString(buffer, "UTF-8");
                    if (AppinfoString != null) {
                        String AppInfo=StreamAppUtil.stringToUnicode(AppinfoString);
                        if (AppInfo != null) {
                            try {
                                JSONObject json = new JSONObject(AppInfo);
                                if (json != null) {
                                    // optString yields an empty string for absent keys, and
                                    // JSONObject.put with a null value stores nothing, so a field
                                    // saved as null reads back as "" rather than null.
                                    mLastCancleVersion = json.optString(UPDATAINFO_LASTCANCELVERSION);
                                    mCurrentUpdVersion = json.optString(UPDATAINFO_CURRENTUPDVER);
                                    // optLong gives 0 when the key is absent.
                                    mDownloadTaskId = json.optLong(UPDATAINFO_DOWNLOADTASKID);
                                    mLastInstallVersion = json.optString(UPDATAINFO_LASTINSTALLVER);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    fin.close();
                }
            }
        }catch(FileNotFoundException e) {
            e.printStackTrace();
        }catch(IOException e) {
            e.printStackTrace();
        }
    }

    private JSONObject getNewUpdataJsonObj(){
        // Snapshot of the four persisted fields; null fields are left out of the object, since put
        // removes the key for a null value.
        JSONObject outJosnObj=new JSONObject();
        if(outJosnObj!=null){
            try {
                outJosnObj.put(UPDATAINFO_LASTCANCELVERSION, mLastCancleVersion);
                outJosnObj.put(UPDATAINFO_CURRENTUPDVER,mCurrentUpdVersion);
                outJosnObj.put(UPDATAINFO_DOWNLOADTASKID,mDownloadTaskId);
                outJosnObj.put(UPDATAINFO_LASTINSTALLVER,mLastInstallVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return outJosnObj;
    }
    /*
    当应用更新的各种操作时，比如取消，完成更新等等，保存配置文件
     */
    private void SaveUpdataConfig(){
        // Rewrites the whole file on every save, creating the root directory and the file first
        // when they are missing.
        JSONObject jsObj=getNewUpdataJsonObj();
        if(jsObj!=null) {
            String pStorageJsonString = jsObj.toString();

            try {
                File hFileHandle = new File(mLocalAppUpdatafilePath);
                if (!hFileHandle.exists()) {
                    File destDir = new File(mAppRootPath);
                    if (!destDir.exists()) {
                        destDir.mkdirs();
                    }
                    hFileHandle.createNewFile();
                }

                FileOutputStream fsave = new FileOutputStream(hFileHandle);
                if (fsave != null) {
                    // getBytes uses the platform default charset, which on Android is UTF-8,
                    // matching the UTF-8 decoding in ReadUpdataConfig.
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
        }
    }

    /*
    根据http下载的ID，获取文件地址
     */
    @SuppressLint("InlinedApi")
    private String getDownloadedFilePathByID(long id){
        // Stays null unless the query finds a row for this ID whose status is successful, so
        // callers get null for unknown, running or failed downloads.
        String sFilePath=null;
        DownloadManager downloadManager = (DownloadManager)mCurrentContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor cursor = downloadManager.query(query);
        int columnCount = cursor.getColumnCount();
        while (cursor.moveToNext()){
            // a running or failed download has no whole file to install
            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            // Locates the local-filename column by name in each successful row; if several rows
            // matched, the last one's path would be returned.
            for (int j = 0; j < columnCount; j++){
                if (cursor.getColumnName(j).equals(DownloadManager.COLUMN_LOCAL_FILENAME)){
                    sFilePath=cursor.getString(j);
                }
            }
        }
        cursor.close();
        return sFilePath;
    }

    /*
    安装apk Intent
    */
    private void installAPK(String sApkPath,Context context) {
        Intent intent =new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets the installer start from any Context, not only an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(sApkPath)), "application/vnd.android.package-archive");
        context.startActivity(intent);
        return;
    }


    /*
    服务器返回有当前版本更新请求
     */
    public void CheckStreamPlatformUpdata(String sPlatUpdataJson,Activity mActivity){
        // The JSON is handled later by mHandler rather than here; when the handler runs on the
        // calling thread, mCurrentContext is already replaced by mActivity before the dialog is
        // built.
        Message msg = mHandler.obtainMessage(TASK_BEGIN);
        msg.obj=sPlatUpdataJson;
        mHandler.sendMessage(msg);
        mCurrentContext=mActivity;
    }
}
