/*
 * One place found by a search; names start empty so the parser can append text to them.
 */
package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;

public class SearchResult
{
	public String name;
	public String countryName;
	public GeoPoint point;
	
	public SearchResult()
	{
		name = "";
		countryName = "";
		point = new GeoPoint();
	}
}
