/*
 * Holds a list of MapItems and picks one for a position. It fills a result item with that item's
 * position, its icon key and a title made of a prefix plus the item's own title or its formatted
 * coordinates. A reference position is kept for comparing distances, and it moves only when the
 * new position differs from it by more than 160 units on either axis.
 */
package com.brilalix.mapoverlay;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.CoordConverter;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoUnits;

import java.util.Vector;

public class ItemSearch {
	public Vector items = new Vector();
	private GeoPoint lastPosition = new GeoPoint();
	int selectedIndex = -1;
	/**
	 * Starting the reference at 1,1 instead of 0,0 lets the longitude check in findNearest pass on
	 * the first call.
	 */
	public ItemSearch()
	{
		this.lastPosition.longitude = 1;
		this.lastPosition.latitude = 1;
		this.clear();
	}
	
	/**
	 * Returns the index of the last accepted item, or -1. With forceUpdate every item is accepted
	 * in turn, so the result ends up describing the last item in the list. Otherwise an item
	 * qualifies only if it is more than 5 units nearer to position than to the reference and
	 * nearer than the last accepted item. Example: dist 40 and lastDist 50 differ by 10, so the
	 * item qualifies if 40 is below minDist.
	 */
	public int findNearest(GeoPoint position, MapItem result, String prefix, boolean forceUpdate)
	{
		int index = -1;
		if (items.size() == 0)
			return index;
		
		// The scan, including the refresh of each item's distance field, is skipped when the
		// reference longitude is exactly 0, unless it is forced.
		if (this.lastPosition.longitude != 0 || forceUpdate)
		{
			int minDist = Integer.MAX_VALUE;
			for (int i = 0; i < items.size(); i++)
			{
				MapItem mi = (MapItem)items.get(i); 
				// Both distances are cast to int, so fractions are dropped before the 5-unit
				// comparison.
				int dist = (int)GeoUnits.distanceBetween(mi.position, position);
				int lastDist = (int)GeoUnits.distanceBetween(mi.position, lastPosition);
				mi.distance = dist;
				if ( forceUpdate || (Math.abs(dist - lastDist) > 5 && dist < lastDist && dist < minDist ) )
				{
					if (result != null)
						result.position.copyFrom(mi.position);
					if (result != null)
					{
						if (mi.info != null)
							result.iconKey = mi.info.iconKey;
						result.title = prefix;
						if (mi.title != null)
						{
							result.title += mi.title;
							index = i;
						}
						else
						{
							// Format 0 gives latitude and longitude with 3 digits in the chosen
							// degree format; any other value gives zone and band, easting and
							// northing from CoordConverter.
							if (AppState.coordinateFormat == 0)
							{
							 	result.title += GeoUnits.formatLatitudeWithFormat(mi.position.latitude, 3, AppState.degreeFormat);
							 	result.title += " ";
							 	result.title += GeoUnits.formatLongitudeWithFormat(mi.position.longitude, 3, AppState.degreeFormat);
							  	index = i;
							}
							else // UTM
							{
								CoordConverter coordConverter = new CoordConverter();
								coordConverter.convert(mi.position.latitude, mi.position.longitude);
								String sCoord = String.format("%d%s, %d, %d", coordConverter.getZone(), coordConverter.getBand(), coordConverter.getEasting(), coordConverter.getNorthing());
								result.title += sCoord;
								index = i;
							}
						}
					}
					else
						index = i;
					minDist = dist;
				}
			}
		}
		// Example: with a reference longitude of 1000, a new longitude of 1100 keeps the
		// reference, while 1200 replaces it.
		if (Math.abs(lastPosition.longitude - position.longitude) > 160 ||
			Math.abs(lastPosition.latitude - position.latitude) > 160)
		{
			this.lastPosition.copyFrom(position);
		}
		return index;
	}
	
	/**
	 * Resets the selection to none and empties the list in place.
	 */
	public void clear()
	{
		if (items != null) {
			selectedIndex = -1;
			items.removeAllElements();
		}
	}
	
	public void reset()
	{
		
	}

}
