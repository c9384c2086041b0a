/*
 * Records a tour. setup() creates a TourRecorder session, registers this object as a listener of a
 * running GeoService, and starts that service. Each position fix that passes the shared
 * TrackFilter is appended to the session while it isn't paused, and the accumulated distance is
 * pushed to the service. finishTour() undoes the setup, stops the session and clears the saved
 * current-tour preferences. AppState's trackingState and serviceState mirror the state: 2 after
 * setup, 1 while running, and 0 when paused or finished.
 */
package com.brilalix.mapengine;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoServiceListener;
import com.brilalix.mapoverlay.DialogFactory;

public class TrackRecorder implements GeoServiceListener {

	/**
	 * Filter shared by every recorder; setup() resets it, so a new recorder starts without the
	 * previous one's last point.
	 */
	private static TrackFilter provider = new NearTrackFilter();
	
	private GeoPoint position;
	
	/**
	 * Sum of provider.getDistance() over the points added, sent to the service on each accepted
	 * fix.
	 */
	public double distance = 0;
	
	private TourRecorder session;
	 
	public TrackRecorder(String path) {
		setup(path,null);
	}
	
	public TrackRecorder(TrackOverlay track) {
		setup(null,track);
	}
	
	public TrackRecorder() {
		String path = AppState.tourPath+FileUtils.buildTurFileName();
		setup(path,null);
	}
	
	public TourRecorder getSession() {
		return(session);
	}
	
	private void setup(String path, TrackOverlay track) {
		provider.reset();
		position = new GeoPoint();
		
		if(track==null)
			session = new TourRecorder(path);
		else
			session = new TourRecorder(track);

		// Registration is skipped when no service instance exists yet; startService below still
		// runs.
		if(AppState.geoService!=null) {
			GeoService.currentTour = this;
			AppState.geoService.addStatusListener(this);
		}
		AppState.trackingState = 2;
		AppState.serviceState = AppState.trackingState;
		
		// Start background service
		AppState.currentActivity.startService(new Intent(AppState.currentActivity, GeoService.class));
		if(AppState.geoService!=null)
			AppState.geoService.onDistanceChanged(Color.RED, 0);		
	}
	
	/**
	 * Carries the old filter's last point into the new one, so the next distance is measured from
	 * it.
	 */
	public static void setProvider(TrackFilter provider) {
	    GeoPoint last = null;
	    if(TrackRecorder.provider!=null) last = TrackRecorder.provider.getLastPoint();
	    TrackRecorder.provider = provider;
	    if(last!=null) TrackRecorder.provider.setLastPoint(last);
	}
	
	public void toggleTracking() {
		getSession().setPaused(!getSession().isPaused());
		AppState.trackingState = getSession().isPaused() ? 0:1;
		AppState.serviceState = AppState.trackingState;
		if (getSession().isPaused()) {
			AppState.currentActivity.stopService(new Intent(AppState.currentActivity, GeoService.class));
		} else {
			AppState.currentActivity.startService(new Intent(AppState.currentActivity, GeoService.class));
		}
	 
	}
	
	@Override
	public void onPositionChanged(GeoPoint location, int altitude, int speed) {
		
		// Only calls with a speed argument of 0 are processed.
		if(speed!=0) return;
		
		if(provider.accept(location, altitude)) {
			if(!session.isPaused()) {
				// One position object is reused for every fix; provider.getIndex is given it
				// before addPoint.
				provider.getIndex(position);
				boolean ok = session.addPoint(1, 1, 0, 0, false, 0, position);
				distance = distance + provider.getDistance();
				if(AppState.geoService!=null)
					AppState.geoService.onDistanceChanged(Color.RED, distance);
				// When addPoint fails and overrideFullscreen is set, recording ends and the
				// message dialog is shown.
				if(AppState.overrideFullscreen && !ok) {
					finishTour(true);
				}
			}
		}
	}

	@Override
	public void onSatellitesChanged(int count) {
	
	}

	@Override
	public void onHeadingChanged(int status) {

	}
	
	public void stop() {
		finishTour(false);
	}
	
	public void finishTour(boolean showMessage) {
		AppState.trackingState = 0;
		AppState.serviceState = AppState.trackingState;
		 
		AppState.currentActivity.stopService(new Intent(AppState.currentActivity, GeoService.class));
			
		// The session is unpaused before stopRecording is called.
		session.setPaused(false);
		
		session.stopRecording();
		
		if(AppState.geoService!=null) {
			AppState.geoService.removeStatusListener(this);
			GeoService.currentTour = null;
		}
		
		// Clears the saved tour path and point count; commit() writes synchronously.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity).edit();
    	edit.putString("data_curtour", "");
    	edit.putInt("data_curtour_numpoints", 0);
    	edit.commit();
        		
    	// A distance of -1 is sent to the service once recording has ended.
    	if(AppState.geoService!=null)
    		AppState.geoService.onDistanceChanged(Color.RED,-1);
        		
		// In this file showMessage is true only on the call from onPositionChanged.
		if(AppState.overrideFullscreen&&showMessage) {
			DialogFactory.getInstance().titleResId = R.string.info;
			DialogFactory.getInstance().messageResId = R.string.dlg_max_tourpoints;
			AppState.secondaryActivity.showDialog(24);
		}

	}

}
