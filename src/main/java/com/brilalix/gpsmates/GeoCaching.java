/*
 * Hosts the geocaching layout and ties it to GeoService. The service is bound in onStart and
 * unbound in onStop, through a connection object created once in onCreate. onResume registers the
 * info and compass views as listeners when the service field is set, and onPause removes them.
 * Preferences are read into AppState on resume, and screen id 3 is saved as the auto-start
 * activity on pause. Sub-activity results are passed back to the caller, and this activity
 * finishes.
 */
package com.brilalix.gpsmates;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoServiceListener;
import com.brilalix.mapbase.MapUpdateListener;
import com.brilalix.mapoverlay.CompassView;
import com.brilalix.mapoverlay.DialogFactory;
import com.brilalix.mapoverlay.SmallInfoView;

public class GeoCaching extends FragmentActivity 
{
	private ServiceConnection serviceConnection;
	private boolean bound = false;
	
 	GeoService service;
	CompassView compassView;
	SmallInfoView infoView;
	
	/**
	 * Static reference set in onCreate, so it points to the most recently created instance.
	 */
	public static GeoCaching instance;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		AppState.setActivity(this);
		
		AppState.currentScreen = 3;
		
		super.onCreate(savedInstanceState);
		AppState.initDisplayMetrics(this);
		setContentView(R.layout.geocache_layout);
		View adView = findViewById(R.id.adView);
		if (adView != null)
			adView.setVisibility(AppState.overrideFullscreen?View.VISIBLE:View.GONE);
		setTitle("Navigation/GeoCaching");
		// Both bind and unbind use this same connection object, so it must exist before onStart
		// runs.
		serviceConnection = new GeoCachingServiceConnection(this);
	}
	@Override
	protected void onStart() {
		super.onStart();
		bindGeoService();
	}	
	 
	
	@Override
	protected void onResume() {
		super.onResume();
		AppState.setActivity(this);
	    AppState.currentScreen = 3;
	    AppState.setFullscreen(this);
        // The views are looked up again on each resume before they are registered as listeners.
        infoView = (SmallInfoView)findViewById(R.id.view_siv);
        compassView = (CompassView)findViewById(R.id.compass_view);	
		compassView.setVisibility(AppState.showCompass?View.VISIBLE:View.GONE);
        // Registration is skipped while the service is null; unbindGeoService resets it to null in
        // onStop.
        if (service != null)
        {
        	service.initialize();
            service.addStatusListener((GeoServiceListener)infoView);
            service.addValueListener((MapUpdateListener)infoView);
           service.addStatusListener(compassView);      	
        }         
	    AppState.applyKeepScreenOn(this);
	    SharedPreferences m = PreferenceManager.getDefaultSharedPreferences(this);
	    AppState.infoBarTop = m.getBoolean("pref_infobartop", AppState.infoBarTop);
	    AppState.infobarTopActive = AppState.infoBarTop;	
	    AppState.profileSpeed = m.getBoolean("prefprof_speed", AppState.profileSpeed);
	    AppState.timeBasedProfile = m.getBoolean("prefprof_timelinear", AppState.timeBasedProfile);
	    AppState.showRelativeTime = m.getBoolean("prefprof_timerelative", AppState.showRelativeTime);
	    // The unit preference is stored as a string, so it is parsed here; a missing key gives 0.
	    AppState.unitSystem = Integer.parseInt(m.getString("pref_unit", "0"));
        adjustLayout();	 
	}	
	public void onForwardButton(View v)	
	{
		if (AppState.screenLocked)
			return;
		AppState.startScreen(4);
	}	
    @Override
    protected Dialog onCreateDialog(int id) {
    	return DialogFactory.getInstance().createDialog(this, id); 	
    } 		
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        DialogFactory.getInstance().prepareDialog(this,id,dialog); 	
    }      
    private void adjustLayout()
    {
	      LinearLayout layout = (LinearLayout)findViewById(R.id.layout_main); 
	      if (layout != null)
	      {
	    	 // measure(0, 0) passes UNSPECIFIED for both axes, and requestLayout then schedules a
	    	 // fresh layout pass.
	    	 layout.measure(0, 0);
	    	 layout.requestLayout();
	      }
    } 			
	@Override
	protected void onPause() {
		super.onPause();
		
		AppState.checkAdReturn(this);
		if (service != null)
		{
		   service.pause();
		}
	    // Clearing the global reference happens even when this activity's service field is null.
	    AppState.geoService = null;
	    if (service != null)
	    {
            // This mirrors the registrations in onResume, so the same views must be passed.
            service.removeStatusListener((GeoServiceListener)infoView);
            service.removeValueListener((MapUpdateListener)infoView);
            service.removeStatusListener(compassView); 
	    }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Stores 3, the same value this activity writes to AppState.currentScreen.
        editor.putInt("pref_autostartact", 3);
        // commit writes synchronously, so the value is on disk before onPause returns.
        editor.commit();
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
	public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
		if(keyevent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key only sets the flag; default handling still runs below.
            AppState.adReturnFlagP = 1;		
		} 
		return super.onKeyDown(keyCode, keyevent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
			// Codes 19, 11 and 15 are passed to the caller unchanged. A result for request 14
			// returns 11 instead; when two branches match, the last setResult wins.
			if (resultCode == 19)
			{
				setResult(resultCode);
				finish();
			}	
			if (resultCode == 11 || resultCode == 15)
			{
				setResult(resultCode);
				finish();
			}
			if (requestCode == 14)
			{
				setResult(11);
				finish();		
			}
	}
	
	private void bindGeoService() {
		Intent intent = new Intent(this, GeoService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		// The flag lets unbindGeoService run unbindService once per bind.
		bound = true;
	}

	private void unbindGeoService() {
		if (bound) {
      		unbindService(serviceConnection);
			bound = false;
			// Dropping the reference keeps onResume from registering listeners on an unbound
			// service.
			service = null;
		}
	}
}
