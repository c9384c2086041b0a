/*
 * Counts the bytes that each read and skip override actually returns, so progress can be read from
 * bytesRead at any time.
 */
package com.brilalix.mapbase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * FileInputStream that counts the bytes read, for progress display.
 */
public class CountingFileInputStream extends FileInputStream {

	public int bytesRead = 0;

	public CountingFileInputStream(String path) throws FileNotFoundException {
		super(path);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// The end-of-stream result of -1 is not counted.
		if (b >= 0) bytesRead++;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) bytesRead += n;
		return n;
	}

	@Override
	public int read(byte[] b) throws IOException {
		// Routed through the three-argument read, so each byte is counted there exactly once.
		return read(b, 0, b.length);
	}

	@Override
	public long skip(long n) throws IOException {
		long s = super.skip(n);
		if (s > 0) bytesRead += s;
		return s;
	}

}
