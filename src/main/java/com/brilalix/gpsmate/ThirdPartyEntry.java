package com.brilalix.gpsmate;

import android.graphics.Bitmap;

/**
 * One link from the third-party list. icon stays null and targetUrl stays empty until the parser fills
 * them in.
 */
final class ThirdPartyEntry
{
	public String url;
	public Bitmap icon;
	public String targetUrl;
	public int order;
	
	public ThirdPartyEntry(String url, int order)
	{
		this.url = url;
		this.icon = null;
		this.targetUrl = "";
		this.order = order;
	}
}
