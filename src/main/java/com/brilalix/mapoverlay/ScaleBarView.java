package com.brilalix.mapoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.GeoUnits;

/**
 * Two-segment scale bar, each segment tickWidth wide. tickWidth is returned by GeoUnits along with
 * the distance text it writes into labelBuffer.
 */
public class ScaleBarView extends View
	{
	private int barWidth = 400;
	private float scaleValue = 20;
	private int scaleLabel = 0;
	private Paint paint;
	private Rect bounds;
	StringBuffer labelBuffer;
	public ScaleBarView(Context context)
		{
		super(context);
		paint = new Paint();
		bounds = new Rect();
		labelBuffer = new StringBuffer(10);
		}
		
	public ScaleBarView(Context context, AttributeSet attrs)
		{
		super(context,attrs);
		paint = new Paint();
		bounds = new Rect();
		labelBuffer = new StringBuffer(10);
		}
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
			// Starts at 400 and after each draw follows twice tickWidth.
			result = barWidth;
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

		// Figure out how big we can make the text
		if (specMode == MeasureSpec.EXACTLY)
			{
			// Whatever we need to be, that's what we must be
			result = specSize;
			}
		else
			{
			result = (int) (8*AppState.densityScale*AppState.layoutScale);
			if (specMode == MeasureSpec.AT_MOST)
				{
				// We can't be bigger than specSize
				result = Math.min(result, specSize);
				}
			}
		return result;
		}

	/**
	 * Does not invalidate; new values appear on the next draw.
	 */
	public void setScale(float value, int label)
		{
		scaleLabel = label;
		scaleValue = value;
		}
	@Override
	protected void onDraw(Canvas canvas)
		{
		super.onDraw(canvas);
		int barHeight = (int) (8*AppState.densityScale*AppState.layoutScale);
		// Pixels per centimetre, e.g. 160 dpi gives 62.
		int dpcm = (int) (AppState.dpiBase / 2.54f);
		// The buffer is reused on every draw and must be emptied first.
		labelBuffer.delete(0, labelBuffer.length());
		int tickWidth;
		// unitSystem 0 is metric, 1 imperial, and any other value nautical.
		if (AppState.unitSystem==0)
			tickWidth = GeoUnits.formatMetricDistance(dpcm, scaleValue, labelBuffer);
		else if (AppState.unitSystem==1)
			tickWidth = GeoUnits.formatImperialDistance(dpcm, scaleValue, labelBuffer);
		else
			tickWidth = GeoUnits.formatNauticalDistance(dpcm, scaleValue, labelBuffer);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(barHeight);
		bounds.top = 0;
		bounds.bottom = barHeight;
		bounds.left = 0;
		// White background across both segments. The left segment gets black distance text; the
		// right gets a black box with the white label.
		bounds.right = bounds.left + tickWidth * 2;
		paint.setColor(0xffffffff);
		canvas.drawRect(bounds, paint);
		bounds.right = bounds.left + tickWidth;
		paint.setColor(0xff000000);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(labelBuffer.toString(), (bounds.left + bounds.right) >> 1, bounds.bottom - barHeight / 6, paint);

		bounds.left += tickWidth * 1;
		bounds.right = bounds.left + tickWidth;
		canvas.drawRect(bounds, paint);
		paint.setColor(0xffffffff);
		canvas.drawText(Integer.valueOf(scaleLabel).toString(), (bounds.left + bounds.right) >> 1, bounds.bottom - barHeight / 6, paint);

		// Requests layout only when the width changed; otherwise every draw would trigger another
		// layout.
		if (barWidth != tickWidth * 2)
			{
			barWidth = tickWidth * 2;
			requestLayout();
			}
		}
	}
