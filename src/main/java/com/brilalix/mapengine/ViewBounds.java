/*
 * Holds top-left and bottom-right points, plus direction, leg length, progress and cell counters.
 */
package com.brilalix.mapengine;

import android.graphics.Point;

public class ViewBounds
{
    public Point topLeft = new Point();
    public Point bottomRight = new Point();
    int direction = 0;
    int legLength = 1;
    int legProgress = 0;
    int cellX,cellY;
}
