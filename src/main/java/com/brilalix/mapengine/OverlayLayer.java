package com.brilalix.mapengine;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 *
 * One layer drawn on the tracking view
 */
public abstract class OverlayLayer {

    public Canvas canvas;

    public boolean pending;

    public Object view;

    public int originX;
    public int originY;
    public int width;
    public int height;

    // Create layer
    public OverlayLayer(Object view){
        this.view = view;
        this.originX = 0;
        this.originY = 0;
        // The default size is 100 x 200 until setSize is called.
        this.width = 100;
        this.height = 200;

        this.pending = false;

        // This runs inside the base constructor, before subclass field initializers and
        // constructor bodies.
        onCreate();

    }

    // Request an update
    public void redraw() {
        invalidate(true);
    }

    // Define size of layer - this does not constitute a redraw event
    public void setSize(int newWidth, int newHeight){
        width = newWidth;
        height = newHeight;
    }

    // Implemented by subclasses to initialize layer
    public void onCreate() {};

    // Draw layer without query
    public void drawInRect(Rect r){
        drawInRectWith(r, null);

    }

    // Implemented by subclasses to draw layer within Rect
    public void drawInRectWith(Rect r, Object query){}

    // Invalidate main view
    public void invalidate(boolean sameBitmap) {
        // The view must be an AndroidTrackingView. sameBitmap is ignored. postInvalidate may be
        // called off the UI thread.
        AndroidTrackingView view = (AndroidTrackingView) this.view;
        view.postInvalidate();
    }

    // Update view
    void setView(Object view) {this.view = view;}

    // Update canvas to draw into for rendering layer
    public void setCanvas(Canvas canvas){ this.canvas = canvas;}


}
