/*
 * Pairs a RandomAccessFile, null until assigned, with a separate per-instance lock object.
 */
package com.brilalix.mapbase;

import java.io.RandomAccessFile;

public class CacheFile {
	
	public RandomAccessFile file = null;
	public Object lock = new Object();
	
}
