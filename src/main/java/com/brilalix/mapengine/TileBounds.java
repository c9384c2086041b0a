package com.brilalix.mapengine;

/**
 * Where one tile's JPEG data lies in the map file (offset and size) and the tile's width and height in pixels.
 */
final class TileBounds
{
	int fileOffset,dataSize,width,height;
}
