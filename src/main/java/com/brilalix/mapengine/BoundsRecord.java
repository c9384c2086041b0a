/*
 * Holds a pixel bounding box plus one extra int, filled from a byte record by readFrom.
 */
package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;

final class BoundsRecord {
	public PixelBounds bounds;
	public int extra;

	public BoundsRecord() {
		bounds = new PixelBounds();
	}

	/**
	 * Reads five ints at 4-byte steps from offset, in the order minY, maxY, maxX, minX, extra.
	 */
	public void readFrom(byte[] buf, int offset) {
		bounds.minY = GeoPoint.readInt(buf, offset);
		bounds.maxY = GeoPoint.readInt(buf, offset + 4);
		bounds.maxX = GeoPoint.readInt(buf, offset + 8);
		bounds.minX = GeoPoint.readInt(buf, offset + 12);
		extra = GeoPoint.readInt(buf, offset + 16);
	}
}
