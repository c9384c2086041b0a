/*
 * Draws a compass band that scrolls sideways. A strip bitmap is built on each layout from a tiled
 * background and nine direction labels spaced an eighth of the width apart. Each redraw shows that
 * strip shifted by the current heading, so it wraps around seamlessly. Position and heading
 * callbacks only request a redraw, and onDraw reads the heading from AppState.geoService itself.
 * While tracking is on, a blinking double triangle marks the target bearing, and two thin vertical
 * lines always mark the center.
 */
package com.brilalix.mapoverlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoServiceListener;
import com.brilalix.mapbase.SettingsStore;

public class CompassView extends View implements GeoServiceListener
	{
	/**
	 * Static, so the value from the last constructed instance applies to all of them; the
	 * constructor sets it to 16 scaled by density and layout scale.
	 */
	public static int iconSize = 10;
	/**
	 * Blink state for the target marker; it flips at most once per second, and only when onDraw
	 * runs.
	 */
	private long lastFlashTime = 0;
	private boolean flashOn = true;
	/**
	 * Static and overwritten by buildStrip with the view height, so every compass view shares the
	 * last measured height; onDraw sizes the band and the marker from it.
	 */
	public static int barHeight = 42;
	private Paint paint;
	public CompassView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		paint = new Paint();
		// Holds one segment as x0, y0, x1, y1 for drawLines.
		linePoints = new float[4];
		iconSize = (int) (16*AppState.densityScale*AppState.layoutScale);
		// At construction the view has no size yet, so this call returns early; onLayout builds
		// the strip once the view is sized.
		buildStrip();
		}

	public CompassView(Context context, AttributeSet attrs, int defStyle)
		{
		super(context, attrs, defStyle);
		}

	public void refresh()
		{
		buildStrip();
		}
	private int lastHeading = -1;
	private int cachedWidth = -1;
	private Bitmap strip = null;
	private Rect sourceRect = new Rect();
	private Rect destRect = new Rect();
	/**
	 * If createBitmap runs out of memory, the error is caught and strip keeps its earlier value,
	 * which is null on the first build; onDraw then draws nothing.
	 */
	private void buildStrip()
		{
		barHeight = getHeight();
		int parentWidth = getWidth();
		// Falls back to the screen width when the view has not been laid out horizontally.
		if (parentWidth == 0)
			parentWidth = AppState.screenWidth;
		if (parentWidth == 0)
			return;
		if (barHeight <= 0)
			return;
		int labelIndex = 0;
		try
			{
			strip = Bitmap.createBitmap(parentWidth, barHeight, Bitmap.Config.RGB_565);
			Canvas frontCanvas = new Canvas(strip);
			// The background tile's width sets both the tiling step and the half-width offset used
			// to center each label.
			Bitmap bitmap = BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpsback);
			Rect source = new Rect();
			Rect destination = new Rect();
			source.top = 0;
			source.left = 0;
			source.right = bitmap.getWidth();
			source.bottom = bitmap.getHeight();
			destination.top = 0;
			destination.left = 0;
			destination.right = destination.left + bitmap.getWidth();
			// Each tile keeps its own width but is stretched vertically to the bar height.
			destination.bottom = barHeight;
			// The last tile may reach past the right edge; the bitmap bounds clip it.
			for (int xs = 0; xs < parentWidth; xs += bitmap.getWidth())
				{
				destination.left = xs;
				destination.right = destination.left + bitmap.getWidth();
				frontCanvas.drawBitmap(bitmap, source, destination, paint);
				}
			float startX = 0;
			float endX = parentWidth;
			// Gives nine slots at x = 0, w/8, ..., w; for example, a width of 800 gives 0, 100,
			// ..., 800, with slot 4 at 400.
			float deltaX = (endX - startX) / 8.0f;
			while (startX <= endX)
				{
				// Each label is centered on its slot. Slots 0 and 8 hang half outside the two
				// edges and draw the same image, so their halves join into one label when the band
				// wraps.
				destination.left = ((int) (startX)) - (bitmap.getWidth() >> 1);
				destination.right = destination.left + bitmap.getWidth();
				switch (labelIndex)
					{
					case 0:
						frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpss),
								source, destination, paint);
						break;
					case 1:
						// Slots 1 to 3 choose their image by whether AppState.directionWest equals
						// "O"; slots 5 to 7 do the same using directionEast.
						if (AppState.directionWest.equals("O"))
							frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpsso),
									source, destination, paint);
						else
							frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpssw),
									source, destination, paint);
						break;
					case 2:
						if (AppState.directionWest.equals("O"))
							frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpso),
									source, destination, paint);
						else
							frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpsw),
									source, destination, paint);
						break;
					case 3:
						if (AppState.directionWest.equals("O"))
							frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpsno),
									source, destination, paint);
						else
							frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpsnw),
									source, destination, paint);
						break;
					case 4:
						frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpsn),
								source, destination, paint);
						break;
					case 5:
						if (AppState.directionEast.equals("O"))
							frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpsno),
									source, destination, paint);
						else
							frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpsne),
									source, destination, paint);
						break;
					case 6:
						if (AppState.directionEast.equals("O"))
							frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpso),
									source, destination, paint);
						else
							frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpse),
									source, destination, paint);
						break;
					case 7:
						if (AppState.directionEast.equals("O"))
							frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpsso),
									source, destination, paint);
						else
							frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpsse),
									source, destination, paint);
						break;
					case 8:
						frontCanvas.drawBitmap(BitmapFactory.decodeResource(AppState.currentActivity.getApplicationContext().getResources(), R.drawable.cmpss),
								source, destination, paint);
						break;
					}
				startX += deltaX;
				labelIndex++;
				}
			}
		catch (OutOfMemoryError e)
			{

			}
		}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
		// Rebuilds the strip on every layout pass, so a size change gets a strip that matches it.
		buildStrip();
		}

	@Override
	public void onPositionChanged(GeoPoint center, int bearing, int fixFlag)
		{
		// postInvalidate is used rather than invalidate because it also works from a non-UI
		// thread; the position values themselves are ignored.
		this.postInvalidate();
		}
	@Override
	public void onSatellitesChanged(int count)
		{
		}
	@Override
	public void onHeadingChanged(int rotation)
		{
		this.postInvalidate();
		}
	/**
	 * canvas-Method
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 * @param canvas
	 */
	private float[] linePoints;
	@Override
	public void onDraw(Canvas canvas)
		{
		super.onDraw(canvas);
		// With no geo service, nothing is drawn, not even the center lines.
		if (AppState.geoService == null)
			return;
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		if (AppState.showCompass == false || strip == null)
			return;
		sourceRect.top = 0;
		sourceRect.bottom = strip.getHeight();
		// The heading picks the strip column shown at the left edge. With view and strip both 800
		// wide and a heading of 90, left is 200: strip 200..800 fills view 0..600, and strip
		// 0..200 fills 600..800. The view center at 400 then shows strip x 600, which is slot 6;
		// at a heading of 0 it shows slot 4.
		sourceRect.left = (strip.getWidth() * AppState.geoService.heading) / 360;
		sourceRect.right = strip.getWidth();
		destRect.top = 0;
		destRect.bottom = destRect.top + barHeight;
		destRect.left = 0;
		destRect.right = sourceRect.right - sourceRect.left;
		canvas.drawBitmap(strip, sourceRect, destRect, paint);
		// This second pass draws the wrapped-around start of the strip; afterwards
		// sourceRect.right holds the heading column, which the marker calculation reuses.
		sourceRect.right = sourceRect.left;
		sourceRect.left = 0;
		destRect.left = destRect.right;
		destRect.right = this.getWidth();
		canvas.drawBitmap(strip, sourceRect, destRect, paint);
		if (System.currentTimeMillis() >= (lastFlashTime + 1000))
			{
			flashOn = !flashOn;
			lastFlashTime = System.currentTimeMillis();
			}
		if (AppState.gpsTracking == true)
			{
			// Offsets the target bearing's strip column by the heading column and wraps by the
			// view width. With both widths 800, heading 90 and targetBearing 90, (600 - 200 + 800)
			// % 800 = 400, so a target straight ahead sits at the center.
			int markerPosition = ((strip.getWidth() * (SettingsStore.getInstance().targetBearing + 180)) / 360 - sourceRect.right + this.getWidth())
					% this.getWidth();
			paint.setStyle(Paint.Style.FILL);
			Path path = new Path();
			// The upper triangle runs from mid-height up to the top and the lower one from
			// mid-height down to the bottom, forming a diamond whose two colors swap with flashOn.
			path.moveTo(markerPosition - (barHeight / 3), destRect.bottom - (barHeight / 2));
			path.lineTo(markerPosition, destRect.bottom - barHeight);
			path.lineTo(markerPosition + (barHeight / 3), destRect.bottom - (barHeight / 2));
			path.close();
			paint.setColor(flashOn ? 0xf094c620 : 0xf0000000);
			canvas.drawPath(path, paint);
			path = new Path();
			path.moveTo(markerPosition - (barHeight / 3), destRect.bottom - (barHeight / 2));
			path.lineTo(markerPosition + (barHeight / 3), destRect.bottom - (barHeight / 2));
			path.lineTo(markerPosition, destRect.bottom);
			path.close();
			paint.setColor(flashOn ? 0xe0008000 : 0xf0ffffff);
			canvas.drawPath(path, paint);
			}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(0xffffa83a);
		linePoints[0] = linePoints[2] = (this.getWidth() >> 1) - 2;
		linePoints[1] = destRect.top;
		linePoints[3] = destRect.bottom;
		canvas.drawLines(linePoints, 0, 4, paint);
		linePoints[0] = linePoints[2] = (this.getWidth() >> 1) + 2;
		canvas.drawLines(linePoints, 0, 4, paint);
		paint.setStyle(Paint.Style.FILL);
		return;
		}

	}
