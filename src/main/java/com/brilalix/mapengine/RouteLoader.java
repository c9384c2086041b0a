package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapoverlay.MapItem;

/**
 * Reads a track file once, from the constructor, and appends one MapItem per marker record to the
 * layer's overlay list. With addEnd and no origin, the list is bracketed by "Start" and "End"
 * items.
 */
public class RouteLoader extends TrackFileReader {
	
	private NearestPointOverlay layer;
	private boolean first;
	private GeoPoint origin;
	private GeoPoint lastPosition;
	private boolean closed;
	private boolean last;
	private boolean addEnd;
	private MapItem currentOverlay;
	
	@Override
	protected int skipBlock(byte[] array, int pos) {
		
		// Find point location
		int recordId = GeoPoint.readInt(array,pos) & 0x1FFFFFFF;
		int index = 1;
		byte[] b1 = null;
		byte[] b2 = null;
		int l1 = 0;
		int l2 = 0;

		// With an origin, or once closed, no markers are collected and the record is only skipped.
		if(closed || origin!=null) return super.skipBlock(array, pos);
		
			
        // Point information
        if((GeoPoint.readInt(array,pos) & 0x40000000)!=0) index=2;
        if((GeoPoint.readInt(array,pos) & 0x80000000)!=0) index++;
        try {
	        if(recordId==4095 && version>=6) {
	        	// Marker name exists
	        	if((GeoPoint.readInt(array,pos) & 0x80000000)!=0) {
	        		if(GeoPoint.readInt(array,pos+4)!=0) {
	        			// The text lives elsewhere in the file, so the read position is saved here
	        			// and restored below for the outer reader.
	        			int filePos = (int)track.file.getFilePointer();
						track.file.seek(this.filePos+GeoPoint.readInt(array,pos+4)) ;
						byte[] block = new byte[12];
						track.file.read(block,0,12) ;
						l1 = GeoPoint.readInt(block, 8);
						// A negative length, or one past the end of the file, gives an empty text.
						if(l1<0 || l1>track.file.length()-track.file.getFilePointer()) l1 = 0;
						b1 = new byte[l1];
						track.file.read(b1,0,l1) ;
						track.file.seek(filePos);
	        		}
	        	
	        	}
	        	// Marker label exists
	        	if((GeoPoint.readInt(array,pos) & 0x40000000)!=0) {
	        		if(GeoPoint.readInt(array,pos+8)!=0) {
	        			int filePos = (int)track.file.getFilePointer();
						track.file.seek(this.filePos+GeoPoint.readInt(array,pos+8)) ;
						byte[] block = new byte[12];
						track.file.read(block,0,12) ;
						l2 = GeoPoint.readInt(block, 8);
						if(l2<0 || l2>track.file.length()-track.file.getFilePointer()) l2 = 0;
						b2 = new byte[l2];
						track.file.read(b2,0,l2) ;
						track.file.seek(filePos);
	        		}
	        	}
	        }
        }
        catch(Exception ex) {
			;
        }

		if(l1==0) {
			b1 = new byte[] {0};
			l1 = 0;
		}
		else {
			int i;
			// Text is UTF-16LE, so the scan goes by code unit, stops at a 0x0000 unit and turns
			// carriage returns into spaces. An odd trailing byte is dropped.
			for(i=0;i+1<l1;i+=2) {
				if(b1[i]==0 && b1[i+1]==0) break;
				else
					if(b1[i]==0x0D) b1[i] = 0x20;
			}
			// Text ends at the UTF-16 terminator
			l1 = i;
		}
		
		if(l2==0) {
			b2 = new byte[] {0};
			l2 = 0;
		}
		else {
			int i;
			for(i=0;i+1<l2;i+=2) {
				if(b2[i]==0 && b2[i+1]==0) break;
				else
					if(b2[i]==0x0D) b2[i] = 0x20;
			}
			l2 = i;
		}
        
		try {
			// Build overlay
			String name = new String(b1,0,l1,"UTF-16LE");
			String label = new String(b2,0,l2,"UTF-16LE");	
			// The previous marker's weight becomes the kilometres from it to this one. For
			// example, 2500 m travelled and a marker at 1.0 gives 1.5.
			if(currentOverlay!=null) currentOverlay.weight = (float)(distance/1000.0-currentOverlay.distance);
			// A marker at a break gets distance -1.
			MapItem overlay = new MapItem(layer.lastAddedIndex+1,(last ? -1 : (float)(distance/1000.0)),0, name, label, new GeoPoint(lastPosition));
			overlay.info.marker = this.track;
			overlay.info.fileOffset = this.filePos;
			int pos2 = 0;			
			// Icon text is at most 32 bytes and ends at the first zero byte.
			for(;pos2<32;pos2++) if(array[4*(index+1)+pos+pos2]==0) break;
			String icon = new String(array,4*(index+1)+pos,pos2);
			if(icon.equalsIgnoreCase("67")) icon = "67";
			
			overlay.info.setIconKey(icon);
			layer.entries.add(overlay);
			layer.lastAddedIndex = layer.entries.size()-1;
		}
		catch(Exception ex) {
			;
		}
		try {
			// A marker at a break does not become the base for the next weight.
			if(!last) currentOverlay = layer.entries.get(layer.lastAddedIndex);
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			;
		}
		return super.skipBlock(array,pos);
	}
	
	@Override
	protected void onPoint(GeoPoint point) {
		super.onPoint(point);
		lastPosition = point;
		// Only the first point can add "Start".
		if(first && origin==null) {
			
			if(addEnd) {
				currentOverlay = new MapItem(layer.entries.size(), 0, 0, "Start", null, new GeoPoint(point));
				layer.entries.add(currentOverlay);
				layer.lastAddedIndex = layer.entries.size()-1;
			}
			
			first = false;
		}
		last = isBreak(point);
		
	}
	
	public RouteLoader(TrackOverlay track, NearestPointOverlay layer, GeoPoint origin, boolean addEnd) {
		super(track);
		init(track, layer, origin, addEnd);
	}
	
	private void init(TrackOverlay track, NearestPointOverlay layer, GeoPoint origin, boolean addEnd) {
		this.layer = layer;
		this.origin = origin;
		this.addEnd = addEnd;
		first = true;
		this.closed = false;
		currentOverlay = null;
		// The whole file is read here and then closed.
		readFromStart();
		try {
			if(this.track.file!=null) {
				this.track.file.close();
				this.track.file = null;
			}
		}
		catch(Exception ex) {
			;
		}
		if(this.origin==null) {
			float distf = (float)(getDistance()/1000.0);
			// The last item's weight gets the remaining distance to the end of the track.
			if(addEnd) {
				layer.entries.get(layer.lastAddedIndex).weight = distf - layer.entries.get(layer.lastAddedIndex).distance;
				layer.entries.add(new MapItem(layer.lastAddedIndex+1, distf, 0, "End", null,new GeoPoint(lastPosition)));
				layer.lastAddedIndex = layer.entries.size()-1;
			}
		}
	}
	
}
