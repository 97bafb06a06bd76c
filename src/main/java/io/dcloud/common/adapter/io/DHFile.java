package io.dcloud.common.adapter.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import io.dcloud.common.util.IOUtil;

public class DHFile {
	/** Copies src to dst, creating dst's folder. */
	public static void copyFile(String src, String dst) throws IOException {
		IOUtil.write(new FileInputStream(src), new File(dst));
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/** Deletes a file, or a folder with all it holds. */
	public static boolean delete(String path) {
		return delete(new File(path));
	}

	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	/** The whole file, or null when it is missing. */
	public static byte[] readAll(String path) throws IOException {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		InputStream in = new FileInputStream(file);
		try {
			return IOUtil.getBytes(in);
		} finally {
			in.close();
		}
	}
}
