package io.dcloud.streamdownload.utils;

import io.dcloud.common.adapter.io.DHFile;

import java.io.File;
import java.io.IOException;

public class StorageUtils {
	/** The flag file that marks a folder whose resources are all on disk. */
	private static final String COMPLETE_FLAG = ".complete";

	public static boolean checkDirResourceComplete(String dir) {
		return new File(dir, COMPLETE_FLAG).exists();
	}

	public static void putDirResourceCompleteFile(String dir) {
		File folder = new File(dir);
		folder.mkdirs();
		try {
			new File(folder, COMPLETE_FLAG).createNewFile();
		} catch (IOException e) {
			LogUtils.debugDownloadMsg("complete flag not written in " + dir + ": " + e);
		}
	}

	public static boolean checkFileExist(String path) {
		return path != null && new File(path).isFile();
	}

	/** Deletes a file or a whole folder. */
	public static void delete(File file) {
		DHFile.delete(file);
	}
}
