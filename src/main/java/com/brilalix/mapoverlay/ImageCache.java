/*
 * Process-wide singleton that caches decoded bitmaps under keys derived from their path by
 * FileUtils.getParentFolderName, each with a reference count. A lookup that misses inserts a
 * placeholder entry and starts an ImageLoadTask thread. That task calls downloadBitmap, which
 * reads the image over HTTP or from a local file, can first copy it below a caching path, and
 * decodes it into the entry. The task then messages the caller's Handler. Every read and write of
 * the map is synchronized on the map itself, because lookups and loader threads touch it at the
 * same time.
 */
package com.brilalix.mapoverlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

public class ImageCache {
	private static ImageCache instance = new ImageCache();
	
	public static ImageCache getInstance()
	{
		return instance;
	}
	
	private HashMap cache = new HashMap();
	
	private ImageCache()
	{
	}
	
	public Bitmap getBitmap(String filename, Handler callback, boolean caching)
	{
		return lookupBitmap(filename, AppState.roadbookPath, callback, caching);
	}
	
	/**
	 * Returns the cached bitmap or null. The first request for a key stores a placeholder before
	 * starting the download, so later requests for that key find the entry and return its null
	 * bitmap instead of starting a second download. Callers learn that the image has arrived from
	 * the Handler message and must then look it up again.
	 */
	public Bitmap lookupBitmap(String filename, String cachingPath, Handler callback, boolean caching)
	{
		Bitmap bitmap = null;
		if (filename != null)
		{
			// The key, not the full filename, is what gets passed on as the path; storeBitmap and
			// releaseBitmap apply getParentFolderName again to whatever path they receive.
			String key =  FileUtils.getParentFolderName(filename);
			synchronized (cache)
			{
			if ( !cache.containsKey(key) )
			{
				// BitmapFactory.decodeStream returns null for a null stream, so this only creates
				// the placeholder entry with count one and no bitmap.
				storeBitmap(key, null);
				downloadAsync(filename, key, callback, cachingPath, true);
			}
			else
			{
				CacheEntry entry = (CacheEntry) cache.get(key);
				if (entry != null)
					bitmap = entry.bitmap;
			}
			}
		}
		return bitmap;
	}

	/**
	 * Each request gets its own new thread.
	 */
	public void downloadAsync(String filename, String key, Handler callback, String cachingPath, boolean caching)
	{
		new Thread(new ImageLoadTask(this, filename, key, cachingPath, caching, callback)).start();
	}
	
	/**
	 * Tries up to three times. Only a SocketTimeoutException leads to a retry; any other exception
	 * ends the attempts at once and releases the entry. Returns true once the stream was read and
	 * passed on, even if decoding produced a null bitmap.
	 */
	boolean downloadBitmap(String filename, String path, String cachingPath, boolean caching)
	{
		boolean result = false;
		URL url = null;
		try {
			// For a local file path the parse fails and url stays null, which the file branch
			// never uses.
			url = new URL(filename);
		} catch (MalformedURLException e) {
		}
		// Example: two timeouts and then a success count 3 to 2 to 1, and the third attempt sets
		// the counter to 0 to leave the loop.
		int attemptCount = 3;
		while (attemptCount > 0)
		{
			try {
				InputStream is = null;
				HttpURLConnection urlConnection = null;
				// Any name starting with http, including https, goes through HttpURLConnection;
				// every other name is opened as a local file.
				if (filename.startsWith("http"))
				{
					urlConnection = (HttpURLConnection) url.openConnection();
				    // These ten-second timeouts raise the SocketTimeoutException that drives the
				    // retries.
				    urlConnection.setConnectTimeout(10000);
				    urlConnection.setReadTimeout(10000);
					urlConnection.setDoInput(true);
					urlConnection.connect();
					is = urlConnection.getInputStream();
				}
				else
				{
					is = new FileInputStream(filename); 
				}
				// With a caching path, the bytes are first copied to cachingPath + path, with no
				// separator added, and the stream is reopened from that copy, so decoding reads
				// the local file.
				if (cachingPath != null)
				{
					try
					{
						byte[] buf = new byte[16384];
						String cacheName = cachingPath + path;
						File cacheFile = new File(FileUtils.getParentPath(cacheName));
						// Creates the missing parent directories so that the FileOutputStream can
						// open the cache file.
						cacheFile.mkdirs();
						FileOutputStream fos = new FileOutputStream(cacheName);
						
						int size;
						while (true)
						{
							// Copies in 16 KB chunks until read returns -1 at the end of the
							// stream.
							size = is.read(buf, 0, buf.length);
							if (size == -1)
								break;
							fos.write(buf, 0, size);
						}
						fos.close();
						is.close();
						is = new FileInputStream(cacheName); 
					}
					catch (Exception e)
					{
					}
				}
				// For a placeholder from lookupBitmap, this raises its count from 1 to 2 and sets
				// the decoded bitmap.
				if (caching)
					storeBitmap(path, is);
				is.close();
				if (urlConnection != null)
					urlConnection.disconnect();
				result = true;
				attemptCount = 0;
			}
			catch (SocketTimeoutException ste)
			{
				// Only the third timeout releases the entry; earlier ones just log and loop again.
				attemptCount--;
				if (attemptCount == 0)
					releaseBitmap(path);
				Log.i("ic1", String.format("%s, t=%d", filename, attemptCount));
			}
			catch (Exception e)
			{
				attemptCount = 0;
				// releaseBitmap only lowers counts above one, so after a failed first download the
				// placeholder stays with count one and a null bitmap, and later lookups for that
				// key return null without starting another download.
				releaseBitmap(path);
			}
		}
		return result;
	}
	
	/**
	 * Decodes before taking the lock, so decoding does not hold up other cache users. An existing
	 * entry gets its count raised and its bitmap replaced; a missing one is inserted with count
	 * one.
	 */
	public void storeBitmap(String path, InputStream is)
	{
		path =  FileUtils.getParentFolderName(path);
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		synchronized (cache)
		{
		CacheEntry entry = (CacheEntry) cache.get(path);
		if (entry != null)
		{
			entry.refCount++;
			entry.bitmap = bitmap;
		}
		else
		{
			CacheEntry newEntry = new CacheEntry(this);
			newEntry.bitmap = bitmap;
			cache.put(path, newEntry);
		}
		}
	}
	
	/**
	 * Lowers the count but never below one and never removes the entry; an unknown key is ignored.
	 */
	public void releaseBitmap(String path)
	{
		path =  FileUtils.getParentFolderName(path);
		synchronized (cache)
		{
		CacheEntry entry = (CacheEntry) cache.get(path);
		if (entry != null && entry.refCount > 1)
		{
			entry.refCount--;
		}
		}
	}	
}
