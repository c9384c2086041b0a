/*
 * Exports the waypoints of a track overlay to a LOC file. The constructor writes the header and
 * root element and runs one readFromStart pass in mode 1, in which skipBlock appends a waypoint
 * element for each qualifying block. It then writes the buffer and calls finish to close the root
 * and the stream. onPoint writes nothing and only keeps the latest point, whose position each
 * waypoint reuses.
 */
package com.brilalix.mapengine;

import java.io.FileOutputStream;
import java.util.Locale;

import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapoverlay.MarkerGeometry;

public class LocWriter extends TrackFileReader{

	FileOutputStream out;
	StringBuilder buffer4;

	// 1: writing waypoints
	private int mode;
	private com.brilalix.mapbase.GeoPoint lastTrackPoint = new com.brilalix.mapbase.GeoPoint();
	private com.brilalix.mapbase.GeoPoint waypointPoint = new com.brilalix.mapbase.GeoPoint();

	public LocWriter(TrackOverlay m, String path,boolean bRoute){
		super(m);

		// With a null overlay no file is opened and out and buffer4 stay null.
		if (m==null) return;

		if (path==null)
			path=com.brilalix.mapbase.FileUtils.getParentPath(m.imagePath)+"/";
		else
			path=path+"/";

		// With no path, the file goes beside m.imagePath under its base name with a .LOC
		// extension.
		String outputFile=path+com.brilalix.mapbase.FileUtils.getBaseName(m.imagePath)+".LOC";

		try {
			out= new FileOutputStream(outputFile);
			buffer4=new StringBuilder(1024*4);

			buffer4.setLength(0);

			buffer4.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+'\r'+'\n');
			buffer4.append("<loc version=\"1.0\" src=\"www.trailapp.example\">"+'\r'+'\n');

			mode=1;
			readFromStart();

			// Writes out any waypoint text still below the flush threshold, before finish closes
			// the root.
			out.write(buffer4.toString().getBytes("UTF-8"));
			buffer4.setLength(0);

			finish();
		} catch (Exception e) {
			showSaveError();
		}

	}
	public void finish(){
		try{

			buffer4.append("</loc>"+'\r'+'\n');
			out.write(buffer4.toString().getBytes("UTF-8"));
			out.close();
		}
		catch(Exception ex){
			showSaveError();
		}
	}

	@Override
	protected void onPoint(GeoPoint p) {

		// Only recorded, so each waypoint can take the position of the track point before its
		// block.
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

		if (version>=6 && mode==1) waypointPoint.copyFrom(lastTrackPoint);

		if (type==0x217 && mode==1){
			waypointPoint.timestamp=GeoPoint.readInt(data,p+12);
			// For a block of type 0x217 the symbol TimeStamp ends up as the waypoint's type
			// element.
			sym="TimeStamp";
		}
		if (version>=6 && mode==1){
			if ((GeoPoint.readInt(data,p+0)&0x80000000)!=0){
				MarkerGeometry marker=new MarkerGeometry();
				marker.marker=track;
				marker.fileOffset=filePos;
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
			// The description fills the link element and the symbol fills the type element.
			writeWaypoint(waypointPoint, name, description, sym);
			if (buffer4.length()>=3840){
				try {
					out.write(buffer4.toString().getBytes("UTF-8"));
					buffer4.setLength(0);
				} catch (Exception e) {
				}
			}
		}
		return super.skipBlock(data,p);
	}
	/**
	 * Writes only latitude and longitude; name and link go through escapeXml, while type is
	 * written unescaped.
	 */
	public void writeWaypoint(GeoPoint point,String name,String link,String type){
		// coordinates are stored as radians * 1e8
		double lon=point.longitude/1.7453292519943295E6;
		double lat=point.latitude/1.7453292519943295E6;

		buffer4.append("\t"+"<waypoint>"+'\r'+'\n');
		buffer4.append(String.format(Locale.ENGLISH,"\t\t"+"<coord lat=\"%.14f\" lon=\"%.14f\"/>"+'\r'+'\n',lat,lon));
		if (name!=null){
			buffer4.append("\t\t"+"<name id=\"\">");
			buffer4.append(escapeXml(name));
			buffer4.append("</name>"+'\r'+'\n');
		}
		if (link!=null){
			buffer4.append("\t\t"+"<link text =\"Cache Details\">");
			buffer4.append(escapeXml(link));
			buffer4.append("</link>"+'\r'+'\n');
		}
		if (type!=null){
			buffer4.append("\t\t"+"<type>");
			buffer4.append(type);
			buffer4.append("</type>"+'\r'+'\n');
		}
		buffer4.append("\t"+ "</waypoint>"+'\r'+'\n');
	}
	@Override
	protected void onMeta(byte[] data, int p) {
	}


}
