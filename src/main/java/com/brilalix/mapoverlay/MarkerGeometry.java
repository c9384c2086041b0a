/*
 * Screen-side drawing state for one marker: two anchor corners, icon and text rectangles, an icon
 * key, label text and a location. Construction creates the corners, rectangles and location, sets
 * the text and key to empty and leaves the marker hidden.
 */
package com.brilalix.mapoverlay;

import android.graphics.Point;
import android.graphics.Rect;

import com.brilalix.mapbase.CacheFile;
import com.brilalix.mapbase.GeoPoint;

public class MarkerGeometry {
	public int fileOffset;
	public boolean visible;
	public Rect bounds;
	public Rect textBounds;
	public GeoPoint location;
	public String iconKey;
	public String text;
	public CacheFile marker;
	public int status;
	public Point[] corners;
	
	public void setIconKey(String key)
	{
		this.iconKey = key;
	}
	
	public MarkerGeometry()
	{
		initFields(false);
	}
	
	private void initFields(boolean visible)
	{
		corners = new Point[2];
		corners[0] = new Point();
		corners[1] = new Point();
		bounds = new Rect();
		textBounds = new Rect();
		this.text = "";
		this.iconKey = "";
		this.visible = visible;
		// Both rectangles start with left at -1 while their other edges stay 0.
		bounds.left = -1;
		textBounds.left = -1;
		this.location = new GeoPoint();
	}
}
