/*
 * Models one page of a streamed app: its URL, title, status, priorities, the resources it needs
 * and the titles of pages it refers to. parseAppJson creates it, attaches ResourceInfo objects and
 * an AppInfo back-reference, and refreshStatus later derives the page status from its resources'
 * statuses. Refer pages are kept as titles and resolved lazily against the owning AppInfo's page
 * list. For that reason setAppInfo must run first: without it getReferPages returns an empty list
 * and checkDownloadFile dereferences null.
 */
package io.dcloud.streamdownload;

import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

public class PageInfo {

	private String mAppid;
	private String mUrl;
	private String mTitle;
	private int mStatus;			//页面状态
	private int mPriority;			//优先级
	private int mReferPriority;		//引用页面中的最高优先级
	private boolean mMainPage;
	private String mZipUrl;			//Zip包Url
	
	/**
	 * The list itself is returned by getResourceInfos, so callers share and can modify it.
	 */
	private List<ResourceInfo> mResourceInfos;
	/**
	 * Titles only; getReferPages matches them with exact equals against page titles.
	 */
	private List<String> mReferPageTitles;
	private AppInfo mAppInfo;
	
	/**
	 * A new page starts UNFINISHED with the lowest priority constant and an empty title;
	 * parseAppJson sets the title and priority afterwards.
	 */
	public PageInfo(String url,String appid) {
		mResourceInfos = new ArrayList<ResourceInfo>();
		mReferPageTitles = new ArrayList<String>();
		
		mTitle = "";
		mStatus = AppStreamUtils.CONTRACT_STATUS_UNFINISHED;
		mPriority = AppStreamUtils.PRIORITY_MIN;
		mReferPriority = 0;
		mMainPage = false;
		
		this.mUrl = url;
		this.mAppid = appid;
	}
	
	public String getAppid(){
		return mAppid;
	}

	public String getFilePath(){
		return AppidUtils.getFilePathByUrl(mUrl, mAppid);
	}
	
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public boolean isMainPage() {
		return mMainPage;
	}

	public void setMainPage(boolean mainPage) {
		this.mMainPage = mainPage;
	}

	public int getReferPriority() {
		return mReferPriority;
	}

	public void setReferPriority(int referPriority) {
		this.mReferPriority = referPriority;
	}
	
	public int getStatus() {
		return mStatus;
	}


	public void setStatus(int status) {
		this.mStatus = status;
	}

	
	public void setPriority(int priority) {
		this.mPriority = priority;
	}


	public int getPriority() {
		return mPriority;
	}

	public AppInfo getAppInfo() {
		return mAppInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.mAppInfo = appInfo;
	}

	public String getUrl(){
		return mUrl;
	}
	
	public void addReferPage(String appTaskTitle){
		this.mReferPageTitles.add(appTaskTitle);
	}
	
	public void removeReferPage(String appTaskTitle){
		this.mReferPageTitles.remove(appTaskTitle);
	}
	
	public void clearReferPages(){
		this.mReferPageTitles.clear();
	}
	
	public void addResourceInfo(ResourceInfo task){
		this.mResourceInfos.add(task);
	}
	
	public void removeResourceInfo(ResourceInfo task){
		this.mResourceInfos.remove(task);
	}
	
	public void clearResourceInfos(){
		this.mResourceInfos.clear();
	}
	
	public List<ResourceInfo> getResourceInfos(){
		return this.mResourceInfos;
	}
	
	/**
	 * Each stored title is compared against every page of the AppInfo. A title matching two pages
	 * adds both, and a title repeated in the list adds its page twice; with no AppInfo the result
	 * is empty.
	 */
	public List<PageInfo> getReferPages(){
		List<PageInfo> referPages = new ArrayList<PageInfo>();
		if (mAppInfo != null) {
			List<PageInfo> allPages = mAppInfo.getPageInfos();
			for (String referPageTitle : mReferPageTitles) {
				for (PageInfo pageInfo : allPages) {
					if (pageInfo.getTitle().equals(referPageTitle)) {
						referPages.add(pageInfo);
					}
				}
			}
		}
		
		return referPages;
	}
	/**
	 * 检查页面的状态，并刷新状态
	 * @param isRecursive 是否递归刷新页面中包含的资源状态
	 * @return 页面状态是否被改变
	 */
	public boolean refreshStatus(boolean isRecursive) {
		boolean isChanged = false;
		//递归刷新页面中资源的状态
		if (isRecursive) {
			// A resource refresh only promotes a resource to SUCCESS when its file exists, so a
			// recursive refresh never clears a FAIL.
			for ( ResourceInfo resourceInfo: mResourceInfos) {
				resourceInfo.refreshStatus();
			}
		}
		//刷新页面的状态
		int status = this.mStatus;	//刷新前页面的状态
		// Status only ever moves to FAIL or SUCCESS here. Resources [SUCCESS, UNFINISHED] keep the
		// old status and return false, [SUCCESS, FAIL] gives FAIL, and an empty list counts as all
		// finished and gives SUCCESS.
		boolean isAllFinished = true;
		boolean isFailed = false;
		for ( ResourceInfo resourceInfo : mResourceInfos) {
			if (resourceInfo.getStatus() == AppStreamUtils.CONTRACT_STATUS_FAIL) {
				isFailed = true;
				isAllFinished = false;
				// The first FAIL decides the outcome, so later resources are not inspected.
				break;
			}
			if (resourceInfo.getStatus() == AppStreamUtils.CONTRACT_STATUS_UNFINISHED) {
				isAllFinished =false;
			}
		}
		if (isFailed) {
			this.mStatus = AppStreamUtils.CONTRACT_STATUS_FAIL;
		}else if(isAllFinished){
			this.mStatus = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		}
		isChanged = !(status == this.mStatus);
		return isChanged;
	}

	public String getZipUrl() {
		return mZipUrl;
	}

	public void setZipUrl(String zipUrl) {
		this.mZipUrl = zipUrl;
	}


	/**
	 * 解压index.zip到www目录，并返回页面中尚未下载成功的资源
	 * @return 未下载成功的资源列表
	 */

	public List<ResourceInfo> checkDownloadFile() {
		List<ResourceInfo> rstList = new ArrayList<ResourceInfo>();
		// Uses the AppInfo's appid rather than mAppid, and throws NullPointerException if
		// setAppInfo was never called.
		String indexFilePath = AppStreamUtils.getIndexZipFilePath(mAppInfo.getAppid());
		File indexZipFile = new File(indexFilePath);
		try {
			// Extracts index.zip into the app's www directory, passing the target with a trailing
			// slash.
			ZipUtils.upZipFile(indexZipFile, AppidUtils.getWWWFilePathByAppid(mAppInfo.getAppid())+"/");
		} catch (ZipException e) {
			// Failures are recorded through TestUtil error info and printed; the method continues
			// rather than throwing.
			TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(15, 2);
			TestUtil.PointTime.addErrorInfo(errorInfo);
			e.printStackTrace();
		} catch (IOException e) {
			TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(10, 2);
			TestUtil.PointTime.addErrorInfo(errorInfo);
			e.printStackTrace();
		}
		// also after a failed unzip: the resources not on disk are still to be fetched
		for (ResourceInfo resourceInfo : mResourceInfos) {
			// Refreshing after extraction lets files just unpacked from the zip mark their
			// resources SUCCESS; whatever is still not SUCCESS is returned for download.
			resourceInfo.refreshStatus();
			if(resourceInfo.getStatus() != AppStreamUtils.CONTRACT_STATUS_SUCCESS){
				rstList.add(resourceInfo);
			}
		}
		return rstList;
	}

}
