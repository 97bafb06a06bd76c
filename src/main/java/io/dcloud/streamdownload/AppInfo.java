package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A stream app as its appstream.json describes it: the main page, the other pages, and their
 * resources under urlRoot.
 */
public class AppInfo {
	private String mAppid;
	private int mStatus;
	private PageInfo mMainPageInfo;
	private List<PageInfo> mPageInfos;

	public AppInfo(String urlRoot, String appid) {
		mAppid = appid;
		mStatus = AppStreamUtils.CONTRACT_STATUS_UNFINISHED;
		mPageInfos = new ArrayList<PageInfo>();
	}

	public String getAppid() {
		return mAppid;
	}

	public void setAppid(String appid) {
		mAppid = appid;
	}

	public void setMainPageInfo(PageInfo mainPageInfo) {
		mMainPageInfo = mainPageInfo;
	}

	public void addPageInfo(PageInfo pageInfo) {
		mPageInfos.add(pageInfo);
	}

	/** The main page first, then the others in the order they were added. */
	public List<PageInfo> getPageInfos() {
		List<PageInfo> pages = new ArrayList<PageInfo>();
		if (mMainPageInfo != null) {
			pages.add(mMainPageInfo);
		}
		pages.addAll(mPageInfos);
		return pages;
	}

	/** Every page's resources. */
	public List<ResourceInfo> getResourceInfos() {
		List<ResourceInfo> resources = new ArrayList<ResourceInfo>();
		for (PageInfo page : getPageInfos()) {
			resources.addAll(page.getResourceInfos());
		}
		return resources;
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * Recomputes the status from the pages, as PageInfo does from its resources: failed when a page
	 * failed, done when all are done.
	 * @return whether the status changed
	 */
	public boolean refreshStatus(boolean isRecursive) {
		int status = mStatus;
		boolean isAllFinished = true;
		boolean isFailed = false;
		for (PageInfo page : getPageInfos()) {
			if (isRecursive) {
				page.refreshStatus(true);
			}
			if (page.getStatus() == AppStreamUtils.CONTRACT_STATUS_FAIL) {
				isFailed = true;
			} else if (page.getStatus() != AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
				isAllFinished = false;
			}
		}
		if (isFailed) {
			mStatus = AppStreamUtils.CONTRACT_STATUS_FAIL;
		} else if (isAllFinished) {
			mStatus = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
		}
		return status != mStatus;
	}
}
