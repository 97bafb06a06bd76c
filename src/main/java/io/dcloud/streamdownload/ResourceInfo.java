/*
 * Tracks one downloadable file of a page: its URL, appid, download status and owning PageInfo. The
 * status is updated either from disk by refreshStatus or from a download result by
 * onDownloadFinish.
 */
package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

public class ResourceInfo {

	private String mAppid;
	private String mUrl;
	private int mStatus;
	private PageInfo mPageInfo;
	
	public ResourceInfo(String url,String appid) {
		this.mUrl = url;
		this.mAppid = appid;
		mStatus = AppStreamUtils.CONTRACT_STATUS_UNFINISHED;
	}
	
	public String getAppid(){
		return mAppid;
	}

	public String getFilePath(){
		return AppidUtils.getFilePathByUrl(mUrl, mAppid);
	}
	
	/**
	 * Delegates to the owning page, so setPageInfo must have been called first or this throws
	 * NullPointerException.
	 */
	public int getPriority(){
		return mPageInfo.getPriority();
	}
	
	public PageInfo getPageInfo() {
		return mPageInfo;
	}

	public void setPageInfo(PageInfo pageInfo) {
		this.mPageInfo = pageInfo;
	}

	public String getUrl(){
		return mUrl;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}


	public int getStatus() {
		return mStatus;
	}
	
	/**
	 * 检查文件状态，并刷新状态
	 */
	public void refreshStatus() {
		// Only promotes to SUCCESS; a missing file leaves the current status, including FAIL,
		// unchanged.
		String filePath = AppidUtils.getFilePathByUrl(mUrl, this.getAppid());
		if (StorageUtils.checkFileExist(filePath)) {
			setStatus(AppStreamUtils.CONTRACT_STATUS_SUCCESS);
		}
	}
	
	public boolean onDownloadFinish(int status){
		boolean isChanged = false;
		int originStatus = mStatus;
		// Anything other than FAIL counts as success, so passing UNFINISHED (0) sets SUCCESS; the
		// return value reports whether the status changed.
		if(status == AppStreamUtils.CONTRACT_STATUS_FAIL){
			mStatus = AppStreamUtils.CONTRACT_STATUS_FAIL;
		}else{
			mStatus = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		}
		isChanged = !(originStatus == mStatus);
		return isChanged;
	}
	
}
