package com.brilalix.mapengine;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.brilalix.app.StandardValues;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoServiceListener;
import com.brilalix.mapoverlay.DialogFactory;

/**
 * Records location fixes into a TourRecorder while the GeoService runs and sums the distance
 * covered.
 */
public class TrackRecorder implements GeoServiceListener {

	/**
	 * Static and shared by all recorders; each setup resets it.
	 */
	private static TrackFilter provider = new NearTrackFilter();
	
	private GeoPoint position;
	
	public double distance = 0;
	
	private TourRecorder session;
	 
	public TrackRecorder(String path) {
		setup(path,null);
	}
	
	public TrackRecorder(TrackOverlay track) {
		setup(null,track);
	}
	
	public TrackRecorder() {
		String path = StandardValues.tourPath+FileUtils.buildTurFileName();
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

		// The listener is registered only if the service already exists, but the service is
		// started regardless.
		if(StandardValues.geoService!=null) {
			GeoService.currentTour = this;
			StandardValues.geoService.addStatusListener(this);
		}
		// 2 marks recording started. toggleTracking sets 1 or 0 and finishTour sets 0, always
		// mirrored to serviceState.
		StandardValues.trackingState = 2;
		StandardValues.serviceState = StandardValues.trackingState;
		
		// Start background service
		StandardValues.context.startService(new Intent(StandardValues.context, GeoService.class));
		if(StandardValues.geoService!=null)
			StandardValues.geoService.onZoomChanged(Color.RED, 0);		
	}
	
	public static void setProvider(TrackFilter provider) {
	    GeoPoint last = null;
	    // The new filter takes over the last point, so the next distance is measured from it.
	    if(TrackRecorder.provider!=null) last = TrackRecorder.provider.getLastPoint();
	    TrackRecorder.provider = provider;
	    if(last!=null) TrackRecorder.provider.setLastPoint(last);
	}
	
	public void toggleTracking() {
		getSession().setPaused(!getSession().isPaused());
		// Pausing also stops the background service, and resuming starts it again.
		StandardValues.trackingState = getSession().isPaused() ? 0:1;
		StandardValues.serviceState = StandardValues.trackingState;
		if (getSession().isPaused()) {
			StandardValues.context.stopService(new Intent(StandardValues.context, GeoService.class));
		} else {
			StandardValues.context.startService(new Intent(StandardValues.context, GeoService.class));
		}
	 
	}
	
	@Override
	public void onLocation(GeoPoint location, int altitude, int speed) {
		
		// Fixes with a non-zero speed argument are dropped.
		if(speed!=0) return;
		
		if(provider.accept(location, altitude)) {
			if(!session.isPaused()) {
				provider.getIndex(position);
				boolean ok = session.addPoint(1, 1, 0, 0, false, 0, position);
				distance = distance + provider.getDistance();
				if(StandardValues.geoService!=null)
					StandardValues.geoService.onZoomChanged(Color.RED, distance);
				// When addPoint refuses a point and the point limit is on, the tour ends and the
				// limit dialog is shown.
				if(StandardValues.limitTourPoints && !ok) {
					finishTour(true);
				}
			}
		}
	}

	@Override
	public void onSignal(int count) {
	
	}

	@Override
	public void onStatus(int status) {

	}
	
	public void stop() {
		finishTour(false);
	}
	
	public void finishTour(boolean showMessage) {
		StandardValues.trackingState = 0;
		StandardValues.serviceState = StandardValues.trackingState;
		 
		StandardValues.context.stopService(new Intent(StandardValues.context, GeoService.class));
			
		session.setPaused(false);
		
		session.stopRecording();
		
		if(StandardValues.geoService!=null) {
			StandardValues.geoService.removeStatusListener(this);
			GeoService.currentTour = null;
		}
		
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(StandardValues.context).edit();
    	edit.putString("data_curtour", "");
    	edit.putInt("data_curtour_numpoints", 0);
    	// commit writes synchronously, so the stored tour is cleared before the dialog below
    	// appears.
    	edit.commit();
        		
    	if(StandardValues.geoService!=null)
    		StandardValues.geoService.onZoomChanged(Color.RED,-1);
        		
		if(StandardValues.limitTourPoints&&showMessage) {
			DialogFactory.getInstance().titleResId = R.string.info;
			DialogFactory.getInstance().messageResId = R.string.dlg_max_tourpoints;
			StandardValues.secondaryActivity.showDialog(24);
		}

	}

}
