package com.brilalix.mapoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.brilalix.app.AppState;

/**
 * Square overlay that draws an arrow turned by the heading.
 */
public class NorthArrowView extends View
	{
	private Paint paint;
	/**
	 * Computed once at class load from densityScale, so later changes to the scale are not picked
	 * up.
	 */
	private static final int arrowSize = (int) (40*AppState.densityScale);
	private static final int maxSize = (3*arrowSize)/2;
	
	public NorthArrowView(Context context)
		{
		super(context);
		}
		
	public NorthArrowView(Context context, AttributeSet attrs)
		{
		super(context,attrs);
		paint = new Paint();
		}

	private ArrowRenderer renderer = new ArrowRenderer();
	private Point center = new Point();
	private int heading = 0;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
		}

	private int measureWidth(int measureSpec)
		{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Here we should take into account padding, but leave it off for now

		if (specMode == MeasureSpec.EXACTLY)
			{
			// Whatever we need to be, that's what we must be
			result = specSize;
			}
		else
			{
			// Without an exact size it asks for 1.5 arrow radii, e.g. 60 px when densityScale is
			// 1.
			result = maxSize;
			if (specMode == MeasureSpec.AT_MOST)
				{
				// We can't be bigger than specSize
				result = Math.min(result, specSize);
				}
			}
		return result;
		}

	private int measureHeight(int measureSpec)
		{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Here we should take into account padding, but leave it off for now

		if (specMode == MeasureSpec.EXACTLY)
			{
			// Whatever we need to be, that's what it's got to be
			result = specSize;
			}
		else
			{
			result = maxSize;
			if (specMode == MeasureSpec.AT_MOST)
				{
				// We can't be bigger than specSize
				result = Math.min(result, specSize);
				}
			}
		return result;
		}
	public void setHeading(int h)
		{
		// Redraws only when the heading actually changes.
		if (h != heading)
			{
			heading = h;
			this.postInvalidate();
			}
		}
	@Override
	protected void onDraw(Canvas canvas)
		{
		super.onDraw(canvas);
		center.x = (this.getWidth() / 2);
		center.y = (this.getHeight() / 2);
		// The renderer gets the heading minus 90 degrees, e.g. heading 0 is drawn at -90.
		renderer.draw(canvas, center, arrowSize, heading - 90);
		}

	}
