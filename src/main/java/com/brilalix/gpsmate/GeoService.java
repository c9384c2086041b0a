/*
 * Runs the location service behind the GPS screens: it smooths compass headings, steers navigation
 * toward the nearest point of the default overlay or a pending destination, and plays
 * distance-zone sounds on background threads. Startup runs onCreate, then initialize(), then
 * onStarted(), restoring the recorded tour, selected tour and destination from default
 * SharedPreferences; saveSettings writes the same keys back. State is shared through the
 * MapCatalog singleton (pending target, nearest point, current map), AppState flags and the static
 * currentTour. soundZones must exist before anything can reach playZoneSounds.
 */
package com.brilalix.gpsmate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.CoordinateMath;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoServiceBase;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapbase.MapState;
import com.brilalix.mapengine.CloseTrackFilter;
import com.brilalix.mapengine.FarTrackFilter;
import com.brilalix.mapengine.HistoryBuffer;
import com.brilalix.mapengine.LabelLayer;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.NearTrackFilter;
import com.brilalix.mapengine.NearestPointOverlay;
import com.brilalix.mapengine.TimedTrackFilter;
import com.brilalix.mapengine.TourRecorder;
import com.brilalix.mapengine.TrackOverlay;
import com.brilalix.mapengine.TrackRecorder;

import java.io.File;

public class GeoService extends GeoServiceBase {	
	/**
	 * Guard set by shutdownRealtime so only one background data task is started while it stays
	 * true.
	 */
	public static boolean dataLoading=false;
	/**
	 * When true, onCreate starts the data task even if maps are already loaded; shutdownRealtime
	 * clears it.
	 */
	public static boolean forceReload=false;
	
	public TourRecorder guidance=null;
    public NearestPointOverlay selectedPoi=new NearestPointOverlay();
    public static Handler callbackHandler=null;
    public static TrackRecorder currentTour=null;
    private SoundZone[] soundZones;
    /**
     * Distance at the last zone check; -1 means no check has run yet.
     */
    private int lastCheckedDistance = -1;

    public HistoryBuffer navRoute;
    public RoadbookFragment roadbookFragment=null;
        
    @Override
    protected void updateHeading(int lheading) {
        // Keep the filtered heading continuous across the 0/360 wrap
		if (lheading<(lastHeading-180))
			headingFilter.offset(-360);
		if (lheading>(lastHeading+180))
			headingFilter.offset(360);
		
		// Adding 360 keeps the value positive for any input above -360, and the modulo below folds
		// the filtered result back under 360.
		headingFilter.add(lheading+360);
		lastHeading=lheading;
		heading=headingFilter.getValue()%360;

        // With a pending destination, the absolute bearing to it and its bearing relative to the
        // new heading are updated on every heading change.
        if (MapCatalog.getInstance().pending!=null) {
            MapCatalog.getInstance().targetBearing=GeoUnits.bearingBetween(position,MapCatalog.getInstance().pending);
            MapCatalog.getInstance().relativeTargetBearing=MapCatalog.getInstance().targetBearing-heading;
        }

		// The handler gets message code 10002 only when the displayed heading actually changes.
		if (heading != lastDisplayedHeading) {
			Message m=new Message();
			m.arg1=10002;
			handler.sendMessage(m);
		}
		lastDisplayedHeading=heading;
	}
	
    @Override
    public void refreshNavigationDefault() {
    	refreshNavigation(false);
    }

    @Override
    public void refreshNavigation(boolean force) {
        // Without nearest-point entries or a current map, only the straight-line distance to the
        // pending destination is updated, and only while tracking.
        if ((MapCatalog.getInstance().nearestPoint.entries.size() == 0) || MapCatalog.getInstance().getCurrentMap() == null) {
            if (AppState.gpsTracking && MapCatalog.getInstance().pending != null) {
                MapCatalog.getInstance().targetDistance = (int) GeoUnits.distanceBetween(position, MapCatalog.getInstance().pending);
                playZoneSounds(MapCatalog.getInstance().targetDistance);
            }
            return;
        }
        // findNearest returns the index of the nearest entry, or -1 when none is chosen.
        int routeIndex = MapCatalog.getInstance().nearestPoint.findNearest(position, MapCatalog.defaultOverlay, "", force);
		if (AppState.gpsTracking) {
	    	// Only a found entry changes the selected tour and target; the distance below is still
	    	// measured to the default overlay's position.
	    	if (routeIndex!=-1) {
	    		selectedTour=MapCatalog.defaultOverlay;
		    	MapCatalog.getInstance().nearestTourIndex=routeIndex;
	    		MapCatalog.getInstance().setTarget(MapCatalog.defaultOverlay.position, true);
	    	}    	
	    	MapCatalog.getInstance().targetDistance = (int)GeoUnits.distanceBetween(position, MapCatalog.defaultOverlay.position);
            playZoneSounds(MapCatalog.getInstance().targetDistance);
	    	// selectItem also receives -1 when no entry was found.
	    	if (roadbookFragment!=null) roadbookFragment.selectItem(routeIndex);
    	}
	}

    private void playZoneSounds(int distFromTarget) {
        // Zones are re-evaluated only after the distance moves by at least 3 from the last check.
        // From 100, a distance of 102 is skipped and 103 is checked. Because lastCheckedDistance starts
        // at -1, the first check needs a distance of 2 or more.
        if (AppState.acousticSignal && Math.abs(lastCheckedDistance - distFromTarget) >= 3) {
            // The first zone that contains the distance and is not already playing wins; the break
            // limits each check to one sound.
            for (int i = 0; i < soundZones.length; i++) {
                // Both bounds are inclusive.
                if (distFromTarget <= soundZones[i].upperBound && distFromTarget >= soundZones[i].lowerBound && !soundZones[i].playing) {
                    soundZones[i].active = soundZones[i].defaultActive;
                    playZoneSound(soundZones[i]);
                    break;
                }
            }
            // Updated after every check while sound is on, even when no zone matched.
            lastCheckedDistance = distFromTarget;
        }
    }

    private void playZoneSound(SoundZone zone) {
        String soundPath =AppState.gpsMateRootPath + "Sound/Hut.wav";

        if (MapCatalog.defaultOverlay.title!=null && MapCatalog.defaultOverlay.iconKey!=null) {
            // The file name joins the overlay's title and icon key with no extension under the
            // language folder; a missing file falls back to the default sound.
            soundPath=AppState.gpsMateRootPath+"Sound/"+AppState.languageCode+"/"+MapCatalog.defaultOverlay.title+"_"+MapCatalog.defaultOverlay.iconKey;
            if (!new File(soundPath).exists()) soundPath=AppState.gpsMateRootPath + "Sound/Hut.wav";
        }

        playSoundInThread(soundPath, zone);
    }

    private void playSoundInThread(String soundPath, SoundZone zone) {
        // Set before the thread starts, so a check that runs during playback skips this zone.
        zone.playing = true;
        new Thread(new SoundPlaybackTask(this, soundPath, zone)).start();
    }

    @Override
    public void onCreate() {
        // Creates the MapCatalog and LabelLayer singletons before anything else uses them.
        MapCatalog.getInstance();
        LabelLayer.getInstance();
    	// Handler and refresh task are created only once and kept across later onCreate calls.
    	if (handler==null) handler=new GeoServiceHandler(this);
    	if (refreshRunnable==null) refreshRunnable=new PeriodicUpdateTask(this);
        // This must be set before initialize(), which can reach playZoneSounds through
        // refreshNavigation and read soundZones; super.onCreate() calls initialize().
        this.soundZones = new SoundZone[]{new SoundZone(this, 105, 95, 1, 10000, 10000, 0, false), new SoundZone(this, 20, 10, 2, 1000, 9000, 0, false)};
    	super.onCreate();
    	initialize();
    	// Cancels the refresh that initialize() posted with a 1 ms delay.
    	handler.removeCallbacks(refreshRunnable);

    	// Starts the data task when no maps of kind 0 are loaded or a reload was requested.
    	if (MapCatalog.getInstance().getAllMaps(0).size()==0 || forceReload) {
    		shutdownRealtime();
    	}
    	navRoute=new HistoryBuffer(1);
		needsRefresh=false;
    }

    /**
     * Starts the background data task while the wait dialog is shown.
     */
    public void shutdownRealtime() {
		if (AppState.overrideFullscreen==false)
			AppState.shutdown();

    	if (!dataLoading) {
    		dataLoading=true;
        	forceReload=false;
        	
    		// Android's dismissDialog throws when the dialog was never shown; the catch lets the
    		// first call go on to show it.
    		try {
    			AppState.secondaryActivity.dismissDialog(17);
    		} catch (Exception e) {
		
    		}
			AppState.secondaryActivity.showDialog(17);
    		(new Thread(new ShutdownTask(this))).start();
    	}
	}
	
    @Override
    protected void onStarted() {		
    	// Load last recording (situation on last shutdown)
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);
    	
   	    // An empty stored name means no tour was being recorded.
   	    String filename=preferences.getString("data_curtour", "");
	   	if (filename!=null && !filename.equals("")) {
	   		TrackOverlay map=(TrackOverlay)MapCatalog.getInstance().findMapByName(1, FileUtils.getBaseName(filename));
	   		if (map!=null) {
	   			TrackRecorder recorder = null;
	   			try {
	   				// Reuses a recorder still held in the static field; only otherwise is one
	   				// rebuilt from the stored distance (default 2) and point count.
	   				recorder=currentTour;
	   			} catch (Exception e) {
	   				
	   			}
	   			if (recorder==null) {
	   				recorder=new TrackRecorder(map);
	   				recorder.distance=preferences.getFloat("data_curtour_dist", 2);
	   				recorder.getSession().pointCount=preferences.getInt("data_curtour_numpoints", 0);
	   			}	   			
	   			currentTour = recorder;
	   			
	   			// Show recorded tour
	   			this.showTour(currentTour);
	   			onDistanceChanged(0xFFFF0000, currentTour.distance);	   			
	   			// Recording resumes only when the session is not already recording.
	   			if (!recorder.getSession().isRecording()) {
	   				// Continue with old data (last session)
	   				this.resumeRecording();
	   			}
	   		}
	   	}

    	// Load selected tour
	   	filename=preferences.getString("data_seltour", AppState.tourPath+"Tour Innenstadt.TUR");
	   	if (filename!=null && !filename.equals("")) {	   		
	   		TrackOverlay map=(TrackOverlay)MapCatalog.getInstance().findMapByName(1, FileUtils.getBaseName(filename));
	   		// A name not found among kind 1 maps sets the selected map to null.
	   		MapCatalog.getInstance().setSelectedMap(map);
	   	}
	   	filename=preferences.getString("data_desttour", AppState.tourPath+"Tour Innenstadt.TUR");
	   	if (filename!=null && !filename.equals("")) {	   		
	   		// The destination tour is looked up among kind 1 maps first, then kind 2.
	   		TrackOverlay map=(TrackOverlay)MapCatalog.getInstance().findMapByName(1, FileUtils.getBaseName(filename));
	   		if (map==null) {
	   			map=(TrackOverlay)MapCatalog.getInstance().findMapByName(2,FileUtils.getBaseName(filename));
	   		}
	   		MapCatalog.getInstance().onTargetChanged(map);
	   		// Reloads nearest-point entries for the current map so refreshNavigation has data to
	   		// search.
	   		MapCatalog.getInstance().nearestPoint.load(MapCatalog.getInstance().getCurrentMap(), false);
	   	}
    }
      
    @Override
	public void saveAllState(Context context) {
		saveSettings(context);
		saveBikeComputer(context);
	}

    @Override
	public void loadExtraSettings(Context context) {
        SharedPreferences p=PreferenceManager.getDefaultSharedPreferences(context);
        // Paired with onAfterSave, which writes profileMode under the same key.
        MapCatalog.getInstance().profileMode=p.getInt("pref_modeprofile", 0);	 
	}
	
    @Override
	public void onAfterSave(Context context) {	
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();			
		editor.putInt("pref_modeprofile", MapCatalog.getInstance().profileMode);			
		editor.commit();	
	}
	
    @Override
    public void initialize() {
		// Registers this instance as the app-wide service; ListMapDetails clears it on pause.
		AppState.geoService=this;
        active=true;
        handler.postDelayed(refreshRunnable, 1);
       	
    	if (needsRefresh) {
    		if (AppState.overrideFullscreen==false)
    			AppState.shutdown();
    	}
    	
    	AppState.applyKeepScreenOn(AppState.currentActivity);
    	GeoUnits.loadUnitStrings(AppState.currentActivity);
		// Tracking starts only if GPS is enabled, not paused and not already requested; it is
		// stopped only when GPS is disabled, so a paused or already-requested state is left as is.
		if (AppState.gpsEnabled && !AppState.gpsPaused && !gpsRequested) {
			startTracking();
		} else {
			if (!AppState.gpsEnabled) {
				stop();
			}
		}
		onStarted();
    	loadLastPosition();
		
    	// Forces a nearest-point search on screens 5 and 3 or when a roadbook is attached.
    	if (AppState.currentScreen==5 || AppState.currentScreen==3 || roadbookFragment!=null) {
    		refreshNavigation(true);
    	}

    	if (selectedTour!=null) {
    		MapCatalog.defaultOverlay=selectedTour;
    	}    	
    }
     
    @Override
	public void loadSettings() {	               		
   	 	SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);	
   	 	savedVersionCode=preferences.getInt("cur_versioncode", 0);
   	 		
	   	AppState.gpsTracking=preferences.getBoolean("pref_navigation", AppState.gpsTracking);
	   	// A longitude of 190 degrees, outside the valid range, marks that no destination was
	   	// stored; latitude falls back to the same value and altitude to -1000.
	   	int longitude=preferences.getInt("data_destmarker_lon", CoordinateMath.toFixedCoordinate(190f,0f,0f));	   	
	   	if (longitude!=CoordinateMath.toFixedCoordinate(190f,0f,0f)) {
	   		MapCatalog.getInstance().pending=new GeoPoint();
	   		MapCatalog.getInstance().pending.longitude=longitude;
	   		MapCatalog.getInstance().pending.latitude=preferences.getInt("data_destmarker_lat", CoordinateMath.toFixedCoordinate(190f,0f,0f));
	   		MapCatalog.getInstance().pending.altitude=preferences.getInt("data_destmarker_height", -1000);
	   	} 	  
	   	
	   	AppState.newTourFolder=preferences.getString("data_newtourfolder", getString(R.string.data_newtourfolder));
	   	AppState.planTourFolder=preferences.getString("data_plantourfolder", getString(R.string.data_plantourfolder));
	   	
	   	// Aus Einstellungen uebernehmen
	   	AppState.maxItemsK=preferences.getInt("data_savemap_num", AppState.maxItemsK);
	   	AppState.maxItemsL=preferences.getInt("data_import_num", AppState.maxItemsL);
	   	poiSeqNum=preferences.getInt("data_poiseqnum", 1);	   	

	   	// Filter aufschalten
    	int n=Integer.parseInt(preferences.getString("pref_filter", "0"));
    	if (n == 0) TrackRecorder.setProvider(new CloseTrackFilter());
        else if (n == 1) TrackRecorder.setProvider(new NearTrackFilter());
        else if (n == 2) TrackRecorder.setProvider(new FarTrackFilter());
        else if (n == 3) TrackRecorder.setProvider(new TimedTrackFilter());
	}
    
	public void endTourPlanning() {
		// guidance is used without a null check, so tour planning must be active when this is
		// called.
		guidance.stopRecording();
		guidance=null;
        // Resets the last fix and distance state and reports -1 as the new distance.
        lastFix.recordId=-1;
        lastDistance=0;
        distanceValid=true;
        onDistanceChanged(0xFF0000FF, -1);
	}

	/**
	 * Shows the recorded tour on the maps.
	 */
	public void showTour(TrackRecorder recorder) {
		recorder.getSession().getTour().setVisible(true);
	}

	/**
	 * Continues recording the current tour: its recorder gets the position updates again.
	 */
	public void resumeRecording() {
		addStatusListener(currentTour);
	}
	
	public static void saveSettings(Context context) {
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();		
		
		editor.putBoolean("pref_freeeval", AppState.overrideFullscreen); 
		editor.putBoolean("pref_licenseok", AppState.licenseOk);                          
		editor.putBoolean("pref_gps", AppState.gpsEnabled);                     
		editor.putBoolean("pref_gpsuser", AppState.gpsByUser);				
		editor.putBoolean("pref_fullscreen", AppState.hideActionBar);
		// Unit and format are stored as strings, matching string-valued preferences such as
		// pref_filter read in loadSettings.
		editor.putString("pref_unit", String.format("%d",AppState.unitSystem));
		editor.putString("pref_format", String.format("%d",AppState.coordinateFormat));
		editor.putBoolean("pref_infobarcompass", AppState.showCompass);       
		editor.putString("pref_compassfunc", (AppState.compassFunction==true)?"1":"0");  
		editor.putInt("pref_lastlon", MapState.getInstance().longitude);
		editor.putInt("pref_lastlat", MapState.getInstance().latitude);
		
		// Without a current tour the earlier data_curtour keys stay as they were.
		if (currentTour!=null) {
			editor.putString("data_curtour",currentTour.getSession().getTour().imagePath);
			editor.putFloat("data_curtour_dist", (float)currentTour.distance);
			editor.putInt("data_curtour_numpoints", currentTour.getSession().pointCount);
		}

		// An empty string is what onStarted treats as no selected tour.
		if (MapCatalog.getInstance().getSelectedMap()!=null)
			editor.putString("data_seltour", MapCatalog.getInstance().getSelectedMap().imagePath);
		else
			editor.putString("data_seltour", "");

		editor.putString("data_newtourfolder", AppState.newTourFolder);
		editor.putInt("data_poiseqnum", poiSeqNum);

		// Fuer naechste Fuehrung merken
		if (MapCatalog.getInstance().pending!=null) {
			editor.putInt("data_destmarker_lon",MapCatalog.getInstance().pending.longitude);
			editor.putInt("data_destmarker_lat", MapCatalog.getInstance().pending.latitude);
			editor.putInt("data_destmarker_height", MapCatalog.getInstance().pending.altitude);
		}
		if (MapCatalog.getInstance().getCurrentMap()!=null)
			editor.putString("data_desttour", MapCatalog.getInstance().getCurrentMap().imagePath);
		else
			editor.putString("data_desttour", "");
			
		editor.putBoolean("pref_navigation", AppState.gpsTracking);	     		
			
		editor.putInt("data_next_rate_app", nextRateTime);
				
		if (GeoServiceBase.gpsFolderFound==false) {
			editor.putBoolean("data_installed", true);
		}
		
		// commit() writes synchronously and returns only after the preferences are stored.
		editor.commit();
	}
}
