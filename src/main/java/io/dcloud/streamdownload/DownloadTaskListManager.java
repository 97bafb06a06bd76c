package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.common.util.IOUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One queue of file downloads: a lower priority number goes first, a url is queued once, and
 * worker threads fetch each file with HttpURLConnection, then tell the task's callback.
 */
public class DownloadTaskListManager {
	private static final int WORKER_COUNT = 3;
	private static final int TIMEOUT_MS = 15000;
	private static DownloadTaskListManager sInstance;

	public static class DownloadTaskInfo {
		public String url;
		public String filePath;
		public int priority;
		public String flag;
		public DownloadTaskCallback callback;
	}

	private final List<DownloadTaskInfo> mQueue = new ArrayList<DownloadTaskInfo>();
	/** The callbacks waiting on each url that is queued or downloading. */
	private final Map<String, List<DownloadTaskCallback>> mWaiting = new HashMap<String, List<DownloadTaskCallback>>();

	private DownloadTaskListManager() {
		for (int i = 0; i < WORKER_COUNT; i++) {
			Thread worker = new Thread("stream-download-" + i) {
				@Override
				public void run() {
					while (true) {
						try {
							runTask(takeTask());
						} catch (RuntimeException e) {
							LogUtils.debugDownloadMsg("download callback failed: " + e);
						}
					}
				}
			};
			worker.setDaemon(true);
			worker.start();
		}
	}

	public static synchronized DownloadTaskListManager getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadTaskListManager();
		}
		return sInstance;
	}

	/**
	 * Queues the task; when its url is queued or downloading already, only its callback waits
	 * for that download.
	 */
	public synchronized void scheduleTask(Context context, DownloadTaskInfo task) {
		List<DownloadTaskCallback> waiting = mWaiting.get(task.url);
		if (waiting == null) {
			waiting = new ArrayList<DownloadTaskCallback>();
			mWaiting.put(task.url, waiting);
			mQueue.add(task);
			notifyAll();
		}
		if (task.callback != null) {
			waiting.add(task.callback);
		}
	}

	public static void schedule(Context context, String url, String filePath, int priority, String flag,
			DownloadTaskCallback callback) {
		DownloadTaskInfo task = new DownloadTaskInfo();
		task.url = url;
		task.filePath = filePath;
		task.priority = priority;
		task.flag = flag;
		task.callback = callback;
		getInstance().scheduleTask(context, task);
	}

	public synchronized void resetTaskPriority(DownloadTaskInfo task) {
		DownloadTaskInfo queued = findQueued(task.url);
		if (queued != null) {
			queued.priority = task.priority;
		}
	}

	/** Drops the queued tasks whose files belong to the app; their callbacks are not told. */
	public synchronized void removeAppTask(String appid) {
		String appPath = AppidUtils.getAppFilePathByAppid(appid) + "/";
		for (Iterator<DownloadTaskInfo> it = mQueue.iterator(); it.hasNext(); ) {
			DownloadTaskInfo task = it.next();
			if (task.filePath.startsWith(appPath)) {
				it.remove();
				mWaiting.remove(task.url);
			}
		}
	}

	private DownloadTaskInfo findQueued(String url) {
		for (DownloadTaskInfo task : mQueue) {
			if (task.url.equals(url)) {
				return task;
			}
		}
		return null;
	}

	/** Waits for a task and takes the first one of the lowest priority number. */
	private synchronized DownloadTaskInfo takeTask() {
		while (mQueue.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				LogUtils.debugDownloadMsg("download worker woken: " + e);
			}
		}
		DownloadTaskInfo first = mQueue.get(0);
		for (DownloadTaskInfo task : mQueue) {
			if (task.priority < first.priority) {
				first = task;
			}
		}
		mQueue.remove(first);
		return first;
	}

	private void runTask(DownloadTaskInfo task) {
		int code = download(task.url, task.filePath);
		List<DownloadTaskCallback> callbacks;
		synchronized (this) {
			callbacks = mWaiting.remove(task.url);
		}
		int status = code == HttpURLConnection.HTTP_OK
				? AppStreamUtils.CONTRACT_STATUS_SUCCESS : AppStreamUtils.CONTRACT_STATUS_FAIL;
		LogUtils.debugDownloadMsg("finished " + task.url + " code=" + code);
		for (DownloadTaskCallback callback : callbacks) {
			callback.onDownloadFinish(task.url, task.filePath, task.flag, status, code);
		}
	}

	/** Fetches url into filePath through a temporary file; returns the HTTP code, or -1. */
	private static int download(String url, String filePath) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return code;
			}
			File file = new File(filePath);
			File tmp = new File(filePath + ".tmp");
			IOUtil.write(conn.getInputStream(), tmp);
			file.delete();
			return tmp.renameTo(file) ? code : -1;
		} catch (IOException e) {
			LogUtils.debugDownloadMsg("download failed " + url + ": " + e);
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
