/*
 * Named marker with a position, initially an empty GeoPoint, and an optional label.
 */
package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;

public class MarkerInfo {
	public MarkerInfo(String name) {
		this.name = name;
	}

	public GeoPoint position = new GeoPoint();
	public String name;
	public String label;
}
