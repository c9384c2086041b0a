/*
 * Turns a track, read point by point from the source, into Android paths: an altitude profile
 * split into solid and dashed runs, and a second line scaled on the speed axis. It also keeps a
 * per-column lookup, tick values, a column selected near referencePoint, and the columns the two
 * markers snap to. computeScales must run first: it lets the source compute totals, derives axis
 * ranges and per-pixel scales, and allocates sampleTimes. prepare then resets the per-pass search
 * state and asks the source to read points, and addPoint maps one point to a column and a row.
 * lastPoint, lastPixel, lastTime and lastDistance are static, so every instance shares them.
 */
package com.brilalix.gpsmates;

import android.graphics.Path;
import android.graphics.Point;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.AxisRange;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoUnits;

public class ProfileGraphData
{

	protected int pointCount;
	protected int secondaryCount;

	protected int verticalTicks;
	protected int[] sampleTimes;
	protected int tickStep;

	protected int gridDivisions;
	protected double stepSize;
	protected double altitudeScale;
	protected double speedScale;
	protected int scaleFactor;

	protected int maxAltitudeScaled;
	protected int minAltitudeTicks;

	protected int maxAltitudeTicks;

	protected int maxSpeedTicks;
	protected int minSpeedTicks;

	protected int minAltitudeScaled;

	protected int timeSpan;

	protected int pointIndex;
	public int counter;

	public LicenseListener source;

	protected int mode;
	protected boolean ready;
	/**
	 * Highest index of tickColumns and tickValues, which the constructor sizes to 6.
	 */
	protected final int lastIndex;

	/**
	 * Columns that addPoint checks; the entry in tickValues with the same index gets the value
	 * recorded at that column, or -1.
	 */
	int[] tickColumns;
	int[] tickValues;

	protected Point currentPixel;
	protected Point speedPixel;
	/**
	 * An x of -1 means nothing is pending; any other value makes addPoint return early (see
	 * there).
	 */
	protected Point pendingPixel;
	public Point selectedPixel;

	protected Path mainPath;
	protected Path solidPath;
	protected Path dashedPath;
	protected Path secondaryPath;

	/**
	 * 0 while points go to solidPath and 1 while they go to dashedPath; the recordId bit
	 * 0x08000000 flips it.
	 */
	private int segmentState = 0;
	private int lastColumn = -1;

	public double nearThreshold = 50;
	public double farThreshold = 150;
	public int selectedColumn = -1;
	public int lastSelectedColumn = -1;

	/**
	 * Smallest column gap found so far to each marker's markerX; the large start value lets the
	 * first point always win.
	 */
	private int leftMarkerDist = 1000000;
	private int rightMarkerDist = 1000000;

	private static int lastTime = -1;
	private static double lastDistance = -1;

	private static GeoPoint lastPoint = new GeoPoint();
	private static Point lastPixel = new Point();

	public boolean markerMode = false;
	private boolean noHit = false;
	private GeoPoint currentPoint = new GeoPoint();
	public GeoPoint previousPoint = new GeoPoint();

	public GeoPoint referencePoint;

	public ProfileMarker leftMarker = null;
	public ProfileMarker rightMarker = null;
	public int leftMarkerX = -1;
	public int rightMarkerX = -1;

	public int columns;
	public int height;
	public double distance;
	public int minAltitude;
	public int maxAltitude;
	protected int startTime;
	protected int endTime;
	public int duration;
	public double totalDistance;
	public int ascent;
	public int descent;
	public int minSpeed;
	public int maxSpeed;
	public int sampleCount;

	public ProfileGraphData(LicenseListener data)
	{

		source = data;
		mode = 0;
		ready = false;
		lastIndex = 5;

		tickStep = 40;
		verticalTicks = 50;
		startTime = 0;
		endTime = 0;
		timeSpan = 0;
		pointIndex = 0;

		gridDivisions = 4;
		scaleFactor = 1;
		counter = 0;
		selectedColumn = -1;

		tickColumns = new int[6];
		tickValues = new int[6];

		currentPixel = new Point();
		speedPixel = new Point();
		pendingPixel = new Point();
		selectedPixel = new Point();

		mainPath = new Path();
		solidPath = new Path();
		dashedPath = new Path();
		secondaryPath = new Path();

		pendingPixel.x = -1;
		selectedPixel.x = -1;
	}

	/**
	 * Resets the search state for one pass before the source reads points. addPoint clears noHit
	 * when a point lies within farThreshold of referencePoint; if no such call happens during
	 * readPoints, selectedColumn drops back to -1. The result of readPoints is returned unchanged.
	 */
	public boolean prepare()
	{
		noHit = true;

		leftMarkerDist = 1000000;
		rightMarkerDist = 1000000;

		segmentState = 0;

		boolean result = source.readPoints();

		if (noHit)
		{
			selectedColumn = -1;
		}

		return result;
	}

	/**
	 * Must run before addPoint: it allocates sampleTimes, resets lastColumn, and sets stepSize,
	 * altitudeScale and speedScale, which addPoint reads and divides by.
	 */
	public void computeScales()
	{

		// The times are zeroed and ready is false around computeTotals, so timeSpan stays 0 unless
		// startTime or endTime change during that call.
		startTime = 0;
		endTime = 0;
		timeSpan = 0;
		pointCount = 0;
		ready = false;
		source.computeTotals();
		ready = true;

		timeSpan = endTime - startTime;

		// Altitudes and climb totals go from hundredths to whole metres; integer division
		// truncates, so 12345 becomes 123.
		maxAltitude /= 100;
		minAltitude /= 100;

		ascent /= 100;
		descent /= 100;

		// A flat track gets a three-unit range so the axis is never empty: a minimum of 123 gives
		// ticks from 122 to 125.
		if (maxAltitude == minAltitude)
		{
			minAltitudeTicks = minAltitude - 1;
			maxAltitudeTicks = minAltitude + 2;
		}
		else
		{
			minAltitudeTicks = minAltitude;
			maxAltitudeTicks = maxAltitude;
		}

		minSpeedTicks = minSpeed;
		maxSpeedTicks = maxSpeed;

		if (AppState.unitSystem != 0) // Convert to feet
		{
			// Metres to feet, truncated, with 1 added to the maximum so truncation cannot cut off
			// the top: 122 m gives 400 ft, and 125 m gives 410 + 1 = 411 ft.
			minAltitudeTicks = (int) (minAltitudeTicks * 100f / 30.48f);
			maxAltitudeTicks = (int) (maxAltitudeTicks * 100F / 30.48f);
			maxAltitudeTicks += 1;
		}

		if (AppState.unitSystem == 1) // Convert to miles
		{
			// Kilometre-based values to miles, with the same +1 on the maximum: 50 gives 31, so a
			// maximum of 50 becomes 32.
			minSpeedTicks = (int) (minSpeedTicks * 1000F / 1609.344F);
			maxSpeedTicks = (int) (maxSpeedTicks * 1000F / 1609.344F);
			maxSpeedTicks += 1;
		}
		else if (AppState.unitSystem == 2) // Convert to NM
		{
			// Same for nautical miles: 50 * 1000 / 1852 = 26.99 truncates to 26, and a maximum
			// becomes 27.
			minSpeedTicks = (int) (minSpeedTicks * 1000F / 1852F);
			maxSpeedTicks = (int) (maxSpeedTicks * 1000F / 1852F);
			maxSpeedTicks += 1;
		}

		// After each helper call, min and max are read back from the AxisRange; only the altitude
		// call also reads back divisions.
		AxisRange params = new AxisRange();

		params.min = minAltitudeTicks;
		params.max = maxAltitudeTicks;
		params.divisions = gridDivisions;

		GeoUnits.computeAxisRange(params);

		minAltitudeTicks = params.min;
		maxAltitudeTicks = params.max;
		gridDivisions = params.divisions;

		params.min = minSpeedTicks;
		params.max = maxSpeedTicks;

		GeoUnits.computeAxisRangeDefault(params);

		minSpeedTicks = params.min;
		maxSpeedTicks = params.max;

		// Ticks go back to hundredths of a metre, the units of the raw altitudes, so addPoint can
		// subtract minAltitudeScaled from point.altitude directly.
		minAltitudeScaled = minAltitudeTicks * 100;
		maxAltitudeScaled = maxAltitudeTicks * 100;
		minSpeed = minSpeedTicks;

		double altRange = maxAltitudeScaled - minAltitudeScaled;
		double speedRange = maxSpeedTicks - minSpeedTicks;

		if (AppState.unitSystem != 0) // Convert to feet
		{
			// Feet ticks go back to hundredths of a metre: 400 ft gives 40000 * 30.48 / 100 =
			// 12192. The +50 before dividing rounds the maximum to the nearest value instead of
			// truncating it.
			altRange = altRange * 30.48F / 100.0;

			minAltitudeScaled = (int) (minAltitudeScaled * 30.48F);
			minAltitudeScaled /= 100;
			maxAltitudeScaled = (int) (maxAltitudeScaled * 30.48F);
			maxAltitudeScaled += 50;
			maxAltitudeScaled /= 100;
		}

		if (AppState.unitSystem == 1) // Convert to miles
		{
			// The speed range and minimum go back from miles to kilometre-based units to match the
			// raw values addPoint plots; 31 gives minSpeed 31 * 1609.344 / 1000 = 49.
			speedRange = speedRange * 1609.344f / 1000;

			minSpeed = (int) (minSpeed * 1609.344F);
			minSpeed /= 1000;
		}
		else if (AppState.unitSystem == 2) // Convert to NM
		{
			speedRange = speedRange * 1852f / 1000;

			minSpeed = (int) (minSpeed * 1852F);
			minSpeed /= 1000;
		}

		// Adjust vertical axis for grid and grid division
		if (gridDivisions == 0)
		{
			gridDivisions = 1;
		}

		// tickStep is a quarter of the width in columns.
		tickStep = columns / 4;
		// gridDivisions was forced to at least 1 just above, because this line divides by it.
		verticalTicks = height / gridDivisions;

		// One slot more than columns, because a point at the full distance or duration maps to
		// column number columns itself: totalDistance / stepSize = columns.
		sampleTimes = new int[columns + 1];
		lastColumn = -1;

		// Determine scaling factor for all graphs so that the whole range fits
		// into the available display space

		if (!AppState.timeBasedProfile)
			stepSize = totalDistance / columns;
		else
			stepSize = (double) duration / (double) columns;

		// Hundredths of a metre per pixel row, and speed units per row; zoomScale multiplies both
		// the altitude offset and the altitude scale.
		altitudeScale = altRange / height;
		minAltitudeScaled *= ProfileViewGraph.zoomScale;
		altitudeScale *= ProfileViewGraph.zoomScale;
		speedScale = speedRange / height;
	}

	/**
	 * Maps one point to its column and, unless markerMode is on, to the altitude and speed paths.
	 * In distance mode the column comes from the distance field as the caller has set it, not from
	 * point; in time mode it comes from the point's timestamp. Nothing is done while stepSize is
	 * 0.
	 */
	public void addPoint(GeoPoint point)
	{

		currentPoint.copyFrom(point);

		AppState.profileScaled = false;

		if (stepSize != 0)
		{

			AppState.profileScaled = true;

			if (!AppState.timeBasedProfile)
			{
				// Distance mode: sampleTimes maps each column to a timestamp.
				currentPixel.x = speedPixel.x = (int) (distance / stepSize);

				if (lastColumn == -1)
				{
					sampleTimes[currentPixel.x] = point.timestamp;
				}
				else
				{
					int timeDiff = 0;

					if (currentPixel.x != lastColumn)
					{
						// Skipped columns get evenly spaced values. With the last column 3 at time
						// 100 and a new point at column 6, time 160, timeDiff is 20 and columns 4,
						// 5 and 6 get 120, 140 and 160. The same column gives 0, and a lower
						// column runs no steps.
						timeDiff = (point.timestamp - sampleTimes[lastColumn]) / (currentPixel.x - lastColumn);
					}

					// Interpolate the columns skipped since the last point
					while (lastColumn < currentPixel.x)
					{
						sampleTimes[lastColumn + 1] = sampleTimes[lastColumn] + timeDiff;
						lastColumn += 1;
					}

					sampleTimes[currentPixel.x] = point.timestamp;
				}

				lastColumn = currentPixel.x;
				
				// A tick value is set when its column is hit and stays -1 while the column is still ahead.
				for (int j = 0; j <= lastIndex; j++)
				{
					if (currentPixel.x == tickColumns[j])
					{
						tickValues[j] = (int) distance;
					}
					else if (currentPixel.x < tickColumns[j])
					{
						tickValues[j] = -1;
					}
				}
			}
			else
			{
				// Time mode: sampleTimes instead maps each column to the distance covered, filled
				// in the same way.
				currentPixel.x = speedPixel.x = (int) ((currentPoint.timestamp - startTime) / stepSize);

				if (lastColumn == -1)
				{
					sampleTimes[currentPixel.x] = (int) distance;
				}
				else
				{

					int distanceDiff = 0;

					if (currentPixel.x != lastColumn)
					{
						distanceDiff = ((int) distance - sampleTimes[lastColumn]) / (currentPixel.x - lastColumn);
					}

					// Interpolate the columns skipped since the last point
					while (lastColumn < currentPixel.x)
					{
						sampleTimes[lastColumn + 1] = sampleTimes[lastColumn] + distanceDiff;
						lastColumn += 1;
					}

					sampleTimes[currentPixel.x] = (int) distance;
				}

				lastColumn = currentPixel.x;

				for (int k = 0; k <= lastIndex; k++)
				{
					if (currentPixel.x == tickColumns[k])
					{
						// Unlike distance mode, every column other than the one hit resets to -1,
						// so a tick keeps this fixed value only while the current point sits on
						// its column.
						tickValues[k] = 1234;
					}
					else
					{
						tickValues[k] = -1;
					}
				}
			}

			// Without a referencePoint the distance is taken as 10000, which selects or hits only
			// if nearThreshold or farThreshold is at least that large.
			double dist = 10000;
			if (referencePoint != null)
			{
				dist = GeoUnits.distanceBetween(referencePoint, currentPoint);
			}
		
			// lastPoint is the previous point that got this far, so currentBearing follows the
			// direction of travel; pastBearing points from previousPoint to referencePoint.
			int pastBearing = GeoUnits.bearingBetween(previousPoint, referencePoint);
			int currentBearing = GeoUnits.bearingBetween(lastPoint, currentPoint);

			if (dist <= nearThreshold)
			{
				// With no earlier selection, any point within nearThreshold is taken. After that,
				// bearings of 90 and 130 qualify but 90 and 160 do not.
				if (lastSelectedColumn == -1 || Math.abs(pastBearing - currentBearing) < 60)
				{
					// Select only if the bearings differ by less than 60 degrees
					selectedColumn = currentPixel.x;
					lastSelectedColumn = currentPixel.x;
				}
			}

			if (dist <= farThreshold)
			{
				noHit = false;
			}

			if (markerMode)
			{
				if (leftMarker != null)
				{
					// Snaps the marker to the column nearest its markerX; because the test is <=,
					// a tie goes to the later point. The marker keeps a copy of the point, the
					// distance, and the ascent and descent fields as they stand at this call.
					if (Math.abs(currentPixel.x - leftMarker.markerX) <= leftMarkerDist)
					{
						leftMarkerDist = Math.abs(currentPixel.x - leftMarker.markerX);
						leftMarkerX = currentPixel.x;

						leftMarker.point.copyFrom(point);
						leftMarker.distance = (int) distance;
						leftMarker.climbUp = ascent;
						leftMarker.climbDown = descent;
						leftMarker.timeValue = point.timestamp;
					}
				}
			}

			if (markerMode)
			{
				if (rightMarker != null)
				{
					if (Math.abs(currentPixel.x - rightMarker.markerX) <= rightMarkerDist)
					{
						rightMarkerDist = Math.abs(currentPixel.x - rightMarker.markerX);
						rightMarkerX = currentPixel.x;

						rightMarker.point.copyFrom(point);
						rightMarker.distance = (int) distance;
						rightMarker.climbUp = ascent;
						rightMarker.climbDown = descent;
						rightMarker.timeValue = point.timestamp;
					}
				}
			}

			if (!markerMode && altitudeScale != 0)
			{

				// Rows grow downwards: an altitude equal to minAltitudeScaled lands on row height,
				// and higher points get smaller rows.
				currentPixel.y = height - (int) ((currentPoint.altitude - minAltitudeScaled) / altitudeScale);

				// While pendingPixel.x is not -1, including the -2 set below, every call returns
				// here, before the paths, the speed line and the lastPoint update.
				if (pendingPixel.x != -1)
				{

					// There is still a pending pixel, compare the current
					// coordinates with the saved ones
					if (Math.abs(pendingPixel.x - currentPixel.x) < 3F * AppState.densityScale
							&& pendingPixel.y >= 0 && pendingPixel.y <= height)
					{
						// Show the current pixel
						selectedPixel.set(currentPixel.x, currentPixel.y);
						// selectedPixel holds a copy, so later points do not move
						// it.
						pendingPixel.x = -2;
					}

					return;
				}

				// A point is drawn only if it is the first point, lands in a column other than
				// lastPixel.x, or has the recordId bit 0x08000000 set; any other point in an
				// already drawn column is skipped.
				if (pointCount == 0 || lastPixel.x != currentPixel.x || (point.recordId & 0x08000000) != 0)
				{

					// The pixel is ok, add it to the altitude path
					if (pointCount == 0)
					{
						mainPath.moveTo(currentPixel.x, currentPixel.y);
					}
					else
					{
						mainPath.lineTo(currentPixel.x, currentPixel.y);
					}

					// After the first point, that bit switches between solid and dashed and starts
					// a new subpath with moveTo, so the two paths never join across a switch,
					// while mainPath stays one continuous line.
					if (pointCount != 0 && (point.recordId & 0x08000000) != 0)
					{
						segmentState = segmentState == 0 ? 1 : 0;
					}

					if (segmentState == 0)
					{

						// Not in the dashed state, so add a segment to the
						// solid path.
						if (pointCount == 0 || (point.recordId & 0x08000000) != 0)
						{
							solidPath.moveTo(currentPixel.x, currentPixel.y);
						}
						else
						{

							solidPath.lineTo(currentPixel.x, currentPixel.y);
						}
					}
					else
					{

						// In a dashed state, add segment to the dashed
						// path.
						if (pointCount == 0 || (point.recordId & 0x08000000) != 0)
						{
							dashedPath.moveTo(currentPixel.x, currentPixel.y);
						}
						else
						{

							dashedPath.lineTo(currentPixel.x, currentPixel.y);
						}
					}

					lastPixel.x = currentPixel.x;
					pointCount += 1;
				}
			}

			// Negative flags skip the speed line; the low 16 bits of flags give the plotted value.
			if (!markerMode && speedScale != 0 && currentPoint.flags >= 0)
			{
				// If this is the first point, just moveTo to the initial point.

				// Get pos from time or distance
				
				if (!AppState.timeBasedProfile)
				{
					speedPixel.x = (int) (distance / stepSize);
				}
				else
				{
					speedPixel.x = (int) ((point.timestamp - startTime) / stepSize);
				}

				speedPixel.y = height - (int) (((currentPoint.flags & 0xFFFF) - minSpeed) / speedScale);

				if (secondaryCount == 0)
				{
					secondaryPath.moveTo(speedPixel.x, speedPixel.y);
				}
				else
				{
					secondaryPath.lineTo(speedPixel.x, speedPixel.y);
				}
				secondaryCount += 1;
			}

			// Updated for each point that gets past the pending check, giving the next call the
			// start of its bearing.
			lastPoint.copyFrom(point);

			lastDistance = distance;
			lastTime = point.timestamp;

		}
	}
}
