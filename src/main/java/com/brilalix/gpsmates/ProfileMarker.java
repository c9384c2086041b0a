/*
 * Draws one profile marker: a vertical line (solid for the primary marker, dashed otherwise) with
 * a handle drawable, an optional close button, a letter tag, the marker's altitude over a short
 * horizontal line, and an optional info box with distance, time and climb figures.
 * ProfileGraphData snaps markerX to a column and fills point, distance, timeValue, climbUp and
 * climbDown, which draw only reads. configure supplies the base row, the width used for clamping,
 * and the scroll view read when the info box is shown. The drawables and the dash effect are
 * static and shared by all markers.
 */
package com.brilalix.gpsmates;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.HorizontalScrollView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.Clock;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapbase.GpsFormat;

public class ProfileMarker
{

	private HorizontalScrollView scrollView;
	private int viewWidth = 1;
	private int baseY = 1;

	public GeoPoint point = new GeoPoint();
	public int distance = 0;
	public int timeValue = 0;
	public int climbUp = 0;
	public int climbDown = 0;
	public int spareInt = 0;
	/**
	 * draw maps this to pixels as markerX * viewWidth / 1600; it is -1 until set, and
	 * setInfoVisible(false) resets it to -1.
	 */
	public int markerX = -1;

	public static final float markerUnit = 13 * AppState.densityScale;
	public static final float labelHeight = 20 + markerUnit * 2;

	private static final float closeButtonOffset = 26F * AppState.densityScale;

	private float[] linePoints;
	private RectF labelRect = new RectF();
	private RectF iconRect = new RectF();

	private static Drawable markerDrawable = null;
	private static Drawable closeDrawable = null;
	private static PathEffect dashEffect = null;

	private static String primaryLabel = "Z";
	private static int primaryColor = 0xFFFF0000;

	private static String secondaryLabel = "S";
	private static int secondaryColor = 0xFF000000;

	private boolean primaryMode = false;

	private boolean visible = false;
	private boolean closeEnabled = false;
	private boolean infoVisible = false;

	/**
	 * Bounds of the close button as last drawn; a right of -1 means it has not been drawn since
	 * close was last enabled or disabled.
	 */
	public Rect closeBounds;

	/**
	 * primary selects a solid line with primaryLabel/primaryColor; otherwise a dashed line with secondaryLabel/secondaryColor.
	 * The first instance loads the shared resources; later ones reuse them.
	 */
	public ProfileMarker(Context context, boolean primary)
	{
		primaryMode = primary;
		linePoints = new float[16];
		closeBounds = new Rect();
		closeBounds.right = -1;

		if (markerDrawable == null)
		{
			markerDrawable = context.getResources().getDrawable(R.drawable.profile_marker_but);
		}

		if (closeDrawable == null)
		{
			closeDrawable = context.getResources().getDrawable(R.drawable.profile_marker_close);
		}

		if (dashEffect == null)
		{
			dashEffect = new DashPathEffect(new float[] { 16 * AppState.densityScale, 8 * AppState.densityScale }, 0);
		}
	}

	public void configure(HorizontalScrollView scrollView, int viewWidth, int baseY)
	{
		this.scrollView = scrollView;
		this.viewWidth = viewWidth;
		this.baseY = baseY;
	}

	public void setCloseEnabled(boolean closeEnabled)
	{
		this.closeEnabled = closeEnabled;
		closeBounds.right = -1;
	}

	public void setInfoVisible(boolean infoVisible)
	{
		this.infoVisible = infoVisible;
		if (!infoVisible)
		{
			markerX = -1;
		}
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void draw(Canvas canvas, Paint paint, int viewWidth, int offsetY)
	{

		if (!visible)
		{
			return;
		}

		float x, textWidth;

		// Divides by 100 and by zoomScale before formatting: 12192 at zoomScale 1 gives 121.
		String infoText = GeoUnits.formatAltitude((int) (point.altitude / 100F / ProfileViewGraph.zoomScale));

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1.5F * AppState.densityScale);
		paint.setColor(primaryMode ? primaryColor : secondaryColor);

		// markerX counts on a scale 1600 wide: markerX 800 in a 1200-pixel view gives x 600.
		x = markerX * (viewWidth / 1600F);

		// Draw vertical line
		linePoints[0] = linePoints[2] = x;
		// One line from baseY up to the top, both shifted by offsetY; drawLines reads only the
		// first four floats.
		linePoints[1] = baseY + offsetY;
		linePoints[3] = offsetY;
		if (!primaryMode)
		{
			paint.setPathEffect(dashEffect);
		}
		canvas.drawLines(linePoints, 0, 4, paint);
		// The dash effect is removed right after, so every later stroke is solid.
		paint.setPathEffect(null);

		// Draw the handle
		markerDrawable.setBounds((int) (linePoints[0] - markerDrawable.getMinimumWidth() / 2),
				(baseY - markerDrawable.getMinimumHeight()) / 2 + offsetY,
				(int) (linePoints[0] + markerDrawable.getMinimumWidth() / 2),
				(baseY + markerDrawable.getMinimumHeight()) / 2 + offsetY);
		// The handle is centred on the line horizontally and on baseY / 2 vertically.
		markerDrawable.draw(canvas);

		if (closeEnabled)
		{
			// The close button sits closeButtonOffset above baseY, centred on the line; its bounds
			// are kept in closeBounds.
			closeBounds.left = (int) (linePoints[0] - closeDrawable.getMinimumWidth() / 2);
			closeBounds.top = (int) (baseY - closeButtonOffset) + offsetY;
			closeBounds.right = (int) (linePoints[0] + closeDrawable.getMinimumWidth() / 2);
			closeBounds.bottom = (int) (baseY - closeButtonOffset + closeDrawable.getMinimumHeight()) + offsetY;

			closeDrawable.setBounds(closeBounds);
			closeDrawable.draw(canvas);
		}

		// A tag 14 by 16 density-scaled units at the top of the line carries the marker's letter.
		labelRect.left = x - 7 * AppState.densityScale;
		labelRect.right = x + 7 * AppState.densityScale;
		labelRect.top = offsetY;
		labelRect.bottom = labelRect.top + 16 * AppState.densityScale;
		canvas.drawRect(labelRect, paint);

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(0xFFFFFFFF);
		canvas.drawText(primaryMode ? primaryLabel : secondaryLabel, x, labelRect.top + 12 * AppState.densityScale, paint);

		// Draw horizontal line
		paint.setColor(primaryMode ? primaryColor : secondaryColor);
		textWidth = paint.measureText(infoText);
		linePoints[0] = x - textWidth / 2f;
		linePoints[2] = x + textWidth / 2f;
		linePoints[1] = linePoints[3] = offsetY;

		// Keep the line within the configured view width
		if (linePoints[0] < 0)
		{
			// The line is shifted and keeps its length: text 100 wide at x 30 spans -20 to 80 and
			// becomes 0 to 100. The width from configure is used here, not the draw parameter.
			linePoints[2] -= linePoints[0];
			linePoints[0] = 0;
		}
		else if (linePoints[2] > this.viewWidth)
		{
			linePoints[0] -= (linePoints[2] - this.viewWidth);
			linePoints[2] = this.viewWidth;
		}
		canvas.drawLines(linePoints, 0, 4, paint);

		paint.setColor(0xFF000000);// Marker Info altitude

		paint.setTextAlign(Paint.Align.LEFT);

		// With overrideFullscreen on, the altitude text is not drawn, and the info box shows fixed
		// words instead of figures.
		if (!AppState.overrideFullscreen)
			canvas.drawText(infoText, linePoints[0], offsetY - 2 * AppState.densityScale, paint);

		if (infoVisible)
		{
			float cornerRadius = 3 * AppState.densityScale;
			// Six text rows, each markerUnit tall, fit in 6.4 markerUnit.
			float h = 6.4F * markerUnit;

			// The box, 60 wide, goes 14 to the right of the line, or 74 (60 + 14) to the left when
			// it would pass the right edge of the visible scroll area.
			if (x + 74 * AppState.densityScale > scrollView.getScrollX() + scrollView.getMeasuredWidth())
			{
				labelRect.left = x - 74 * AppState.densityScale;
			}
			else
			{
				labelRect.left = x + 14 * AppState.densityScale;
			}
			labelRect.right = labelRect.left + 60 * AppState.densityScale;
			labelRect.top = offsetY + 4 * AppState.densityScale;
			labelRect.bottom = labelRect.top + h;

			paint.setColor(0x80000000);
			canvas.drawRoundRect(labelRect, cornerRadius, cornerRadius, paint);

			textWidth = labelRect.left;
			// x becomes the centre of the box for the text rows; the two icons sit at a quarter
			// and at three quarters of its width.
			x = textWidth + 60 * AppState.densityScale / 2;
			paint.setTextAlign(Paint.Align.CENTER);
			iconRect.left = labelRect.left + 60 * AppState.densityScale / 2 / 2 - 6 * AppState.densityScale;
			iconRect.right = iconRect.left + 12 * AppState.densityScale;
			iconRect.top = labelRect.top + 2 * AppState.densityScale;
			iconRect.bottom = iconRect.top + markerUnit;

			if (!closeEnabled)
			{
				paint.setColor(secondaryColor);
				canvas.drawRect(iconRect, paint);
				paint.setColor(0xFFFFFFFF);
				canvas.drawText(secondaryLabel, labelRect.left + 60 * AppState.densityScale / 2 / 2,
						labelRect.top + markerUnit, paint);
			}
			else
			{
				paint.setColor(0xFFFFFFFF);
				canvas.drawText("0", labelRect.left + 60 * AppState.densityScale / 2 / 2,
						labelRect.top + markerUnit, paint);
			}

			iconRect.left = labelRect.left + 60 * AppState.densityScale / 2 * 3 / 2 - 6 * AppState.densityScale;
			iconRect.right = iconRect.left + 12 * AppState.densityScale;

			paint.setColor(primaryColor);
			canvas.drawRect(iconRect, paint);

			paint.setColor(0xFFFFFFFF);
			canvas.drawText(primaryLabel, labelRect.left + 60 * AppState.densityScale / 2 * 3 / 2, labelRect.top + markerUnit,
					paint);

			canvas.drawText("\u2192", x, labelRect.top + markerUnit, paint);

			if (AppState.overrideFullscreen)
			{
				canvas.drawText("Please", x, labelRect.top + 2 * markerUnit, paint);
				canvas.drawText("use", x, labelRect.top + 3 * markerUnit, paint);
				canvas.drawText("unlimited", x, labelRect.top + 4 * markerUnit, paint);
				canvas.drawText("GPS-Mate", x, labelRect.top + 5 * markerUnit, paint);
			}
			else
			{
				canvas.drawText(GeoUnits.formatDistanceDouble("\u0394 %.2f", (double) distance), x,
						labelRect.top + 2 * markerUnit, paint);
				// A negative timeValue shows as dashes; otherwise hours and zero-padded minutes,
				// such as 1:05h.
				if (timeValue >= 0)
				{
					GpsFormat time = Clock.toFields(timeValue);
					canvas.drawText(String.format("%d:%02dh", time.hour, time.minute), x,
							labelRect.top + 3 * markerUnit, paint);
				}
				else
				{
					canvas.drawText("---", x, labelRect.top + 3 * markerUnit, paint);
				}

				// Example for the last row: climbUp 120, climbDown 10 and distance 2400 give a
				// ratio of about 0.08 and 120 * 100 / 2400 = 5%. A climbUp of 0 makes the ratio
				// NaN or infinite, so dashes are shown.
				canvas.drawText(String.format("\u2197%s", GeoUnits.formatAltitude(climbUp)), x,
						labelRect.top + 4 * markerUnit, paint);
				canvas.drawText(String.format("\u2198%s", GeoUnits.formatAltitude(climbDown)), x,
						labelRect.top + 5 * markerUnit, paint);
				// The average climb is shown only when descent is at most 15% of ascent and
				// distance is nonzero. climbUp * 100 / distance uses integer division.
				canvas.drawText(climbDown / (float) climbUp <= 0.15f && distance != 0 ? String.format("\u2197\u00D8 %d%%", climbUp * 100 / distance) : "\u2197\u00D8 ---", x,
						labelRect.top + 6 * markerUnit, paint);
			}
		}

	}

}
