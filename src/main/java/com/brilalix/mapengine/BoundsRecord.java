package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.IntQuad;

final class BoundsRecord {
	public IntQuad bounds;
	public int extra;

	public BoundsRecord() {
		bounds = new IntQuad();
	}

	/**
	 * Reads five 4-byte ints, 20 bytes from offset, in the order y1, y2, x2, x1, extra.
	 */
	public void readFrom(byte[] buf, int offset) {
		bounds.y1 = GeoPoint.readInt(buf, offset);
		bounds.y2 = GeoPoint.readInt(buf, offset + 4);
		bounds.x2 = GeoPoint.readInt(buf, offset + 8);
		bounds.x1 = GeoPoint.readInt(buf, offset + 12);
		extra = GeoPoint.readInt(buf, offset + 16);
	}
}
