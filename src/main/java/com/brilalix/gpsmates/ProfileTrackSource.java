/*
 * Reads the selected map's track file to feed a profile graph. computeTotals runs a first pass
 * that only records start and end timestamps. If that read succeeds, it stores distance and
 * duration and switches to segmented mode. A later readPoints pass then pushes each non-break
 * point, with running distance, ascent and descent, into the ProfileGraphData given to setOutput.
 * The last-point fields are static and so are shared by all instances.
 */
package com.brilalix.gpsmates;

import android.graphics.Point;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.TrackFileReader;
import com.brilalix.mapengine.TrackOverlay;

public class ProfileTrackSource extends TrackFileReader implements LicenseListener {
	private static Point lastPoint2 = new Point();
	private static int lastTimestamp = -1;
	private static double lastDistance = -1;
	private static GeoPoint sharedTrack = new GeoPoint();
	
	/**
	 * Must be set through setOutput before computeTotals or any read, because both write to it
	 * with no null check.
	 */
	private ProfileGraphData output;
	public void setOutput(ProfileGraphData o) { output = o; }
	public TrackOverlay getTrack() { return track; }
	
	public ProfileTrackSource() {
		// Starts with no track. computeTotals assigns the selected map before reading.
		super((TrackOverlay)null);
	}
	
	@Override
	public boolean readPoints() {
		// Once computeTotals has succeeded, segmented is true, so this reread sends each point to
		// output.
		return super.readFromStart();
	}

	@Override
	public void computeTotals() {
		track = MapCatalog.getInstance().getSelectedMap();
		
		output.startTime = 0;
		output.endTime = 0;
		segmented = false;
		if(readFromStart()) {
			output.totalDistance = getDistance();
			// For example, a startTime of 1000 and an endTime of 4600 give a duration of 3600, in
			// the timestamps' own units.
			output.duration = output.endTime-output.startTime;
     	   
			segmented = true;
			output.pointIndex = getCount();
		}
			
		// The extremes below are copied after onBegin() whether or not the first read succeeded.
		onBegin();

		output.maxAltitude = maxAltitude;
		output.minAltitude = minAltitude;
		output.ascent = climb;
		output.descent = descent; 
		output.maxSpeed = maxSpeed;
		output.minSpeed = minSpeed;
		// sampleCount takes the reader's inherited timestamp field, not a count of points.
		output.sampleCount = timestamp;
	}
	
	private int startIndex = -1;
		
	public double lowerThreshold = 50.0;
	public double upperThreshold = 150.0;

	public int firstSample = -1;
	public int lastSample = -1;
		
	public GeoPoint sampleBuffer = new GeoPoint();
	
	private boolean segmented;
		
	public ProfileMarker startEntry = null;
	public ProfileMarker endEntry = null;
	public int startOffset = -1;
	public int endOffset = -1;
	
	private int minimumValue = 1000000;
	private int minimumDistance = 1000000;
	
	public boolean visible = false;
	
	private boolean finished = false;
	
	/**
	 * A single object is refilled for every sample and handed to addPoint each time.
	 */
	private GeoPoint pendingSample = new GeoPoint();
	@Override
	protected void onPoint(GeoPoint point) {
		AppState.profilePointFlag = false;
		// At the reader's first point, the static last-point values are reset to -1.
		if(getCount()==0) {
			lastDistance = -1;
			lastTimestamp = -1;
			lastPoint2.x = -1;
		}
		// Break points are dropped before any totals or output change.
		if(isBreak(point)) return;
		if(!segmented) {
			super.onPoint(point);
			// startTime is taken only while it is still 0, so it holds the first timed point.
			// endTime, for format version 7 and above, is overwritten by every timed point and so
			// ends on the last one.
			if(output.startTime == 0 && point.timestamp != -1 && !isBreak(point)) output.startTime = point.timestamp;
			if(version >= 7 && point.timestamp != -1 && !isBreak(point)) output.endTime = point.timestamp;
		}
		else {
			super.onPoint(point);
			pendingSample.copyFrom(point);
			// The lower 16 bits come from the source point; GeoPoint.flags holds no upper bits
			if(version >= 7) pendingSample.flags = (short)((pendingSample.flags&0xFFFF0000)|(point.flags&0xFFFF));
			// Read after super.onPoint has handled this point, so the totals include it.
			output.distance = getDistance();
			output.ascent = climb;
			output.descent = descent;
			output.addPoint(pendingSample);
			if(version >= 7 && pendingSample.timestamp != -1 && !isBreak(point)) output.endTime = pendingSample.timestamp;
			sharedTrack.copyFrom(point);
			lastDistance = distance;
			lastTimestamp = point.timestamp;
		}
	}
	
	/**
	 * Header blocks are ignored here, and the superclass handler is not called.
	 */
	@Override
	protected void onHeader(byte[] buffer,int offset) {
	}

	@Override
	protected int skipBlock(byte[] buffer, int offset) {
		return super.skipBlock(buffer,offset);
	}
}
