/*
 * Builds the entry list of a NearestPointOverlay from a track file in a single pass run by the
 * constructor. onPoint() tracks the latest position and whether it ends a segment. skipBlock()
 * turns each marker block into a MapItem with its name, label, icon and distance in kilometres,
 * and sets the previous item's weight to the distance covered since it. With addEnd, a "Start"
 * item is added at the first point and an "End" item after reading. The file is closed once the
 * pass ends, and blocks add nothing when an origin is given.
 */
package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapoverlay.MapItem;

public class RouteLoader extends TrackFileReader {
	
	private NearestPointOverlay layer;
	private boolean first;
	private GeoPoint origin;
	private GeoPoint lastPosition;
	private boolean closed;
	/**
	 * True when the last point read is a break; the next item then gets distance -1 and doesn't
	 * become currentOverlay.
	 */
	private boolean last;
	private boolean addEnd;
	/**
	 * Item whose weight is filled in when the next item is added.
	 */
	private MapItem currentOverlay;
	
	@Override
	protected int skipBlock(byte[] array, int pos) {
		
		// Find point location
		int recordId = GeoPoint.readInt(array,pos) & 0x1FFFFFFF;
		int index = 1;
		byte[] nameBytes = null;
		byte[] labelBytes = null;
		int nameLength = 0;
		int labelLength = 0;

		if(closed || origin!=null) return super.skipBlock(array, pos);
		
			
        // Point information
        if((GeoPoint.readInt(array,pos) & 0x40000000)!=0) index=2;
        if((GeoPoint.readInt(array,pos) & 0x80000000)!=0) index++;
        try {
	        if(recordId==4095 && version>=6) {
	        	// Marker name exists
	        	if((GeoPoint.readInt(array,pos) & 0x80000000)!=0) {
	        		// The word at pos+4 is an offset from this block's filePos to a record whose
	        		// 12-byte header has the byte length at offset 8. A length below zero or past
	        		// the end of the file is taken as 0. The file pointer is restored afterwards
	        		// so the base reader continues where it was.
	        		if(GeoPoint.readInt(array,pos+4)!=0) {
	        			int filePos = (int)track.file.getFilePointer();
						track.file.seek(this.filePos+GeoPoint.readInt(array,pos+4)) ;
						byte[] block = new byte[12];
						track.file.read(block,0,12) ;
						nameLength = GeoPoint.readInt(block, 8);
						if(nameLength<0 || nameLength>track.file.length()-track.file.getFilePointer()) nameLength = 0;
						nameBytes = new byte[nameLength];
						track.file.read(nameBytes,0,nameLength) ;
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
						labelLength = GeoPoint.readInt(block, 8);
						if(labelLength<0 || labelLength>track.file.length()-track.file.getFilePointer()) labelLength = 0;
						labelBytes = new byte[labelLength];
						track.file.read(labelBytes,0,labelLength) ;
						track.file.seek(filePos);
	        		}
	        	}
	        }
        }
        catch(Exception ex) {
			;
        }

		if(nameLength==0) {
			nameBytes = new byte[] {0};
			nameLength = 0;
		}
		else {
			// Scans UTF-16LE code units up to a 00 00 pair and turns a CR low byte into a space:
			// bytes 'A',0,0x0D,0,0,0 give length 4 and the text "A ". An odd trailing byte is
			// dropped.
			int i;
			for(i=0;i+1<nameLength;i+=2) {
				if(nameBytes[i]==0 && nameBytes[i+1]==0) break;
				else
					if(nameBytes[i]==0x0D) nameBytes[i] = 0x20;
			}
			// Text ends at the UTF-16 terminator
			nameLength = i;
		}
		
		if(labelLength==0) {
			labelBytes = new byte[] {0};
			labelLength = 0;
		}
		else {
			int i;
			for(i=0;i+1<labelLength;i+=2) {
				if(labelBytes[i]==0 && labelBytes[i+1]==0) break;
				else
					if(labelBytes[i]==0x0D) labelBytes[i] = 0x20;
			}
			labelLength = i;
		}
        
		try {
			// Build overlay
			String name = new String(nameBytes,0,nameLength,"UTF-16LE");
			String label = new String(labelBytes,0,labelLength,"UTF-16LE");	
			// The previous item's weight becomes the kilometres since it: items at 1.2 and 3.5 km
			// give it 2.3.
			if(currentOverlay!=null) currentOverlay.weight = (float)(distance/1000.0-currentOverlay.distance);
			MapItem overlay = new MapItem(layer.lastAddedIndex+1,(last ? -1 : (float)(distance/1000.0)),0, name, label, new GeoPoint(lastPosition));
			overlay.info.marker = this.track;
			overlay.info.fileOffset = this.filePos;
			int iconLength = 0;			
			// The icon key is the zero-terminated text of up to 32 bytes after the header words.
			for(;iconLength<32;iconLength++) if(array[4*(index+1)+pos+iconLength]==0) break;
			String icon = new String(array,4*(index+1)+pos,iconLength);
			if(icon.equalsIgnoreCase("67")) icon = "67";
			
			overlay.info.setIconKey(icon);
			layer.entries.add(overlay);
			layer.lastAddedIndex = layer.entries.size()-1;
		}
		catch(Exception ex) {
			;
		}
		try {
			// Items created right after a break don't become currentOverlay, so the next block's
			// distance is not charged to them.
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
		// Only the first point of a pass with no origin can add "Start", at distance 0.
		if(first && origin==null) {
			
			if(addEnd) {
				currentOverlay = new MapItem(layer.entries.size(), 0, 0, "Start", null, new GeoPoint(point));
				layer.entries.add(currentOverlay);
				layer.lastAddedIndex = layer.entries.size()-1;
			}
			
			first = false;
		}
		// Set after the point is taken, so the flag applies to the block that follows.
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
		// The whole file is read here; only afterwards is it closed and track.file set to null.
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
		// The final distance weights the last item and places "End" after it.
		if(this.origin==null) {
			float distf = (float)(getDistance()/1000.0);
			if(addEnd) {
				layer.entries.get(layer.lastAddedIndex).weight = distf - layer.entries.get(layer.lastAddedIndex).distance;
				layer.entries.add(new MapItem(layer.lastAddedIndex+1, distf, 0, "End", null,new GeoPoint(lastPosition)));
				layer.lastAddedIndex = layer.entries.size()-1;
			}
		}
	}
	
}
