/*
 * Draws a compass arrow from three filled, black-outlined polygons. The polygons are built around
 * the origin once per size and cached. Each call copies them into reusable shapes, rotates them by
 * the direction in degrees, moves them to the position, and paints the fills before the outlines.
 */
package com.brilalix.mapengine;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import com.brilalix.app.AppState;

public class CompassArrow {
    private static int lightGreen = 0xFF00A000;
    private static int darkGreen  = 0xFF006000;
    private static int midGreen   = 0xFF008000;

    private Path frontPath = null;
    private Path leftPath = null;
    private Path rightPath = null;

    /**
     * Reusable rotated copies of the cached paths, so drawing allocates no new paths.
     */
    Path frontShape = new Path();
    Path leftShape = new Path();
    Path rightShape = new Path();

    private Paint paint = new Paint();
    private Matrix matrix = new Matrix();
    private int size = -1;

    public void draw(Canvas canvas, Point position, int size, int direction, boolean secondDirection, int mode){
        // Draws compass arrow
        int halfSize = size / 2;

        // A new size clears the cached paths so they are rebuilt below at the new dimensions.
        if (this.size != size){
            frontPath = null;
            leftPath = null;
            rightPath = null;
        }
        this.size = size;

        // Normalize direction to a non-negative angle
        while (direction < 0) direction += 360;
        direction = direction % 720;

        // With size 20 (half 10), the tip lies at x = 14 and the tail corners at (-10, ±10), so
        // the arrow points along +x before rotation.
        if (frontPath == null) {
            frontPath = new Path();
            frontPath.moveTo(-size + halfSize, size / 2);
            frontPath.lineTo(halfSize + (size * 2 / 10), 0);
            frontPath.lineTo(-size / 2 + halfSize, 0);
            frontPath.close();
        }

        if (leftPath == null) {
            leftPath = new Path();
            leftPath.moveTo(-size + halfSize, size / 2);
            leftPath.lineTo(-size * 3/4 + halfSize, 0);
            leftPath.lineTo(-size + halfSize, -size / 2);
            leftPath.lineTo(-size / 2 + halfSize, 0);
            leftPath.close();
        }

        if (rightPath == null) {
            rightPath = new Path();
            rightPath.moveTo(-size + halfSize, -size / 2);
            rightPath.lineTo(-size / 2 + halfSize, 0);
            rightPath.lineTo(halfSize + (size * 2 / 10), 0);
            rightPath.close();
        }

        matrix.reset();
        // Rotating first and translating afterwards turns the arrow about its own origin and then
        // moves it, so position is the arrow's pivot.
        matrix.preRotate(direction);
        matrix.postTranslate(position.x, position.y);

        paint.setStyle(Paint.Style.FILL);

        frontShape.set(frontPath);
        frontShape.transform(matrix);

        leftShape.set(leftPath);
        leftShape.transform(matrix);

        rightShape.set(rightPath);
        rightShape.transform(matrix);

        paint.setColor(lightGreen);
        canvas.drawPath(frontShape, paint);
        paint.setColor(darkGreen);
        canvas.drawPath(leftShape, paint);
        paint.setColor(midGreen);
        canvas.drawPath(rightShape, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF000000);
        // Arrows under 50 pixels get a one-pixel outline; larger ones use the density scale as the
        // stroke width.
        paint.setStrokeWidth(size < 50 ? 1 : AppState.densityScale);

        canvas.drawPath(frontShape, paint);
        canvas.drawPath(leftShape, paint);
        canvas.drawPath(rightShape, paint);

    }
}
