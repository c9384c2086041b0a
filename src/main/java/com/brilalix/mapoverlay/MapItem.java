/*
 * A point of interest with a position, texts, links, ranking counters and optional marker
 * geometry. The no-argument constructor takes a unique id from a static counter, while the other
 * constructor takes the id from the caller, and copy builds a field-by-field duplicate.
 */
package com.brilalix.mapoverlay;

import com.brilalix.mapbase.GeoPoint;

public class MapItem {
	public String category;
	public MarkerGeometry info;
	public int group;
	public int id;
	/**
	 * Shared by all instances; each no-argument construction advances it by one.
	 */
	private static int idCounter = 1;
	public int flags;
	public float distance;
	public float weight;
	public GeoPoint position;
	public String title;
	public String subtitle;
	public String description;
	public String address;
	public String imageUrl;
	public String imageDetailUrl;
	public int sortOrder;
	public int hits;
	public int rank;
	public String detailUrl;
	public String iconKey;
	
	/**
	 * Keeps pos by reference and gives the item its own MarkerGeometry; idCounter is left
	 * unchanged.
	 */
	public MapItem(int _id, float distance, float weight, String title, String subtitle, GeoPoint pos)
	{
		this.id = _id;
		this.flags = -1;
		this.hits = 0;
		this.rank = 0;
		this.distance = distance;
		this.weight = weight;
		this.sortOrder = -1;
		this.group = -1;
		this.info = new MarkerGeometry();
		this.title = title;
		this.subtitle = subtitle;
		this.position = pos;
	}

	public MapItem()
	{
		this.id = idCounter;
		this.flags = -1;
		this.hits = 0;
		this.rank = 0;
		this.distance = 0f;
		this.weight = 0f;
		this.sortOrder = -1;
		this.group = -1;
		this.info = null;
		this.title = "";
		this.subtitle = "";
		this.position = new GeoPoint();
		idCounter++;
	}

	public MapItem copy()
	{
		// Calling new MapItem() advances idCounter even though the clone's id is overwritten on
		// the next line.
		MapItem clone = new MapItem();
		clone.id = this.id;
		clone.flags = this.flags;
		clone.distance  = this.distance;
		clone.weight = this.weight;
		clone.sortOrder  = this.sortOrder;
		clone.group = this.group;
		// info is shared with the source, so geometry changes show on both items, while position
		// goes through copyFrom into the clone's own GeoPoint.
		clone.info = this.info;
		clone.title = this.title;
		clone.subtitle = this.subtitle;
		clone.description = this.description;
		clone.address = this.address;
		clone.imageUrl = this.imageUrl;
		clone.imageDetailUrl = this.imageDetailUrl;
		clone.detailUrl = this.detailUrl;
		clone.iconKey = this.iconKey;
		clone.position.copyFrom(this.position);
		clone.category = this.category;
		clone.hits = this.hits;
		clone.rank = this.rank; 	
		return clone;
	}
}
