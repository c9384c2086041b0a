/*
 * Plain holder for a tour's name, texts, category, extra values and bounding rectangle.
 */
package com.brilalix.mapoverlay;

import android.graphics.Rect;

import java.util.HashMap;

public class TourInfo {
	public String name;
	public String description;
	public String summary;
	public String category;
	public HashMap extras;
	public Rect bounds;
}
