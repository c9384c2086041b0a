package com.brilalix.mapengine;

import android.graphics.Point;

/**
 * Both corners exist from construction, so they are never null.
 */
public class ViewBounds
{
    public Point topLeft = new Point();
    public Point bottomRight = new Point();
    int step = 0;
    int index = 1;
    int flag = 0;
    int xOffset,yOffset;
}
