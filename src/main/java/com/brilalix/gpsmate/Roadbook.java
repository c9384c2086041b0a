/*
 * Roadbook screen built on ListMapDetails. It is marked as screen 5 in AppState and saved as the
 * autostart screen on pause. It finds its RoadbookFragment by id in onResume and onActivityResult,
 * and onInit hands that fragment to the GeoService.
 */
package com.brilalix.gpsmate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapengine.MapCatalog;

public class Roadbook extends ListMapDetails {
	
	private RoadbookFragment roadbookFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	AppState.setActivity(this);
    	AppState.currentScreen = 5;
    	AppState.initDisplayMetrics(this);
    	// layoutId is assigned before super.onCreate so it is in place when the parent's setup
    	// runs. The ad view is shown only under overrideFullscreen.
    	layoutId = R.layout.roadbook_list_activity_view;
		super.onCreate(savedInstanceState);

		View v = findViewById(R.id.adView);
		if (v!= null){
			v.setVisibility(AppState.overrideFullscreen ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onAttachFragment(Fragment f) {
		super.onAttachFragment(f);
	}
	
	@Override
	protected void onInit(){
    	// If onResume has not yet found the fragment, nothing is registered or refreshed.
    	if (roadbookFragment != null){
    		AppState.geoService.roadbookFragment = roadbookFragment;
    		roadbookFragment.refreshList();
    	}
	}
	@Override
	protected void onResume() {
		super.onResume();
    	AppState.setActivity(this);
    	AppState.currentScreen = 5;
		roadbookFragment = (RoadbookFragment) getSupportFragmentManager().findFragmentById(R.id.roadb_frag);
		refreshLayout();
	}

	public void onForwardButton(View view) {
		// The forward button does nothing while the screen is locked; otherwise it opens screen 3.
		if (!AppState.screenLocked) {
			AppState.startScreen(3);
		}
	}
        
	private void refreshLayout() {
    	LinearLayout thisLayout = (LinearLayout) findViewById(R.id.layout_main);
		if (thisLayout != null){
	        // measure(0, 0) passes unspecified measure specs, then requestLayout schedules a new
	        // layout pass.
	        thisLayout.measure(0, 0);
	        thisLayout.requestLayout();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SharedPreferences b = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = b.edit();
	    // commit writes synchronously; the stored 5 matches the currentScreen set in onCreate and
	    // onResume.
	    ed.putInt("pref_autostartact", 5);
	    ed.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Looks up roadbookFragment, as onResume may not have run yet. After any result, the selection is
		// reloaded from the current map.
		roadbookFragment = (RoadbookFragment) getSupportFragmentManager().findFragmentById(R.id.roadb_frag);
		roadbookFragment.selectedItem = MapCatalog.getInstance().getCurrentMap();
		roadbookFragment.updateTitle();
		roadbookFragment.refreshList();
	}

}
