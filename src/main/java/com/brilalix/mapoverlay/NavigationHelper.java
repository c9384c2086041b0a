/*
 * Singleton that builds a route URL from a provider template and opens it with an ACTION_VIEW
 * intent. navigate checks that GPS is available, that the current position and the default overlay
 * fall in the same provider area, and that tracking is on. It then either sets origin and
 * destination and launches, or shows a dialog that lists each failed check. Providers are TourInfo
 * areas held in a map; buildUrl and launch do nothing while template is null.
 */
package com.brilalix.mapoverlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.SettingsStore;

import java.net.URLEncoder;
import java.util.HashMap;

public class NavigationHelper {
	private static NavigationHelper instance = new NavigationHelper();
	private TourInfo template = null;
	public String url;
	public com.brilalix.mapbase.GeoPoint origin;
	public com.brilalix.mapbase.GeoPoint destination;
	public String startName;
	public String destName;
	public HashMap providers = new HashMap();
	/**
	 * Two items created up front by the constructor.
	 */
	public MapItem[] slots = new MapItem[2];
	public TourInfo getTemplate() {
		return template;
	}

	public static NavigationHelper getInstance()
	{
		return instance;
	}
	/**
	 * The loop runs for i = 1 and then 0, filling both slots; each MapItem() advances the shared
	 * id counter.
	 */
	private NavigationHelper()
	{
		int i = 2;
		do
		{
			i--;
			slots[i] = new MapItem();
		}
		while (i > 0);
	}
	public void setOrigin(com.brilalix.mapbase.GeoPoint origin)
	{
		this.origin = origin;
	}
	public void setDestination(com.brilalix.mapbase.GeoPoint destination)
	{
		this.destination = destination;
	}
	/**
	 * Gathers every failed check first. With none, it routes from here to the default overlay.
	 * Otherwise it fills the factory's title and message, shows dialog 23 on dialogActivity and
	 * returns false.
	 */
	public boolean navigate(Activity activity, Activity dialogActivity,
			GeoPoint hereLocation, boolean gpsAvailable)
	{
		boolean res = true;
		String msg = "";
		// Each name comes from the first provider area that contains the point, so the area check
		// compares names, ignoring case.
		String providerName = findProviderName(hereLocation);
		String defaultProviderName =  null; 
		// With no default overlay the name stays null and the provider check fails.
		if (com.brilalix.mapbase.SettingsStore.defaultOverlay != null)
			defaultProviderName = findProviderName(com.brilalix.mapbase.SettingsStore.defaultOverlay.position); 
		// The GPS check passes only when gpsAvailable is set and the location is not exactly 0,0.
		if (gpsAvailable && (hereLocation.longitude != 0 || hereLocation.latitude != 0))
		{
		}
		else
		{
			// Each failed check adds its message followed by two line breaks; the tracking message
			// comes last and gets none.
			msg += activity.getString(R.string.spotty_dlg_nogps) + "\n" + "\n";
		}
		
		if ((providerName != null && defaultProviderName != null && providerName.equalsIgnoreCase(defaultProviderName)))
		{}
		else
		{
			msg += activity.getString(R.string.spotty_dlg_nopubtravailable) + "\n" + "\n";
		}

		if (!AppState.gpsTracking)
			msg += activity.getString(R.string.spotty_dlg_nodestination);
		
		if (msg.equals(""))
		{
			setOrigin(hereLocation);
			startName = activity.getString(R.string.spotty_here);
			// Reached only when every check passed, which means a default overlay exists, since
			// its provider name had to be non-null.
			setDestination(SettingsStore.defaultOverlay.position);
			destName = SettingsStore.defaultOverlay.title;
			// requestRoute builds the url that launch opens, so it has to run first.
			requestRoute();
			launch(activity);
		}
		else
		{
			// The title starts with the provider name on its own line when one was found.
			DialogFactory.getInstance().titleText = ((providerName != null)?providerName + "\n":"") + activity.getString(R.string.spotty_dlg_pleasecheck);
			DialogFactory.getInstance().messageText = msg;
			dialogActivity.showDialog(23);
			res = false;
		}
		return res;
	}
	/**
	 * Linear search that returns the name of the first area whose bounds contain the point, or
	 * null. The order follows the HashMap, so with overlapping areas which name is found first is
	 * not fixed. bounds.contains is given longitude first.
	 */
	public String findProviderName(com.brilalix.mapbase.GeoPoint position)
	{
		String result = null;
		int i = 0;
		while (position != null && i < providers.size())
		{
			TourInfo ti = (TourInfo) providers.values().toArray()[i];
			if (ti.bounds.contains(position.longitude, position.latitude))
			{
				result = ti.name;
				break;
			}
			i++;
		}
		return result;
	}
	/**
	 * The one-argument URLEncoder.encode uses the platform default charset; a null name throws
	 * NullPointerException, which is caught and printed here.
	 */
	public void requestRoute()
	{
		try
		{
			buildUrl(origin, destination, URLEncoder.encode(startName), URLEncoder.encode(destName));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * Joins the template's category and summary, then replaces each placeholder with its value.
	 * Each coordinate placeholder is formatted with the format string stored under the same name
	 * in template.extras; if that entry is missing, formatCoordinate throws NullPointerException.
	 */
	public void buildUrl(com.brilalix.mapbase.GeoPoint from, com.brilalix.mapbase.GeoPoint to, String fromName, String toName)
	{
		if (from == null || to == null || template == null)
			return;
		String built = template.category + template.summary;
		built = built.replace("__lonstart__", formatCoordinate(from, false, (String) template.extras.get("__lonstart__")));
		built = built.replace("__latstart__", formatCoordinate(from, true, (String) template.extras.get("__latstart__")));
		built = built.replace("__londest__", formatCoordinate(to, false, (String) template.extras.get("__londest__")));
		built = built.replace("__latdest__", formatCoordinate(to, true, (String) template.extras.get("__latdest__")));
		built = built.replace("__namestart__", fromName);
		built = built.replace("__namedest__", toName);
		url = built;
	}
	/**
	 * Does nothing until a URL and a template exist; startActivity throws
	 * ActivityNotFoundException when no app handles the URL.
	 */
	public void launch(Context context)
	{
		if (url == null || template == null)
			return;
		Intent i = new Intent().setAction(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}
	
	/**
	 * Both formats first divide the stored coordinate by the same constant. DECE8 multiplies the
	 * quotient by one million and prints it with no decimals, e.g. 1745329.2519943295 divides to 1
	 * and prints as 1000000. GKE0 converts both axes with CoordinateConverter.toGrid and returns x
	 * for longitude and 6160000 minus y for latitude. Any other format yields an empty string.
	 */
	private String formatCoordinate(com.brilalix.mapbase.GeoPoint position, boolean isLatitude, String format)
	{
		String str = "";
		double val = isLatitude?position.latitude:position.longitude;
		val = val/1.7453292519943295E06;
		
		if (format.equalsIgnoreCase("DECE8"))
		{
			val *= 1e6;
			str = String.format("%.0f", val);
		}
		else if (format.equalsIgnoreCase("GKE0"))
		{
			double lon = position.longitude/1.7453292519943295E06;
			double lat = position.latitude/1.7453292519943295E06;
			com.brilalix.mapbase.DoublePoint gauss = com.brilalix.mapbase.CoordinateConverter.toGrid(lon, lat); 
			val = isLatitude?(6160000-gauss.y):gauss.x;
			str = String.format("%.0f", val);
		}
		return str;
	}
}
