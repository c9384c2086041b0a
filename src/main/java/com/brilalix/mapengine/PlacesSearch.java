/*
 * Runs place searches and elevation lookups on background threads through one shared instance.
 * search() starts a SearchTask that calls geocodeAddress, which fetches XML and parses it into
 * results under the instance's lock. SearchResultParser steers that parse through the public in*
 * flags. requestElevation() likewise starts an ElevationTask that calls fetchElevation. Each start
 * first interrupts the threads listed in tasks or elevationTasks.
 */
package com.brilalix.mapengine;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.GeoPoint;

/**
 * Looks up places by address through the Google Maps geocoder and
 * fetches point elevations from the geonames.org service.
 */
public class PlacesSearch 
{ 
	static Vector tasks = new Vector();
	
	/**
	 * Parser state shared with SearchResultParser: each flag is true while the parse is inside the
	 * matching XML element.
	 */
	public boolean inResult;
	public boolean inGeoname;
	public boolean inName;
	public boolean inCountry;
	public boolean inLocation;
	public boolean inLongitude;
	public boolean inLatitude;
	public boolean inCoordinateText;
	public boolean inThoroughfare;
	
	
	public Vector<SearchResult> results;
	protected int resultCount;

	private static Vector pending = new Vector();
	static Vector elevationTasks = new Vector();
		
	private static DefaultHttpClient httpClient = new DefaultHttpClient();
	private static PlacesSearch instance = new PlacesSearch();
	
	private PlacesSearch()
	{
		inResult       = false;
		inGeoname = false;
		inName         = false;
		inCountry      = false;
		inLocation     = false;
		inLongitude    = false;
		inLatitude     = false;
		inCoordinateText  = false;
		inThoroughfare = false;
		results = new Vector<SearchResult>();
		resultCount = 0; 
	}
	
	public static PlacesSearch getInstance()
	{
		return instance;
	}
	
	public void search(String query)
	{
		AppState.secondaryActivity.showDialog(60);
		
		for (int i=0;i<tasks.size();i++)
		{
			Thread thread = (Thread)tasks.get(i);
			tasks.remove(thread);
			thread.interrupt();			
		}

		httpClient.getConnectionManager().closeExpiredConnections();		
		SearchTask mc = new SearchTask(this,query);
		Thread thread = new Thread(mc);
		mc.thread = thread;
		tasks.add(thread);
		thread.start();
	}
	
	public boolean geocodeAddress(String query) 
	{
		return queryAddress(query,"maps.google.com");
	}

	private boolean queryAddress(String query, String service) 
	{
		if (query == null || service == null) return false;

		boolean result;
		
		String queryUrl = "http://" + service + "/";
		
		try 
		{
			String encQuery = URLEncoder.encode(query, "UTF-8");
			// Query "Main St 1" is encoded as "Main+St+1" and sent as the address parameter to the
			// geocoder's XML endpoint; any other service gets a search path with q and maxRows=50.
			if (service.equals("maps.google.com")) 
			{
				queryUrl = queryUrl + "maps/api/geocode/xml" + "?address=" + encQuery + "&sensor=false";
			}
			else 
			{
				queryUrl = queryUrl + "search?q=" + encQuery + "&maxRows=50";
			}
		} 
		catch (Exception e) {}
		
		URL url = null;

		try 
		{
			url = new URL(queryUrl);
		} 
		catch (MalformedURLException e) {}
		
		try 
		{
			HttpURLConnection HttpConn = (HttpURLConnection)url.openConnection();
			HttpConn.setConnectTimeout(10000);
			HttpConn.setReadTimeout(10000);
			HttpConn.setDoInput(true);
			HttpConn.connect();
			InputStream st = HttpConn.getInputStream();
			synchronized (this)
			{
				results.removeAllElements();

				parseResponse(st);
			}
			
			HttpConn.disconnect();
			
			// True once a reply was read, even if parsing found nothing, because parseResponse
			// swallows parse errors.
			result = true;
		} 
		catch (IOException e) 
		{
			result = false;
		} 

		return result;
	}

	static boolean fetchElevation(GeoPoint point) 
	{			
		boolean result = true;
		
		// Divides out the factor SearchResultParser multiplies in, turning the stored fixed
		// coordinate back into degrees for the lat and lng parameters.
		double lon = point.longitude/1.7453292519943295E06;
		double lat = point.latitude/1.7453292519943295E06;
			
		// Locale.ENGLISH keeps a dot as decimal separator whatever the device locale: lat 48.5 and
		// lng 9.25 give srtm3?lat=48.500000&lng=9.250000.
		String queryUrl = "http://ws.geonames.org/" + String.format(Locale.ENGLISH,"srtm3?lat=%f&lng=%f",lat,lon);
			
		URL url = null;
			
		try
		{
			url = new URL(queryUrl);
		} 
		catch (MalformedURLException e) {}
			
		try 
		{
			HttpURLConnection HttpConn = (HttpURLConnection)url.openConnection();
			HttpConn.setConnectTimeout(10000);
			HttpConn.setReadTimeout(10000);
			HttpConn.setDoInput(true);
			HttpConn.connect();
				
			InputStream st = HttpConn.getInputStream();
			
			byte data[] = new byte[20];
			// Reads at most 20 bytes of the reply and parses them as a number; a non-numeric reply
			// throws NumberFormatException, which ElevationTask's catch absorbs.
			st.read(data);
			
			String text = new String(data);
				
			double elevation = Double.parseDouble(text);
			
			// The value -32768.0 leaves altitude unchanged; any other value is stored in
			// hundredths, so 523.4 becomes 52340.
			if (elevation != -32768.0) point.altitude = (int)(elevation*100);
			
			HttpConn.disconnect();
				
			result = true;
		} 	
		catch (IOException e) 
		{
			result = false;
		}
			
		return result;
	}
	


	public static void requestElevation(GeoPoint point,boolean notify) 
	{
		for (int i=0;i<elevationTasks.size();i++)
		{
			Thread thread = (Thread)elevationTasks.get(i);
			elevationTasks.remove(thread);
			thread.interrupt();			
		}	

		httpClient.getConnectionManager().closeExpiredConnections();

		ElevationTask mc = new ElevationTask(point,notify);
		Thread thread = new Thread(mc);
		mc.thread = thread;
		elevationTasks.add(thread);
		thread.start();
	}

	private void parseResponse(InputStream is) 
	{
		// Selects the xmlpull SAX2 driver for XMLReaderFactory. Parse errors are ignored, leaving
		// whatever results were added before them.
		System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver" );
		XMLReader xr;
		
		try
		{			
			xr = XMLReaderFactory.createXMLReader();
			SearchResultParser xp = new SearchResultParser();
			xr.setContentHandler(xp);
			xr.parse(new InputSource(is));
		} 
		catch (IOException e) 
		{
		} 
		catch (SAXException e) 
		{
		}
		
	}	
}
