/*
 * Downloads an app's wgt package and unpacks it. scheduleTask builds a download task for
 * install.wgt in the app directory, with a callback from generateWgtCallback. If the app directory
 * already carries the complete flag, it skips the download and broadcasts success at once. The
 * callback unzips into the www directory, writes the complete flag and broadcasts the outcome as a
 * zip-file download finish, so later scheduleTask calls short-circuit.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class WgtFileTaskManager {
	
	private static final String WGT_FILE_NAME="install.wgt";
	private Context mContext;
	
	public WgtFileTaskManager(Context context){
		mContext = context;
	}
	
	public void scheduleTask(String appid,String wgtUrl,int priority,String flag){
		DownloadTaskListManager.DownloadTaskInfo taskInfo=new DownloadTaskListManager.DownloadTaskInfo();
		taskInfo.url=wgtUrl;
		taskInfo.filePath=AppidUtils.getAppFilePathByAppid(appid)+"/"+WGT_FILE_NAME;
		taskInfo.priority=priority;
		taskInfo.flag=flag;
		taskInfo.callback = generateWgtCallback(appid);
		String unzipDir = AppidUtils.getWWWFilePathByAppid(appid);
		// This is the flag the callback writes after a successful unzip, so only a fully unpacked
		// package skips the download. The broadcast reports the www directory as the file path.
		if(StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid))){
			LogUtils.debugDownloadMsg("WgtFileTaskManager find zip dir complete flag. Don't schedule the task : "+wgtUrl);
			AppStreamUtils.sendDownloadFinishBroadcast(mContext, wgtUrl, unzipDir, appid, flag,AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
		}else{
			DownloadTaskListManager.getInstance().scheduleTask(mContext, taskInfo);
		}
	}
	
	/**
	 * Only url and priority are set on the task handed to the download list manager.
	 */
	public void resetTaskPriority(String wgtUrl,int priority){
		DownloadTaskListManager.DownloadTaskInfo taskInfo=new DownloadTaskListManager.DownloadTaskInfo();
		taskInfo.url=wgtUrl;
		taskInfo.priority=priority;
		DownloadTaskListManager.getInstance().resetTaskPriority(taskInfo);
	}
	
	private DownloadTaskCallback generateWgtCallback(final String appid){
		return new DownloadTaskCallback() {
			@Override
			public void onDownloadFinish(String url, String filePath, String flag,int status ,int code) {
				LogUtils.debugDownloadMsg("WgtFileTaskManager#zip download finish callback");
				String unzipDir = AppidUtils.getWWWFilePathByAppid(appid);
				// A failed download skips unzipping and forwards the status unchanged.
				if(status == AppStreamUtils.CONTRACT_STATUS_FAIL){
					AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, unzipDir, appid, flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, status);
				}else{
					File wgtFile = new File(filePath);
					File wwwFile = new File(unzipDir);
					try {
						ZipUtils.upZipFile(wgtFile, unzipDir + "/");
					} catch (ZipException e) {
						// A failed unzip removes both the partly filled www directory and the
						// downloaded package, so no half-unpacked app stays on disk, and no
						// complete flag is written.
						StorageUtils.delete(wwwFile);
						wgtFile.delete();
						AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, unzipDir, appid, flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_FAIL);
						LogUtils.debugDownloadMsg("upzip error : ZipException");
						return;
					} catch (IOException e) {
						StorageUtils.delete(wwwFile);
						wgtFile.delete();
						AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, unzipDir, appid, flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_FAIL);
						LogUtils.debugDownloadMsg("upzip error : IOException");
						return;
					}
					LogUtils.debugDownloadMsg("WgtFileTaskManager#callback unzip succeed and put a complete flag");
					// The flag is written only after a successful unzip. scheduleTask and the
					// status checks in AppStreamUtils take it to mean the whole app is on disk.
					StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appid));
					AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, unzipDir, appid, flag, AppStreamUtils.CONTRACT_TYPE_ZIP_FILE, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
				}
			}
		};
	}
	
}
