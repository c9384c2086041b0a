/*
 * Exports a track overlay to a GPX file, entirely from the constructor. After the XML header and
 * name are written, readFromStart runs twice. The first pass uses mode 1, so skipBlock emits a wpt
 * element for each qualifying block. The second uses mode 0, so onPoint emits trkpt elements
 * inside a single trk/trkseg. Text collects in buffer2 and goes to out as UTF-8 when a section
 * ends or the buffer reaches 3840 chars, and finish appends the closing gpx tag and closes the
 * stream.
 */
package com.brilalix.mapengine;

import java.io.FileOutputStream;
import java.util.Locale;

import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GpsFormat;
import com.brilalix.mapoverlay.MarkerGeometry;

/**
 * Output is produced by overriding reader callbacks, so element order follows the order in which
 * readFromStart delivers points and blocks.
 */
public class GpxWriter extends TrackFileReader{

	/**
	 * Opened by the constructor and closed by finish; it stays null when the overlay is null.
	 */
	FileOutputStream out;
	/**
	 * Text not yet written to out; its 4096 capacity leaves headroom above the 3840 flush
	 * threshold.
	 */
	StringBuilder buffer2;

	// 0: writing track points, 1: writing waypoints
	private int mode;
	/**
	 * Latest point seen by onPoint in either pass; each waypoint takes its position, altitude and
	 * time from it.
	 */
	private com.brilalix.mapbase.GeoPoint lastTrackPoint = new com.brilalix.mapbase.GeoPoint();
	/**
	 * One scratch point reused for every waypoint, so its fields are overwritten block by block.
	 */
	private com.brilalix.mapbase.GeoPoint waypointPoint = new com.brilalix.mapbase.GeoPoint();

	public GpxWriter(TrackOverlay m, String path,boolean bRoute){
		super(m);

		// With a null overlay no file is opened and out and buffer2 stay null.
		if (m==null) return;

		if (path==null)
			path=com.brilalix.mapbase.FileUtils.getParentPath(m.imagePath)+"/";
		else
			path=path+"/";

		// With no path, the file goes beside m.imagePath, using its base name and a .GPX extension.
		String outputFile=path+com.brilalix.mapbase.FileUtils.getBaseName(m.imagePath)+".GPX";

		try {
			out= new FileOutputStream(outputFile);
			buffer2=new StringBuilder(1024*4);

			buffer2.setLength(0);
			buffer2.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+'\r'+'\n');
			buffer2.append("<gpx version=\"1."+com.brilalix.app.AppState.gpxMinorVersion+"\" creator=\"TrailApp http://www.trailapp.example\" xmlns=\"http://www.topografix.com/GPX/1/"+com.brilalix.app.AppState.gpxMinorVersion+"\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/"+com.brilalix.app.AppState.gpxMinorVersion+" http://www.topografix.com/GPX/1/"+com.brilalix.app.AppState.gpxMinorVersion+"/gpx.xsd\">"+'\r'+'\n');
			out.write(buffer2.toString().getBytes("UTF-8"));
			buffer2.setLength(0);

			// The version attribute reads "1." plus gpxMinorVersion. Only when that char is '1' is
			// the name wrapped in <metadata>; otherwise it stands directly under <gpx>.
			if (com.brilalix.app.AppState.gpxMinorVersion=='1') buffer2.append("\t"+"<metadata>");
			// The label goes through escapeXml so characters such as < or & keep the markup well
			// formed.
			buffer2.append("\t\t"+"<name>"+escapeXml(track.label)+"</name>"+'\r'+'\n');
			if (com.brilalix.app.AppState.gpxMinorVersion=='1') buffer2.append("\t"+"</metadata>"+'\r'+'\n');
			out.write(buffer2.toString().getBytes("UTF-8"));
			buffer2.setLength(0);

			// Waypoints are written first, so all wpt elements come before the trk element.
			mode=1;
			readFromStart();

			// Writes out any waypoint text still below the flush threshold.
			out.write(buffer2.toString().getBytes("UTF-8"));
			buffer2.setLength(0);

			// The second pass writes track points into the trkseg opened below.
			mode=0;
			buffer2.setLength(0);
			buffer2.append("\t"+ "<trk>"+'\r'+'\n');
			buffer2.append("\t\t"+"<name>"+escapeXml(track.label)+"</name>"+'\r'+'\n');
			buffer2.append("\t\t"+"<src>TrailApp http://www.trailapp.example</src>"+'\r'+'\n');
			buffer2.append("\t\t"+ "<trkseg>"+'\r'+'\n');
			out.write(buffer2.toString().getBytes("UTF-8"));
			buffer2.setLength(0);

			readFromStart();

			// These closing tags stay buffered; finish writes them together with the closing gpx
			// tag.
			buffer2.append("\t\t"+ "</trkseg>"+'\r'+'\n');
			buffer2.append("\t\t"+ "</trk>"+'\r'+'\n');

			finish();
		} catch (Exception e) {
			showSaveError();
		}

	}
	/**
	 * Must run after both passes: it appends the root closing tag, writes everything still
	 * buffered and closes the stream.
	 */
	public void finish(){
		try{
			buffer2.append("</gpx>"+'\r'+'\n');
			out.write(buffer2.toString().getBytes("UTF-8"));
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
		// Clock.toFields splits the timestamp into calendar fields, which are printed with a
		// trailing Z.
		GpsFormat s=com.brilalix.mapbase.Clock.toFields(p.timestamp);

		// In mode 1 the point is only recorded; track points are written in mode 0.
		if (mode==0){
			buffer2.append(String.format(Locale.ENGLISH,"\t\t\t"+"<trkpt lat=\"%.14f\" lon=\"%.14f\">"+'\r'+'\n',lat,lon));
			// Altitude is held in hundredths, so 12345 prints as 123.45.
			buffer2.append(String.format(Locale.ENGLISH,"\t\t\t\t"+"<ele>%d.%02d</ele>"+'\r'+'\n',p.altitude/100,Math.abs(p.altitude%100)));
			buffer2.append(String.format(Locale.ENGLISH,"\t\t\t\t"+"<time>%d-%02d-%02dT%02d:%02d:%02dZ</time>"+'\r'+'\n',s.year,s.month,s.day,s.hour,s.minute,s.second));
			// A type of 2 or 3 prints as 2d or 3d; anything lower prints none.
			if (p.type>=2)
				buffer2.append(String.format(Locale.ENGLISH,"\t\t\t\t"+"<fix>%dd</fix>"+'\r'+'\n',p.type));
			else
				buffer2.append("\t\t\t\t"+"<fix>none</fix>"+'\r'+'\n');
			buffer2.append(String.format(Locale.ENGLISH,"\t\t\t\t"+"<sat>%d</sat>"+'\r'+'\n',p.level));

			// Speed is held in tenths in flags, so 57 prints as 5.7.
			if (com.brilalix.app.AppState.exportGpxSpeed){
				buffer2.append("\t\t\t\t<extensions>"+'\r'+'\n');
				buffer2.append("\t\t\t\t\t"+"<gpxx:TourExtension xmlns:gpxx=\"http://www.trailapp.example/xmlschemas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.trailapp.example/xmlschemas http://www.trailapp.example/xmlschemas/trailapp_gpxx.xsd\">"+'\r'+'\n');
				buffer2.append("\t\t\t\t\t\t"+"<gpxx:speed>"+String.format(Locale.ENGLISH,"%d.%01d",p.flags/10,p.flags%10)+"</gpxx:speed>"+'\r'+'\n');
				buffer2.append("\t\t\t\t\t"+"</gpxx:TourExtension>"+'\r'+'\n');
				buffer2.append("\t\t\t\t</extensions>"+'\r'+'\n');
			}

			buffer2.append("\t\t\t"+ "</trkpt>"+'\r'+'\n');
			// Flushes once the buffer nears capacity; if the write throws, the text is kept for
			// the next flush.
			if (buffer2.length()>=3840){
				try {
					out.write(buffer2.toString().getBytes("UTF-8"));
					buffer2.setLength(0);
				} catch (Exception e) {
				}
			}
		}
		// Recorded in both passes so the waypoint pass can place each block at the track point
		// before it.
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

		// Waypoints are written only from version 6 on, in mode 1.
		if (version>=6 && mode==1) waypointPoint.copyFrom(lastTrackPoint);

		// A block of type 0x217 carries its own timestamp at offset 12, which replaces the copied
		// one, and its symbol becomes TimeStamp.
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
			// A null name, description or symbol leaves its element out.
			writeWaypoint(waypointPoint, name, description, sym);
			if (buffer2.length()>=3840){
				try {
					out.write(buffer2.toString().getBytes("UTF-8"));
					buffer2.setLength(0);
				} catch (Exception e) {
				}
			}
		}
		return super.skipBlock(data,p);
	}
	/**
	 * Uses the same coordinate, altitude and time formats as track points; text fields are wrapped
	 * in CDATA rather than escaped.
	 */
	public void writeWaypoint(GeoPoint point,String name,String description,String sym){

		GpsFormat s=com.brilalix.mapbase.Clock.toFields(point.timestamp);
		double lon=point.longitude/1.7453292519943295E6;
		double lat=point.latitude/1.7453292519943295E6;

		buffer2.append(String.format(Locale.ENGLISH,"\t"+"<wpt lat=\"%.14f\" lon=\"%.14f\">"+'\r'+'\n',lat,lon));
		buffer2.append(String.format(Locale.ENGLISH,"\t\t"+"<ele>%d.%02d</ele>"+'\r'+'\n',point.altitude/100,Math.abs(point.altitude%100)));
		buffer2.append(String.format(Locale.ENGLISH,"\t\t"+"<time>%d-%02d-%02dT%02d:%02d:%02dZ</time>"+'\r'+'\n',s.year,s.month,s.day,s.hour,s.minute,s.second));
		if (name!=null){
			buffer2.append("\t\t"+"<name>");
			buffer2.append("<![CDATA[");
			buffer2.append(name);
			buffer2.append("]]>");
			buffer2.append("</name>"+'\r'+'\n');
		}
		if (description!=null){
			buffer2.append("\t\t"+"<desc>");
			buffer2.append("<![CDATA[");
			buffer2.append(description);
			buffer2.append("]]>");
			buffer2.append("</desc>"+'\r'+'\n');
		}
		if (sym!=null){
			buffer2.append("\t\t"+"<sym>");
			buffer2.append("<![CDATA[");
			buffer2.append(sym);
			buffer2.append("]]>");
			buffer2.append("</sym>"+'\r'+'\n');
		}
		buffer2.append("\t"+ "</wpt>"+'\r'+'\n');
	}
	@Override
	protected void onMeta(byte[] data, int p) {
	}


}
