/*
 * Draws a trip dashboard with four blocks for speed, distance, altitude and time, each with a unit
 * label, small secondary values and one large current value, separated by black lines.
 * computeLayout turns the view size into a row unit, row tops and column edges, and onDraw places
 * every string from those fields. Nothing is drawn until the caller has set the public stats field
 * and AppState.geoService is non-null. The current speed and altitude come from
 * GeoService.position, while totals, averages and extremes come from stats. While noData is true,
 * the large values show "--" and the secondary values turn blue.
 */
package com.brilalix.gpsmates;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapbase.TripStats;

public class CockpitView extends View {

	// pixel based lines in view (table)
	public final static float lineWidth = 1.5f
			* AppState.densityScale;

	/**
	 * Upper bound for computeTextSize, so tall views stop growing their text at 32 dips.
	 */
	private final static float maxTextSize = 32 // dips
			* AppState.densityScale;

	private Paint paint;

	/**
	 * One segment as x0, y0, x1, y1, reused for every separator so onDraw allocates no arrays.
	 */
	private float linePoints[];

	// screen properties
	private int layoutState = -1; // -1 until the layout has been computed

	/**
	 * Height unit for all rows: a sixteenth of the free height in portrait, an eighth in
	 * landscape.
	 */
	private float unitHeight = 0.0F;

	private float distanceRowY = 0.0F;
	private float timeRowY = 0.0F;
	private float altitudeRowY = 0.0F;

	/**
	 * Left x of the speed and distance unit labels; in landscape it is the start of the right-hand
	 * block.
	 */
	private int leftColumnX = 0;
	/**
	 * Right edge used to right-align the altitude and time values; in landscape it is the end of
	 * the left-hand block.
	 */
	private int rightColumnX = 0;

	/**
	 * Must be set by the owner before anything is drawn; onDraw returns early while it is null.
	 */
	public TripStats stats;

	/**
	 * Starts true, so the large values show "--" until an owner clears it.
	 */
	public boolean noData = true;

	private String dayLabel;
	private String ascendLabel;
	private String descendLabel;
	private String totalLabel;
	private String timeUnitLabel;
	
	/**
	 * The label strings are read once from resources here and reused on every draw.
	 */
	public CockpitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		linePoints = new float[4];
		dayLabel = context.getString(R.string.cp_day);
		ascendLabel = context.getString(R.string.cp_ascend);
		descendLabel = context.getString(R.string.cp_descend);
		totalLabel = context.getString(R.string.cp_total);
		timeUnitLabel = context.getString(R.string.cp_time_unit);
	}

	public CockpitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Small text is 70% of unitHeight and large text is twice that; for example, a 791 px free
	 * height gives unitHeight 49.4 and size 34.6, kept unless 32 dips is smaller.
	 */
	float computeTextSize() {
		float s = 0.7f * unitHeight;
		if (s > maxTextSize) {
			s = maxTextSize;
		}
		return s;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	/**
	 * EXACTLY uses the parent's size, AT_MOST caps a 320 px default at the parent's limit, and
	 * UNSPECIFIED returns 320 px.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(320, specSize);
			} else {
				result = 320;
			}
		}

		return result;
	}

	/**
	 * Same rule as measureWidth, applied to the height spec.
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(320, specSize);
			} else {
				result = 320;
			}
		}
		return result;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		computeLayout();
	}
	
	/**
	 * Portrait rows take 5, 3, 5 and 3 units with a separator after each of the first three, so
	 * the time row ends exactly at 16 units plus three lines. Landscape puts speed and altitude
	 * side by side in the top 5 units and time and distance in the bottom 3, splitting the width
	 * 60/40.
	 */
	public void computeLayout()
	{
		// A square view counts as portrait.
		boolean landscape = getWidth() > getHeight();
		if (!landscape) {
			// compute background lines and text positions: portrait (default)
			unitHeight = (getHeight() - 3 * lineWidth) / 16;

			distanceRowY = 5 * unitHeight + 1 * lineWidth;
			altitudeRowY = 8 * unitHeight + 2 * lineWidth;
			timeRowY = 13 * unitHeight + 3 * lineWidth;

			leftColumnX = 0;
			rightColumnX = getWidth();
		} else {
			// compute background lines and text positions: landscape
			unitHeight = (getHeight() - 1 * lineWidth) / 8;
			distanceRowY = 5 * unitHeight + 1 * lineWidth;
			altitudeRowY = 0.0f;
			timeRowY = 5 * unitHeight + 1 * lineWidth;

			// Example: width 1000 with a 3 px line gives (997 * 60 / 100) = 598.2, truncated to
			// 598, so leftColumnX is 601.
			rightColumnX = (int) ((getWidth() - 1 * lineWidth) * 60 / 100);
			leftColumnX = (int) (rightColumnX + 1 * lineWidth);
		}		
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// detect portrait and landscape
		boolean landscape = getWidth() > getHeight();

		// Makes sure positions exist on the first draw even if no size change has run yet; after
		// that, onSizeChanged keeps them current.
		if (layoutState == -1) {
			// recompute locations
			computeLayout();
			layoutState = 0;
		}

		// Both checks return before the separators are drawn, so the view stays blank.
		if (AppState.geoService == null)
			return;
		if (stats == null)
			return;
		//
		// paint background lines
		//
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		if (getWidth() < AppState.screenWidth / 2) {
		}

		paint.setColor(Color.BLACK);
		
		//
		// paint and labels of table
		//
		paint.setTextAlign(Align.LEFT);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		paint.setTextSize(1.0f * computeTextSize());
		// speed row
		canvas.drawText(GeoUnits.getSpeedUnit(), leftColumnX, 0.8f * unitHeight, paint);
		// The blue/black switch applies only to secondary values; each large value resets the
		// colour to black first.
		paint.setColor(noData ? Color.BLUE : Color.BLACK);		
		canvas.drawText("max. " +  GeoUnits.formatSpeed("%.1f", stats.maxSpeed),
				leftColumnX, 3.8f * unitHeight, paint);

		paint.setTextAlign(Align.RIGHT);
		canvas.drawText("\u00D8 " +  GeoUnits.formatSpeed("%.1f", stats.avgSpeed), getWidth(),
				3.8f * unitHeight, paint);
		canvas.drawText("(" + dayLabel + ") \u00D8 "
				+  GeoUnits.formatSpeed("%.1f", stats.avgSpeedDay), getWidth(), 4.8f * unitHeight,
				paint);

		paint.setColor(Color.BLACK);
		paint.setTextSize(2.0f * computeTextSize());
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		if (noData)
			canvas.drawText("--", getWidth(), 2.6f * unitHeight, paint);
		else {

			// The current speed comes from GeoService.position rather than stats. A negative
			// value shows "?".
			if (GeoService.position.flags < 0)
				canvas.drawText("?",
						getWidth(), 2.6f * unitHeight, paint);

			else
				canvas.drawText(
						GeoUnits.formatSpeed("%.1f",
								GeoService.position.flags),
						getWidth(), 2.6f * unitHeight, paint);
		}
		
		//
		// labels and paint of table: distance
		//
		paint.setTextAlign(Align.LEFT);
		paint.setTextSize(1.0f * computeTextSize());
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		canvas.drawText( GeoUnits.getDistanceUnit(), leftColumnX,
				distanceRowY + 0.8f * unitHeight, paint);
	
		paint.setColor(noData ? Color.BLUE : Color.BLACK);
		paint.setTextAlign(Align.RIGHT);
		// The total distance goes on the lower line at 2.8 units, below the large day distance at
		// 1.6 units.
		canvas.drawText(
				"(" + totalLabel + ") " +  
				GeoUnits.formatDistanceDouble("%.2f", (double) stats.distTotal),
				getWidth(), distanceRowY + 2.8f * unitHeight, paint);

		// current trip distance in large text
		paint.setTextSize(2.0f * computeTextSize());
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		canvas.drawText( GeoUnits.formatDistanceDouble("%.2f", (double) stats.distDay),
				getWidth(), distanceRowY + 1.6f * unitHeight, paint);

		//
		// labels and paint in table: height related
		// 
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Align.LEFT);
		paint.setTextSize(1.0f * computeTextSize());
		
		// Altitude and time labels start at x 0, not leftColumnX, so in landscape they fill the
		// left block up to rightColumnX.
		canvas.drawText( GeoUnits.getAltitudeUnit(), 0,
				altitudeRowY + 0.8f * unitHeight, paint);
		paint.setColor(noData ? Color.BLUE : Color.BLACK);
		canvas.drawText(
				 GeoUnits.formatAltitude(stats.maxHeight) + " (max.)",
				0, altitudeRowY + 3.8f * unitHeight, paint);
		// While the minimum is still TripStats.UNSET, the maximum is shown in its place.
		canvas.drawText(
				 GeoUnits.formatAltitude(stats.minHeight == TripStats.UNSET ? stats.maxHeight 
						: stats.minHeight) + " (min.)", 0,
				altitudeRowY + 4.8f * unitHeight, paint);
		paint.setTextAlign(Align.RIGHT);
		canvas.drawText(
				ascendLabel + " "
						+  GeoUnits.formatAltitude(stats.heightAscend),
				rightColumnX, altitudeRowY + 3.8f * unitHeight, paint);
		canvas.drawText(
				descendLabel + " "
						+  GeoUnits.formatAltitude(stats.heightDescend),
				rightColumnX, altitudeRowY + 4.8f * unitHeight, paint);
		
		paint.setColor(Color.BLACK);
		paint.setTextSize(2.0f * computeTextSize());
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		// The position altitude is divided by 100 before formatting; a quotient of -1000 shows
		// dashes with the unit.
		if (noData)
			canvas.drawText("--", rightColumnX, altitudeRowY + 1.6f
					* unitHeight, paint);
		else if (GeoService.position.altitude / 100 == -1000)
			canvas.drawText(
					"---" +  GeoUnits.getAltitudeUnit(),
					rightColumnX, altitudeRowY + 1.6f * unitHeight, paint);
		else
			canvas.drawText(
					 GeoUnits.formatAltitude(GeoService.position.altitude / 100),
					rightColumnX, altitudeRowY + 1.6f * unitHeight, paint);
		
		//
		// labels and paint in table: time related
		//
		paint.setTextAlign(Align.LEFT);
		paint.setTextSize(1.0f * computeTextSize());
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		canvas.drawText(timeUnitLabel, 0, timeRowY + 0.8f * unitHeight,
				paint);
		paint.setColor(noData ? Color.BLUE : Color.BLACK);
		canvas.drawText(GeoUnits.formatDuration(stats.timeTotal) + " (" + totalLabel
				+ ")", 0, timeRowY + 2.8f * unitHeight, paint);
		paint.setTextAlign(Align.RIGHT);
		canvas.drawText("(" + dayLabel + ") " + GeoUnits.formatDuration(stats.timeDay),
				rightColumnX, timeRowY + 2.8f * unitHeight, paint);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		paint.setTextSize(2.0f * computeTextSize());
		canvas.drawText(GeoUnits.formatDuration(stats.time),
				rightColumnX, timeRowY + 1.6f * unitHeight, paint);

		// Lines are drawn after the text and at the middle of each gap reserved by computeLayout;
		// for example, the first gap spans 5u to 5u + lineWidth, so its centre is 5u + 0.5
		// lineWidth.
		if (!landscape) {
			paint.setStrokeWidth(lineWidth);
			paint.setColor(Color.BLACK);
		
			linePoints[0] = 0;
			linePoints[1] = 5 * unitHeight + 0.5f * lineWidth;
			linePoints[2] = getWidth();
			linePoints[3] = 5 * unitHeight + 0.5f * lineWidth;
			canvas.drawLines(linePoints, 0, 4, paint);
			linePoints[1] = 8 * unitHeight + 1.5f * lineWidth;
			linePoints[3] = 8 * unitHeight + 1.5f * lineWidth;
			canvas.drawLines(linePoints, 0, 4, paint);
			linePoints[1] = 13 * unitHeight + 2.5f * lineWidth;
			linePoints[3] = 13 * unitHeight + 2.5f * lineWidth;
			canvas.drawLines(linePoints, 0, 4, paint);
		} else {
	
			paint.setStrokeWidth(lineWidth);
			paint.setColor(Color.BLACK);
			// horizontal line in the middle
			linePoints[0] = 0.0f;
			linePoints[1] = 5 * unitHeight + 0.5f * lineWidth;
			linePoints[2] = getWidth();
			linePoints[3] = 5 * unitHeight + 0.5f * lineWidth;
			canvas.drawLines(linePoints, 0, 4, paint);
			// vertical line to the right
			linePoints[0] = rightColumnX + 0.5f * lineWidth;
			linePoints[1] = 0.0f;
			linePoints[2] = (linePoints[0]);
			linePoints[3] = (getHeight());
			canvas.drawLines(linePoints, 0, 4, paint);			
		}
	}
}
