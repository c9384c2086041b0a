/*
 * Turns a search reply into SearchResult entries on the shared PlacesSearch instance. It handles
 * two reply shapes: geoname elements with name, countryName, lng and lat children, and geocoder
 * result elements with formatted_address, CountryName, ThoroughfareName and a location holding lng
 * and lat. startElement appends a new result at each geoname or result and sets the flag for a
 * wanted child. characters writes text into the newest result while a flag is set, and endElement
 * clears the flag.
 */
package com.brilalix.mapengine;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

final class SearchResultParser implements ContentHandler 
{		
	@Override
	public void setDocumentLocator(Locator locator) {}
	@Override
	public void startDocument() {}
	@Override
	public void endDocument() {}
	@Override
	public void startPrefixMapping(String prefix, String uri) {}
	@Override
	public void endPrefixMapping(String prefix) {}
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {}
	@Override
	public void processingInstruction(String target, String data) {}
	@Override
	public void skippedEntity(String name) {}
	
	@Override
	public void characters(char[] data, int start, int length)
	{
		if (length > 0)
		{ 
			if (PlacesSearch.getInstance().inLongitude)
			{
				// Degrees are scaled by the factor fetchElevation divides by and then truncated:
				// 10.0 becomes 17453292.
				double longitude = Double.parseDouble(new String(data,start,length));
				PlacesSearch.getInstance().results.lastElement().point.longitude = (int)(longitude*1.7453292519943295E06);
			}

			if (PlacesSearch.getInstance().inLatitude)
			{
				double latitude = Double.parseDouble(new String(data,start,length));
				PlacesSearch.getInstance().results.lastElement().point.latitude = (int)(latitude*1.7453292519943295E06);
			}
			
			if (PlacesSearch.getInstance().inCoordinateText)
			{
				String text = new String(data,start,length);
				// Splits on runs of spaces and commas and reads longitude, latitude, then
				// altitude, so "8.5,47.3,410" sets altitude 41000; a malformed number leaves that
				// field and the ones after it unset.
				String coordinates[] = text.split("[ ,]+"); 
				
				try 
				{
					if (coordinates.length > 0) PlacesSearch.getInstance().results.lastElement().point.longitude = (int)(Double.parseDouble(coordinates[0])*1.7453292519943295E06);
					if (coordinates.length > 1) PlacesSearch.getInstance().results.lastElement().point.latitude = (int)(Double.parseDouble(coordinates[1])*1.7453292519943295E06);
					if (coordinates.length > 2) PlacesSearch.getInstance().results.lastElement().point.altitude = (int)(Double.parseDouble(coordinates[2])*100);
				}
				catch (Exception e) {}
			}		

			if (PlacesSearch.getInstance().inName)
			{
				// Appends, since SAX may deliver one element's text over several calls.
				PlacesSearch.getInstance().results.lastElement().name += new String(data,start,length);
			}
			if (PlacesSearch.getInstance().inThoroughfare)
			{
				// Each thoroughfare chunk is added after a comma, so name "Main St" and
				// thoroughfare "Elm" give "Main St, Elm".
				PlacesSearch.getInstance().results.lastElement().name += ", ";
				PlacesSearch.getInstance().results.lastElement().name += new String(data,start,length);
			}
			if (PlacesSearch.getInstance().inCountry)
			{
				PlacesSearch.getInstance().results.lastElement().countryName += new String(data,start,length);
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) 
	{
		// Clears the flags of the geoname reply shape; the chain below clears those of the
		// geocoder shape.
		if (localName.equalsIgnoreCase("geoname")) PlacesSearch.getInstance().inGeoname = false;
		else if (localName.equalsIgnoreCase("name")) PlacesSearch.getInstance().inName = false;
		else if (localName.equalsIgnoreCase("countryName")) PlacesSearch.getInstance().inCountry = false;
		else if (localName.equalsIgnoreCase("lng")) PlacesSearch.getInstance().inLongitude = false;
		else if (localName.equalsIgnoreCase("lat")) PlacesSearch.getInstance().inLatitude = false;
		
		if (localName.equalsIgnoreCase("result")) PlacesSearch.getInstance().inResult = false;
		else if (localName.equalsIgnoreCase("formatted_address")) PlacesSearch.getInstance().inName = false;
		else if (localName.equalsIgnoreCase("CountryName")) PlacesSearch.getInstance().inCountry = false;
		else if (localName.equalsIgnoreCase("location")) PlacesSearch.getInstance().inLocation = false;
		else if (localName.equalsIgnoreCase("lng")) PlacesSearch.getInstance().inLongitude = false;
		else if (localName.equalsIgnoreCase("lat")) PlacesSearch.getInstance().inLatitude = false;
		else if (localName.equalsIgnoreCase("ThoroughfareName")) PlacesSearch.getInstance().inThoroughfare = false;		
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) 
	{
		// The new result is appended before any child flag is set, so characters finds a
		// lastElement to write into.
		if (localName.equalsIgnoreCase("geoname"))
		{
			SearchResult result = new SearchResult();
			PlacesSearch.getInstance().results.add(result);
			
			PlacesSearch.getInstance().inGeoname = true;
		}	
		if (PlacesSearch.getInstance().inGeoname)
		{
			if (localName.equalsIgnoreCase("name"))
			{
				PlacesSearch.getInstance().inName = true;
			}
			else if (localName.equalsIgnoreCase("countryName"))
			{
				PlacesSearch.getInstance().inCountry = true;
			}
			else if (localName.equalsIgnoreCase("lng"))
			{
				PlacesSearch.getInstance().inLongitude = true;
			}
			else if (localName.equalsIgnoreCase("lat"))
			{
				PlacesSearch.getInstance().inLatitude = true;
			}
		}
		
		// inResult stays true until the result element ends, so matching children are found at any
		// depth.
		if (localName.equalsIgnoreCase("result"))
		{
			SearchResult result = new SearchResult();
			PlacesSearch.getInstance().results.add(result);
			
			PlacesSearch.getInstance().inResult = true;
		}
		if (PlacesSearch.getInstance().inResult)
		{
			if (localName.equalsIgnoreCase("formatted_address"))
			{
				PlacesSearch.getInstance().inName = true;
			}
			else if (localName.equalsIgnoreCase("CountryName"))
			{
				PlacesSearch.getInstance().inCountry = true;
			}
			else if (localName.equalsIgnoreCase("location"))
			{
				PlacesSearch.getInstance().inLocation = true;
			}
			else if (localName.equalsIgnoreCase("lng")&&PlacesSearch.getInstance().inLocation)
			{
				PlacesSearch.getInstance().inLongitude = true;
			}
			else if (localName.equalsIgnoreCase("lat")&&PlacesSearch.getInstance().inLocation)
			{
				PlacesSearch.getInstance().inLatitude = true;
			}
			else if (localName.equalsIgnoreCase("ThoroughfareName"))
			{
				PlacesSearch.getInstance().inThoroughfare = true;				
			}
		}
	}
}
