package com.brilalix.mapengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.brilalix.app.AppState;

/**
 * Ring display drawn at the right of the view. One static Handler is shared by all instances.
 */
public class SatView extends View  {

	static Handler sharedHandler = null;
	private Runnable refreshTask = new ViewRefresher(this);
	private Paint paint;
	
	public SatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.setBackgroundColor(Color.rgb(192, 192, 192));
		paint = new Paint();
		if (sharedHandler==null)
			sharedHandler = new Handler();
		sharedHandler.postDelayed(refreshTask, 250); // start refresh task
	}

	public SatView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setBackgroundColor(Color.rgb(192, 192, 192));
		paint = new Paint();
		
		// The Handler is created lazily by the first instance and binds to the constructing
		// thread's Looper. The refresh task first runs 250 ms after construction.
		if (sharedHandler==null)
			sharedHandler = new Handler();
		sharedHandler.postDelayed(refreshTask, 250); // start refresh task
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = measureWidth(widthMeasureSpec);
		int measuredHeight = measureHeight(heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Determines the width of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	private int measureWidth(int measureSpec)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Without an EXACTLY spec the view asks for 320 px wide, capped by an AT_MOST size.
			result = 320;
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	/**
	 * Determines the height of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The height of the view, honoring constraints from measureSpec
	 */
	private int measureHeight(int measureSpec)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY)
		{
			// We were told how big to be
			result = specSize;
		} else
		{
			// Default height is 480 px, capped the same way.
			result = 480;
			if (specMode == MeasureSpec.AT_MOST)
			{
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// scale is the shorter side. The rings are centered vertically and pushed against the
		// right edge.
		int scale;
		if (getWidth() >= getHeight()) scale = getHeight();
		else
			scale = getWidth();

		int x = getWidth() - (scale >> 1);
		int y = getHeight() >> 1;

		// Radii are 5, 10 and 15 of 36 parts. For example, scale 360 gives 50, 100 and 150 px, so
		// the outer ring spans 300 of 360 px.
		int r1d = scale * 5 / 36;
		int r2d = scale * 10 / 36;
		int r3d = scale * 15 / 36;

		paint.setTextSize(28 * AppState.densityScale);

		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);

		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawCircle(x, y, r3d, paint);
		canvas.drawCircle(x, y, r2d, paint);
		canvas.drawCircle(x, y, r1d, paint);
		canvas.drawCircle(x, y, 1, paint);
	}
}
