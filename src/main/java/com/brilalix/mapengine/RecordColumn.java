package com.brilalix.mapengine;

/**
 * Column indices of the TAB-separated fields in a line of a .mrk file.
 */
enum RecordColumn {
	/**
	 * Ordinals index the split fields directly, so this order must match the file's column order;
	 * inserting a constant shifts every later column.
	 */
	posFile,     // Column 0: file reference used for the marker link
	posLat,      // Column 1: latitude
	posLng,      // Column 2: longitude
	posBmp,      // Column 3: image/icon bitmap filename
	posX,        // Column 4: unused
	posY,        // Column 5: unused
	posX2,       // Column 6: unused
	posY2,       // Column 7: unused
	posName,     // Column 8: marker text label
	posCategory, // Column 9: category, part of the block key
	posScale     // Column 10: map scale, part of the key for "nv-pedia" entries
}
