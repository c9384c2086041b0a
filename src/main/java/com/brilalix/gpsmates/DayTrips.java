/*
 * Shows the trip dates supplied by CockpitFragment as a list and, when one is picked, stores its
 * trip id in CockpitFragment.selectedDay, returns that id as the result code, and finishes.
 * GeoService is bound from onStart to onStop, initialized on resume and paused on pause. Pausing
 * also clears AppState.geoService, which makes CockpitView skip drawing until the field is set
 * again.
 */
package com.brilalix.gpsmates;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;

import java.util.ArrayList;

public class DayTrips extends ListActivity {

	/**
	 * Only cleared in this class, on unbind; onResume and onPause skip the service calls while it
	 * is null.
	 */
	GeoService geoService;
	
	private boolean bound = false;
	
    private ServiceConnection serviceConnection;

    static ArrayList<String> tripDates;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		AppState.setActivity(this);
		super.onCreate(savedInstanceState);
		// Default result if the screen is left without a pick.
		setResult(Activity.RESULT_OK);
		// tripDates is static and is refilled from CockpitFragment on every create.
		tripDates =  CockpitFragment.getTripDateList();
        setListAdapter(new DayTripsAdapter(this));
        setContentView(R.layout.custom_list_activity_view);
        setTitle(R.string.menu_daytrips);
        Drawable d=this.getResources().getDrawable(R.color.solid_grey);  
        getListView().setDivider(d);
        getListView().setDividerHeight(1);
        // Created here so onStart, which always follows onCreate, has a connection to bind with.
        serviceConnection = new DayTripsServiceConnection(this);
	}
	
	@Override
    protected void onStart() {
    	super.onStart();
    	bindGeoService();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppState.setFullscreen(this);
   		if (geoService != null)
   			geoService.initialize();
   		AppState.applyKeepScreenOn(this);
   	}	

	@Override
	protected void onPause() {
		super.onPause();
		AppState.checkAdReturn(this);
    	if (geoService != null)
    		geoService.pause();
    	// Cleared on every pause whether or not this screen had a service.
    	AppState.geoService = null; 
	}
	
	@Override
	protected void onStop() {
		super.onStop();
    	unbindGeoService();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	    	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   	if (event.getAction() == KeyEvent.ACTION_DOWN) 
	   		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
	    	   	// Marks the back press before the default handling closes the activity.
	    	   	AppState.adReturnFlagP = 1;
	   		}	
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onListItemClick(ListView 	l, View 	v, int 	position, long 	id) {
		super.onListItemClick(l, v, position, id);
		int tripId= 0;
		// Row 0 maps to trip id 0 without a lookup; any other row looks up the date at the same
		// index in tripDates.
		if (position != 0){
			String tripDate = tripDates.get(position);
			tripId = CockpitFragment.getTripIdForDate(tripDate);	
		}
		AppState.adReturnFlagP = 1;
		CockpitFragment.selectedDay = tripId;
		setResult(tripId);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A child returning result 11 passes that code up and closes this list as well.
		if (resultCode == 11){
        	setResult(11);
			finish();
		}

	}
	private void bindGeoService() {
        Intent service = new Intent(this, GeoService.class); 
		bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		// The flag makes unbinding happen once per bind, since unbindService throws
		// IllegalArgumentException for a connection that is not bound.
		bound = true;
    }
      
    private void unbindGeoService() {
    	if (bound) {
    		unbindService(serviceConnection);
    		bound = false;
    		geoService = null;
    	}
    }

}
