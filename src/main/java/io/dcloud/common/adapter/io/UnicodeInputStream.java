package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a stream without its UTF-8 or UTF-16 byte-order mark. Text with no mark is taken to be
 * in defaultEncoding, which the reader decodes.
 */
public class UnicodeInputStream extends InputStream {
	private static final byte[][] BOMS = {
			{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
			{(byte) 0xFE, (byte) 0xFF},
			{(byte) 0xFF, (byte) 0xFE}};

	private final PushbackInputStream mIn;

	public UnicodeInputStream(InputStream in, String defaultEncoding) throws IOException {
		mIn = new PushbackInputStream(in, 3);
		byte[] head = new byte[3];
		int n = Math.max(mIn.read(head, 0, 3), 0);
		int skip = 0;
		for (byte[] bom : BOMS) {
			if (skip == 0 && n >= bom.length && head[0] == bom[0] && head[1] == bom[1]
					&& (bom.length == 2 || head[2] == bom[2])) {
				skip = bom.length;
			}
		}
		if (n > skip) {
			mIn.unread(head, skip, n - skip);
		}
	}

	@Override
	public int read() throws IOException {
		return mIn.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return mIn.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		mIn.close();
	}
}
