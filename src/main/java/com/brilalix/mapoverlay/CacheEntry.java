/*
 * Holds one decoded bitmap for ImageCache together with a reference count that starts at one.
 */
package com.brilalix.mapoverlay;

import android.graphics.Bitmap;

public class CacheEntry {
	public CacheEntry(ImageCache owner)
	{
		this.owner = owner;
		this.refCount = 1;
	}
	
	final ImageCache owner;
	public int refCount;
	public Bitmap bitmap;
}
