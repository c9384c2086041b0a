package com.brilalix.mapengine;

/**
 * Start and end tile indices of a rectangular range in x and y.
 */
final class TileBounds
{
	int startX,startY,endX,endY;
}
