package io.dcloud.streamdownload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the launcher asks of DownloadService, through a local binder.
 */
public interface IDownloadService extends IInterface {
	/** Downloads url to filePath; the finish is broadcast with flag. */
	void addSimpleFileTask(String url, int priority, String filePath, String flag) throws RemoteException;

	/** Downloads a stream app page by page: its appstream.json, main page, other pages, idle resources. */
	void scheduleAppTask(String appid) throws RemoteException;

	/** Downloads and unpacks an app's whole package. */
	void addWgtFileTask(String appid, String url, int priority, String flag) throws RemoteException;

	/** Drops the app's queued downloads. */
	void removeAppTask(String appid) throws RemoteException;

	/** Sends a start's point data, with what failed, to the statistics server. */
	void commitPointData(String appid, String page, String url, int type, String code, String msg) throws RemoteException;

	/** Sends a start's point data, with how the start ended, to the statistics server. */
	void commitPointData0(String appid, int action, int result, String msg) throws RemoteException;

	abstract class Stub extends Binder implements IDownloadService {
		private static final String DESCRIPTOR = "io.dcloud.streamdownload.IDownloadService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IDownloadService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IDownloadService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
