package io.dcloud.appstream;

/**
 * One app of the list, as streamAppList.info stores it.
 */
public class AppInfoNode {
	public String sAppid;
	public String sAppName;
	public String sAppSummary;
	/** The version the server lists. */
	public String sVersion;
	public String sAppUrl;
	public String sIconPath;
	/** 0 not downloaded, 2 downloading, 3 installed. */
	public int nInstallState;
	public boolean bIsStoreUp;
	public String sInstallData;
	public long lAppRunTimes;
	public String slastRunData;
	public String sSortIndexes;
	/** The version installed on this device. */
	public String sLocalVersion;
	public long lApplicationSize;
}
