/*
 * Unpacks a zip archive into a folder with java.util.zip. Directory entries become folders, and
 * each file entry's stream is written to the matching path under the root by IOUtil.write.
 */
package io.dcloud.streamdownload.utils;

import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {
	/** Unpacks the zip into folder (which ends with "/"), over what is there. */
	public static void upZipFile(File zipFile, String folder) throws ZipException, IOException {
		File root = new File(folder);
		root.mkdirs();
		// The finally block closes the ZipFile even when an entry fails to write, and the
		// exception still reaches the caller.
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Each entry name is taken as a path relative to root, so nested names land in
				// subfolders.
				File target = new File(root, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				IOUtil.write(zip.getInputStream(entry), target);
			}
		} finally {
			zip.close();
		}
	}
}
