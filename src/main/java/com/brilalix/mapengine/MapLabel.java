/*
 * Holds a map label's text, bounds, position, zoom range and priority; a new label starts at
 * priority -100000, with x taken from CoordinateMath.
 */
package com.brilalix.mapengine;

import android.graphics.Point;
import android.graphics.Rect;

import com.brilalix.mapbase.CoordinateMath;

public class MapLabel 
{
	public Rect bounds;
	public Point position;
	public String text;
	public int minZoom;
	public int maxZoom;
	public int priority;
	
	public MapLabel(String name)
	{
		text = name;
		priority = -100000;
		bounds = new Rect();
		position = new Point();
		position.x = CoordinateMath.toFixedCoordinate(190.0F, 0.0F, 0.0F);
	}
}
