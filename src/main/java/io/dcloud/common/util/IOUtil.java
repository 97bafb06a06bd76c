/*
 * Stream helpers that share one copy loop moving 8 KB chunks. getBytes gathers a whole stream in
 * memory, and write copies a stream into a file and closes both streams.
 */
package io.dcloud.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {
	/** Reads the stream to its end. */
	public static byte[] getBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	/** Writes the stream to file, creating its folder, and closes the stream. */
	public static void write(InputStream in, File file) throws IOException {
		try {
			// getAbsoluteFile comes first, so a bare relative name still has a parent folder to
			// create.
			file.getAbsoluteFile().getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
