/*
 * Keeps a list of map points and searches it for the one the current position is moving toward.
 * findNearest annotates every point with its bearing and distance from the previous point and from
 * the position, but selects a point only while GPS tracking is on. load fills the list through a
 * RouteLoader.
 */
package com.brilalix.mapengine;

import java.util.Vector;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.CoordConverter;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapoverlay.ItemSearch;
import com.brilalix.mapoverlay.MapItem;

public class NearestPointOverlay extends ItemSearch {

	// the inherited items list under its own name, so readers of either see the same points
	public Vector<MapItem> entries = items;
	int lastAddedIndex = -1;
	private GeoPoint lastPosition2 = new GeoPoint();

	public NearestPointOverlay() {
		// non-zero start position so that the first search is not skipped
		lastPosition2.longitude = 1;
		lastPosition2.latitude = 1;
		load(null);
	}

	@Override
	public int findNearest(GeoPoint position, MapItem info, String prefix, boolean includeAll) {
		int j = -1;
		if (entries.size() == 0) {
			return j;
		}

		int s = Integer.MAX_VALUE;
		if (lastPosition2.longitude != 0 || includeAll) {
			for (int i = 0; i < entries.size(); i++) {

				MapItem entry = entries.get(i);

				if (i > 0) {
					entry.group = GeoUnits.bearingBetween(entries.get(i - 1).position, entry.position);
					entry.weight = (float) GeoUnits.distanceBetween(entries.get(i - 1).position, entry.position);
				} else {
					entry.group = -1;
				}

				// distance and sortOrder are overwritten on every searching call, so they reflect
				// only the latest position.
				int d = (int) GeoUnits.distanceBetween(entry.position, position);
				int d2 = (int) GeoUnits.distanceBetween(entry.position, lastPosition2);
				int a = GeoUnits.bearingBetween(position, entry.position);
				entry.distance = d;
				entry.sortOrder = a;

				// Without includeAll, a candidate must be closer than the best so far and more
				// than 5 units closer to the position than to lastPosition2; e.g. d = 400, d2 =
				// 500 qualifies, while d = 498, d2 = 500 does not.
				if (!AppState.gpsTracking || (!includeAll && (Math.abs(d - d2) <= 5 || d >= d2 || d >= s))) {
					continue;
				} else {
					s = d;

					if (info != null) {
						info.position.copyFrom(entry.position);

					}

					if (info != null) {
						if (entry.info != null) {
							info.iconKey = entry.info.iconKey;
						}

						// The title is rebuilt from the prefix plus either the entry's title or
						// its coordinates: latitude and longitude when coordinateFormat is 0,
						// otherwise zone, band, easting and northing.
						info.title = prefix;

						if (entry.title != null) {
							info.title = info.title + entry.title;
							j = i;

						} else if (AppState.coordinateFormat == 0) {
							info.title = info.title + GeoUnits.formatLatitudeWithFormat(entry.position.latitude, 3, AppState.degreeFormat);
							info.title = info.title + " ";
							info.title = info.title + GeoUnits.formatLongitudeWithFormat(entry.position.longitude, 3, AppState.degreeFormat);
							j = i;
						} else {
							final CoordConverter converter = new CoordConverter();
							converter.convert(entry.position.latitude, entry.position.longitude);
							info.title = info.title + String.format("%d%s, %d, %d", converter.getZone(), converter.getBand(), converter
									.getEasting(), converter.getNorthing());
							j = i;
						}

					} else {
						j = i;
					}
				}
			}
		}

		// lastPosition2 follows the position only after a move of more than 160 units on either
		// axis, so d2 measures against an older reference that small jitter does not reset.
		if (Math.abs(lastPosition2.longitude - position.longitude) > 160 || Math.abs(lastPosition2.latitude - position.latitude) > 160) {
			lastPosition2.copyFrom(position);
		}

		return j;
	}

	public void load(TrackOverlay trackOverlay) {
		load(trackOverlay, true, true);
	}

	public void load(TrackOverlay trackOverlay, boolean uselabels) {
		load(trackOverlay, uselabels, true);
	}

	/**
	 * With clear set to false the existing entries stay; reset runs last in every case.
	 */
	public void load(TrackOverlay trackOverlay, boolean uselabels, boolean clear) {
		if (clear) {
			clear();
		}
		if (trackOverlay != null) {
			new RouteLoader(trackOverlay, this, null, uselabels);
		}

		reset();
	}

	@Override
	public void clear() {
		if (entries != null) {
			lastAddedIndex = -1;
			entries.removeAllElements();
		}
	}

	@Override
	public void reset() {
	}

}
