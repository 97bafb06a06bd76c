package io.dcloud.streamdownload;

public interface DownloadTaskCallback {
	/** status is AppStreamUtils.CONTRACT_STATUS_SUCCESS or _FAIL; code is the HTTP code, -1 without one. */
	void onDownloadFinish(String url, String filePath, String flag, int status, int code);
}
