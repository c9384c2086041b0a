/*
 * Plain mutable holder for three public ints: bucket start, end and count.
 */
package com.brilalix.mapbase;

public class BucketStats {
	
	public int bucketStart;
	public int bucketEnd;
	public int bucketCount;
	
}
