package com.brilalix.mapengine;

public class CacheEntry {
	public Object drawable;     // cached BitmapDrawable
	public int lastUsed;       // counter value at last access (higher = more recently used)
	public StringBuilder key;       // cache key
	public boolean inUse;  // entries not in use are removed by evictUnused

	public CacheEntry() {
		drawable = null;
		lastUsed = 0;
		key = new StringBuilder(72);
		// New entries start in use, so evictUnused keeps them until resetUsed runs.
		inUse = true;
	}
}
