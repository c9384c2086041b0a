/*
 * Holds navigation target and marker-editing state in one shared instance and gives lazy access to
 * the default SharedPreferences. On first call, getInstance takes a MapCatalog instance, which is
 * therefore a SettingsStore. On every call it opens the preferences if they are still missing, so
 * prefs stays null until AppState.currentActivity is set.
 */
package com.brilalix.mapbase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brilalix.mapengine.TrackOverlay;
import com.brilalix.mapoverlay.ItemSearch;
import com.brilalix.mapoverlay.MapItem;
import com.brilalix.mapoverlay.MarkerGeometry;

import java.util.Vector;

public class SettingsStore {
	
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	
	protected static SettingsStore instance;
	
	public int nearestTourIndex=-1;
	public int targetDistance=-1;
	public int state;
	public Vector entries;
	public int targetBearing;
	public MarkerGeometry pendingMarker;
	public int markerFileOffset;
	public int relativeTargetBearing;
	public ItemSearch tourSearch;
	public GeoPoint target;
	public int phase;
	public boolean changed;
	public String category;
	public String label;
	public String source;
	public String iconKey;
	public boolean replacing;
	public GeoPoint pending;

	public static MapItem defaultOverlay=new MapItem();
	
	protected SettingsStore()
	{
		state=0;
		targetBearing=0;
		relativeTargetBearing=0;

		tourSearch=new ItemSearch();

		
		target=new GeoPoint();
		
		phase=0;
		
		changed=false;
		pending=new GeoPoint();
		
		replacing=false;
	}
	
	public static SettingsStore getInstance()
	{
		if (instance==null)
		{
			instance=com.brilalix.mapengine.MapCatalog.getInstance(); // one shared MapCatalog
		}
		instance.ensurePrefs();
		return instance;
	}
	
	public void setTarget(GeoPoint newTarget)
	{
		setTarget(newTarget,false);
	}
	

	public void setTarget(GeoPoint newTarget,boolean replace)
	{
		// gpsTracking is set on every call. Unless replacing, onTargetChanged(null) runs and the
		// default overlay title is cleared. The new point goes into pending, not into target.
		com.brilalix.app.AppState.gpsTracking=true;

		replacing=replace;
		if (!replacing)
		{
			onTargetChanged(null);
			defaultOverlay.title=null;
		}	
		pending.copyFrom(newTarget);
	}
	
	/**
	 * Does nothing in this class; the setTarget path calls it with null.
	 */
	public void onTargetChanged(TrackOverlay ro) {
		
	}

	public void ensurePrefs()
	{
		// The editor is created together with prefs and then reused.
		if (prefs==null && com.brilalix.app.AppState.currentActivity!=null)
		{
			prefs=PreferenceManager.getDefaultSharedPreferences(com.brilalix.app.AppState.currentActivity);
			prefsEditor=prefs.edit();
		}
	}	
	
	
}
