/*
 * Draws a compass-style screen that points toward the current target, showing its bearing, height
 * difference and distance. The values are read from the shared MapCatalog instance, AppState and
 * GeoService on each draw. The two-argument constructor posts refreshTask on a shared Handler
 * after 250 ms. onDraw also copies the default overlay title into destinationView when a caller
 * has set that field.
 */
package com.brilalix.gpsmates;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapengine.AndroidTrackingView;
import com.brilalix.mapengine.CompassArrow;
import com.brilalix.mapengine.MapCatalog;

public class GeoCacheView extends View {
    private CompassArrow compass = new CompassArrow();
    private Point center = new Point();
	private Paint paint;
	/**
	 * Static, so every instance posts through the one Handler created by the first view built with
	 * the two-argument constructor.
	 */
	static Handler handler = null;
	private Runnable refreshTask;
	
	public TextView destinationView;

	public GeoCacheView(Context context,
         AttributeSet attrs,
         int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		// Unlike the two-argument constructor, this one neither sets the background nor posts
		// refreshTask.
		refreshTask = new InvalidateLoop(this); 
	}

	public GeoCacheView(Context context, AttributeSet attrs) {
		super(context, attrs);
	    setBackgroundColor(AndroidTrackingView.BACKGROUND_COLOR);
		paint = new Paint();
		refreshTask = new InvalidateLoop(this); 
	    // The Handler is created lazily on the first call, so it binds to the looper of whichever
	    // thread first builds this view.
	    if ( handler == null)
	    	handler = new Handler();
	    handler.postDelayed(refreshTask, 250);		
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth;
        int measuredHeight;
       
         measuredWidth = measureWidth(widthMeasureSpec);
         measuredHeight = measureHeight(heightMeasureSpec);

         setMeasuredDimension(measuredWidth, measuredHeight);
    }
    /**
     * EXACTLY uses the given size and AT_MOST caps it at 320, so a limit of 500 gives 320 and 200
     * gives 200. UNSPECIFIED falls back to 320.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(320, specSize);
        } else {
            result = 320;
        }

        return result;
    }
    /**
     * Same scheme as measureWidth, with a default of 480.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(480, specSize);
        } else {
            result = 480;
        }

        return result;
    }

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		 if (destinationView != null)
		 {
			// The title is copied only when the tour search has items and a map is loaded.
			// Comparing first avoids calling setText on every frame.
			if (MapCatalog.getInstance().tourSearch.items.size() != 0 && MapCatalog.getInstance().getCurrentMap() != null)
			{
				if (!destinationView.getText().equals(MapCatalog.defaultOverlay.title))
				{
			       destinationView.setText(MapCatalog.defaultOverlay.title);
				}
			 }
	     }
  
		
		// In portrait, a 480x800 view gives center (240, 480) and radius 320.
		center.x = getWidth() >> 1;
		center.y = getHeight() * 3 / 5;
		int radius = getHeight() * 2 / 5;
		// In landscape, an 800x480 view gives center (600, 192) and radius 240, so the dial sits
		// to the right.
		if (getWidth() > getHeight()) {
			center.x = getWidth() * 3 / 4;
			center.y = getHeight() * 2 / 5;
			radius = getHeight() / 2;
		}
		// The relative bearing is passed with 90 subtracted.
		compass.draw(canvas, center, radius, MapCatalog.getInstance().relativeTargetBearing-90, false, 0);	
		paint.setTextSize(28 * AppState.densityScale);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);	
		// The bearing is shifted down by half the text height. The placeholder "---°" is drawn at
		// the raw center.
		if (AppState.gpsTracking)
			canvas.drawText(String.format("%d°", MapCatalog.getInstance().targetBearing), center.x, center.y + paint.getTextSize()/2f, paint);
		else
			canvas.drawText("---°", center.x, center.y, paint);
		paint.setTextSize(20 * AppState.densityScale);
		paint.setColor(Color.BLACK);
		if (MapCatalog.getInstance().pending != null)
		canvas.drawText("Δh " +GeoUnits.formatDistance((MapCatalog.getInstance().pending.altitude - GeoService.position.altitude)/100), center.x, getHeight() - 10 - 20 * AppState.densityScale, paint);
		// Distance sits 10 px above the bottom edge, and the Δh line sits 20 density-scaled pixels
		// above it.
		canvas.drawText("Δd " + GeoUnits.formatDistanceDouble("%.3fuu", MapCatalog.getInstance().targetDistance), center.x, getHeight() - 10, paint);

    }
}
