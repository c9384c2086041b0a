/*
 * Background job that runs one ImageCache download. When the download reports success and a
 * Handler was given, it posts a message with arg1 set to 1002 so the receiver can look the image
 * up again; a failure or exception posts nothing.
 */
package com.brilalix.mapoverlay;

import android.os.Handler;
import android.os.Message;

class ImageLoadTask implements Runnable {

	final ImageCache owner;
	final String url;
	final String cacheKey;
	final String cachingPath;
	final boolean storeInCache;
	final Handler handler;
	
	ImageLoadTask(ImageCache owner, String url, String cacheKey, String cachingPath, boolean storeInCache, Handler handler)
	{
		this.owner = owner;
		this.url = url;
		this.cacheKey = cacheKey;
		this.cachingPath = cachingPath;
		this.storeInCache = storeInCache;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		try
		{
			if (owner.downloadBitmap(url, cacheKey, cachingPath, storeInCache))
			{
				if (this.handler != null)
				{
					Message msg = new Message();
					msg.arg1 = 1002;
					handler.sendMessage(msg);
				}
			}
		}
		catch (Exception e)
		{
		}
	}
}
