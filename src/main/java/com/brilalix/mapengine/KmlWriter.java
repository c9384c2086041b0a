/*
 * Exports a track overlay to a KML file, entirely from the constructor. It writes the document
 * header, fixed styles and a Folder, then a Placemark whose LineString is filled by a
 * readFromStart pass in mode 0, where onPoint appends one lon,lat,alt line per point. A second
 * pass in mode 1 lets skipBlock append a Placemark with a Point for each qualifying block. Text
 * collects in buffer3 and goes to out as UTF-8 after each section or at 3840 chars, and finish
 * closes Folder, Document, kml and the stream.
 */
package com.brilalix.mapengine;

import java.io.FileOutputStream;
import java.util.Locale;

import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapoverlay.MarkerGeometry;

/**
 * Output is produced by overriding reader callbacks, so coordinates appear in the order
 * readFromStart delivers them.
 */
public class KmlWriter extends TrackFileReader{

	/**
	 * Opened by the constructor and closed by finish; it stays null when the overlay is null.
	 */
	FileOutputStream out;
	/**
	 * Text not yet written to out; its 4096 capacity leaves headroom above the 3840 flush
	 * threshold.
	 */
	StringBuilder buffer3;

	// 0: writing track points, 1: writing waypoints
	private int mode;
	/**
	 * Latest point seen by onPoint in either pass; each waypoint placemark takes its position and
	 * altitude from it.
	 */
	private com.brilalix.mapbase.GeoPoint lastTrackPoint = new com.brilalix.mapbase.GeoPoint();
	/**
	 * One scratch point reused for every waypoint, so its fields are overwritten block by block.
	 */
	private com.brilalix.mapbase.GeoPoint waypointPoint = new com.brilalix.mapbase.GeoPoint();

	public KmlWriter(TrackOverlay m, String path,boolean bRoute){
		super(m);

		// With a null overlay no file is opened and out and buffer3 stay null.
		if (m==null) return;

		if (path==null)
			path=com.brilalix.mapbase.FileUtils.getParentPath(m.imagePath)+"/";
		else
			path=path+"/";

		// With no path, the file goes beside m.imagePath, using its base name and a .KML extension.
		String outputFile=path+com.brilalix.mapbase.FileUtils.getBaseName(m.imagePath)+".KML";

		try {
			out= new FileOutputStream(outputFile);
			buffer3=new StringBuilder(1024*4);

			buffer3.setLength(0);

			buffer3.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+'\r'+'\n');
			buffer3.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">"+'\r'+'\n');
			buffer3.append("<Document>"+'\r'+'\n');
			buffer3.append("\t"+"<name>"+"TrailApp"+"</name>"+'\r'+'\n');
			buffer3.append("\t"+"<description>http://www.trailapp.example</description>"+'\r'+'\n');
			// Fixed style definitions, written identically for every export.
			buffer3.append("\t"+"<Style id=\"khStyle6482009246512\">"+'\r'+'\n');
			buffer3.append("\t\t"+"<IconStyle id=\"khIconStyle650\">"+'\r'+'\n');
			buffer3.append("\t\t\t"+"<Border id=\"khBorder651\">"+'\r'+'\n');
			buffer3.append("\t\t\t"+"</Border>"+'\r'+'\n');
			buffer3.append("\t\t\t"+"<Icon>"+'\r'+'\n');
			buffer3.append("\t\t\t"+"</Icon>"+'\r'+'\n');
			buffer3.append("\t\t"+"</IconStyle>"+'\r'+'\n');
			buffer3.append("\t\t"+"<LineStyle id=\"khLineStyle653\">"+'\r'+'\n');
			buffer3.append("\t\t\t"+"<antialias>0</antialias>"+'\r'+'\n');
			buffer3.append("\t\t"+"</LineStyle>"+'\r'+'\n');
			buffer3.append("\t\t"+"<PolyStyle id=\"khPolyStyle654\">"+'\r'+'\n');
			buffer3.append("\t\t\t"+"<fill>0</fill>"+'\r'+'\n');
			buffer3.append("\t\t\t"+"<outline>0</outline>"+'\r'+'\n');
			buffer3.append("\t\t"+"</PolyStyle>"+'\r'+'\n');
			buffer3.append("\t"+"</Style>"+'\r'+'\n');
			buffer3.append("\t"+"<Style id=\"tour20960457\">"+'\r'+'\n');
			buffer3.append("\t\t"+"<IconStyle>"+'\r'+'\n');
			buffer3.append("\t\t\t"+"<Icon>"+'\r'+'\n');
			buffer3.append("\t\t\t"+"</Icon>"+'\r'+'\n');
			buffer3.append("\t\t"+"</IconStyle>"+'\r'+'\n');
			buffer3.append("\t"+"</Style>"+'\r'+'\n');
			buffer3.append("\t"+"<Style id=\"tutorial20960456\">"+'\r'+'\n');
			buffer3.append("\t\t"+"<IconStyle>"+'\r'+'\n');
			buffer3.append("\t\t\t"+"<Icon>"+'\r'+'\n');
			buffer3.append("\t\t\t"+"</Icon>"+'\r'+'\n');
			buffer3.append("\t\t"+"</IconStyle>"+'\r'+'\n');
			buffer3.append("\t"+"</Style>"+'\r'+'\n');

			buffer3.append("\t"+"<Folder>"+'\r'+'\n');
			// Both the label and the description go through escapeXml so the markup stays well
			// formed.
			buffer3.append("\t\t"+"<name>"+escapeXml(track.label)+"</name>"+'\r'+'\n');
			buffer3.append("\t\t"+"<visibility>0</visibility>"+'\r'+'\n');

			out.write(buffer3.toString().getBytes("UTF-8"));
			buffer3.setLength(0);

			buffer3.append("\t\t"+"<Placemark>"+'\r'+'\n');
			buffer3.append("\t\t"+"<name>Track: "+escapeXml(track.label)+"</name>"+'\r'+'\n');
			buffer3.append("\t\t"+"<description>"+escapeXml(track.description)+"</description>"+'\r'+'\n');
			buffer3.append("\t\t\t"+"<Style>"+'\r'+'\n');
			buffer3.append("\t\t\t\t"+"<LineStyle>"+'\r'+'\n');
			// Prints ff followed by six hex digits of getColor, so a color of 0x00ff00 gives
			// ff00ff00.
			buffer3.append(String.format("\t\t\t\t\t"+"<color>ff%06x</color>"+'\r'+'\n',track.getColor()));
			buffer3.append("\t\t\t\t\t"+"<width>3</width>"+'\r'+'\n');
			buffer3.append("\t\t\t\t"+"</LineStyle>"+'\r'+'\n');
			buffer3.append("\t\t\t"+"</Style>"+'\r'+'\n');
			buffer3.append("\t\t\t"+"<LineString>"+'\r'+'\n');
			buffer3.append("\t\t\t\t"+"<coordinates>"+'\r'+'\n');

			out.write(buffer3.toString().getBytes("UTF-8"));
			buffer3.setLength(0);

			// Track points go first, into the coordinates element opened above.
			mode=0;

			readFromStart();

			// Closes the track placemark only after the first pass has appended every coordinate
			// line.
			buffer3.append("\t\t\t\t"+"</coordinates>"+'\r'+'\n');
			buffer3.append("\t\t\t"+"</LineString>"+'\r'+'\n');
			buffer3.append("\t\t"+"</Placemark>"+'\r'+'\n');

			out.write(buffer3.toString().getBytes("UTF-8"));
			buffer3.setLength(0);

			// Moves mode from 0 to 1, so the second pass emits waypoint placemarks instead of
			// coordinates.
			mode++;
			readFromStart();

			// Writes out any waypoint text still below the flush threshold.
			out.write(buffer3.toString().getBytes("UTF-8"));
			buffer3.setLength(0);

			finish();
		} catch (Exception e) {
			showSaveError();
		}

	}
	/**
	 * Must run after both passes: it closes Folder, Document and kml, writes everything buffered
	 * and closes the stream.
	 */
	public void finish(){
		try{
			buffer3.append("\t"+"</Folder>"+'\r'+'\n');
			buffer3.append("</Document>"+'\r'+'\n');
			buffer3.append("</kml>"+'\r'+'\n');
			out.write(buffer3.toString().getBytes("UTF-8"));
			out.close();
		}
		catch(Exception ex){
			showSaveError();
		}
	}

	@Override
	protected void onPoint(GeoPoint p) {
		// coordinates are stored as radians * 1e8
		double lon=p.longitude/1.7453292519943295E6;
		// Dividing by (π/180)·1e8 turns the stored units into degrees, so a stored 17453293
		// becomes 10.0.
		double lat=p.latitude/1.7453292519943295E6;

		// In mode 1 the point is only recorded; coordinates are written in mode 0.
		if (mode==0){
			// Coordinates are written longitude first, then latitude, then altitude in hundredths,
			// so 12345 prints as 123.45.
			buffer3.append(String.format(Locale.ENGLISH,"\t\t\t\t%.14f,%.14f,%d.%02d"+'\r'+'\n',lon,lat,p.altitude/100,Math.abs(p.altitude%100)));
			// Flushes once the buffer nears capacity; if the write throws, the text is kept for
			// the next flush.
			if (buffer3.length()>=3840){
				try {
					out.write(buffer3.toString().getBytes("UTF-8"));
					buffer3.setLength(0);
				} catch (Exception e) {
				}
			}
		}
		// Recorded in both passes so each waypoint can reuse the track point before its block.
		lastTrackPoint.copyFrom(p);
		basealt=p.altitude;
	}
	@Override
	protected void onHeader(byte[] data, int p) {
	}
	@Override
	protected int skipBlock(byte[] data, int p) {
		int nameLength;
		// The low 29 bits give the block type, while bits 31 and 30 flag attached primary and
		// secondary text.
		int type=GeoPoint.readInt(data,p+0)&0x1FFFFFFF;
		String sym=null;
		String name=null;
		String description=null;

		// Placemarks are written only from version 6 on, in mode 1.
		if (version>=6 && mode==1) waypointPoint.copyFrom(lastTrackPoint);

		// A block of type 0x217 carries its own timestamp at offset 12, and its symbol becomes
		// TimeStamp.
		if (type==0x217 && mode==1){
			waypointPoint.timestamp=GeoPoint.readInt(data,p+12);
			sym="TimeStamp";
		}
		if (version>=6 && mode==1){
			if ((GeoPoint.readInt(data,p+0)&0x80000000)!=0){
				MarkerGeometry marker=new MarkerGeometry();
				marker.marker=track;
				marker.fileOffset=filePos;
				// The text is looked up through LabelLayer by this block's file offset within the
				// track.
				name=LabelLayer.getInstance().readPrimaryText(marker);
			}
			if ((GeoPoint.readInt(data,p+0)&0x40000000)!=0){
				MarkerGeometry marker=new MarkerGeometry();
				marker.marker=track;
				marker.fileOffset=filePos;
				description=LabelLayer.getInstance().readSecondaryText(marker);
			}
			if (type==0xFFF){
				// The symbol is a zero-terminated byte run starting at offset 16 and capped at 32
				// bytes.
				for (nameLength=0; nameLength<32 && data[p+16+nameLength]!=0; nameLength++);
				sym=new String(data,p+16,nameLength);
				try {
					sym=new String(data,p+16,nameLength);
				} catch (Exception e) {
				}
			}
			// A null name, description or symbol leaves its element out of the placemark.
			writePlacemark(waypointPoint, name, description, sym);
			if (buffer3.length()>=3840){
				try {
					out.write(buffer3.toString().getBytes("UTF-8"));
					buffer3.setLength(0);
				} catch (Exception e) {
				}
			}
		}
		return super.skipBlock(data,p);
	}
	/**
	 * Writes one Placemark holding a single Point, in the same coordinate format as the track
	 * line; text is wrapped in CDATA.
	 */
	public void writePlacemark(GeoPoint point,String name,String desc,String sym){

		double lon=point.longitude/1.7453292519943295E6;
		double lat=point.latitude/1.7453292519943295E6;

		buffer3.append("\t\t"+"<Placemark>"+'\r'+'\n');
		if (name!=null){
			buffer3.append("\t\t"+"<name>");
			buffer3.append("<![CDATA[");
			buffer3.append(name);
			buffer3.append("]]>");
			buffer3.append("</name>"+'\r'+'\n');
		}
		if (desc!=null){
			buffer3.append("\t\t"+"<description>");
			buffer3.append("<![CDATA[");
			buffer3.append(desc);
			buffer3.append("]]>");
			buffer3.append("</description>"+'\r'+'\n');
		}
		// The symbol becomes the placemark's styleUrl.
		if (sym!=null){
			buffer3.append("\t\t\t"+"<styleUrl>");
			buffer3.append("<![CDATA[");
			buffer3.append(sym);
			buffer3.append("]]>");
			buffer3.append("</styleUrl>"+'\r'+'\n');
		}
		buffer3.append("\t\t\t"+"<Point>"+'\r'+'\n');
		buffer3.append("\t\t\t\t"+"<coordinates>"+'\r'+'\n');
		buffer3.append(String.format(Locale.ENGLISH,"\t\t\t\t%.14f,%.14f,%d.%02d"+'\r'+'\n',lon,lat,point.altitude/100,Math.abs(point.altitude%100)));
		buffer3.append("\t\t\t\t"+"</coordinates>"+'\r'+'\n');
		buffer3.append("\t\t\t"+"</Point>"+'\r'+'\n');
		buffer3.append("\t\t"+"</Placemark>"+'\r'+'\n');
	}
	@Override
	protected void onMeta(byte[] data, int p) {
	}


}
