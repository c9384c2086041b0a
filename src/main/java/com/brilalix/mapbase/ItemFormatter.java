/*
 * Renders one MapItem as a GPX wpt element string with CRLF line ends. Locale.ENGLISH keeps a dot
 * as the decimal separator.
 */
package com.brilalix.mapbase;

import com.brilalix.mapoverlay.MapItem;

import java.util.Locale;

/**
 * A MapItem as a GPX waypoint, laid out as GpxWriter.writeWaypoint writes one: title as name,
 * subtitle and description as desc, iconKey as sym.
 */
public class ItemFormatter {

	public static String format(MapItem item) {
		GeoPoint point = item.position;
		GpsFormat s = Clock.toFields(point.timestamp);
		StringBuilder b = new StringBuilder();
		// Positions are radians times 1e8, and 1e8·π/180 ≈ 1745329.25, so the division yields
		// degrees.
		b.append(String.format(Locale.ENGLISH, "<wpt lat=\"%.14f\" lon=\"%.14f\">\r\n",
				point.latitude / 1.7453292519943295E6, point.longitude / 1.7453292519943295E6));
		// -100000 marks a missing altitude; otherwise hundredths of a metre are split, e.g. 52250
		// becomes 522.50.
		if (point.altitude != -100000)
			b.append(String.format(Locale.ENGLISH, "\t<ele>%d.%02d</ele>\r\n", point.altitude / 100, Math.abs(point.altitude % 100)));
		b.append(String.format(Locale.ENGLISH, "\t<time>%d-%02d-%02dT%02d:%02d:%02dZ</time>\r\n", s.year, s.month, s.day, s.hour, s.minute, s.second));
		if (item.title != null) b.append("\t<name><![CDATA[").append(item.title).append("]]></name>\r\n");
		String desc = item.subtitle;
		// When both are present, the subtitle and description are joined by CRLF into one desc.
		if (item.description != null) desc = desc == null ? item.description : desc + "\r\n" + item.description;
		if (desc != null) b.append("\t<desc><![CDATA[").append(desc).append("]]></desc>\r\n");
		if (item.iconKey != null) b.append("\t<sym><![CDATA[").append(item.iconKey).append("]]></sym>\r\n");
		b.append("</wpt>");
		return b.toString();
	}

}
