package com.brilalix.mapengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;
import java.util.Vector;

/**
 * An LRU cache of tile bitmaps.
 *
 * Each entry holds a BitmapDrawable keyed by a StringBuilder.
 * When the cache is full, the least-recently-used entry is replaced.
 */
public class BitmapCache {

	private Vector entries;       // all entries (including ones not in use)
	public int maxSize;          // max number of entries before LRU eviction
	public boolean enabled = false;
	/**
	 * Starts at 1 so every accessed entry ranks above entries reset to lastUsed 0.
	 */
	private int useCounter = 1;  // incremented every time an entry is accessed

	public BitmapCache(MapController controller, boolean isFullScreen) {
		init(controller, isFullScreen);
	}

	/**
	 * Compares character by character; keys of different length never match.
	 */
	private boolean equalKeys(StringBuilder a, StringBuilder b) {
		boolean equal = (a.length() == b.length());
		for (int n = 0; equal && n < a.length(); n++) {
			equal &= (a.charAt(n) == b.charAt(n));
		}
		return equal;
	}

	/**
	 * Returns whether an entry exists for the key and, if so, marks it as recently used.
	 */
	public synchronized boolean contains(StringBuilder key) {
		// A hit also refreshes lastUsed, so contains() keeps an entry from being the next LRU
		// victim.
		boolean found = false;
		for (int i = 0; i < entries.size() && !found; i++) {
			CacheEntry entry = (CacheEntry) entries.get(i);
			if (equalKeys(key, entry.key)) {
				entry.lastUsed = useCounter;
				useCounter++;
				found = true;
			}
		}
		return found;
	}


	/**
	 * Retrieve the bitmap / drawable for @p key. Marks the entry as in-use.
	 * Returns null if not found.
	 */
	public synchronized Object get(StringBuilder key) {
		for (int i = 0; i < entries.size(); i++) {
			CacheEntry entry = (CacheEntry) entries.get(i);
			if (equalKeys(key, entry.key)) {
				entry.lastUsed = useCounter;
				useCounter++;
				// Marks the entry in use so evictUnused keeps it until the next resetUsed.
				entry.inUse = true;
				return entry.drawable;
			}
		}
		return null;
	}

	/**
	 * Like @code{get}, but does not change the usage counter.
	 */
	public synchronized Object peek(StringBuilder key) {
		for (int i = 0; i < entries.size(); i++) {
			CacheEntry entry = (CacheEntry) entries.get(i);
			if (equalKeys(key, entry.key)) {
				entry.inUse = true;
				return entry.drawable;
			}
		}
		return null;
	}

	public synchronized void put(StringBuilder key, Object drawable) {
		putEntry(key, drawable, false);
	}

	/**
	 * Store a drawable with the given key.
	 * If an entry already exists, its drawable is replaced (and the old Bitmap recycled if different).
	 * If the cache is full, it evicts the LRU entry.
	 */
	public synchronized void putEntry(StringBuilder key, Object drawable, boolean isOverlay) {
		// A single scan either finds the key or tracks the lowest lastUsed; ties go to the
		// earliest index.
		int lruIndex = 0;  // index of the least-recently-used entry
		int lruCounter = Integer.MAX_VALUE;
		CacheEntry entry = null;

		int size = entries.size();
		for (int i = 0; i < size; i++) {
			entry = (CacheEntry) entries.get(i);
			if (equalKeys(key, entry.key)) break;  // found a matching entry
			if (entry.lastUsed < lruCounter) {
				lruCounter = entry.lastUsed;
				lruIndex = i;
			}
			entry = null;
		}

		// Without a match the cache grows until maxSize, then the LRU slot is reused.
		if (entry == null) {
			// No matching entry found — either add a new one or evict the LRU
			if (entries.size() < maxSize) {
				entry = new CacheEntry();
				entries.add(entry);
			} else {
				entry = (CacheEntry) entries.get(lruIndex);
			}
		}

		// Recycle old bitmap if it's being replaced
		if (entry.drawable != null) {
			Bitmap oldBitmap = ((BitmapDrawable) entry.drawable).getBitmap();
			if (drawable != null) {
				Bitmap newBitmap = ((BitmapDrawable) drawable).getBitmap();
				if (oldBitmap != newBitmap) {
					if (oldBitmap != null) oldBitmap.recycle();
					entry.drawable = null;
				}
			}
		}

		// The caller's builder is stored, not copied; eviction clears it with setLength(0), so
		// callers must not reuse it as a key after handing it over.
		entry.key = key;
		entry.drawable = drawable;
		entry.lastUsed = useCounter;
		useCounter++;
	}

	/**
	 * Decodes an image stream into a Bitmap and stores it, reusing the old
	 * Bitmap's pixel buffer if possible.
	 */
	public synchronized void putStream(StringBuilder key, InputStream data) {
		int lruIndex = 0;
		int lruCounter = Integer.MAX_VALUE;
		CacheEntry entry = null;

		int size = entries.size();
		for (int i = 0; i < size; i++) {
			entry = (CacheEntry) entries.get(i);
			if (equalKeys(key, entry.key)) break;
			if (entry.lastUsed < lruCounter) {
				lruCounter = entry.lastUsed;
				lruIndex = i;
			}
			entry = null;
		}

		if (entry == null) {
			if (entries.size() < maxSize) {
				entry = new CacheEntry();
				entries.add(entry);
			} else {
				entry = (CacheEntry) entries.get(lruIndex);
			}
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decoding into the old bitmap reuses its pixel memory; NoSuchFieldError covers API levels
		// without inBitmap.
		if (entry.drawable != null) {
			try {
				opts.inBitmap = ((BitmapDrawable) entry.drawable).getBitmap();
				opts.inSampleSize = 1;
				opts.inMutable = true;
				opts.outMimeType = null;
			} catch (NoSuchFieldError e) {
				// inBitmap not available on this API level
			}
		}

		entry.key = key;
		Bitmap bitmap = null;
		if (data != null) {
			bitmap = BitmapFactory.decodeStream(data, null, opts);
		}

		// A null stream or failed decode drops the entry from the cache, even an existing one for
		// the same key.
		if (bitmap != null)
			entry.drawable = new BitmapDrawable(bitmap);
		else
			entries.remove(entry);

		entry.lastUsed = useCounter;
		useCounter++;
	}

	/**
	 * Returns the drawable stored under the key or, when the cache is full, the drawable
	 * of the entry that would be replaced next. Does NOT change the usage counter.
	 */
	public synchronized Object lookup(StringBuilder key) {
		// Unlike get, nothing here changes lastUsed or inUse.
		int lruIndex = 0;
		int lruCounter = Integer.MAX_VALUE;
		CacheEntry matchedEntry = null;

		int size = entries.size();
		for (int i = 0; i < size; i++) {
			matchedEntry = (CacheEntry) entries.get(i);
			if (equalKeys(key, matchedEntry.key)) break;
			if (matchedEntry.lastUsed < lruCounter) {
				lruCounter = matchedEntry.lastUsed;
				lruIndex = i;
			}
			matchedEntry = null;
		}

		if (matchedEntry == null) {
			// Null while space remains, since nothing would be replaced yet.
			if (entries.size() < maxSize)
				matchedEntry = null;
			else
				matchedEntry = (CacheEntry) entries.get(lruIndex);
		}
		return matchedEntry != null ? matchedEntry.drawable : null;
	}

	/**
	 * Clears all "in use" marks from every entry.
	 */
	public synchronized void resetUsed() {
		// Together with get/peek and evictUnused this forms a mark and sweep: clear marks, mark
		// drawn tiles, remove the rest.
		try {
			for (int i = 0; i < entries.size(); i++)
				((CacheEntry) entries.get(i)).inUse = false;
		} catch (Exception e) {
		}
	}

	/**
	 * Removes all entries whose "in use" flag is false.
	 */
	public synchronized void evictUnused() {
		for (int i = 0; i < entries.size(); i++) {
			CacheEntry entry = (CacheEntry) entries.get(i);
			if (!entry.inUse) {
				if (entry.drawable != null) {
					Bitmap bmp = ((BitmapDrawable) entry.drawable).getBitmap();
					if (bmp != null) bmp.recycle();
					entry.drawable = null;
				}

				entry.drawable = null;
				// This clears the builder the caller handed to put, not a copy.
				entry.key.setLength(0);
				entry.lastUsed = 0;
				entries.remove(i);
				i--; // re-examine same slot after removal
			}
		}
	}

	/**
	 * Evicts all cached entries. Recycles all held Bitmaps.
	 */
	public synchronized void clear() {
		for (int i = 0; i < entries.size(); i++) {
			CacheEntry entry = (CacheEntry) entries.get(i);
			if (entry.drawable != null) {
				Bitmap bmp = ((BitmapDrawable) entry.drawable).getBitmap();
				if (bmp != null) bmp.recycle();
				entry.drawable = null;
			}
			entry.drawable = null;
			entry.key.setLength(0);
			entry.lastUsed = 0;
		}
		entries.removeAllElements();
	}

	/**
	 * Computes the maximum number of cached entries from the screen diagonal,
	 * counted in 256 px tiles.
	 */
	public synchronized void setCapacity(int screenWidth, int screenHeight, boolean isFullScreen) {
		// Example: 480 x 800 gives a diagonal of 932; non-fullscreen (932/256 + 2)^2 * 3 = 75
		// entries, fullscreen (1864/256 + 2)^2 = 81.
		int dimension = (int) Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);

		// Pad the dimension to account for tiles outside the visible area
		if (isFullScreen) {
			int tilesX = dimension * 2 / 256 + 2;
			maxSize = (dimension * 2 / 256 + 2) * tilesX;
		} else {
			int tilesX = dimension / 256 + 2;
			maxSize = (dimension / 256 + 2) * tilesX;
			maxSize *= 3;
		}
	}

	/**
	 * Trims excess entries beyond the current capacity. Evicts them (recycling their Bitmaps).
	 */
	public synchronized void trimToCapacity() {
		// Entries past maxSize can exist after setCapacity lowers it; their bitmaps are recycled
		// first.
		try {
			for (int i = maxSize; i < entries.size(); i++) {
				CacheEntry entry = (CacheEntry) entries.get(i);
				if (entry.drawable != null) {
					Bitmap bmp = ((BitmapDrawable) entry.drawable).getBitmap();
					if (bmp != null) bmp.recycle();
					entry.drawable = null;
				}
				entry.drawable = null;
				entry.key.setLength(0);
				entry.lastUsed = 0;
			}
		} catch (Exception e) {
		}
		try {
			// Removing at maxSize until the Vector throws drops every entry beyond capacity.
			while (true)
				entries.removeElementAt(maxSize);
		} catch (Exception e) {
		}
	}

	/**
	 * Initialize the cache for the current screen size.
	 */
	public void init(MapController controller, boolean isFullScreen) {
		// Capacity follows the controller's view size; lastUsed ranking restarts at 1 with the new
		// Vector.
		setCapacity(controller.width, controller.height, isFullScreen);
		entries = new Vector();
		useCounter = 1;
	}
}
