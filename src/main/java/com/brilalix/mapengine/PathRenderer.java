/*
 * Turns a track's stored points into an Android Path in screen coordinates and places marker
 * labels along it, as a TrackFileReader subclass driven by the base reader. begin() resets the
 * per-pass state, rewinds the path and calls readFromStart(). The reader then calls classify() for
 * each bounds record, onPoint() for each point and skipBlock() for each block, in file order.
 * onPoint() keeps the previous and current screen point in points, and skipBlock() uses that pair
 * to aim the label arrow, so a block's arrow follows the last point read before it. The path field
 * holds the result once the pass ends.
 */
package com.brilalix.mapengine;

import android.graphics.Path;
import android.graphics.Point;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapoverlay.MarkerGeometry;

public class PathRenderer extends TrackFileReader {

	/**
	 * Mode returned for the previous bounds record; it is static, so one value is shared by every
	 * instance, and begin() does not reset it between passes.
	 */
	private static int lastMode = RESULT_REWIND;

	private MapController view;
	private TrackOverlay context;
	/**
	 * points[0] is the previous screen point and points[1] the current one.
	 */
	private Point[] points;
	private float[] coords;
	private boolean penDown;
	/**
	 * skipNext is set after a point whose record id has bit 0x4000000 and is cleared on the next
	 * point; penDown is set by bit 0x8000000 and cleared when a segment is added.
	 */
	private boolean skipNext;
	private int strokeWidth;
	public Path path;
    
    // Current geo position
    private GeoPoint currentPosition;
    /**
     * Label arrow data: [0] is the anchor on screen, [1] is the anchor moved 10 px in each axis,
     * and [2] holds 0/1 flags for the x and y direction chosen.
     */
    Point[] arrowPoints = new Point[3];
    /**
     * True while the last point added lies beyond the 100 px margin around the view, so the next
     * visible point starts with moveTo instead of lineTo.
     */
    private boolean outside = true;

    PathRenderer(TrackOverlay track) {
    	super(track);
    	initBuffers(track);
    }
    
    @Override
    protected int classify(BoundsRecord record, int position) {

    	int returnCode = RESULT_CONTINUE;
    	// Overlap test between the record's bounds and the view's boundsRect; an overlapping
    	// record enables the track and yields RESULT_SKIP, any other yields RESULT_CONTINUE.
    	if (record.bounds.maxX >= view.boundsRect.left &&
    			record.bounds.minY <= view.boundsRect.right &&
    			record.bounds.maxY >= view.boundsRect.bottom &&
    			record.bounds.minX <= view.boundsRect.top )
    	{
    		track.enabled = true;
    		returnCode = RESULT_SKIP;
    	}
    	else {
    		returnCode = RESULT_CONTINUE;
    	}

    	// Edge handling against lastMode: leaving an overlapping run returns SKIP once more, and
    	// entering one returns REWIND. Starting from REWIND, overlaps no, yes, yes, no, no give
    	// CONTINUE, REWIND, SKIP, SKIP, CONTINUE.
    	if(lastMode==RESULT_SKIP && returnCode == RESULT_CONTINUE) {
    		lastMode = returnCode;
    		returnCode = RESULT_SKIP;
    	}
    	else {
    		if(lastMode==RESULT_CONTINUE && returnCode == RESULT_SKIP) {
    			lastMode = returnCode;
    			returnCode = RESULT_REWIND;
    		}
    		else
    			lastMode = returnCode;
    	}
    	return(returnCode);
    }
      
    private void initBuffers(TrackOverlay track) {
    	context = track;
		path = new Path();
		points = new Point[2];
		points[0] = new Point();
		points[1] = new Point();
		for(int i=0;i<3;i++)
			arrowPoints[i] = new Point();
		coords = new float[4];
    }
        
    public void begin(MapController view, boolean plain) {
		this.view = view;
		penDown = false;
		skipNext = false;
		track.enabled = false;
		// Width 3 is scaled by 5000/zoomLevel for zoom levels up to 5000 and capped at 6: zoom
		// 5000 keeps 3, 2500 gives 6, and 1000 gives 15, which is capped to 6; above 5000 it stays
		// 3.
		strokeWidth = 3;

		// Calculate stroke width depending on viewport
		if (this.view.viewState.zoomLevel <= 5000)
			strokeWidth = (strokeWidth * 5000 / this.view.viewState.zoomLevel);
		if (strokeWidth > 6)
			strokeWidth = 6;
		
		// Rewinding the path and setting outside before reading keeps a pass from joining its
		// first point to the previous pass's last one.
		path.rewind();
		outside = true;
		readFromStart();
    }   
     
    @Override
    protected void onSeek() {
        // After a seek the next point starts a new subpath instead of being joined to the last one
        // drawn.
        outside = true;
    }
    
    @Override
    protected void onPoint(GeoPoint point) {
    	
    	currentPosition = point;
    	
    	// Change second point to first point
    	if(!skipNext) points[0] = points[1];
		if(penDown) points[0] = points[1];
    	 
    	// Convert point to screen coordinates
    	points[1] = view.toScreenWithFlag(point, true, points[1]);
    		 
		// After a point with bit 0x4000000, a pen-down point starts a new subpath here instead of
		// joining the previous one.
		if(penDown && skipNext) {
			
    		// Remove part of track
    		points[0] = points[1] ;
    		// Points count as visible within 100 px outside the view: with a width of 480, x from
    		// -100 to 580 passes.
    		if (points[1].x >= -100 && points[1].y >= -100 && points[1].x <= view.width+100 && points[1].y <= view.height+100)
    			path.moveTo(points[1].x, points[1].y);
    	} 
    	skipNext = false;
    	
    	// First point
    	if(count==0) {
    		points[0] = points[1]; 
    		if (points[1].x >= -100 && points[1].y >= -100 && points[1].x <= view.width+100 && points[1].y <= view.height+100)
				path.moveTo(points[1].x, points[1].y);
    	}
    	
    		// A point with bit 0x8000000 set (and an id other than -9) moves the pen there without
    		// a line and sets penDown.
    		if(point.recordId!=-9 && (point.recordId & 0x8000000)!=0) {
    			points[0] = points[1];
    			if (points[1].x >= -100 && points[1].y >= -100 && points[1].x <= view.width+100 && points[1].y <= view.height+100)
    				path.moveTo(points[1].x, points[1].y);
    			penDown = true;
    		}

        	// Draw the segment    	
    		if((points[0].x!=points[1].x || points[0].y!=points[1].y || point.recordId==-9 || (point.recordId & 0xC000000)==0)
    				&& (point.recordId==-9 || (point.recordId & 0xC000000)==0)) {
    		
    			coords[0] = points[0].x;
    			coords[1] = points[0].y;
    			coords[2] = points[1].x;
    			coords[3] = points[1].y;
    			// A point is added when it is inside the margin or the previous one was. The first
    			// point back inside starts with moveTo, and a line leaving the margin ends at its
    			// first point outside, after which outside is set again.
    			if (points[1].x >= -100 && points[1].y >= -100 && points[1].x <= view.width+100 && points[1].y <= view.height+100 || !outside) {
    				
    				if (outside) path.moveTo(points[1].x, points[1].y); else path.lineTo(points[1].x, points[1].y);
    				
    				outside = false;
    				if (points[1].x < -100 || points[1].y < -100 || points[1].x > view.width+100 || points[1].y > view.height+100) outside = true;
    				
    			}
    			else {
    				outside = true;
    			}
    			penDown = false;
    			skipNext = false;
    		}
    		
    	// Makes the next point start a new subpath.
    	if(point.recordId!=-9 && (point.recordId & 0x4000000)!=0) skipNext = true;
    	
    	count++;
    	
    }
    
    @Override
    protected int skipBlock(byte[] array, int pos) {
    	
		// Find point location
		int recordId = 0x1FFFFFFF & GeoPoint.readInt(array,pos);
		String label = null;

		int index = 1;

        // Labels are placed only when track.endPoint.recordId is -1.
        if(track.endPoint.recordId==-1) {
        	// Point information
            if((GeoPoint.readInt(array,pos) & 0x40000000)!=0) index=2; else index = 1;
            if((GeoPoint.readInt(array,pos) & 0x80000000)!=0) index++;

            // Draw arrow
            arrowPoints[2].x = 0;
            arrowPoints[2].y = 0;
        	// Only the anchor goes through trackingView.toScreen; the offset point is built from
        	// the unconverted points.
        	arrowPoints[0].set(points[1].x, points[1].y);
        	view.trackingView.toScreen(arrowPoints[0]);
        	// Direction from points[0] to points[1] picks the offset and flags. Rightward and
        	// upward (screen y not growing) gives +10,+10 with flags 0,0; leftward and upward
        	// gives -10,+10 with 1,0; leftward and downward gives -10,-10 with 1,1; otherwise it
        	// is +10,-10 with 0,1.
        	if(points[1].x - points[0].x>=0 && points[0].y - points[1].y>=0) { 
        		arrowPoints[1].x = points[1].x + 10; 
        		arrowPoints[1].y = points[1].y + 10;
        	} 
        	else {
        		if(points[1].x - points[0].x<0 && points[0].y - points[1].y>=0) { 
        			arrowPoints[1].x = points[1].x - 10; 
        			arrowPoints[1].y = points[1].y + 10;
        			arrowPoints[2].x = 1;
        		}
        		else {        		    			
	        		if(points[1].x - points[0].x<0 && points[0].y - points[1].y<0) { 
	        			arrowPoints[1].x = points[1].x - 10; 
	        			arrowPoints[1].y = points[1].y - 10;
	        			arrowPoints[2].x = 1;
	        			arrowPoints[2].y = 1;
	        		}
	        		else {
	        			arrowPoints[1].x = points[1].x +10; 
	        			arrowPoints[1].y = points[1].y - 10;
	        			arrowPoints[2].y = 1;	
	        		}
        		}
        	}
        	
        	// From file version 6, a block with the top bit set carries a primary text that
        	// LabelLayer reads at this block's file offset.
        	if(version>=6) {
            
	        	// Marker name exists
	        	if((GeoPoint.readInt(array,pos) & 0x80000000)!=0 && AppState.showPoi) {
	        		MarkerGeometry point = new MarkerGeometry();
	        		point.marker = track;
	        		point.fileOffset = filePos;
	        		label =  LabelLayer.getInstance().readPrimaryText(point);        		
	        	}
	    	}

        	// Draw marker label
        	if(recordId==4095 && AppState.showPoi) {
				int textLength = 0;
				// The text is at most 32 bytes, ends early at a zero byte, and is decoded with the
				// platform default charset.
				for(;textLength<32;textLength++) if(array[4*(index+1)+pos+textLength]==0) break;
				String text = new String(array,4*(index+1)+pos,textLength);
				LabelLayer.getInstance().addLabel(view, currentPosition, text, label, context, this.filePos, arrowPoints, 0);
			}
        }            
    	
        return super.skipBlock(array,pos);

    }
    
    @Override
    protected int skipPayload(byte[] array, int pos, int gid) {
    	return super.skipPayload(array, pos, gid);
    }
    
    @Override
    protected int skipExtended(byte[] array, int pos, int gid) {
    	return super.skipPayload(array, pos, gid);
    }

}
